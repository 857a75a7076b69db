package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {
    static String hintText;
    static String pendingText;
    static String[] mainMenuItems = {"\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
    static final String[] itemMenuItems = new String[]{"\u4f7f\u7528", "\u70ed\u952e", "\u67e5\u770b", "\u5356\u51fa", "\u53d6\u6d88"};
    static final String[] helpMenuItems = new String[]{"\u6545\u4e8b\u7b80\u4ecb", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e"};
    public boolean dirty = false;
    static int[] bestScores;
    static short[] itemIds;
    static Image[] panelImages;
    public Image[] frameImages;
    public byte[] dirCodes = {1, 20, 4, 21, 2, 18, 3, 19};
    static Image arrowImage3;
    public static byte[] flags = new byte[10];
    public static PlayerData player;
    public static SlotInfo[] itemTypes;
    public static ItemDef[] accessoryTypes;
    static short[] itemIds2;
    static byte[] bagFlags;
    Widget actionMenu2;
    Widget confirmPanel;
    Widget bagMenu;
    Widget cursor;
    PanelView infoPanel;
    int[][] gridOffsets;
    static String errorMessage;
    static Vector lines = new Vector();
    static int dialogY;
    static int maxLineWidth;
    static boolean isHighlighted;
    private int columnGap;
    private static String[] wrappedLines = null;
    byte[] slotLevels;
    static int priceMode;

    private void drawBarChart(Graphics graphics, int width, int height, int count, int barWidth, int maxHeight, int offsetY, int stepY) {
        drawBorderedPanel(graphics, panelImages, (screenWidth - width) >> 1, (screenHeight - height) >> 1, width, height, false, 0, 1, 1, 0);
        graphics.translate((screenWidth - width) >> 1, (screenHeight - height) >> 1);
        width -= 10;
        if (this.columnGap == 0) {
            // The gap is computed only on the first call and cached in columnGap, so later calls
            // with a different count or barWidth reuse it. For example, width 150 (140 after the
            // 10px inset), count 4 and barWidth 20 give (140 - 80) / 5 = 12.
            this.columnGap = (width - count * barWidth) / (count + 1);
        }
        for (int bar = 0; bar < count; bar++) {
            // Shift binds looser than minus, so this is ((height - maxHeight) >> 1) + maxHeight.
            // For height 100 and maxHeight 60, the band spans y 20 to 80.
            int baseY = (height - maxHeight >> 1) + maxHeight;
            int topY = baseY - offsetY - (bar + 1) * stepY;
            // The bar top is clamped to the band top, and the height is capped at maxHeight. With
            // offsetY 0 and stepY 10, bar 2 gets topY 50 and height 30.
            int barTop = topY < (height - maxHeight >> 1) ? (height - maxHeight >> 1) : topY;
            int barHeight = baseY - barTop > maxHeight ? maxHeight : baseY - barTop;
            graphics.setColor(0);
            graphics.drawRect(this.columnGap + 8 + bar * (barWidth + this.columnGap), barTop, barWidth, barHeight);
            // Each bar lowers the green channel by 0x19, so 0xFFFF00 becomes 0xFFE600 for bar 1.
            graphics.setColor(0xFFFF00 - 6400 * bar);
            // Only the first flags[4] bars are filled; the rest stay as outlines.
            if (bar < flags[4]) {
                graphics.fillRect(this.columnGap + 9 + bar * (barWidth + this.columnGap), barTop + 1, barWidth - 1, barHeight - 1);
            }
        }
        graphics.translate(-((screenWidth - width) >> 1), -((screenHeight - height) >> 1));
    }

    public void paintShop(Graphics graphics) {
        int panelWidth = 133;
        int panelHeight = 167;
        int gap = 20;
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = (screenHeight - panelHeight) / 2;
        drawBorderedPanel(graphics, panelImages, panelX, panelY, panelWidth, panelHeight, false, 2, 1, 1, 0);
        graphics.setColor(0x354F78);
        graphics.fillRect(panelX + 8, panelY + 21, 117, 120);
        graphics.setColor(0xA5DCE4);
        graphics.drawRect(panelX + 8, panelY + 21, 116, 119);
        graphics.setColor(0x895001);
        String title = "\u5546\u5e97";
        // The clip is reset to the full screen so the title is not cut off by a clip left from
        // earlier drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (priceMode == 0) {
            TextRenderer.drawText(new StringBuffer().append(title).append("[\u8d2d\u4e70]").toString(), graphics, panelX + 10, panelY + 7, 0xFFFFFF, 12, 0);
            if (errorMessage == null) {
                // Details refresh only while no error message is set. The cursor index must be
                // within itemIds here, or within itemIds2 and bagFlags in sell mode.
                selectSkill((int) itemIds[cursor.getSelectedIndex()], (byte) 1, 1, 0);
            }
        } else {
            TextRenderer.drawText(new StringBuffer().append(title).append("[\u5356\u51fa]").toString(), graphics, panelX + 10, panelY + 7, 0xFFFFFF, 12, 0);
            if (errorMessage == null) {
                selectSkill((int) itemIds2[cursor.getSelectedIndex()], bagFlags[cursor.getSelectedIndex()], 1, 0);
            }
            int slots = 8;
        }
        cursor.x = panelX + 9;
        cursor.y = panelY + 17;
        cursor.paint(graphics);
        infoPanel.paint(graphics);
        drawHeader(graphics, panelX + 10, panelY + 145);
        drawTooltip(graphics, dialogY, cursor, 80);
        if (this.actionMenu2 != null) {
            this.actionMenu2.paint(graphics);
        }
    }

    public void drawItemList(Graphics graphics, Vector items, int color, int x, int y, int width, int lineHeight) {
        // Adds 3px of padding above and below, so 3 lines of 14px give a 48px box.
        int boxHeight = items.size() * lineHeight + 6;
        int textColor = color;
        graphics.setClip(x, y, width, boxHeight);
        // Tile the background image over the box
        for (int py = y; py < y + boxHeight; py += arrowImage3.getHeight()) {
            graphics.drawImage(arrowImage3, x, py, 0);
        }
        graphics.setColor(textColor);
        graphics.drawRect(x, y, width - 1, boxHeight - 1);
        int row = 0;
        for (int index = 0; index < items.size(); index++) {
            Object item = items.elementAt(index);
            // The else branch casts, so elements must be String or ListItem, or a
            // ClassCastException is thrown.
            if (!(item instanceof String) || index != 0) {
                if (item instanceof ListItem) {
                    ((ListItem) item).paint(graphics, x + 3, y + 3 + row * lineHeight, width);
                } else {
                    TextRenderer.drawText((String) item, graphics, x + 3, y + 3 + row * lineHeight, textColor, 12, 0);
                }
            } else {
                TextRenderer.drawText((String) item, graphics, x + 3, y + 3 + row * lineHeight, textColor, 12, 0);
            }
            row++;
        }
    }

    public void drawTooltip(Graphics graphics, int itemIndex, Widget widget, int extra) {
        Point point = widget.getPosition();
        // Nothing is drawn when the widget has no position or there are no lines.
        if (point != null && lines.size() > 0) {
            int mode = 0;
            int horizontalAlign = 0;
            int lineWidth = maxLineWidth;
            int boxHeight = lines.size() * 14;
            int anchorY = widget.y + (widget.computeHeight() >> 2);
            int boxX;
            // The box opens toward the side away from the pivot, and vertically away from the
            // anchor.
            boxX = point.getX() < this.pivotX ? point.getX() + (widget.width >> 1) : point.getX() - lineWidth + (widget.width >> 1);
            int boxY;
            boxY = point.getY() < anchorY ? point.getY() + (widget.height >> 1) : point.getY() - boxHeight + (widget.height >> 1);
            // Keep the box inside the screen vertically
            if (boxY + boxHeight > screenHeight) {
                // The box is lifted so its bottom ends 18px above the screen edge. With
                // screenHeight 200, boxY 170 and boxHeight 42, boxY becomes 140.
                boxY -= boxY + boxHeight + 18 - screenHeight;
            }
            // This runs last, so the top edge wins when the box is taller than the screen.
            if (boxY <= 0) {
                boxY = 0;
            }
            byte colorIdx;
            // A negative colorIndex falls back to colour 5. The confirm panel and the highlighted
            // bag menu always use 5.
            if (itemTypes[itemIndex].colorIndex < 0) {
                colorIdx = (byte) 5;
            } else {
                colorIdx = itemTypes[itemIndex].colorIndex;
            }
            if (widget == this.confirmPanel) {
                colorIdx = (byte) 5;
            }
            if (widget == this.bagMenu && isHighlighted) {
                colorIdx = (byte) 5;
            }
            drawItemList(graphics, lines, SlotInfo.colors[colorIdx], boxX, boxY, maxLineWidth, 14);
        }
    }

    private static void wrapDescription(int index, int width) {
        // Cleared first so that a missing description also removes the previous text.
        wrappedLines = null;
        String description = accessoryTypes[index].description;
        if (description == null) {
            return;
        }
        wrappedLines = wrapTextFixed(description, width, '\n');
    }

    private static void drawWrappedText(Graphics graphics, int x, int y, int width, int height) {
        if (wrappedLines != null) {
            graphics.setClip(x, y, width + 5, height);
            for (int i = 0; i < wrappedLines.length; i++) {
                TextRenderer.drawText(wrappedLines[i], graphics, x, y + 14 * i, 0xFFF834, 12, 0);
            }
        }
    }

    int pivotX;

    public void refreshLevels() {
        for (int i = 0; i < this.slotLevels.length; i++) {
            // Each level is the stat plus 1, looked up through dirCodes. slotLevels must not be
            // longer than dirCodes (8 entries).
            this.slotLevels[i] = (byte) (player.stats[dirCodes[i]] + 1);
        }
    }

    public Widget createShopPanel(int index) {
        Image[] images = new Image[8];
        for (int i = 0; i < this.slotLevels.length; i++) {
            this.slotLevels[i] = (byte) (player.stats[dirCodes[i]] + 1);
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = this.frameImages[accessoryTypes[dirCodes[i]].frameIndex];
        }
        Widget panel = new Widget(images, 48, 23, 4, 2, false, false, false, 100, 5);
        panel.init();
        // The panel holds this same array, so refreshLevels updates it without rebuilding the
        // panel.
        panel.levels = this.slotLevels;
        panel.width = 24;
        panel.height = 19;
        panel.circular = false;
        panel.loop = true;
        panel.hidden = false;
        panel.selectable = false;
        panel.spacing = 2;
        panel.setVisible(true);
        return panel;
    }
}
