package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game state in one class: it extends BaseCanvas and implements Runnable. Most fields
 * are static, so every instance shares them and they last as long as the class stays loaded.
 */
public class GameCanvas extends BaseCanvas implements Runnable
{
    public static boolean isRunning = false;
    public static String statusText;
    static String pendingText;
    static String hintText;
    static String altTitle;
    static String[] commandLabels;
    static String[] hintLabels;
    static int loadingCounter = 0;

    /**
     * Unlike the final arrays below, this field can be reassigned. final on the others fixes only
     * the reference, so their elements can still be overwritten.
     */
    static String[] mainMenuItems = {"新的游戏", "读取游戏", "帮助信息", "游戏设置", "退出游戏"};

    static final String[] onOffItems = {"开", "关"};

    static final String[] attributeNames2 = {"等级", "经验", "生命", "魔法", "攻击", "防御", "命中", "速度", "定身", "封魔", "缓慢", "混乱", "虚弱", "中毒", "失明", "技能点", "累计点"};

    static final String[] mainMenuLabels = {"返回游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单"};

    static final String[] helpMenuItems = {"故事简介", "游戏帮助", "游戏关于"};

    static final String[] bgmMenuItems = {"  背景音乐"};

    static final String[] startMenuItems = {"进入游戏", "删除角色"};

    static final String[] itemMenuLabels = {"使用", "查看", "卖出", "取消"};

    static final String[] appraiseMenuItems = {"鉴定", "卖出", "取消"};

    public boolean dirty = false;

    static final String[] itemMenuItems = {"使用", "热键", "查看", "卖出", "取消"};

    static final String[] confirmLabels = {"鉴定", "取消"};

    static final String[] unequipItems = {"卸下", "查看", "取消"};

    static final String[] buyMenuItems = {"购买", "查看", "取消"};

    static final String[] buyViewCancel2 = {"购买", "查看", "取消"};

    static final String[] buyMenuItems2 = {"买入", "查看", "取消"};

    static final String[] sellItems = {"卖出", "查看", "取消"};

    static final String[] difficultyLabels = {"简单", "中等", "高级", "噩梦"};

    String[] hotkeyLabels = {"1键", "3键", "7键", "9键", "*键", "#键"};

    static final String[] questTypes = {"主线任务", "支线任务"};

    /**
     * Index 0 is "否" here but "是" in yesNoItems. A selection index must be read against the array
     * it came from.
     */
    static final String[] yesNoOptions = {"否", "是"};

    static final String[] yesNoItems = {"是", "否"};

    static int[] bestScores;

    static String[] dialogTexts;

    static final String[] upgradeLabels = {"可以升级", "最高级别", "暂时不能升级"};

    /**
     * The trailing comma adds no element, so this array has 11 entries while itemStatLabels has
     * 12. Indexes 0 to 10 line up, and index 0 is empty in both.
     */
    static final String[] itemStatPlusLabels = {"", "等级：", "价格：", "体力+", "真气+", "攻击+", "防御+", "闪避+", "暴击+", "移动速度+", "特殊效果：",};

    static final String[] itemStatLabels = {"", "等级：", "价格：", "体力：", "真气：", "攻击：", "防御：", "闪避：", "暴击：", "移动速度：", "特殊效果：", ""};

    /**
     * These eight entries follow the order of indexes 3 to 10 in itemStatPlusLabels, so index i
     * here matches index i + 3 there.
     */
    static final String[] attributeNames = {"体力+", "真气+", "攻击+", "防御+", "闪避+", "暴击+", "移动速度+", "特殊效果+"};

