package unnamed;

import com.hakuna.midlet.Tradition;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives the game through a byte-coded screen state, held in screenState. Most of its
 * state is static, so it is shared by everything that reads GameCanvas fields directly.
 */
public class GameCanvas extends BaseCanvas implements Runnable {
    static String pendingText;
    static String hintText;
    static String[] commandLabels;
    static int loadingCounter = 0;
    static String[] mainMenuItems = {"\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
    static final String[] onOffItems = {"\u5f00", "\u5173"};
    static final String[] mainMenuLabels = {"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
    static final String[] helpMenuItems = {"\u6545\u4e8b\u7b80\u4ecb", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e"};
    static final String[] bgmMenuItems = {"  \u80cc\u666f\u97f3\u4e50"};
    static final String[] startMenuItems = {"\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272"};
    static final String[] itemMenuLabels = {"\u4f7f\u7528", "\u67e5\u770b", "\u5356\u51fa", "\u53d6\u6d88"};
    public boolean dirty = false;
    static final String[] buyMenuItems2 = {"\u4e70\u5165", "\u67e5\u770b", "\u53d6\u6d88"};
    static final String[] sellItems = {"\u5356\u51fa", "\u67e5\u770b", "\u53d6\u6d88"};
    static final String[] difficultyLabels = {"\u7b80\u5355", "\u4e2d\u7b49", "\u9ad8\u7ea7", "\u5669\u68a6"};
    static final String[] yesNoOptions = {"\u5426", "\u662f"};
    static int[] bestScores;
    static short[] itemIds;
    static boolean bgmEnabled;
    public static byte screenState;
    /**
     * Return target for screens that go back to "wherever we came from", such as states 39, 65,
     * 90, 94, 95, 96 and 108. Set it before switching away, or those screens return to a stale
     * state.
     */
    public static byte previousState;
    Menu actionMenu;
    Menu currentMenu;
    public static boolean adsEnabled;
    public static boolean paused;
    public static boolean debugMode;
    public static ResourceLoader bgmPlayerA;
    static Image bgImage2;
    static Image logoImage;
    public static Image[] attributeIcons;
    public static Image hudImage;
    public static Image backgroundImage6;
    public static Image arrowImage;
    public static Image frameImage;
    static Image backgroundImage2;
    int loadStep;
    /**
     * Slot 0 is the music on/off switch and slot 4 the volume level, kept between 0 and 8. Slot 5
     * gates key input on state 127.
     */
    public static byte[] flags = new byte[10];
    byte[] mapData;
    public static Player player;
    boolean hasPlayed;
    int cursorRow = 5;
    public static Skill[] accessoryTypes;
    static int extraCount = 0;
    static short[] itemIds2;
    static byte[] bagFlags;
    Menu activeDialog;
    Menu currentDialog;
    Menu actionMenu2;
    Menu bagMenu;
    Menu bagPanel;
    Menu cursor;
    Menu shopMenu;
    Menu menuPanel;
    Menu helpMenu;
    Menu helpMenu2;
    Menu bgmMenu;
    Menu bgmChoiceMenu;
    Menu deleteConfirmMenu;
    Menu saveSlotMenu;
    Menu aboutMenu;
    Menu soundMenu;
    Menu confirmPanel2;
    Menu exitMenu;
    int cursorRow2;
    static String pendingMessage;
    static String bagFullText;
    public int currentLevel;
    public Menu equipMenu;
    static int currentSlot2;
    GameMap alertBox;
    private Scroller listView;
    String currentMidi;
    public Player activeCharacter;
    Menu charSelectMenu;
    Menu deleteMenu;
    private byte actionState;
    Menu dropMenu;
    Menu deleteMenu2;
    private boolean introPending;
    static int idleTicks2;
    static Menu deathMenu;
    Menu bankMenu;
    static boolean dead;
    static boolean alertShown;
    static int alertTicks;
    int selectedIndex;
    public String dialogText2;
    static String[] dialogLines;
    int lineCount;
    Menu mainPanel;
    int currentTask;
    static boolean soundOn = true;
    static boolean busy;
    int attackTimer;
    int cooldown;
    Menu backMenu;
    public boolean attackLocked;
    static int priceMode;
    public int menuBase;
    Image canvasBuffer;
    private boolean gamePaused;
    private boolean hasAdvanced;

    // Routes a key press to the handler of the current screen state.
    public void handleKey(int keyCode) {
        // While alertShown is set, every key is dropped. State 12 sets it together with
        // alertTicks, so input is ignored for a short time after each dialog advance.
        if (alertShown) {
            return;
        }
        if (screenState == 11 && dead) {
            return;
        }
        // While paused, only state 39 takes keys, and that state is the one that resumes play.
        if (paused && screenState != 39) {
            return;
        }
        // An open alertBox takes every key until its state reaches 4. The screen under it sees
        // nothing until then.
        if (alertBox != null && alertBox.state != 4) {
            alertBox.handleKey(keyCode);
            return;
        }
        switch (screenState) {
            case 11: {
                switch (keyCode) {
                    case 6: {
                        loadMenuImages();
                        startStory(0);
                        break;
                    }
                    case 7: {
                        openShop(5);
                        break;
                    }
                    // Key codes 35 and 42 are '#' and '*', and 49 to 57 are the digits '1' to '9'.
                    // Each code is matched against actionKeys, and its index picks the equip slot.
                    case 35:
                    case 42:
                    case 49: 
                    case 51: 
                    case 55: 
                    case 57: {
                        // Quick-slot actions do nothing on map 7. They are also refused while the
                        // player is dying or stunned.
                        if (player.mapId == 7) break;
                        if (player.dying || player.isStunned()) {
                            return;
                        }
                        // Only one actionKeys entry can equal keyCode, so at most one slot fires.
                        // A break on attackLocked leaves the loop after the refusal message has
                        // been shown.
                        for (int i = 0; i < actionKeys.length; ++i) {
                            if (keyCode != actionKeys[i]) continue;
                            // An equip slot value above 0 is a skill index into accessoryTypes. A
                            // value of -2 or below is an item stored as -(id + 2), so -2 means
                            // item 0 and -5 means item 3. Values -1 and 0 are empty slots.
                            if (Player.equipSlots[i] > 0) {
                                if (attackLocked) {
                                    addMessage("\u65e0\u6cd5\u653b\u51fb", 10, true);
                                    break;
                                }
                                // The skill is cast at level - 1, with the slot value used both as
                                // the skill id and as the index into itemLevels.
                                GameCanvas.accessoryTypes[Player.equipSlots[i]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.equipSlots[i], GameCanvas.player.itemLevels[Player.equipSlots[i]], 0);
                                continue;
                            }
                            if (Player.equipSlots[i] > -2) continue;
                            if (attackLocked) {
                                addMessage("\u65e0\u6cd5\u5403\u836f", 10, true);
                                break;
                            }
                            // useItem reads selectedIndex to know which quick slot the item came
                            // from, so it must be set first.
                            selectedIndex = i;
                            useItem(-(Player.equipSlots[i] + 2));
                        }
                    }
                }
                break;
            }
            case 12: {
                // Keys 6 and 7 never advance the dialog.
                if (keyCode == 6) break;
                if (keyCode == 7) break;
                alertTicks = 2;
                alertShown = true;
                // A key press while the line is still being revealed (attackTimer between 0 and
                // attackMax) jumps to the full line. Once the line is complete and the 3-tick
                // cooldown has run out, the next key advances to the next line.
                if (attackTimer >= attackMax && cooldown <= 0) {
                    ++lineCount;
                    cooldown = 3;
                } else if (attackTimer != 0) {
                    attackTimer = attackMax;
                }
                // The dialog ends when lineCount reaches the last index. With 5 lines it closes
                // once lineCount is 4, then hands control back to state 11.
                if (lineCount >= GameCanvas.dialogLines.length - 1) {
                    previousState = 12;
                    setTab(3);
                    screenState = 11;
                }
                break;
            }
            case 14: {
                switch (keyCode) {
                    case 5: 
                    case 6: 
                    case 7: 
                    case 11: {
                        resetScreen();
                        break;
                    }
                }
                break;
            }
            case 16: {
                handleKey2(keyCode);
                break;
            }
            case 18: {
                currentDialog.handleKey(keyCode);
                // Keys 7 and 11 close the dialog. If a parent dialog is still open, it is shown
                // and unlocked again in state 16; otherwise play resumes in state 11.
                if (keyCode == 7 || keyCode == 11) {
                    currentDialog = null;
                    if (activeDialog != null) {
                        activeDialog.setVisible(true);
                        activeDialog.setLocked(false);
                        screenState = 16;
                        break;
                    }
                    screenState = 11;
                }
                break;
            }
            case 28: {
                // Only the digit key that matches menuBase is accepted. For example, menuBase 3
                // accepts only code 51, which is '3'. menuBase is then set to -1 so the prompt
                // cannot fire twice.
                if (48 + menuBase != keyCode) break;
                menuBase = -1;
                screenState = 11;
                setTab(3);
                switch (keyCode) {
                    // Digit keys map to fixed quick slots: '1' to slot 0, '3' to 1, '7' to 2, '9'
                    // to 3, '*' to 4 and '#' to 5. Each slot uses the same skill/item encoding as
                    // in state 11.
                    case 49: {
                        if (Player.equipSlots[0] > 0) {
                            GameCanvas.accessoryTypes[Player.equipSlots[0]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.equipSlots[0], GameCanvas.player.itemLevels[Player.equipSlots[0]], 0);
                            break;
                        }
                        if (Player.equipSlots[0] > -2) break;
                        selectedIndex = 0;
                        useItem(-(Player.equipSlots[0] + 2));
                        break;
                    }
                    case 51: {
                        if (Player.equipSlots[1] > 0) {
                            GameCanvas.accessoryTypes[Player.equipSlots[1]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.equipSlots[1], GameCanvas.player.itemLevels[Player.equipSlots[1]], 0);
                            break;
                        }
                        if (Player.equipSlots[1] > -2) break;
                        selectedIndex = 1;
                        useItem(-(Player.equipSlots[1] + 2));
                        break;
                    }
                    case 53: {
                        // Key '5' moves only on maps 0, 1 and 35.
                        if (GameCanvas.player.mapId != 0 && GameCanvas.player.mapId != 1 && GameCanvas.player.mapId != 35) break;
                        tryMove((byte)0);
                        break;
                    }
                    case 55: {
                        if (Player.equipSlots[2] > 0) {
                            GameCanvas.accessoryTypes[Player.equipSlots[2]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.equipSlots[2], GameCanvas.player.itemLevels[Player.equipSlots[2]], 0);
                            break;
                        }
                        if (Player.equipSlots[2] > -2) break;
                        selectedIndex = 2;
                        useItem(-(Player.equipSlots[2] + 2));
                        break;
                    }
                    case 42: {
                        if (Player.equipSlots[4] > 0) {
                            GameCanvas.accessoryTypes[Player.equipSlots[4]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.equipSlots[4], GameCanvas.player.itemLevels[Player.equipSlots[4]], 0);
                            break;
                        }
                        if (Player.equipSlots[4] > -2) break;
                        selectedIndex = 4;
                        useItem(-(Player.equipSlots[4] + 2));
                        break;
                    }
                    case 35: {
                        if (Player.equipSlots[5] > 0) {
                            GameCanvas.accessoryTypes[Player.equipSlots[5]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.equipSlots[5], GameCanvas.player.itemLevels[Player.equipSlots[5]], 0);
                            break;
                        }
                        if (Player.equipSlots[5] > -2) break;
                        selectedIndex = 5;
                        useItem(-(Player.equipSlots[5] + 2));
                        break;
                    }
                    case 57: {
                        if (Player.equipSlots[3] > 0) {
                            GameCanvas.accessoryTypes[Player.equipSlots[3]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.equipSlots[3], GameCanvas.player.itemLevels[Player.equipSlots[3]], 0);
                            break;
                        }
                        if (Player.equipSlots[3] > -2) break;
                        selectedIndex = 3;
                        useItem(-(Player.equipSlots[3] + 2));
                        break;
                    }
                }
                break;
            }
            case 38: {
                if (menuPanel != null) {
                    menuPanel.handleKey(keyCode);
                }
                switch (keyCode) {
                    case 7: 
                    case 11: {
                        menuPanel = null;
                        // Leaving the save list goes back to the main menu, state 104.
                        screenState = 104;
                        break;
                    }
                }
                break;
            }
            case 39: {
                gamePaused = false;
                // Resuming returns to the state that was paused. Music restarts only if the music
                // switch, flags[0], is on.
                screenState = previousState;
                if (flags[0] != 1) break;
                playMusic();
                break;
            }
            case 41: {
                helpMenu.handleKey(keyCode);
                if (keyCode == 7 || keyCode == 11) {
                    helpMenu = null;
                    // The menu is dropped before System.gc so that its images and strings can be
                    // reclaimed.
                    System.gc();
                    screenState = 104;
                    break;
                }
                break;
            }
            case 48: {
                bgmChoiceMenu.handleKey(keyCode);
                if (keyCode == 7 || keyCode == 11) {
                    if (bgmChoiceMenu == null) break;
                    bgmChoiceMenu = null;
                    System.gc();
                    screenState = 104;
                    bgmMenu.setLocked(false);
                    break;
                }
                break;
            }
            case 49: {
                bgmChoiceMenu.handleKey(keyCode);
                if (keyCode == 7 || keyCode == 11) {
                    if (bgmChoiceMenu == null) break;
                    bgmChoiceMenu = null;
                    System.gc();
                    screenState = 16;
                    currentDialog.setLocked(false);
                    break;
                }
                break;
            }
            case 50: {
                if (deleteMenu2 != null) {
                    deleteMenu2.handleKey(keyCode);
                    if (keyCode == 7 || keyCode == 11) {
                        deleteMenu2 = null;
                    }
                } else {
                    deleteConfirmMenu.handleKey(keyCode);
                    if (keyCode == 7 || keyCode == 11) {
                        deleteConfirmMenu = null;
                        // The delete prompt is stacked on the save list in state 38, so closing it
                        // unlocks menuPanel again.
                        screenState = 38;
                        menuPanel.setLocked(false);
                    }
                }
                break;
            }
            case 58: {
                if (keyCode != 7) break;
                saveSlotMenu = null;
                equipMenu.setLocked(false);
                screenState = 16;
                // The selection is synced after returning to state 16 so that the equip view
                // matches the cursor.
                syncSelection();
                break;
            }
            // These info screens drop their background image when closed. They return to an open
            // dialog in state 18 if there is one, otherwise to the help menu in state 41.
            case 97: 
            case 102: 
            case 59: 
            case 60: {
                if (keyCode != 7 && keyCode != 11) break;
                bgImage2 = null;
                endCredits();
                if (currentDialog != null) {
                    screenState = 18;
                    currentDialog.setLocked(false);
                    break;
                }
                screenState = 41;
                break;
            }
            case 64: {
                if (aboutMenu == null) break;
                aboutMenu.handleKey(keyCode);
                break;
            }
            case 65: {
                switch (keyCode) {
                    case 7: 
                    case 5: 
                    case 6: {
                        pendingMessage = null;
                        bagFullText = null;
                        screenState = previousState;
                        setTab(3);
                        break;
                    }
                }
                break;
            }
            case 66: {
                deathMenu.handleKey(keyCode);
                break;
            }
            case 67: {
                switch (keyCode) {
                    case 6: {
                        // A nonzero actionState revives the player here. The penalty is 30% of the
                        // gold, rounded down on the loss: 1000 becomes 700 and 99 becomes 70.
                        if (actionState != 0) {
                            deathMenu = null;
                            System.gc();
                            GameCanvas.player.hpRestored = GameCanvas.player.hpFull;
                            Player.gold -= Player.gold * 30 / 100;
                            GameCanvas.player.hp = 0;
                            GameCanvas.player.maxHp = 100;
                            GameCanvas.player.mp = 50;
                            // The script to reload is "/" + the value of variable "s" + ".s". For
                            // example, value 3 gives "/3.s".
                            String scriptPath = new StringBuffer().append("/").append(getVariable("s")).append(".s").toString();
                            dead = false;
                            charSelectMenu = null;
                            loadScriptFile(bgmPlayerA, scriptPath);
                            break;
                        }
                        // Choosing the other option needs at least one free slot in itemIds2, and
                        // it then saves to slot 2. When the box is full, the message is shown and
                        // the method returns, so the key-7 check below is never reached.
                        if (countFreeSlots(itemIds2) > 0) {
                            currentTask = 11;
                            updateTask();
                            this.saveSlot(2);
                            break;
                        }
                        addMessage("\u7269\u54c1\u7bb1\u5df2\u6ee1", 100, false);
                        return;
                    }
                    case 7: {
                        screenState = 66;
                        break;
                    }
                }
                if (keyCode == 7) {
                    screenState = 66;
                }
                break;
            }
            case 76: {
                helpMenu2.handleKey(keyCode);
                if (keyCode == 7) {
                    helpMenu2 = null;
                    screenState = 11;
                }
                break;
            }
            case 77: {
                switch (keyCode) {
                    case 7: {
                        screenState = 76;
                        break;
                    }
                }
                break;
            }
            case 78: {
                if (backMenu != null) {
                    backMenu.handleKey(keyCode);
                }
                if (keyCode != 7) break;
                backMenu = null;
                if (currentDialog != null) {
                    screenState = 18;
                    currentDialog.setLocked(false);
                    break;
                }
                screenState = 11;
                break;
            }
            case 79: {
                switch (keyCode) {
                    case 6: {
                        updateTask();
                        this.saveSlot(2);
                        break;
                    }
                    case 7: {
                        // Backing out with task 5 does not return to the previous screen. It shows
                        // the long message, sets introPending and drops straight into play.
                        if (currentTask == 5) {
                            addMessage("\u60a8\u6ca1\u6709\u6ce8\u518c\uff0c\u4e0d\u80fd\u7ee7\u7eed\u8fdb\u884c\u6e38\u620f\uff0c\u5982\u679c\u60a8\u60f3\u7ee7\u7eed\u6e38\u620f\uff0c\u8bf7\u5728\u8bfb\u53d6\u5b58\u6863\u4e2d\u9009\u62e9\u81ea\u52a8\u5b58\u6863\uff0c\u518d\u6b21\u6ce8\u518c\u3002",
                                    1000, false);
                            introPending = true;
                            screenState = 11;
                            break;
                        }
                        if (backMenu != null) {
                            screenState = 78;
                        } else {
                            screenState = 11;
                        }
                        handleBack();
                        break;
                    }
                }
                break;
            }
            case 80: {
                currentMenu.handleKey(keyCode);
                if (keyCode == 7) {
                    currentMenu = null;
                    screenState = 79;
                    handleBack();
                }
                break;
            }
            case 83: {
                soundMenu.handleKey(keyCode);
                break;
            }
            case 92: {
                if (charSelectMenu != null) {
                    charSelectMenu.handleKey(keyCode);
                    switch (keyCode) {
                        case 7: {
                            charSelectMenu = null;
                            screenState = 67;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 90: {
                switch (keyCode) {
                    case 7: {
                        screenState = previousState;
                        if (cursor != null) {
                            selectSkill(itemIds[cursor.getSelected()], (byte)1, 1, 0);
                        }
                        refreshMenu();
                        break;
                    }
                }
                break;
            }
            case 93: {
                dropMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 7: {
                        dropMenu = null;
                        screenState = 11;
                        break;
                    }
                }
                break;
            }
            case 94: {
                if (mainPanel != null) {
                    mainPanel.handleKey(keyCode);
                }
                switch (keyCode) {
                    case 7: {
                        mainPanel = null;
                        screenState = previousState;
                        handleBack();
                        break;
                    }
                }
                break;
            }
            case 95: {
                switch (keyCode) {
                    case 7: {
                        screenState = previousState;
                        break;
                    }
                }
                break;
            }
            case 96: {
                bankMenu.handleKey(keyCode);
                if (keyCode == 7) {
                    bankMenu = null;
                    screenState = previousState;
                    break;
                }
                break;
            }
            case 104: {
                if (bgmMenu == null) break;
                if (canvasBuffer == null) break;
                bgmMenu.handleKey(keyCode);
                // loadStep follows the menu cursor, so the entry numbers below are positions in
                // the list built by state 101.
                loadStep = bgmMenu.getSelected();
                switch (keyCode) {
                    case 6: 
                    case 5: 
                    case 53: {
                        // New game (0) and load game (1) are refused on an emulator, but only once
                        // hasAdvanced is set.
                        if ((loadStep == 0 || loadStep == 1) && isEmulator() && hasAdvanced) {
                            addMessage("\u6a21\u62df\u5668\u65e0\u6cd5\u6e38\u620f", 500, false);
                            return;
                        }
                        switch (loadStep) {
                            case 0: {
                                hasPlayed = false;
                                attackLocked = false;
                                resetState();
                                break;
                            }
                            case 1: {
                                loadSaveList();
                                screenState = 38;
                                break;
                            }
                            case 2: {
                                helpMenu = new Menu(null, helpMenuItems, 0, 0, helpMenuItems.length, 1, 0, 0, 0);
                                helpMenu.layout();
                                helpMenu.reset();
                                helpMenu.setLocked(false);
                                helpMenu.setVisible(true);
                                screenState = 41;
                                break;
                            }
                            case 3: {
                                // With ChatState enabled, a sixth entry is inserted at index 3.
                                // Index 3 then opens ChatState.link, settings move to 4 and exit
                                // moves to 5.
                                if (ChatState.enabled) {
                                    Tradition.INSTANCE.gotoURL(ChatState.link);
                                    break;
                                }
                                int length = bgmMenuItems.length;
                                String[] items = new String[length];
                                for (int i = 0; i < length; ++i) {
                                    items[i] = bgmMenuItems[i];
                                }
                                bgmChoiceMenu = new Menu(null, items, 0, 0, length, 1, 0, 0, 0);
                                // Shifted by menuOffset so that the settings list sits below the
                                // main menu instead of over it.
                                bgmChoiceMenu.top += menuOffset;
                                bgmChoiceMenu.layout();
                                bgmChoiceMenu.reset();
                                bgmChoiceMenu.setLocked(false);
                                bgmChoiceMenu.setVisible(true);
                                screenState = 48;
                                break;
                            }
                            case 4: {
                                if (ChatState.enabled) {
                                    int length = bgmMenuItems.length;
                                    String[] items = new String[length];
                                    for (int i = 0; i < length; ++i) {
                                        items[i] = bgmMenuItems[i];
                                    }
                                    bgmChoiceMenu = new Menu(null, items, 0, 0, length, 1, 0, 0, 0);
                                    bgmChoiceMenu.top += menuOffset;
                                    bgmChoiceMenu.layout();
                                    bgmChoiceMenu.reset();
                                    bgmChoiceMenu.setLocked(false);
                                    bgmChoiceMenu.setVisible(true);
                                    screenState = 48;
                                    break;
                                }
                                quitGame();
                                break;
                            }
                            case 5: {
                                // Only reachable when ChatState adds the sixth entry. This path
                                // returns at once, so no other state change runs.
                                screenState = 105;
                                return;
                            }
                        }
                        break;
                    }
                    case 7: 
                    case 11: {
                        // Backing out of the main menu shows the scrolling text page again from
                        // the top.
                        screenState = 101;
                        listView.reset();
                        listView.scrollTo(0);
                    }
                }
                break;
            }
            case 101: {
                if (listView == null) break;
                if (listView.page == null) break;
                // In mode 0 the menu waits until the last line of the page has been shown.
                if (listView.mode == 0 && listView.lineIndex < listView.page.lines.length - 1) break;
                int rows = 3;
                // The menu sits in the right quarter of the screen. A width of 240 puts its left
                // edge at 180.
                int menuLeft = screenWidth - screenWidth / 4;
                String[] items = mainMenuItems;
                if (ChatState.enabled) {
                    // The extra entry goes in before the settings and exit items.
                    items = new String[mainMenuItems.length + 1];
                    for (int i = 0; i < mainMenuItems.length; ++i) {
                        items[i] = mainMenuItems[i];
                    }
                    // With 6 entries the writes land on index 3 (ChatState.label), 4 (settings)
                    // and 5 (exit). The copied settings item at 3 is overwritten. State 104 relies
                    // on this order.
                    items[items.length - 3] = ChatState.label;
                    items[items.length - 2] = mainMenuItems[mainMenuItems.length - 2];
                    items[items.length - 1] = mainMenuItems[mainMenuItems.length - 1];
                }
                // Only 3 rows are visible at a time, so the 5 or 6 entries scroll.
                bgmMenu = new Menu(null, items, 0, 0, rows, 1, 60, 0, 3);
                bgmMenu.bordered = false;
                bgmMenu.reset();
                bgmMenu.layout();
                bgmMenu.left = menuLeft;
                bgmMenu.boxWidth = 150;
                screenState = 104;
                if (listView == null) break;
                // Switches the page to mode 1 and rewinds it, so going back from the menu does not
                // wait again.
                listView.mode = 1;
                listView.lineIndex = 0;
                listView.offset = 0;
                break;
            }
            case 105: {
                // Key 6 opens the portal link and then quits. Key 7 just quits.
                if (keyCode == 6) {
                    Tradition.INSTANCE.gotoURL("http://portal.example/?rgoo=11");
                    quitGame();
                }
                if (keyCode != 7) break;
                quitGame();
                break;
            }
            case 106: {
                if (actionMenu2 != null) {
                    actionMenu2.handleKey(keyCode);
                    if (keyCode == 7) {
                        actionMenu2 = null;
                        cursor.setLocked(false);
                    }
                } else {
                    cursor.handleKey(keyCode);
                    idleTicks2 = 0;
                    // Every key previews the highlighted entry and restarts the idle count.
                    // priceMode 0 previews from itemIds with flag 1; any other mode uses itemIds2
                    // and bagFlags at the same index.
                    if (priceMode == 0) {
                        selectSkill(itemIds[cursor.getSelected()], (byte)1, 1, 0);
                    } else {
                        selectSkill(itemIds2[cursor.getSelected()], bagFlags[cursor.getSelected()], 1, 0);
                    }
                    if (keyCode == 7) {
                        cursor = null;
                        // itemIds is cleared when the list closes, so it must be filled again
                        // before the list is next opened.
                        itemIds = null;
                        screenState = 11;
                    }
                }
                break;
            }
            case 107: {
                if (actionMenu == null) break;
                actionMenu.handleKey(keyCode);
                if (keyCode != 7) break;
                actionMenu = null;
                releaseMenuImage();
                screenState = 11;
                break;
            }
            case 108: {
                if (confirmPanel2 == null) break;
                confirmPanel2.handleKey(keyCode);
                if (keyCode != 7) break;
                confirmPanel2 = null;
                screenState = previousState;
                break;
            }
            case 109: {
                deleteMenu.handleKey(keyCode);
                switch (keyCode) {
                    case 7: {
                        deleteMenu = null;
                        screenState = 67;
                        break;
                    }
                }
                break;
            }
            case 114: {
                if (exitMenu == null) break;
                exitMenu.handleKey(keyCode);
                break;
            }
            case 113: 
            case 112: {
                if (keyCode == 7 || keyCode == 11) {
                    // Return to the screen that opened the volume panel: 112 goes back to 49 and
                    // 113 to 48. The level is saved on the way out.
                    screenState = screenState == 112 ? (byte)49 : 48;
                    saveOptions();
                }
                // Volume up or down, then restart the music at the new level.
                if (keyCode == 4 || keyCode == 54) {
                    // Post-increment, then clamp: an old value below 8 keeps the raised level, and
                    // 8 or more pins it to 8. For example, 7 becomes 8 and 8 stays 8. The volume
                    // sent to the player is level * 12, so it ranges from 0 to 96.
                    flags[4] = (byte)(flags[4]++ >= 8 ? 8 : flags[4]);
                    // Any audible level turns the music switch on, even if the player had turned
                    // it off.
                    if (flags[4] * 12 > 0) {
                        flags[0] = 1;
                    }
                    // With no current track, "/3.mid" is the one used.
                    if (currentMidi == null) {
                        player2.load("/3.mid", "audio/midi");
                    } else {
                        player2.load(currentMidi, "audio/midi");
                    }
                    if (player2 != null) {
                        player2.setVolume(flags[4] * 12);
                        player2.prepare();
                        player2.play();
                    }
                }
                if (keyCode != 3 && keyCode != 52) break;
                // Mirror of the volume-up step, clamped at 0. For example, 3 becomes 2, and 0
                // stays 0 with the volume muted.
                flags[4] = (byte)(flags[4]-- <= 0 ? 0 : flags[4]);
                if (flags[4] * 12 > 0) {
                    flags[0] = 1;
                }
                if (currentMidi == null) {
                    player2.load("/3.mid", "audio/midi");
                } else {
                    player2.load(currentMidi, "audio/midi");
                }
                if (player2 != null) {
                    player2.setVolume(flags[4] * 12);
                    player2.prepare();
                    player2.play();
                }
                break;
            }
            case 84: {
                // This is the first sound prompt. Accepting turns music on at level 3, which is
                // volume 36; declining sets both the switch and the level to 0. Both paths load
                // the intro actors and move on to state 127.
                if (keyCode == 6 || keyCode == 5 || keyCode == 53) {
                    flags[0] = 1;
                    flags[4] = 3;
                    playMusic();
                    loadIntroActors();
                    screenState = 127;
                }
                if (keyCode != 7) break;
                flags[0] = 0;
                flags[4] = 0;
                loadIntroActors();
                screenState = 127;
                break;
            }
            case 127: {
                // The intro ignores keys until flags[5] is 1. After that, only '0' (code 48) skips
                // it and loads the main resources.
                if (flags[5] != 1) break;
                if (keyCode != 48) break;
                releaseIntro();
                loadResources();
                screenState = 101;
                break;
            }
            case 98: {
                if (keyCode == 5 || keyCode == 53 || keyCode == 6) {
                    // The chosen slot is saved and remembered as currentSlot2. The dialog, shop
                    // and bag menus are then dropped so they are rebuilt from the saved state.
                    this.saveSlot(menuPanel.getSelected());
                    currentSlot2 = menuPanel.getSelected();
                    currentDialog = null;
                    activeDialog = null;
                    equipMenu = null;
                    dialogText2 = null;
                    shopMenu = null;
                    bagMenu = null;
                    bagPanel = null;
                    menuPanel = null;
                    screenState = 11;
                    addMessage("\u4fdd\u5b58\u5b8c\u6bd5!", 500, false);
                } else {
                    // The slot list has two entries, and up/down wrap between them by hand. Up at
                    // 0 goes to 1 and down at 1 goes to 0. The menu never sees those keys.
                    if (menuPanel.getSelected() == 1 && (keyCode == 2 || keyCode == 56)) {
                        menuPanel.setSelected(0);
                        return;
                    }
                    if (menuPanel.getSelected() == 0 && (keyCode == 1 || keyCode == 50)) {
                        menuPanel.setSelected(1);
                        return;
                    }
                    menuPanel.handleKey(keyCode);
                }
                // The confirm keys (5, 53, 6) are not 7 or 11, so this exit path runs only when
                // the list is cancelled. Cancelling goes back to the dialog in state 18.
                if (keyCode != 7 && keyCode != 11) break;
                menuPanel = null;
                screenState = 18;
                break;
            }
        }
    }
}
