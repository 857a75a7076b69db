package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the in-game panels. The view chosen by activeDialog's selected index decides which panel
 * is drawn, and bag, skill, shop and pause menus are created lazily on their first paint.
 */
public class GameCanvas extends BaseCanvas implements Runnable {

	public static String sharedText;
	static String bufferText;
	static String auxText;
	static String[] textList;
	static String[] extraTextList;
	/**
	 * Main menu labels. Their order is the order of the menu items.
	 */
	static String[] mainMenuItems = {
		"\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"
	};
	/**
	 * Labels drawn by index over the pause menu rows, so their order must match the pause menu's
	 * item order.
	 */
	static final String[] pauseMenuItems = {
		"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"
	};
	public boolean optionFlag = false;
	static final String[] SBAG_MENU_TYPES = {
		"\u4f7f\u7528", "\u70ed\u952e", "\u67e5\u770b", "\u5356\u51fa", "\u53d6\u6d88"
	}; // SBAG_MENU_TYPES
	static int[] valueTable;
	static final String[] sBagTypes = {
		"\u4f53\u529b+", "\u771f\u6c14+", "\u653b\u51fb+", "\u9632\u5fa1+", "\u95ea\u907f+", "\u66b4\u51fb+", "\u79fb\u52a8\u901f\u5ea6+", "\u7279\u6b8a\u6548\u679c+"
	}; // sBagTypes
	public static ResourceLoader resourceLoader;
	static Image[] itemIconImages;
	static Image cursorImage2;
	static Image frameImage3;
	static Image frameImage4;
	// maps the selected skill slot to an entry of shopThread
	public byte[] skillIds = {1, 20, 4, 21, 2, 18, 3, 19};
	public static Scroller shopScroller;
	public static Image dialogImage;
	public static Image arrowImage5;
	public static Image backgroundImage;
	public static int frameCounter;
	public static Item[] allItems;
	public static SkillInfo[] shopThread;
	static Image[] itemImages;
	static short[] bagItemIds;
	static byte[] bagFlags;
	static byte[] bagCounts;
	/**
	 * Sized once at class load from equipSlotCount, read through a null-typed reference. This only
	 * avoids a NullPointerException because the field is static. Every slot index passed to
	 * drawmapscreen1 must stay below that count.
	 */
	static short[] equippedItems = new short[((GameCanvas) null).equipSlotCount];
	Menu activeDialog;
	Menu pauseMenu;
	Menu popupMenu;
	MenuLayout identifyScrollBar;
	Menu identifyPopup;
	Menu identifyMenu;
	Menu equipBagMenu;
	Menu itemBagMenu;
	MenuLayout itemBagScrollBar;
	MenuLayout equipBagScrollBar;
	Menu equipSlotMenu;
	public Menu skillMenu;
	public Menu shopCategoryMenu;
	int[][] gridData;
	String[] storyLines = null;
	Scroller statusScroller;
	static int selectedIndex;
	int panelX;
	int panelY;
	int panelWidth;
	int panelHeight;
	String[] shopCategoryNames;
	String[] statusLabels;
	String[] equipSlotLabels;
	int[] equipSlotIds;
	private Image shopTitleImage;
	private Image cornerImage;
	private int frameColor;
	private int fillColor;
	private int shadowColor;
	static int arrowOffsetX;
	static int arrowOffsetY;
	static String storyTitle;
	Menu superShopMenu;
	static int bagDisplayMode;


