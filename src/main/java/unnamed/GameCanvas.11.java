package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {
    static String pendingText = null;
    static String hintText = null;
    static String[] textLines;
    static int loadingCounter = 0;
    static final String[] helpMenuItems;
    static final String[] bgmMenuItems;
    static final String[] startMenuItems;
    static final String[] itemMenuItems;
    static final String[] appraiseMenuItems;
    static final String[] itemMenuLabels;
    public boolean dirty = false;
    static final String[] confirmMenuItems;
    static {
        helpMenuItems = new String[] {"\u6545\u4e8b\u7b80\u4ecb",
                                      "\u6e38\u620f\u5e2e\u52a9",
                                      "\u6e38\u620f\u5173\u4e8e"};
        bgmMenuItems = new String[] {"  \u80CC\u666F\u97F3\u4E50"};
        startMenuItems = new String[] {"\u8fdb\u5165\u6e38\u620f",
                                       "\u5220\u9664\u89d2\u8272"};
        itemMenuLabels = new String[] {"\u4F7F\u7528", "\u67E5\u770B",
                                       "\u5356\u51FA", "\u53D6\u6D88"};
        appraiseMenuItems = new String[] {"\u9274\u5B9A", "\u5356\u51FA",
                                          "\u53D6\u6D88"};
        itemMenuItems = new String[] {"\u4F7F\u7528", "\u70ED\u952E", "\u67E5\u770B",
                                      "\u5356\u51FA", "\u53D6\u6D88"};
        confirmMenuItems = new String[] {"\u9274\u5b9a", "\u53D6\u6D88"};
    }

    static final String[] unequipItems;
    static final String[] buyMenuItems;
    static final String[] buyViewCancel2;
    static final String[] buyMenuItems2;
    static final String[] sellItems;
    static final String[] difficultyLabels;
    static final String[] yesNoOptions;
    static String[] dialogTexts;

    static {
        unequipItems = new String[] {"\u5378\u4E0B", "\u67E5\u770B", "\u53D6\u6D88"};
        buyMenuItems = new String[] {"\u8D2D\u4e70", "\u67E5\u770B", "\u53D6\u6D88"};
        buyViewCancel2 = new String[] {"\u8D2D\u4e70", "\u67E5\u770B", "\u53D6\u6D88"};
        buyMenuItems2 = new String[] {"\u4e70\u5165", "\u67E5\u770B", "\u53D6\u6D88"};
        sellItems = new String[] {"\u5356\u51fa", "\u67e5\u770b", "\u53D6\u6D88"};
        difficultyLabels = new String[] {"\u7b80\u5355", "\u4e2d\u7b49", "\u9ad8\u7ea7", "\u5669\u68a6"};
        yesNoOptions = new String[] {"\u5426", "\u662F"};
    }

    static final byte[] levelIndices = new byte[]{
    0, 1, 2, 3, 4};
    static boolean bgmEnabled;
    public static byte screenState = 0;
    public static byte previousState;
    Menu currentMenu;
    public static boolean canMove;
    public static boolean debugMode2 = false;
    public static boolean isGameOver = false;
    public static ResourceLoader auPak;
    static Image frameImage2;
    static Image logoImage;
    static Image backgroundImage3;
    public static Image frameImages2[];
    public static Image backgroundImage;
    public static Player player;
    public static Vector sprites = new Vector();
    boolean isLoaded;
    public static Item itemTypes[];
    public static Skill accessoryTypes[];
    public static EquipTemplate equipTemplates[];
    public static BuffTemplate buffTemplates[];
    static Image enemyImages[];
    static String buyDescriptions[];
    static short itemIds2[];
    static short bagItemCounts[];
    static short petSlots[];
    static byte itemCounts2[];
    static byte bagFlags[];
    static short itemSlots[] = new short[itemSlotCount];
    static byte bagCounts[] = new byte[itemSlotCount];
    Menu activeDialog;
    Menu actionMenu2;
    MenuLayout scrollBar;
    Menu confirmMenu;
    Menu confirmPanel;
    Menu bagMenu;
    Menu armorPanel;
    Menu bagPanel;
    Menu cursor;
    Menu menuPanel;
    Menu bgmMenu;
    Menu deleteConfirmMenu;
    Menu saveSlotMenu;
    Menu soundMenu;
    int currentValue;
    public Menu equipMenu;
    public Menu inviteCardMenu;
    private ListView listView;
    boolean hasError = false;
    static long elapsedTime;
    Menu deleteMenu;
    public static int comboTicks = 0;
    private boolean introPending;
    static Vector lines = new Vector();
    static boolean statChangeShown = false;
    static int maxLineWidth;
    static boolean isHighlighted;
    static Menu deathMenu;
    static int selectionMode = 0;
    static boolean dead;
    static boolean alertShown;
    static int alertTicks;
    int selectedIndex;
    private int cooldown = 200;
    public String footerText;
    public String footerDetail;
    private byte pendingItemId;
    private int selectedBagIndex;
    int currentTask;
    int panelWidth;
    int batchSize;
    static int currentSceneId;
    Menu backMenu;
    static int priceMode;
    static String dialogButtons[];
    int lastBottom;
    Image canvasBuffer;
    private boolean autoSellFlag;
    private byte autoSellSlot;

    /**
     * Drops cached images and panels and asks for a collection before loading, so the old and new
     * data are not held at the same time. If loading sets hasError, the flag is cleared and the
     * screen switches to state 50.
     */
    private void resetState() {
        bgmEnabled = true;
        introPending = false;
        listView = null;
        canvasBuffer = null;
        menuPanel = null;
        frameImage2 = null;
        logoImage = null;
        backgroundImage3 = null;
        frameImages2 = null;
        bgmMenu = null;
        deleteConfirmMenu = null;
        markStartTime();
        System.gc();
        loadGameData(isLoaded);
        if (hasError) {
            hasError = false;
            screenState = 50;
            addMessage("\u6570\u636E\u5F02\u5E38!", 10, false);
        }
    }

    /**
     * Collapses the menu that belongs to the current scene. Scenes 5, 1 and 2 share the cursor
     * menu, and unlisted scenes collapse nothing here.
     */
    public void refreshMenu() {
        switch (currentSceneId) {
        case 5: // '\005'
            cursor.setExpanded(false);
            break;

        case 1: // '\001'
            cursor.setExpanded(false);
            break;

        case 2: // '\002'
            cursor.setExpanded(false);
            break;

        case 6: // '\006'
            armorPanel.setExpanded(false);
            break;

        case 0: // '\0'
            bagMenu.setExpanded(false);
            break;

        default:
            break;
        }
        // selectionMode is 1 only when openActionMenu found bagPanel focused, so the equipped
        // panel is collapsed as well in that case.
        if (selectionMode == 1 && bagPanel != null)
            bagPanel.setExpanded(false);
    }

    public void upgradeSkill(int i, Player player1, int j) {
        // The level may rise only while it is below maxLevel - 1, so the new level is always a
        // valid index into costs.
        if (player1.skillLevels[i] < accessoryTypes[i].maxLevel - 1) {
            int upgradeCost = accessoryTypes[i].costs[player.skillLevels[i] + 1];
            if (Player.money >= upgradeCost) {
                player1.upgradeCount++;
                player1.skillLevels[i]++;
                refreshLevels();
                // The charge is read after the increment, from the cost at the new level. For
                // example, a skill at level 0 moves to 1, pays costs[1], and the message shows 2,
                // because the shown level is the index plus one.
                Player.money -= accessoryTypes[i].costs[player1.skillLevels[i]];
                // Skill indices 20 and 21 have side effects beyond the level change.
                if (i == 20)
                    setStat("isLearnOpen", 1);
                if (i == 21)
                    player.attack += 50;
                addMessage(new StringBuffer()
                           .append(accessoryTypes[i].name)
                           .append(player1.skillLevels[i] + 1).append(
                               "\u7EA7").toString(),
                           1000, false);
            } else {
                addMessage("\u91d1\u94b1\u4e0d\u8db3\uff01", 1000, false);
                addMessage("\u91d1\u94b1\u4e0d\u8db3\uff0c\u53ef\u5728\u4fbf\u5229\u5e97\u83b7\u53d6", 1000, false);
            }
        } else {
            addMessage("\u5df2\u5230\u6700\u9ad8\u7b49\u7ea7!", 1000, false);
        }
    }

    /**
     * masteryId picks the field that must equal id: 0 uses spriteId, 1 uses categoryId and 2 uses
     * teamId. Any other value changes nothing. Every element of sprites must be a Player, or the
     * cast throws.
     */
    public void addStatsByType(int id, int atkBonus, int defBonus, int masteryId) {
        switch (masteryId) {
        case 0: // '\0'
            for (int k = 0; k < sprites.size(); k++) {
                Player sprite = (Player) sprites.elementAt(k);
                if (sprite.spriteId == id) {
                    sprite.atkBonus += atkBonus;
                    sprite.defBonus += defBonus;
                }
            }

            return;

        case 1: // '\001'
            for (int j = 0; j < sprites.size(); j++) {
                Player sprite1 = (Player) sprites.elementAt(j);
                if (sprite1.categoryId == id) {
                    sprite1.atkBonus += atkBonus;
                    sprite1.defBonus += defBonus;
                }
            }

            return;

        case 2: // '\002'
            for (int i = 0; i < sprites.size(); i++) {
                Player sprite2 = (Player) sprites.elementAt(i);
                if (sprite2.teamId == id) {
                    sprite2.atkBonus += atkBonus;
                    sprite2.defBonus += defBonus;
                }
            }

            return;

        default:
            return;
        }
    }

    public void requestExit(boolean killFlag) {
        resetKeyFlags();
        dead = killFlag;
        // The alert stays up for 5 ticks.
        alertTicks = 5;
        alertShown = true;
    }

    public void selectEntry(int index) {
        // -1 means nothing is selected, and it is ignored.
        if (index == -1) {
            return;
        } else {
            // Writes the converted text back into the shared array, so later calls find no
            // backslashes. Repeating the call is harmless.
            buyDescriptions[index] = replaceChar(buyDescriptions[index], '\\', '\n');
            String text = buyDescriptions[index];
            currentTask = index;
            // The trailing newline is added before wrapping to the screen width minus four
            // margins.
            dialogButtons = wrapText(new StringBuffer().append(text).append("\n").toString(), screenWidth - margin * 4);
            screenState = 79;
            return;
        }
    }

    public void handleBack() {
        // The checks run in priority order, and only the first open menu is handled. The deathMenu
        // branch is reached only when backMenu is non-null.
        if (deleteMenu != null) {
            screenState = 109;
            deleteMenu.setExpanded(false);
            return;
        }
        if (activeDialog != null) {
            screenState = 16;
            if (armorPanel != null && activeDialog.getSelectedIndex() == 2)
                armorPanel.setExpanded(false);
            else if (saveSlotMenu != null && activeDialog.getSelectedIndex() == 3)
                saveSlotMenu.setExpanded(false);
            else if (equipMenu != null && activeDialog.getSelectedIndex() == 3) {
                equipMenu.setExpanded(false);
            }
            return;
        }
        if (cursor != null) {
            screenState = 106;
            cursor.setExpanded(false);
            return;
        }
        if (backMenu == null) {
            screenState = 11;
            return;
        }
        if (deathMenu != null) {
            screenState = 66;
            return;
        }
    }

    /**
     * Returns the position of maxLevel in levelIndices, and 0 when it is absent. Because the table
     * is 0..4 in order, 3 gives 3 and 9 gives 0.
     */
    private int findFreeSlot(int maxLevel) {
        for (int i = 0; i < levelIndices.length; i++)
            if (maxLevel == levelIndices[i])
                return i;

        return 0;
    }

    public void useItem(int skillIndex) {
        comboTicks = 100;

        System.out.println(new StringBuffer().append("scrId:").append(skillIndex).toString());
        // A negative slot means no stack of this item is carried.
        int itemIdx = findItemSlot(skillIndex);
        if (itemIdx < 0) {
            addMessage("\u836f\u54c1\u4e3a\u7a7a", 10, true);
            return;
        }
        // The hotkey is cleared before the last unit is used, while the stack still reads 1.
        if (itemCounts2[itemIdx] == 1) {
            Player.hotkeyItems[selectedIndex] = -1;
            addMessage("\u836f\u54c1\u5df2\u7a7a,\u53ca\u65f6\u8865\u5145", 10, true);
        }
        short itemId = itemIds2[itemIdx];

        switch (itemTypes[itemId].type) {
        default:
            break;
        case 5: // '\005'
            int mappedIdx = findItemSlot(itemId);
            // While activeBuff is 17 the item is refused and the stack is left untouched.
            if (player.activeBuff == 17) {
                addMessage("\u6B63\u5728\u65E0\u654C\u72B6\u6001", 10, true);
                break;
            }
            if (itemCounts2[mappedIdx] > 0) {
                itemCounts2[mappedIdx]--;
                // An emptied stack frees its slot: the id becomes -1 and the flags are cleared.
                if (itemCounts2[mappedIdx] <= 0) {
                    itemIds2[mappedIdx] = -1;
                    bagFlags[mappedIdx] = 0;
                }
                // Uses the cooldown last set by setCooldown, which is 200 until changed.
                accessoryTypes[42].activate(player, 0, 42, 0, cooldown);
            } else
                                                                      {
                addMessage("\u836f\u54c1\u4e3a\u7a7a", 10, true);
            }
            break;

        case -1: // '\377'
        case 8: // '\b'
            useConsumable(itemId, itemTypes[skillIndex].type);
            break;
        }
    }

    public void setCooldown(int cd) {
        cooldown = cd;
    }

    public void clearEffect() {
        cooldown = 200;
        player.activeBuff = -1;
        player.buffActive = false;
        // Removes only the first timed event of type 21. Returning right after removal avoids the
        // index shift that removeElementAt causes.
        for (int j = 0; j < player.timedEvents.size(); j++)
            if (((TimedEvent) player.timedEvents.elementAt(j)).type == 21) {
                player.timedEvents.removeElementAt(j);
                return;
            }
    }

    public void useSlot(int activeSlot) {
        short itemId = itemIds2[activeSlot];
        byte type = itemTypes[itemId].type;
        switch (type) {
        // Types 0..4 are equipment, and the type is also the index into itemSlots, bagCounts and
        // bagPanel.icons.
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            // Equipment whose type has identifyFlag 0 cannot be equipped until its bag flags are
            // set.
            if (itemTypes[itemIds2[activeSlot]].identifyFlag == 0 && bagFlags[activeSlot] == 0) {
                addMessage("\u9700\u8981\u9274\u5B9A\u7B26", 100, false);
                addMessage("\u53EF\u4EE5\u5728\u4FBF\u5229\u5E97\u8D2D\u4E70", 1000, false);
                bagMenu.setExpanded(false);
                return;
            }
            if (player.level < itemTypes[itemIds2[activeSlot]].requiredLevel) {
                addMessage("\u7B49\u7EA7\u672A\u8FBE\u5230!", 100, false);
                bagMenu.setExpanded(false);
                break;
            }
            int slotIdx2 = -1;
            Image prevIcon = null;

            // swap the bag item with the one currently equipped in that slot
            short prevItemId = itemSlots[type];
            prevIcon = bagPanel.icons[type];
            byte prevFlags = bagCounts[type];

            // The new item's effect is added before the old one is taken off. Each applyItemEffect
            // call clamps hp and mp to the max, so removing first could cut hp against a
            // temporarily lower max.
            itemSlots[type] = itemIds2[activeSlot];
            bagPanel.icons[type] = bagMenu.icons[activeSlot];
            bagCounts[type] = bagFlags[activeSlot];
            applyItemEffect((int) itemIds2[activeSlot], 1, activeSlot, bagFlags[activeSlot]);

            // When the slot held nothing (-1), the bag slot is emptied. Otherwise the old item
            // takes the new item's bag slot with a count of 1.
            if (itemSlots[type] < 0 || prevItemId == -1) {
                itemIds2[activeSlot] = -1;
                itemCounts2[activeSlot] = 0;
                bagMenu.icons[activeSlot] = null;
                bagFlags[activeSlot] = 0;
            } else {
                itemIds2[activeSlot] = prevItemId;
                itemCounts2[activeSlot] = 1;
                bagFlags[activeSlot] = prevFlags;
                bagMenu.icons[activeSlot] = prevIcon;
                applyItemEffect((int) prevItemId, -1, type, prevFlags);
            }
            // Rebuilds the description for whatever is now selected, which after a swap is the
            // item that came out.
            buildDescription(itemIds2[bagMenu.getSelectedIndex()], bagFlags[bagMenu.getSelectedIndex()], 1, 0);
            initSprites();
            byte equippedIdx = findEquippedIndex();
            // The buff is removed only when nothing equipped qualifies and autoSellFlag is set,
            // and applied only in the opposite case. A state that already matches is left alone.
            if (equippedIdx == -1 && autoSellFlag)
                removeBuff(player, autoSellSlot);
            if (equippedIdx != -1 && !autoSellFlag) {
                applyBuff(player, equippedIdx);
            }
            bagMenu.setExpanded(false);
            break;

        case -2: // '\376'
            addMessage("\u4E0D\u53EF\u4F7F\u7528", 100, false);
            bagMenu.setExpanded(false);
            break;

        case -1: // '\377'
        case 8: // '\b'
            // When canUpgradeSkill refuses, the message depends on whether the item restores hp or
            // mp. An item that restores neither shows no message.
            if (!canUpgradeSkill(itemId)) {
                if (itemTypes[itemId].hpValue > 0)
                    addMessage("\u6EE1\u8840\u65E0\u6CD5\u4F7F\u7528", 100, false);
                else if (itemTypes[itemId].mpValue > 0)
                    addMessage("\u6EE1\u9B54\u65E0\u6CD5\u4F7F\u7528", 100, false);
                bagMenu.setExpanded(false);
                return;
            }
            byte buffType = itemTypes[itemId].type;
            useConsumable(itemId, buffType);
            bagMenu.setExpanded(false);
            break;

        case 5: // '\005'
            if (player.activeBuff == 17) {
                addMessage("\u6B63\u5728\u65E0\u654C\u72B6\u6001", 10, true);
                break;
            }
            if (itemCounts2[activeSlot] > 0) {
                itemCounts2[activeSlot]--;
                if (itemCounts2[activeSlot] <= 0) {
                    itemIds2[activeSlot] = -1;
                    bagFlags[activeSlot] = 0;
                    initSprites();
                }
                accessoryTypes[42].activate(player, 0, 42, 0, 200);
            } else
                                                                      {
                addMessage("\u836f\u54c1\u4e3a\u7a7a", 10, true);
            }
            break;

        case 6: // '\006'
            if (!dirty) { // one-time gift of appraisal scrolls
                dirty = true;
                addItem((short) 164, 2, 0, 1);
                addMessage("\u4e0d\u9519\u7684\u5c1d\u8bd5\uff0c\u9001\u4f602\u4e2a\u9274\u5B9A\u7B26", 1000, false);
                addMessage("\u5546\u4EBA\u5904\u548C\u4FBF\u5229\u5E97\u90A3\u91CC\u968F\u65F6\u53EF\u4EE5\u4E70\u5230", 1000, false);
                addMessage("\u83B7\u5F972\u4E2A\u9274\u5B9A\u7B26", 1000, false);
                initSprites();
            }

            // Null when no item needs appraisal. In that case the bag menu has already been
            // collapsed and no scroll bar is built.
            confirmPanel = createItemPanel();
            if (confirmPanel != null) {
                confirmPanel.setExpanded(false);
                buildDescription(bagItemCounts[confirmPanel.getSelectedIndex()], (byte) 0, 0, 0);
                scrollBar = new MenuLayout(201, 93, 4, 183, confirmPanel);
                confirmPanel.setScrollBar(scrollBar);
                scrollBar.setTrackColor(43761);
                scrollBar.setBorderColor(16564);
                scrollBar.setThumbColor(16711680);
                scrollBar.setBackground(backgroundImage);
            }
            break;

        case 11: // '\013'
            // Reuses an existing invite card menu instead of building a second one. In both paths
            // the menu is collapsed with entry 5 selected.
            if (activeDialog != null) {
                lines.removeAllElements();
                actionMenu2 = null;
                activeDialog.setExpanded(false);
                activeDialog.select(4);
                if (inviteCardMenu != null) {
                    inviteCardMenu.setExpanded(false);
                    inviteCardMenu.select(5);
                    break;
                }
                inviteCardMenu = createInviteCardMenu();
                inviteCardMenu.setExpanded(false);
                inviteCardMenu.select(5);
            }
            break;
        }
    }

    /**
     * Performs the same slot swap as the equip branch of useSlot, without the identify and level
     * checks and without moving icons.
     */
    public void unequipSlot(int activeSlot) {
        short itemId = itemIds2[activeSlot];
        byte type = itemTypes[itemId].type;

        int slotIdx2 = -1;
        short prevItemId = itemSlots[type];
        byte prevFlags = bagCounts[type];

        itemSlots[type] = itemIds2[activeSlot];
        bagCounts[type] = bagFlags[activeSlot];

        applyItemEffect((int) itemIds2[activeSlot], 1, activeSlot, bagFlags[activeSlot]);

        if (itemSlots[type] < 0 || prevItemId == -1) {
            itemIds2[activeSlot] = -1;
            itemCounts2[activeSlot] = 0;
            bagFlags[activeSlot] = 0;
        } else {
            itemIds2[activeSlot] = prevItemId;
            bagFlags[activeSlot] = prevFlags;
            applyItemEffect((int) prevItemId, -1, type, prevFlags);
        }
    }

    public Menu createItemPanel() {
        Image itemIcons[] = collectEquippable(itemIds2);
        int rows = 0;
        // collectEquippable packs its hits to the front, so the non-null count equals the number
        // of items awaiting appraisal.
        for (int j = 0; j < itemIcons.length; j++)
            if (itemIcons[j] != null)
                rows++;

        if (rows > 0) {
            Menu panel = new Menu(itemIcons, 53, 60, 9, 7, true, 4, 5);
            byte levels[] = getItemLevels(bagItemCounts);
            // The panel shares bagFlags by reference, so appraisals that change the bag flags
            // appear in the panel.
            panel.flags = bagFlags;
            panel.cellWidth = 19;
            panel.cellHeight = 16;
            panel.selectionStyle = 1;
            panel.wrapAround = false;
            panel.showBorder = false;
            panel.setLevels(levels, true);
            panel.showFlags = true;
            panel.setScrollable(true);
            panel.refresh();
            return panel;
        } else {
            addMessage("\u6CA1\u6709\u9700\u8981\u9274\u5B9A\u7684\u7269\u54c1", 1000, false);
            bagMenu.setExpanded(false);
            return null;
        }
    }

    public Image[] collectEquippable(short currentItems[]) {
        petSlots = new short[currentItems.length];
        Image images[] = new Image[currentItems.length];
        bagItemCounts = new short[currentItems.length];
        int idx = 0;
        // collect the unidentified items, packed to the front
        for (short index = 0; index < currentItems.length; index = (short) (index + 1)) {
            // Each position is filled with -1 before any packed write. Packed writes only go to
            // positions at or below the current index, so they are never overwritten later, and
            // all positions past the hits stay -1.
            bagItemCounts[index] = -1;
            if (currentItems[index] == -1 || itemTypes[currentItems[index]].identifyFlag != 0
                    || bagFlags[index] != 0)
                continue;

            petSlots[idx] = index;
            bagItemCounts[idx] = currentItems[index];
            images[idx] = enemyImages[itemTypes[currentItems[index]].iconIndex];
            idx++;
        }

        return images;
    }

    /**
     * amount is +1 on equip and -1 on removal, which scales every stat change. For example,
     * removing an item with hpValue 30 lowers maxHp by 30, and hp is then clamped to the new max.
     */
    private void applyItemEffect(int itemId, int amount, int slotIndex, byte slotFlags) {
        int critVal = 0;
        switch (itemTypes[itemId].type) {
        case 9: // '\t'
            // Type 9 grants experience equal to hpValue regardless of amount, and it returns
            // before the hp and mp clamps.
            if (itemTypes[itemId].type == 9) {
                player.experience += itemTypes[itemId].hpValue;

                levelUp(player);
                return;
            }
            break;

        case 8: // '\b'
            restoreHp(amount * itemTypes[itemId].hpValue);
            restoreMp(amount * itemTypes[itemId].mpValue);
            break;

        default:
            player.maxHp += amount * itemTypes[itemId].hpValue;
            player.maxMp += amount * itemTypes[itemId].mpValue;
            player.attack += amount * itemTypes[itemId].attackValue;
            player.defense += amount * itemTypes[itemId].defenseValue;

            player.critChance += amount * itemTypes[itemId].critValue;
            player.dodgeChance += amount * itemTypes[itemId].dodgeValue;

            // The base values follow the changed stats so that they do not fall behind after equip
            // or removal.
            player.baseAttack = player.attack;
            player.baseDefense = player.defense;

            int j2;
            // Every resistance is clamped to 0..100 after each change.
            for (j2 = 0; j2 < player.resistances.length; j2++) {
                if (player.resistances[j2] < 0)              {
                    player.resistances[j2] = 0;
                }
                if (player.resistances[j2] > 100)            {
                    player.resistances[j2] = 100;
                }
            }


            break;
        }


        if (player.hp > player.maxHp)
            {
            player.hp = player.maxHp;
        }
        if (player.mp > player.maxMp)
            {
            player.mp = player.maxMp;
        }
    }

    public static String replaceChar(String s, char c, char c1) {
        // s must not be null. A new string is returned even when no character matches.
        char ac[] = s.toCharArray();
        for (int i = 0; i < ac.length; i++)
            if (ac[i] == c)
                ac[i] = c1;

        return new String(ac);
    }

    public void openMainMenu() {
        confirmMenu = new Menu(null, confirmMenuItems, 0, 0, confirmMenuItems.length, 1, 0, 0, 0);
        confirmMenu.prepare();
        confirmMenu.layout();
        confirmMenu.setExpanded(false);
    }

    /**
     * Exactly one focus branch must match; if none does, items stays null and items.length throws.
     * The width parameter is used as the bag index.
     */
    private void openActionMenu(int skillId, int width, byte cost) {
        selectionMode = 0;
        // Recorded for refreshMenu, which then also collapses bagPanel.
        if (bagPanel != null && bagPanel.isFocused())
            selectionMode = 1;
        String[] items = null;
        if (bagMenu != null && bagMenu.isFocused() && bagPanel != null) {
            // itemMenuItems has one more entry than itemMenuLabels. It is used for ids up to 23
            // and for 163, and only these set pendingItemId. Cast to byte, 163 is stored as -93.
            if (skillId > 23 && skillId != 163) {
                items = itemMenuLabels;
            } else {
                items = itemMenuItems;
                pendingItemId = (byte) skillId;
            }

            // Equipment types 0..4 in a bag slot with no flags get the appraise list, whichever
            // list was chosen above.
            if (itemTypes[skillId].type >= 0 && itemTypes[skillId].type <= 4
                    && bagFlags[width] == 0) {
                selectedBagIndex = width;
                items = appraiseMenuItems;
            }
        } else if (bagPanel != null && bagPanel.isFocused())
            items = unequipItems;
        else if (cursor != null && cursor.isFocused())
            if (priceMode == 0)
                items = buyMenuItems;
            else
                items = sellItems;
        else if (armorPanel != null && armorPanel.isFocused())
            items = buyViewCancel2;
        else if (soundMenu != null && soundMenu.isFocused())
            items = buyMenuItems2;
        else if (bagMenu != null && bagMenu.isFocused() && cursor != null)
            items = sellItems;

        actionMenu2 = new Menu(null, items, 0, 0, items.length, 1, 0, 0, 0);
        actionMenu2.prepare();
        actionMenu2.layout();
        actionMenu2.setExpanded(false);
    }

    public String[] buildDescription(short itemId, byte mode, int mode2, int fontColor) {
        int flags = 0;
        // The line buffer, the stat flag and the maximum width are reset on every call. Types not
        // listed in the switch leave the text empty.
        lines.removeAllElements();
        statChangeShown = false;
        maxLineWidth = 0;

        String text = "";
        byte type = itemTypes[itemId].type;

        switch (type) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 10: // '\n'
            text = new StringBuffer().append(text).append(describeItem(itemId)).toString();
            break;

        case -2: // '\376'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 9: // '\t'
        case 11: // '\013'
            text = new StringBuffer().append(text).append(describeShopItem(itemId, flags)).toString();
            break;

        case -1: // '\377'
        case 8: // '\b'
            text = new StringBuffer().append(text).append(describeDetails(itemId, flags)).toString();
            break;
        }

        footerText = itemTypes[itemId].name;
        footerDetail = text;

        // Mode 0 replaces the detail with describeUnknown's text, and it resets the line buffer
        // again because the describe calls above may have filled it.
        if (mode == 0) {
            lines.removeAllElements();
            statChangeShown = false;
            maxLineWidth = 0;
            footerDetail = describeUnknown(itemId, flags);
            isHighlighted = true;
        }

        // A negative mode2 wraps the item's raw description at the screen width minus two margins.
        // Otherwise footerDetail is wrapped at the panel width minus three margins.
        if (mode2 < 0) {
            return wrapText(itemTypes[itemId].description, screenWidth - margin * 2);
        }
        return wrapText(footerDetail, panelWidth - margin * 3);
    }

}
