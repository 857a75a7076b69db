package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable  {
   static String infoText;
   static String hintText;
   static final String[] itemMenuItems = {"使用", "热键", "查看", "卖出", "取消"};
   static final String[] difficultyLabels = {"简单", "中等", "高级", "噩梦"};
   static short[] itemIds;
   public static byte screenState;
   static Image[] panelImages;
   static Image backgroundImage5;
   public byte[] dirCodes = {1, 20, 4, 21, 2, 18, 3, 19};
   public static Image headerImage2;
   public static Image backgroundImage6;
   public static Image boldDigits;
   public static Image arrowImage2;
   public static Player player;
   static int currentStage;
   public static Item[] itemTypes;
   public static Skill[] accessoryTypes;
   boolean pendingRefresh;
   static short[] itemIds2;
   static short[] bagItemCounts;
   static short[] shopItemIds;
   static byte[] bagFlags;
   static short[] itemSlots = new short[itemSlotCount];
   static byte[] bagCounts = new byte[itemSlotCount];
   Menu activeDialog;
   Menu currentDialog;
   Menu actionMenu2;
   Menu confirmMenu;
   Menu confirmPanel;
   Menu bagMenu;
   Menu armorPanel;
   Menu bagPanel;
   Menu cursor;
   Menu shopMenu;
   Menu saveSlotMenu;
   Menu lastMenu;
   Menu confirmPanel2;
   String messageText;
   public Menu equipMenu;
   public Menu inviteCardMenu;
   static int currentSlot2;
   static int currentSceneId;
   static int idleTicks2;
   static String errorMessage;
   public String dialogText2;
   static int[] charColors;
   static char[] bracketChars = {'{', '}', '#'};
   static int[] colorPalette = {16739328, 851712, 16773120, 15797247, 16739328, 2236962, 255, 16711680, 16711680, 16711680};
   private int imageOffsetX;
   private int imageOffsetY;
   static int defaultMenuIndex;
   static boolean busy;
   static int arrowX;
   static int arrowY;
   static int savedCol;
   static int savedRow;
   static String currentLabel;
   static String wrappedSource = "";
   static char[] textChars = "0".toCharArray();
   Menu backMenu;
   String[] mapNames;

   private void drawBox(Graphics g, int x, int y, int width, int height, int color, int fill, int stroke, int style) {
      g.setColor(fill);
      g.fillRect(x, y, width, height);
      g.setColor(color);
      // drawRect covers width+1 by height+1 pixels, so 1 is subtracted to make the outline match
      // the fill. Style 1 adds an accent line under the top edge; style 2 draws it on the bottom
      // row.
      g.drawRect(x, y, width - 1, height - 1);
      switch(style) {
      case 0:
         break;
      case 1:
         g.setColor(stroke);
         g.fillRect(x + 1, y + 1, width - 2, 1);
         break;
      case 2:
         g.setColor(stroke);
         g.fillRect(x + 1, y + height - 1, width - 2, 1);
      }

   }

   private void drawCardStats(Graphics g, int x, int y, int reserved, int flag) {
      // Each value is centered in a 90-pixel column as (90 - w) >> 1, so a 30-pixel string starts
      // 30 pixels in. The level and experience columns sit 15 pixels further left.
      TextUtil2.drawString(new StringBuffer().append("").append(player.level).toString(), g, x - 15 + (90 - TextUtil2.stringWidth(new StringBuffer().append("").append(player.level).toString()) >> 1), y + -7 - 20, flag, 14, 0);
      TextUtil2.drawString(new StringBuffer().append("").append(player.experience).toString(), g, x - 15 + (90 - TextUtil2.stringWidth(new StringBuffer().append("").append(player.experience).toString()) >> 1), y + 13 + 7, flag, 14, 0);
      TextUtil2.drawString(new StringBuffer().append(player.hp).append("/").append(player.maxHp).toString(), g, x + (90 - TextUtil2.stringWidth(new StringBuffer().append(player.hp).append("/").append(player.maxHp).toString()) >> 1), y + 41 + 14, flag, 14, 0);
      TextUtil2.drawString(new StringBuffer().append(player.mp).append("/").append(player.maxMp).toString(), g, x + (90 - TextUtil2.stringWidth(new StringBuffer().append(player.mp).append("/").append(player.maxMp).toString()) >> 1), y + 64 + 14, flag, 14, 0);
      TextUtil2.drawString(new StringBuffer().append("").append(player.attack).toString(), g, x + (90 - TextUtil2.stringWidth(new StringBuffer().append("").append(player.attack).toString()) >> 1), y + 87 + 14, flag, 14, 0);
      TextUtil2.drawString(new StringBuffer().append("").append(player.defense).toString(), g, x + (90 - TextUtil2.stringWidth(new StringBuffer().append("").append(player.defense).toString()) >> 1), y + 110 + 14, flag, 14, 0);
      this.drawDecimal(g, player.critRate, x + -3 + (90 - TextUtil2.stringWidth(new StringBuffer().append("").append(player.critRate).toString()) >> 1), y + 133 + 14, flag);
      this.drawDecimal(g, player.dodgeRate, x + -3 + (90 - TextUtil2.stringWidth(new StringBuffer().append("").append(player.dodgeRate).toString()) >> 1), y + 156 + 14, flag);
   }

   /**
    * value is in tenths, so 125 draws "12.5".
    */
   private void drawDecimal(Graphics g, int value, int x, int y, int color) {
      TextUtil2.drawString(new StringBuffer().append("").append(value / 10).append(".").append(value % 10).toString(), g, x, y, color, 14, 0);
   }

   private void drawProgressBar(Graphics g, String label, int labelColor, int x, int y, int width, int height, int borderColor, int innerColor, int fill1, int fill2, int borderThickness, int innerMargin, int pad, boolean drawArrows, int labelAlign, int type) {
      // inner is the band between the top and bottom margins. Its upper two thirds take fill1 and
      // the rest takes fill2, with rem absorbing the rounding. Example: height 20 and innerMargin
      // 4 give inner 12, an 8-pixel upper part and a 4-pixel lower part.
      int inner = height - innerMargin * 2;
      int rem = inner % 3;
      // The clip keeps the fills inside the bar. It is reset to the full screen before the arrows,
      // which sit outside the bar.
      g.setClip(x, y, width, height);
      switch(type) {
      case 0:
         g.setColor(fill1);
         g.fillRect(x + borderThickness, y, width - borderThickness * 2, innerMargin);
         g.fillRect(x, y + innerMargin, width, inner * 2 / 3);
         // A fill2 of -1 keeps fill1 for the lower part. A borderColor or innerColor of -1 skips
         // that border.
         if(fill2 != -1) {
            g.setColor(fill2);
         }

         g.fillRect(x, y + inner * 2 / 3, width, inner / 3 + rem);
         g.fillRect(x + borderThickness, y + height - innerMargin - 5, width - borderThickness * 2, innerMargin + 5);
         if(borderColor != -1) {
            this.drawBeveledBorder(g, x, y, width, height, borderColor, borderThickness, innerMargin, pad);
         }

         if(innerColor != -1) {
            this.drawBeveledBorder(g, x + pad, y + pad, width - pad * 2, height - pad * 2, innerColor, borderThickness, innerMargin, pad);
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         if(drawArrows) {
            g.drawImage(arrowImage2, x - arrowImage2.getWidth(), y + (height - arrowImage2.getHeight() >> 1) + 1, 0);
            ImageUtil.drawRegion(g, arrowImage2, 0, 0, arrowImage2.getWidth(), arrowImage2.getHeight(), 2, x + width, y + (height - arrowImage2.getHeight() >> 1) + 1, 0);
         }
         break;
      // Type 1 splits the bar into left and right halves instead of upper and lower parts.
      case 1:
         g.setColor(fill1);
         g.fillRect(x, y, width / 2, inner + 2);
         if(fill2 != -1) {
            g.setColor(fill2);
         }

         g.fillRect(x + width / 2, y, width / 2, inner + 2);
         if(borderColor != -1) {
            this.drawBeveledBorder(g, x, y, width, height, borderColor, borderThickness, innerMargin, pad);
         }

         if(innerColor != -1) {
            this.drawBeveledBorder(g, x + pad, y + pad, width - pad * 2, height - pad * 2, innerColor, borderThickness, innerMargin, pad);
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         if(drawArrows) {
            ImageUtil.drawRegion(g, arrowImage2, 0, 0, arrowImage2.getWidth(), arrowImage2.getHeight(), 5, x + (width - arrowImage2.getHeight() >> 1), y + -arrowImage2.getHeight() + 5, 0);
            ImageUtil.drawRegion(g, arrowImage2, 0, 0, arrowImage2.getWidth(), arrowImage2.getHeight(), 6, x + (width - arrowImage2.getHeight() >> 1), y + height, 0);
         }
      }

      if(label != null) {
         // Placement assumes a 12-pixel font. Align 0 puts the label at the left with a 5-pixel
         // indent; align 1 centers it at 12 pixels per character. Other values leave the label at
         // the bar's top-left corner.
         switch(labelAlign) {
         case 0:
            x += 5;
            y += height - 12 >> 1;
            break;
         case 1:
            x += width - label.length() * 12 >> 1;
            y += height - 12 >> 1;
         }

         TextUtil2.drawString(label, g, x, y, labelColor, 12, 0);
      }

   }

   /**
    * Draws a frame with stepped corners. Top and bottom edges are inset by borderWidth, side edges
    * by fillHeight, and the short segments join them. Every line is thickness wide, in the color
    * passed as flag.
    */
   private void drawBeveledBorder(Graphics g, int x, int y, int width, int height, int flag, int borderWidth, int fillHeight, int thickness) {
      g.setColor(flag);
      g.fillRect(x + borderWidth, y, width - borderWidth * 2, thickness);
      g.fillRect(x + borderWidth, y + height - thickness, width - borderWidth * 2, thickness);
      g.fillRect(x, y + fillHeight, thickness, height - fillHeight * 2);
      g.fillRect(x + width - thickness, y + fillHeight, thickness, height - fillHeight * 2);
      g.fillRect(x + borderWidth, y, thickness, fillHeight + thickness);
      g.fillRect(x, y + fillHeight, borderWidth, thickness);
      g.fillRect(x + width - borderWidth - thickness, y, thickness, fillHeight + thickness);
      g.fillRect(x + width - borderWidth, y + fillHeight, borderWidth, thickness);
      g.fillRect(x, y + height - fillHeight - thickness, borderWidth + thickness, thickness);
      g.fillRect(x + borderWidth, y + height - fillHeight, thickness, fillHeight);
      g.fillRect(x + width - borderWidth - thickness, y + height - fillHeight - thickness, borderWidth + thickness, thickness);
      g.fillRect(x + width - borderWidth - thickness, y + height - fillHeight, thickness, fillHeight);
   }

   public void drawHeader(Graphics g, int x, int y) {
      // The clip is reset because earlier drawing, such as the progress bar, narrows it.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(headerImage2, x, y, 0);
      this.drawImageText(g, boldDigits, new StringBuffer().append(Player.gold).append("").toString(), x + 25 + headerImage2.getWidth(), y + 2, 0, 0);
   }

   public void reset() {
      this.activeDialog = null;
      this.equipMenu = null;
      this.dialogText2 = null;
      this.shopMenu = null;
      this.bagMenu = null;
      this.bagPanel = null;
      this.currentDialog = null;
      this.releaseMenuImages();
      screenState = 11;
   }

   // Looks up the map entry of the current stage and stores its position and name.
   private void syncSelection() {
      // Scans 32 map entries. Column 0 is compared with the stage; columns 1 and 2 give the
      // position. If nothing matches, the arrow position and label stay unchanged.
      int i = 0;
      while (i < 32) {
         if (readMapValue(i, 0) != currentStage) {
            i++;
            continue;
         }
         arrowX = readMapValue(i, 1);
         arrowY = readMapValue(i, 2);
         currentLabel = mapNames[i];
         savedCol = arrowX;
         savedRow = arrowY;
         break;
      }
   }

   /**
    * Only the first active component in this chain receives the key, and the tab dialog takes
    * priority unless busy. After dispatch, the back keys 7 and 11 close one layer.
    */
   public void handleKey2(int keyCode) {
      if (this.activeDialog.isActive() && !busy) {
         switch(keyCode) {
         // Each direction accepts both a game code and a keypad code; 52 and 54 are the MIDP
         // KEY_NUM4 and KEY_NUM6.
         case 3:
         case 52:
            this.imageOffsetX = 3;
            break;
         case 4:
         case 54:
            this.imageOffsetY = 3;
            break;
         }

         // The index is read before handleKey, so the branch acts on the tab that was selected
         // when the key was pressed.
         int menuCode = this.activeDialog.getSelectedIndex();
         defaultMenuIndex = menuCode;
         // Enters a tab's panel when the menu returns 2 or isDoorTile accepts the key. Each case
         // moves focus there and previews the selected entry.
         if (!(this.activeDialog.handleKey(keyCode) != 2 && !isDoorTile(keyCode))) {
            switch(menuCode) {
            case 1:
               this.bagPanel.focus(false);
               this.setSelectedIndex(0);
               this.selectSkill(itemSlots[this.bagPanel.getSelectedIndex()], bagCounts[this.bagPanel.getSelectedIndex()], 0, 0);
               break;
            case 2:
               this.setSelectedIndex(6);
               this.armorPanel.focus(false);
               this.selectSkill(shopItemIds[this.armorPanel.getSelectedIndex()], bagFlags[this.armorPanel.getSelectedIndex()], 0, 0);
               break;
            case 3:
               this.equipMenu.focus(false);
               this.wrapDescription(accessoryTypes[dirCodes[this.equipMenu.getSelectedIndex()]].description, 175);
               break;
            case 4:
               this.inviteCardMenu.focus(false);
               this.inviteCardMenu.setMode(5);
               break;
            case 6:
               this.currentDialog.selectedIndex = 0;
               this.currentDialog.focus(true);
            }
         }

         // Runs after every key handled by the tab dialog.
         this.syncSelection();
      } else if (this.bagMenu != null && this.bagMenu.isActive()) {
         // Up (1 or keypad 2) in the top row of bagMenu returns focus to bagPanel. Any other key
         // moves within bagMenu.
         if ((keyCode == 1 || keyCode == 50) && this.bagMenu.scrollTop == 0 && this.bagMenu.selectedIndex < this.bagMenu.itemCount) {
            this.bagPanel.focus(false);
            this.selectSkill(itemSlots[this.bagPanel.getSelectedIndex()], bagCounts[this.bagPanel.getSelectedIndex()], 1, 0);
         } else {
            this.bagMenu.handleKey(keyCode);
            idleTicks2 = 0;
            this.selectSkill(itemIds2[this.bagMenu.getSelectedIndex()], bagFlags[this.bagMenu.getSelectedIndex()], 1, 0);
         }
      } else if (this.armorPanel != null && this.armorPanel.isActive()) {
         int op = this.armorPanel.handleKey(keyCode);
         this.selectSkill(shopItemIds[this.armorPanel.getSelectedIndex()], (byte)1, 0, 0);
         if (op == 1) {
            this.activeDialog.focus(false);
         }
      } else if (this.confirmMenu != null && this.confirmMenu.isActive()) {
         this.confirmMenu.handleKey(keyCode);
      } else if (this.confirmPanel != null && this.confirmPanel.isActive()) {
         this.confirmPanel.handleKey(keyCode);
         if (this.confirmPanel.getSelectedIndex() != -1) {
            this.selectSkill(bagItemCounts[this.confirmPanel.getSelectedIndex()], (byte)0, 0, 0);
         }
      } else {
         int op;
         if (this.bagPanel != null && this.bagPanel.isActive()) {
            // Down (2 or keypad 8) on the last slot crosses into bagMenu. Up on the first slot
            // goes back to the tabs.
            if ((keyCode == 2 || keyCode == 56) && this.bagPanel.getSelectedIndex() == itemSlots.length - 1) {
               this.bagMenu.focus(false);
               this.selectSkill(itemIds2[this.bagMenu.getSelectedIndex()], bagFlags[this.bagMenu.getSelectedIndex()], 1, 0);
            } else if (keyCode == 1 && this.bagPanel.getSelectedIndex() == 0) {
               this.activeDialog.focus(false);
            } else {
               op = this.bagPanel.handleKey(keyCode);
               idleTicks2 = 0;
               this.selectSkill(itemSlots[this.bagPanel.getSelectedIndex()], bagCounts[this.bagPanel.getSelectedIndex()], 1, 0);
               switch(op) {
               case 1:
                  if (op == 1) {
                     this.activeDialog.focus(false);
                     errorMessage = null;
                  }
               default:
               }
            }
         } else if (this.equipMenu != null && this.equipMenu.isActive()) {
            op = this.equipMenu.handleKey(keyCode);
            this.wrapDescription(accessoryTypes[dirCodes[this.equipMenu.getSelectedIndex()]].description, 175);
            if (op == 1) {
               this.activeDialog.focus(false);
               this.dialogText2 = null;
            }

            // Keypad 1, 3, 7 and 9 (49, 51, 55, 57) bind the selected entry to hotkeys 0 to 3.
            // Because of the byte cast, an index above 127 is stored as a negative value.
            switch(keyCode) {
            case 49:
               Player.hotkeys[0] = (short)(byte)this.equipMenu.selectedIndex;
               break;
            case 51:
               Player.hotkeys[1] = (short)(byte)this.equipMenu.selectedIndex;
               break;
            case 55:
               Player.hotkeys[2] = (short)(byte)this.equipMenu.selectedIndex;
               break;
            case 57:
               Player.hotkeys[3] = (short)(byte)this.equipMenu.selectedIndex;
            }
         } else if (this.confirmPanel2 != null && this.confirmPanel2.isActive()) {
            this.confirmPanel2.handleKey(keyCode);
         } else if (this.saveSlotMenu != null && this.saveSlotMenu.isActive()) {
            this.saveSlotMenu.handleKey(keyCode);
         } else if (this.actionMenu2 != null && this.actionMenu2.isActive()) {
            this.handleMenuKey(keyCode);
         } else if (this.currentDialog != null && this.currentDialog.isActive()) {
            op = this.currentDialog.handleKey(keyCode);
            if (op == 1) {
               this.currentDialog.pending = false;
               this.activeDialog.focus(false);
            }
         } else if (this.inviteCardMenu != null && this.inviteCardMenu.isActive() && this.inviteCardMenu.handleKey(keyCode) == 1) {
            this.activeDialog.focus(false);
         }
      }

      // Closes the innermost open layer first. The checks follow the nesting order, so a new layer
      // must be tested before the layers it is opened from.
      if (keyCode == 7 || keyCode == 11) {
         if (this.confirmMenu != null) {
            this.confirmMenu = null;
            this.confirmPanel.focus(false);
         } else if (this.confirmPanel != null) {
            this.confirmPanel = null;
            this.bagMenu.focus(false);
         } else if (this.confirmPanel2 != null) {
            this.confirmPanel2 = null;
            if (this.actionMenu2 != null) {
               this.actionMenu2.focus(false);
            } else if (this.saveSlotMenu != null) {
               this.saveSlotMenu.focus(false);
            }
         } else if (this.actionMenu2 != null) {
            this.actionMenu2 = null;
            this.activeDialog.focus(false);
         } else if(this.armorPanel != null && this.armorPanel.isActive()) {
        	 this.activeDialog.focus(false);
         } else if (this.confirmPanel2 != null) {
            this.confirmPanel2 = null;
            this.saveSlotMenu.focus(false);
         } else if (this.saveSlotMenu != null) {
            this.saveSlotMenu = null;
            this.equipMenu.focus(false);
         } else if (this.activeDialog.isActive()) {
            this.saveSlotMenu = null;
            this.dialogText2 = null;
            this.actionMenu2 = null;
            this.armorPanel = null;
            this.saveSlotMenu = null;
            errorMessage = null;
            this.reset();
         } else {
            if (this.currentDialog != null) {
               this.currentDialog.selectedIndex = -1;
            }

            this.activeDialog.focus(false);
         }
      }

   }

   public void handleMenuKey(int keyCode) {
      idleTicks2 = 0;
      if (this.actionMenu2 != null) {
         this.actionMenu2.handleKey(keyCode);
      } else {
         if (this.bagPanel != null && this.bagPanel.isActive()) {
            if (keyCode == 4) {
               this.bagMenu.focus(false);
            }

            this.bagPanel.handleKey(keyCode);
            idleTicks2 = 0;
            this.selectSkill(itemSlots[this.bagPanel.getSelectedIndex()], (byte)1, 1, 0);
         }

         if (this.cursor != null && this.cursor.isActive()) {
            this.cursor.handleKey(keyCode);
            idleTicks2 = 0;
            this.selectSkill(itemIds[this.cursor.getSelectedIndex()], (byte)1, 1, 0);
         }

         if (this.bagMenu != null && this.bagMenu.isActive()) {
            this.bagMenu.handleKey(keyCode);
            idleTicks2 = 0;
            this.selectSkill(itemIds2[this.bagMenu.getSelectedIndex()], bagFlags[this.bagMenu.getSelectedIndex()], 1, 0);
         }

         // On back, the next screen depends on currentSceneId: 0 goes to 16 and resyncs the map
         // arrow, 1 goes to 11, and 2 goes to 78 if backMenu exists, otherwise 11. An open
         // currentDialog overrides all of these with 18. Other scene ids keep screenState. Images
         // and panels are released afterwards.
         if (keyCode == 7 || keyCode == 11) {
            switch(currentSceneId) {
            case 0:
               screenState = 16;
               this.syncSelection();
               this.activeDialog.focus(false);
               break;
            case 1:
               screenState = 11;
               this.activeDialog = null;
               this.lastMenu = null;
               break;
            case 2:
               if (this.backMenu != null) {
                  screenState = 78;
                  this.activeDialog = null;
                  this.lastMenu = null;
               } else {
                  screenState = 11;
               }
            }

            if (this.currentDialog != null) {
               this.currentDialog.focus(false);
               screenState = 18;
            }

            backgroundImage5 = null;
            headerImage2 = null;
            this.bagMenu = null;
            this.bagPanel = null;
            this.cursor = null;
            this.pendingRefresh = false;
         }

      }
   }

   public void drawMessage(Graphics g) {
      // Text that is empty or only whitespace draws nothing.
      if ("".equals(this.messageText.trim())) {
         return;
      }
      // Adds 10 pixels of padding on each side. The panel is centered horizontally, 10 pixels from
      // the top.
      int width = font.stringWidth(this.messageText) + 20;
      int height = fontHeight + 12;
      int x = (screenWidth - width) / 2;
      int y = 10;
      g.setColor(16777215);
      drawBorderedPanel(g, panelImages, x, y, width, height, false, 0, 1, 1, 0);
      drawOutlinedString(g, this.messageText, x + 10, y + 3, 0, 16776960);
   }

   // Draws text with a shadow; characters between '{' and '}' are colored, a digit right after '{' picks the palette entry.
   public static void drawMarkedText(Graphics g, String string, int x, int y, int width) {
      int lineHeight = fontHeight + 3;
      // A width of zero or less falls back to 176 minus two font heights.
      if (width <= 0) {
         width = 176 - fontHeight * 2;
      }

      Vector vector = new Vector();
      // Null draws nothing and leaves the cache as it was.
      if (null == string) {
         return;
      }

      // Parsing is cached in static fields and redone only when the string differs from the last
      // one. Every caller shares this cache, so drawing two different marked strings in turn
      // reparses each time.
      if (!wrappedSource.equals(string)) {
         wrappedSource = string;
         textChars = string.toCharArray();
         // charColors keeps the length of the unstripped text, so it is never shorter than
         // textChars after stripping.
         charColors = new int[textChars.length];

         for (int t = 0; t < charColors.length; ++t) {
            charColors[t] = -1;
         }

         int t;
         int len;
         for (t = 0; t < textChars.length; ++t) {
            // Records every '{' and '}' as {position, palette index or -1}. When '{' is followed
            // by a digit, that digit is turned into '#' so it is stripped along with the brackets
            // below.
            if (textChars[t] == bracketChars[0] || textChars[t] == bracketChars[1]) {
               len = -1;
               if (textChars[t] == bracketChars[0]) {
                  int colorIndex = textChars[t + 1] - 48;
                  if (colorIndex >= 0 && colorIndex <= 9) {
                     len = colorIndex;
                     textChars[t + 1] = bracketChars[2];
                  }
               }

               vector.addElement(new int[]{t, len});
            }
         }

         t = 0;

         // Markers are paired strictly in order, so nesting is not supported. A final unpaired
         // marker colors nothing but is still removed from the text.
         for (int n = 0; n < vector.size() - 1; n += 2) {
            int[] markerStart = (int[])((int[])vector.elementAt(n));
            int[] markerEnd = (int[])((int[])vector.elementAt(n + 1));
            int colorTagLen = 0;
            int startIndex;
            if (markerStart[1] >= 0 && markerStart[1] <= 9) {
               colorTagLen = 1;
               ++t;
            }

            // Maps original positions to positions in the stripped text. Before the first colored
            // character, n brackets, this '{' and t digit tags have been removed. Example
            // "a{1bc}d": start = 1 - 0 - 1 + 1 = 1 and end = 1 + 5 - 1 - 1 - 1 = 3, so 'b' and 'c'
            // of "abcd" are colored.
            startIndex = markerStart[0] - n - t + colorTagLen;
            int endIndex = startIndex + markerEnd[0] - markerStart[0] - 1 - colorTagLen;

            for (int ci = startIndex; ci < endIndex; ++ci) {
               if (markerStart[1] >= 0) {
                  charColors[ci] = colorPalette[markerStart[1]];
               } else {
                  // A span opened without a digit uses palette entry 0.
                  charColors[ci] = colorPalette[0];
               }
            }
         }

         String s = new String(textChars);

         // Removes every '{', '}' and '#', including any '#' that was already in the input.
         for (len = 0; len < bracketChars.length; ++len) {
            s = splitAndAppend(s, bracketChars[len], "");
         }

         textChars = s.toCharArray();
      }

      int px = 0;
      int py = 0;

      for (int idx = 0; idx < textChars.length; ++idx) {
         // Wrapping is checked before each character, so a line can run past width by up to one
         // character. There is no word breaking.
         if (px > width) {
            px = 0;
            ++py;
         }

         // The shadow is drawn first, in black, one pixel down and right. Uncolored characters are
         // drawn white.
         g.setColor(0);
         g.drawChar(textChars[idx], x + 1 + px, y + 1 + py * lineHeight, 0);
         if (charColors[idx] != -1) {
            g.setColor(charColors[idx]);
            g.drawChar(textChars[idx], x + px, y + py * lineHeight, 0);
         } else {
            g.setColor(16777215);
            g.drawChar(textChars[idx], x + px, y + py * lineHeight, 0);
         }

         px += font.charWidth(textChars[idx]);
      }

   }

}
