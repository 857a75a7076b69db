package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.hakuna.midlet.Tradition;

/**
 * The game's list and grid widget: a grid of icon cells (the bag, the shop, the equip slots, the
 * tab bar) or a framed list of strings (dialogs and option lists). Both kinds lay their entries out
 * in cols columns and show rows rows at a time, scrolling to keep the selection in view.
 *
 * Keys (handleKey): up/down/left/right (1/2/3/4 or 50/56/52/54) move the selection. Fire (5, 53)
 * and the left soft key (6) report the choice to GameCanvas.onMenuResult(this, CONFIRM, index).
 * Left past the first column reports action LEFT_EXIT (-10) and right past the last column
 * RIGHT_EXIT (-20), both with the selected index, in grids of more than one column. Up past the
 * top row and down past the bottom row return UP_EXIT (1) and DOWN_EXIT (2) to the caller. The back
 * keys (7, 11) are left to the caller.
 *
 * One menu at a time has the input focus (isActive); prepare, reset, show and the focus methods
 * give it to a menu, and a menu that is painted highlights its selection brighter while focused.
 */
public class Menu {
    static final int CONFIRM = 0;
    static final int LEFT_EXIT = -10;
    static final int RIGHT_EXIT = -20;
    static final int UP_EXIT = 1;
    static final int DOWN_EXIT = 2;
    static final int CONFIRMED = 3;

    static final int FILL_COLOR = 0x10204A;
    static final int BORDER_COLOR = 0xA5DCE4;
    static final int HIGHLIGHT_COLOR = 0xFFFF00;
    static final int BAR_COLOR = 0x2F5FA0;
    static final int IDLE_COLOR = 0x808080;
    static final int TEXT_COLOR = 0xFFFFFF;
    static final int PAD = 4;

    // The menu that has the input focus
    static Menu focused;

    String title;
    String[] items;
    Image[] icons;
    // The same array as icons
    Image[] labels;
    // Drawn in place of icons[i] for the selected cell, when set
    Image[] selectedImages;
    int itemCount;

    // Top-left corner on screen. A string list is centred by layout, shifted by left and top, and
    // drawn offsetY lower.
    int x;
    int y;
    int left;
    int top;
    int offsetY;
    // Size of one cell; for a string list, of one row
    int width;
    int height;
    // Cell size that build and refresh apply
    int cellWidth;
    int cellHeight;
    int boxWidth;
    int boxHeight;
    int cols;
    // Columns of a string list; icon grids keep theirs in cols
    int columns;
    int rows;
    int hGap;
    int vGap;
    // Horizontal distance from one cell to the next
    int itemSpacing;

    int selectedIndex;
    // Both follow selectedIndex
    int focusIndex;
    int selection;
    // First visible row
    int scrollTop;
    // Set when a choice is reported
    boolean pending;
    boolean locked;
    // Off: the menu draws no selection (the caller draws it); keys still move it
    boolean enabled = true;
    boolean visible = true;
    boolean hidden;

    // Wrapping: cyclic, wrapAround and looping must all be on; loop allows it up/down and circular
    // left/right.
    boolean cyclic = true;
    boolean wrapAround = true;
    boolean looping = true;
    boolean loop = true;
    boolean circular = true;

    // Draws the cursor frame on the selection (the tab bar uses selectedImages instead)
    boolean active = true;
    // The selected icon bobs
    boolean animated = true;
    // Set by callers but not read: onMenuResult itself skips empty cells
    boolean selectable = true;
    // The frame around a grid and its cells
    boolean showFrame = true;
    boolean showBorder = true;
    // The box around a string list
    boolean bordered = true;
    boolean highlight;
    boolean scrollable;
    // Content alignment in a cell: 0 left, 1 centre, 2 right
    int align = 1;
    // Content centred vertically in a cell (otherwise at its top)
    boolean centered = true;
    // Selection look, 0 filled bar, 1 outline: mode for string lists, selectionStyle for grids
    int mode;
    int selectionStyle;
    // The cursor frame lies this far outside the cell
    int spacing = 1;

    // Per cell: stack size (drawn when above 1), a flag (a dot when not 0), a level
    byte[] counts;
    byte[] slotValues;
    byte[] flags;
    boolean showFlags = true;
    byte[] levels;
    // Levels are item qualities drawn as the cell frame colour, otherwise numbers
    boolean levelColors;

    MenuLayout layout;
    int tick;