    static final String[] skillRequirementLabels = {"要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "恢复生命", "恢复魔法", "恢复体力", "恢复所有"};

    static short[] itemIds;

    static short[] recipeIds;

    /**
     * Five entries, 0 to 4, the same count as basePrices and damageScales. difficultyLabels has
     * four.
     */
    static final byte[] levelIndices = {0, 1, 2, 3, 4};

    int frameCounter2;

    static boolean bgmEnabled;

    public static byte screenState;

    public static byte previousState;

    Menu actionMenu;

    Menu currentMenu;

    public static boolean isMusicOn;

    public static boolean adsEnabled;

    public static boolean soundEnabled;

    public static boolean canMove;

    public static boolean paused2;

    public static boolean debugMode;

    public static boolean debugMode2;

    public static boolean isGameOver;

    /**
     * This is the decimal form of 0xDCA80C. Split as 0xRRGGBB, that is red 0xDC, green 0xA8 and
     * blue 0x0C.
     */
    static int backgroundColor = 14460940;

    public Thread gameThread;

    public static int frameCounter3;

    public static ResourceLoader bgmPlayerA;

    public static ResourceLoader resourceLoader;

    public static ResourceLoader auPak;

    static Image titleImage;

    static Image frameImage2;

    static Image mapImage;

    static Image[] panelImages;

    static Image[] itemIconImages;

    static Image[] iconImages;

    static Image cursorImage2;

    static Image frameImage3;

    static Image bgImage2;

    static Image logoImage;

    static Image backgroundImage3;

    static Image backgroundImage4;

    static Image backgroundImage5;

    static Image frameImage4;

    static Image manaBarImage;

    public Image[] frameImages;

    public byte[] dirCodes =
            {1, 20, 4, 21, 2, 18, 3, 19};

    public Image emptyImage;

    public static Image[] frameImages2;

    public static Image[] uiIconImages;

    public static Image[] attributeIcons;

    public static Image[] effectImages;

    public static Image[] cornerImages;

    public static Scroller backgroundSprite;

    /**
     * Only the outer array of two rows is created here; tileImages[0] and tileImages[1] stay null
     * until assigned.
     */
    public static Image[][] tileImages = new Image[2][];

    public static Image hudImage;

    public static Image dialogImage;

    public static Image arrowImage5;

    public static Image menuImage;

    public static Image headerImage2;

    public static Image sayIcon;

    public static Image digitImage;

    public static Image backgroundImage6;

    public static Image dialogImage2;

    public static Image iconImage;

    public static Image boldDigits;

    public static Image redDigits;

    public static Image buttonImage;

    public static Image arrowImage;

    public static Image frameImage;

    public static Image coinImage;

    public static Image barImage;

    public static Image backgroundImage;

    public static Image arrowImage2;

    public static Image cursorImage;

    public static Image bannerImage;

    static Image cornerImage;

    static Image bannerImage2;

    static Image backgroundImage2;

    static Image arrowImage3;

    static Image arrowImage4;

    static Image energyDigits;

    static Image atkLabelImage;

    static int flashFrame = 0;

    static boolean flashActive = false;

    int loadStep;

    int animFrame;

    public static byte[] flags = new byte[10];

    public static int checksumSeed = -2049535478;

    byte[] mapData;

    public static byte[] mapData2;

    public static byte backKeyCode = 0x1b;

    Image[] mapTiles;

    public static Player player;

    static Vector scriptLines;

    static Vector eventObjects;

    static Vector dropObjects;

    /**
     * These three Vectors exist from class load, while scriptLines, eventObjects and dropObjects
     * above stay null until assigned. Each Vector method is synchronized on its own, but a
     * sequence such as reading size() and then an element is not atomic.
     */
    public static Vector sprites = new Vector();

    static Vector damageTexts = new Vector();

    static Vector activeObjects = new Vector();

    byte spriteMode = 2;

    public static int cameraX;

    public static int cameraY;

    String previousMap;

    String[] dirNames;

    int[] indexBuffer;

    static int mapCols;

    static int mapRows;

    static int tileWidth;

    static int tileHeight;

    static int viewCols;

    static int viewHalfH;

    /**
     * A byte holds at most 127, which is more than the 40 slots the caches are created with.
     */
    static byte cachedImageCount;

    /**
     * This field is not final, so assigning it later changes only the value read afterwards, not
     * the arrays already built from it.
     */
    static byte maxImageSlots = 40;

    /**
     * Static fields initialize in textual order, so maxImageSlots must stay declared above these
     * four arrays. If it were moved below them it would still read 0 here, and every cache array
     * would have length 0. Changing maxImageSlots later does not resize these arrays.
     */
    static String[] cachedImageKeys = new String[maxImageSlots];

    static Image[] cachedImages = new Image[maxImageSlots];

    static String[] cachedAltImageKeys = new String[maxImageSlots];

    static Image[] cachedAltImages = new Image[maxImageSlots];

    public static int selectedIndex3;

    int hitId;

    int cursorTile;

    public boolean blocked;

    public boolean touching;

    int readPos;

    public static int frameCounter4;

    public static int phase;

    String musicSetting = null;

    static int currentStage;

    public static int deathCount;

    int lastHoverCell;

    String heroName;

    /**
     * new String(" ") makes a distinct object, so it equals " " but is not == to the literal.
     */
    String dialogText3 = new String(" ");

    static int eventCount;

    boolean isLoaded;

    boolean hasPlayed;

    int startLevel;

    int savedCameraX;

    int savedCameraY;

    int savedMode;

    int savedFlag;

    int savedExp;

    int cursorX;

    byte savedDifficulty;
    int cursorRow = 5;

    /**
     * Instance initializers also run top to bottom, so cursorRow must come before these arrays.
     * Both arrays get length 5 from its starting value, and later changes to cursorRow do not
     * change their lengths.
     */
    int[] stepCounts = new int[cursorRow];

    int[] rowHeights = new int[cursorRow];

    int backgroundId;

    public static Item[] itemTypes;

    public static Buff[] effects;

    public static Skill[] accessoryTypes;

    public static EquipTemplate[] equipTemplates;

    public static BuffTemplate[] buffTemplates;

    /**
     * Ten entries here; itemCaps below has 24.
     */
    static byte[] skillLevelCaps =
            {1, 2, 2, 2, 1, 2, 2, 2, 1, 1};

    static byte[] itemCaps =
            {1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    static byte[] boxData;

    static Image[] enemyImages;

    static Image[] equipLevelBg;

    static Image[] itemImages;

    static String[] buyNames;

    static String[] buyDescriptions;

    static String defaultPlayerName = "小宝";

    boolean pendingRefresh;

    public static boolean finished;

    boolean needsRedraw = true;

    boolean isShaking = false;

    int animTick = 0;

    String startCommand = " ";

    String startScript = " ";

    int lastKeyA;

    int lastKeyB;

    int lastKeyC = -1;

    String lineText = "";

    int shakeTimer;

    boolean wasShaking;

    int idleTicks;

    static Vector pendingMessages = new Vector();

    public static boolean autoAttack;

    static int pageIndex;

    static int keyTimer;

    static int rowCount = 0;

    static int counter = 0;

    static short[] itemIds2;

    static short[] bagItemCounts;

    static short[] petSlots;

    static int currentSlot;

    static int[] basePrices = {100, 100, 90, 80, 70};

    static short[] shopItemIds;

    static byte[] itemCounts2;

    static byte[] bagFlags;

    static byte itemSlotCount = 5;

    /**
     * The same ordering rule applies here: itemSlotCount is 5 only because it is declared first,
     * which gives itemSlots and bagCounts five entries each.
     */
    static short[] itemSlots = new short[itemSlotCount];

    static byte[] bagCounts = new byte[itemSlotCount];

    public static String playerName = "player";

    Menu activeDialog;

    Menu currentDialog;

    Menu battleScene;

    Menu actionMenu2;

    MenuLayout scrollBar;

    Menu confirmMenu;

    Menu confirmPanel;

    Menu bagMenu;

    Menu armorPanel;

    MenuLayout armorBar;

    MenuLayout weaponBar;

    Menu bagPanel;

    Menu cursor;

    MenuLayout infoPanel;

    Menu shopMenu;

    Menu menuPanel;

    Menu helpMenu;

    Menu helpMenu2;

    Menu bgmMenu;

    Menu bgmChoiceMenu;

    Menu deleteConfirmMenu;

    Menu chatPanel;

    Menu saveSlotMenu;

    Menu aboutMenu;

    Menu soundMenu;

    Menu lastMenu;

    Menu confirmPanel2;

    Menu exitMenu;

    int menuX;

    int menuY;

    static String pendingMessage;

    static String bagFullText;

    boolean running = true;

    String messageText;

    private static int lineIndex2;

    public int cursorX2;

    public static int gameState;

    String currentScript;

    int animTick2;

    static String gameTextKey = "Tra_game";

    static String saveStoreName = "Tra_seting";

    static String screenTextKey = "Tra_screen";

    static String charStoreName = "Tra_role";

    static String statsStoreName = "Tra_time";

    public boolean dirty2 = true;
    boolean loading;

    public int currentLevel;

    public int lastTop;

    public int selectedIndex2 = 0;

    public static int turnCount;

    public Menu equipMenu;

    /**
     * Three entries, all starting at -1 instead of the default 0.
     */
    public static byte[]equipIds ={-1, -1, -1};

    public Menu inviteCardMenu;

    static boolean isFirstRun2 = false;

    static int bestScore;

    static boolean isAutoSave = false;

    static int eventCounter;

    static byte tradeState;

    static int saveVersion;

    static int currentSlot2;

    GameMap alertBox;

    static Image leftButtonIcon;

    static Image rightButtonIcon;

    static boolean hasSaved;

    static boolean showWarning;

    public static boolean paused;

    static boolean fadeOut;

    static int transitionType;

    public static boolean hasBonus;

    public static boolean isFirstRun = true;

    public static boolean showHints;

    public static boolean isNight;

    public static boolean eventDone;

    public static boolean isCheatOn;

    public static boolean isLocked;

    public static int maxLevel = 50;

    boolean inShop;

    Scroller menuSprite;

    private Scroller listView;

    public static int saveMode = 0;

    static int stepCount;

    String currentMidi;

    static String packPath;

    public Scroller startCartoon = null;

    public Player activeCharacter;

    public Player afSprite;

    public Player zzSprite;

    public Scroller efActor;

    public Scroller efHitActor;

    public int direction;
    public int sprite17X;
    public int zzX;
    public int shakeCount;
    public int shakeAmount2;
    public int efFrame;
    public int introTick = 0;

    public boolean inputEnabled = true;

    public static boolean scrollLocked = false;

    public static int bannerTicks = -1;

    static int lastDamage;

    static int lastAdjust;

    static int lastBonus;

    static int lastCrit;

    static int cursorPos;

    static String damageText;

    int cooldownTicks = 0;

    boolean uiVisible = true;

    static boolean eventsEnabled = true;

    public static int countdown = 50;

    static int currentSceneId;

    static String[] skillInfoLabels;

    static String cachedText;

    boolean hasError = false;

    boolean hasQuit = false;

    static int recordVersion;

    static long startTime;

    static long elapsedTime;

    static long[] playTimes = new long[3];

    public static short[] damageScales =
            {50, 75, 125, 150, 175};

    Menu charSelectMenu;

    Menu deleteMenu;

    private byte actionState;

    private boolean actionBusy;

    private int bossCooldown;

    static byte roleCount;

    /**
     * Both this array and monsterTemplates hold 40 slots, and roleCount is a byte, which can reach
     * 127.
     */
    static String[] roleKeys = new String[40];

    static AnimData[] monsterTemplates = new AnimData[40];

    int[][] gridOffsets;

    int[][] overlayLayer;

    int[][] tileCosts;

    short[] tileIds;

    static byte lastDirection;

    public static int comboTicks;

    String[] storyLines = null;

    Scroller guide;

    Menu dropMenu;

    public static int hitTicks;

    Menu deleteMenu2;

    public static boolean keyReady;

    public static int eventTimer;

    int lootTicks = 0;

    String bannerText = null;

    public static boolean inBattle;

    private int lastRawKey = -1000;

    private boolean introPending;

    private int bonusCount;

    static int msgTimer;

    static int lastSkill;

    static int lastSkillResult;

    static int idleTicks2;

    static String errorMessage;

    static String[] tooltipLines;

    static Vector lines = new Vector();

    static boolean statChangeShown;

    static int dialogY;

    static int maxLineWidth;

    static boolean isHighlighted;

    int choiceIndex;

    static Menu deathMenu;

    static String dialogText;

    static String dialogBody;

    static String[] deathOptions = {"原地复活", "取消"};

    public static Vector effectList = new Vector();

    public static InventoryStore inputHandler = new InventoryStore();

    public static Vector foregroundSprites = new Vector();

    static int hudState;

    static int skillSource;

    Menu statsMenu;

    static int pendingAction;

    static boolean dead;

    static boolean alertShown;

    static int alertTicks;

    int selectedIndex;

    private int maxScroll = 200;

    static String[] skillInfoLabels2 = {"攻击:", "消耗:", "附加:", "冷却:"};

    /**
     * Index 0 is "无". The order differs from the status names in attributeNames2 (index 8 onward),
     * so an index into one array is not an index into the other.
     */
    static String[] statusEffectNames = {
            "无", "定身", "中毒", "好怕怕", "混乱", "虚弱", "封魔", "失明"
    };
    public String tooltipTitle;
    public String footerText;
    public String subtitleText;
    private byte prevHudState;
    private int selectedBagIndex;
    static String[] dialogLines;
    int selectedId;
    String hoverLabel;
    int lineIndex;
    /**
     * This is a blank final: every constructor must assign lineHeight exactly once, or the class
     * will not compile.
     */
    final int lineHeight;
    int lineCount;

    static int frameCounter;

    static int nextTurnTick;

    static boolean isBusy = false;

    static int shakeAmount;

    private long lastFpsTime;

    private int fps;

    private int frameCount;

    public boolean eventTriggered;

    public static boolean autoSave = true;

    /**
     * Four rows of seven strings each: a row index must stay within 0 to 3 and a column index
     * within 0 to 6.
     */
    static String[][] dialogueLines =
            {
                    {"好无聊", "修炼中", "别惹我", "单挑啊", "嘿嘿嘿", "鄙视", "无视"},
                    {"必须的", "冲", "为什么", "纠结中", "上啊", "素质", "你有种"},
                    {"看招", "杀", "着家伙", "跟我斗", "看谁狠", "超重击", "必杀"},
                    {"够狠", "你等着", "你有种", "算你狠", "不行了", "移动中", "我闪"},
            };

    boolean[] enabledSlots;

    Menu hudMenu;

    int currentTask;

    public int charsShown;

    int scrollRow;

    int charsPerLine;

    boolean hasMoveQueued;

    public boolean isTextDone;

    int charsTotal;

    public boolean moveDirX;

    public boolean moveDirY;

    public boolean isDialogOpen;

    public boolean skipIntro;

    static int menuIndex;

    static Vector messageQueue = new Vector();

    static boolean soundOn = true;

    int moveStep;

    short[] tileStates;

    Menu dialogMenu;

    public boolean[] slotEnabled;

    private int columnGap;
    int pendingCount;

    static int[] charColors;

    static char[] bracketChars = {
            '{', '}', '#'
    };

    /**
     * Ten 0xRRGGBB values; the trailing comma adds no element. Entries 0 and 4 are equal, and so
     * are entries 7, 8 and 9.
     */
    static int[] colorPalette = {0xff6c00, 0x0cff00, 0xfff000, 0xf10bff, 0xff6c00, 0x222222, 0xff, 0xff0000, 0xff0000, 0xff0000,};

    int pivotX;
    int pivotY;

    private static String[] wrappedLines = null;

    byte[] slotLevels;

    int offsetX2;

    int offsetY2;

    int panelWidth;

    int panelHeight;

    String[] questLines;

    String[] skillLabels;

    String[] itemLabels;

    int[] itemCounts;

    static int[] hotkeyCodes =
            {46, 58, 18, 88, 75, 88, 23, 123, 70, 123};

    private Image headerImage;

    private Image footerImage;

    private int colorTop;

    private int colorMid;

    private int colorBottom;

    private int imageOffsetX;

    private int imageOffsetY;

    static int defaultMenuIndex;

    static boolean busy;

    static int arrowX;

    static int arrowY;

    static int savedCol;

    static int savedRow;

    static String textKey;
    static String wrappedSource = "";

    /**
     * A one-element array holding '0'.
     */
    static char[] textChars = "0".toCharArray();

    int batchSize;

    int dialogY2;
    int dialogW;
    int dialogH;
    int dialogAnim;

    int dialogStep;

    int dialogSpeed;

    int messageDuration;

    String[] dialogLines2;

    int attackTimer;

    int textPosY;

    int cooldown;

    int scrollPos;

    int scrollTick;

    int scrollRemain;

    int scrollSpeed;
    int scrollLimit;

    public int scrollOffset;

    public boolean isScrolling;

    int attackCooldown;

    int eventDirection;

    int attackCount;

    int attackLimit;

    static int activeUnitSlot;

    int mapViewX;

    int mapViewY;

    int mapViewZoom;

    int savedX;

    int savedY;

    int moveMode;

    int offsetX;

    int offsetY;

    static int messageType;

    static String fullMessage;

    static int lastMessageValue;

    String lastTextKey;

    private Scroller creditsScroller;

    private Image creditsImage;

    boolean isCreditsShown;
    private int[] creditsPixels;

    private String[] creditsLines;

    private int creditsY;

    public int[] fadeSteps;

    public byte fadeIndex;

    private int cursorIndex;

    Menu backMenu;

    private byte panelOpen;

    private int creditsScrollPos;
    private int creditsStartY;
    private int creditsEndY;

    private int creditsSpeed;

    private int creditsHeight;

    private int panelX;

    private int creditsIndex;

    public boolean attackLocked;

    static int priceMode;

    private int priceRate;

    private int saveIndex;

    static int bossTimer;

    static boolean bossActive;

    private boolean enemyAlert;

    private String alertText;

    public boolean locked;

    private byte[] savedEquips;

    public boolean hasPotion;

    String musicName;

    public static boolean isLoading;

    private int cameraOffset;

    public int menuBase;

    int menuOffset;

    String[] mapNames;

    public static boolean showHud = true;

    public boolean hasBlockingEvent;

    public Vector roleList;

    int[] xOffsets;
    int[] yOffsets;
    int[] barWidths;
    int[] barHeights;
    int wipeCounter;

    byte wipeStyle;

    boolean isAttacking;

    private boolean isFlashing;

    int extraScriptLines;

    public int listOffset;

    public int dialogX;

    public int dialogY3;

    /**
     * These two fields are static, so every GameCanvas shares one dialog size, while the dialogX
     * and dialogY3 positions belong to each instance.
     */
    public static int dialogWidth = 128;

    public static int dialogHeight = 128;
    public int contentX;

    public int contentY;

    public int scrollTrackLength;

    public int contentWidth;

    static int selectedOption;
    static String[] tabLabels;
    public static int fadeFrames = 0;

    int bgWidth;

    int bgHeight;

    int lastRight;

    int lastBottom;

    Graphics graphics;

    static Image bgImage;

    int loadCounter;

    Image canvasBuffer;

    private long hiddenSinceTime;

    private long nowTime;

    private boolean gamePaused;

    private boolean resumePending;

    private String[] tipLines;

    public static Vector activeEffects = new Vector();
    public static int cachedAltImageCount;

    private boolean hasAdvanced;

    private boolean autoSellFlag;

    private byte autoSellSlot;

    private static boolean godMode;

}
