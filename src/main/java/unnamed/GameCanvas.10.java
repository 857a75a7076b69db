package unnamed;

import javax.microedition.lcdui.Image;

// Main game canvas. Reacts to the menu that reported a choice and runs the matching shop, bag,
// skill, dialog or save action.
public class GameCanvas extends BaseCanvas implements Runnable {
    public static String statusText;
    static String pendingText;
    static String hintText;
    static String altTitle;
    static String[] commandLabels;
    static String[] hintLabels;
    static String[] mainMenuItems = {"新的游戏", "读取游戏", "帮助信息", "游戏设置", "退出游戏"};
    static final String[] mainMenuLabels = {"返回游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单"};
    static final String[] helpMenuItems = {"故事简介", "游戏帮助", "游戏关于"};
    static final String[] bgmMenuItems = {"  背景音乐"};
    static final String[] itemMenuLabels = {"使用", "查看", "卖出", "取消"};
    static final String[] appraiseMenuItems = {"鉴定", "卖出", "取消"};
    public boolean dirty = false;
    static final String[] itemMenuItems = {"使用", "热键", "查看", "卖出", "取消"};
    static final String[] unequipItems = {"卸下", "查看", "取消"};
    static final String[] buyMenuItems = {"购买", "查看", "取消"};
    /**
     * Same labels as buyMenuItems, but a separate array. Identity tells the armor shop path apart
     * from the plain shop path.
     */
    static final String[] buyViewCancel2 = {"购买", "查看", "取消"};
    static final String[] buyMenuItems2 = {"买入", "查看", "取消"};
    static final String[] sellItems = {"卖出", "查看", "取消"};
    /**
     * The position in this list is the index written into Player.hotkeys.
     */
    String[] hotkeyLabels = {"1键", "3键", "7键", "9键", "*键", "#键"};
    static String[] dialogTexts;
    static short[] itemIds;
    static short[] recipeIds;
    static boolean bgmEnabled;
    public static byte screenState;
    public static byte previousState;
    Menu actionMenu;
    public static boolean soundEnabled;
    public static boolean canMove;
    public static boolean paused2;
    public static boolean debugMode;
    public static boolean isGameOver;
    public static ResourceLoader bgmPlayerA;
    static Image logoImage;
    public Image[] frameImages;
    /**
     * Maps equip menu focus to skill ids. Odd positions hold 20, 21, 18 and 19, which get no
     * hotkey option.
     */
    public byte[] dirCodes = {1, 20, 4, 21, 2, 18, 3, 19};
    public static Image[] attributeIcons;
    public static Image backgroundImage6;
    public static Image arrowImage;
    public static Image frameImage;
    public static Image backgroundImage;
    static Image cornerImage;
    static Image arrowImage3;
    public static byte[] flags = new byte[10];
    byte[] mapData;
    public static Player player;
    static int tileWidth;
    static int tileHeight;
    static int currentStage;
    boolean isLoaded;
    boolean hasPlayed;
    int cursorRow = 5;
    public static Item[] itemTypes;
    public static Buff[] effects;
    public static Skill[] accessoryTypes;
    static String[] buyDescriptions;
    static String defaultPlayerName = "小宝";
    static int pendingValue = 0;
    static short[] itemIds2;
    static short[] bagItemCounts;
    static short[] petSlots;
    static int currentSlot;
    /**
     * Used as appraisal success thresholds, indexed by item quality from 0 to 4.
     */
    static int[] basePrices = {100, 100, 90, 80, 70};
    static short[] shopItemIds;
    static byte[] itemCounts2;
    static byte[] bagFlags;
    /**
     * One entry per equipment slot. Both arrays are cleared to -1 and 0 when an item is taken off.
     */
    static short[] itemSlots = new short[equipSlotCount];
    static byte[] bagCounts = new byte[equipSlotCount];
    public static String playerName = "player";
    Menu activeDialog;
    Menu currentDialog;
    Menu actionMenu2;
    Menu confirmMenu;
    Menu confirmPanel;
    Menu bagMenu;
    Menu armorPanel;
    Menu bagPanel;
    Menu cursor;
    Menu menuPanel;
    Menu helpMenu;
    Menu helpMenu2;
    Menu bgmMenu;
    Menu bgmChoiceMenu;
    Menu deleteConfirmMenu;
    Menu saveSlotMenu;
    Menu aboutMenu;
    Menu confirmPanel2;
    Menu exitMenu;
    int currentValue;
    static String gameTextKey = "Tra_game";
    public int currentLevel;
    public Menu equipMenu;
    public Menu inviteCardMenu;
    static byte skillSource;
    static int currentSlot2;
    static int currentSceneId;
    static long startTime;
    Menu charSelectMenu;
    Menu deleteMenu;
    private byte actionState;
    private boolean reviveSelected;
    Menu dropMenu;
    Menu deleteMenu2;
    public static boolean inBattle;
    static Menu deathMenu;
    static String dialogText;
    static String dialogBody;
    static int selectedBagIndex;
    static int descSource;
    Menu moreMenu;
    static boolean dead;
    private int cursorIndex;
    public boolean eventTriggered;
    public static boolean autoSave = true;
    Menu mainPanel;
    int currentTask;
    static boolean tipsEnabled = true;
    Menu musicMenu;
    static boolean tipsShown;
    private int skillIndex;
    Menu backMenu;
    public boolean attackLocked;
    static int priceMode;
    private int priceRate;
    private int saveIndex;
    public int listOffset;
    static String[] dialogButtons;
    private boolean autoSellFlag;
    private byte autoSellSlot;