	public void paintPanel(Graphics g)
    {
        drawTiledBackground(g, 0, 0, screenWidth, screenHeight);
        // Shift binds looser than minus, so this is (screenWidth - panelWidth) / 2. For example, a
        // 240 wide screen and a 220 wide panel give panelX = 10.
        panelX = screenWidth - panelWidth >> 1;
        panelY = screenHeight - panelHeight >> 1;
        // From here on all coordinates are relative to the panel's top-left corner.
        g.translate(panelX, panelY);
        drawBorderedPanel(g, itemIconImages, 0, 0, panelWidth, panelHeight, true, 1, 0, 0, 0);
        g.setColor(43761);
        // The inset is 7 pixels on the left, right and top, and 11 pixels at the bottom.
        g.fillRect(7, 7, panelWidth - 14, panelHeight - 18);
        int margin = 8;
        g.drawImage(cursorImage2, margin, 4, 0);
        frameImage4.getWidth();
        int titleHeight = frameImage4.getHeight();
        int padding = 8;
        // The margin and padding are taken from both sides. For example, a 240 wide panel leaves
        // 240 - 16 - 16 = 208.
        int contentWidth = panelWidth - padding * 2 - margin * 2;
        int contentX = margin + padding;
        int contentY = 50;

        switch(activeDialog.getSelectedIndex())
        {
        case 0:
        {
            // Splits the content 40/60 with a 5 pixel gap. For example, with a width of 208 the
            // left box is 83 and the right box 208 - 5 - 83 = 120.
            int leftWidth = contentWidth * 40 / 100;
            int topHeight = panelHeight * 30 / 100;
            int rightWidth = contentWidth - 5 - leftWidth;
            g.drawImage(frameImage4, panelWidth - frameImage4.getWidth() >> 1, 15, 0);
            drawBox(g, contentX, contentY, leftWidth, topHeight, frameColor, fillColor, shadowColor, 1);
            drawBox(g, contentX + leftWidth + 5, contentY, rightWidth, topHeight, frameColor, fillColor, shadowColor, 1);
            drawProgressBar(g, null, 0, contentX, contentY + topHeight + 5, contentWidth, 155, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            int portraitHeight = frameImage3.getHeight();
            int portraitWidth = frameImage3.getWidth();
            int portraitOffset = leftWidth - portraitWidth >> 1;
            int portraitY = 30;
            g.setColor(3248736);
            g.fillRect(contentX + portraitOffset + 2, portraitY + titleHeight, portraitWidth - 5, portraitHeight - 5);
            g.setColor(1530674);
            g.fillRect(contentX + portraitOffset + 2, portraitY + 25 + titleHeight, portraitWidth - 5, portraitHeight - 30);
            g.setColor(57222);
            g.drawRect(contentX + portraitOffset + 2, portraitY + titleHeight, portraitWidth - 5, portraitHeight - 5);
            g.drawRect(contentX + portraitOffset + 2, portraitY + titleHeight, 3, 3);
            g.drawRect(contentX + portraitOffset + 2 + portraitWidth - 8, portraitY + titleHeight, 3, 3);
            g.drawRect(contentX + portraitOffset + 2, portraitY + titleHeight + portraitHeight - 8, 3, 3);
            g.drawRect(contentX + portraitOffset + 2 + portraitWidth - 8, portraitY + titleHeight + portraitHeight - 8, 3, 3);
            g.drawImage(frameImage3, contentX + portraitOffset - 5, portraitY + titleHeight - 2, 0);
            drawProgressBar(g, null, 16768512, contentX + portraitOffset + 5, 30 + titleHeight + portraitHeight + 2, portraitWidth - 10, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
            int labelY = 55;
            drawProgressBar(g, null, 16768512, contentX + leftWidth + 15, labelY + 2, rightWidth - 25, 18, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
            drawBox(g, contentX + leftWidth + 8, labelY + 23, rightWidth - 15, 20, 480850, 480850, 43761, 2);
            drawProgressBar(g, null, 16768512, contentX + leftWidth + 15, labelY + 46, rightWidth - 25, 18, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
            drawBox(g, contentX + leftWidth + 8, labelY + 67, rightWidth - 15, 20, 480850, 480850, 43761, 2);
            TextUtil.drawText("\u5c0f\u5b9d", g, contentX + portraitOffset + 20, labelY + 70, 15853568, 14, 0);
            TextUtil.drawText("\u7b49\u7ea7", g, contentX + 130, labelY + 5, 15853568, 14, 0);
            TextUtil.drawText("\u7ecf\u9a8c", g, contentX + 130, labelY + 50, 15853568, 14, 0);
            // Six stat rows, 23 pixels apart. statusLabels needs at least 6 entries.
            for(int row = 0; row < 6; row++)
            {
                drawProgressBar(g, null, 16768512, contentX + 15, 160 + row * 23, 75, 18, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
                drawBox(g, contentX + 105, 160 + row * 23, 90, 18, 480850, 480850, 43761, 2);
                TextUtil.drawText(statusLabels[row], g, contentX + 15 + 20, 162 + row * 23, 15853568, 14, 0);
            }

            independentPaint(g, margin + 120, 110, 20, 15853568);
            break;
        }

        case 1:
        {
            int leftWidth = contentWidth * 40 / 100;
            int topHeight = panelHeight * 30 / 100;
            g.drawImage(frameImage4, panelWidth - frameImage4.getWidth() >> 1, 15, 0);
            drawBox(g, contentX, contentY, leftWidth, topHeight, frameColor, fillColor, shadowColor, 1);
            drawBox(g, contentX + leftWidth + 5, contentY, contentWidth - 5 - leftWidth, topHeight, frameColor, fillColor, shadowColor, 1);
            drawProgressBar(g, null, 0, contentX, contentY + topHeight + 5, contentWidth, 155, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            // equipSlotLabels and equipSlotIds each need at least 5 entries.
            for(int slot = 0; slot < 5; slot++)
            {
                drawProgressBar(g, new StringBuffer().append(equipSlotLabels[slot]).append(drawmapscreen1(equipSlotIds[slot])).toString(), 15853568, contentX + leftWidth + 15, 55 + slot * 18, 100, 16, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 0, 0);
            }
            // The first paint only builds the bag menu, its slot menu and its scroll bar without
            // drawing them, so the bag first appears on the next frame. After this,
            // equipBagScrollBar is never null when painted below.
            if(equipBagMenu == null)
            {
                bagItemIds = utilities(bagItemIds, bagFlags, bagCounts, 1);
                equipBagMenu = createScene((short)0);
                equipSlotMenu = createEquipSlotMenu(0);
                equipSlotMenu.enabled = false;
                equipBagScrollBar = new MenuLayout(200, 168, 4, 90, equipBagMenu);
                equipBagMenu.setScrollBar(equipBagScrollBar);
                equipBagScrollBar.setBackgroundColor(43761);
                equipBagScrollBar.setBorderColor(16564);
                equipBagScrollBar.setBarColor(16711680);
                equipBagScrollBar.setBarImage(backgroundImage);
            } else
            {
                // Set to 1 for the equipment bag and to 0 for the shop bag, just before the bag
                // menu paints.
                bagDisplayMode = 1;
                equipBagMenu.x = contentX + 10;
                equipBagMenu.y = 160;
                drawBox(g, contentX + 10, 160, contentWidth - 20, 105, 4794127, 3493752, 43761, 2);
                equipBagMenu.paint(g);
                equipSlotMenu.paint(g);
            }
            if(statusScroller != null)
            {
                statusScroller.update();
                statusScroller.paint(g, contentX + 35, contentY + 70);
            }
            g.setColor(8998913);
            g.drawRect(198, 167, 8, 92);
            equipBagScrollBar.paint(g);
            drawProgressBar(g, null, 0, contentX + 10, 270, contentWidth - 20, 25, 15309312, -1, 9591345, 7618593, 2, 2, 1, false, 0, 0);
            drawHeader(g, contentX + 15, 275);
            if(popupMenu != null)
            {
                // The popup is centred on the whole screen. Subtracting the current translation
                // turns that screen position back into panel-relative coordinates. For example,
                // screen 240, popup 100, translateX 10 gives x = 60.
                popupMenu.x = (screenWidth - popupMenu.getWidth() >> 1) - g.getTranslateX();
                popupMenu.y = (screenHeight - popupMenu.getHeight() >> 1) - g.getTranslateY();
                popupMenu.paint(g);
            }
            // Drawn after the bag and popup, so the identify overlay covers them. Its own popup is
            // drawn last of all, on top.
            if(identifyMenu != null)
            {
                drawProgressBar(g, null, 0, contentX, 45, contentWidth, 260, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
                g.setColor(3493752);
                g.fillRect(contentX + 10, 80, contentWidth - 20, 211);
                g.setColor(4794127);
                g.drawRect(contentX + 10, 80, contentWidth - 21, 210);
                drawProgressBar(g, "\u9274\u5b9a", 16756482, contentX + 55, 55, 100, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
                identifyMenu.x = contentX + 15;
                identifyMenu.y = 85;
                identifyMenu.paint(g);
                g.setColor(8998913);
                g.drawRect(199, 92, 8, 185);
                identifyScrollBar.paint(g);
                drawSelectionBar(g, selectedIndex, identifyMenu, 80);
                if(identifyPopup != null)
                {
                    identifyPopup.x = (screenWidth - identifyPopup.getWidth() >> 1) - g.getTranslateX();
                    identifyPopup.y = (screenHeight - identifyPopup.getHeight() >> 1) - g.getTranslateY();
                    identifyPopup.paint(g);
                }
            }
            break;
        }

        case 2:
            g.drawImage(frameImage4, panelWidth - frameImage4.getWidth() >> 1, 15, 0);
            drawProgressBar(g, "\u4fbf\u5229\u5e97", 16756482, contentX + (contentWidth - 100 >> 1), contentY + 5, 100, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
            drawProgressBar(g, null, 0, contentX, 80, contentWidth, 225, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            drawProgressBar(g, null, 0, contentX + 10, 270, contentWidth - 20, 25, 15309312, -1, 9591345, 7618593, 2, 2, 1, false, 0, 0);
            // Built lazily like the equipment bag, so the bag first appears one frame after this
            // view opens.
            if(itemBagMenu == null)
            {
                bagItemIds = utilities(bagItemIds, bagFlags, bagCounts, 1);
                itemBagMenu = createScene((short)6);
                itemBagScrollBar = new MenuLayout(202, 108, 4, 140, itemBagMenu);
                itemBagMenu.setScrollBar(itemBagScrollBar);
                itemBagScrollBar.setBackgroundColor(43761);
                itemBagScrollBar.setBorderColor(16564);
                itemBagScrollBar.setBarColor(16711680);
                itemBagScrollBar.setBarImage(backgroundImage);
            } else
            {
                bagDisplayMode = 0;
                itemBagMenu.x = contentX + 10;
                itemBagMenu.y = 100;
                drawBox(g, contentX + 10, 100, contentWidth - 20, 160, 4794127, 3493752, 43761, 2);
                itemBagMenu.paint(g);
            }
            g.setColor(8998913);
            g.drawRect(200, 107, 8, 142);
            itemBagScrollBar.paint(g);
            drawHeader(g, 28, 275);
            if(popupMenu != null)
            {
                popupMenu.x = (screenWidth - popupMenu.getWidth() >> 1) - g.getTranslateX();
                popupMenu.y = (screenHeight - popupMenu.getHeight() >> 1) - g.getTranslateY();
                popupMenu.paint(g);
            }
            break;

        case 3:
            g.drawImage(frameImage4, panelWidth - frameImage4.getWidth() >> 1, 15, 0);
            drawBox(g, contentX, contentY, contentWidth, 100, frameColor, fillColor, shadowColor, 1);
            drawProgressBar(g, null, 0, contentX, contentY + 100 + 5, contentWidth, 150, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            drawProgressBar(g, null, 0, contentX + (contentWidth - 100 >> 1), contentY + 100 + 10, 100, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 0, 0);
            drawBox(g, contentX + (contentWidth - 180 >> 1), contentY + 100 + 10 + 30, 180, 95, 480850, 480850, 43761, 2);
            if(skillMenu == null)
                skillMenu = createShopPanel(0);
            drawProgressBar(g, null, 16777215, contentX + 5, contentY + 5, 20, 90, 2930645, -1, 882803, 882803, 1, 1, 1, false, 1, 0);
            drawProgressBar(g, null, 16777215, contentX + contentWidth - 25, contentY + 5, 20, 90, 2930645, -1, 882803, 882803, 1, 1, 1, false, 1, 0);
            TextUtil.drawText("\u4e3b\u52a8\u6280\u80fd", g, contentX + 5 + 4, contentY + 15, 13948672, 20, 1);
            TextUtil.drawText("\u88ab\u52a8\u6280\u80fd", g, contentX + contentWidth - 25 + 4, contentY + 15, 13948672, 20, 1);
            g.setClip(margin + 55, 20 + titleHeight, 56, 56);
            g.setClip(0, 0, screenWidth, screenHeight);
            if(skillMenu != null)
            {
                skillMenu.x = contentX + (contentWidth - 160 >> 1);
                skillMenu.y = contentY - 3;
                skillMenu.paint(g);
                // itemImages must hold one image for every skill menu entry, indexed the same way.
                g.drawImage(itemImages[skillMenu.getSelectedIndex()], contentX + (contentWidth - itemImages[skillMenu.getSelectedIndex()].getWidth() >> 1), contentY + 15, 0);
            }
            // skillIds maps the selected slot to a shopThread entry. The name is centred in the
            // 100 pixel label: a 60 pixel name is shifted by (100 - 60) >> 1 = 20.
            TextUtil.drawText(shopThread[skillIds[skillMenu.getSelectedIndex()]].name, g, contentX + (contentWidth - 100 >> 1) + (100 - TextUtil.getStringWidth(shopThread[skillIds[skillMenu.getSelectedIndex()]].name) >> 1), contentY + 100 + 10 + 3, 13948672, 12, 0);
            if(skillMenu.isOpen())
                drawSayIconPanel(g, contentX + (contentWidth - 180 >> 1), contentY + 100 + 40, 180, 90);
            break;

        case 4:
            g.drawImage(frameImage4, panelWidth - frameImage4.getWidth() >> 1, 15, 0);
            drawProgressBar(g, null, 16756482, contentX, contentY, contentWidth, panelHeight - contentY - 10, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            drawProgressBar(g, "\u4e07\u5b9d\u9601", 16756482, contentX + (contentWidth - 100 >> 1), contentY + 5, 100, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
            // Category buttons appear only once shopCategoryMenu exists. That menu is created
            // after this loop, so the first frame of this view shows none. shopCategoryNames needs
            // at least 6 entries.
            for(int category = 0; category < 6; category++)
                if(shopCategoryMenu != null)
                    if(shopCategoryMenu.getSelectedIndex() == category)
                        drawProgressBar(g, shopCategoryNames[category], 16756482, contentX + 15, contentY + 40 + category * 35, 70, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
                    else
                        drawProgressBar(g, shopCategoryNames[category], 16777215, contentX + 15, contentY + 40 + category * 35, 70, 20, 2930645, -1, 4162433, 2909793, 1, 1, 1, false, 1, 0);

            drawBox(g, 110, contentY + 40, 110, 200, 480850, 480850, 43761, 2);
            if(shopScroller != null)
            {
                shopScroller.update();
                shopScroller.paint(g, 160, 258);
            }
            if(shopCategoryMenu == null)
                shopCategoryMenu = createSkillMenu();
            break;

        case 5:
        {
            int topHeight = panelHeight * 30 / 100;
            g.drawImage(frameImage4, panelWidth - frameImage4.getWidth() >> 1, 15, 0);
            drawBox(g, contentX, contentY, contentWidth, topHeight + 10, frameColor, fillColor, shadowColor, 1);
            drawProgressBar(g, null, 0, contentX, contentY + topHeight + 15, contentWidth, 150, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            drawProgressBar(g, null, 0, contentX + (contentWidth - 100 >> 1), contentY + 10, 100, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 0, 0);
            drawBox(g, contentX + 10, contentY + 35, contentWidth - 20, 65, 480850, 480850, 43761, 2);
            drawProgressBar(g, null, 0, contentX + contentWidth - 30, contentY + topHeight + 30, 20, 110, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 0, 1);
            g.drawImage(dialogImage, contentX + 5, contentY + topHeight + 20, 0);
            // the arrow bobs with the frame counter
            g.drawImage(arrowImage5, arrowOffsetX + 12, arrowOffsetY + (contentY + topHeight + 20 - 40) + frameCounter % 3, 33);
            TextUtil.drawText("\u5f53\u524d\u5267\u60c5", g, contentX + 70, contentY + 13, 16768512, 20, 0);
            TextUtil.drawText(storyTitle, g, contentX + contentWidth - 26, contentY + topHeight + 40, 16768512, 20, 1);
            // storyLines starts out null, so it must be set before this view is shown.
            for(int line = 0; line < storyLines.length; line++)
                TextUtil.drawText(storyLines[line], g, contentX + 15, contentY + 40 + line * 20, 16776960, 12, 0);

            break;
        }

        case 6:
            g.drawImage(frameImage4, panelWidth - frameImage4.getWidth() >> 1, 15, 0);
            drawProgressBar(g, null, 0, contentX, contentY, contentWidth, panelHeight - contentY - 10, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            // The pause menu is created on the first frame and only painted from the next one on.
            // The label loop still runs, so it relies on createMenu returning a menu.
            if(pauseMenu == null)
            {
                pauseMenu = createMenu();
                pauseMenu.x = margin + 15;
                pauseMenu.y = 50;
            } else
            {
                pauseMenu.setFocused(false);
                pauseMenu.paint(g);
            }
            // Each row is 40 pixels apart. The selected row uses the highlight colours. itemCount
            // must not exceed the 5 entries of pauseMenuItems.
            for(int index = 0; index < pauseMenu.itemCount; index++)
                if(index != pauseMenu.getSelectedIndex())
                    drawProgressBar(g, pauseMenuItems[index], 16777215, margin + 24, contentY + 30 + index * 40, contentWidth - 40, 30, 2930645, -1, 4162433, 2909793, 2, 2, 1, false, 1, 0);
                else
                    drawProgressBar(g, pauseMenuItems[index], 16768512, margin + 24, contentY + 30 + index * 40, contentWidth - 40, 30, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);

            break;

        default:
            break;
        }
        // This undoes the translate at the top of the method. Every case must reach it, so none
        // may return early, or the next paint starts offset by (panelX, panelY).
        g.translate(-panelX, -panelY);
    } // paintPanel

	/**
	 * Returns the name of the item in an equipment slot. A stored -1 marks an empty slot and gives
	 * the placeholder text. Any other value must be a valid index into allItems.
	 */
	public String drawmapscreen1(int slot)
    {
        if(equippedItems[slot] == -1)
            return "\u7a7a";
        else
            return allItems[equippedItems[slot]].name;
    } // drawmapscreen1

	/**
	 * Draws the super shop frame, with title, item rows and corner pieces. loadShopImages must
	 * have run first.
	 */
	public void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        // The width never drops below the title image plus 2 pixels on each side, so the title
        // always fits.
        if(width < shopTitleImage.getWidth() + 4)
            width = shopTitleImage.getWidth() + 4;
        g.setColor(16564);
        g.fillRect(x, y, width, height);
        g.setColor(3851518);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.drawImage(shopTitleImage, x + (width - shopTitleImage.getWidth() >> 1), y + 2, 0);
        g.setColor(10248705);
        // drawRect covers width + 1 pixels. The three outlines at offsets 3, 2 and 1 therefore
        // form a solid 3 pixel border around the fill, ending at x + width + 2.
        g.drawRect(x - 3, y - 3, width + 5, height + 5);
        g.setColor(16777215);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(10248705);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        // Rows are 20 pixels tall on a 24 pixel pitch, starting 10 pixels below the title. The
        // selected row uses the highlight colours.
        for(int index = 0; index < superShopMenu.itemCount; index++)
            if(index != superShopMenu.getSelectedIndex())
                drawProgressBar(g, superShopMenu.items[index], 16777215, x + 10, y + 10 + shopTitleImage.getHeight() + index * 24, width - 20, 20, 323566, -1, 4162433, 2909793, 2, 2, 1, false, 1, 0);
            else
                drawProgressBar(g, superShopMenu.items[index], 16768512, x + 10, y + 10 + shopTitleImage.getHeight() + index * 24, width - 20, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);

        // corner decoration, the right one mirrored
        g.drawImage(cornerImage, x - 3, y + height + 3 - cornerImage.getHeight(), 0);
        // The right corner's outer edge lines up with the border's far side at x + width + 3.
        ImageUtil.drawRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, x + width + 3 - cornerImage.getWidth(), y + height + 3 - cornerImage.getHeight(), 0);
    } // drawFrame

	/**
	 * Must run before drawFrame, which reads both images without a null check.
	 */
	public void loadShopImages()
    {
        shopTitleImage = resourceLoader.loadImage("/supershop.png");
        cornerImage = resourceLoader.loadImage("/shortangle.png");
    } // loadShopImages

}