    public Menu(Image[] icons, int x, int y, int rows, int cols, int hGap, int vGap) {
        this(icons, x, y, rows, cols, true, hGap, vGap);
    }

    public Menu(Image[] icons, int x, int y, int rows, int cols, boolean scrollable, int hGap, int vGap) {
        this.icons = icons;
        labels = icons;
        itemCount = icons.length;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.cols = cols;
        this.scrollable = scrollable;
        this.hGap = hGap;
        this.vGap = vGap;
        width = 16;
        height = 16;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                width = icons[i].getWidth();
                height = icons[i].getHeight();
                break;
            }
        }
        cellWidth = width;
        cellHeight = height;
        layout();
    }

    public Menu(Image[] icons, int x, int y, int rows, int cols, boolean scrollable, boolean cyclic, boolean animated, int hGap, int vGap) {
        this(icons, x, y, rows, cols, scrollable, hGap, vGap);
        this.cyclic = cyclic;
        this.animated = animated;
    }

    /**
     * A string list. x and y shift it from the screen centre; width is the least row width and
     * height the row height (0: fitted to the text); gap is the space between rows.
     */
    public Menu(String title, String[] items, int x, int y, int rows, int cols, int width, int height, int gap) {
        this.title = title;
        this.items = items;
        itemCount = items.length;
        left = x;
        top = y;
        this.rows = rows;
        this.cols = cols;
        columns = cols;
        this.width = width;
        this.height = height;
        vGap = gap;
        layout();
    }

    public static int charWidth(char c) {
        return BitmapFont.stringWidth(String.valueOf(c));
    }

    public static int stringWidth(String s) {
        return BitmapFont.stringWidth(s);
    }

    static int fontHeight() {
        return BitmapFont.height > 0 ? BitmapFont.height : 12;
    }

    // Measures the menu; a string list is also centred on the screen.
    public void layout() {
        if (items != null) {
            if (height <= 0) {
                height = fontHeight() + 6;
            }
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && stringWidth(items[i]) + 2 * PAD > width) {
                    width = stringWidth(items[i]) + 2 * PAD;
                }
            }
            if (title != null && stringWidth(title) + 2 * PAD > width) {
                width = stringWidth(title) + 2 * PAD;
            }
        }
        itemSpacing = width + hGap;
        boxWidth = cols * itemSpacing - hGap;
        boxHeight = visibleRows() * (height + vGap) - vGap;
        if (items != null) {
            boxWidth += 2 * PAD;
            boxHeight += 2 * PAD + (title != null ? height : 0);
            center();
        }
    }

    public void center() {
        x = (BaseCanvas.screenWidth - boxWidth) / 2 + left;
        y = (BaseCanvas.screenHeight - boxHeight) / 2 + top;
    }

    // Applies cellWidth and cellHeight, then measures again.
    public void build() {
        if (cellWidth > 0) {
            width = cellWidth;
        }
        if (cellHeight > 0) {
            height = cellHeight;
        }
        layout();
    }

    public void refresh() {
        build();
    }

    public void init() {
        layout();
    }

    public void prepare() {
        layout();
        focus(false);
    }

    public void reset() {
        scrollTop = 0;
        moveTo(0);
        focus(false);
    }

    public void show() {
        show(false);
    }

    public void show(boolean reset) {
        visible = true;
        focus(reset);
    }

    // Gives this menu the input focus; reset also moves the selection back to the first entry.
    public void focus(boolean reset) {
        focused = this;
        locked = false;
        if (reset) {
            moveTo(0);
        }
    }

    public void activate(boolean reset) {
        focus(reset);
    }

    public void setActive(boolean reset) {
        focus(reset);
    }

    public void setExpanded(boolean reset) {
        focus(reset);
    }

    // Shows or hides the cursor frame only: paint calls it every frame, so it must not take the focus.
    public void setFocused(boolean show) {
        active = show;
    }

    // A locked menu ignores keys and gives up the focus; unlocking gives it the focus.
    public void setLocked(boolean locked) {
        if (locked) {
            if (focused == this) {
                focused = null;
            }
            this.locked = true;
        } else {
            focus(false);
        }
    }

    public boolean isActive() {
        return focused == this;
    }

    public boolean isFocused() {
        return focused == this;
    }

    public boolean isOpen() {
        return visible && !hidden;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setLevels(byte[] levels, boolean colors) {
        this.levels = levels;
        levelColors = colors;
    }

    public void setScrollBar(MenuLayout bar) {
        layout = bar;
    }

    public void setLayout(MenuLayout bar) {
        layout = bar;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getSelected() {
        return selectedIndex;
    }

    public int getCommandIndex() {
        return selectedIndex;
    }

    public void select(int index) {
        moveTo(index);
    }

    public void setSelected(int index) {
        moveTo(index);
    }

    public void setMode(int index) {
        moveTo(index);
    }

    void moveTo(int index) {
        selectedIndex = index;
        focusIndex = index;
        selection = index;
        int row = index / cols;
        if (row < scrollTop) {
            scrollTop = row;
        } else if (row >= scrollTop + rows) {
            scrollTop = row - rows + 1;
        }
    }

    int totalRows() {
        return (itemCount + cols - 1) / cols;
    }

    int visibleRows() {
        return Math.min(rows, totalRows());
    }

    boolean wraps() {
        return cyclic && wrapAround && looping;
    }

    public int getWidth() {
        return items != null ? boxWidth : cols * (width + hGap) - hGap;
    }

    public int getHeight() {
        return items != null ? boxHeight : visibleRows() * (height + vGap) - vGap;
    }

    public int computeHeight() {
        return getHeight();
    }

    // Screen position of the selected cell, or null when nothing is selected or it is hidden
    public Point getPosition() {
        if (!visible || hidden || selectedIndex < 0 || selectedIndex >= itemCount) {
            return null;
        }
        return new Point(cellX(selectedIndex), cellY(selectedIndex));
    }

    int cellX(int index) {
        return x + (items != null ? PAD : 0) + index % cols * (width + hGap);
    }

    int cellY(int index) {
        int cy = y + (index / cols - scrollTop) * (height + vGap);
        if (items != null) {
            cy += offsetY + PAD + (title != null ? height : 0);
        }
        return cy;
    }

    public void update() {
        tick++;
    }

    /**
     * Moves the selection or reports a choice. Returns UP_EXIT or DOWN_EXIT when the key leaves
     * the menu at its top or bottom edge, CONFIRMED after a choice and 0 otherwise.
     */
    public int handleKey(int key) {
        if (locked) {
            return 0;
        }
        int index = selectedIndex;
        int col = index % cols;
        int row = index / cols;
        int last = totalRows() - 1;
        switch (key) {
            case 1:
            case 50:
                if (row > 0) {
                    moveTo(index - cols);
                } else if (wraps() && loop && last > 0) {
                    moveTo(Math.min(last * cols + col, itemCount - 1));
                } else {
                    return UP_EXIT;
                }
                break;
            case 2:
            case 56:
                if (row < last) {
                    moveTo(Math.min(index + cols, itemCount - 1));
                } else if (wraps() && loop && last > 0) {
                    moveTo(col);
                } else {
                    return DOWN_EXIT;
                }
                break;
            case 3:
            case 52:
                if (cols == 1) {
                    break;
                }
                if (col > 0) {
                    moveTo(index - 1);
                } else if (wraps() && circular) {
                    moveTo(Math.min(index + cols - 1, itemCount - 1));
                } else {
                    report(LEFT_EXIT);
                }
                break;
            case 4:
            case 54:
                if (cols == 1) {
                    break;
                }
                if (col < cols - 1 && index + 1 < itemCount) {
                    moveTo(index + 1);
                } else if (wraps() && circular) {
                    moveTo(row * cols);
                } else {
                    report(RIGHT_EXIT);
                }
                break;
            case 5:
            case 53:
            case 6:
                if (index >= 0 && index < itemCount) {
                    pending = true;
                    report(CONFIRM);
                    return CONFIRMED;
                }
                break;
        }
        return 0;
    }

    void report(int action) {
        ((GameCanvas) Display.getDisplay(Tradition.INSTANCE).getCurrent()).onMenuResult(this, action, selectedIndex);
    }

    public void paint(Graphics g) {
        draw(g);
    }

    public void draw(Graphics g) {
        if (!visible || hidden) {
            return;
        }
        tick++;
        if (items != null) {
            drawList(g);
        } else {
            drawGrid(g);
        }
        // Arrows when there is more than fits and no scroll bar shows it
        if (scrollable && layout == null && totalRows() > rows) {
            int ax = x + getWidth() / 2;
            g.setColor(HIGHLIGHT_COLOR);
            if (scrollTop > 0) {
                g.fillTriangle(ax - 3, y + offsetY + 3, ax + 3, y + offsetY + 3, ax, y + offsetY);
            }
            if (scrollTop + rows < totalRows()) {
                int by = y + offsetY + getHeight();
                g.fillTriangle(ax - 3, by - 3, ax + 3, by - 3, ax, by);
            }
        }
    }

    void drawList(Graphics g) {
        int by = y + offsetY;
        if (bordered) {
            g.setColor(FILL_COLOR);
            g.fillRect(x, by, boxWidth, boxHeight);
            g.setColor(highlight ? HIGHLIGHT_COLOR : BORDER_COLOR);
            g.drawRect(x, by, boxWidth - 1, boxHeight - 1);
        }
        int textY = (height - fontHeight()) / 2;
        if (title != null) {
            BitmapFont.drawString(title, g, x + (boxWidth - stringWidth(title)) / 2, by + PAD + textY, HIGHLIGHT_COLOR, 12, 0);
        }
        for (int i = scrollTop * cols; i < itemCount && i < (scrollTop + rows) * cols; i++) {
            int cx = cellX(i);
            int cy = cellY(i);
            boolean selected = i == selectedIndex && enabled;
            if (selected && active) {
                drawCursor(g, cx, cy, mode);
            }
            if (items[i] != null) {
                int w = stringWidth(items[i]);
                int tx = align == 0 ? cx + PAD : align == 1 ? cx + (width - w) / 2 : cx + width - PAD - w;
                BitmapFont.drawString(items[i], g, tx, cy + textY, selected ? HIGHLIGHT_COLOR : TEXT_COLOR, 12, 0);
            }
        }
    }

    void drawGrid(Graphics g) {
        if (showFrame) {
            g.setColor(BORDER_COLOR);
            g.drawRect(x - 2, y - 2, getWidth() + 3, getHeight() + 3);
        }
        int anchor = (align == 0 ? Graphics.LEFT : align == 1 ? Graphics.HCENTER : Graphics.RIGHT)
                | (centered ? Graphics.VCENTER : Graphics.TOP);
        int ax = align == 0 ? 0 : align == 1 ? width / 2 : width;
        int ay = centered ? height / 2 : 0;
        byte[] marks = flags != null ? flags : slotValues;
        for (int i = scrollTop * cols; i < itemCount && i < (scrollTop + rows) * cols; i++) {
            int cx = cellX(i);
            int cy = cellY(i);
            boolean selected = i == selectedIndex && enabled;
            if (selected && active && selectionStyle == 0) {
                drawCursor(g, cx, cy, 0);
            }
            if (levels != null && levelColors && levels[i] >= 0 && levels[i] < Item.colors.length) {
                g.setColor(Item.colors[levels[i]]);
                g.drawRect(cx, cy, width - 1, height - 1);
            } else if (showFrame && showBorder) {
                g.setColor(IDLE_COLOR);
                g.drawRect(cx, cy, width - 1, height - 1);
            }
            Image icon = icons[i];
            if (selected && selectedImages != null && selectedImages[i] != null) {
                icon = selectedImages[i];
            }
            if (icon != null) {
                int bob = selected && animated && (tick & 4) != 0 ? 1 : 0;
                g.drawImage(icon, cx + ax, cy + ay - bob, anchor);
            }
            if (levels != null && !levelColors && levels[i] > 0) {
                String s = String.valueOf(levels[i]);
                BitmapFont.drawString(s, g, cx + width + 2, cy + (height - fontHeight()) / 2, TEXT_COLOR, 12, 0);
            }
            if (counts != null && counts[i] > 1) {
                String s = String.valueOf(counts[i]);
                BitmapFont.drawString(s, g, cx + width - stringWidth(s), cy + height - fontHeight(), TEXT_COLOR, 12, 0);
            }
            if (showFlags && marks != null && marks[i] != 0 && icons[i] != null) {
                g.setColor(HIGHLIGHT_COLOR);
                g.fillRect(cx + width - 3, cy + 1, 2, 2);
            }
            if (selected && active && selectionStyle != 0) {
                drawCursor(g, cx, cy, 1);
            }
        }
    }

    // Style 0 fills the cell, style 1 outlines it spacing pixels outside; brighter while focused.
    void drawCursor(Graphics g, int cx, int cy, int style) {
        if (style == 0) {
            g.setColor(isActive() ? BAR_COLOR : FILL_COLOR);
            g.fillRect(cx, cy, width, height);
        }
        g.setColor(isActive() ? HIGHLIGHT_COLOR : IDLE_COLOR);
        g.drawRect(cx - spacing, cy - spacing, width - 1 + 2 * spacing, height - 1 + 2 * spacing);
    }
}