    public void onMenuResult(final Object sender, final int action, final int choice) {
        listOffset = 0;
        // Senders are matched by reference, in this order, so a null sender is taken by the first
        // branch whose menu field is also null.
        if (sender == saveSlotMenu) {
            // dirCodes turns the focus index into a skill id; for example, focus 2 gives skill 4
            // and focus 3 gives skill 21.
            final byte skillId = dirCodes[equipMenu.focusIndex];
            switch (choice) {
                case 0: {
                    // A negative level means the skill is not learned. Only skill 20 and skills 1
                    // to 4 are checked; skills 18, 19 and 21 go straight to the upgrade dialog.
                    if (skillId == 20 && player.skillLevels[20] < 0) {
                        addMessage("请到超级商店学习", 500, false);
                        saveSlotMenu = null;
                        equipMenu.activate(false);
                        return;
                    }
                    if ((skillId == 1 || skillId == 2 || skillId == 3 || skillId == 4) && player.skillLevels[skillId] < 0) {
                        addMessage("技能未习得", 500, false);
                        saveSlotMenu = null;
                        equipMenu.activate(false);
                        return;
                    }
                    if (skillId > 0) {
                        showUpgradeDialog("升级需要:", skillId, "y", "n", 0);
                    }
                    break;
                }
                case 1: {
                    if ((skillId == 1 || skillId == 2 || skillId == 3 || skillId == 4) && player.skillLevels[skillId] < 0) {
                        addMessage("技能未习得", 500, false);
                        saveSlotMenu = null;
                        equipMenu.activate(false);
                        return;
                    }
                    // Focus indexes 1, 3, 5 and 7 (skills 20, 21, 18, 19) get only the two-entry
                    // menu built below, so for them choice 1 is cancel and no hotkey can be set.
                    if (equipMenu.focusIndex == 5 || equipMenu.focusIndex == 7 || equipMenu.focusIndex == 1 || equipMenu.focusIndex == 3) {
                        saveSlotMenu = null;
                        equipMenu.activate(false);
                        return;
                    }

                    if (skillId > 0) {
                        selectedBagIndex = skillId;
                        confirmPanel2 = new Menu(null, hotkeyLabels, 0, 0, hotkeyLabels.length, 1, 0, 0, 0);
                        confirmPanel2.prepare();
                        confirmPanel2.center();
                        confirmPanel2.activate(false);
                    } else {
                        addMessage("技能未习得!", 500, false);
                    }
                    break;
                }
                case 2: {
                    saveSlotMenu = null;
                    equipMenu.activate(false);
                    break;
                }
            }
        } else if (sender == confirmPanel2) {
            // The hotkey picker reads which item menu opened it from activeDialog: index 1 stores
            // a bag item and index 3 stores a skill. Any other index leaves the picker open.
            switch (activeDialog.getSelectedIndex()) {
                case 1: {//装备
                    // Item hotkeys are stored as -(itemId + 2), so item 23 becomes -25. All item
                    // entries are -2 or lower and stay apart from the non-negative skill ids
                    // stored below.
                    Player.hotkeys[choice] = (short) (-(itemIds2[bagMenu.getSelectedIndex()] + 2));
                    confirmPanel2 = null;
                    actionMenu2 = null;
                    bagMenu.activate(false);
                    break;
                }
                case 3: {
                    // The byte cast keeps only the low 8 bits; skill ids from dirCodes all fit.
                    Player.hotkeys[choice] = (short) (byte) selectedBagIndex;
                    confirmPanel2 = null;
                    saveSlotMenu = null;
                    equipMenu.activate(false);
                    break;
                }
            }
        } else if (sender == deleteMenu2) {
            switch (choice) {
                case 1: {
                    deleteConfirmMenu = null;
                    loadSaveList();
                    screenState = 38;
                    break;
                }
            }
            deleteMenu2 = null;
        } else if (sender == musicMenu) {
            switch (choice) {
                case 0: {
                    flags[0] = 1;
                    saveSettings();
                    break;
                }
                case 1: {
                    flags[0] = 0;
                    saveSettings();
                    break;
                }
            }
            musicMenu = null;
        } else if (sender == mainPanel) {
            switch (choice) {
                case 0: {
                    selectEntry(currentTask);
                    screenState = 79;
                    break;
                }
                case 1: {
                    screenState = previousState;
                    if (equipMenu != null) {
                        equipMenu.activate(false);
                    }
                    break;
                }
            }
            mainPanel = null;
        } else if (sender == dropMenu) {
            screenState = 11;
            dropMenu = null;
        } else if (sender == equipMenu) {
            final byte skillId = dirCodes[equipMenu.focusIndex];
            String[] value = {"升级", "热键", "取消"};
            // Odd focus indexes drop the hotkey entry. The case numbers in the saveSlotMenu branch
            // above rely on this layout.
            if (equipMenu.focusIndex == 5 || equipMenu.focusIndex == 7 || equipMenu.focusIndex == 1 || equipMenu.focusIndex == 3) {
                value = new String[] {"升级", "取消"};
            }
            saveSlotMenu = new Menu(null, value, 0, 0, value.length, 1, 0, 0, 0);
            saveSlotMenu.prepare();
            saveSlotMenu.center();
            saveSlotMenu.setHighlight(true);

        } else if (sender == bgmChoiceMenu) {
            switch (choice) {
                case 0: {
                    // Saved so that screens 112 and 113 can return here.
                    previousState = screenState;
                    if (bgmEnabled) {
                        screenState = 112;
                    } else {
                        screenState = 113;
                    }
                    break;
                }
                case 1:
                    // Each option toggles its flag. The screen goes to state 48 while bgmMenu
                    // exists, and to 49 otherwise.
                    if (flags[1] == 1) {
                        setOption1(false);
                    } else {
                        setOption1(true);
                    }

                    if (bgmMenu != null) {
                        screenState = 48;
                    } else {
                        screenState = 49;
                    }
                    break;
                case 2: {
                    if (flags[2] == 1) {
                        setOption2(false);
                    } else {
                        setOption2(true);
                    }
                    if (bgmMenu != null) {
                        screenState = 48;
                    } else {
                        screenState = 49;
                    }
                    break;
                }
                case 3: {
                    if (flags[3] == 1) {
                        setOption3(false);
                    } else {
                        setOption3(true);
                    }
                    // Only option 3 refreshes the labels after toggling.
                    updateLabels();
                    if (bgmMenu != null) {
                        screenState = 48;
                    } else {
                        screenState = 49;
                    }
                    break;
                }
            }

        } else if (sender == backMenu) {

            // The null test only matters when sender is null. In that case the selection falls
            // back to currentTask.
            selectEntry(backMenu != null ? backMenu.getSelectedIndex() : currentTask);

            screenState = 79;

        } else if (sender == charSelectMenu) {
            switch (choice) {
                case 0:
                    // The choice on deathMenu decides the outcome: 0 revives using item 23, and 1
                    // sends the player back to the scene entry with a penalty.
                    switch (deathMenu.getSelectedIndex()) {
                        case 0: {
                            // Here a match in slot 0 counts as having the item. In the deathMenu
                            // branch below, a match in slot 0 takes the no-item path.
                            int value = lastIndexOfItem(23);
                            if (value >= 0) {
                                removeBagItem(itemIds2[value], -1);
                                restoreStats();
                                //当前技能赋值
                                accessoryTypes[42].apply(player, 0, 42, 0, 50);
                                skillSource = 0;
                                player.status = 0;
                                player.hp = player.maxHp;
                                player.statusTimer = 0;
                                player.action = 17;
                                deathMenu = null;
                                dead = false;
                                screenState = 11;
                                charSelectMenu = null;
                            } else {

                                screenState = 67;
                                selectEntry(11);

                                charSelectMenu = null;

                            }
                            break;
                        }
                        case 1: {
                            deathMenu = null;
                            // Requests a collection before the scene script below is loaded.
                            System.gc();
                            player.hp = player.maxHp;
                            // The player loses 30% of money, rounded down in favour of the player:
                            // 1000 becomes 700, and 7 loses only 2. The product is computed in
                            // int, so it wraps if money can exceed 71,582,788.
                            Player.money -= Player.money * 30 / 100;
                            player.exp = 0;
                            player.energy = 100;
                            player.spirit = 50;
                            // Builds the script path from variable s; for example, s = 12 gives
                            // "/12.s".
                            String path = "/" + getVariable("s") + ".s";
                            dead = false;
                            charSelectMenu = null;
                            loadScriptFile(bgmPlayerA, path);
                            break;
                        }
                    }
                    break;
                case 1: {
                    charSelectMenu = null;
                    screenState = 67;
                    break;
                }
            }
        } else if (sender == deleteMenu) {
            switch (deleteMenu.getSelectedIndex()) {
                case 0: {
                    // A free bag slot must exist before saveSlot(2) runs.
                    if (countFreeSlots(itemIds2) <= 0) {
                        addMessage("物品箱已满", 100, false);
                    } else {
                        currentTask = 11;
                        updateTask();
                        saveSlot(2);
                    }
                    break;
                }
                case 1: {
                    deleteMenu = null;
                    screenState = 67;
                    break;
                }
            }
        } else if (sender == aboutMenu) {
            switch (choice) {
                case 0:
                    setStat("is", choice);
                    break;
                case 1:
                    setStat("is", choice);
                    break;
                default:
            }
            setTab(3);
            aboutMenu = null;
            screenState = previousState;

        } else if (sender == exitMenu) {
            switch (choice) {
                case 0: {
                    upgradeSkill(skillIndex, player, 0);
                    break;
                }
            }
            exitMenu = null;
            // If upgradeSkill moved to state 79, the menus are left alone; otherwise the skill
            // submenu is re-activated and the earlier state restored.
            if (screenState != 79) {
                saveSlotMenu.activate(false);
                screenState = previousState;
            }
        } else if (sender == deathMenu) {
            switch (choice) {
                case 0: {
                    reviveSelected = true;
                    actionState = 0;
                    int value = lastIndexOfItem(23);
                    // A match in slot 0 fails this test and goes to the dialog path.
                    if (value > 0) {
                        removeBagItem(itemIds2[value], -1);
                        restoreStats();
                        //当前技能赋值
                        accessoryTypes[42].apply(player, 0, 42, 0, 50);
                        skillSource = 0;
                        player.status = 0;
                        player.hp = player.maxHp;
                        player.statusTimer = 0;
                        player.action = 17;
                        dead = false;
                        screenState = 11;
                        deathMenu = null;
                    } else {
                        dialogText = "资费说明";
                        dialogBody = buyDescriptions[11];
                        dialogButtons = wrapText(dialogBody, screenWidth - padding * 3);
                        screenState = 67;
                    }
                    break;
                }
                case 1: {
                    actionState = 1;
                    reviveSelected = false;
                    dialogText = "取消复活";
                    // This preview uses the same 30% formula as the penalty applied in
                    // charSelectMenu.
                    int value = Player.money * 30 / 100;
                    dialogBody = "死亡:\n[回到场景入口]\n[损失金钱:" + value + "]\n[自身金钱:" + value + "" +
                            "]\n[损失经验:" + player.exp + "]";
                    dialogButtons = wrapText(dialogBody, screenWidth - padding * 3);
                    screenState = 67;
                    break;
                }
            }
        } else if (sender == currentDialog) {
            switch (choice) {
                case 0: {
                    reset();
                    break;
                }
                case 1: {
                    loadSaveList();
                    screenState = 98;
                    break;
                }
                case 2: {

                    // Channel "80" shows altTitle in place of hintText. The help menu below makes
                    // the same choice.
                    if (channelId.equals("80")) {
                        dialogButtons = wrapText(altTitle, screenWidth - padding * 3);
                    } else {
                        dialogButtons = wrapText(hintText, screenWidth - padding * 3);
                    }
                    screenState = 102;
                    break;
                }
                case 3: {
                    // Gives the menu its own array instead of the shared static one.
                    int length = bgmMenuItems.length;
                    String[] value = new String[length];
                    for (int i = 0; i < length; ++i) {
                        value[i] = bgmMenuItems[i];
                    }

                    bgmChoiceMenu = new Menu(null, value, 0, 0, length, 1, 0, 0, 0);
                    bgmChoiceMenu.prepare();
                    bgmChoiceMenu.center();
                    bgmChoiceMenu.offsetY += padding;
                    bgmChoiceMenu.activate(false);
                    bgmChoiceMenu.setHighlight(true);
                    screenState = 49;
                    break;
                }
                case 4: {
                    reset();
                    resetGame();
                    break;
                }
            }
        } else if (sender == inviteCardMenu) {
            // The checks run in order: card 181, attackLocked, then stages 25 to 31 inclusive. Any
            // of them returns before activeDialog is cleared and before reset.
            if (countItem(181) <= 0) {
                addMessage("没有邀请卡", 10, true);
                return;
            }
            if (attackLocked) {
                addMessage("大姑娘家的不能进入那么危险的地方", 10, true);
                return;
            }
            if (currentStage >= 25 && currentStage <= 31) {
                addMessage("不能这样做", 100, false);
                return;
            }
            activeDialog = null;

            // Stores the return point in tiles, with integer division: x = 100 and tileWidth = 16
            // give column 6.
            setStat("boxs", getVariable("s"));
            setStat("boxx", player.x / tileWidth);
            setStat("boxy", player.y / tileHeight);
            // Choices 0 to 5 load scripts 31, 29, 28, 27, 26 and 25. A card is used up only when
            // miss1 is 1.
            switch (choice) {
                case 0: {
                    if (getVariable("miss1") == 1) {
                        jumpToScript("/31.s");
                        decrementBagSlot(findItemSlot(181));
                    } else {
                        addMessage("没有开启", 10, true);
                    }
                    break;
                }
                case 1: {
                    if (getVariable("miss1") == 1) {
                        jumpToScript("/29.s");
                        decrementBagSlot(findItemSlot(181));
                    } else {
                        addMessage("没有开启", 10, true);
                    }
                    break;
                }
                case 2: {
                    if (getVariable("miss1") == 1) {
                        jumpToScript("/28.s");
                        decrementBagSlot(findItemSlot(181));
                    } else {
                        addMessage("没有开启", 10, true);
                    }
                    break;
                }
                case 3: {
                    if (getVariable("miss1") == 1) {
                        jumpToScript("/27.s");
                        decrementBagSlot(findItemSlot(181));
                    } else {
                        addMessage("没有开启", 10, true);
                    }
                    break;
                }
                case 4: {
                    if (getVariable("miss1") == 1) {
                        decrementBagSlot(findItemSlot(181));
                        jumpToScript("/26.s");
                    } else {
                        addMessage("没有开启", 10, true);
                    }
                    break;
                }
                case 5: {
                    if (getVariable("miss1") == 1) {
                        jumpToScript("/25.s");
                        decrementBagSlot(findItemSlot(181));
                    } else {
                        addMessage("没有开启", 10, true);
                    }
                    break;
                }
            }

            // Runs for every choice, including the ones where nothing opened.
            reset();
        } else if (sender == helpMenu) {
            switch (choice) {
                case 0: {
                    dialogButtons = wrapText(pendingText, screenWidth - padding * 3);
                    screenState = 59;
                    break;
                }

                case 1: {
                    if (channelId.equals("80")) {
                        dialogButtons = wrapText(altTitle, screenWidth - padding * 3);
                    } else {
                        dialogButtons = wrapText(hintText, screenWidth - padding * 3);
                    }
                    screenState = 102;
                    break;
                }
                case 2: {
                    dialogButtons = wrapText(ChatState.aboutText, screenWidth - padding * 3);
                    screenState = 60;
                    break;
                }
            }
        } else if (sender == deleteConfirmMenu) {
            switch (choice) {
                case 0: {
                    resetState();
                    break;
                }
                case 1: {
                    final String[] value = {"否", "是"};
                    deleteMenu2 = new Menu("是否删除?", value, 0, 0, value.length, 1, 0, 0, 0);
                    deleteMenu2.prepare();
                    deleteMenu2.center();
                    break;
                }
            }
        } else if (sender == menuPanel) {
            currentSlot2 = menuPanel.getSelectedIndex();
            playerName = menuPanel.items[menuPanel.getSelectedIndex()];
            defaultPlayerName = getNthField(playerName, 1, " ");
            // The record store checked is "Tra_game" followed by the field taken from the chosen
            // entry.
            isLoaded = hasRecordStore(gameTextKey + defaultPlayerName);
            hasPlayed = true;
            resetState();
        } else if (sender == actionMenu) {
            switch (choice) {
                case 0: {
                    startScene(0, saveIndex);
                    break;
                }
                case 1: {
                    screenState = 11;
                    inBattle = false;
                    break;
                }
            }
            actionMenu = null;
        } else if (sender == armorPanel) {
            final int index = armorPanel.getSelectedIndex();

            short shopItemId = shopItemIds[index];

            if (shopItemId >= 0) {
                applyItem(shopItemId, index, (byte) 0);
            }

        } else if (sender == cursor) {
            // A negative choice is ignored. Action -20 hands focus back to bagMenu. A non-negative
            // action applies the selection.
            if (choice < 0) {
                return;
            } else if (action == -20) {
                bagMenu.activate(false);
            } else if (action >= 0) {
                final int index = cursor.getSelectedIndex();

                switch (currentSceneId) {
                    case 0:
                    case 1:
                    case 5: {
                        // With priceMode 0 the id comes from the shop list itemIds; otherwise it
                        // comes from the bag. A negative id marks an empty slot.
                        if (priceMode == 0) {
                            if (itemIds[index] >= 0) {
                                applyItem(itemIds[index], index, (byte) 0);
                            }
                        } else if (itemIds2[index] >= 0) {
                            applyItem(itemIds2[index], index, (byte) 0);
                        }
                        break;
                    }
                }
            }
        } else if (sender == helpMenu2) {
            screenState = 77;
        } else if (sender == bagMenu) {
            // Action -10 passes focus to bagPanel when it exists, otherwise to cursor.
            if (action == -10) {
                if (bagPanel != null) {
                    bagPanel.activate(false);
                } else if (cursor != null) {
                    cursor.activate(false);
                }
            } else if (action >= 0) {
                if (itemIds2[bagMenu.getSelectedIndex()] >= 0) {
                    applyItem(itemIds2[bagMenu.getSelectedIndex()], bagMenu.getSelectedIndex(), bagFlags[bagMenu.getSelectedIndex()]);
                }
            }
        } else if (sender == moreMenu) {
            switch (choice) {
                case 0: {
                    selectMoreOption((byte) 1);
                    break;
                }
                case 1: {
                    selectMoreOption((byte) 2);
                    break;
                }
                case 2: {
                    selectMoreOption((byte) 3);
                    break;
                }
            }
            moreMenu = null;
            screenState = previousState;
        } else if (sender == bagPanel) {
            final int index = bagPanel.getSelectedIndex();

            if (itemSlots[index] >= 0) {
                applyItem(itemSlots[index], index, bagCounts[index]);
            }
        } else if (sender == confirmPanel) {

            if (bagItemCounts[confirmPanel.getSelectedIndex()] > 0) {
                currentSlot = confirmPanel.getSelectedIndex();
                openMainMenu();
            }
        } else if (sender == confirmMenu) {
            switch (confirmMenu.getSelectedIndex()) {
                case 0: {
                    //鉴定
                    int i = ImageUtil.random(0, 100);
                    // The roll succeeds when it is at or below basePrices[quality]. For quality 2
                    // the threshold is 90, so a roll of 91 or more fails. Quality must be 0 to 4
                    // or the lookup goes out of range.
                    if (i > basePrices[itemTypes[itemIds2[petSlots[currentSlot]]].quality]) {
                        addMessage("鉴定失败", 100, false);
                    } else {
                        addMessage("鉴定成功", 100, false);
                        bagFlags[petSlots[currentSlot]] = 1;
                        initSprites();
                    }
                    // One item 164 is used up whether the roll succeeds or fails.
                    decrementBagSlot(findItemSlot(164));

                    confirmMenu = null;
                    confirmPanel = null;
                    bagMenu.activate(false);
                    break;
                }
                case 1: {
                    confirmMenu = null;
                    confirmPanel.activate(false);
                    break;
                }
            }
        } else if (sender == actionMenu2) {
            // Every branch below tells the item menus apart with equals on String arrays, and for
            // arrays that is reference identity. A menu only matches if it was built with the very
            // static array named here; a copy with the same labels matches none. buyMenuItems and
            // buyViewCancel2 hold the same labels and are told apart only this way.
            switch (actionMenu2.getSelectedIndex()) {
                case 0: {
                    //使用
                    if (actionMenu2.items.equals(itemMenuLabels) || actionMenu2.items.equals(itemMenuItems)) {
                        //使用 和 装到 快捷栏
                        final int index = bagMenu.getSelectedIndex();
                        // Items of type 11 leave the bag menu inactive after use. Every other type
                        // re-activates it and restores the selection.
                        if (itemTypes[itemIds2[index]].type == 11) { //装到快捷栏
                            useSlot(index);
                        } else {
                            useSlot(index);
                            actionMenu2 = null;
                            bagMenu.activate(false);
                            bagMenu.select(index);
                            return;
                        }
                    } else if (actionMenu2.items.equals(unequipItems)) {
                        //卸下
                        final int index = bagPanel.getSelectedIndex();
                        int freeSlot = findFreeSlot(itemIds2);

                        //判断物品栏
                        if (freeSlot >= 0) {
                            if (itemSlots[index] <= 0)
                                new NullPointerException("找到需要卸载的物品");

                            // An unequipped item always comes back as a single unit, carrying its
                            // flag from bagCounts into bagFlags.
                            itemIds2[freeSlot] = itemSlots[index];
                            itemCounts2[freeSlot] = 1;
                            bagFlags[freeSlot] = bagCounts[index];
                        } else {
                            addMessage("大侠，你的背包满啦~整理一下行囊吧，免得错过好东西~", 500, false);
                        }

                        // The slot is cleared and its icon moved only when a free bag slot was
                        // found; otherwise the item stays equipped.
                        if (freeSlot >= 0) {
                            // This must run before the slot is cleared below, because it reads
                            // itemSlots[index] and bagCounts[index].
                            applyItemEffect(itemSlots[index], -1, index, bagCounts[index]);

                            itemSlots[index] = -1;
                            bagCounts[index] = 0;
                            bagMenu.icons[freeSlot] = bagPanel.icons[index];
                            bagPanel.icons[index] = null;
                        }
                        //卸下后刷新ui
                        selectSkill(itemSlots[bagPanel.getSelectedIndex()], bagCounts[bagPanel.getSelectedIndex()], 0, 0);

                        initSprites();
                        actionMenu2 = null;
                        // Once nothing is equipped and autoSellFlag is set, the buff in
                        // autoSellSlot is removed.
                        if (findEquippedIndex() == -1 && autoSellFlag) {
                            removeBuff(player, autoSellSlot);
                        }
                        bagPanel.activate(false);
                    } else if (actionMenu2.items.equals(buyMenuItems)) {
                        //买入
                        if (countFreeSlots(itemIds2) > 0) {
                            // Only reached with at least one free bag slot. Scene 2 reads the
                            // recipe id but buys nothing.
                            switch (currentSceneId) {
                                case 0:
                                case 1: {
                                    short itemId = itemIds[cursor.getSelectedIndex()];
                                    // Price is price * priceRate / 100, rounded down: a price of
                                    // 250 at rate 80 costs 200. Money is taken only if addItem
                                    // reports success.
                                    if (Player.money >= itemTypes[itemId].price * priceRate / 100) {
                                        if (addItem(itemId, 1, 0, 1) >= 0) {
                                            Player.money -= itemTypes[itemId].price * priceRate / 100;
                                            addMessage("购买成功", 100, false);
                                        }
                                    } else {
                                        addMessage("金钱不足！", 500, false);
                                        addMessage("金钱不足，可在便利店获取", 1000, false);
                                    }
                                    break;
                                }
                                case 2: {
                                    short recipeId = recipeIds[cursor.getSelectedIndex()];
                                    break;
                                }
                            }
                        } else {
                            addMessage("大侠，你的背包满啦~整理一下行囊吧，免得错过好东西~", 1000, false);
                        }

                        actionMenu2 = null;
                        cursor.activate(false);
                    } else if (actionMenu2.items.equals(buyViewCancel2)) {
                        short itemId = shopItemIds[armorPanel.getSelectedIndex()];
                        // Items with ids 81, 139, 160, 181 and 189 open an entry through
                        // selectEntry instead of being bought.
                        switch (itemTypes[itemId].id) {
                            case 81: {
                                selectEntry(9);

                                break;
                            }
                            case 139: {
                                selectEntry(10);

                                break;
                            }
                            case 160: {
                                selectEntry(8);

                                break;
                            }
                            case 181: {
                                selectEntry(7);

                                break;
                            }
                            case 189: {
                                selectEntry(6);

                                break;
                            }
                            default: {
                                if (Player.money >= itemTypes[itemId].price * priceRate / 100) {
                                    if (addItem(itemId, 1, 0, 1) >= 0) {
                                        Player.money -= itemTypes[itemId].price * priceRate / 100;
                                        addMessage("购买成功", 100, false);
                                    }
                                } else {
                                    addMessage("金钱不足！", 500, false);
                                    addMessage("金钱不足，可在便利店获取", 1000, false);
                                }
                                break;
                            }
                        }
                        bagMenu = null;
                        actionMenu2 = null;
                        armorPanel.activate(false);
                    } else if (actionMenu2.items.equals(sellItems)) {
                        final int index = cursor.getSelectedIndex();
                        // sellType 2 cannot be sold. The early return leaves actionMenu2 open.
                        if (itemTypes[itemIds2[index]].sellType == 2) {
                            //不可售卖的物品
                            final String s2 = "无法售出";
                            addMessage(s2, 50, false);
                            return;
                        }
                        //卖出东西
                        switch (currentSceneId) {
                            // Only scenes 1 and 5 buy from the player, one unit at a time. The
                            // slot empties when its count reaches 0.
                            case 1:
                            case 5: {
                                Player.money += itemTypes[itemIds2[index]].sellPrice;
                                itemCounts2[index]--;
                                if (itemCounts2[index] <= 0) {
                                    itemIds2[index] = -1;
                                    bagFlags[index] = 0;
                                    cursor.icons[index] = null;
                                }
                                break;
                            }
                            default: {
                                addMessage("此物本店不收!", 1000, false);
                                break;
                            }
                        }

                        actionMenu2 = null;
                        cursor.activate(false);
                        //卖出后刷新ui
                        selectSkill(itemIds[cursor.getSelectedIndex()], (byte) 1, 1, 0);
                    } else if (actionMenu2.items.equals(appraiseMenuItems)) {
                        // The first appraisal attempt on this canvas grants 2 of item 164 before
                        // checking stock, so that attempt always has an item to use.
                        if (!dirty) {
                            dirty = true;
                            addItem((short) 164, 2, 0, 1);
                            addMessage("不错的尝试，送你2个鉴定符", 1000, false);
                            addMessage("商人处和便利店那里随时可以买到", 1000, false);
                            addMessage("获得2个鉴定符", 1000, false);
                            initSprites();
                        }

                        if (countItem(164) > 0) {
                            int i = ImageUtil.random(0, 100);
                            // The item is taken from cursorIndex, not from the bag menu's current
                            // selection.
                            if (i > basePrices[itemTypes[itemIds2[cursorIndex]].quality]) {
                                addMessage("鉴定失败", 100, false);

                            } else {
                                addMessage("鉴定成功", 100, false);
                                bagFlags[cursorIndex] = 1;
                                initSprites();
                            }
                            decrementBagSlot(findItemSlot(164));
                            bagMenu.activate(false);
                            bagMenu.select(cursorIndex);
                            selectSkill(itemIds2[bagMenu.getSelectedIndex()], bagFlags[cursorIndex], bagFlags[cursorIndex], 0);
                        } else {
                            addMessage("需要鉴定符", 100, false);
                            addMessage("可以到便利店中购买", 100, false);
                            bagMenu.activate(false);
                            bagMenu.select(cursorIndex);
                            selectSkill(itemIds2[bagMenu.getSelectedIndex()], bagFlags[cursorIndex], bagFlags[cursorIndex], 0);

                        }

                    }

                    actionMenu2 = null;

                    break;
                }
                case 1: {
                    short itemId = 0;
                    byte flag = 0;
                    if (actionMenu2.items.equals(itemMenuLabels)) {
                        //查看
                        descSource = 0;
                        // descSource records where the item came from: 0 for the bag and 1 for the
                        // shop list.
                        int value = bagMenu.getSelectedIndex();
                        itemId = itemIds2[value];
                        flag = bagFlags[value];
                    } else if (actionMenu2.items.equals(buyViewCancel2)) {
                        //查看
                        descSource = 1;
                        int value = armorPanel.getSelectedIndex();
                        itemId = shopItemIds[value];
                        flag = bagFlags[value];
                    } else {
                        // In the five-entry menu, index 1 is the hotkey option, not view.
                        if (actionMenu2.items.equals(itemMenuItems)) {
                            //装到快捷栏
                            confirmPanel2 = new Menu(null, hotkeyLabels, 0, 0, hotkeyLabels.length, 1, 0, 0, 0);
                            confirmPanel2.prepare();
                            confirmPanel2.center();
                            confirmPanel2.activate(false);
                            return;
                        } else if (actionMenu2.items.equals(unequipItems)) {
                            int value = bagPanel.getSelectedIndex();
                            itemId = itemSlots[value];
                            flag = bagCounts[value];
                        } else if (actionMenu2.items.equals(buyMenuItems)) {
                            //买入
                            switch (currentSceneId) {
                                case 0:
                                case 1:
                                case 5: {
                                    if (priceMode == 0) {
                                        itemId = itemIds[cursor.getSelectedIndex()];
                                    } else {
                                        itemId = itemIds2[cursor.getSelectedIndex()];
                                    }
                                    break;
                                }
                                case 2: {
                                    itemId = (short) recipeIds[cursor.getSelectedIndex()];
                                    break;
                                }
                            }
                        } else if (actionMenu2.items.equals(sellItems)) {
                            //卖出
                            int value = cursor.getSelectedIndex();
                            itemId = itemIds2[value];
                            flag = bagFlags[value];
                        } else if (actionMenu2.items.equals(appraiseMenuItems)) {
                            //卖出
                            if (itemTypes[itemIds2[bagMenu.getSelectedIndex()]].sellType == 2) {
                                //不可售卖的物品
                                final String s3 = "无法售出";
                                addMessage(s3, 50, false);
                                return;
                            }
                            // Index 1 of the appraise menu sells the whole stack for 1 coin,
                            // whatever its count.
                            Player.money += 1;
                            addMessage("获得1金", 1000, false);
                            actionMenu2 = null;
                            itemIds2[bagMenu.getSelectedIndex()] = -1;
                            itemCounts2[bagMenu.getSelectedIndex()] = 0;
                            bagFlags[bagMenu.getSelectedIndex()] = 0;
                            bagMenu.icons[bagMenu.getSelectedIndex()] = null;
                            bagMenu.activate(false);
                            //卖出后刷新ui
                            selectSkill(itemIds2[bagMenu.getSelectedIndex()], (byte) 1, 1, 0);
                            return;
                        }

                    }
                    actionMenu2 = null;
                    dialogButtons = buildDescription(itemId, flag, -1, 0);
                    // The current state is saved so that screen 90 can return to it.
                    previousState = screenState;
                    screenState = 90;
                    break;
                }
                case 2: {
                    // The meaning of index 2 depends on the menu: sell in itemMenuLabels, view in
                    // itemMenuItems, and cancel in the three-entry menus.
                    if (actionMenu2.items.equals(itemMenuLabels)) {
                        //出售
                        if (itemTypes[itemIds2[bagMenu.getSelectedIndex()]].sellType == 2) {
                            final String s4 = "无法售出";
                            addMessage(s4, 50, false);
                            return;
                        }
                        // An appraised stack (flag 1) sells for sellPrice times count; 4 units at
                        // 15 give 60. An unappraised stack of any size gives 1.
                        if (bagFlags[bagMenu.getSelectedIndex()] == 1) {
                            Player.money += itemTypes[itemIds2[bagMenu.getSelectedIndex()]].sellPrice * itemCounts2[bagMenu.getSelectedIndex()];
                            addMessage("获得" + itemTypes[itemIds2[bagMenu.getSelectedIndex()]].sellPrice * itemCounts2[bagMenu.getSelectedIndex()] + "金", 1000, false);
                        } else {
                            Player.money += 1;
                            addMessage("获得1金", 1000, false);
                        }

                        itemIds2[bagMenu.getSelectedIndex()] = -1;
                        itemCounts2[bagMenu.getSelectedIndex()] = 0;
                        bagFlags[bagMenu.getSelectedIndex()] = 0;
                        bagMenu.icons[bagMenu.getSelectedIndex()] = null;
                        bagMenu.activate(false);

                        //卖出后刷新ui
                        selectSkill(itemIds2[bagMenu.getSelectedIndex()], (byte) 1, 1, 0);
                    } else if (actionMenu2.items.equals(itemMenuItems)) {

                        // In the five-entry menu, index 2 is view.
                        int value2 = bagMenu.getSelectedIndex();
                        short itemId2 = itemIds2[value2];
                        byte flag2 = bagFlags[value2];
                        actionMenu2 = null;
                        dialogButtons = buildDescription(itemId2, flag2, -1, 0);
                        previousState = screenState;
                        screenState = 90;

                        return;
                    } else if (actionMenu2.items.equals(unequipItems)) {
                        bagPanel.activate(false);
                    } else if (actionMenu2.items.equals(buyMenuItems)) {
                        cursor.activate(false);
                    } else if (actionMenu2.items.equals(sellItems)) {
                        cursor.activate(false);
                    } else if (actionMenu2.items.equals(buyViewCancel2)) {
                        armorPanel.activate(false);
                    } else if (actionMenu2.items.equals(appraiseMenuItems)) {
                        bagMenu.activate(false);
                    }
                    actionMenu2 = null;
                    break;
                }
                case 3: {
                    // In the five-entry menu, index 3 is sell. It pays the full sellPrice for the
                    // stack whatever the appraisal flag.
                    if (actionMenu2.items.equals(itemMenuItems)) {
                        if (itemTypes[itemIds2[bagMenu.getSelectedIndex()]].sellType == 2) {
                            //不可售卖的物品
                            final String s5 = "无法售出";
                            addMessage(s5, 50, false);
                            return;
                        }
                        Player.money += itemTypes[itemIds2[bagMenu.getSelectedIndex()]].sellPrice * itemCounts2[bagMenu.getSelectedIndex()];
                        addMessage("获得" + itemTypes[itemIds2[bagMenu.getSelectedIndex()]].sellPrice * itemCounts2[bagMenu.getSelectedIndex()] + "金", 1000, false);

                        itemIds2[bagMenu.getSelectedIndex()] = -1;
                        itemCounts2[bagMenu.getSelectedIndex()] = 0;
                        bagFlags[bagMenu.getSelectedIndex()] = 0;
                        bagMenu.icons[bagMenu.getSelectedIndex()] = null;
                        bagMenu.activate(false);
                        //卖出后刷新ui
                        selectSkill(itemIds2[bagMenu.getSelectedIndex()], (byte) 1, 1, 0);

                    } else {
                        refreshMenu();
                    }
                    actionMenu2 = null;
                    break;
                }
                case 4: {
                    // Only itemMenuItems has a fifth entry (cancel).
                    refreshMenu();

                    actionMenu2 = null;
                    break;
                }
            }
        }
    }
}
