package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import com.hakuna.midlet.Tradition;
/**
 * Canvas and game state in one class: it extends BaseCanvas and implements Runnable. Most fields
 * are static, so every instance shares them and they last as long as the class stays loaded.
 */
public class GameCanvas extends BaseCanvas implements Runnable
{
    // The one canvas, for the classes that call back into it (Player)
    public static GameCanvas instance;
    public static boolean isRunning = false;
    public static String statusText;
    static String storyText;
    static String helpText;
    static String altHelpText;
    static String[] helpTextLines;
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

    public boolean appraisalGiftGiven = false;

    static final String[] itemMenuItems = {"使用", "热键", "查看", "卖出", "取消"};

    static final String[] confirmLabels = {"鉴定", "取消"};

    static final String[] unequipItems = {"卸下", "查看", "取消"};

    static final String[] buyMenuItems = {"购买", "查看", "取消"};

    static final String[] storeBuyMenuItems = {"购买", "查看", "取消"};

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

    static int[] flagWords;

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
     * Five entries, 0 to 4, the same count as appraiseSuccessRates and damageScales. difficultyLabels has
     * four.
     */
    static final byte[] levelIndices = {0, 1, 2, 3, 4};

    int stageVarMirror;

    static boolean gameInProgress;

    public static byte screenState;

    public static byte previousState;

    Menu actionMenu;

    Menu currentMenu;

    public static boolean upHeld;

    public static boolean downHeld;

    public static boolean leftHeld;

    public static boolean rightHeld;

    public static boolean inputBlocked;

    public static boolean debugMode;

    public static boolean debugMode2;

    public static boolean isGameOver;

    /**
     * This is the decimal form of 0xDCA80C. Split as 0xRRGGBB, that is red 0xDC, green 0xA8 and
     * blue 0x0C.
     */
    static int backgroundColor = 14460940;

    public Thread gameThread;

    public static int frameDelayMs;

    public static ResourceLoader currentPak;

    public static ResourceLoader resourceLoader;

    public static ResourceLoader auPak;

    static Image splashImage;

    static Image frameImage2;

    static Image adImage;

    static Image[] panelImages;

    static Image[] menuRectImages;

    static Image[] loadingRectImages;

    static Image menuTopImage;

    static Image menuHeroHeadImage;

    static Image watermarkImage;

    static Image logoImage;

    static Image backgroundImage3;

    static Image backgroundImage4;

    static Image backgroundImage5;

    static Image menuItemBgImage;

    static Image uiIconSheet;

    public Image[] skillIcons;

    public byte[] slotSkillIds =
            {1, 20, 4, 21, 2, 18, 3, 19};

    public Image emptyImage;

    public static Image[] frameImages2;

    public static Image[] uiIconImages;

    public static Image[] attributeIcons;

    public static Image[] effectImages;

    public static Image[] cornerImages;

    public static Scroller backgroundSprite;

    /**
     * Only the outer array of two rows is created here; menuTabImages[0] and menuTabImages[1] stay null
     * until assigned.
     */
    public static Image[][] menuTabImages = new Image[2][];

    public static Image menuHandleImage;

    public static Image storyMapImage;

    public static Image storyMapArrow;

    public static Image menuImage;

    public static Image moneyIcon;

    public static Image sayIcon;

    public static Image digitImage;

    public static Image loadingMarkerImage;

    public static Image gameLogoImage;

    public static Image iconImage;

    public static Image boldDigits;

    public static Image redDigits;

    public static Image critDigits;

    public static Image damageDigits;

    public static Image attributeDigits;

    public static Image starPoundGlyphs;

    public static Image heroDamageDigits;

    public static Image scrollHandleImage;

    public static Image boxArrowImage;

    public static Image critCornerImage;

    public static Image levelDigits;

    static Image panelTileImage;

    static Image skillRectImage;

    static Image menuBackImage;

    static Image itemListBackImage;

    static Image heroHeadImage;

    static Image energyDigits;

    static Image hpDigits;

    static int moveCooldownFrame = 0;

    static boolean moveCooldownActive = false;

    int titleMenuIndex;

    int animFrame;

    public static byte[] flags = new byte[10];

    public static int checksumSeed = -2049535478;

    byte[] mapData;

    public static byte[] mapInfoData;

    public static byte backKeyCode = 0x1b;

    Image[] mapTiles;

    public static Player player;

    static Vector scriptLines;

    static Vector scriptVariables;

    static Vector dropObjects;

    /**
     * These three Vectors exist from class load, while scriptLines, scriptVariables and dropObjects
     * above stay null until assigned. Each Vector method is synchronized on its own, but a
     * sequence such as reading size() and then an element is not atomic.
     */
    public static Vector sprites = new Vector();

    static Vector damageTexts = new Vector();

    static Vector respawnQueue = new Vector();

    byte spriteMode = 2;

    public static int cameraX;

    public static int cameraY;

    String mapEntryScript;

    String[] cellScriptNames;

    int[] cellScriptPositions;

    static int mapCols;

    static int mapRows;

    static int tileWidth;

    static int tileHeight;

    static int viewCols;

    static int viewRows;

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

    public static int contactActorId;

    int hitId;

    int probeTile;

    public boolean blocked;

    public boolean touching;

    int readPos;

    public static int frameTick;

    public static int phase;

    String enteredScenePak = null;

    static int currentStage;

    public static int storyStage;

    int lastHoverCell;

    String scenePakPath;

    /**
     * new String(" ") makes a distinct object, so it equals " " but is not == to the literal.
     */
    String scenePakCopy = new String(" ");

    static int lastSpriteId;

    boolean isLoaded;

    boolean hasPlayed;

    int startLevel;

    int savedCameraX;

    int savedCameraY;

    int savedTileX;

    int savedTileY;

    int savedPosX;

    int savedPosY;

    byte savedDirection;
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

    public static Skill[] skillTypes;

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

    static Image[] itemIconFrames;

    static Image[] equipLevelBg;

    static Image[] skillShowImages;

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

    static short[] bagItemIds;

    static short[] unidentifiedItemIds;

    static short[] unidentifiedBagSlots;

    static int appraiseIndex;

    static int[] appraiseSuccessRates = {100, 100, 90, 80, 70};

    static short[] shopItemIds;

    static byte[] bagStackCounts;

    static byte[] bagFlags;

    static byte itemSlotCount = 5;

    /**
     * The same ordering rule applies here: itemSlotCount is 5 only because it is declared first,
     * which gives itemSlots and itemSlotFlags five entries each.
     */
    static short[] itemSlots = new short[itemSlotCount];

    static byte[] itemSlotFlags = new byte[itemSlotCount];

    public static String selectedSaveLabel = "player";

    Menu menuTabBar;

    Menu pauseMenu;

    Menu battleScene;

    Menu itemActionMenu;

    MenuLayout appraiseScrollBar;

    Menu appraiseConfirmMenu;

    Menu appraisePanel;

    Menu bagMenu;

    Menu storePanel;

    MenuLayout armorBar;

    MenuLayout weaponBar;

    Menu equippedPanel;

    Menu shopList;

    MenuLayout shopScrollBar;

    Menu shopMenu;

    Menu saveListMenu;

    Menu helpMenu;

    Menu helpMenu2;

    Menu titleMenu;

    Menu bgmChoiceMenu;

    Menu deleteConfirmMenu;

    Menu chatPanel;

    Menu saveSlotMenu;

    Menu confirmDialog;

    Menu soundMenu;

    Menu lastMenu;

    Menu hotkeyMenu;

    Menu upgradeDialog;

    int menuX;

    int menuY;

    static String pendingMessage;

    static String bagFullText;

    boolean running = true;

    String messageText;

    private static int scriptLineIndex;

    public int scriptBlockSize;

    public static int gameState;

    String currentScript;

    int gameTicks;

    static String saveStorePrefix = "Tra_game";

    static String settingsStoreName = "Tra_seting";

    static String screenTextKey = "Tra_screen";

    static String charStoreName = "Tra_role";

    static String statsStoreName = "Tra_time";

    public boolean mapDirty = true;
    boolean loading;

    public int leftColumn;

    public int lastTop;

    public int splashEndFrame = 0;

    public static int turnCount;

    public Menu skillMenu;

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

    static int activeSaveSlot;

    GameMap webPageView;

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

    public Player wcSprite;

    public Player afSprite;

    public Player zzSprite;

    public Scroller efActor;

    public Scroller efHitActor;

    public int wcX;
    public int afX;
    public int zzX;
    public int shakeCount;
    public int introShakeAmount;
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

    Menu deletePromptMenu;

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
    private int hotkeySkillId;
    static String[] dialogLines;
    int speakerId;
    String hoverLabel;
    int lineIndex;
    /**
     * This is a blank final: every constructor must assign lineHeight exactly once, or the class
     * will not compile.
     */
    final int lineHeight;
    int lineCount;

    static int quakeFrame;

    static int quakeLength;

    static boolean quakeActive = false;

    static int shakeAmount;

    private long lastFpsTime;

    private int fps;

    private int frameCount;

    public boolean eventTriggered;

    public static boolean enemySkillEnabled = true;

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

    static int hintIndex;

    static Vector messageQueue = new Vector();

    static boolean useMapBuffer = true;

    int moveStep;

    short[] tileStates;

    Menu dialogMenu;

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

    byte[] slotLevels = new byte[8];

    int offsetX2;

    int offsetY2;

    int panelWidth = screenWidth;

    int panelHeight = screenHeight;

    String[] questLines;

    String[] skillLabels;

    String[] itemLabels;

    int[] itemCounts;

    static int[] hotkeyCodes =
            {46, 58, 18, 88, 75, 88, 23, 123, 70, 123};

    private Image footerImage;

    private int colorTop;

    private int colorMid;

    private int colorBottom;

    private int leftHandleOffset;

    private int rightHandleOffset;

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

    int dialogLeft;

    int dialogCenterY;
    int dialogW;
    int dialogH;
    int dialogAnim;

    int dialogStep;

    int dialogSpeed;

    int messageDuration;

    String[] queuedMessageLines;

    int slideDivisor;

    int slideX;

    int cooldown;

    int scrollPos;

    int scrollTick;

    int scrollRemain;

    int scrollSpeed;
    int scrollLimit;

    public static int sayIconFrameX;

    public boolean isScrolling;

    int moveStartCount;

    int eventDirection;

    int eventStep;

    int eventLastStep;

    static int eventUnitId;

    int mapViewX;

    int mapViewY;

    int mapPanSpeed;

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

    public byte fadeIndex;

    private int cursorIndex;

    Menu backMenu;

    private byte wipeDirection;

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

    private int shopIndex;

    static int countdownTimer;

    static boolean countdownActive;

    private boolean enemyAlert;

    private String alertText;

    public boolean locked;

    private byte[] playerSkillIds = {1, 2, 3, 4, 18, 19, 20, 21};

    public boolean potionNoticeShown;

    String musicName;

    public static boolean isLoading;

    private int redBlinkFrames;

    public int expectedDigit;

    int menuOffset;

    String[] mapNames;

    public static boolean showHud = true;

    public boolean hasBlockingEvent;

    public Vector roleList = new Vector();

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

    public int optionDialogX;

    public int optionDialogY;

    /**
     * These two fields are static, so every GameCanvas shares one dialog size, while the optionDialogX
     * and optionDialogY positions belong to each instance.
     */
    public static int dialogWidth = 128;

    public static int dialogHeight = 128;
    public int contentX;

    public int contentY;

    public int scrollTrackLength;

    public int contentWidth;

    static int optionDialogType;
    static String[] tabLabels;
    public static int critFlashFrames = 0;

    int bgWidth;

    int bgHeight;

    int lastRight;

    int lastBottom;

    Graphics bgGraphics;

    static Image bgImage;

    int loadCounter;

    Image titleBackdrop;

    private long hiddenSinceTime;

    private long nowTime;

    private boolean gamePaused;

    private boolean resumePending;

    private String[] tipLines;

    public static Vector activeEffects = new Vector();
    public static int cachedAltImageCount;

    private boolean hasAdvanced;

    private boolean setBonusActive;

    private byte setBonusIndex;

    private static boolean godMode;

	int leftKeyCode;
	public int rightKeyCode;
	int OKKeyCode;
	public static int savedScreenHeight;
    final int slotCount = 3;
    private long lastTickTime = 0L;
    boolean[] arrowKeysHeld = new boolean[4];
    public int selectedItem = 0;
    int listCursor = 0;
    boolean menuOpen = false;
    public boolean dialogOpen = false;
    public boolean inputLocked = false;
    public boolean showStatus = true;
    int maxProgress = 100;
    short[] pathBuffer = new short[4];
    public boolean[] optionFlags = {false, false, false, true, true, false, false, true};
    private int blinkTicks = 0;
    int barWidth = 50;
    /**
     * These take screenWidth and screenHeight as they are when the canvas is constructed.
     */
    int centerX = screenWidth >> 1;
    int centerY = screenHeight >> 1;
    String[] floorNames = {"第六层","第五层","第四层","第三层","第二层","第一层"};
    String[] statLabels = {"体力：","真气：","攻击：","防御：","暴击：","闪避："};
    String[] equipSlotLabels = {"头：","手：","胸：","鞋：","饰："};
    int[] equipSlotOrder = {0, 1, 2, 3, 4};
    private int frameColor = 0x895000;
    private int fillColor = 0x0074a7;
    private int textColor = 0xffffff;
    int scrollY;
    int panelTop = 0;
    int panelBottom = screenHeight - (bottomBarHeight + 50);
    public int panelScroll = 0;
    public boolean overlayVisible = false;
    // 透明度从低到高的 ARGB 掩码
    public int[] alphaMasks = {369098752, 838860800, 1207959552, 1677721600, Integer.MIN_VALUE, -1778384896, -1358954496,
            -939524096, -520093696, -16777216};
    public byte alphaLevel = 0;
    public boolean fadingIn = false;
    private int delayTicks = 100;
    private int delayCounter = 0;
    public int targetIndex = -1;
    int targetCount = 0;
    byte pendingType = -1;
    boolean firstFrame = true;
    public int effectTick = 0;
    public int scaleX = 128;
    public int scaleY = 128;
    private boolean linesReady = false;

	public GameCanvas() {
		instance = this;
		lineHeight = 27;
		try {
			BitmapFont.loadFont("/font/font.dzk");//加载位图字库
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		ChatState.init();
		this.checkSaveRecords();
		try {
			RecordStore rs = RecordStore.openRecordStore(GameCanvas.settingsStoreName, true);
			if(rs.getNumRecords()>0){
				byte[] data = rs.getRecord(1);
				// flags is replaced by the stored record, so its length is whatever was saved, not
				// necessarily 10.
				flags = data;
			}else{
				// Defaults fill indices 0–8 and index 9 stays 0. The whole array becomes record 1,
				// which sp() later overwrites in place.
				flags[0]=0;//音乐(0,1)
				flags[1]=1;
				flags[2]=1;
				flags[3]=1;
				flags[4]=3;
				flags[5]=0;//是否已看过过场动画(0,1)
				
				flags[6]=0;
				flags[7]=0;
				flags[8]=0;
				rs.addRecord(flags, 0, flags.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		resourceLoader = new ResourceLoader("/co.pak",true);
		auPak = new ResourceLoader("/au.pak", true);
		if (skillIcons == null) {
	            skillIcons = splitImage(resourceLoader.loadImage("/mf.png"), 22, 18);
	    }
		if (emptyImage == null) {
	            emptyImage = resourceLoader.loadImage("/skillnull.png");
	    }
		if (sayIcon == null) {
	            sayIcon = resourceLoader.loadImage("/sayIcon.png");
	    }
		if (menuRectImages == null) {
            menuRectImages = new Image[3];
            for (int i = 0; i < menuRectImages.length; i++) {
            	menuRectImages[i] = resourceLoader.loadImage("/menurect" + i + ".png");
            }
        }
        if (scrollHandleImage == null) {
        	scrollHandleImage = resourceLoader.loadImage("/scollhandle.png");
        }
        if (boxArrowImage == null) {
        	boxArrowImage = resourceLoader.loadImage("/infoname.png");
        }
        if (panelImages == null) {
            panelImages = new Image[4];
            for (int i = 0; i < panelImages.length; i++) {
            	panelImages[i] = resourceLoader.loadImage("/rect" + i + ".png");
            }
        }
        if (loadingRectImages == null) {
            loadingRectImages = splitImage(resourceLoader.loadImage("/loadingrect.png"), 9, 8);
        }
        if (panelTileImage == null) {
        	panelTileImage = resourceLoader.loadImage("/backRect.png");
        }
        if (itemListBackImage == null) {
        	itemListBackImage = resourceLoader.loadImage("/equitback.png");
        }
        if (menuBackImage == null) {
        	menuBackImage = resourceLoader.loadImage("/menubackrect.png");
        }
        try{
        	if(leftButtonIcon == null){
        		leftButtonIcon = Image.createImage("/bL.png");
        	}
        	if(rightButtonIcon == null){
        		rightButtonIcon = Image.createImage("/bR.png");
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
		// /a1.das holds three cells: the story, the help text and the help text for channel "80".
		String[] mapScript = new String[3];
		parseTextColumns("/a1.das", mapScript, null, null, null, null);
		storyText = mapScript[0];
		helpText = mapScript[1];
		altHelpText = mapScript[2];
	
		deviceModels = new String[15];
		parseTextColumns("/dev.das",deviceModels, null, null, null, null);
		for (int i = 0; i < deviceModels.length; i++) {
			if (deviceModel.equals(deviceModels[i])) {
				// smallScreenDevice is set only for a listed model that also has a 176×208 screen.
				if(screenWidth==176 && screenHeight==208){
					smallScreenDevice = true;
				}
			}
		}
		// Model "80" wraps altHelpText instead of helpText, both at width 500.
		if(deviceModel.equals("80")){
			helpTextLines = wrapText(altHelpText, 500);
		}else{
			helpTextLines = wrapText(helpText, 500);
		}
		savedScreenHeight = screenHeight;
		frameDelayMs = 80;
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		if(appVersion.endsWith("0.9"))saveMode = 1;
		// The thread is already running when this path loads resources. Otherwise screenState
		// becomes 100 and frameDelayMs stays at 80.
		if(saveMode!=0){
			frameDelayMs = 5;
			loadResources();
			resetState();
		}else{
			screenState = 100;
		}
			
	}
	
	public static void drawSayIcon(Graphics g,int x,int y){
		g.setClip(x,y,16,15);
		// The icon advances one 16-px cell on every third value of frameTick and wraps at 64,
		// cycling through offsets 0, 16, 32 and 48. The clip shows a single 16×15 cell.
		if(frameTick%3==0)sayIconFrameX+=16;
		if(sayIconFrameX>=64)sayIconFrameX = 0;
		g.drawImage(sayIcon, x-sayIconFrameX, y, 0);
		// The clip is restored to the full screen so later drawing is not confined to the icon
		// cell.
		g.setClip(0,0,screenWidth,screenHeight);
	}
	
    public void setOption1(boolean sk){
    	if(sk)flags[1]=1;else flags[1]=0;
    	saveFlags();
	}
	public void setOption2(boolean sk){
		if(sk)flags[2]=1;else flags[2]=0;
		saveFlags();
	}
	
	public void setTrackTargetHp(boolean sk){
		if(sk)flags[3]=1;else flags[3]=0;
		saveFlags();
	}
	
	private void saveFlags(){
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(settingsStoreName, true);
			// Record 1 is created by the constructor; setRecord relies on it existing.
			rs.setRecord(1, flags, 0, flags.length);//更新
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only in screenState 11 with flags[6] set is the "isZhuce" stat also written.
		if(screenState == 11 && flags[6]==1){
			setStat("isZhuce", 1);
		}
	}
	
    public void updateCharRecord(String recordInfo,String compareStr){
    	try {
    		RecordStore rs =  RecordStore.openRecordStore(charStoreName, true);
    		if(rs.getNumRecords()>0){
    			int myLen = rs.getNumRecords();
        		// Every record is decoded before any is rewritten. Record ids are taken to run
        		// 1..n.
        		String sk[] = new String[myLen];
        		for (int i = 0; i < sk.length; i++) {
        			byte[] data = rs.getRecord(i+1);
    				ByteArrayInputStream bais = new ByteArrayInputStream(data);
    				DataInputStream dis = new DataInputStream(bais); 
    				sk[i] = dis.readUTF();
    				dis.close();
    				bais.close();
				}
        		for (int i = 0; i < sk.length; i++) {
        			// Every record whose field 1 equals compareStr is replaced, not only the first
        			// match.
        			if(getNthField(sk[i], 1, " ").equals(compareStr)){
        				ByteArrayOutputStream baos = new ByteArrayOutputStream();
        				DataOutputStream dos = new DataOutputStream(baos);
        				dos.writeUTF(recordInfo);
        				byte[] data = baos.toByteArray();
        				rs.setRecord(i+1, data, 0, data.length);//更新角色信息
        				dos.close();
        				baos.close();
        			}
				}
    		}
    		rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void writeCharRecord(String recordInfo,boolean rep,int sk) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			RecordStore rs = RecordStore.openRecordStore(charStoreName, true);
			// writeUTF prefixes a 2-byte length, so the encoded string is limited to 65535 bytes.
			dos.writeUTF(recordInfo);
			byte[] data = baos.toByteArray();
			// When rep is false a new record is appended; when rep is true, record id sk is
			// overwritten and must already exist.
			if(!rep){
				rs.addRecord(data, 0, data.length);
			}else{
				rs.setRecord(sk, data, 0, data.length);
			}
			rs.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void playMusic(){
		// Music plays only when flags[0] is 1. Volume is flags[4] × 12, so the default level 3
		// gives 36.
		if(flags[0] == 1){
			if(musicPlayer == null){
				musicPlayer = new MidiPlayer();
			}
			musicPlayer.setVolume(flags[4]*12);
			// When no track has been chosen, /3.mid plays.
			if(currentMidi == null){
				musicPlayer.load("/3.mid", "audio/midi");
			}else{
				musicPlayer.load(currentMidi, "audio/midi");
			}
			musicPlayer.setVolume(flags[4]*12);
			musicPlayer.prefetch();
			musicPlayer.start();
		}
	}
	
	public void stopMusic(){
		if(musicPlayer != null){
			musicPlayer.stop();
		}
	}
	
	public void loadIntroActors(){
		startCartoon = new Scroller();
		try {
			if(titleBackdrop==null){
				titleBackdrop = loadImageResource("/xxxz.png", "");
			}
			startCartoon.frames = new Image[1];
			startCartoon.frames[0] = Image.createImage("/startCartoon/wt.png");
			startCartoon.animData = new AnimData(readResource("/startCartoon/wt.crd", null)); 
			startCartoon.setAnimData(startCartoon.animData);
			startCartoon.repeatCount = 2;
			startCartoon.startFrame = 1;
			String[] images = {
					"/hhs.png",
					"/wcjn.png",
			};
			wcSprite = new Player(images, "/wc.crd", null);
			String[] afImagePaths = {
					"/af.png",
			};
			afSprite = new Player(afImagePaths, "/af.crd", null);
			String[] zzImagePaths = {
					"/zz.png",
			};
			zzSprite =new Player(zzImagePaths, "/zz.crd", null);
			efActor = new Scroller();
			efActor.frames = new Image[1];
			efActor.frames[0] = Image.createImage("/role/ef.png");
			efActor.animData = new AnimData(readResource("/role/ef.crd", null)); 
			efActor.setAnimData(efActor.animData);
			efActor.play(23);
			efHitActor = new Scroller();
			efHitActor.frames = new Image[1];
			// The hit effect reuses the image already loaded for efActor instead of loading the
			// sheet again.
			efHitActor.frames[0] = efActor.frames[0];
			efHitActor.animData = new AnimData(readResource("/role/ef.crd", null)); 
			efHitActor.setAnimData(efActor.animData);
			efHitActor.play(22);
			if(critCornerImage == null){
				critCornerImage = Image.createImage("/role/crihit.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setShake(int times,int range){
		shakeCount = times;
		introShakeAmount = range;
	}
	
	public void fillScreen(Graphics g,int color){
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	// 开场动画按帧推进
	public void stepIntro(){
		if(introTick == 0){
			wcSprite.playAction(28, -1, 0, 0, 0);
		}
		if(introTick == 20){
			afSprite.playAction(11, -1, 0, 0, 0);
		}
		if(introTick < 34&&introTick>20)afX+=7;
		if(introTick == 34){
			afSprite.playAction(46, -1, 0, 0, 0);
		}
		if(introTick < 38&&introTick>34)afX+=20;
		if(introTick == 38){
			afSprite.playAction(2, -1, 0, 0, 0);
		}
		if(introTick == 45){
			wcSprite.playAction(15, 1, 0, 0, 0);
		}
		if(introTick == 43){
			afSprite.playAction(11, -1, 0, 0, 0);
		}
		if(introTick == 50){
			wcSprite.playAction(11, -1, 0, 0, 0);
		}
		if(introTick < 80&&introTick>43)afX+=7;
		if(introTick < 80&&introTick>50)wcX+=7;
		if(introTick==81){
			// 02 is an octal literal equal to 2.
			setShake(10, 02);
		}
		if(introTick==80){
			critFlashFrames = 2;
		}
		if(introTick==84){
			critFlashFrames = 2;
		}
		if(introTick==85){
			wcSprite.playAction(6, -1, 0, 0, 0);
			zzSprite.playAction(6, -1, 0, 0, 0);
		}
		if(introTick < 113&&introTick>85){
			wcX-=7;
		}
		if(introTick < 110&&introTick>90){
			zzX-=12;
		}
		if(introTick==110){
			zzSprite.playAction(14, -1, 0, 0, 0);
			zzSprite.facing = 1;
		}
		
		if(introTick==113){
			critFlashFrames = 2;
			wcSprite.playAction(18, -1, 0, 0, 0);
			wcSprite.facing = 1;
		}
		if(introTick==113){
			setShake(2,4);
		}
		if(introTick==114){
			zzSprite.facing = 2;
			zzSprite.playAction(6, -1, 0, 0, 0);
		}
		if(introTick==115){
			wcSprite.facing = 2;
			wcSprite.playAction(6, -1, 0, 0, 0);
		}
		if(introTick < 138&&introTick>115){
			wcX-=6;
		}
		if(introTick < 135&&introTick>115){
			zzX-=8;
		}
		if(introTick==135){
			zzSprite.playAction(14, -1, 0, 0, 0);
			zzSprite.facing = 1;
		}
		
		if(introTick==138){
			critFlashFrames = 2;
			wcSprite.playAction(18, -1, 0, 0, 0);
			wcSprite.facing = 1;
		}
		if(introTick==138){
			setShake(2, 4);
		}
		
		if(introTick==139){
			zzSprite.facing = 2;
			zzSprite.playAction(6, -1, 0, 0, 0);
		}
		if(introTick==140){
			wcSprite.facing = 2;
			wcSprite.playAction(6, -1, 0, 0, 0);
		}
		if(introTick < 150&&introTick>140){
			wcX-=7;
		}
		if(introTick < 150&&introTick>139){
			zzX-=10;
		}
		if(introTick==140){
			afSprite.playAction(10, -1, 0, 0, 0);
		}
		if(introTick < 170&&introTick>135)afX-=7;
		
		if(introTick==170){
			afSprite.playAction(47, -1, 0, 0, 0);
			afSprite.facing = 1;
		}
		if(introTick==174){
			startCartoon.play(1);
			startCartoon.reset();
		}
		if(introTick==176){
			afSprite.playAction(11, -1, 0, 0, 0);
			afSprite.facing = 2;
		}
		if(introTick < 205&&introTick>176)afX+=7;
		// Tick 205 ends the intro. The seen flag is persisted so the skip hint appears next time,
		// the actors are freed before loadResources, and screenState moves to 101.
		if(introTick==205){
			flags[5] = 1;
			saveFlags();
			releaseIntro();
			loadResources();
			screenState = 101;
		}
		introTick++;
	}
	public void releaseIntro(){
		startCartoon=null;
		efActor=null;
		efHitActor=null;
		wcSprite=null;
		afSprite=null;
		zzSprite=null;
		System.gc();
	}
	public void paintIntro(Graphics g , int x , int y) {
		fillScreen(g, 0x000000);
		if(flags[5] == 1){
			// The skip hint shows only once the intro has been seen, and it blinks: visible when
			// introTick % 4 is 2 or 3. Anchor 17 is HCENTER | TOP.
			if(introTick%4>1){
				g.setColor(0xffffff);
				// 底部指示文字
				g.drawString("0键跳过", screenWidth>>1, screenHeight-30, 17);
			}
		}
		// stepIntro runs before any drawing, so on tick 205 it has already released every actor;
		// each draw below checks for null because of that.
		stepIntro();
		if(startCartoon != null){
			startCartoon.update();
			int bandTop = 0;
			int bandBottom = 0;
			// 裁剪高的显示范围
			short height = this.startCartoon.frameState.frameInfo.height;
			// The band's top sits height above y+6 and its bottom line at y+6; both shift by the
			// frame offset when one is present. For example, y = 150 and height 40 give 116 to
			// 156.
			bandTop = (y + 6) - height;    
			bandBottom= y + 6;    
			
			if (this.startCartoon.frameState.hasOffset) {
				bandTop += this.startCartoon.frameState.offset.height;
				bandBottom += this.startCartoon.frameState.offset.height;
			}
			
			// While the cartoon is playing, the buffer is drawn only inside the frame's band.
			// After the last frame it fills the whole screen.
			if (this.startCartoon.state == 1) {
				if (this.startCartoon.curFrame < this.startCartoon.frameCount) {
					g.setClip(0, bandTop, screenWidth, height);
					g.drawImage(titleBackdrop, 0, 0, 0);
					// 绘制动作
					startCartoon.draw(g, x, y);
					g.setColor(0xd38b60); // 分隔线
					g.fillRect(0, bandTop - 1, screenWidth, 1);
					// 下分隔线
					g.fillRect(0, bandBottom + 1, screenWidth, 1);
				}
				else {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(titleBackdrop, 0, 0, 0);
				}
			}
			else {
				// 震屏偏移
				int offsetY = 0;
				int offsetX = 0;
				
				if (this.shakeCount > 0) {
					// The count is decremented before its parity is taken, so setShake(10, 2)
					// shakes for exactly 10 frames. The first frame moves by -2, the next by +2,
					// and so on alternately.
					this.shakeCount--;
				    switch (this.shakeCount % 2) {
					case 0:
						offsetX += this.introShakeAmount;
						offsetY += this.introShakeAmount;
						break;
					case 1:
						offsetX -= this.introShakeAmount;
						offsetY -= this.introShakeAmount;
						break;
					}
				}
				else {
					offsetX = offsetY = 0;
				}
				
				startCartoon.draw(g, x+offsetX, y+offsetY);
				g.setColor(0xd38b60); // 分隔线
				g.fillRect(offsetX, bandTop - 2 + offsetY, screenWidth, 1);
				// 下分隔线
				g.fillRect(offsetX, bandBottom + 1+ offsetY, screenWidth, 1);
			}
		}
		
		if (wcSprite != null) {
			// The effect shows on ticks 36–44 and rises 4 px per frame (efFrame 3 draws at y-72),
			// while x wobbles over a 12-px range.
			if(introTick>35&& introTick<45){
				efFrame++;
				efActor.draw(g, 
						x - 4 + efFrame % 12, y- 60 - ((efFrame<<2)));  
				efActor.update();
			}
			wcSprite.draw(g, x + wcX, y -8);
			wcSprite.update();
			
			if(introTick>33&&introTick<38){
				efHitActor.draw(g, x-5, y-28);
				efHitActor.update();
			}
		}
		
		if(afSprite != null&&introTick>20) {
			afSprite.draw(g, x-120 + afX, y-8);
			afSprite.update();
		}
		
		if(zzSprite != null&&introTick>90) {
			// zz starts 300 px right of x, and zzX pulls it left: -228 by tick 109, a further -152
			// over ticks 116–134.
			zzSprite.draw(g, x + 300 + zzX, y-10);
			zzSprite.update();
		}
	}
    int timedScreenDuration;
    int timedScreenElapsed;
    public String dialogText2;

    public void loadResources() {
        currentMidi = null;
        // Each group is loaded once, keyed on its first image. Calling this again reloads only the
        // pack, the music state and the counters.
        if (digitImage == null) {
            digitImage = resourceLoader.loadImage("/num.png");
            boldDigits = resourceLoader.loadImage("/numB.png");
            redDigits = resourceLoader.loadImage("/numC.png");
            critDigits = resourceLoader.loadImage("/num1.png");
            heroDamageDigits = resourceLoader.loadImage("/num2.png");
            levelDigits = resourceLoader.loadImage("/levelnum.png");
            starPoundGlyphs = resourceLoader.loadImage("/starkr.png");
            attributeIcons = splitImage(resourceLoader.loadImage("/attrubutesymbol.png"), 5, 8);
            damageDigits = resourceLoader.loadImage("/num4.png");
            attributeDigits = resourceLoader.loadImage("/attributenum.png");
        }
        if (iconImage == null) {
            iconImage = resourceLoader.loadImage("/mf.png");
        }
        if (effectImages == null) {
            effectImages = splitImage(resourceLoader.loadImage("/express.png"), 16, 16);
        }
        if (cornerImages == null) {
            cornerImages = splitImage(resourceLoader.loadImage("/gamemenu.png"), 38, 18);
        }
        if (heroHeadImage == null) {
            heroHeadImage = resourceLoader.loadImage("/herohead.png");
            skillRectImage = resourceLoader.loadImage("/skrect.png");
            energyDigits = resourceLoader.loadImage("/numenergy.png");
            hpDigits = resourceLoader.loadImage("/numlife.png");
        }
        // 依次尝试各屏幕尺寸的资源包，直到加载成功
        packPath = "/oe_128.pak";
        // Releases the pack from an earlier call before the first new attempt.
        if (currentPak != null) {
            currentPak.release();
            currentPak = null;
        }
        currentPak = new ResourceLoader(packPath, true);
        if (currentPak.loaded == false) {
            packPath = "/oe_160.pak";
            currentPak = new ResourceLoader(packPath, true);
        }
        if (currentPak.loaded == false) {
            packPath = "/oe_176.pak";
            currentPak = new ResourceLoader(packPath, true);
        }
        if (currentPak.loaded == false) {
            packPath = "/oe_204.pak";
            currentPak = new ResourceLoader(packPath, true);
        }
        if (currentPak.loaded == false) {
            packPath = "/oe_208.pak";
            currentPak = new ResourceLoader(packPath, true);
        }
        if (currentPak.loaded == false) {
            packPath = "/oe_240.pak";
            currentPak = new ResourceLoader(packPath, true);
        }
        if (currentPak.loaded == false) {
            packPath = "/oe_320.pak";
            currentPak = new ResourceLoader(packPath, true);
        }
        if (listView == null) {
            listView = new Scroller("/logo.png", "/logo.crd", true);
            listView.setAnimation(0);
            listView.playMode = 1;
        }
        if (adImage == null) {
            adImage = currentPak.loadImage("/ad.png");
        }
        if (itemIconFrames == null) {
            itemIconFrames = splitImage(resourceLoader.loadImage("/equipicon.png"), 18, 14);
        }
        if (equipLevelBg == null) {
            equipLevelBg = splitImage(resourceLoader.loadImage("/equiplevelbg.png"), 18, 14);
        }
        for (int i = 0; i < Player.sceneCounters.length; i++) {
            Player.sceneCounters[i] = 0;
        }
        titleMenuIndex = 0;
        loadCounter = 0;
        frameTick = 0;
        // Counters are cleared before entering state 101, so that screen starts its steps from 0.
        screenState = 101;
    } // loadResources

    // 游戏主循环线程
    public void run() {
        while (true) {

            // The reset is deferred until gameState reaches 3 and then runs only once.
            if (introPending && gameState == 3) {
                introPending = false;
                resetGame();
            }

            // Exits the game and ends the loop. Nothing after this point runs for the -1 state.
            if (screenState == -1) {
                Tradition.exit();
                break;
            }

            if (bossCooldown > 0) {
                bossCooldown--;
            }
            long currentTimeMillis = System.currentTimeMillis();

            // The script does not advance while loading or on screen 39.
            if (loading == false && screenState != 39) {
                this.updateScript();
            }

            frameTick++;
            phase++;
            animTick++;
            gameTicks++;
            Player.globalTick++;

            if (alertTicks > 0) {
                // alertShown is cleared on the tick when alertTicks drops from 1 to 0.
                if (alertTicks == 1) {
                    alertShown = false;
                }
                alertTicks--;
            }
            // 恢复运行8秒后处理
            if (resumePending) {
                nowTime = System.currentTimeMillis();
                if (nowTime - hiddenSinceTime >= 8000) {
                    resumePending = false;
                    if (screenState != 39) {
                        if (flags[0] == 1) {
                            musicPlayer.setVolume(flags[4] * 3 * 4);
                            musicPlayer.prepare();
                            musicPlayer.play();
                        }
                    }
                }
            }

            // A key stored by another thread is handled here on the game thread, at most once per
            // frame.
            if (keyReady)
            {
                handleKey(eventTimer);
                keyReady = false;
            }
            if (countdownActive && countdownTimer > 0) {
                countdownTimer--;
                // When the boss timer runs out, gameState is forced to 3.
                if (countdownTimer <= 0) {
                    countdownActive = false;
                    countdownTimer = 0;
                    gameState = 3;
                }
            }

            // 主游戏循环
            switch (screenState) {
                // Every menu and dialog reference is dropped before the reset, so none carries
                // over into the new game.
                case STATE_START_MENU:
                    pauseMenu = null;
                    menuTabBar = null;
                    lastMenu = null;
                    skillMenu = null;
                    dialogText2 = null;
                    shopMenu = null;
                    bagMenu = null;
                    equippedPanel = null;
                    resetGame();
                    break;
                case STATE_EVENT:
                case 28:
                case STATE_DIALOG:
                case 11:
                case STATE_MAP_VIEW: {
                    for (int index = 0; index < effectList.size(); ++index) {
                        final Effect effect = (Effect) effectList.elementAt(index);
                        effect.update();
                        if (effect.timeLeft() <= 0L) {
                            effectList.removeElementAt(index--);
                        }
                    }
                    if (hitTicks > 0) {
                        hitTicks--;
                    }
                    if (keyTimer > 0) {
                        keyTimer--;
                    }
                    if (comboTicks > 0) {
                        comboTicks--;
                    }
                    if (screenState == STATE_DIALOG) {
                        // slideDivisor must be nonzero when this state starts, or the division
                        // throws. The slide slows as the divisor doubles up to 32. With
                        // screenWidth 240 and slideDivisor 2, slideX goes 120, 180, 210, 225,
                        // 232, then 7 per frame.
                        this.slideX += screenWidth / this.slideDivisor;
                        this.slideDivisor *= 2;
                        if (this.slideDivisor >= 32) {
                            this.slideDivisor = 32;
                        }
                        if (this.slideX >= screenWidth) {
                            this.slideX = screenWidth;
                            if (this.charsShown < dialogLines[this.lineCount].length()) {
                                ++this.charsShown;
                            }
                            this.charsTotal = this.charsShown * dialogLines[this.lineCount].length();
                            // lineIndex cycles through 0 to 4. At 4 the test sees 4 > 3 and resets
                            // it to 0.
                            if (this.lineIndex++ > 3) {
                                this.lineIndex = 0;
                            }
                        }
                    }
                    // Unless autoAttack is on, queued messages are discarded every 11 frames.
                    if (!autoAttack) {
                        this.idleTicks++;
                        if (this.idleTicks > 10) {
                            pendingMessages.removeAllElements();
                            this.idleTicks = 0;
                        }
                    }

                    // In gameState 5, with none of the four flags set, the player is returned to
                    // its idle action after two frames without moving, unless an attack or skill
                    // is playing. Any movement re-records the position instead.
                    if (gameState == 5 && !upHeld && !downHeld && !leftHeld && !rightHeld) {
                        this.moveStartCount = 0;
                        if (player.lastX == player.posX && player.lastY == player.posY) {
                            ++this.choiceIndex;
                            if (this.choiceIndex > 1 && !player.isBusy()) {
                                player.action = player.idleAction;
                                player.frame = player.idleFrame;
                                this.choiceIndex = 0;
                                autoAttack = false;
                            }
                        } else {
                            player.lastX = player.posX;
                            player.lastY = player.posY;
                        }
                    }
                    // The flash lasts until moveCooldownFrame passes 6, then switches itself off.
                    if (moveCooldownActive) {
                        ++moveCooldownFrame;
                        if (moveCooldownFrame > 6) {
                            moveCooldownFrame = 0;
                            moveCooldownActive = false;
                        }
                    }
                    // 画面震动
                    if (quakeActive) {
                        if (quakeFrame % 2 == 0) {
                            cameraY += shakeAmount;
                            cameraX -= shakeAmount;
                        } else {
                            cameraY -= shakeAmount;
                            cameraX += shakeAmount;
                        }
                        quakeFrame++;
                        if (quakeFrame > quakeLength && quakeFrame % 2 == 0) {
                            quakeActive = false;
                            quakeFrame = quakeLength = 0;
                        }
                    }
                    // 镜头平移到目标位置后回到状态11
                    if (screenState == STATE_MAP_VIEW) {
                        scrollMap(0, 0);
                        if (moveMode == 0) {
                            final int zoneWidth = mapCols - viewCols;
                            final int zoneHeight = mapRows - viewRows;
                            if (mapViewX > zoneWidth) {
                                mapViewX = zoneWidth;
                            }
                            if (mapViewY > zoneHeight) {
                                mapViewY = zoneHeight;
                            }
                            if (mapViewY < 0) {
                                mapViewY = 0;
                            }
                            if (mapViewX < 0) {
                                mapViewX = 0;
                            }
                            final int targetX = -mapViewX * tileWidth;
                            final int targetY = -mapViewY * tileWidth;
                            boolean stepRight = true;
                            boolean stepLeft = true;
                            boolean stepDown = true;
                            boolean stepUp = true;
                            if (cameraX + mapPanSpeed < targetX) {
                                cameraX += mapPanSpeed;
                                offsetX += mapPanSpeed;
                            } else {
                                stepRight = false;
                            }
                            if (cameraX - mapPanSpeed > targetX) {
                                cameraX -= mapPanSpeed;
                                offsetX -= mapPanSpeed;
                            } else {
                                stepLeft = false;
                            }
                            if (cameraY + mapPanSpeed < targetY) {
                                cameraY += mapPanSpeed;
                                offsetY += mapPanSpeed;
                            } else {
                                stepDown = false;
                            }
                            if (cameraY - mapPanSpeed > targetY) {
                                cameraY -= mapPanSpeed;
                                offsetY -= mapPanSpeed;
                            } else {
                                stepUp = false;
                            }
                            // All four axes have stalled, so the pan is done. The accumulated
                            // offset is kept in savedX/savedY before returning to state 11.
                            if (stepUp == false && stepDown == false && stepLeft == false && stepRight == false) {
                                savedX = offsetX;
                                savedY = offsetY;
                                offsetX = offsetY = 0;
                                inputBlocked = false;
                                this.setGameState(3);
                                screenState = 11;
                            }
                        } else {
                            if (mapViewX > 0) {
                                mapViewX -= mapPanSpeed;
                                cameraX -= mapPanSpeed;
                            }
                            if (mapViewX < 0) {
                                mapViewX += mapPanSpeed;
                                cameraX += mapPanSpeed;
                            }
                            if (mapViewY > 0) {
                                mapViewY -= mapPanSpeed;
                                cameraY -= mapPanSpeed;
                            }
                            if (mapViewY < 0) {
                                mapViewY += mapPanSpeed;
                                cameraY += mapPanSpeed;
                            }
                            if (mapViewX == 0 && mapViewY == 0) {
                                inputBlocked = false;
                                this.setGameState(3);
                                screenState = 11;
                            }
                        }
                    }
                    if (respawnQueue.size() > 0 && eventsEnabled) {
                        for (int index = 0; index < respawnQueue.size(); ++index) {
                            final Player pending = (Player) respawnQueue.elementAt(index);
                            if (!isOnScreen(pending)) {
                                ++pending.respawnTicks;
                            }
                            // Respawn waits only counts while the object is off screen. The
                            // respawn needs both the tile column and the tile row to differ from
                            // the player's.
                            if (pending.respawnTicks > pending.respawnDelay && pending.tileX != player.posX / tileWidth && pending.tileY != player.posY / tileWidth) {
                                pending.respawnTicks = 0;
                                this.spawnSprite(pending.typeId, 4, pending.tileX, pending.tileY, 0, 0, 0, 0, 0);
                                respawnQueue.removeElementAt(index--);
                            }
                        }
                    }
                    this.processPendingMoves();
                    Player actor = null;
                    // Starts at 1, so sprites element 0 never gets handleInput here. Only actors
                    // on screen, or with lifeState other than 1, are driven. The path walk below
                    // does include element 0.
                    for (int index = 1; index < sprites.size(); ++index) {
                        actor = (Player) sprites.elementAt(index);
                        if (this.isOnScreen(actor) || actor.lifeState != 1) {
                            this.handleInput(actor);
                        }
                    }
                    for (int index = 0; index < sprites.size(); ++index) {
                        actor = (Player) sprites.elementAt(index);
                        if (actor.hasPath) {
                            this.walkPath(actor);
                        }
                    }
                    // At most one level-up is applied per frame, even if exp covers several.
                    if (player.exp >= this.expToNextLevel(player)) {
                        this.levelUp(player);
                    }
                    if (screenState == STATE_EVENT) {
                        final Player unit = this.getActorById(eventUnitId);

                        // The post-increment runs eventLastStep + 1 steps: counts 0 through
                        // eventLastStep. Slot 0 moves through handleDirection; other slots move
                        // their unit directly.
                        if (eventStep++ <= eventLastStep) {
                            if (eventUnitId == 0) {
                                handleDirection(eventDirection, true);
                            } else {
                                this.applyDirection(unit, true);
                            }
                        } else {
                            unit.scripted = false;
                            unit.scriptStep = 0;
                            this.setGameState(3);
                            screenState = 11;
                            eventUnitId = -1;
                        }
                    }
                }
                break; // case11
                case 14: {
                    // timedScreenElapsed adds up frame time in ms. With frameDelayMs 50 and timedScreenDuration
                    // 2000, the screen ends after 40 frames.
                    timedScreenElapsed += frameDelayMs;
                    battleScene.update();
                    if (timedScreenElapsed >= timedScreenDuration) {
                        resetScreen();
                    }
                    break;
                }
                case 17:
                case 24:
                case 58:
                case 59:
                case 60:
                case 65:
                case 67:
                case 68:
                case 77:
                case 79:
                case 90:
                case 95:
                case 97:
                case 102:
                case 109:
                    // countdown steps 50, 45, ... 0, -5. It is back to 50 on the next frame, which
                    // then yields 45.
                    if (countdown < 0) {
                        countdown = 50;
                    }
                    countdown -= 5;
                    if (upHeld) {
                        listOffset--;
                    }
                    if (downHeld) {
                        listOffset++;
                    }
                    break;
                case 100: {
                    try {
                        // Each splash image stays for 20 frames counted by frameTick. An
                        // IOException is only logged, and the schedule still advances.
                        if (ChatState.firstImagePending) {
                            ChatState.firstImagePending = false;
                            splashEndFrame += 20;
                            splashImage = Image.createImage("/sp1.png");
                        }
                        if (ChatState.secondImagePending && frameTick >= splashEndFrame) {
                            ChatState.secondImagePending = false;
                            splashEndFrame += 20;
                            splashImage = Image.createImage("/sp2.png");
                        }
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                    // Once past the last splash, the image is dropped and state 84 starts with
                    // flags[0] cleared.
                    if (frameTick >= splashEndFrame) {
                        splashImage = null;
                        screenState = 84;
                        flags[0] = 0;
                    }
                    break;
                }
                default:
                    break;
            } // of switch (screenState)
            if (screenState != -1)
            {
                updateFps();
            }
            // 强制帧率 - 等待直到达到目标帧的时间 ("yield()")
            while (System.currentTimeMillis() - currentTimeMillis < frameDelayMs) {
                Thread.yield();
            }
        } // while(true)
    } // run()

    /**
     * Returns 0 against a target whose lifeState is 0, so a dead target takes no damage. Otherwise
     * the result is always at least 1. power is attack minus (defense - armorPierce), floored at
     * 0. Example: attack 120, defense 50, armorPierce 10 gives defense 40 and power 80.
     */
    public static int computeDamage(final Player src, final Player dst, final int skillId) {
        if (dst.lifeState == 0) {
            return 0;
        }
        int damage = 0;
        final int attack = src.attack;
        final int defense = dst.defense - src.armorPierce;
        final int adjust = attack - defense;
        final int power = adjust < 0 ? 0 : adjust;
        switch (skillId) {
            case 1:
                // Skill levels are read from the global player, even when src is an enemy.
                // Example: power 80 at skill level 0 gives 16 + 30 = 46.
                damage = 20 * power / 100 + (player.skillLevels[skillId] + 1) * 30;
                break;
            case 2:

                // Ignores attack and defense and deals a fifth of the target's maxHp. A 500 maxHp
                // target takes 100. This skill is also excluded from crits below.
                damage = dst.maxHp * 20 / 100;
                break;
            case 3:
                damage = 30 * power / 100 + (player.skillLevels[skillId] + 1) * 50;
                break;
            case 4:
                damage = 50 * power / 100 + (player.skillLevels[skillId] + 1) * 200;
                break;
            case 26:
                damage = power;
                break;
            case 27:
                damage = power;
                break;
            case 28:
                damage = power;
                break;
            case -1:
                damage = power;
                break;
            default:
                //平a
                if (src.typeId == 0) {
                    final int baseDamage = skillTypes[skillId].baseDamage;
                    final int percent = skillTypes[skillId].damagePercents[player.skillLevels[skillId]];
                    damage = baseDamage + src.magicPower * percent / 100;
                } else {
                    final int baseDamage = skillTypes[skillId].baseDamage;
                    final int percent = skillTypes[skillId].damagePercents[0];
                    damage = baseDamage + src.magicPower * percent / 100;
                }
                break;
        } // switch
        // lastDamage and lastAdjust hold the value before the random spread and the crit, not the
        // final result.
        lastDamage = damage;
        lastAdjust = defense;
        // The random spread is bounded by a tenth of the damage. For 46 the bound passed is 4;
        // below 10 damage the bound is 0.
        damage += ImageUtil.random(0, damage * 10 / 100);
        if (damage <= 0) {
            damage = 1;
        }
        // critRate is in tenths of a percent: 250 means a 25% roll. The player gets a flat 50%
        // while at level 10 or lower.
        int critChance = src.critRate / 10;
        if (src.typeId == 0 && src.level <= 10) {
            critChance = 50;
        }
        final int roll = ImageUtil.random(0, 100);
        if (roll < critChance && skillId != 2) {
            if (src.typeId != 0) {
                // An enemy crit doubles the damage. A player crit is 1.5x plus critBonus percent
                // of the base: 100 with critBonus 20 gives 150 + 20 = 170.
                damage <<= 1;
            } else {
                damage = damage * 3 / 2 + damage * src.critBonus() / 100;
            }
            src.critical = true;
        } else {
            src.critical = false;
        }
        // Flat extraDamage is added after the crit, so it is never multiplied.
        switch (skillId) {
            case 26:
                damage += src.extraDamage;
                break;
            case 27:
                damage += src.extraDamage;
                break;
            case 28:
                damage += src.extraDamage;
                break;
            case -1:
                damage += src.extraDamage;
                break;
            default:
                break;
        }
        return damage;
    }

    /**
     * Draws only while bannerTicks is above 0 and counts down one per draw. The default -1 keeps
     * it off. The five bands share one centre 13 px below the top: insets 3, 5, 7, 9 with heights
     * 20, 16, 12, 8.
     */
    public void drawTopBanner(final Graphics g) {
        if (bannerTicks > 0) {
            --bannerTicks;
            g.setColor(419833);
            g.fillRect(0, player.screenY - (player.height >> 1), screenWidth, 26);
            g.setColor(2719743);
            g.fillRect(0, player.screenY - (player.height >> 1) + 3, screenWidth, 20);
            g.setColor(6814717);
            g.fillRect(0, player.screenY - (player.height >> 1) + 5, screenWidth, 16);
            g.setColor(12385276);
            g.fillRect(0, player.screenY - (player.height >> 1) + 7, screenWidth, 12);
            g.setColor(16777215);
            g.fillRect(0, player.screenY - (player.height >> 1) + 9, screenWidth, 8);
        }
    }

    public static void addDamageNumber(final Player target, final int value, final int type) {
        // Zero and negative values add no number. Entry layout: x, y, then 3, value, 15 and type.
        // The y is 15 px above the head, shifted by offsetY.
        if (value <= 0) {
            return;
        }
        final int[] info = new int[6];
        info[0] = target.posX;
        info[1] = target.posY - target.height - 15 + target.offsetY;
        info[2] = 3;
        info[3] = value;
        info[4] = 15;
        info[5] = type;
        damageTexts.addElement(info);
        // For non-player targets, with flags[3] == 1, this also records hp, maxHp and name.
        // cursorPos is set to 100, or to 0 once the target's hp is gone.
        if (target.typeId != 0 && flags[3] == 1) {
            cursorPos = 100;
            lastBonus = target.hp;
            lastCrit = target.maxHp;
            damageText = target.name + " ";
            if (lastBonus <= 0) {
                cursorPos = 0;
            }
        }
    }

    public static void drawImageIfPresent(final Graphics g, final Image img, final int x, final int y) {
        if (img != null) {
            g.drawImage(img, x, y, 0);
        }
    }

    /**
     * -1 marks a free slot. Returns the first free index, or -1 when the array is full or empty.
     */
    public int findFreeSlot(final short[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts -1 entries; an empty array gives 0.
     */
    public int countFreeSlots(final short[] slots) {
        int count = 0;
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i] == -1) {
                ++count;
            }
        }
        return count;
    }

    public void setSelectedIndex(final int value) {
        currentSceneId = value;
    }

	static String dialog_text;

	static String[] CMD_TEXT;

	static String[] menuLabels;

	static String[] MM_ITEMS = { "\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f",
			"\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };

	static final String[] M1_ITEMS = { "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
			"\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355" };

	static final String[] ITEM_ACTIONS = { "\u4f7f\u7528", "\u67e5\u770b", "\u5356\u51fa", "\u53d6\u6d88" };

	static final String[] BAG_ACTIONS = { "\u4f7f\u7528", "\u70ed\u952e", "\u67e5\u770b", "\u5356\u51fa", "\u53d6\u6d88" };

	public static boolean menuVisible;

	public static boolean dialogVisible;

	static Image[] faceImages;

	public static Image[] itemSprites;

	public static Image[][] imageSets = new Image[2][];

	public static Image screenImage;

	String dialog_text3 = new String(" ");

	static String saveSlotName = "\u5c0f\u5b9d";

	static int slotLimit = 0;

	public int scrollIndex;

	public static int chumo_times = 50;

	// last result of wrapText / wrapTextFixed
	static String[] cachedLines;

	static int nowRmsVersion;

	static int tipIndex;

	private boolean waiting;

	/**
	 * Only indices 0, 1, 2, 5 and 6 build a widget; any other index leaves widget null when the
	 * shared setup after the switch runs.
	 */
	private Menu createItemGrid(short index) {
		msgTimer = 0;
		currentSceneId = index;
		Menu widget = null;

		int j = screenWidth / 2;

		int i;

		i = (screenHeight - 128) / 2 + 6;
		byte[] gridLevels = null;
		int[] iconIndexes = null;
		switch (index) {
		case 0:
			{
				iconIndexes = getItemIconIndexes(bagItemIds);
				gridLevels = getItemLevels(bagItemIds);
				widget = new Menu(toImages(iconIndexes, false), 53, 60, 5, 7, true, 4, 3);
				widget.counts = bagStackCounts;
				widget.slotValues = bagFlags;
				widget.setLevels(gridLevels, true);
			}
			break;

		case 1:
			if (itemIds == null) {
				itemIds = loadItemIds((short) 1);
			}
			iconIndexes = getItemIconIndexes(itemIds);

			gridLevels = getItemLevels(itemIds);
			widget = new Menu(toImages(iconIndexes, false), j - 64, i, 6, 4, false, 4, 3);
			widget.setLevels(gridLevels, true);
			break;

		case 2:
			recipeIds = loadItemIds((short) 2);
			iconIndexes = getItemIconIndexes(recipeIds);

			widget = new Menu(toImages(iconIndexes, false), j - 64, i, 3, 5, false, 2, 2);
			break;
		case 5:

			iconIndexes = getItemIconIndexes(bagItemIds);
			gridLevels = getItemLevels(bagItemIds);
			widget = new Menu(toImages(iconIndexes, false), j - 64, i, 3, 5, false, 1, 2);
			widget.counts = bagStackCounts;
			widget.slotValues = bagFlags;
			widget.setLevels(gridLevels, true);
			break;

		// Shop grid is 7 columns with rows = items / 7 + 1, never fewer than 7. Example: 30 items
		// give 5 rows, raised to 7, so 49 cells; 60 items give 9 rows, so 63 cells.
		case 6:
			int shopItemNum = equipTemplates[0].itemIds.length;
			int rNum = shopItemNum / 7 + 1;
			if (rNum < 7)
				rNum = 7;
			shopItemIds = new short[rNum * 7];
			byte[] itemCount = new byte[rNum * 7];
			priceRate = equipTemplates[0].rate;
			priceMode = 0;
			for (int z = 0; z < shopItemIds.length; z++) {
				// Cells past the last template item hold id -1 with count 1; real item cells keep
				// count 0.
				if (z > shopItemNum - 1) {
					shopItemIds[z] = -1;
					itemCount[z] = 1;
				} else {
					shopItemIds[z] = equipTemplates[0].itemIds[z];
				}
			}
			iconIndexes = getItemIconIndexes(shopItemIds);
			byte[] itemLevel = getItemLevels(shopItemIds);

			widget = new Menu(toImages(iconIndexes, false), 53, 60, 7, 7, true, 5, 5);
			widget.counts = itemCount;
			widget.slotValues = bagFlags;
			widget.setLevels(itemLevel, true);
			break;
		default:
			break;
		}
		widget.cellWidth = 19;
		widget.cellHeight = 16;
		widget.columns = 1;
		widget.cyclic = false;
		widget.selectable = false;
		widget.visible = true;
		widget.setEnabled(true);
		widget.build();
		return widget;
	}

	/**
	 * Each stream element is a byte array whose first byte is the item id; unused cells stay -1.
	 */
	public short[] loadItemIds(short npkType) {
		Vector itemStream = new Vector();
		short[] recipeIds;

		int len = itemStream.size();
		// padded up to a whole row of 5
		recipeIds = new short[len + (5 - (len % 5))];
		for (int j = 0; j < recipeIds.length; j++)
			recipeIds[j] = -1;
		for (int j = 0; j < len; j++) {
			recipeIds[j] = ((byte[]) itemStream.elementAt(j))[0];
		}
		itemStream.removeAllElements();
		itemStream = null;
		return recipeIds;
	}

	private Menu createEquipSlotMenu(int index) {
		int[] iconIndexes = getItemIconIndexes(itemSlots);
		byte[] gridLevels = getItemLevels(itemSlots);
		Menu widget = null;

		widget = new Menu(toImages(iconIndexes, true), 0, 60, itemSlotCount, 1, 0, 3);
		widget.slotValues = itemSlotFlags;
		widget.cyclic = false;
		widget.selectable = false;
		widget.setEnabled(true);
		widget.cellWidth = 23;
		widget.cellHeight = 20;
		widget.setLevels(gridLevels, true);
		widget.build();

		return widget;
	}

	private void initSprites() {
		equippedPanel = createEquipSlotMenu(0);
		bagMenu = createItemGrid((short) 0);
	}

	private Menu createSkillMenu() {
		Image aimage[] = new Image[6];

		Menu spriteSkill = new Menu(aimage, 22, 12, 6, 1, 0, 4);
		spriteSkill.cyclic = false;
		spriteSkill.selectable = false;
		spriteSkill.animated = false;
		spriteSkill.setEnabled(true);
		spriteSkill.cellWidth = 50;
		spriteSkill.cellHeight = 18;
		spriteSkill.build();
		return spriteSkill;
	}

	private Menu createTradeMenu() {
		Image aimage[] = new Image[5];

		Menu m_menuTrade = new Menu(aimage, 22, 12, 5, 1, 0, 4);
		m_menuTrade.cyclic = false;
		m_menuTrade.selectable = false;
		m_menuTrade.animated = false;
		m_menuTrade.centered = false;
		m_menuTrade.looping = false;
		m_menuTrade.setEnabled(false);
		m_menuTrade.cellWidth = 50;
		m_menuTrade.cellHeight = 18;
		m_menuTrade.build();
		m_menuTrade.selection = -1;
		return m_menuTrade;
	}

	/**
	 * Types outside itemIconFrames leave a null image in that cell.
	 */
	private Image[] toImages(int[] iconIndexes, boolean flag) {
		Image aimage[] = new Image[iconIndexes.length];
		for (int i = 0; i < iconIndexes.length; i++)
			if (iconIndexes[i] >= 0 && iconIndexes[i] < itemIconFrames.length)
				aimage[i] = itemIconFrames[iconIndexes[i]];

		return aimage;
	}

	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT. The four offset copies are drawn first so the
	 * inner color lands on top of them.
	 */
	public static void drawOutlinedString(Graphics g, String s, int x, int y, int outColor, int inColor) {
		if (s == null)
			return;
		g.setColor(outColor);
		g.drawString(s, x - 1, y, 20);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y - 1, 20);
		g.drawString(s, x, y + 1, 20);
		g.setColor(inColor);
		g.drawString(s, x, y, 20);
	}

	/**
	 * Frames are cut row by row and leftover edge pixels are dropped. Example: a 64x32 image cut
	 * at 16x16 gives 4 columns, 2 rows and 8 frames; frame 5 starts at (16, 16).
	 */
	public static Image[] splitImage(Image image, int width, int height) {
		if (image == null)
			return null;
		int columns = image.getWidth() / width;
		int rows = image.getHeight() / height;
		Image[] images = new Image[columns * rows];
		for (int i = 0; i < columns * rows; ++i)
			images[i] = Image.createImage(image, (i % columns) * width, (i / columns) * height, width, height,
					Sprite.TRANS_NONE);
		return images;
	}

	public static String[] wrapText(String s, int wide) {
		return wrapText(s, wide, '\n');
	}

	/**
	 * The cached lines are returned only when s equals cachedText and optionDialogType is 2;
	 * otherwise the text is wrapped again and the cache replaced.
	 */
	public static String[] wrapText(String s, int wrapWidth, char delimiter) {
		if (!s.equals(cachedText) || optionDialogType != 2) {
		String text = replaceChar(s, '\\', '\n');
		int i = 0;
		int j = i;
		int k = 0;
		int l = 0;
		Vector vLines = new Vector();
		// The trailing delimiter forces the last segment to be emitted; an empty input yields one
		// empty line.
		text = text + delimiter;
		int max_length = text.length();
		for (; i < max_length; ++i) {
			k += Menu.charWidth(text.charAt(i));
			// The character that crosses the width starts the next line, while a delimiter is
			// dropped from both lines.
			if ((k >= wrapWidth) || (text.charAt(i) == delimiter)) {
				vLines.addElement(new String(text.substring(j, i)));
				j = i;
				if (text.charAt(i) == delimiter)
					j += 1;
				l++;
				k = 0;
			}
		}
		String[] lines = new String[vLines.size()];
		for (i = 0; i < vLines.size(); ++i)
			lines[i] = ((String) vLines.elementAt(i));
		vLines.removeAllElements();
		vLines = null;
		cachedLines = lines;
		cachedText = text;
		return lines;
		}
		return cachedLines;
	}

	public static String[] wrapTextFixed(String s, int wrapWidth, char delimiter) {
		if (!s.equals(cachedText) || optionDialogType != 2) {
		String text = replaceChar(s, '\\', '\n');
		int i = 0;
		int j = i;
		int k = 0;
		int l = 0;
		Vector vLines = new Vector();
		text = text + delimiter;
		int max_length = text.length();

		for (; i < max_length; ++i) {
			// every character counts as 12 pixels wide
			k += 12;
			// Example: with wrapWidth 120 the first break falls at the tenth character, so the
			// first line holds 9 characters.
			if ((k >= wrapWidth) || (text.charAt(i) == delimiter)) {
				vLines.addElement(new String(text.substring(j, i)));
				j = i;
				if (text.charAt(i) == delimiter)
					j += 1;
				l++;
				k = 0;
			}
		}
		String[] lines = new String[vLines.size()];
		for (i = 0; i < vLines.size(); ++i)
			lines[i] = ((String) vLines.elementAt(i));
		vLines.removeAllElements();
		vLines = null;
		cachedLines = lines;
		cachedText = text;
		return lines;
		}
		return cachedLines;
	}

	private void loadGameData(boolean loadData) {
		String[][] npcValues = (String[][]) null;
		showHint("");
		// Each .dat resource starts with a row count that sizes the table parsed from the matching
		// .das file.
		DataReader.data = currentPak.readResource("/npc.dat");
		int i = DataReader.read();
		npcValues = new String[i][7];
		parseTable2D("/npc.das", npcValues);

		loadItemTemplates(i, npcValues);

		DataReader.data = currentPak.readResource("/sellshop.dat");
		int j = DataReader.read();
		String[][] sellshopValues = new String[j][2];
		parseTable2D("/sellshop.das", sellshopValues);

		loadEquipTemplates(j, sellshopValues);
		DataReader.data = currentPak.readResource("/test.dat");
		int k = DataReader.read();
		String[][] testValues = new String[k][12];
		parseTable2D("/test.das", testValues);

		loadSkillTemplates(k, testValues);
		DataReader.data = currentPak.readResource("/equitsuit.dat");
		int l = DataReader.read();
		String[][] suitValues = new String[l][3];
		parseTable2D("/equitsuit.das", suitValues);

		loadBuffTemplates(l, suitValues);
		player = new Player(0, 0, 0);
		player.level = 1;

		flagWords = new int[5];

		for (int l2 = 0; l2 < flagWords.length; ++l2)
			flagWords[l2] = java.lang.Integer.MAX_VALUE;

		// random numeric default name
		defaultPlayerName = (Math.abs(ImageUtil.random.nextInt() % 900000000)
				+ Math.abs(ImageUtil.random.nextInt() % 90000000)) + "";
		defaultPlayerName = defaultPlayerName + Math.abs(ImageUtil.random.nextInt() % 99999) + "";

		mapInfoData = currentPak.readResource("/map.dat");
		// Count is a big-endian 16-bit value; masking the second byte stops sign extension.
		// Example: bytes 0x01, 0x02 give 258.
		this.mapNames = new String[(((mapInfoData[0] << 8) | mapInfoData[1] & 0xff))];
		parseTextColumns("/map.das", this.mapNames, null, null, null, null);

		DataReader.data = currentPak.readResource("/arm.dat");
		int heroRowCount = DataReader.data[0] << 8 | DataReader.data[1] & 0xff;
		npcValues = (String[][]) null;
		String[][] aHeroValues2D = new String[heroRowCount][3];
		parseTable2D("/arm.das", aHeroValues2D);

		loadHeroTemplates(heroRowCount, aHeroValues2D);
		aHeroValues2D = (String[][]) null;
		System.gc();

		boxData = currentPak.readResource("/box.dat");

		buyNames = new String[13];
		buyDescriptions = new String[13];
		parseTextColumns("/buy.das", buyNames, buyDescriptions, null, null, null);

		dialogTexts = new String[70];
		parseTextColumns("/main.das", dialogTexts, null, null, null, null);

		cameraY = 0;
		cameraX = 0;

		this.lastKeyC = -1;
		this.lastKeyB = -1;
		this.lastKeyA = -1;

		this.inShop = false;
		// skillTypes must have at least 22 entries, since indices up to 21 are written below.
		player.skillExp = new short[skillTypes.length];
		player.skillPoints = new short[skillTypes.length];
		int equipSlotCount = 6;
		player.skillLevels[1] = -1;
		player.skillLevels[2] = -1;
		player.skillLevels[3] = -1;
		player.skillLevels[4] = -1;
		player.skillLevels[18] = -1;
		player.skillLevels[19] = -1;
		player.skillLevels[20] = -1;
		player.skillLevels[21] = -1;
		Player.startEquips = new short[] { -1, -1, -1, -1, -1, -1 };
		player.equipSlots = new byte[equipSlotCount];

		slotLimit = 63;
		// These three arrays are parallel and share slotLimit; an empty slot is id -1 with count 0
		// and flag 0.
		bagItemIds = new short[slotLimit];
		bagStackCounts = new byte[slotLimit];
		bagFlags = new byte[slotLimit];

		for (int i3 = 0; i3 < bagItemIds.length; ++i3) {
			bagItemIds[i3] = -1;

			bagStackCounts[i3] = 0;
			bagFlags[i3] = 0;
		}

		for (int i3 = 0; i3 < itemSlots.length; ++i3) {
			itemSlots[i3] = -1;
			itemSlotFlags[i3] = 0;
		}
		Player.startGold = 2000;
		equipIds[0] = -1;
		equipIds[1] = -1;
		equipIds[2] = -1;
		hasBonus = false;
		isFirstRun2 = false;
		bestScore = 0;
		isAutoSave = false;
		eventCounter = 0;
		ChatState.text = "";
		// A tip is chosen only when not already in state 13, so repeated loads keep the current
		// tip.
		if (screenState != 13) {
			tipIndex = ImageUtil.randomInt(0, StringTable.entries.length);
			tipLines = null;
			tipLines = wrapTextFixed(StringTable.entries[tipIndex], screenWidth - 30, '\n');
		}
		screenState = 13;
		initVariables();
		if (loadData) {
			try {
				// The store name joins saveStorePrefix and saveSlotName; passing true creates it when
				// missing.
				RecordStore rs = RecordStore.openRecordStore(
						saveStorePrefix + saveSlotName,
						true);
				nowRmsVersion = rs.getVersion();
				// An empty store returns here, skipping the sprite reload and the autoSaveEnabled
				// copy at the end.
				if (rs.getNumRecords() <= 0) {
					gameState = 3;
					rs.closeRecordStore();
					return;
				}
				gameState = 5;
				scriptLines.removeAllElements();

				this.dialog_text3 = " ";

				showHint("");
				// Record ids in a RecordStore start at 1, so this is the first saved record.
				restoreState(rs.getRecord(1));
				rs.closeRecordStore();
			} catch (Exception a) {
				hasError = true;
				a.printStackTrace();
			}
			System.gc();
			gameState = 3;
		} else {
			prepareStart();
			loadScriptFile(resourceLoader, "/start.s");

			initStartupActions();
			if (flags[7] == 1) {

				setFlagValue(0, 1, 0);

				setFlagValue(0, 2, 0);

				setFlagValue(0, 3, 0);

				setFlagValue(0, 4, 0);
				// Only the first four entries of playerSkillIds are copied.
				for (int i3 = 0; i3 < this.playerSkillIds.length; i3++) {
					if (i3 < 4) {
						Player.startEquips[i3] = this.playerSkillIds[i3];
					}
				}
			}

			if (flags[8] == 1) {

				setFlagValue(0, 20, 0);
			}

			if (flags[6] == 1) {

				this.setStat("isZhuce", 2);
			}

			gameState = 3;
		}

		if (attackLocked) {
			loadGnSprite();
		} else {
			reloadPlayerSprite();
		}

		player.autoSaveEnabled = player.savedFlag;
	}

	/**
	 * Items must be added before findItemSlot looks them up; item 23 is the only one not passed to
	 * unequipSlot.
	 */
	private void initStartupActions() {

		addItem((short) 23, 2, 0, -1);
		addItem((short) 24, 0, 0, -1);

		addItem((short) 53, 0, 0, -1);
		addItem((short) 82, 0, 0, -1);
		addItem((short) 111, 0, 0, -1);
		unequipSlot(findItemSlot(24));
		unequipSlot(findItemSlot(53));
		unequipSlot(findItemSlot(82));
		unequipSlot(findItemSlot(111));
		addItem((short) 2, 5, 0, -1);
		addItem((short) 3, 5, 0, -1);
	}

	/**
	 * A new game starts without what restoreState would read from a save: no status text and no
	 * timed events.
	 */
	private void prepareStart() {
		statusText = "";
		roleList.removeAllElements();
	} static int savedBagSize; 

  // Reads a save record in the same order saveSlot writes it.
  private void restoreState(byte[] data) { 
  try
    {
      ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(byteIn);
      // scriptVariables must already hold at least slotCount ItemSlot entries; this loop overwrites
      // existing slots and never adds new ones.
      short slotCount = dataIn.readShort();
      int i;
      for (i = 0; i < slotCount; i++) {
        ItemSlot slot = (ItemSlot)scriptVariables.elementAt(i);
        slot.value = dataIn.readInt();
        slot.count = dataIn.readByte();
      }
      cameraX = dataIn.readShort();
      cameraY = dataIn.readShort();
      eventsEnabled = dataIn.readBoolean();
      potionNoticeShown = dataIn.readBoolean();
      savedBagSize = dataIn.readInt();
      this.appraisalGiftGiven = dataIn.readBoolean();
      setBonusActive = dataIn.readBoolean();
      setBonusIndex = dataIn.readByte();
      this.player.exp = dataIn.readInt();
      this.attackLocked = dataIn.readBoolean();
      this.player.level = dataIn.readShort();
      this.player.money = dataIn.readInt();
      Player.coins = dataIn.readInt();
      this.player.baseAttack = this.player.attack = dataIn.readInt();
      this.player.baseDefense = this.player.defense = dataIn.readInt();
      this.player.magicPower = dataIn.readInt();
      this.player.maxHp = dataIn.readInt();
      this.player.maxMp = dataIn.readInt();
      this.player.speed = dataIn.readInt();
      this.player.hp = dataIn.readInt();
      this.player.mp = dataIn.readInt();
      // The saved copies of hp and mp start equal to the loaded values.
      this.player.savedHp = this.player.hp;
      this.player.savedMp = this.player.mp;
      this.player.str = dataIn.readShort();
      this.player.agility = dataIn.readShort();
      this.player.mapX = dataIn.readShort();
      this.player.mapY = dataIn.readShort();
      this.player.startX = dataIn.readShort();
      this.player.startY = dataIn.readShort();
      this.player.direction = dataIn.readByte();
      this.player.lives = dataIn.readShort();
      this.player.weaponType = dataIn.readByte();
      Player.bonusExp = dataIn.readInt();
      Player.bonusGold = dataIn.readInt();
      this.bonusCount = dataIn.readInt();
      for (i = 0; i < this.player.skillLevels.length; i++) this.player.skillLevels[i] = dataIn.readByte();
      for (i = 0; i < Player.equipIds.length; i++) { Player.equipIds[i] = dataIn.readShort();
        this.player.equipLevels[i] = dataIn.readByte(); }
      for (i = 0; i < itemSlots.length; i++) { itemSlots[i] = dataIn.readShort();
        itemSlotFlags[i] = dataIn.readByte(); }
      // These arrays are sized from savedBagSize, which was read earlier in the record. saveSlot
      // writes bagItemIds.length entries, so that length must equal savedBagSize when saving.
      bagItemIds = new short[savedBagSize];
      bagStackCounts = new byte[savedBagSize];
      bagFlags = new byte[savedBagSize];
      for (i = 0; i < bagItemIds.length; i++) { bagItemIds[i] = -1;
        bagStackCounts[i] = 0;
        bagFlags[i] = 0; }
      for (i = 0; i < savedBagSize; i++) { bagItemIds[i] = dataIn.readShort();
        bagStackCounts[i] = dataIn.readByte();
        bagFlags[i] = dataIn.readByte(); }
      // Each string has a one-byte length prefix, and that value sizes the buffer. The second
      // string is the one saveSlot writes from mapEntryScript.
      byte[] nameBytes = new byte[dataIn.readByte()];
      dataIn.read(nameBytes);
      this.scenePakPath = new String(nameBytes);

      byte[] textBytes = new byte[dataIn.readByte()];
      dataIn.read(textBytes);
      String scriptText = new String(textBytes);
      // Snapshots the loaded camera and player position into the saved* fields once the whole
      // position block has been read.
      this.savedCameraX = cameraX;
      this.savedCameraY = cameraY;
      this.savedTileX = this.player.mapX;
      this.savedTileY = this.player.mapY;
      this.savedPosX = this.player.startX;
      this.savedPosY = this.player.startY;
      this.savedDirection = this.player.direction;
      this.isLoaded = true;
      // The script line index is reset before the hero name line and then the map text line are
      // added.
      scriptLineIndex = 0;
      addScriptLine("029" + this.scenePakPath);
      addScriptLine("006" + scriptText);
      this.gameTicks = dataIn.readInt();
      // saveSlot writes hasBonus twice, so it is read twice here to keep the offsets aligned; the
      // second value is the one kept.
      hasBonus = dataIn.readBoolean();
      isFirstRun2 = dataIn.readBoolean();
      bestScore = dataIn.readInt();
      isAutoSave = dataIn.readBoolean();
      eventCounter = dataIn.readInt();
      saveVersion = dataIn.readInt();
      hasBonus = dataIn.readBoolean();
      showHints = dataIn.readBoolean();
      isNight = dataIn.readBoolean();
      eventDone = dataIn.readBoolean();
      isCheatOn = dataIn.readBoolean();
      isLocked = dataIn.readBoolean();
      this.inShop = dataIn.readBoolean();
      maxLevel = dataIn.readInt();
      // readUTF mirrors writeUTF in saveSlot, which throws if chatText or statusText is null when
      // saving.
      ChatState.chatText = dataIn.readUTF();
      statusText = dataIn.readUTF();
      for (i = 0; i < flagWords.length; i++) { flagWords[i] = dataIn.readInt();
      }
      // Loaded roles are appended to roleList; entries already in the list stay.
      int readInt = dataIn.readInt();
      for (i = 0; i < readInt; i++) {
        RoleData role = new RoleData();
        role.readFrom(dataIn);
        this.roleList.addElement(role);
      }
      if (flags[6] == 1) setStat("isZhuce", 2);
      storyStage = getVariable("gs");
      dataIn.close();
      byteIn.close();
    } catch (Exception ex) { 
      this.hasError = true;
      ex.printStackTrace();
    }
  }

  /**
   * Fills the table row-major from '|'-terminated cells and moves to the next row after
   * table[0].length cells. With two columns, "a|b|c|d|" gives {a,b},{c,d}. Text after the last '|'
   * is dropped, and more cells than the table holds throw. If resourceLoader lacks the key,
   * currentPak is used instead.
   */
  private void parseTable2D(String key, String[][] table)
  {
    String text;
    if (resourceLoader.findKey(key) == -1)
      text = currentPak.getText(key);
    else
      text = resourceLoader.getText(key);
    int col = 0;
    int start = 0;
    int row = 0;
    for (int pos = 0; pos < text.length(); pos++)
      if (text.charAt(pos) == '|') {
        table[row][col] = new String(text.substring(start, pos));
        col++;
        if (col >= table[0].length)
        {
          col = 0;
          row++;
        }
        start = pos + 1;
      }
  }

  // Splits '|'-separated text into up to five parallel columns; null columns are skipped.
  private void parseTextColumns(String key, String[] column0, String[] column1, String[] column2, String[] column3, String[] column4)
  {
    String text;
    if (resourceLoader.findKey(key) == -1)
      text = currentPak.getText(key);
    else {
      text = resourceLoader.getText(key);
    }
    // The cells per row equal the position of the last non-null column. Only trailing nulls lower
    // the count, so a null column placed before a non-null one is still written to. With three
    // columns, "a|1|x|b|2|y|" gives column0 = {a,b}.
    int pipes = 5;
    if ((column1 == null) && (column2 == null) && (column3 == null) && (column4 == null))
      pipes = 1;
    else if ((column2 == null) && (column3 == null) && (column4 == null))
      pipes = 2;
    else if ((column3 == null) && (column4 == null))
      pipes = 3;
    else if (column4 == null) {
      pipes = 4;
    }

    int colIndex = 0;
    int start = 0;
    int row = 0;
    for (int pos = 0; pos < text.length(); pos++) {
      if (text.charAt(pos) != '|') {
        continue;
      }
      switch (colIndex) {
      case 0:
        column0[row] = new String(text.substring(start, pos));
        break;
      case 1:
        column1[row] = new String(text.substring(start, pos));
        break;
      case 2:
        column2[row] = new String(text.substring(start, pos));
        break;
      case 3:
        column3[row] = new String(text.substring(start, pos));
        break;
      case 4:
        column4[row] = new String(text.substring(start, pos));
      }if (++colIndex >= pipes)
      {
        colIndex = 0;
        row++;
      }
      start = pos + 1;
    }
  }

  /**
   * Stored in whole seconds. getElapsedSeconds measures from this point.
   */
  public void markStartTime() {
    startTime = System.currentTimeMillis() / 1000L;
  }

  public long getElapsedSeconds() {
    return System.currentTimeMillis() / 1000L - startTime;
  }

  /**
   * The store keeps a single record, id 1, holding one long per entry of playTimes.
   */
  public void saveStats(int slot) {
    try { ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      for (int i = 0; i < playTimes.length; i++) {
        dataOut.writeLong(playTimes[i]);
      }RecordStore store = RecordStore.openRecordStore(statsStoreName, true);
      if (store.getNumRecords() > 0)
        store.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
      else
        store.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
      store.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void loadStats() {
    // Opening with create set makes an empty store if none exists. In that case playTimes keeps
    // its current values.
    try { RecordStore store = RecordStore.openRecordStore(statsStoreName, true);
      if (store.getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
        DataInputStream dataIn = new DataInputStream(byteIn);
        for (int i = 0; i < playTimes.length; i++) {
          playTimes[i] = dataIn.readLong();
        }dataIn.close();
      }
      store.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * slot must be 0, 1 or 2. playTimes has three entries, and slot 2 is the auto-save.
   */
  public void saveSlot(int slot) {
    activeSaveSlot = slot;
    // The timer restarts here, so the next save adds only the time played after this one.
    elapsedTime = getElapsedSeconds();
    markStartTime();
    // Stored totals are reloaded before adding, so the time written comes from the record store
    // plus this interval.
    loadStats();
    // The first save of a run replaces the slot's stored time with the elapsed time. Later saves
    // add to it.
    if (this.hasPlayed)
      playTimes[activeSaveSlot] += elapsedTime;
    else {
      this.hasPlayed = true;
      playTimes[activeSaveSlot] = elapsedTime;
    }
    // Play time is stored before the game record is written, so it is kept even if the write below
    // fails.
    saveStats(slot);
    // Example: 3725 seconds gives 1 h, 2 min and 5 s, shown as " 01:02:05". Hours above 99 keep
    // all their digits.
    long hours = playTimes[activeSaveSlot] / 60L / 60L;
    long minutes = playTimes[activeSaveSlot] / 60L % 60L;
    long seconds = playTimes[activeSaveSlot] % 60L;
    String hoursText = "" + hours;
    String minutesText = "" + minutes;
    String secondsText = "" + seconds;
    if (hoursText.length() == 1) hoursText = "0" + hours;
    if (minutesText.length() == 1) minutesText = "0" + minutes;
    if (secondsText.length() == 1) secondsText = "0" + seconds;
    String timeText = " " + hoursText + ":" + minutesText + ":" + secondsText;
    String slotName = "";
    int i;
    switch (slot) { case 0:
      slotName = "存档一";
      break;
    case 1:
      slotName = "存档二";
      break;
    case 2:
      slotName = "自动存档"; }

    // The auto-save entry is labelled without a play time.
    if (slot == 2)
      updateCharRecord(slotName, slotName);
    else
      updateCharRecord(slotName + timeText, slotName);
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);

      // The first field is the ItemSlot count. restoreState reads that many entries back into
      // existing slots.
      dataOut.writeShort(scriptVariables.size());
      for (i = 0; i < scriptVariables.size(); i++) {
        ItemSlot slotItem = (ItemSlot)scriptVariables.elementAt(i);
        dataOut.writeInt(slotItem.value);
        dataOut.writeByte(slotItem.count);
      }
      dataOut.writeShort(cameraX);
      dataOut.writeShort(cameraY);
      dataOut.writeBoolean(eventsEnabled);
      dataOut.writeBoolean(this.potionNoticeShown);
      dataOut.writeInt(bagItemIds.length);
      dataOut.writeBoolean(this.appraisalGiftGiven);
      dataOut.writeBoolean(this.setBonusActive);
      dataOut.writeByte(this.setBonusIndex);
      dataOut.writeInt(this.player.exp);
      dataOut.writeBoolean(this.attackLocked);
      dataOut.writeShort(this.player.level);
      dataOut.writeInt(this.player.money);
      dataOut.writeInt(Player.coins);
      dataOut.writeInt(this.player.attack);
      dataOut.writeInt(this.player.defense);
      dataOut.writeInt(this.player.magicPower);
      dataOut.writeInt(this.player.maxHp);
      dataOut.writeInt(this.player.maxMp);
      dataOut.writeInt(this.player.speed);
      dataOut.writeInt(this.player.hp);
      dataOut.writeInt(this.player.mp);
      
      dataOut.writeShort(this.player.str);
      dataOut.writeShort(this.player.agility);
      dataOut.writeShort(this.player.mapX);
      dataOut.writeShort(this.player.mapY);
      dataOut.writeShort(this.player.startX);
      dataOut.writeShort(this.player.startY);
      dataOut.writeByte(this.player.direction);
      dataOut.writeShort(this.player.lives);
      dataOut.writeByte(this.player.weaponType);
      dataOut.writeInt(Player.bonusExp);
      dataOut.writeInt(Player.bonusGold);
      dataOut.writeInt(this.bonusCount);
      for (i = 0; i < this.player.skillLevels.length; i++) dataOut.writeByte(this.player.skillLevels[i]);
      for (i = 0; i < Player.equipIds.length; i++) { dataOut.writeShort(Player.equipIds[i]);
        dataOut.writeByte(this.player.equipLevels[i]); }
      for (i = 0; i < itemSlots.length; i++) { dataOut.writeShort(itemSlots[i]);
        dataOut.writeByte(itemSlotFlags[i]); }
      for (i = 0; i < bagItemIds.length; i++) { dataOut.writeShort(bagItemIds[i]);
        dataOut.writeByte(bagStackCounts[i]);
        dataOut.writeByte(bagFlags[i]); }

      dataOut.writeByte(this.scenePakPath.getBytes().length);
      dataOut.write(this.scenePakPath.getBytes());
      dataOut.writeByte(this.mapEntryScript.getBytes().length);
      dataOut.write(this.mapEntryScript.getBytes());
      dataOut.writeInt(this.gameTicks);
      dataOut.writeBoolean(hasBonus);
      dataOut.writeBoolean(isFirstRun2);
      dataOut.writeInt(bestScore);
      dataOut.writeBoolean(isAutoSave);
      dataOut.writeInt(eventCounter);
      // saveVersion is incremented before it is written, so each save stores one more than the
      // value last loaded or saved.
      saveVersion += 1;
      dataOut.writeInt(saveVersion);
      dataOut.writeBoolean(hasBonus);
      dataOut.writeBoolean(showHints);
      dataOut.writeBoolean(isNight);
      dataOut.writeBoolean(eventDone);
      dataOut.writeBoolean(isCheatOn);
      dataOut.writeBoolean(isLocked);
      dataOut.writeBoolean(this.inShop);
      dataOut.writeInt(maxLevel);
      dataOut.writeUTF(ChatState.chatText);
      dataOut.writeUTF(statusText);
      for (i = 0; i < flagWords.length; i++) {
        dataOut.writeInt(flagWords[i]);
      }
      dataOut.writeInt(this.roleList.size());
      for (int j = 0; j < this.roleList.size(); j++) {
        ((RoleData)this.roleList.elementAt(j)).writeTo(dataOut);
      }RecordStore store = RecordStore.openRecordStore(saveStorePrefix + slotName, true);
      if (store.getNumRecords() > 0)
        store.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
      else
        store.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
      store.closeRecordStore();
      dataOut.close();
      byteOut.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Resets each active Player before dropping the list, then clears damage texts and the turn
   * counters.
   */
  public static void clearActiveObjects()
  {
    for (int i = 0; i < respawnQueue.size(); i++) {
      ((Player)respawnQueue.elementAt(i)).reset();
    }
    respawnQueue.removeAllElements();
    damageTexts.removeAllElements();
    quakeActive = false;
    quakeFrame = 0;
    quakeLength = 0;
  }

  public static void releaseSceneResources()
  {
    clearActiveObjects();
    // Starts at index 1, so element 0 is removed without being reset.
    for (int i = 1; i < sprites.size(); i++) {
      ((Player)sprites.elementAt(i)).reset();
    }sprites.removeAllElements();
    inputHandler.clear();
    effectList.removeAllElements();
    activeEffects.removeAllElements();
    foregroundSprites.removeAllElements();
    // All cache references are dropped before System.gc() so the old images can be reclaimed.
    // Fresh empty arrays are allocated only afterwards.
    cachedImageKeys = null;
    cachedImages = null;
    roleKeys = null;
    monsterTemplates = null;
    cachedAltImages = null;
    cachedAltImageKeys = null;
    System.gc();
    if (cachedImageKeys == null) cachedImageKeys = new String[maxImageSlots];
    if (cachedImages == null) cachedImages = new Image[maxImageSlots];
    if (roleKeys == null) roleKeys = new String[40];
    if (monsterTemplates == null) monsterTemplates = new AnimData[40];
    if (cachedAltImages == null) cachedAltImages = new Image[maxImageSlots];
    if (cachedAltImageKeys == null) cachedAltImageKeys = new String[maxImageSlots];
    // The counts go back to zero to match the new, empty arrays.
    cachedAltImageCount = 0;
    cachedImageCount = 0;
    roleCount = 0;
  }

  /**
   * Looks up the first cachedImageCount keys. On a miss the image comes from loader, or else from
   * the jar under "/role". With cache false, the image is loaded again on every call.
   */
  public static Image loadCachedImage(ResourceLoader loader, String key, boolean cache)
  {
    int index = -1;
    for (int i = 0; i < cachedImageCount; i++) {
      if ((cachedImageKeys[i] != null) && (key.compareTo(cachedImageKeys[i]) == 0)) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      Image image = loader.loadImage(key);
      if (image == null)
      {
        image = loadImageResource(key, "/role");
      }if (cache) {
        cachedImageKeys[cachedImageCount] = key;
        cachedImages[cachedImageCount] = image;
        cachedImageCount = ((byte)(cachedImageCount + 1));
      }
      return image;
    }
    return cachedImages[index];
  }

  /**
   * Paths should start with '/', since they resolve against the String class. A null prefix leaves
   * path unchanged. Any failure, including a missing resource, returns null.
   */
  public static Image loadImageResource(String path, String prefix)
  {
    try {
      if (prefix != null) path = prefix + path;
      InputStream resourceAsStream = GameCanvas.class.getResourceAsStream(path);
      // The first pass counts the bytes so the buffer can be sized exactly. The stream is then
      // reopened for the real read.
      int length = 0;
      while (resourceAsStream.read() != -1) length++; resourceAsStream.close();

      byte[] bytes = new byte[length];
      resourceAsStream = GameCanvas.class.getResourceAsStream(path);
      new DataInputStream(resourceAsStream).readFully(bytes);
      resourceAsStream.close();
      return Image.createImage(bytes, 0, bytes.length);
    } catch (Exception ex) {  }
    return null;
  }

  /**
   * Opening with create set makes the store if it is missing. The result is true only if it holds
   * at least one record. Errors return false.
   */
  private boolean hasRecordStore(String name)
  {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() > 0) { store.closeRecordStore();
        return true; }
      store.closeRecordStore();
    } catch (Exception ex) { ex.printStackTrace(); }
    return false;
  }
   static int sceneCode = 0;

   // Returns 0 once the level cap is reached
   public int expToNextLevel(Player player) {
      int N = player.level;
      if (player.levelCapFlag == 0 && player.level >= maxLevel) {
         player.level = maxLevel;
         player.exp = 0;
         return 0;
      } else {
         return 10 + (N - 1) * (N - 1) * (N - 1) * 80 / 100;
      }
   }

   /**
    * amount counts levels, not experience. Each pass adds exactly the current level's requirement
    * and then levels up, so 3 raises three levels unless the cap stops it.
    */
   public void gainExp(Player player, int amount) {
      for (int i = 0; i < amount; i++) {
         player.exp += expToNextLevel(player);
         levelUp(player);
      }
   }

   public void levelUp(Player player) {
      // The cap check inside the loop is what ends it at the cap. There the requirement is 0, so
      // the loop condition stays true.
      while (player.exp >= this.expToNextLevel(player)) {
         if (player.levelCapFlag == 0 && player.level >= maxLevel) {
            player.level = maxLevel;
            return;
         }

         // Take the requirement before level++ so it is measured at the old level. Surplus
         // experience carries over, and the loop can grant several levels in one call.
         player.exp -= this.expToNextLevel(player);
         player.maxHp = player.maxHp + 30;
         player.maxMp = player.maxMp + 15;
         player.baseMaxHp = player.baseMaxHp + 30;
         player.baseMaxMp = player.baseMaxMp + 15;
         player.baseAttack += 5;
         player.baseDefense += 3;
         player.hitRate = player.hitRate + 2;
         player.dodgeRate = player.dodgeRate + 2;
         // A level-up refills hp and mp to their new maximums; attack and defense take the raised
         // base values, which include what is equipped.
         player.hp = player.maxHp;
         player.mp = player.maxMp;
         player.attack = player.baseAttack;
         player.magicPower += 5;
         player.defense = player.baseDefense;
         player.level++;
         // Only the main player triggers the effect, and then only when bossCooldown is not
         // positive; it is set to 20 each time. skillTypes must hold at least 41 entries.
         if (player == GameCanvas.player && bossCooldown <= 0) {
            bossCooldown = 20;
            skillTypes[40].play(GameCanvas.player, 0, 40, 0, 0);
         }
      }
   }

   public void enterScene(String name) {
      this.clearMapData();
      releaseSceneResources();
      if (screenState != 13) {
         hintIndex = ImageUtil.random(0, StringTable.tips.length);
         this.tipLines = null;
         this.tipLines = wrapTextFixed(StringTable.tips[hintIndex], screenWidth - 30, '\n');
      }

      screenState = 13;
      this.enteredScenePak = name;
      if (currentPak != null) {
         currentPak.release();
         currentPak = null;
      }

      scenePakPath = name;
      this.scenePakCopy = name;
      currentPak = new ResourceLoader(name, true);
   }

   public final int getScrollTileX() {
      // Camera offsets are zero or negative, so the absolute value gives the number of scrolled
      // tiles. The guard covers the time before a map sets tile sizes.
      return tileWidth <= 0 ? 0 : Math.abs(cameraX) / tileWidth;
   }

   public final int getScrollTileY() {
      return tileHeight <= 0 ? 0 : Math.abs(cameraY) / tileHeight;
   }

   public final int getViewEndX() {
      // Two extra columns cover partly visible tiles, except when the right map edge sits exactly
      // on the screen edge.
      return mapCols * tileWidth + cameraX == screenWidth ? viewCols : viewCols + 2;
   }

   public final int getViewEndY() {
      return mapRows * tileHeight + cameraY == screenHeight ? viewRows : viewRows + 1;
   }

   public final short getTile(int x, int y, int layer) {
      return this.getTileValue(mapCols * 2 * y + x * 2, layer);
   }

   /**
    * Cell c, layer L is read at byte 4c + 2L + 6, after the 6-byte map header. For x=3, y=1,
    * mapCols=10, layer 1, getTile passes 26 and byte 60 is read. A null mapData returns 0, and an
    * offset outside the data returns -1.
    */
   public final short getTileValue(int offset, int layer) {
      if (this.mapData == null) {
         return 0;
      } else {
         offset = offset * 2 + layer * 2 + 6;
         int next = offset + 1;
         return offset >= 0 && offset < this.mapData.length && next >= 0 && next < this.mapData.length
            ? (short)(this.mapData[offset] << 8 | this.mapData[next] & 255)
            : -1;
      }
   }

   // Bubble sort of values, swapping the companion arrays alongside; -1 entries always end up last
   public static short[] sortWithSwap(short[] values, byte[] bytesA, byte[] bytesB, int order) {
      for (int i = 0; i < values.length; i++) {
         if (values[i] == -1) {
            values[i] = 500;
         }
      }

      for (int pass = 0; pass < values.length - 1; pass++) {
         // With order 0 the values end up largest first, so entries rewritten to 500 sort to the
         // front. With any other order they sort to the back. Values is changed in place and also
         // returned.
         for (int j = 0; j < values.length - 1; j++) {
            if (order == 0) {
               if (values[j] < values[j + 1]) {
                  short temp = values[j];
                  // Companion arrays are swapped at the same positions as values, so row j stays
                  // together. A null array is skipped; any other must be at least as long as
                  // values.
                  if (bytesA != null) {
                     byte tmpByte = bytesA[j];
                     bytesA[j] = bytesA[j + 1];
                     bytesA[j + 1] = tmpByte;
                  }

                  if (bytesB != null) {
                     byte tmpByte = bytesB[j];
                     bytesB[j] = bytesB[j + 1];
                     bytesB[j + 1] = tmpByte;
                  }

                  values[j] = values[j + 1];
                  values[j + 1] = temp;
               }
            } else if (values[j] > values[j + 1]) {
               short temp = values[j];
               if (bytesA != null) {
                  byte tmpByte = bytesA[j];
                  bytesA[j] = bytesA[j + 1];
                  bytesA[j + 1] = tmpByte;
               }

               if (bytesB != null) {
                  byte tmpByte = bytesB[j];
                  bytesB[j] = bytesB[j + 1];
                  bytesB[j + 1] = tmpByte;
               }

               values[j] = values[j + 1];
               values[j + 1] = temp;
            }
         }
      }

      for (int i = 0; i < values.length; i++) {
         if (values[i] == 500) {
            values[i] = -1;
         }
      }

      return values;
   }

   /**
    * readByte and readShort advance readPos and do no bounds check. Shorts are big-endian and
    * signed.
    */
   public byte readByte() {
      byte b = this.mapData[this.readPos];
      this.readPos++;
      return b;
   }

   public short readShort() {
      short s = (short)(this.mapData[this.readPos] << 8 | this.mapData[this.readPos + 1] & 255);
      this.readPos += 2;
      return s;
   }

   public static AnimData loadRole(ResourceLoader loader, String name, boolean cache) {
      int found = -1;
      int i = 0;
      byte[] data = null;

      // A cached name returns the shared instance. Otherwise the loader is tried before the /role
      // resource. Only 40 names fit in the cache, and without cache every call builds a new
      // AnimData.
      while (i < roleCount) {
         if (roleKeys[i] != null && name.compareTo(roleKeys[i]) == 0) {
            return monsterTemplates[i];
         }

         i++;
      }

      if (found == -1) {
         if (loader != null) {
            data = loader.readBytes(name);
         }

         if (data == null) {
            data = readResource(name, "/role");
         }

         if (data != null) {
            AnimData sprite = new AnimData(data);
            if (cache && roleCount < roleKeys.length) {
               roleKeys[roleCount] = name;
               monsterTemplates[roleCount] = sprite;
               roleCount++;
            }

            return sprite;
         }
      }

      return null;
   }

   /**
    * Any failure, including a missing resource, yields null.
    */
   public static byte[] readResource(String name, String folder) {
      try {
         if (folder != null) {
            name = folder + name;
         }

         InputStream in = GameCanvas.class.getResourceAsStream(name);
         byte[] data = new byte[in.available()];
         new DataInputStream(in).readFully(data);
         int mode = 0;
         ByteArrayInputStream source = new ByteArrayInputStream(data);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] header = new byte[4];
         source.read(header);

         // Only data whose header matches the packed format gets unpacked
         for (int i = 2; i >= 0; i--) {
            if (header[i] != ResourceLoader.packedHeader[i]) {
               mode = 1;
            }
         }

         if (mode == 0 && header[3] != ResourceLoader.packedHeader[3]) {
            if (header[3] == ResourceLoader.rawHeader[3]) {
               mode = 2;
            } else {
               mode = 1;
            }
         }

         if (mode == 0) {
            ImageUtil.decompress(source, out, 0, 1);
            data = out.toByteArray();
         }

         out.close();
         source.close();
         in.close();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   private boolean loadMap(String name) {
      this.clearMapData();
      releaseSceneResources();
      this.setTransition(false, 0);
      this.setRepaintPending(false);
      InventoryStore.entries.removeAllElements();
      player.effects.removeAllElements();
      player.floatTexts.removeAllElements();
      // gameState stays 4 while loading and becomes 3 at the end. checkTrigger loads no scripts in
      // state 4.
      gameState = GAME_STATE_SCRIPT_WAIT;
      cameraY = cameraX = 0;
      comboTicks = 0;
      this.mapDirty = true;
      this.mapEntryScript = this.currentScript;
      mapName = name;
      this.cellScriptNames = null;
      lastSpriteId = 0;
      sprites.addElement(player);
      player.resetForMap();
      this.startLevel = player.level;
      this.readPos = 0;
      this.mapData = currentPak.readBytes(name);
      if (this.mapData == null) {
         this.mapData = readResource(name, "/map");
      }

      // The header order is cols, rows, tile width, tile height, then two shorts per cell in
      // row-major order, matching getTileValue.
      mapCols = this.readShort();
      mapRows = this.readShort();
      // Tile sizes come from signed bytes; a zero width or height makes the view division below
      // throw.
      tileWidth = this.readByte();
      tileHeight = this.readByte();
      this.gridOffsets = new int[mapCols][mapRows];
      this.overlayLayer = new int[mapCols][mapRows];
      this.readTileFlags();
      this.tileCosts = new int[mapCols][mapRows];
      short count = this.readShort();
      int i = 0;

      while (i < count) {
         short pos = this.readShort();
         // Positions are linear cell indices, row * mapCols + col.
         int col = pos % mapCols;
         int row = pos / mapCols;
         byte cost = this.readByte();
         this.tileCosts[col][row] = this.tileCosts[col][row] + cost;
         i++;
      }

      count = this.readShort();
      i = 0;

      while (i < count) {
         short pos = this.readShort();
         int col = pos % mapCols;
         int row = pos / mapCols;
         byte cost = this.readByte();
         // Both lists add into one cell value: the first adds as is, the second adds 8 times its
         // value. Costs 2 and 1 give 2 + 8 = 10.
         this.tileCosts[col][row] = this.tileCosts[col][row] + (cost << 3);
         i++;
      }

      // entryCount is a signed byte, so at most 127 entries. Each entry is a position short, a
      // length byte, then that many text bytes.
      byte entryCount = this.readByte();
      String[] entries = new String[entryCount];
      int[] entryPositions = new int[entryCount];
      int filled = 0;
      int n = 0;

      while (n < entryCount) {
         short pos = this.readShort();
         byte len = this.readByte();
         entryPositions[filled] = pos;
         String entry = new String(this.mapData, this.readPos, len);
         this.readPos = this.readPos + len;
         entries[filled++] = entry;
         n++;
      }

      // Entries starting with '.' describe spawns; the others are named spots
      int eventEntries = 0;

      // Character 46 is '.'.
      for (int k = 0; k < entries.length; k++) {
         if (entries[k].charAt(0) == 46) {
            eventEntries++;
         }
      }

      String[] events = new String[eventEntries];
      int[] eventPositions = new int[eventEntries];
      int namedCount = entryCount - eventEntries;
      this.cellScriptNames = new String[namedCount];
      this.cellScriptPositions = new int[namedCount];
      int namedIndex = 0;
      int eventIndex = 0;

      for (int k = 0; k < entryCount; k++) {
         if (entries[k].charAt(0) != 46) {
            this.cellScriptPositions[namedIndex] = entryPositions[k];
            this.cellScriptNames[namedIndex] = entries[k];
            namedIndex++;
         } else {
            events[eventIndex] = entries[k];
            eventPositions[eventIndex] = entryPositions[k];
            eventIndex++;
         }
      }

      this.backgroundId = this.readByte();
      this.loadMapImages();
      viewCols = screenWidth / tileWidth;
      // On a 240x320 screen with 16x16 tiles this gives viewCols 15 and viewRows 21.
      viewRows = screenHeight / tileHeight + 1;
      if (useMapBuffer) {
         // The buffer is one tile larger than the view each way: 256x352 in the example above. It
         // is created only while useMapBuffer is set.
         bgImage = Image.createImage((viewCols + 1) * tileWidth, (viewRows + 1) * tileHeight);
         this.bgWidth = bgImage.getWidth();
         this.bgHeight = bgImage.getHeight();
         this.bgGraphics = bgImage.getGraphics();
         this.bgGraphics.setColor(0);
      }

      for (int e = 0; e < events.length; e++) {
         // Each spawn entry holds records split by '|', and each record holds fields split by '.'.
         // Its column and row come from the entry's map position.
         String[] s = wrapText(events[e].substring(1, events[e].length()) + '.', 1000, '|');

         for (int j = 0; j < s.length; j++) {
            String[] fields = wrapText(s[j], 1000, '.');
            int x = 0;
            int y = 0;
            int npcType = eventPositions[e] % mapCols;
            int row = eventPositions[e] / mapCols;
            int extra = 0;
            if (fields != null && fields.length > 0) {
               x = parseIntOrZero(fields[0]);
            }

            if (fields != null && fields.length > 1) {
               y = parseIntOrZero(fields[1]);
            }

            if (fields != null && fields.length > 4) {
               extra = parseIntOrZero(fields[4]);
            }

            // Types 39, 52 and 140 need at least four fields. fields[3] is used only when there
            // are five, otherwise -1 is passed.
            if (x == 39 || x == 52 || x == 140) {
               if (fields != null && fields.length > 3) {
                  int third = parseIntOrZero(fields[2]);
                  int fourth = -1;
                  if (fields != null && fields.length > 4) {
                     fourth = parseIntOrZero(fields[3]);
                  }

                  createSprite(x, y, third, fourth, npcType, row);
                  continue;
               }
            } else {
               // Other types always spawn. With four or more fields, stats are then added to
               // lastSpriteId.
               spawnSprite(x, y, npcType, row, 0, extra, 0, 0, 0);
               if (fields != null && fields.length > 3) {
                  int third = parseIntOrZero(fields[2]);
                  int fourth = parseIntOrZero(fields[3]);
                  addStatsByType(lastSpriteId, third, fourth, 2);
                  continue;
               }
            }
         }
      }

      gameState = 3;
      return true;
   }

   public void readTileFlags() {
      for (int row = 0; row < mapRows; row++) {
         for (int col = 0; col < mapCols; col++) {
            this.gridOffsets[col][row] = this.readShort();
            this.overlayLayer[col][row] = this.readShort();
         }
      }
   }

   public void clearMapData() {
      this.mapData = null;
      this.mapTiles = null;
      this.cellScriptNames = null;
      this.cellScriptPositions = null;
      System.gc();
   }

   /**
    * mapData must already be read, because currentPak is replaced first by /map.pak for tile
    * images and then by the scenePakPath loader.
    */
   private void loadMapImages() {
      currentPak = null;
      currentPak = new ResourceLoader("/map.pak", true);
      System.gc();
      this.tileIds = this.readTileIds();
      this.mapTiles = new Image[this.tileIds.length];

      for (int i = 0; i < this.tileIds.length; i++) {
         this.mapTiles[i] = currentPak.readImage("/" + this.tileIds[i] + ".png");
      }

      currentPak = null;
      System.gc();
      currentPak = new ResourceLoader(this.scenePakPath, true);
   }

   // Collects the distinct positive tile ids of the map
   public short[] readTileIds() {
      // The scan covers both layer shorts of every cell. Ids are taken as absolute values, and 0
      // is never collected.
      short[] found = new short[mapCols * mapRows * 2];
      short count = 0;

      for (int i = 0; i < mapCols * mapRows * 2 * 2; i += 2) {
         boolean isNew = true;
         short id = (short)Math.abs(this.mapData[i + 6] << 8 | this.mapData[i + 6 + 1] & 255);

         for (int j = 0; j < found.length; j++) {
            if (id == found[j]) {
               isNew = false;
               break;
            }
         }

         if (isNew && id > 0) {
            found[count] = id;
            count++;
         }
      }

      short[] result = new short[count];

      for (int i = 0; i < result.length; i++) {
         result[i] = found[i];
      }

      return result;
   }

   /**
    * Returns a 1-based index into mapTiles; 0 means no image.
    */
   public int getTileImageIndex(int tileId) {
      if (tileId <= 0) {
         return 0;
      } else {
         for (int i = 0; i < this.tileIds.length; i++) {
            if (this.tileIds[i] == tileId) {
               return i + 1;
            }
         }

         return 0;
      }
   }

   /**
    * Matches a named entry by its map position and returns its index in cellScriptNames.
    */
   public int findCellScriptIndex(int id) {
      if (this.cellScriptPositions == null) {
         return -1;
      } else {
         for (int i = 0; i < this.cellScriptPositions.length; i++) {
            if (id == this.cellScriptPositions[i] && this.cellScriptNames[i] != null) {
               return i;
            }
         }

         return -1;
      }
   }

   public static boolean isConfirmKey(int pressedKey) {
      return pressedKey == 6 || pressedKey == KEY_NUM5 || pressedKey == 5;
   }

   public boolean tryMove(byte dir) {
      boolean moved = false;
      if (!player.isBusy() && !player.frozen) {
         player.lastFacing = player.facing;
         player.inputDirection = dir;
         player.facing = dir;
         // Facing changes even when no action starts. An action starts only if action 7 is not
         // running, no flash is active and the new facing is not turn-locked.
         if (player.action != 7 && !moveCooldownActive && Player.turnLocks[player.facing] == 0) {
            player.frame = 0;
            lastDirection = dir;
            moveCooldownActive = true;
            if (dir == 0) {
               player.action = 2;
               player.comboStep = 0;
            } else {
               player.action = 7;
            }

            player.actionTick = 0;
            player.actionLength = 10;
            moved = true;
         }

         // Resets whenever the player is neither busy nor frozen, whether or not an action
         // started.
         comboTicks = 100;
         return moved;
      } else {
         return moved;
      }
   }

   public void checkTrigger(Player player) {
      // Needs a selected actor and probeTile inside the map.
      if (!this.blocked && this.getActorById(contactActorId) != null && this.probeTile >= 0 && this.probeTile < mapCols * mapRows) {
         String script = player.script;
         // Facing is 3 when the target's y is smaller, otherwise 4.
         if (player.y < GameCanvas.player.y) {
            GameCanvas.player.face(3);
         } else {
            GameCanvas.player.face(4);
         }

         if (script != null && gameState != GAME_STATE_SCRIPT_WAIT) {
            loadScriptFile(currentPak, script);
         }

         gameState = 3;
      }
   }

   public void checkInteraction() {
      // Nothing happens while a script is running
      if (scriptLines != null && scriptLines.size() > 0) {
         return;
      }

      // Every handled kind clears the selection afterwards, except the attackLocked return, which
      // keeps it.
      Player player = this.getActorById(contactActorId);
      if (player != null) {
         switch (player.kind) {
            case 0:
               if (player.script != null) {
                  this.checkTrigger(player);
               }
               break;
            case 1:
            case 2:
            case 3: {
               if (this.attackLocked) {
                  return;
               }

               int dir = 0;
               if (dir < 0) {
                  dir = 0;
               }

               // Kinds 1 to 3 act only from actions 0, 1 or 35, always with direction 0, which in
               // tryMove starts action 2.
               if (GameCanvas.player.action != 0 && GameCanvas.player.action != 1 && GameCanvas.player.action != 35) {
                  break;
               }

               GameCanvas.player.lastFacing = GameCanvas.player.facing;
               GameCanvas.player.inputDirection = (byte)dir;
               GameCanvas.player.facing = (byte)dir;
               this.tryMove((byte)dir);
               break;
            }
            case 4:
               this.openChest(player);
               inBattle = false;
               break;
            case 5:
               this.collectItem(player);
               break;
            default:
               break;
         }

         contactActorId = 0;
      }
   }

   // A negative item id means a gold pickup of at least that amount
   public void collectItem(Player player) {
      short itemId = player.itemId;
      if (itemId < 0) {
         // An id of -50 gives 50 plus ImageUtil.random(10, 25).
         int gold = Math.abs(itemId) + ImageUtil.random(10, 25);
         GameCanvas.player.showMessage("获取" + gold + " 金钱", 500);
         Player.money += gold;
         removeSprites(player.objectId, 0, 0);
      } else {
         int freeSlot = findFreeSlot(bagItemIds);
         // With no free slot the pickup stays on the map and only a message is shown.
         if (freeSlot >= 0) {
            GameCanvas.player.showMessage("得到" + itemTypes[itemId].name, 500);
            removeSprites(player.objectId, 0, 0);
            addItem(itemId, 1, 0, -1);
            if (countFreeSlots(bagItemIds) <= 3) {
               addMessage("背包快满了，注意整理", 100, false);
            }
         } else {
            GameCanvas.player.showMessage("物品已满", 500);
         }
      }
   }

  static int highlightColor = 14460940;

  byte[] dataBuffer;
  static int lastDirectionKey;
  static int stepCounter = 0;

  int selectedIndex5;

  public void openChest(Player chest) {
    byte chestId = chest.flagId;

    // Order matters: an emptied chest is reported before a full bag, and nothing is taken unless a
    // bag slot is free.
    if (isFlagSet(chestId) == 0) {
      addMessage("你已经拿过了，不要这么贪心好不好", 1000, false);
      return;
    }

    if (countFreeSlots(bagItemIds) == 0) {
      addMessage("大侠，你的背包满啦~整理一下行囊吧，免得错过好东西~", 1000, false);
      return;
    }

    if (chest.lockType == 0) {
      // && binds tighter than ||: sprites 52 and 140 open freely, and sprite 39 needs skill 20
      // learned.
      if (chest.spriteId == 52 ||
          chest.spriteId == 140 || chest.spriteId == 39 && player.skillLevels[20] >= 0) {
        // A negative loot id is an amount of money, otherwise an item index
        if (chest.lootId < 0) {
          int amount = Math.abs(chest.lootId);
          addCoins(amount);
          addMessage("得到:" + amount + "钱", 1000, false);
        } else {
          addItem(chest.lootId, 1, 0, -1);
          addMessage("得到:" + itemTypes[chest.lootId].name, 1000, false);
        }
        setFlag(chestId, 0);

        // Each chest sprite has its own opened frame.
        switch (chest.spriteId) {
        case 39:
          chest.frameIndex = 3;
          break;
        case 52:
          chest.frameIndex = 1;
          break;
        case 140:
          chest.frameIndex = 5;
          break;
        }
      } else {
        addMessage("需要开锁技能", 1000, false);
        addMessage("可点击秘籍进入超级商店学习开锁技能", 1000, false);
      }
    } else if (player.skillLevels[20] >= 0) {
      if (chest.lootId < 0) {
        int amount = Math.abs(chest.lootId);
        addCoins(amount);
        addMessage("得到:" + amount + "钱", 1000, false);
      } else {
        addItem(chest.lootId, 1, 0, -1);
        addMessage("得到:" + itemTypes[chest.lootId].name, 1000, false);
      }
      setFlag(chestId, 0);
      chest.frameIndex = 3;
    } else {
      addMessage("需要开锁技能", 1000, false);
      addMessage("可点击秘籍进入超级商店学习开锁技能", 1000, false);
    }
  }

  public void upgradeSkill(int index, int mode) {
    skillTypes[41].apply(player, 0, 41, 0, 0);
    // Mode -1 restores flat amounts. Mode 8 restores a percentage of the maximum: maxHp 200 with
    // hpValue 30 restores 60.
    switch (mode) {
      case -1:
        restoreHp(itemTypes[index].hpValue);
        restoreMp(itemTypes[index].mpValue);
        break;
      case 8:
        restoreHp(player.maxHp * itemTypes[index].hpValue / 100);
        restoreMp(player.maxMp * itemTypes[index].mpValue / 100);
        break;
    }
    // One item is used up in every mode, including modes that restore nothing.
    decrementBagSlot(findItemSlot(index));
  }

  public boolean canUpgradeSkill(int index) {
    boolean result = true;
    // Starts at -1, adds 1 if HP is missing and 2 if MP is missing, so it stays -1 only when both
    // are full. Use is refused only then, even if the item restores the stat that is full.
    byte flags = -1;

    if (player.hp < player.maxHp) {
      ++flags;
    }
    if (player.mp < player.maxMp) {
      flags += 2;
    }
    if (itemTypes[index].hpValue > 0 && flags == -1) {
      result = false;
    }
    if (itemTypes[index].mpValue > 0 && flags == -1) {
      result = false;
    }
    return result;
  }

  public void decrementBagSlot(int slot) {
    --bagStackCounts[slot];
    // Once the count reaches zero the slot is freed with id -1 and its menu label is cleared.
    if (bagStackCounts[slot] <= 0) {
      bagItemIds[slot] = -1;
      bagFlags[slot] = 0;
      if (bagMenu != null) {
        bagMenu.labels[slot] = null;
      }
    }
  }

  public void openTabMenu(int startIndex) {
    needsRedraw = true;
    menuTabBar = new Menu(menuTabImages[0], 0, 0, 1, 7, 0, 0);
    menuTabBar.selectedImages = menuTabImages[1];
    menuTabBar.showFrame = false;
    menuTabBar.setScrollable(false);
    menuTabBar.reset();
    menuTabBar.align = 2;
    menuTabBar.x = 68;
    menuTabBar.y = 28;

    // 0 means keep the default menu entry.
    if (startIndex == 0) {
      menuTabBar.selectedIndex = defaultMenuIndex;
    } else {
      menuTabBar.selectedIndex = startIndex;
    }

    if (backgroundSprite != null) {
      if (getVariable("miss5") == 1) {
        backgroundSprite.setAnimation(9);
      } else {
        backgroundSprite.setAnimation(4);
      }
    }
    menuTabBar.active = false;

    int gsValue = getVariable("gs");
    // A negative story stage is clamped so it can index dialogTexts.
    if (gsValue < 0) {
      gsValue = 0;
    }

    syncSelection();
    guide = new Scroller("/af.png", "/af.crd", true);
    guide.setAnimation(34);

    storyLines = wrapTextFixed(dialogTexts[gsValue], 180, '\n');
    screenState = 16;
  }

  public void reloadPlayerSprite() {
    // The old sprite is released and collected before loading, so both sprites are never held in
    // memory together.
    player.spriteData = null;
    player.images[0] = null;
    System.gc();
    player.spriteData = loadSpriteData(player.dataPath);
    player.images[0] = resourceLoader.loadImage(player.imagePaths[0]);
    if (player.images[0] == null) {
      player.images[0] = loadImageResource(player.imagePaths[0], "/role");
    }
    player.setSpriteData(player.spriteData);
  }

  public void loadGnSprite() {
    player.spriteData = null;
    player.images[0] = null;
    System.gc();
    player.spriteData = loadSpriteData("/gn.crd");
    player.images[0] = resourceLoader.loadImage("/gn.png");
    if (player.images[0] == null) {
      player.images[0] = loadImageFromPath("/gn.png", "/role", "/gn2.plt");
    }
    player.setSpriteData(player.spriteData);
  }

  // Flags are packed 30 to an int.
  public void setFlag(int flag, int value) {
    // Flags are packed 30 to an int: flag 65 lives in word 2, bit 5. A set bit means the chest or
    // event is still available, so setting it to 0 marks it as used.
    if (flag < 0 || flag > flagWords.length * 30) {
      return;
    }

    int bit = flag % 30;
    int word = flag / 30;

    if (value == 0) {
      if (isFlagSet(flag) != 0) {
        // XOR is applied only when the bit is already set, so it always clears and never turns a
        // cleared bit back on.
        flagWords[word] = flagWords[word] ^ 1 << bit;
      }
    } else {
      flagWords[word] = flagWords[word] | 1 << bit;
    }
  }

  public static int isFlagSet(int flag) {
    if (flag < 0 || flag > flagWords.length * 30) {
      return -1;
    }

    int bit = flag % 30;
    int word = flag / 30;

    // Returns the masked bit value rather than 1, so callers must test against 0. Out of range
    // gives -1.
    return flagWords[word] & 1 << bit;
  }

  public void keyPressed(int keyCode) {
    if (keyCode == -10)
      return;

    lastRawKey = keyCode;
    int key = translateKey(keyCode);
    Player.idleTicks = 0;
    inBattle = true;

    if (key == KEY_NUM0 && isCreditsShown) {
      endCredits();
    }

    // While messages are queued, keys only advance the dialog and nothing else runs. The first
    // press jumps to the end of the text and the next one dismisses it. Entries marked "true" are
    // not dismissed by a key.
    if (messageQueue.size() > 0 && screenState != 39) {
      if (isConfirmKey(key) || key == 7 || key == KEY_NUM0) {
        String[] entry = (String[]) messageQueue.elementAt(0);

        if (entry.length == 3 && !entry[2].equals("true")) {
          int limit = parseIntOrZero(entry[1]);
          if (dialogStep < limit) {
            dialogStep = limit - 1;
          } else {
            dismissDialog();
          }
        }

        if (key == 7 || key == KEY_NUM0) {
          int limit = parseIntOrZero(entry[1]);
          if (entry.length == 3 && dialogStep < limit) {
            dialogStep = limit - 1;
          }
        }
      }
      return;
    }

    // Sign is dropped only after dialog handling, which sees the raw translated key.
    if (key < 0) {
      key = Math.abs(key);
    }

    eventTimer = key;
    keyReady = true;

    if (dead || inputBlocked || alertShown) {
      return;
    }

    switch (screenState) {
      case 11:
        if (lastDirectionKey == key && !attackLocked) {
          autoAttack = true;
          player.action = 9;
          player.actionFlag = 1;
        }

        Player actor = getActorById(contactActorId);
        // Status 5 on the selected actor means it can be picked up.
        if (actor.status == 5) {
          collectItem(actor);
          contactActorId = 0;
        }

        // Each direction code and its keypad digit (50, 56, 52, 54 are '2', '8', '4', '6') share
        // one case.
        switch (key) {
          case 1:
          case 2:
          case 3:
          case 4:
          case KEY_NUM2:
          case KEY_NUM4:
          case KEY_NUM6:
          case KEY_NUM8:
            player.moving = true;
            lastDirectionKey = key;
            keyTimer = 5;
            break;

          case 5:
          case KEY_NUM5:
            checkInteraction();
            break;
        }

        switch (key) {
          case 1:
          case KEY_NUM2:
            upHeld = true;
            break;

          case 2:
          case KEY_NUM8:
            downHeld = true;
            break;

          case 3:
          case KEY_NUM4:
            leftHeld = true;
            break;

          case 4:
          case KEY_NUM6:
            rightHeld = true;
            break;
        }
        break;

      case 17:
      case 24:
      case 58:
      case 59:
      case 60:
      case 65:
      case 67:
      case 68:
      case 77:
      case 79:
      case 90:
      case 95:
      case 97:
      case 102:
      case 109:
        switch (key) {
          case 1:
          case KEY_NUM2:
            upHeld = true;
            break;

          case 2:
          case KEY_NUM8:
            downHeld = true;
            break;

          case 3:
          case KEY_NUM4:
            leftHeld = true;
            break;

          case 4:
          case KEY_NUM6:
            rightHeld = true;
            break;
        }
        break;
    }
  }

  public static void drawGrid(Graphics graphics, int x, int y, int width, int height, int color, int spacing) {
    graphics.setColor(color);
    graphics.setClip(x, y, width, height);

    // Lines run diagonally, and the loop covers height + width so lines that start above the box
    // still fill its lower corner. The clip cuts them to the rectangle.
    for (int i = 0; i <= height + width; ++i) {
      if (i % spacing == 0) {
        graphics.drawLine(x, y + i - width, x + width, y + i + width - width);
      }
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawRect(x, y, width, height);
  }

  public SpriteData loadSpriteData(String name) {
    byte[] data = null;

    // Sources are tried in order: resourceLoader, then currentPak, then the "/role" resource.
    if (resourceLoader != null) {
      data = resourceLoader.loadBytes(name);
    }
    if (data == null && currentPak != null) {
      data = currentPak.loadBytes(name);
    }
    if (data == null) {
      data = readResource(name, "/role");
    }
    return new SpriteData(data);
  }

  public void updateMusic() {
    // A null setting means music is off.
    if (enteredScenePak == null) {
      return;
    }

    String path = "/3.mid";
    int track = 1;
    int gsValue = getVariable("gs");

    // The first of 32 map rows whose column 0 matches the stage supplies the track from column 3.
    for (int i = 0; i < 32; ++i) {
      if (readMapValue(i, 0) == currentStage) {
        track = readMapValue(i, 3);
        break;
      }
    }

    if (gsValue > 47) {
      switch (currentStage) {
      case 6:
        track = 8;
        break;
      case 7:
        track = 8;
        break;
      case 8:
        track = 8;
        break;
      case 9:
        track = 8;
        break;
      }
    }

    // Checked after the gs > 47 rule, so stage 7 at gs 68 plays track 10.
    if (gsValue == 68) {
      switch (currentStage) {
      case 7:
        track = 10;
        break;
      }
    }

    // A track outside 1 to 10 falls back to "/3.mid".
    if (track >= 1 && track <= 10) {
      path = "/" + track + ".mid";
    }

    // Music restarts only when the path changes.
    if (!path.equals(currentMidi)) {
      currentMidi = path;
      playMusic(path);
    }
  }
    static int extraCount = 0;
    Menu bankMenu;
    Menu mainPanel;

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
        // An open webPageView takes every key until its state reaches 4. The screen under it sees
        // nothing until then.
        if (webPageView != null && webPageView.state != 4) {
            webPageView.handleKey(keyCode);
            return;
        }
        switch (screenState) {
            case 11: {
                switch (keyCode) {
                    case 6: {
                        loadMenuImages();
                        openTabMenu(0);
                        break;
                    }
                    case 7: {
                        openShop(5);
                        break;
                    }
                    // Key codes 35 and 42 are '#' and '*', and 49 to 57 are the digits '1' to '9'.
                    // Each code is matched against actionKeys, and its index picks the equip slot.
                    case KEY_POUND:
                    case KEY_STAR:
                    case KEY_NUM1: 
                    case KEY_NUM3: 
                    case KEY_NUM7: 
                    case KEY_NUM9: {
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
                            // An equip slot value above 0 is a skill index into skillTypes. A
                            // value of -2 or below is an item stored as -(id + 2), so -2 means
                            // item 0 and -5 means item 3. Values -1 and 0 are empty slots.
                            if (Player.hotkeys[i] > 0) {
                                if (attackLocked) {
                                    addMessage("\u65e0\u6cd5\u653b\u51fb", 10, true);
                                    break;
                                }
                                // The skill is cast at level - 1, with the slot value used both as
                                // the skill id and as the index into itemLevels.
                                GameCanvas.skillTypes[Player.hotkeys[i]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.hotkeys[i], GameCanvas.player.itemLevels[Player.hotkeys[i]], 0);
                                continue;
                            }
                            if (Player.hotkeys[i] > -2) continue;
                            if (attackLocked) {
                                addMessage("\u65e0\u6cd5\u5403\u836f", 10, true);
                                break;
                            }
                            // useItem reads selectedIndex to know which quick slot the item came
                            // from, so it must be set first.
                            selectedIndex = i;
                            useItem(-(Player.hotkeys[i] + 2));
                        }
                    }
                }
                break;
            }
            case STATE_DIALOG: {
                // Keys 6 and 7 never advance the dialog.
                if (keyCode == 6) break;
                if (keyCode == 7) break;
                alertTicks = 2;
                alertShown = true;
                // A key press while the line is still being revealed (slideDivisor between 0 and
                // maxSlideDivisor) jumps to the full line. Once the line is complete and the 3-tick
                // cooldown has run out, the next key advances to the next line.
                if (slideDivisor >= maxSlideDivisor && cooldown <= 0) {
                    ++lineCount;
                    cooldown = 3;
                } else if (slideDivisor != 0) {
                    slideDivisor = maxSlideDivisor;
                }
                // The dialog ends when lineCount reaches the last index. With 5 lines it closes
                // once lineCount is 4, then hands control back to state 11.
                if (lineCount >= GameCanvas.dialogLines.length - 1) {
                    previousState = STATE_DIALOG;
                    setGameState(3);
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
                handleTabMenuKey(keyCode);
                break;
            }
            case 18: {
                pauseMenu.handleKey(keyCode);
                // Keys 7 and 11 close the dialog. If a parent dialog is still open, it is shown
                // and unlocked again in state 16; otherwise play resumes in state 11.
                if (keyCode == 7 || keyCode == 11) {
                    pauseMenu = null;
                    if (menuTabBar != null) {
                        menuTabBar.setVisible(true);
                        menuTabBar.setLocked(false);
                        screenState = 16;
                        break;
                    }
                    screenState = 11;
                }
                break;
            }
            case 28: {
                // Only the digit key that matches expectedDigit is accepted. For example, expectedDigit 3
                // accepts only code 51, which is '3'. expectedDigit is then set to -1 so the prompt
                // cannot fire twice.
                if (48 + expectedDigit != keyCode) break;
                expectedDigit = -1;
                screenState = 11;
                setGameState(3);
                switch (keyCode) {
                    // Digit keys map to fixed quick slots: '1' to slot 0, '3' to 1, '7' to 2, '9'
                    // to 3, '*' to 4 and '#' to 5. Each slot uses the same skill/item encoding as
                    // in state 11.
                    case KEY_NUM1: {
                        if (Player.hotkeys[0] > 0) {
                            GameCanvas.skillTypes[Player.hotkeys[0]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.hotkeys[0], GameCanvas.player.itemLevels[Player.hotkeys[0]], 0);
                            break;
                        }
                        if (Player.hotkeys[0] > -2) break;
                        selectedIndex = 0;
                        useItem(-(Player.hotkeys[0] + 2));
                        break;
                    }
                    case KEY_NUM3: {
                        if (Player.hotkeys[1] > 0) {
                            GameCanvas.skillTypes[Player.hotkeys[1]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.hotkeys[1], GameCanvas.player.itemLevels[Player.hotkeys[1]], 0);
                            break;
                        }
                        if (Player.hotkeys[1] > -2) break;
                        selectedIndex = 1;
                        useItem(-(Player.hotkeys[1] + 2));
                        break;
                    }
                    case KEY_NUM5: {
                        // Key '5' moves only on maps 0, 1 and 35.
                        if (GameCanvas.player.mapId != 0 && GameCanvas.player.mapId != 1 && GameCanvas.player.mapId != 35) break;
                        tryMove((byte)0);
                        break;
                    }
                    case KEY_NUM7: {
                        if (Player.hotkeys[2] > 0) {
                            GameCanvas.skillTypes[Player.hotkeys[2]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.hotkeys[2], GameCanvas.player.itemLevels[Player.hotkeys[2]], 0);
                            break;
                        }
                        if (Player.hotkeys[2] > -2) break;
                        selectedIndex = 2;
                        useItem(-(Player.hotkeys[2] + 2));
                        break;
                    }
                    case KEY_STAR: {
                        if (Player.hotkeys[4] > 0) {
                            GameCanvas.skillTypes[Player.hotkeys[4]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.hotkeys[4], GameCanvas.player.itemLevels[Player.hotkeys[4]], 0);
                            break;
                        }
                        if (Player.hotkeys[4] > -2) break;
                        selectedIndex = 4;
                        useItem(-(Player.hotkeys[4] + 2));
                        break;
                    }
                    case KEY_POUND: {
                        if (Player.hotkeys[5] > 0) {
                            GameCanvas.skillTypes[Player.hotkeys[5]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.hotkeys[5], GameCanvas.player.itemLevels[Player.hotkeys[5]], 0);
                            break;
                        }
                        if (Player.hotkeys[5] > -2) break;
                        selectedIndex = 5;
                        useItem(-(Player.hotkeys[5] + 2));
                        break;
                    }
                    case KEY_NUM9: {
                        if (Player.hotkeys[3] > 0) {
                            GameCanvas.skillTypes[Player.hotkeys[3]].cast(GameCanvas.player, GameCanvas.player.level - 1, Player.hotkeys[3], GameCanvas.player.itemLevels[Player.hotkeys[3]], 0);
                            break;
                        }
                        if (Player.hotkeys[3] > -2) break;
                        selectedIndex = 3;
                        useItem(-(Player.hotkeys[3] + 2));
                        break;
                    }
                }
                break;
            }
            case 38: {
                if (saveListMenu != null) {
                    saveListMenu.handleKey(keyCode);
                }
                switch (keyCode) {
                    case 7: 
                    case 11: {
                        saveListMenu = null;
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
                    titleMenu.setLocked(false);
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
                    pauseMenu.setLocked(false);
                    break;
                }
                break;
            }
            case 50: {
                if (deletePromptMenu != null) {
                    deletePromptMenu.handleKey(keyCode);
                    if (keyCode == 7 || keyCode == 11) {
                        deletePromptMenu = null;
                    }
                } else {
                    deleteConfirmMenu.handleKey(keyCode);
                    if (keyCode == 7 || keyCode == 11) {
                        deleteConfirmMenu = null;
                        // The delete prompt is stacked on the save list in state 38, so closing it
                        // unlocks saveListMenu again.
                        screenState = 38;
                        saveListMenu.setLocked(false);
                    }
                }
                break;
            }
            case 58: {
                if (keyCode != 7) break;
                saveSlotMenu = null;
                skillMenu.setLocked(false);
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
                watermarkImage = null;
                endCredits();
                if (pauseMenu != null) {
                    screenState = 18;
                    pauseMenu.setLocked(false);
                    break;
                }
                screenState = 41;
                break;
            }
            case STATE_CONFIRM: {
                if (confirmDialog == null) break;
                confirmDialog.handleKey(keyCode);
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
                        setGameState(3);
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
                            Player.money -= Player.money * 30 / 100;
                            GameCanvas.player.hp = 0;
                            GameCanvas.player.maxHp = 100;
                            GameCanvas.player.mp = 50;
                            // The script to reload is "/" + the value of variable "s" + ".s". For
                            // example, value 3 gives "/3.s".
                            String scriptPath = "/" + getVariable("s") + ".s";
                            dead = false;
                            charSelectMenu = null;
                            loadScriptFile(currentPak, scriptPath);
                            break;
                        }
                        // Choosing the other option needs at least one free slot in bagItemIds, and
                        // it then saves to slot 2. When the box is full, the message is shown and
                        // the method returns, so the key-7 check below is never reached.
                        if (countFreeSlots(bagItemIds) > 0) {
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
            case STATE_SUPER_SHOP: {
                if (backMenu != null) {
                    backMenu.handleKey(keyCode);
                }
                if (keyCode != 7) break;
                backMenu = null;
                if (pauseMenu != null) {
                    screenState = 18;
                    pauseMenu.setLocked(false);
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
                            screenState = STATE_SUPER_SHOP;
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
                        if (shopList != null) {
                            showItemTooltip(itemIds[shopList.getSelected()], (byte)1, 1, 0);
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
                if (titleMenu == null) break;
                if (titleBackdrop == null) break;
                titleMenu.handleKey(keyCode);
                // titleMenuIndex follows the menu cursor, so the entry numbers below are positions in
                // the list built by state 101.
                titleMenuIndex = titleMenu.getSelected();
                switch (keyCode) {
                    case 6: 
                    case 5: 
                    case KEY_NUM5: {
                        // New game (0) and load game (1) are refused on an emulator, but only once
                        // hasAdvanced is set.
                        if ((titleMenuIndex == 0 || titleMenuIndex == 1) && isEmulator() && hasAdvanced) {
                            addMessage("\u6a21\u62df\u5668\u65e0\u6cd5\u6e38\u620f", 500, false);
                            return;
                        }
                        switch (titleMenuIndex) {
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
                titleMenu = new Menu(null, items, 0, 0, rows, 1, 60, 0, 3);
                titleMenu.bordered = false;
                titleMenu.reset();
                titleMenu.layout();
                titleMenu.left = menuLeft;
                titleMenu.boxWidth = 150;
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
                if (itemActionMenu != null) {
                    itemActionMenu.handleKey(keyCode);
                    if (keyCode == 7) {
                        itemActionMenu = null;
                        shopList.setLocked(false);
                    }
                } else {
                    shopList.handleKey(keyCode);
                    idleTicks2 = 0;
                    // Every key previews the highlighted entry and restarts the idle count.
                    // priceMode 0 previews from itemIds with flag 1; any other mode uses bagItemIds
                    // and bagFlags at the same index.
                    if (priceMode == 0) {
                        showItemTooltip(itemIds[shopList.getSelected()], (byte)1, 1, 0);
                    } else {
                        showItemTooltip(bagItemIds[shopList.getSelected()], bagFlags[shopList.getSelected()], 1, 0);
                    }
                    if (keyCode == 7) {
                        shopList = null;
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
                if (hotkeyMenu == null) break;
                hotkeyMenu.handleKey(keyCode);
                if (keyCode != 7) break;
                hotkeyMenu = null;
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
                if (upgradeDialog == null) break;
                upgradeDialog.handleKey(keyCode);
                break;
            }
            case 113: 
            case 112: {
                if (keyCode == 7 || keyCode == 11) {
                    // Return to the screen that opened the volume panel: 112 goes back to 49 and
                    // 113 to 48. The level is saved on the way out.
                    screenState = screenState == 112 ? (byte)49 : 48;
                    saveFlags();
                }
                // Volume up or down, then restart the music at the new level.
                if (keyCode == 4 || keyCode == KEY_NUM6) {
                    // Post-increment, then clamp: an old value below 8 keeps the raised level, and
                    // 8 or more pins it to 8. For example, 7 becomes 8 and 8 stays 8. The volume
                    // sent to the player is level * 12, so it ranges from 0 to 96.
                    flags[4] = flags[4]++ >= 8 ? 8 : flags[4];
                    // Any audible level turns the music switch on, even if the player had turned
                    // it off.
                    if (flags[4] * 12 > 0) {
                        flags[0] = 1;
                    }
                    // With no current track, "/3.mid" is the one used.
                    if (currentMidi == null) {
                        musicPlayer.load("/3.mid", "audio/midi");
                    } else {
                        musicPlayer.load(currentMidi, "audio/midi");
                    }
                    if (musicPlayer != null) {
                        musicPlayer.setVolume(flags[4] * 12);
                        musicPlayer.prepare();
                        musicPlayer.play();
                    }
                }
                if (keyCode != 3 && keyCode != KEY_NUM4) break;
                // Mirror of the volume-up step, clamped at 0. For example, 3 becomes 2, and 0
                // stays 0 with the volume muted.
                flags[4] = flags[4]-- <= 0 ? 0 : flags[4];
                if (flags[4] * 12 > 0) {
                    flags[0] = 1;
                }
                if (currentMidi == null) {
                    musicPlayer.load("/3.mid", "audio/midi");
                } else {
                    musicPlayer.load(currentMidi, "audio/midi");
                }
                if (musicPlayer != null) {
                    musicPlayer.setVolume(flags[4] * 12);
                    musicPlayer.prepare();
                    musicPlayer.play();
                }
                break;
            }
            case 84: {
                // This is the first sound prompt. Accepting turns music on at level 3, which is
                // volume 36; declining sets both the switch and the level to 0. Both paths load
                // the intro actors and move on to state 127.
                if (keyCode == 6 || keyCode == 5 || keyCode == KEY_NUM5) {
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
                if (keyCode != KEY_NUM0) break;
                releaseIntro();
                loadResources();
                screenState = 101;
                break;
            }
            case 98: {
                if (keyCode == 5 || keyCode == KEY_NUM5 || keyCode == 6) {
                    // The chosen slot is saved and remembered as activeSaveSlot. The dialog, shop
                    // and bag menus are then dropped so they are rebuilt from the saved state.
                    this.saveSlot(saveListMenu.getSelected());
                    activeSaveSlot = saveListMenu.getSelected();
                    pauseMenu = null;
                    menuTabBar = null;
                    skillMenu = null;
                    dialogText2 = null;
                    shopMenu = null;
                    bagMenu = null;
                    equippedPanel = null;
                    saveListMenu = null;
                    screenState = 11;
                    addMessage("\u4fdd\u5b58\u5b8c\u6bd5!", 500, false);
                } else {
                    // The slot list has two entries, and up/down wrap between them by hand. Up at
                    // 0 goes to 1 and down at 1 goes to 0. The menu never sees those keys.
                    if (saveListMenu.getSelected() == 1 && (keyCode == 2 || keyCode == KEY_NUM8)) {
                        saveListMenu.setSelected(0);
                        return;
                    }
                    if (saveListMenu.getSelected() == 0 && (keyCode == 1 || keyCode == KEY_NUM2)) {
                        saveListMenu.setSelected(1);
                        return;
                    }
                    saveListMenu.handleKey(keyCode);
                }
                // The confirm keys (5, 53, 6) are not 7 or 11, so this exit path runs only when
                // the list is cancelled. Cancelling goes back to the dialog in state 18.
                if (keyCode != 7 && keyCode != 11) break;
                saveListMenu = null;
                screenState = 18;
                break;
            }
        }
    }

	public static boolean extraKeyPressed;
	public static boolean sideKeyPressed;
	public static boolean firePressed;

	public static Image borderImage1;
	public static Image borderImage2;
	public static Image borderImage3;
	public static Image borderImage4;
	public static Image warFrameImage;
	int cursorY;
	static boolean dynamicShowInfo;
	private static boolean immortal;

	/**
	 * The choice comes from backMenu when one is open, otherwise from the stored currentTask.
	 * Cases 0, 4 and 5 are one-time and refuse once their flag is set. Case 1 refuses at maxLevel.
	 * All other cases go straight to ChatState.pay(0), and the reward is only given when it
	 * returns true.
	 */
	public void updateTask() {
		int currentTask;
		if (backMenu != null) {
			currentTask = backMenu.getCommandIndex();
		} else {
			currentTask = this.currentTask;
		}
		boolean b = true;

		String s = "已激活!";
		// The screen state and back handling are applied before any check, so a refused or failed
		// task still leaves the menu.
		screenState = 79;
		handleBack();
		switch (currentTask) {
		case 0: {
			if (GameCanvas.flags[7] == (byte) 1) {
				b = false;
				this.addMessage(s, 1000, false);
			}
			break;
		}
		case 1: {
			if (GameCanvas.player.level >= GameCanvas.maxLevel) {
				b = false;
				this.addMessage("已达到最高等级", 1000, false);
			}
			break;
		}
		case 2: {
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			if (GameCanvas.flags[8] == (byte) 1) {
				b = false;
				this.addMessage(s, 1000, false);
			}
			break;
		}
		case 5: {
			if (GameCanvas.flags[6] == (byte) 1) {
				b = false;
				this.addMessage(s, 1000, false);
			}
			break;
		}
		case 6: {
			break;
		}
		case 7: {
			break;
		}
		case 8: {
			break;
		}
		case 9: {
			break;
		}
		case 10: {
			break;
		}
		case 11: {
			break;
		}
		case 12: {
			break;
		}
		}
		if (!b) {
			this.currentMenu = null;
			return;
		}
		boolean purchased = false;

		if (ChatState.pay(0)) {
			purchased = true;
		}
		if (purchased) {
			this.currentMenu = null;
			screenState = STATE_SUPER_SHOP;
			handleBack();
			switch (currentTask) {
			case 0: {
				GameCanvas.flags[7] = (byte) 1;

				this.setFlagValue(0, 1, 0);

				this.addMessage("习得技能情愿挨一刀!", 1000, false);
				this.setFlagValue(0, 2, 0);

				this.addMessage("习得技能甘心十八摸!", 1000, false);
				this.setFlagValue(0, 3, 0);
				this.addMessage("习得技能迎风一板砖!", 1000, false);
				this.setFlagValue(0, 4, 0);
				this.addMessage("习得技能霸气爷们波!", 1000, false);

				this.refreshLevels();
				this.saveFlags();
				break;
			}
			/* 升级 */
			case 1: {
				this.gainExp(GameCanvas.player, 10);
				this.addMessage("已升至" + GameCanvas.player.level + "级", 1000, false);
				this.addGoldReward(2000);
				break;
			}
			case 2: {
				/* 体力恢复 */
				GameCanvas.player.hp = GameCanvas.player.maxHp;
				this.addMessage("体力恢复!", 1000, false);
				Player.bonusHp += 10000;
				this.bonusCount++;
				this.addMessage("获得10000点额外体力!", 1000, false);
				this.addGoldReward(2000);
				break;
			}
			case 3: {
				/* 真气恢复 */
				GameCanvas.player.qi = GameCanvas.player.maxQi;
				this.addMessage("真气恢复!", 1000, false);
				Player.bonusQi += 10000;
				this.addMessage("获得10000点额外真气!", 1000, false);
				break;
			}
			case 4: {
				/* 解锁技能 */
				GameCanvas.eventDone = true;
				GameCanvas.flags[8] = (byte) 1;
				this.setFlagValue(0, 20, 0);
				this.addMessage("习得开锁技能!", 1000, false);
				this.refreshLevels();
				this.addGoldReward(2000);
				this.saveFlags();
				break;
			}
			case 5: {
				GameCanvas.flags[6] = (byte) 1;
				setStat("isZhuce", 1);
				addItem((short) 164, 5, 0, -1);
				addItem((short) 23, 3, 0, -1);
				this.saveFlags();
				this.jumpToScript("/eventBuy.s");
				break;
			}
			case 6: {
				Player.money += 20000;
				this.addMessage("获得金钱20000金", 1000, false);
				addItem((short) 164, 5, 0, -1);
				this.showItemGain(164, 5);
				break;
			}
			case 7: {
				addItem((short) 181, 5, 0, -1);
				this.showItemGain(181, 5);
				break;
			}
			case 8: {
				addItem((short) 27, 1, 0, -1);
				this.showItemGain(27, 1);

				addItem((short) 56, 1, 0, -1);
				this.showItemGain(56, 1);

				addItem((short) 85, 1, 0, -1);
				this.showItemGain(85, 1);

				addItem((short) 114, 1, 0, -1);
				this.showItemGain(114, 1);

				addItem((short) 144, 1, 0, -1);
				this.showItemGain(144, 1);

				setStat("isBuyZZ", 1);
				removeSprites(144, 2, -1);

				break;
			}
			case 9: {
				addItem((short) 81, 1, 0, -1);
				removeSprites(133, 2, -1);
				setStat("chun2", 1);
				this.showItemGain(81, 1);
				break;
			}
			case 10: {
				addItem((short) 139, 1, 0, -1);
				removeSprites(166, 2, -1);
				setStat("chun1", 1);
				this.showItemGain(139, 1);
				break;
			}
			case 11: {
				this.deleteMenu = null;
				addItem((short) 23, 5, 0, -1);
				this.showItemGain(23, 5);
				this.addGoldReward(2000);
				this.saveSlot(2);
				GameCanvas.screenState = 67;
				break;
			}
			case 12: {
				setStat("bbgbx", 1);
				this.showMessage(35, "里面的5件装备都是你的了。想出来的话就跟树旁边的我兄弟说话。", -1, -1);
				this.initMapView(6, 24);
				break;
			}
			}
		} else {
			this.currentMenu = null;
			handleBack();
		}
	}

	public void showItemGain(int a, int b) {
		boolean totalNumber = false;

		// A count is only shown for categories -1, 5, 6, 8 and 9. Other items show just the name.
		switch (GameCanvas.itemTypes[a].category) {
		case -1:
		case 5:
		case 6:
		case 8:
		case 9:
			totalNumber = true;
			break;
		}
		this.addMessage("获得" + (totalNumber ? b + "个" : "") + GameCanvas.itemTypes[a].name, 1000, false);

	}

	public void addGoldReward(int a) {
		Player.money += a;
		this.addMessage("获赠" + a + "金", 1000, false);
	}

	public static void quitGame() {
		if (BaseCanvas.exitOnQuit) {
			Tradition.exit();
		} else {
			// When the app is not exiting, state -1 marks that the game was quit.
			screenState = -1;
		}
	}

	public void loadMapArea(Player p, int rect_x, int rect_y, int type) {
		if (p == null) {
			return;
		}
		// The old path is emptied before it is replaced.
		p.path.removeAllElements();

		int sx = p.pixelX / tileWidth;
		int sy = p.pixelY / tileHeight;

		p.facing = type;
		// The finder takes row before column, so y comes before x for both the target and the
		// start. The start tile comes from pixels: pixelX 50 with tileWidth 16 gives column 3.
		p.path = PathFinder.findPath(gridOffsets, rect_y, rect_x, sy, sx);

		if (p.path.size() > 0) {

			p.hasPath = true;
		} else {

			p.hasPath = false;
		}
	}

	public void showItemTooltip(int index, byte costMp, int effectType, int effectValue) {
		isHighlighted = false;
		// An out-of-range index clears the tooltip instead of showing one.
		if (index < 0 || index >= itemTypes.length) {
			errorMessage = null;
			lines.removeAllElements();
			dynamicShowInfo = false;
			maxLineWidth = 0;
		} else {
			dialogY = index;

			msgTimer = 10;

			lastSkillResult = 0;
			lastSkill = index;
			errorMessage = "{4" + itemTypes[index].name + "}";
			byte skillLevel = itemTypes[index].reqLevel;
			int money = 0;
			// In price mode 0 the base price is scaled by priceRate percent with truncation, so
			// 250 at a rate of 80 gives 200. Otherwise the fixed sell price is used.
			if (priceMode == 0) {
			money = itemTypes[index].basePrice * priceRate / 100;
			} else {
				money = itemTypes[index].sellPrice;
			}

			if (skillLevel > 0) {
				// The level tag takes the plain form while the player is below the required level.
				if (player.level < skillLevel) {
					errorMessage = errorMessage + " {[" + skillLevel + "级" + "]}";
				} else {
					errorMessage = errorMessage + " {1" + "[" + skillLevel + "级" + "]}";
				}
			}

			errorMessage = errorMessage + " {2$:" + money + "}";

			tooltipLines = buildDescription((short) index, costMp, effectType, effectValue);
		}
	}

	/**
	 * An empty store is seeded with two manual slots and then the auto slot, in that order, so
	 * their record positions match the slots.
	 */
	private void checkSaveRecords() {
		try {
			boolean empty = false;
			RecordStore rms = RecordStore.openRecordStore(charStoreName, true);
			if (rms.getNumRecords() == 0) {
				empty = true;
			}
			rms.closeRecordStore();
			if (empty) {
				writeCharRecord("存档一", false, 0);
				writeCharRecord("存档二", false, 0);
				writeCharRecord("自动存档", false, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadSaveList() {
		// If reading fails, the menu shows this single null label.
		String[] saveLabels = new String[1];
		boolean empty = false;
		try {
			RecordStore rms = RecordStore.openRecordStore(charStoreName, true);
			if (rms.getNumRecords() == 0) {
				empty = true;
			}
			rms.closeRecordStore();
			if (empty) {
				writeCharRecord("存档一", false, 0);
				writeCharRecord("存档二", false, 0);
				writeCharRecord("自动存档", false, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			RecordStore rms = RecordStore.openRecordStore(charStoreName, true);
			ByteArrayInputStream byteIn = null;
			DataInputStream dataIn = null;
			if (rms.getNumRecords() > 0) {
				saveLabels = new String[rms.getNumRecords()];

				for (int i = 0; i < rms.getNumRecords(); i++) {
					// Record IDs start at 1, so slot i is record i+1. This assumes the records are
					// numbered 1..n with no gaps.
					byte[] record = rms.getRecord(i + 1);
					byteIn = new ByteArrayInputStream(record);
					dataIn = new DataInputStream(byteIn);
					String name = dataIn.readUTF();
					// a bare slot title means the slot holds no save yet
					if (name.length() == 3) {
						saveLabels[i] = name + " <空>";
					} else {
						saveLabels[i] = name;
					}
					dataIn.close();
					byteIn.close();
				}
			}
			rms.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		int length = saveLabels.length;
		this.saveListMenu = new Menu("选择存档:", saveLabels, 0, 0, length,
				1, screenWidth - 40, 0, 0);
		this.saveListMenu.mode = 1;
		this.saveListMenu.prepare();
		this.saveListMenu.show(false);
	}

	public static void resetKeyFlags() {
		firePressed = false;
		sideKeyPressed = false;
		leftHeld = false;
		rightHeld = false;
		downHeld = false;
		upHeld = false;
		extraKeyPressed = false;
	}

	protected void keyReleased(int keyCode) {

		// All key releases are ignored outside battle, including clearing the direction flags.
		if (!inBattle) {
			return;
		}

		int key = keyToGameKey(keyCode);

		if (!dead && !inputBlocked && !alertShown) {
			switch (screenState) {
			case 11:
				// Releasing the bound key starts auto-attack unless attacks are locked.
				if (lastDirectionKey == key && !attackLocked) {
					autoAttack = true;
					player.actionState = 9;
					player.animFrame = 1;
				}
				Player targetActor = getActorById(contactActorId);
				if (targetActor.kind == 5) {
					this.collectItem(targetActor);
					contactActorId = 0;
				}

				switch (key) {
				case 5:
				case KEY_NUM5: {
					GameCanvas.firePressed = true;
					break;
				}
				}
				break;
			case 16:
				rightHandleOffset = 0;
				leftHandleOffset = 0;
				break;
			}

		}

		// Each direction accepts both the mapped game key and the MIDP numeric key code (50, 56,
		// 52, 54 and 53 for keys 2, 8, 4, 6 and 5).
		switch (key) {
		case 1:
		case KEY_NUM2:
			GameCanvas.upHeld = false;
			break;
		case 2:
		case KEY_NUM8:
			GameCanvas.downHeld = false;
			break;
		case 3:
		case KEY_NUM4:
			GameCanvas.leftHeld = false;
			break;
		case 4:
		case KEY_NUM6:
			GameCanvas.rightHeld = false;
			break;
		case 5:
		case KEY_NUM5:
			GameCanvas.firePressed = false;
			// Releasing fire also clears every direction flag.
			GameCanvas.resetKeyFlags();
			break;
		}

	}

	public void reviveHero(Player p) {
		// A running guard timer skips the check entirely.
		if (player.guardTime > 0) {
			return;
		}
		
		if (player.hp <= 0) {
			// A death while the story stage is below 3, or while immortal, fully restores hp and qi.
			// storyStage is not changed here.
			if (storyStage < 3 || GameCanvas.immortal) {
				player.hp = player.maxHp;
				player.qi = player.maxQi;
				this.addMessage("万能的春哥赐你永生", 1000, false);
			} else {
				player.hp = 0;
				autoAttack = false;
				dead = true;
				player.respawnTimer = 30;
			}
		}
	}

	public static void showDeathDialog() {
		dead = false;

		// The death menu is built once and reused. Reaching this method clears dead.
		if (deathMenu == null) {
			deathMenu = new Menu("被杀死!", deathOptions,
					0, 0, deathOptions.length,
					1, 0, 0, 0);
			deathMenu.prepare();
			deathMenu.show();
		}
		screenState = 66;
	}

	public void onMonsterKilled(Player player, int itemType) {
		if (player == null) {
			return;
		}
		
		// Kills whose type is above lastSpriteId are ignored entirely.
		if (itemType > lastSpriteId) {
			return;
		}
		
		// In this case the monster is not killed. Its hp is set to 28% of max (500 gives 140), the
		// event script runs, and no stat, experience or respawn is recorded.
		if (player.monsterId == 63 && getVariable("gs") == 53) {
			player.hp = player.maxHp * 28 / 100;
			eventTriggered = true;
			jumpToScript("/event17.s");
			return;
		}
		
		switch (player.monsterId) {
		case 27:
			setStat("qy", 1);
		break;
		case 28:
			setStat("zh", 1);
			break;
		case 63:
			setStat("dfh", 1);
			break;
		case 64:
			setStat("lxy", 1);
			break;
		case 65:
			setStat("bbgboss1", 1);
			break;
		case 66:
			setStat("bbgboss2", 1);
			break;
		case 67:
			setStat("bbgboss3", 1);
			break;
		case 68:
			setStat("bbgboss4", 1);
			break;
		case 69:
			setStat("bbgboss5", 1);
			break;
		case 70:
			setStat("bbgboss6", 1);
			break;
		}

		player.onKilled();

		updateTimedEvents(player);

		if (player.monsterId != 0) {
			// stages 25 to 29 give double experience
			if (currentStage == 25 || currentStage == 26 || currentStage == 27 || currentStage == 28
					|| currentStage == 29) {
				GameCanvas.player.exp += player.exp * 2;
			} else {
				GameCanvas.player.exp += player.exp;
			}
		}

		player.respawnTimer = 30;
		player.actionState = 0;

		player.alive = false;
		
		// With an alert pending, the monster's own script is not loaded.
		if (enemyAlert) {
			this.setEnemyAlert(this.enemyAlert, this.alertText);
			return;
		}
		
		if (player.scriptName != null) {
			this.loadScriptFile(resourceLoader, player.scriptName);
			setStat("e7", 0);
		}

	}
	
	public static boolean isHit(int tx, int ty, int tw, int th, int ox, int oy, int ow, int oh) {
		// While the hero is dead, nothing registers a hit.
		if (dead) {
			return false;
		}
		
		// rectangles overlap unless one lies fully beside the other
		if ((oy + oh) < ty || oy > (ty + th) || (ox + ow) < tx || ox > (tx + tw)) {
			
		} else {
			return true;
		}
		
		return false;
	}

	public int[] getItemIconIndexes(short[] array) {

		int[] imageIndexes = new int[array.length];
		// Empty slots (-1) map to -1 rather than to an image index.
		for (int i = 0; i < array.length; ++i) {
			imageIndexes[i] = -1;
		}
		for (int j = 0; j < array.length; ++j) {
			if (array[j] != -1) {
				imageIndexes[j] = GameCanvas.itemTypes[array[j]].imageIndex;
			}
		}
		return imageIndexes;
	}

	public byte[] getItemLevels(short[] array) {
		final byte[] levelsBySlot = new byte[array.length];
		for (int i = 0; i < array.length; ++i) {
			levelsBySlot[i] = -1;
		}
		
		// The arrays are compared by identity. Bag slots whose flag is 0 report level 5 whatever
		// the item is. Empty slots (-1) stay -1.
		if (array == bagItemIds) {
			for (int j = 0; j < array.length; ++j) {
				if (array[j] != -1) {
					if (bagFlags[j] == 0) {
						levelsBySlot[j] = 5;
					} else {
						levelsBySlot[j] = GameCanvas.itemTypes[array[j]].level;
					}
				}
			}
		} else if (array == itemSlots) {
			for (int j = 0; j < array.length; j++) {
				if (array[j] != -1) {
					levelsBySlot[j] = GameCanvas.itemTypes[array[j]].level;
				}
			}
		} else {
			for (int j = 0; j < array.length; j++) {
				if (array[j] != -1) {
					levelsBySlot[j] = GameCanvas.itemTypes[array[j]].level;
				}
			}
		}
		return levelsBySlot;
	}

	public int findItemIndex(String name) {

		for (int i = 0; i < GameCanvas.itemTypes.length; ++i) {
			if (GameCanvas.itemTypes[i].name.equals(name)) {
				return i;
			}
		}
		// 0 is also returned when no name matches, so a miss looks the same as a match on the
		// first item type.
		return 0;
	}
	
	// reads a big-endian 16-bit value from the map data
	public static int readMapValue(int x, int y) {
		int score = 0;
		int offset = x * 8 + y * 2 + 2;
		if (offset >= 0 && offset + 1 < mapInfoData.length) {
			score = mapInfoData[offset] << 8 | (mapInfoData[offset + 1] & 255);
		}
		return score;
	}

	public void openWebPage(byte i) {

		webPageView = new GameMap(midlet, 0, 0, screenWidth, screenHeight, "N7610",
				ChatState.baseUrl);
		// Values 1 to 3 are passed on as set_game. Any other value creates the view but loads no
		// page.
		switch (i) {
		case 0:
			this.webPageView.loadPage("index.php?action=forum", false);
			break;
		case 1:
		case 2:
		case 3:
			this.webPageView.loadPage(
					"netqs/answer_game.php?isok=0&isno=0&play_num=0&set_game=" + i,
					false);
			break;
		}
	}
    static int pendingValue = 0;
    private boolean reviveSelected;
    static int descSource;
    Menu moreMenu;
    static boolean tipsEnabled = true;
    Menu musicMenu;
    static boolean tipsShown;
    static String[] dialogBodyLines;

    public void onMenuResult(final Object sender, final int action, final int choice) {
        listOffset = 0;
        // Senders are matched by reference, in this order, so a null sender is taken by the first
        // branch whose menu field is also null.
        if (sender == saveSlotMenu) {
            // slotSkillIds turns the focus index into a skill id; for example, focus 2 gives skill 4
            // and focus 3 gives skill 21.
            final byte skillId = slotSkillIds[skillMenu.focusIndex];
            switch (choice) {
                case 0: {
                    // A negative level means the skill is not learned. Only skill 20 and skills 1
                    // to 4 are checked; skills 18, 19 and 21 go straight to the upgrade dialog.
                    if (skillId == 20 && player.skillLevels[20] < 0) {
                        addMessage("请到超级商店学习", 500, false);
                        saveSlotMenu = null;
                        skillMenu.activate(false);
                        return;
                    }
                    if ((skillId == 1 || skillId == 2 || skillId == 3 || skillId == 4) && player.skillLevels[skillId] < 0) {
                        addMessage("技能未习得", 500, false);
                        saveSlotMenu = null;
                        skillMenu.activate(false);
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
                        skillMenu.activate(false);
                        return;
                    }
                    // Focus indexes 1, 3, 5 and 7 (skills 20, 21, 18, 19) get only the two-entry
                    // menu built below, so for them choice 1 is cancel and no hotkey can be set.
                    if (skillMenu.focusIndex == 5 || skillMenu.focusIndex == 7 || skillMenu.focusIndex == 1 || skillMenu.focusIndex == 3) {
                        saveSlotMenu = null;
                        skillMenu.activate(false);
                        return;
                    }

                    if (skillId > 0) {
                        hotkeySkillId = skillId;
                        hotkeyMenu = new Menu(null, hotkeyLabels, 0, 0, hotkeyLabels.length, 1, 0, 0, 0);
                        hotkeyMenu.prepare();
                        hotkeyMenu.center();
                        hotkeyMenu.activate(false);
                    } else {
                        addMessage("技能未习得!", 500, false);
                    }
                    break;
                }
                case 2: {
                    saveSlotMenu = null;
                    skillMenu.activate(false);
                    break;
                }
            }
        } else if (sender == hotkeyMenu) {
            // The hotkey picker reads which item menu opened it from menuTabBar: index 1 stores
            // a bag item and index 3 stores a skill. Any other index leaves the picker open.
            switch (menuTabBar.getSelectedIndex()) {
                case 1: {//装备
                    // Item hotkeys are stored as -(itemId + 2), so item 23 becomes -25. All item
                    // entries are -2 or lower and stay apart from the non-negative skill ids
                    // stored below.
                    Player.hotkeys[choice] = (short) (-(bagItemIds[bagMenu.getSelectedIndex()] + 2));
                    hotkeyMenu = null;
                    itemActionMenu = null;
                    bagMenu.activate(false);
                    break;
                }
                case 3: {
                    // The byte cast keeps only the low 8 bits; skill ids from slotSkillIds all fit.
                    Player.hotkeys[choice] = (byte) hotkeySkillId;
                    hotkeyMenu = null;
                    saveSlotMenu = null;
                    skillMenu.activate(false);
                    break;
                }
            }
        } else if (sender == deletePromptMenu) {
            switch (choice) {
                case 1: {
                    deleteConfirmMenu = null;
                    loadSaveList();
                    screenState = 38;
                    break;
                }
            }
            deletePromptMenu = null;
        } else if (sender == musicMenu) {
            switch (choice) {
                case 0: {
                    flags[0] = 1;
                    saveFlags();
                    break;
                }
                case 1: {
                    flags[0] = 0;
                    saveFlags();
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
                    if (skillMenu != null) {
                        skillMenu.activate(false);
                    }
                    break;
                }
            }
            mainPanel = null;
        } else if (sender == dropMenu) {
            screenState = 11;
            dropMenu = null;
        } else if (sender == skillMenu) {
            final byte skillId = slotSkillIds[skillMenu.focusIndex];
            String[] value = {"升级", "热键", "取消"};
            // Odd focus indexes drop the hotkey entry. The case numbers in the saveSlotMenu branch
            // above rely on this layout.
            if (skillMenu.focusIndex == 5 || skillMenu.focusIndex == 7 || skillMenu.focusIndex == 1 || skillMenu.focusIndex == 3) {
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
                    if (gameInProgress) {
                        screenState = 112;
                    } else {
                        screenState = 113;
                    }
                    break;
                }
                case 1:
                    // Each option toggles its flag. The screen goes to state 48 while titleMenu
                    // exists, and to 49 otherwise.
                    if (flags[1] == 1) {
                        setOption1(false);
                    } else {
                        setOption1(true);
                    }

                    if (titleMenu != null) {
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
                    if (titleMenu != null) {
                        screenState = 48;
                    } else {
                        screenState = 49;
                    }
                    break;
                }
                case 3: {
                    if (flags[3] == 1) {
                        setTrackTargetHp(false);
                    } else {
                        setTrackTargetHp(true);
                    }
                    // Only option 3 refreshes the labels after toggling.
                    updateLabels();
                    if (titleMenu != null) {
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
                            int value = lastIndexOfItem(23);
                            if (value >= 0) {
                                removeItem(bagItemIds[value], 1);
                                restoreStats();
                                //当前技能赋值
                                skillTypes[42].apply(player, 0, 42, 0, 50);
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
                            loadScriptFile(currentPak, path);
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
                    if (countFreeSlots(bagItemIds) <= 0) {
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
        } else if (sender == confirmDialog) {
            switch (choice) {
                case 0:
                    setStat("is", choice);
                    break;
                case 1:
                    setStat("is", choice);
                    break;
                default:
            }
            setGameState(3);
            confirmDialog = null;
            screenState = previousState;

        } else if (sender == upgradeDialog) {
            switch (choice) {
                case 0: {
                    upgradeSkill(cursorIndex, player, 0);
                    break;
                }
            }
            upgradeDialog = null;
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
                    if (value >= 0) {
                        removeItem(bagItemIds[value], 1);
                        restoreStats();
                        //当前技能赋值
                        skillTypes[42].apply(player, 0, 42, 0, 50);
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
                        dialogBodyLines = wrapText(dialogBody, screenWidth - padding * 3);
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
                    dialogBody = "死亡:\n[回到场景入口]\n[损失金钱:" + value + "]\n[自身金钱:" + Player.money + "" +
                            "]\n[损失经验:" + player.exp + "]";
                    dialogBodyLines = wrapText(dialogBody, screenWidth - padding * 3);
                    screenState = 67;
                    break;
                }
            }
        } else if (sender == pauseMenu) {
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

                    // Channel "80" shows altHelpText in place of helpText. The help menu below makes
                    // the same choice.
                    if (channelId.equals("80")) {
                        dialogBodyLines = wrapText(altHelpText, screenWidth - padding * 3);
                    } else {
                        dialogBodyLines = wrapText(helpText, screenWidth - padding * 3);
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
            // of them returns before menuTabBar is cleared and before reset.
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
            menuTabBar = null;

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
                    dialogBodyLines = wrapText(storyText, screenWidth - padding * 3);
                    screenState = 59;
                    break;
                }

                case 1: {
                    if (channelId.equals("80")) {
                        dialogBodyLines = wrapText(altHelpText, screenWidth - padding * 3);
                    } else {
                        dialogBodyLines = wrapText(helpText, screenWidth - padding * 3);
                    }
                    screenState = 102;
                    break;
                }
                case 2: {
                    dialogBodyLines = wrapText(ChatState.aboutText, screenWidth - padding * 3);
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
                    deletePromptMenu = new Menu("是否删除?", value, 0, 0, value.length, 1, 0, 0, 0);
                    deletePromptMenu.prepare();
                    deletePromptMenu.center();
                    break;
                }
            }
        } else if (sender == saveListMenu) {
            activeSaveSlot = saveListMenu.getSelectedIndex();
            selectedSaveLabel = saveListMenu.items[saveListMenu.getSelectedIndex()];
            saveSlotName = getNthField(selectedSaveLabel, 1, " ");
            // The record store checked is "Tra_game" followed by the field taken from the chosen
            // entry.
            isLoaded = hasRecordStore(saveStorePrefix + saveSlotName);
            hasPlayed = true;
            resetState();
        } else if (sender == actionMenu) {
            switch (choice) {
                case 0: {
                    startScene(0, shopIndex);
                    break;
                }
                case 1: {
                    screenState = 11;
                    inBattle = false;
                    break;
                }
            }
            actionMenu = null;
        } else if (sender == storePanel) {
            final int index = storePanel.getSelectedIndex();

            short shopItemId = shopItemIds[index];

            if (shopItemId >= 0 && action >= 0) {
                openActionMenu(shopItemId, index, (byte) 0);
            }

        } else if (sender == shopList) {
            // A negative choice is ignored. Action -20 hands focus back to bagMenu. A non-negative
            // action applies the selection.
            if (choice < 0) {
                return;
            } else if (action == Menu.RIGHT_EXIT && bagMenu != null) {
                bagMenu.activate(false);
            } else if (action >= 0) {
                final int index = shopList.getSelectedIndex();

                switch (currentSceneId) {
                    case 0:
                    case 1:
                    case 5: {
                        // With priceMode 0 the id comes from the shop list itemIds; otherwise it
                        // comes from the bag. A negative id marks an empty slot.
                        if (priceMode == 0) {
                            if (itemIds[index] >= 0) {
                                openActionMenu(itemIds[index], index, (byte) 0);
                            }
                        } else if (bagItemIds[index] >= 0) {
                            openActionMenu(bagItemIds[index], index, (byte) 0);
                        }
                        break;
                    }
                }
            }
        } else if (sender == helpMenu2) {
            screenState = 77;
        } else if (sender == bagMenu) {
            // Menu.LEFT_EXIT passes focus to equippedPanel when it exists, otherwise to shopList.
            if (action == Menu.LEFT_EXIT) {
                if (equippedPanel != null) {
                    equippedPanel.activate(false);
                } else if (shopList != null) {
                    shopList.activate(false);
                }
            } else if (action >= 0) {
                if (bagItemIds[bagMenu.getSelectedIndex()] >= 0) {
                    openActionMenu(bagItemIds[bagMenu.getSelectedIndex()], bagMenu.getSelectedIndex(), bagFlags[bagMenu.getSelectedIndex()]);
                }
            }
        } else if (sender == moreMenu) {
            switch (choice) {
                case 0: {
                    openWebPage((byte) 1);
                    break;
                }
                case 1: {
                    openWebPage((byte) 2);
                    break;
                }
                case 2: {
                    openWebPage((byte) 3);
                    break;
                }
            }
            moreMenu = null;
            screenState = previousState;
        } else if (sender == equippedPanel) {
            final int index = equippedPanel.getSelectedIndex();

            if (itemSlots[index] >= 0 && action >= 0) {
                openActionMenu(itemSlots[index], index, itemSlotFlags[index]);
            }
        } else if (sender == appraisePanel) {

            if (unidentifiedItemIds[appraisePanel.getSelectedIndex()] > 0 && action >= 0) {
                appraiseIndex = appraisePanel.getSelectedIndex();
                openMainMenu();
            }
        } else if (sender == appraiseConfirmMenu) {
            switch (appraiseConfirmMenu.getSelectedIndex()) {
                case 0: {
                    //鉴定
                    int i = ImageUtil.random(0, 100);
                    // The roll succeeds when it is at or below appraiseSuccessRates[quality]. For quality 2
                    // the threshold is 90, so a roll of 91 or more fails. Quality must be 0 to 4
                    // or the lookup goes out of range.
                    if (i > appraiseSuccessRates[itemTypes[bagItemIds[unidentifiedBagSlots[appraiseIndex]]].quality]) {
                        addMessage("鉴定失败", 100, false);
                    } else {
                        addMessage("鉴定成功", 100, false);
                        bagFlags[unidentifiedBagSlots[appraiseIndex]] = 1;
                        initSprites();
                    }
                    // One item 164 is used up whether the roll succeeds or fails.
                    decrementBagSlot(findItemSlot(164));

                    appraiseConfirmMenu = null;
                    appraisePanel = null;
                    bagMenu.activate(false);
                    break;
                }
                case 1: {
                    appraiseConfirmMenu = null;
                    appraisePanel.activate(false);
                    break;
                }
            }
        } else if (sender == itemActionMenu) {
            // Every branch below tells the item menus apart with equals on String arrays, and for
            // arrays that is reference identity. A menu only matches if it was built with the very
            // static array named here; a copy with the same labels matches none. buyMenuItems and
            // storeBuyMenuItems hold the same labels and are told apart only this way.
            switch (itemActionMenu.getSelectedIndex()) {
                case 0: {
                    //使用
                    if (itemActionMenu.items.equals(itemMenuLabels) || itemActionMenu.items.equals(itemMenuItems)) {
                        //使用 和 装到 快捷栏
                        final int index = bagMenu.getSelectedIndex();
                        // Items of type 11 and 6 leave the focus on the menu they open (invite
                        // cards, the appraisal list). Every other type re-activates the bag menu
                        // and restores the selection.
                        if (itemTypes[bagItemIds[index]].type == 11 || itemTypes[bagItemIds[index]].type == 6) { //装到快捷栏
                            useSlot(index);
                        } else {
                            useSlot(index);
                            itemActionMenu = null;
                            bagMenu.activate(false);
                            bagMenu.select(index);
                            return;
                        }
                    } else if (itemActionMenu.items.equals(unequipItems)) {
                        //卸下
                        final int index = equippedPanel.getSelectedIndex();
                        int freeSlot = findFreeSlot(bagItemIds);

                        //判断物品栏
                        if (freeSlot >= 0) {
                            if (itemSlots[index] <= 0)
                                new NullPointerException("找到需要卸载的物品");

                            // An unequipped item always comes back as a single unit, carrying its
                            // flag from itemSlotFlags into bagFlags.
                            bagItemIds[freeSlot] = itemSlots[index];
                            bagStackCounts[freeSlot] = 1;
                            bagFlags[freeSlot] = itemSlotFlags[index];
                        } else {
                            addMessage("大侠，你的背包满啦~整理一下行囊吧，免得错过好东西~", 500, false);
                        }

                        // The slot is cleared and its icon moved only when a free bag slot was
                        // found; otherwise the item stays equipped.
                        if (freeSlot >= 0) {
                            // This must run before the slot is cleared below, because it reads
                            // itemSlots[index] and itemSlotFlags[index].
                            applyItemEffect(itemSlots[index], -1, index, itemSlotFlags[index]);

                            itemSlots[index] = -1;
                            itemSlotFlags[index] = 0;
                            bagMenu.icons[freeSlot] = equippedPanel.icons[index];
                            equippedPanel.icons[index] = null;
                        }
                        //卸下后刷新ui
                        showItemTooltip(itemSlots[equippedPanel.getSelectedIndex()], itemSlotFlags[equippedPanel.getSelectedIndex()], 0, 0);

                        initSprites();
                        itemActionMenu = null;
                        // Once nothing is equipped and setBonusActive is set, the buff in
                        // setBonusIndex is removed.
                        if (findEquippedIndex() == -1 && setBonusActive) {
                            removeSetBonus(player, setBonusIndex);
                        }
                        equippedPanel.activate(false);
                    } else if (itemActionMenu.items.equals(buyMenuItems)) {
                        //买入
                        if (countFreeSlots(bagItemIds) > 0) {
                            // Only reached with at least one free bag slot. Scene 2 reads the
                            // recipe id but buys nothing.
                            switch (currentSceneId) {
                                case 0:
                                case 1: {
                                    short itemId = itemIds[shopList.getSelectedIndex()];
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
                                    short recipeId = recipeIds[shopList.getSelectedIndex()];
                                    break;
                                }
                            }
                        } else {
                            addMessage("大侠，你的背包满啦~整理一下行囊吧，免得错过好东西~", 1000, false);
                        }

                        itemActionMenu = null;
                        shopList.activate(false);
                    } else if (itemActionMenu.items.equals(storeBuyMenuItems)) {
                        short itemId = shopItemIds[storePanel.getSelectedIndex()];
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
                        itemActionMenu = null;
                        storePanel.activate(false);
                    } else if (itemActionMenu.items.equals(sellItems)) {
                        final int index = shopList.getSelectedIndex();
                        // sellType 2 cannot be sold. The early return leaves itemActionMenu open.
                        if (itemTypes[bagItemIds[index]].sellType == 2) {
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
                                Player.money += itemTypes[bagItemIds[index]].sellPrice;
                                bagStackCounts[index]--;
                                if (bagStackCounts[index] <= 0) {
                                    bagItemIds[index] = -1;
                                    bagFlags[index] = 0;
                                    shopList.icons[index] = null;
                                }
                                break;
                            }
                            default: {
                                addMessage("此物本店不收!", 1000, false);
                                break;
                            }
                        }

                        itemActionMenu = null;
                        shopList.activate(false);
                        //卖出后刷新ui
                        showItemTooltip(bagItemIds[shopList.getSelectedIndex()], bagFlags[shopList.getSelectedIndex()], 1, 0);
                    } else if (itemActionMenu.items.equals(appraiseMenuItems)) {
                        // The first appraisal attempt on this canvas grants 2 of item 164 before
                        // checking stock, so that attempt always has an item to use.
                        if (!appraisalGiftGiven) {
                            appraisalGiftGiven = true;
                            addItem((short) 164, 2, 0, 1);
                            addMessage("不错的尝试，送你2个鉴定符", 1000, false);
                            addMessage("商人处和便利店那里随时可以买到", 1000, false);
                            addMessage("获得2个鉴定符", 1000, false);
                            initSprites();
                        }

                        if (countItem(164) > 0) {
                            int i = ImageUtil.random(0, 100);
                            // The item is the bag slot openActionMenu kept in cursorIndex.
                            if (i > appraiseSuccessRates[itemTypes[bagItemIds[cursorIndex]].quality]) {
                                addMessage("鉴定失败", 100, false);

                            } else {
                                addMessage("鉴定成功", 100, false);
                                bagFlags[cursorIndex] = 1;
                                initSprites();
                            }
                            decrementBagSlot(findItemSlot(164));
                            bagMenu.activate(false);
                            bagMenu.select(cursorIndex);
                            showItemTooltip(bagItemIds[bagMenu.getSelectedIndex()], bagFlags[cursorIndex], bagFlags[cursorIndex], 0);
                        } else {
                            addMessage("需要鉴定符", 100, false);
                            addMessage("可以到便利店中购买", 100, false);
                            bagMenu.activate(false);
                            bagMenu.select(cursorIndex);
                            showItemTooltip(bagItemIds[bagMenu.getSelectedIndex()], bagFlags[cursorIndex], bagFlags[cursorIndex], 0);

                        }

                    }

                    itemActionMenu = null;

                    break;
                }
                case 1: {
                    short itemId = 0;
                    byte flag = 0;
                    if (itemActionMenu.items.equals(itemMenuLabels)) {
                        //查看
                        descSource = 0;
                        // descSource records where the item came from: 0 for the bag and 1 for the
                        // shop list.
                        int value = bagMenu.getSelectedIndex();
                        itemId = bagItemIds[value];
                        flag = bagFlags[value];
                    } else if (itemActionMenu.items.equals(storeBuyMenuItems)) {
                        //查看
                        descSource = 1;
                        int value = storePanel.getSelectedIndex();
                        itemId = shopItemIds[value];
                        flag = 1;
                    } else {
                        // In the five-entry menu, index 1 is the hotkey option, not view.
                        if (itemActionMenu.items.equals(itemMenuItems)) {
                            //装到快捷栏
                            hotkeyMenu = new Menu(null, hotkeyLabels, 0, 0, hotkeyLabels.length, 1, 0, 0, 0);
                            hotkeyMenu.prepare();
                            hotkeyMenu.center();
                            hotkeyMenu.activate(false);
                            return;
                        } else if (itemActionMenu.items.equals(unequipItems)) {
                            int value = equippedPanel.getSelectedIndex();
                            itemId = itemSlots[value];
                            flag = itemSlotFlags[value];
                        } else if (itemActionMenu.items.equals(buyMenuItems)) {
                            //买入
                            switch (currentSceneId) {
                                case 0:
                                case 1:
                                case 5: {
                                    if (priceMode == 0) {
                                        itemId = itemIds[shopList.getSelectedIndex()];
                                    } else {
                                        itemId = bagItemIds[shopList.getSelectedIndex()];
                                    }
                                    break;
                                }
                                case 2: {
                                    itemId = recipeIds[shopList.getSelectedIndex()];
                                    break;
                                }
                            }
                        } else if (itemActionMenu.items.equals(sellItems)) {
                            //卖出
                            int value = shopList.getSelectedIndex();
                            itemId = bagItemIds[value];
                            flag = bagFlags[value];
                        } else if (itemActionMenu.items.equals(appraiseMenuItems)) {
                            //卖出
                            if (itemTypes[bagItemIds[bagMenu.getSelectedIndex()]].sellType == 2) {
                                //不可售卖的物品
                                final String s3 = "无法售出";
                                addMessage(s3, 50, false);
                                return;
                            }
                            // Index 1 of the appraise menu sells the whole stack for 1 coin,
                            // whatever its count.
                            Player.money += 1;
                            addMessage("获得1金", 1000, false);
                            itemActionMenu = null;
                            bagItemIds[bagMenu.getSelectedIndex()] = -1;
                            bagStackCounts[bagMenu.getSelectedIndex()] = 0;
                            bagFlags[bagMenu.getSelectedIndex()] = 0;
                            bagMenu.icons[bagMenu.getSelectedIndex()] = null;
                            bagMenu.activate(false);
                            //卖出后刷新ui
                            showItemTooltip(bagItemIds[bagMenu.getSelectedIndex()], (byte) 1, 1, 0);
                            return;
                        }

                    }
                    itemActionMenu = null;
                    dialogBodyLines = buildDescription(itemId, flag, -1, 0);
                    // The current state is saved so that screen 90 can return to it.
                    previousState = screenState;
                    screenState = 90;
                    break;
                }
                case 2: {
                    // The meaning of index 2 depends on the menu: sell in itemMenuLabels, view in
                    // itemMenuItems, and cancel in the three-entry menus.
                    if (itemActionMenu.items.equals(itemMenuLabels)) {
                        //出售
                        if (itemTypes[bagItemIds[bagMenu.getSelectedIndex()]].sellType == 2) {
                            final String s4 = "无法售出";
                            addMessage(s4, 50, false);
                            return;
                        }
                        // An appraised stack (flag 1) sells for sellPrice times count; 4 units at
                        // 15 give 60. An unappraised stack of any size gives 1.
                        if (bagFlags[bagMenu.getSelectedIndex()] == 1) {
                            Player.money += itemTypes[bagItemIds[bagMenu.getSelectedIndex()]].sellPrice * bagStackCounts[bagMenu.getSelectedIndex()];
                            addMessage("获得" + itemTypes[bagItemIds[bagMenu.getSelectedIndex()]].sellPrice * bagStackCounts[bagMenu.getSelectedIndex()] + "金", 1000, false);
                        } else {
                            Player.money += 1;
                            addMessage("获得1金", 1000, false);
                        }

                        bagItemIds[bagMenu.getSelectedIndex()] = -1;
                        bagStackCounts[bagMenu.getSelectedIndex()] = 0;
                        bagFlags[bagMenu.getSelectedIndex()] = 0;
                        bagMenu.icons[bagMenu.getSelectedIndex()] = null;
                        bagMenu.activate(false);

                        //卖出后刷新ui
                        showItemTooltip(bagItemIds[bagMenu.getSelectedIndex()], (byte) 1, 1, 0);
                    } else if (itemActionMenu.items.equals(itemMenuItems)) {

                        // In the five-entry menu, index 2 is view.
                        int viewedSlot = bagMenu.getSelectedIndex();
                        short viewedItemId = bagItemIds[viewedSlot];
                        byte viewedFlag = bagFlags[viewedSlot];
                        itemActionMenu = null;
                        dialogBodyLines = buildDescription(viewedItemId, viewedFlag, -1, 0);
                        previousState = screenState;
                        screenState = 90;

                        return;
                    } else if (itemActionMenu.items.equals(unequipItems)) {
                        equippedPanel.activate(false);
                    } else if (itemActionMenu.items.equals(buyMenuItems)) {
                        shopList.activate(false);
                    } else if (itemActionMenu.items.equals(sellItems)) {
                        shopList.activate(false);
                    } else if (itemActionMenu.items.equals(storeBuyMenuItems)) {
                        storePanel.activate(false);
                    } else if (itemActionMenu.items.equals(appraiseMenuItems)) {
                        bagMenu.activate(false);
                    }
                    itemActionMenu = null;
                    break;
                }
                case 3: {
                    // In the five-entry menu, index 3 is sell. It pays the full sellPrice for the
                    // stack whatever the appraisal flag.
                    if (itemActionMenu.items.equals(itemMenuItems)) {
                        if (itemTypes[bagItemIds[bagMenu.getSelectedIndex()]].sellType == 2) {
                            //不可售卖的物品
                            final String s5 = "无法售出";
                            addMessage(s5, 50, false);
                            return;
                        }
                        Player.money += itemTypes[bagItemIds[bagMenu.getSelectedIndex()]].sellPrice * bagStackCounts[bagMenu.getSelectedIndex()];
                        addMessage("获得" + itemTypes[bagItemIds[bagMenu.getSelectedIndex()]].sellPrice * bagStackCounts[bagMenu.getSelectedIndex()] + "金", 1000, false);

                        bagItemIds[bagMenu.getSelectedIndex()] = -1;
                        bagStackCounts[bagMenu.getSelectedIndex()] = 0;
                        bagFlags[bagMenu.getSelectedIndex()] = 0;
                        bagMenu.icons[bagMenu.getSelectedIndex()] = null;
                        bagMenu.activate(false);
                        //卖出后刷新ui
                        showItemTooltip(bagItemIds[bagMenu.getSelectedIndex()], (byte) 1, 1, 0);

                    } else {
                        refreshMenu();
                    }
                    itemActionMenu = null;
                    break;
                }
                case 4: {
                    // Only itemMenuItems has a fifth entry (cancel).
                    refreshMenu();

                    itemActionMenu = null;
                    break;
                }
            }
        }
    }
    static String[] textLines;
    static final String[] confirmMenuItems;
    static {
        confirmMenuItems = new String[] {"\u9274\u5b9a", "\u53D6\u6D88"};
    }
    static int selectionMode = 0;
    public String footerDetail;
    private byte pendingItemId;

    /**
     * Drops cached images and panels and asks for a collection before loading, so the old and new
     * data are not held at the same time. If loading sets hasError, the flag is cleared and the
     * screen switches to state 50.
     */
    private void resetState() {
        gameInProgress = true;
        introPending = false;
        listView = null;
        titleBackdrop = null;
        saveListMenu = null;
        frameImage2 = null;
        logoImage = null;
        backgroundImage3 = null;
        frameImages2 = null;
        titleMenu = null;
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
     * Collapses the menu that belongs to the current scene. Scenes 5, 1 and 2 share the shopList
     * menu, and unlisted scenes collapse nothing here.
     */
    public void refreshMenu() {
        switch (currentSceneId) {
        case 5:
            shopList.setExpanded(false);
            break;

        case 1:
            shopList.setExpanded(false);
            break;

        case 2:
            shopList.setExpanded(false);
            break;

        case 6:
            storePanel.setExpanded(false);
            break;

        case 0:
            bagMenu.setExpanded(false);
            break;

        default:
            break;
        }
        // selectionMode is 1 only when openActionMenu found equippedPanel focused, so the equipped
        // panel is collapsed as well in that case.
        if (selectionMode == 1 && equippedPanel != null)
            equippedPanel.setExpanded(false);
    }

    public void upgradeSkill(int i, Player skillOwner, int j) {
        // The level may rise only while it is below maxLevel - 1, so the new level is always a
        // valid index into costs.
        if (skillOwner.skillLevels[i] < skillTypes[i].maxLevel - 1) {
            int upgradeCost = skillTypes[i].costs[player.skillLevels[i] + 1];
            if (Player.money >= upgradeCost) {
                skillOwner.upgradeCount++;
                skillOwner.skillLevels[i]++;
                refreshLevels();
                // The charge is read after the increment, from the cost at the new level. For
                // example, a skill at level 0 moves to 1, pays costs[1], and the message shows 2,
                // because the shown level is the index plus one.
                Player.money -= skillTypes[i].costs[skillOwner.skillLevels[i]];
                // Skill indices 20 and 21 have side effects beyond the level change.
                if (i == 20)
                    setStat("isLearnOpen", 1);
                if (i == 21)
                    player.attack += 50;
                addMessage(skillTypes[i].name + (skillOwner.skillLevels[i] + 1) + "\u7EA7",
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
        case 0:
            for (int k = 0; k < sprites.size(); k++) {
                Player sprite = (Player) sprites.elementAt(k);
                if (sprite.spriteId == id) {
                    sprite.atkBonus += atkBonus;
                    sprite.defBonus += defBonus;
                }
            }

            return;

        case 1:
            for (int j = 0; j < sprites.size(); j++) {
                Player categoryMember = (Player) sprites.elementAt(j);
                if (categoryMember.categoryId == id) {
                    categoryMember.atkBonus += atkBonus;
                    categoryMember.defBonus += defBonus;
                }
            }

            return;

        case 2:
            for (int i = 0; i < sprites.size(); i++) {
                Player teamMember = (Player) sprites.elementAt(i);
                if (teamMember.teamId == id) {
                    teamMember.atkBonus += atkBonus;
                    teamMember.defBonus += defBonus;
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
            dialogBodyLines = wrapText(text + "\n", screenWidth - margin * 4);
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
        if (menuTabBar != null) {
            screenState = 16;
            if (storePanel != null && menuTabBar.getSelectedIndex() == 2)
                storePanel.setExpanded(false);
            else if (saveSlotMenu != null && menuTabBar.getSelectedIndex() == 3)
                saveSlotMenu.setExpanded(false);
            else if (skillMenu != null && menuTabBar.getSelectedIndex() == 3) {
                skillMenu.setExpanded(false);
            }
            return;
        }
        if (shopList != null) {
            screenState = 106;
            shopList.setExpanded(false);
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
    // The hotkeyed invincibility potion's duration; the dialogue keeps its own cooldown
    private int potionBuffTicks = 200;

    private int findFreeSlot(int maxLevel) {
        for (int i = 0; i < levelIndices.length; i++)
            if (maxLevel == levelIndices[i])
                return i;

        return 0;
    }

    public void useItem(int skillIndex) {
        comboTicks = 100;

        System.out.println("scrId:" + skillIndex);
        // A negative slot means no stack of this item is carried.
        int itemIdx = findItemSlot(skillIndex);
        if (itemIdx < 0) {
            addMessage("\u836f\u54c1\u4e3a\u7a7a", 10, true);
            return;
        }
        // The hotkey is cleared before the last unit is used, while the stack still reads 1.
        if (bagStackCounts[itemIdx] == 1) {
            Player.hotkeys[selectedIndex] = -1;
            addMessage("\u836f\u54c1\u5df2\u7a7a,\u53ca\u65f6\u8865\u5145", 10, true);
        }
        short itemId = bagItemIds[itemIdx];

        switch (itemTypes[itemId].type) {
        default:
            break;
        case 5:
            int mappedIdx = findItemSlot(itemId);
            // While activeBuff is 17 the item is refused and the stack is left untouched.
            if (player.activeBuff == 17) {
                addMessage("\u6B63\u5728\u65E0\u654C\u72B6\u6001", 10, true);
                break;
            }
            if (bagStackCounts[mappedIdx] > 0) {
                bagStackCounts[mappedIdx]--;
                // An emptied stack frees its slot: the id becomes -1 and the flags are cleared.
                if (bagStackCounts[mappedIdx] <= 0) {
                    bagItemIds[mappedIdx] = -1;
                    bagFlags[mappedIdx] = 0;
                }
                // The effect lasts potionBuffTicks, set by setPotionBuffTicks and 200 until changed.
                skillTypes[42].activate(player, 0, 42, 0, potionBuffTicks);
            } else
                                                                      {
                addMessage("\u836f\u54c1\u4e3a\u7a7a", 10, true);
            }
            break;

        case -1:
        case 8:
            upgradeSkill(itemId, itemTypes[skillIndex].type);
            break;
        }
    }

    public void setPotionBuffTicks(int ticks) {
        potionBuffTicks = ticks;
    }

    public void clearEffect() {
        potionBuffTicks = 200;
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
        short itemId = bagItemIds[activeSlot];
        byte type = itemTypes[itemId].type;
        switch (type) {
        // Types 0..4 are equipment, and the type is also the index into itemSlots, itemSlotFlags and
        // equippedPanel.icons.
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            // Equipment whose type has identifyFlag 0 cannot be equipped until its bag flags are
            // set.
            if (itemTypes[bagItemIds[activeSlot]].identifyFlag == 0 && bagFlags[activeSlot] == 0) {
                addMessage("\u9700\u8981\u9274\u5B9A\u7B26", 100, false);
                addMessage("\u53EF\u4EE5\u5728\u4FBF\u5229\u5E97\u8D2D\u4E70", 1000, false);
                bagMenu.setExpanded(false);
                return;
            }
            if (player.level < itemTypes[bagItemIds[activeSlot]].requiredLevel) {
                addMessage("\u7B49\u7EA7\u672A\u8FBE\u5230!", 100, false);
                bagMenu.setExpanded(false);
                break;
            }
            Image prevIcon = null;

            // swap the bag item with the one currently equipped in that slot
            short prevItemId = itemSlots[type];
            prevIcon = equippedPanel.icons[type];
            byte prevFlags = itemSlotFlags[type];

            // The new item's effect is added before the old one is taken off. Each applyItemEffect
            // call clamps hp and mp to the max, so removing first could cut hp against a
            // temporarily lower max.
            itemSlots[type] = bagItemIds[activeSlot];
            equippedPanel.icons[type] = bagMenu.icons[activeSlot];
            itemSlotFlags[type] = bagFlags[activeSlot];
            applyItemEffect(bagItemIds[activeSlot], 1, activeSlot, bagFlags[activeSlot]);

            // When the slot held nothing (-1), the bag slot is emptied. Otherwise the old item
            // takes the new item's bag slot with a count of 1.
            if (itemSlots[type] < 0 || prevItemId == -1) {
                bagItemIds[activeSlot] = -1;
                bagStackCounts[activeSlot] = 0;
                bagMenu.icons[activeSlot] = null;
                bagFlags[activeSlot] = 0;
            } else {
                bagItemIds[activeSlot] = prevItemId;
                bagStackCounts[activeSlot] = 1;
                bagFlags[activeSlot] = prevFlags;
                bagMenu.icons[activeSlot] = prevIcon;
                applyItemEffect(prevItemId, -1, type, prevFlags);
            }
            // Rebuilds the description for whatever is now selected, which after a swap is the
            // item that came out; an emptied cell clears it.
            showItemTooltip(bagItemIds[bagMenu.getSelectedIndex()], bagFlags[bagMenu.getSelectedIndex()], 1, 0);
            initSprites();
            byte equippedIdx = findEquippedIndex();
            // The buff is removed only when nothing equipped qualifies and setBonusActive is set,
            // and applied only in the opposite case. A state that already matches is left alone.
            if (equippedIdx == -1 && setBonusActive)
                removeSetBonus(player, setBonusIndex);
            if (equippedIdx != -1 && !setBonusActive) {
                applySetBonus(player, equippedIdx);
            }
            bagMenu.setExpanded(false);
            break;

        case -2:
            addMessage("\u4E0D\u53EF\u4F7F\u7528", 100, false);
            bagMenu.setExpanded(false);
            break;

        case -1:
        case 8:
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
            upgradeSkill(itemId, buffType);
            bagMenu.setExpanded(false);
            break;

        case 5:
            if (player.activeBuff == 17) {
                addMessage("\u6B63\u5728\u65E0\u654C\u72B6\u6001", 10, true);
                break;
            }
            if (bagStackCounts[activeSlot] > 0) {
                bagStackCounts[activeSlot]--;
                if (bagStackCounts[activeSlot] <= 0) {
                    bagItemIds[activeSlot] = -1;
                    bagFlags[activeSlot] = 0;
                    initSprites();
                }
                skillTypes[42].activate(player, 0, 42, 0, 200);
            } else
                                                                      {
                addMessage("\u836f\u54c1\u4e3a\u7a7a", 10, true);
            }
            break;

        case 6:
            if (!appraisalGiftGiven) { // one-time gift of appraisal scrolls
                appraisalGiftGiven = true;
                addItem((short) 164, 2, 0, 1);
                addMessage("\u4e0d\u9519\u7684\u5c1d\u8bd5\uff0c\u9001\u4f602\u4e2a\u9274\u5B9A\u7B26", 1000, false);
                addMessage("\u5546\u4EBA\u5904\u548C\u4FBF\u5229\u5E97\u90A3\u91CC\u968F\u65F6\u53EF\u4EE5\u4E70\u5230", 1000, false);
                addMessage("\u83B7\u5F972\u4E2A\u9274\u5B9A\u7B26", 1000, false);
                initSprites();
            }

            // Null when no item needs appraisal. In that case the bag menu has already been
            // collapsed and no scroll bar is built.
            appraisePanel = createItemPanel();
            if (appraisePanel != null) {
                appraisePanel.setExpanded(false);
                buildDescription(unidentifiedItemIds[appraisePanel.getSelectedIndex()], (byte) 0, 0, 0);
                appraiseScrollBar = new MenuLayout(201, 93, 4, 183, appraisePanel);
                appraisePanel.setScrollBar(appraiseScrollBar);
                appraiseScrollBar.setTrackColor(43761);
                appraiseScrollBar.setBorderColor(16564);
                appraiseScrollBar.setThumbColor(16711680);
                appraiseScrollBar.setBackground(scrollHandleImage);
            }
            break;

        case 11:
            // Reuses an existing invite card menu instead of building a second one. In both paths
            // the menu is collapsed with entry 5 selected.
            if (menuTabBar != null) {
                lines.removeAllElements();
                itemActionMenu = null;
                menuTabBar.setExpanded(false);
                menuTabBar.select(4);
                if (inviteCardMenu != null) {
                    inviteCardMenu.setExpanded(false);
                    inviteCardMenu.select(5);
                    break;
                }
                inviteCardMenu = createSkillMenu();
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
        short itemId = bagItemIds[activeSlot];
        byte type = itemTypes[itemId].type;

        short prevItemId = itemSlots[type];
        byte prevFlags = itemSlotFlags[type];

        itemSlots[type] = bagItemIds[activeSlot];
        itemSlotFlags[type] = bagFlags[activeSlot];

        applyItemEffect(bagItemIds[activeSlot], 1, activeSlot, bagFlags[activeSlot]);

        if (itemSlots[type] < 0 || prevItemId == -1) {
            bagItemIds[activeSlot] = -1;
            bagStackCounts[activeSlot] = 0;
            bagFlags[activeSlot] = 0;
        } else {
            bagItemIds[activeSlot] = prevItemId;
            bagFlags[activeSlot] = prevFlags;
            applyItemEffect(prevItemId, -1, type, prevFlags);
        }
    }

    public Menu createItemPanel() {
        Image itemIcons[] = collectEquippable(bagItemIds);
        int rows = 0;
        // collectEquippable packs its hits to the front, so the non-null count equals the number
        // of items awaiting appraisal.
        for (int j = 0; j < itemIcons.length; j++)
            if (itemIcons[j] != null)
                rows++;

        if (rows > 0) {
            Menu panel = new Menu(itemIcons, 53, 60, 9, 7, true, 4, 5);
            byte levels[] = getItemLevels(unidentifiedItemIds);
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
        unidentifiedBagSlots = new short[currentItems.length];
        Image images[] = new Image[currentItems.length];
        unidentifiedItemIds = new short[currentItems.length];
        int idx = 0;
        // collect the unidentified items, packed to the front
        for (short index = 0; index < currentItems.length; index = (short) (index + 1)) {
            // Each position is filled with -1 before any packed write. Packed writes only go to
            // positions at or below the current index, so they are never overwritten later, and
            // all positions past the hits stay -1.
            unidentifiedItemIds[index] = -1;
            if (currentItems[index] == -1 || itemTypes[currentItems[index]].identifyFlag != 0
                    || bagFlags[index] != 0)
                continue;

            unidentifiedBagSlots[idx] = index;
            unidentifiedItemIds[idx] = currentItems[index];
            images[idx] = itemIconFrames[itemTypes[currentItems[index]].iconIndex];
            idx++;
        }

        return images;
    }

    /**
     * amount is +1 on equip and -1 on removal, which scales every stat change. For example,
     * removing an item with hpValue 30 lowers maxHp by 30, and hp is then clamped to the new max.
     */
    private void applyItemEffect(int itemId, int amount, int slotIndex, byte slotFlags) {
        switch (itemTypes[itemId].type) {
        case 9:
            // Type 9 grants experience equal to hpValue regardless of amount, and it returns
            // before the hp and mp clamps.
            if (itemTypes[itemId].type == 9) {
                player.exp += itemTypes[itemId].hpValue;

                levelUp(player);
                return;
            }
            break;

        case 8:
            restoreHp(amount * itemTypes[itemId].hpValue);
            restoreMp(amount * itemTypes[itemId].mpValue);
            break;

        default:
            player.maxHp += amount * itemTypes[itemId].hpValue;
            player.maxMp += amount * itemTypes[itemId].mpValue;
            player.attack += amount * itemTypes[itemId].attackValue;
            player.defense += amount * itemTypes[itemId].defenseValue;

            player.critRate += amount * itemTypes[itemId].critValue;
            player.dodgeRate += amount * itemTypes[itemId].dodgeValue;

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

    public static String replaceChar(String s, char oldChar, char newChar) {
        // s must not be null. A new string is returned even when no character matches.
        char ac[] = s.toCharArray();
        for (int i = 0; i < ac.length; i++)
            if (ac[i] == oldChar)
                ac[i] = newChar;

        return new String(ac);
    }

    public void openMainMenu() {
        appraiseConfirmMenu = new Menu(null, confirmMenuItems, 0, 0, confirmMenuItems.length, 1, 0, 0, 0);
        appraiseConfirmMenu.prepare();
        appraiseConfirmMenu.layout();
        appraiseConfirmMenu.setExpanded(false);
    }

    /**
     * Exactly one focus branch must match; if none does, items stays null and items.length throws.
     * The width parameter is used as the bag index.
     */
    private void openActionMenu(int skillId, int width, byte cost) {
        selectionMode = 0;
        // Recorded for refreshMenu, which then also collapses equippedPanel.
        if (equippedPanel != null && equippedPanel.isFocused())
            selectionMode = 1;
        String[] items = null;
        if (bagMenu != null && bagMenu.isFocused() && equippedPanel != null) {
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
                cursorIndex = width;
                items = appraiseMenuItems;
            }
        } else if (equippedPanel != null && equippedPanel.isFocused())
            items = unequipItems;
        else if (shopList != null && shopList.isFocused())
            if (priceMode == 0)
                items = buyMenuItems;
            else
                items = sellItems;
        else if (storePanel != null && storePanel.isFocused())
            items = storeBuyMenuItems;
        else if (soundMenu != null && soundMenu.isFocused())
            items = buyMenuItems2;
        else if (bagMenu != null && bagMenu.isFocused() && shopList != null)
            items = sellItems;

        itemActionMenu = new Menu(null, items, 0, 0, items.length, 1, 0, 0, 0);
        itemActionMenu.prepare();
        itemActionMenu.layout();
        itemActionMenu.setExpanded(false);
    }

    public String[] buildDescription(short itemId, byte mode, int wrapMode, int fontColor) {
        int flags = 0;
        // The line buffer, the stat flag and the maximum width are reset on every call. Types not
        // listed in the switch leave the text empty.
        lines.removeAllElements();
        statChangeShown = false;
        maxLineWidth = 0;

        String text = "";
        byte type = itemTypes[itemId].type;

        switch (type) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 10:
            text = text + describeItem(itemId);
            break;

        case -2:
        case 5:
        case 6:
        case 7:
        case 9:
        case 11:
            text = text + describeShopItem(itemId, flags);
            break;

        case -1:
        case 8:
            text = text + describeDetails(itemId, flags);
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

        // A negative wrapMode wraps the item's raw description at the screen width minus two margins.
        // Otherwise footerDetail is wrapped at the panel width minus three margins.
        if (wrapMode < 0) {
            return wrapText(itemTypes[itemId].description, screenWidth - margin * 2);
        }
        return wrapText(footerDetail, panelWidth - margin * 3);
    }

    Menu menu;

    static Image[] arrowImages;

    MenuLayout menuLayout;

    TextBox textBox;

    public String describeItem(int index) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < itemStatPlusLabels.length - 1; ++i) {
            switch (i) {
                case 0:
                    lines.addElement(itemTypes[index].name);
                    addLine(itemStatPlusLabels[i] + itemTypes[index].name);
                    break;
                case 1:
                    lines.addElement(TextUtil.statLine(itemStatLabels[i], itemTypes[index].category));
                    addLine(itemStatPlusLabels[i] + itemTypes[index].category);
                    break;
                case 2:
                    // When priceMode is 0 the price is scaled by priceRate percent. For example,
                    // price 250 at rate 80 shows 200. Otherwise altPrice is shown unscaled. A
                    // price of 0 or less adds no row.
                    if (priceMode == 0) {
                        if (itemTypes[index].price > 0) {
                            lines.addElement(TextUtil.infoLine(itemStatPlusLabels[i], "" + ((itemTypes[index].price * priceRate) / 100)));
                            addLine(itemStatPlusLabels[i] + ((itemTypes[index].price * priceRate) / 100));
                        }
                    } else if (itemTypes[index].altPrice > 0) {
                        lines.addElement(TextUtil.infoLine(itemStatPlusLabels[i], "" + itemTypes[index].altPrice));
                        addLine(itemStatPlusLabels[i] + itemTypes[index].altPrice);
                    }
                    break;
            }

        }

        // Stat differences come before any set attributes in the listing.
        addStatDiffs(index);

        int setIndex = findSetIndex(index);
        // Item 160 counts as part of set 4
        if (index == 160) {
            setIndex = 4;
        }

        if (setIndex >= 0) {
            addSetAttributes(setIndex);
        }
        // The description is collected in lines, and this returned string is always empty.
        return sb.toString();
    }

    public int findSetIndex(int itemId) {

        // The first set whose itemIds contain the item is returned, and -1 means the item belongs
        // to no set.
        for (byte i = 0; i < buffTemplates.length; i = (byte) (i + 1)) {
            for (byte j = 0; j < buffTemplates[i].itemIds.length; j = (byte) (j + 1)) {
                if (itemId == buffTemplates[i].itemIds[j]) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addSetAttributes(int setIndex) {
        lines.addElement("套装属性");

        for (int i = 0; i < buffTemplates[setIndex].attributes.length; ++i) {
            // Active attributes, those whose state is 1, get one color and all others a second
            // color.
            lines.addElement(TextUtil.coloredLine(BuffTemplate.attributeNames[buffTemplates[setIndex].attributes[i]], BuffTemplate.attributeStates[buffTemplates[setIndex].attributes[i]] == 1 ? 16187136 : 10855845));
            addLine(BuffTemplate.attributeNames[buffTemplates[setIndex].attributes[i]]);
        }
    }

    public void addStatDiffs(int index) {
        int i = 0;
        int diff;
        if (itemTypes[index].kind >= 0 && itemTypes[index].kind <= 4) {
            // The item kind doubles as the equipment slot index, which is why only kinds 0 to 4
            // take this branch.
            short slotItem = itemSlots[itemTypes[index].kind];

            for (int stat = 0; stat < 6; ++stat) {
                switch (stat) {
                    case 0:
                        // An empty slot (-1) shows the full stat of the candidate item as the
                        // gain.
                        diff = itemTypes[index].hp - (slotItem >= 0 ? itemTypes[slotItem].hp : 0);
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("生命", diff + ""));
                        addLine("生命" + diff);
                        break;
                    case 1:
                        diff = itemTypes[index].mp - (slotItem >= 0 ? itemTypes[slotItem].mp : 0);
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("真气", diff + ""));
                        addLine("真气" + diff);
                        break;
                    case 2:
                        diff = itemTypes[index].attack - (slotItem >= 0 ? itemTypes[slotItem].attack : 0);
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("攻击", diff + ""));
                        addLine("攻击" + diff);
                        break;
                    case 3:
                        diff = itemTypes[index].defense - (slotItem >= 0 ? itemTypes[slotItem].defense : 0);
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("防御", diff + ""));
                        addLine("防御" + diff);
                        break;
                    case 4:
                        diff = itemTypes[index].crit - (slotItem >= 0 ? itemTypes[slotItem].crit : 0);
                        addChangeHeader(index);
                        // Crit is shown in tenths of a percent. For example, a diff of 25 prints
                        // "2.5%", -25 prints "-2.5%" and -5 "-0.5%". The digits use the absolute
                        // value and the sign is put in front once.
                        lines.addElement(TextUtil.statLine("暴击", (diff < 0 ? "-" : "") + (Math.abs(diff) / 10) + "." + (Math.abs(diff) % 10) + "%"));
                        addLine("暴击" + (diff < 0 ? "-" : "") + (Math.abs(diff) / 10) + "." + (Math.abs(diff) % 10) + "%");
                        break;
                    case 5:
                        diff = itemTypes[index].dodge - (slotItem >= 0 ? itemTypes[slotItem].dodge : 0);
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("闪避", (diff < 0 ? "-" : "") + (Math.abs(diff) / 10) + "." + (Math.abs(diff) % 10) + "%"));
                        addLine("闪避" + (diff < 0 ? "-" : "") + (Math.abs(diff) / 10) + "." + (Math.abs(diff) % 10) + "%");
                        break;
                }
            }
        } else if (itemTypes[index].kind == 10) {
            // Compared against the sum of everything currently equipped
            int[] totals = new int[6];
            for (i = 0; i < totals.length; ++i) {
                for (int j = 0; j < itemSlots.length; ++j) {
                    if (itemSlots[j] == -1) {
                        continue;
                    }
                    switch (i) {
                        case 0:
                            totals[i] += itemTypes[itemSlots[j]].hp;
                            break;
                        case 1:
                            totals[i] += itemTypes[itemSlots[j]].mp;
                            break;
                        case 2:
                            totals[i] += itemTypes[itemSlots[j]].attack;
                            break;
                        case 3:
                            totals[i] += itemTypes[itemSlots[j]].defense;
                            break;
                        case 4:
                            totals[i] += itemTypes[itemSlots[j]].crit;
                            break;
                        case 5:
                            totals[i] += itemTypes[itemSlots[j]].dodge;
                            break;
                    }
                }
            }

            for (int stat = 0; stat < 6; ++stat) {
                switch (stat) {
                    case 0:
                        diff = itemTypes[index].hp - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("生命", diff + ""));
                        addLine("生命" + diff);
                        break;
                    case 1:
                        diff = itemTypes[index].mp - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("真气", diff + ""));
                        addLine("真气" + diff);
                        break;
                    case 2:
                        diff = itemTypes[index].attack - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("攻击", diff + ""));
                        addLine("攻击" + diff);
                        break;
                    case 3:
                        diff = itemTypes[index].defense - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("防御", diff + ""));
                        addLine("防御" + diff);
                        break;
                    case 4:
                        diff = itemTypes[index].crit - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("暴击", (diff < 0 ? "-" : "") + (Math.abs(diff) / 10) + "." + (Math.abs(diff) % 10) + "%"));
                        addLine("暴击" + (diff < 0 ? "-" : "") + (Math.abs(diff) / 10) + "." + (Math.abs(diff) % 10) + "%");
                        break;
                    case 5:
                        diff = itemTypes[index].dodge - totals[stat];
                        addChangeHeader(index);
                        lines.addElement(TextUtil.statLine("闪避", (diff < 0 ? "-" : "") + (Math.abs(diff) / 10) + "." + (Math.abs(diff) % 10) + "%"));
                        addLine("闪避" + (diff < 0 ? "-" : "") + (Math.abs(diff) / 10) + "." + (Math.abs(diff) % 10) + "%");
                        break;
                }
            }
        }
    }

    private void addChangeHeader(int index) {
        if (!statChangeShown) {
            statChangeShown = true;
            // The header is added once, before the first stat row. It stays suppressed until
            // statChangeShown is cleared.
            lines.addElement("属性变化");
        }
    }

    // Keeps the widest line seen so far, plus padding
    public void addLine(String text) {
        int width = BitmapFont.stringWidth(text);
        if (width > maxLineWidth) {
            // The stored maximum includes the 24-pixel padding, so later lines are compared
            // against the padded value. For example, starting from 0, a 100-pixel line sets 124,
            // and a following 110-pixel line leaves it at 124.
            maxLineWidth = width + 24;
        }

    }

    public String describeShopItem(int index, int extra) {
        StringBuffer sb = new StringBuffer();

        lines.addElement(itemTypes[index].name);
        addLine(itemTypes[index].name);

        if (priceMode == 0) {
            if (itemTypes[index].price > 0) {
                lines.addElement(TextUtil.infoLine("\u4ef7\u683c", "" + ((itemTypes[index].price * priceRate) / 100)));
                addLine("\u4ef7\u683c" + ((itemTypes[index].price * priceRate) / 100));
            }
        } else if (itemTypes[index].altPrice > 0) {
            lines.addElement(TextUtil.infoLine("\u4ef7\u683c", itemTypes[index].altPrice + ""));
            addLine("\u4ef7\u683c" + itemTypes[index].altPrice);
        }

        // The description is wrapped at width 120, and every wrapped line gets the same color.
        String[] wrapped = wrapText(itemTypes[index].description, 120, '\n');
        for (int j = 0; j < wrapped.length; ++j) {
            lines.addElement(TextUtil.coloredLine(wrapped[j], 16776960));
            addLine(wrapped[j]);
        }

        return sb.toString();
    }

    public String describeDetails(int index, int extra) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < itemStatLabels.length; i++) {
            switch (i) {
                case 0:
                    lines.addElement(itemTypes[index].name);
                    addLine(itemTypes[index].name);
                    break;
                case 1:
                    // Kind 6 items skip the category row and show their description at the end
                    // instead.
                    if (itemTypes[index].kind == 6) {
                        break;
                    }
                    lines.addElement(TextUtil.statLine(itemStatLabels[i], itemTypes[index].category));
                    addLine(itemStatLabels[i] + itemTypes[index].category);
                    break;
                case 2:
                    if (priceMode == 0) {
                        if (itemTypes[index].price > 0) {
                            lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + ((itemTypes[index].price * priceRate) / 100)));
                            addLine(itemStatLabels[i] + ((itemTypes[index].price * priceRate) / 100));
                        }
                    } else if (itemTypes[index].altPrice > 0) {
                        lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].altPrice));
                        addLine(itemStatLabels[i] + itemTypes[index].altPrice);
                    }
                    break;
                case 3:
                    if (itemTypes[index].hp > 0) {
                        // For kind 8 the value is shown with a percent sign. The width measure
                        // leaves the sign out.
                        if (itemTypes[index].kind == 8) {
                            lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].hp + "%"));
                            addLine(itemStatLabels[i] + itemTypes[index].hp);
                        } else {
                            lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].hp));
                            addLine(itemStatLabels[i] + itemTypes[index].hp);
                        }
                    }
                    break;
                case 4:
                    if (itemTypes[index].mp > 0) {
                        if (itemTypes[index].kind == 8) {
                            lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].mp + "%"));
                            addLine(itemStatLabels[i] + itemTypes[index].mp);
                        } else {
                            lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].mp));
                            addLine(itemStatLabels[i] + itemTypes[index].mp);
                        }
                    }
                    break;
                case 5:
                    if (itemTypes[index].attack > 0) {

                        lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].attack));
                        addLine(itemStatLabels[i] + itemTypes[index].attack);
                    }
                    break;
                case 6:
                    if (itemTypes[index].defense > 0) {
                        lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].defense));
                        addLine(itemStatLabels[i] + itemTypes[index].defense);
                    }
                    break;
                case 7:
                    if (itemTypes[index].dodge > 0) {
                        lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].dodge));
                        addLine(itemStatLabels[i] + itemTypes[index].dodge);
                    }
                    break;
                case 8:
                    if (itemTypes[index].crit > 0) {

                        lines.addElement(TextUtil.infoLine(itemStatLabels[i], "" + itemTypes[index].crit));
                        addLine(itemStatLabels[i] + itemTypes[index].crit);
                    }
                    break;
                // Effects and the kind-6 description go into the returned string, while every
                // earlier case writes into lines instead.
                case 10:
                    if (itemTypes[index].effects != null) {
                        sb.append(itemStatLabels[i]);
                        sb.append("\n");
                        for (int j = 0; j < itemTypes[index].effects.length; ++j) {
                            sb.append(Item.effectNames[itemTypes[index].effects[j]]);
                            sb.append("\n");
                        }
                    }
                    break;
                case 11:
                    if (itemTypes[index].kind == 6) {
                        sb.append(itemTypes[index].description);
                        sb.append("\n");
                    }
                    break;
            }
        }
        return sb.toString();
    }

    public String describeUnknown(int index, int extra) {
        StringBuffer sb = new StringBuffer();

        // Unidentified items show only the label at index 2 with the value 1, followed by the 未鉴定
        // line.
        lines.addElement(TextUtil.infoLine(itemStatLabels[2], "1"));
        addLine(itemStatLabels[2] + 1);
        lines.addElement(TextUtil.coloredLine("未鉴定", 16777215));
        addLine("未鉴定");
        return sb.toString();
    }

    public static void restoreHp(int amount) {
        player.hp += amount;
        // Only the upper bound is enforced, and a negative amount can take hp below zero.
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    public void restoreMp(int amount) {
        // As with hp, mp is capped at maxMp and has no lower bound.
        player.mp += amount;
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        }
    }

    public void setGameState(int newGameState) {
        gameState = newGameState;
    }

    public static void startQuake(int quakeTicks, int shakeRange) {
        // Further calls are ignored until clearQuake clears quakeActive. Calling this also restarts
        // quakeFrame.
        if (quakeActive) {
            return;
        }
        shakeAmount = shakeRange;
        quakeActive = true;
        quakeFrame = 0;
        // The choice depends on the parity of the previous quakeLength, not the new one. For
        // example, with 4 stored and quakeTicks 7 the result is 7. With 5 stored it is 8.
        if (quakeLength % 2 == 0) {
            quakeLength = quakeTicks;
        } else {
            quakeLength = quakeTicks + 1;
        }
    }

    public void selectBet(int bet) {
        setStat("bet", 0);

        for (int i = 0; i < sprites.size(); i++) {
            // Every element of sprites is cast to Player, so only Player objects may be stored
            // there. The stat stays 1 if any sprite matches the bet.
            if (((Player) sprites.elementAt(i)).betValue == bet) {
                setStat("bet", 1);
                break;
            }
        }
    }

    public void updateFps() {
        long now = System.currentTimeMillis();

        // The frame that closes a one-second window resets the count without being counted itself.
        if (now - this.lastFpsTime > 1000L) {
            this.fps = this.frameCount;
            this.frameCount = 0;
            this.lastFpsTime = now;
        } else {
            ++this.frameCount;
        }

        this.repaint();
        // serviceRepaints blocks until the requested paint has finished, so each call renders one
        // frame synchronously.
        this.serviceRepaints();
    }

    public int pickSlideDirection(Player sprite) {
        int result = -1;

        // A slide is only sought when the sprite is blocked and not locked. Otherwise -1 means no
        // slide.
        if (canMove(sprite)) {
            return -1;
        }

        if (sprite.locked) {
            return -1;
        }

        // Offsetting by half the size picks the tile under the sprite's top-left corner. For
        // example, x=50, width=16 and tileWidth=16 gives column 2. Only the upper bound is
        // clamped, so the sprite must not reach negative coordinates.
        int tileX = (sprite.x - sprite.width / 2) / tileWidth;
        int tileY = (sprite.y - sprite.height / 2) / tileHeight;

        if (tileX >= mapCols) {
            tileX = mapCols - 1;
        }

        if (tileY >= mapRows) {
            tileY = mapRows - 1;
        }

        switch (sprite.direction) {
            case 1:
                tileY--;
                // The tile to the +1 side is tested first, so it wins when both sides are open. A
                // value above 0 on layer 0 qualifies a tile, and both tiles of the pair must
                // qualify.
                if (getTile(tileX + 1, tileY, 0) > 0 && getTile(tileX + 1, tileY + 1, 0) > 0) {
                    result = 3;
                } else if (getTile(tileX - 1, tileY, 0) > 0 && getTile(tileX - 1, tileY + 1, 0) > 0) {
                    result = 4;
                }
                break;
            case 2:
                tileY++;
                if (getTile(tileX + 1, tileY, 0) > 0 && getTile(tileX + 1, tileY - 1, 0) > 0) {
                    result = 3;
                } else if (getTile(tileX - 1, tileY, 0) > 0 && getTile(tileX - 1, tileY - 1, 0) > 0) {
                    result = 4;
                }
                break;
            case 3:
                tileX--;
                if (getTile(tileX, tileY + 1, 0) > 0 && getTile(tileX + 1, tileY + 1, 0) > 0) {
                    result = 1;
                } else if (getTile(tileX, tileY - 1, 0) > 0 && getTile(tileX + 1, tileY - 1, 0) > 0) {
                    result = 2;
                }
                break;
            case 4:
                // This direction examines the column two past the corner column, while direction 3
                // examines the column just before it.
                tileX += 2;
                if (getTile(tileX, tileY + 1, 0) > 0 && getTile(tileX - 1, tileY + 1, 0) > 0) {
                    result = 1;
                } else if (getTile(tileX, tileY - 1, 0) > 0 && getTile(tileX - 1, tileY - 1, 0) > 0) {
                    result = 2;
                }
                break;
        }

        return result;
    }

    public void processPendingMoves() {
        // Knockback is advanced before any input is applied. The player update below runs even
        // when the game is over.
        if (player.knockedBack) {
            updateKnockback(player);
        }

        if (!isGameOver) {
            // Each flag maps to a fixed direction: downHeld to 1, upHeld to 2, rightHeld to 3
            // and leftHeld to 4. Several can fire in the same frame, in this order.
            if (downHeld) {
                handleDirection(1, true);
            }

            if (upHeld) {
                handleDirection(2, true);
            }

            if (rightHeld) {
                handleDirection(3, true);
            }

            if (leftHeld) {
                handleDirection(4, true);
            }

            int slideDirection = pickSlideDirection(player);

            // The slide is applied only while moveState is 1. It is passed false, unlike the
            // held-input calls above.
            if (slideDirection != -1 && player.moveState == 1) {
                handleDirection(slideDirection, false);
            }
        }

        player.update();
    }

    private void clearQuake() {
        quakeActive = false;
    }

    public void assignRandomSpeed(Player sprite) {
        // Directions 1 and 2 get a speed drawn from random(3, 5), while 3 and 4 get a speed from
        // random(1, 3). Any other direction keeps its speed.
        switch (sprite.direction) {
            case 1:
            case 2:
                sprite.setSpeed(ImageUtil.random(3, 5));
                break;
            case 3:
            case 4:
                sprite.setSpeed(ImageUtil.random(1, 3));
                break;
        }

        // The new direction is applied only if the sprite can move after the speed change.
        if (canMove(sprite)) {
            applyDirection(sprite, true);
        }
    }

    public byte randomKind(Player sprite) {
        // The result is narrowed to a byte, so Player.kinds must stay small enough to fit.
        return (byte) ImageUtil.random(0, Player.kinds.length);
    }

    static Image cursorImage1;
    static int sharedState = 0;

    public void thinkEnemy(Player enemy) {
        // Setting aiActive to false in a branch below makes every later call return here until
        // something sets it true again.
        if (!enemy.aiActive || enemy.isDead() || enemy.isStunned() || enemy.action == 30) {
            return;
        }

        // 如果玩家进入视野
        if(enemy.alertTimer == 0) {
            // Every range check tests the player position shifted by (6, 3), not the raw
            // posX/posY.
            if(GameUtil.inArea(enemy.posX, enemy.posY, enemy.sightArea, player.posX + 6, player.posY + 3)) {
                enemy.alertTimer = 50;// 进入警觉状态
            }
        }

        // 默认恢复基础速度
        enemy.speed = enemy.baseSpeed; 
        // 根据AI类型选择行为
        switch (enemy.aiType) {
            case 1:
                // 未警觉时恢复闲置行为
                if (enemy.alertTimer <= 0 && enemy.alertTimer != (0xffffffff & 0x80000000)) {
                    enemy.behavior = 1;
                    enemy.speed = enemy.baseSpeed;
                    break;
                }
                // 血量大于30%
                if (enemy.hp * 100 / enemy.maxHp > 30) {
                    if (enemy.shouldRetreat(player, 0, 12)) {
                        enemy.behavior = 11;
                        break;
                    }// 不满足就靠近玩家
                    enemy.behavior = 2;
                    enemy.speed = enemy.baseSpeed + 1;
                } // 血量过低时不改变行为
                return;
            case 2:
                enemy.alertTimer = (0xffffffff & 0x80000000);
                // 按血量比例选择技能
                if (enemy.hp * 100 / enemy.maxHp < 80 && enemy.isSkillReady(enemy.skills[0])) {
                    enemy.stopMoving();
                    faceTowards(enemy, player.posX, player.posY);
                    enemy.action = 52;
                    enemy.attackPhase = 1;
                    enemy.behavior = 24;
                    enemy.actionFrame = 0;
                    enemy.startCooldown(enemy.skills[0]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                if (enemy.hp * 100 / enemy.maxHp < 70 && enemy.isSkillReady(enemy.skills[1])) {
                    enemy.stopMoving();
                    faceTowards(enemy, player.posX, player.posY);
                    enemy.action = 53;
                    enemy.interruptible = false;
                    enemy.attackPhase = 1;
                    enemy.behavior = 24;
                    enemy.actionFrame = 0;
                    enemy.startCooldown(enemy.skills[1]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                if (enemy.shouldRetreat(player, 0, 12)) {
                    enemy.behavior = 11;
                    break;
                }
                enemy.behavior = 2;
                enemy.speed = enemy.baseSpeed + 1;
                break;
            case 3:
                enemy.alertTimer = (0xffffffff & 0x80000000);
                if (enemy.hp * 100 / enemy.maxHp < 95 && enemy.isSkillReady(enemy.skills[0])) {
                    skillTypes[enemy.skills[0]].cast(enemy, enemy.facing - 1, enemy.skills[0], 0, 0);
                    enemy.startCooldown(enemy.skills[0]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                // Only slot 1 is length-checked. Slot 0 is read without a guard, so skills must
                // hold at least one entry.
                if (enemy.skills.length > 1 && enemy.hp * 100 / enemy.maxHp < 50 && enemy.isSkillReady(enemy.skills[1])) {
                    skillTypes[enemy.skills[1]].cast(enemy, enemy.facing - 1, enemy.skills[1], 0, 0);
                    enemy.startCooldown(enemy.skills[1]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                if (enemy.shouldRetreat(player, 0, 12)) {
                    enemy.behavior = 11;
                    return;
                }
                enemy.behavior = 2;
                enemy.speed = enemy.baseSpeed + 1;
                break;
            case 4:
                if (enemy.alertTimer <= 0 && enemy.alertTimer != (0xffffffff & 0x80000000)) {
                    enemy.behavior = 1;
                    enemy.speed = enemy.baseSpeed;
                    break;
                }
                if (enemy.hp * 100 / enemy.maxHp > 30) {
                    // 随机释放一个冷却完毕的技能
                    if (GameUtil.randomInt(0, 30) == 29 && enemy.skills != null) {
                        // slot indexes cooldowns, cooldownTimes, skillTypes and
                        // player.skillLevels directly, not through skills[slot]. All of these need
                        // at least skills.length entries.
                        int slot = GameUtil.randomInt(0, enemy.skills.length);
                        if (enemy.cooldowns[slot] <= 0) {
                            enemy.cooldowns[slot] = enemy.cooldownTimes[slot];
                            skillTypes[slot].cast(enemy, enemy.facing - 1, slot, player.skillLevels[slot], 0);
                            return;
                        }
                    }
                    if (enemy.shouldRetreat(player, 0, 12)) {
                        enemy.behavior = 11;
                        break;
                    }
                    enemy.behavior = 2;
                    enemy.speed = enemy.baseSpeed + 1;
                    break;
                }
                // 低血量
                enemy.setBehavior(3, 60);
                return;
            case 5:
                break;
            case 6:
                enemy.speed = 0;
                enemy.alertTimer = (0xffffffff & 0x80000000);
                // 血量低于90%时使用第四个技能，类型不与上次重复
                if (enemy.hp * 100 / enemy.maxHp < 90 && enemy.isSkillReady(enemy.skills[3])) {
                    // Player.lastKind is static, so the no-repeat rule holds across all enemies.
                    // randomKind must be able to return at least two values, or this loop never
                    // ends.
                    enemy.stopMoving();
                    byte type;
                    do {
                        type = randomKind(enemy);
                    } while (Player.lastKind == type);
                    Player.lastKind = type;
                    enemy.action = 56;
                    enemy.visible = false;
                    enemy.solid = false;
                    enemy.actionFrame = 0;
                    enemy.startCooldown(enemy.skills[3]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                if (enemy.hp * 100 / enemy.maxHp < 50 && enemy.isSkillReady(enemy.skills[2])) {
                    enemy.stopMoving();
                    enemy.action = 54;
                    enemy.actionFrame = 0;
                    enemy.startCooldown(enemy.skills[2]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                if (enemy.hp * 100 / enemy.maxHp < 70 && enemy.isSkillReady(enemy.skills[0])) {
                    enemy.stopMoving();
                    skillTypes[4].cast(enemy, 0, 4, 1, 0);
                    enemy.action = 45;
                    enemy.actionFrame = 0;
                    enemy.startCooldown(enemy.skills[0]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                if (enemy.shouldRetreat(player, 0, 12)) {
                    enemy.behavior = 11;
                    break;
                }
                if (enemy.isSkillReady(enemy.skills[1])) {
                    enemy.stopMoving();
                    enemy.action = 55;
                    enemy.actionFrame = 0;
                    enemy.startCooldown(enemy.skills[1]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                break;
            case 7:
                enemy.alertTimer = (0xffffffff & 0x80000000);
                if (enemy.hp * 100 / enemy.maxHp < 30 && enemy.isSkillReady(enemy.skills[1])) {

                    skillTypes[enemy.skills[1]].cast(enemy, enemy.facing - 1, enemy.skills[1], 0, 0);
                    enemy.startCooldown(enemy.skills[1]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                if (enemy.hp * 100 / enemy.maxHp < 70 && enemy.isSkillReady(enemy.skills[0])) {

                    skillTypes[enemy.skills[0]].cast(enemy, enemy.facing - 1, enemy.skills[0], 0, 0);
                    enemy.startCooldown(enemy.skills[0]);
                    enemy.aiActive = false;
                    enemy.behavior = 2;
                    return;
                }
                if (enemy.shouldRetreat(player, 0, 12)) {
                    enemy.behavior = 11;
                    break;
                }
                enemy.behavior = 2;
                enemy.speed = enemy.baseSpeed + 1;
                break;

            case 8:
                enemy.alertTimer = (0xffffffff & 0x80000000);
                // 血量低于50%且当前关卡为10时触发一次剧情
                if(!eventTriggered) {
                	if(enemy.hp * 100 / enemy.maxHp < 50 && currentStage == 10) {
                		eventTriggered = true;
                		jumpToScript("/event17.s");
                	}
                }
                
                if (enemy.shouldRetreat(player, 0, 12)) {
                    enemy.behavior = 11;
                    return;
                }
                // Skill 0 fires here only while the static enemySkillEnabled flag is true.
                if (enemy.isSkillReady(enemy.skills[0]) && enemySkillEnabled) {
                    enemy.stopMoving();
                    faceTowards(enemy, player.posX, player.posY);
                    enemy.action = 47;
                    enemy.attackPhase = 1;
                    enemy.behavior = 24;
                    enemy.actionFrame = 0;
                    enemy.startCooldown(enemy.skills[0]);
                    enemy.aiActive = false;
                    return;
                }
                enemy.behavior = 2;
                enemy.speed = enemy.baseSpeed + 1;
                break;

            case 9:
                enemy.alertTimer = (0xffffffff & 0x80000000);
                // For hp up to maxHp the percent is at most 100, so this test passes and only
                // skill readiness decides.
                if (enemy.hp * 100 / enemy.maxHp <= 101 && enemy.isSkillReady(enemy.skills[0])) {
                    skillTypes[37].cast(enemy, enemy.facing - 1, 37, 0, 0);
                    skillTypes[38].cast(enemy, enemy.facing - 1, 38, 0, 0);
                    skillTypes[35].values[0] = 10;
                    faceTowards(enemy, player.posX, player.posY);
                    enemy.action = 57;
                    enemy.attackPhase = 1;
                    enemy.startCooldown(enemy.skills[0]);
                    enemy.aiActive = false;
                    enemy.behavior = 2;
                    return;
                }
                if (enemy.shouldRetreat(player, 0, 12)) {
                    enemy.behavior = 11;
                    return;
                }
                enemy.behavior = 2;
                enemy.speed = enemy.baseSpeed + 1;
                break;

            case 10:
                if (enemy.shouldRetreat(player, 0, 12)) {
                    enemy.behavior = 11;
                    return;
                }
                if (enemy.isInLine(player)) {
                    if(GameUtil.inArea(enemy.posX, enemy.posY, enemy.skillArea, player.posX + 6, player.posY + 3)) {
                    	if (enemy.isSkillReady(enemy.skills[0])) {
                        	enemy.stopMoving();
                        	enemy.behavior = 2;
                        	enemy.action = 58;
                        	enemy.aiActive = false;
                        	enemy.actionFrame = 0;
                        	enemy.startCooldown(enemy.skills[0]);
                        	return;
                        }
                    }
                }
                if (enemy.alertTimer <= 0 &&  enemy.alertTimer != (0xffffffff & 0x80000000)) {
                    enemy.behavior = 1;
                    break;
                } 
                enemy.behavior = 2;
                enemy.speed = enemy.baseSpeed + 1;
                break;

            case 11:
                // Only type 65 among case-11 enemies is locked permanently alert.
                if(enemy.typeId == 65) {
                	enemy.alertTimer = (0xffffffff & 0x80000000);
                }
                // 玩家在攻击范围内
                if(GameUtil.inArea(enemy.posX, enemy.posY, enemy.attackArea, player.posX + 6, player.posY + 3)) {
                    enemy.setBehavior(18, 15);
                    return;
                }
                if (enemy.isInLine(player)) {
                    if(GameUtil.inArea(enemy.posX, enemy.posY, enemy.skillArea, player.posX + 6, player.posY + 3)) {
                    	if (enemy.isSkillReady(enemy.skills[0])) {
                        	enemy.stopMoving();
                        	enemy.behavior = 24;
                        	enemy.action = 58;
                        	enemy.aiActive = false;
                        	enemy.actionFrame = 0;
                        	enemy.startCooldown(enemy.skills[0]);
                        	return;
                        }
                        // In skill range but with the skill on cooldown, the enemy keeps its
                        // current behavior this frame instead of switching to chase or idle.
                        return;
                    }
                }
                if(!GameUtil.inArea(enemy.posX, enemy.posY, enemy.skillArea, player.posX + 6, player.posY + 3)) {
                	if (enemy.alertTimer <= 0 && enemy.alertTimer != (0xffffffff & 0x80000000)) {
                        enemy.behavior = 1;
                	}else {
                        enemy.behavior = 2;
                        enemy.speed = enemy.baseSpeed + 1;
                    }
                } else {
                    enemy.behavior = 2;
                    enemy.speed = enemy.baseSpeed + 1;
                }
                return;
                
            case 12:
                if (enemy.shouldRetreat(player, 0, 12)) {
                    enemy.behavior = 11;
                    return;
                }
                if (enemy.alertTimer <= 0 && enemy.alertTimer != (0xffffffff & 0x80000000)) {
                    enemy.behavior = 1;
                    break;
                } 
                enemy.behavior = 2;
                enemy.speed = enemy.baseSpeed + 1;
                break;
            default:
                // 玩家在攻击范围内
                if (GameUtil.inArea(enemy.posX, enemy.posY, enemy.attackArea, player.posX + 6, player.posY + 3)) {
                    enemy.behavior = 6;
                    return;
                }
                
                // 未警觉时恢复闲置行为
                if (enemy.alertTimer <= 0 && enemy.alertTimer != (0xffffffff & 0x80000000)) {
                    enemy.behavior = 1;
                    enemy.speed = enemy.baseSpeed;
                    break;
                }
                if (enemy.shouldRetreat(player, 0, 12)) {
                    enemy.behavior = 11;
                    break;
                }
                // 否则靠近玩家
                enemy.behavior = 2;
                enemy.speed = enemy.baseSpeed + 1;
                break;
        }
    }
    
    /**
     * Order per frame: decide a behavior, skip if frozen, tick the alert count, then act on the
     * behavior.
     */
    public void updateEnemy(Player enemy) {
    	int moveId;
    	// 1.想法
    	thinkEnemy(enemy);
    	
        // Actions 20 and 30 freeze movement and the alert countdown, but thinkEnemy has already
        // run this frame.
        if (enemy.action == 0x14) {
            return;
        }
        if(enemy.action == 30) {
        	return;
        }
        
        // 2.警觉计时器递减
        if (enemy.alertTimer > 0) {
            enemy.alertTimer--; 
        }
        
        int ox = enemy.posX;
        int oy = enemy.posY;
        int tx = player.posX;
        int ty = player.posY;
        
        // 3.行为
        switch (enemy.behavior) {
            case 0:
                enemy.action = 0;
                break;
            case 1:// 随机转向游走
                enemy.action = 1;
                // turnInterval must be nonzero. The new direction comes from 1..4, the same codes
                // setDirection takes elsewhere.
                if (frameTick % enemy.turnInterval == 0) {
                    moveId = GameUtil.randomInt(1, 5);
                    enemy.setDirection(moveId);
                }
                if (canMove(enemy)) {
                    applyDirection(enemy, true);
                } else {
                    assignRandomSpeed(enemy);
                }
                break;
                
            case 2:
            	steerActor(enemy, player, 0);
                break;
                
            case 3:
                steerActor(enemy, player, 3);
                break;
            case 4:
                steerActor(enemy, player, 0);
                break;
            case 5:
                steerActor(enemy, player, 2);
                break;
            case 6:
            case 7:
                enemy.action = 1;
                // 定期转向玩家所在方向
                if (frameTick % 5 == 0) {
                    if (Math.abs(tx - ox) > Math.abs(ty - oy)) {
                        if (ox > tx) {
                            enemy.setDirection(4);
                        } else {
                            enemy.setDirection(3);
                        }
                    } else if (oy > ty) {
                        enemy.setDirection(2);
                    } else {
                        enemy.setDirection(1);
                    }
                }
                if (canMove(enemy)) {
                    applyDirection(enemy, true);
                } else {
                    assignRandomSpeed(enemy);
                }
                break;
                
            case 8:
            	enemy.action = 1;
                // The frame index cycles through 0..14 with the global frame counter.
                enemy.setFrame(frameTick % 15, 0);
                steerActor(enemy, player, 0);
            	
                break;
            
            case 10:// 按格子坐标对齐位置
                // Snaps to the tile grid. Tile 3 with width 16 gives x = 48.
                enemy.posX = enemy.tileX * tileWidth;
                enemy.posY = enemy.tileY * tileHeight;
                break;
                
            case 11:
                enemy.retreatCount++;
                startFlee(enemy, player);
                break;
            case 12:
                startCharge(enemy, player);
                break;
            case 13:
                startSummon(enemy, player);
                break;
            case 14:
                startSummon(enemy, player);
                break;
            case 15:
                enemy.action = 1;
                // The modulus is re-rolled every frame, so turns come at irregular intervals.
                if (frameTick % GameUtil.randomInt(10, 15) == 0) {
                    switch (enemy.facing) {
                        case 1:
                        case 2:
                            if (ox < tx) {
                                enemy.setDirection(4);
                            } else {
                                enemy.setDirection(3);
                            }
                            break;
                        case 3:
                        case 4:
                            if (oy < ty) {
                                enemy.setDirection(2);
                            } else {
                                enemy.setDirection(1);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (canMove(enemy)) {
                    applyDirection(enemy, true);
                }
                break;
            case 16:
                startSkill(enemy, player);
                break;
            case 17:
                startGuard(enemy, player);
                break;
            case 18:
                startAttack(enemy, player);
                break;
            case 19:
                startDodge(enemy, player);
                break;
            case 20:
                wanderNear(enemy, player);
                break;
            case 21:
                moveTowards(enemy, player);
                break;
            case 22:
                onIdle(enemy, player);
                break;
            case 23:
            case 24:
                break;
            default:
                startFlee(enemy, player);
                break;
        }
    }

    public void moveWithCollision(Player e, Player ally) {
        byte dx;
        byte dy;

        // With no source actor the ally's position is left alone and only the camera or offset is
        // adjusted by its own step. Otherwise the ally is moved by e's step first.
        if (e == null) {
            dx = ally.stepX;
            dy = ally.stepY;
        } else {
            dx = e.stepX;
            dy = e.stepY;
            ally.posX += dx;
            ally.posY += dy;
        }
        // 到达地图边界时移动角色的显示偏移，否则滚动镜头
        if (dx < 0) {
            if (cameraX - dx < 0 && !canScrollDirection(3)) {
                cameraX -= dx;
            } else {
                ally.offsetX += dx;
            }
        }
        if (dx >= 0) {
            // The camera stays within [screenWidth - mapCols * tileWidth, 0]. For example, 240 -
            // 20 * 16 = -80. A step of dx = 0 lands here and changes nothing.
            if (cameraX - dx > screenWidth - mapCols * tileWidth && !canScrollDirection(4)) {
                cameraX -= dx;
            } else {
                ally.offsetX += dx;
            }
        }
        if (dy < 0) {
            if (cameraY - dy < 0 && !canScrollDirection(1)) {
                cameraY -= dy;
            } else {
                ally.offsetY += dy;
            }
        }
        if (dy >= 0) {
            if (cameraY - dy > screenHeight - mapRows * tileHeight && !canScrollDirection(2)) {
                cameraY -= dy;
            } else {
                ally.offsetY += dy;
            }
        }
    }

    public void updateKnockback(Player enemy) {
        if (enemy.knockbackTime > 0) {
            enemy.posX += enemy.stepX;
            enemy.posY += enemy.stepY;
            // dragsPlayer moves the player by the enemy's step. shiftsView only adjusts camera or
            // offset using the player's own step.
            if (enemy.dragsPlayer) {
                moveWithCollision(enemy, player);
            } else if (enemy.shiftsView) {
                moveWithCollision(null, player);
            }
        }
        // Decrements even when the timer is not positive, which gives a hold after the push ends.
        // A start of 3 moves on 3 calls, then sits still for 6 more until it reaches -6 and
        // resets.
        enemy.knockbackTime--;
        if (enemy.knockbackTime < -5) {
            enemy.knockbackTime = 0;
            enemy.knockedBack = false;
            enemy.moveState = enemy.baseMoveState;
            // The reset also restores the player's moveState, whichever enemy's knockback ended.
            player.moveState = player.baseMoveState;
        }
    }

    /**
     * 人物自动行走寻路逻辑，移动到指定目标点
     * pathState为0时移动主角并滚动视图，否则直接移动该角色
     * @param actor 要移动的角色
     */
    public void walkPath(Player actor) {
        int margin;
        int half;
        int targetX, targetY;
        int needUp, needDown, needLeft, needRight;
        if (actor.moving && actor.path != null && actor.path.size() > 0) {
            if (actor.pathState == 0) {
                int[] coords = (int[]) actor.path.elementAt(0);
                margin = tileWidth / 4;
                half = tileWidth / 2;
                // Waypoints are int[]{row, col}. The goal is a quarter tile into the column and
                // half a tile into the row. With 16-pixel tiles and waypoint {2, 3}, that is x 52,
                // y 40.
                targetX = coords[1] * tileWidth + margin;
                targetY = coords[0] * tileHeight + half;
                // Each flag starts at 1 and drops to 0 when its side needs no move. All four at 0
                // means this waypoint is reached.
                needUp = 1;
                needDown = 1;
                needLeft = 1;
                needRight = 1;
                // Each axis counts as reached inside a dead zone: x within margin/2 and y within
                // half/2 of the goal, so 50..54 and 36..44 in the example. A speed wider than that
                // zone can step past it on every tick.
                if (player.pixelX < targetX - margin / 2) {
                    // For pathState 0 the player is turned and the view scrolled, rather than
                    // pixels being changed here. The direction codes match the branch below: 1
                    // lowers y, 2 raises y, 3 lowers x, 4 raises x.
                    player.setDir(4);
                    scrollView(3, player.speed);
                } else {
                    --needLeft;
                }

                if (player.pixelX > targetX + margin / 2) {
                    player.setDir(3);
                    scrollView(4, player.speed);
                } else {
                    --needRight;
                }

                if (player.pixelY < targetY - half / 2) {
                    player.setDir(2);
                    scrollView(1, player.speed);
                } else {
                    --needUp;
                }

                if (player.pixelY > targetY + half / 2) {
                    player.setDir(1);
                    scrollView(2, player.speed);
                } else {
                    --needDown;
                }

                if (needUp == 0 && needDown == 0 && needLeft == 0 && needRight == 0) {
                    // The next waypoint is stepped toward in the same tick, so arriving costs no
                    // idle frame.
                    actor.path.removeElementAt(0);
                    if (actor.path.size() > 0) {
                        int[] nextCoords = (int[]) actor.path.elementAt(0);
                        margin = tileWidth / 4;
                        half = tileWidth / 2;
                        targetX = nextCoords[1] * tileWidth + margin;
                        targetY = nextCoords[0] * tileHeight + half;
                        needUp = 1;
                        needDown = 1;
                        needLeft = 1;
                        needRight = 1;
                        if (player.pixelX < targetX - margin / 2) {
                            player.setDir(4);
                            scrollView(3, player.speed);
                        }

                        if (player.pixelX > targetX + margin / 2) {
                            player.setDir(3);
                            scrollView(4, player.speed);
                        }

                        if (player.pixelY < targetY - half / 2) {
                            player.setDir(2);
                            scrollView(1, player.speed);
                        }

                        if (player.pixelY > targetY + half / 2) {
                            player.setDir(1);
                            scrollView(2, player.speed);
                        }
                    } else {
                        // Once the last waypoint is reached, the stored facing is restored and the
                        // walk ends.
                        actor.setDir(actor.facing);
                        actor.moving = false;
                    }
                }
            } else {
                int[] coords = (int[]) actor.path.elementAt(0);
                margin = tileWidth / 4;
                half = tileWidth / 2;
                targetX = coords[1] * tileWidth + margin;
                targetY = coords[0] * tileHeight + half;
                needUp = 1;
                needDown = 1;
                needLeft = 1;
                needRight = 1;
                // Non-player walkers move their own pixels and show the walking action on every
                // tick they have a path.
                actor.action = 1;
                if (actor.pixelX < targetX - margin / 2) {
                    actor.pixelX += actor.speed;
                    actor.setDir(4);
                } else {
                    --needLeft;
                }

                if (actor.pixelX > targetX + margin / 2) {
                    actor.setDir(3);
                    actor.pixelX -= actor.speed;
                } else {
                    --needRight;
                }

                if (actor.pixelY < targetY - half / 2) {
                    actor.pixelY += actor.speed;
                    actor.setDir(2);
                } else {
                    --needUp;
                }

                if (actor.pixelY > targetY + half / 2) {
                    actor.pixelY -= actor.speed;
                    actor.setDir(1);
                } else {
                    --needDown;
                }

                if (needUp == 0 && needDown == 0 && needLeft == 0 && needRight == 0) {
                    actor.path.removeElementAt(0);
                    if (actor.path.size() > 0) {
                        int[] nextCoords = (int[]) actor.path.elementAt(0);
                        margin = tileWidth / 4;
                        half = tileWidth / 2;
                        targetX = nextCoords[1] * tileWidth + margin;
                        targetY = nextCoords[0] * tileHeight + half;
                        needUp = 1;
                        needDown = 1;
                        needLeft = 1;
                        needRight = 1;
                        if (actor.pixelX < targetX - margin / 2) {
                            actor.pixelX += actor.speed;
                            actor.setDir(4);
                        }

                        if (actor.pixelX > targetX + margin / 2) {
                            actor.pixelX -= actor.speed;
                            actor.setDir(3);
                        }

                        if (actor.pixelY < targetY - half / 2) {
                            actor.pixelY += actor.speed;
                            actor.setDir(2);
                        }

                        if (actor.pixelY > targetY + half / 2) {
                            actor.pixelY -= actor.speed;
                            actor.setDir(1);
                        }
                    } else {
                        actor.setDir(actor.facing);
                        actor.moving = false;
                    }
                }
            }
        }

    }

    /**
     * 每帧更新角色：处理击退状态或敌人行为
     * @param actor 当前角色
     * @return 总是返回false
     */
    public boolean handleInput(Player actor) {
        // Pause freezes everything, including advanceTick. A queued message freezes actors, but
        // only after their tick has advanced.
        if (paused) {
            return false;
        } else {
            actor.advanceTick();
            // Enemies (type 1) act only while gameState is 5.
            if (actor.type == 1 && gameState != 5) {
                return false;
            } else if (messageQueue.size() <= 0) {
                // Status 16 passes this gate even when the actor is inactive, stunned or dead.
                if ((!actor.active || screenState == STATE_MAP_VIEW || actor.stunned || actor.isDead()) && actor.status != 16) {
                    return false;
                } else if (actor.knockback) {
                    updateKnockback(actor);
                    return false;
                } else {
                    switch (actor.type) {
                        case 0:
                            break;
                        case 1:
                            // Enemy AI runs only while the player exists.
                            if (player == null) {
                                return false;
                            }

                            updateEnemy(actor);
                            break;
                        default:
                            break;
                    }

                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * 判断角色朝向前方一段距离处的格子是否可通行
     * @param actor 当前角色
     * @return 是否可以移动
     */
    public boolean canStep(Player actor) {
        int tileX = 0;
        int tileY = 0;
        // Facing is shifted by 8 only while the reach is measured. It is put back from dir
        // afterwards, so the caller sees no lasting change.
        actor.setFacing(actor.getFacing() + 8);
        // Reach is range plus the eight next smaller steps, which is 9*range - 36. startAttack
        // sets range to 10, giving 10+9+...+2 = 54 pixels, or 3 tiles when tileWidth is 16.
        int step = actor.range;
        int reach = step;

        // 累加逐步递减的步长，得到总位移距离
        for (int i = 0; i < 8; ++i) {
            --step;
            reach += step;
        }

        boolean canStep = false;
        switch (actor.dir) {
            case 1:
                tileX = actor.pixelX / tileWidth;
                tileY = actor.pixelY / tileHeight - reach / tileWidth;
                break;
            case 2:
                tileX = actor.pixelX / tileWidth;
                tileY = actor.pixelY / tileHeight + reach / tileWidth;
                break;
            case 3:
                tileX = actor.pixelX / tileWidth - reach / tileWidth;
                tileY = actor.pixelY / tileHeight;
                break;
            case 4:
                tileX = actor.pixelX / tileWidth + reach / tileWidth;
                tileY = actor.pixelY / tileHeight;
        }

        actor.setFacing(actor.dir);
        // Only a positive tile value on layer 0 counts as passable. A dir outside 1..4 leaves the
        // probe at tile (0,0).
        if (getTile(tileX, tileY, (byte) 0) > 0) {
            canStep = true;
        }

        return canStep;
    }

    /**
     * 沿目标的朝向逐格寻找可通行位置，把角色移过去并使其反向
     * @param actor  要移动的角色
     * @param target 参照的目标
     */
    public void moveTowards(Player actor, Player target) {
        if (!actor.isDead()) {
            // This runs once every 2*period frames. period must be nonzero or the modulo throws.
            if (frameTick % (actor.period * 2) != 0) {
                return;
            }

            isOnScreen(actor);
            // The search starts from the target's centre tile. It walks up to three tiles along
            // the target's facing, or four once that facing is 2 or 4.
            int targetX = (target.pixelX - target.width / 2) / tileWidth;
            int targetY = (target.pixelY - target.height / 2) / tileHeight;
            byte maxSteps = 3;
            actor.action = 0;
            actor.stop();
            byte dir = target.getFacing();

            // Each passable tile moves the actor onto it. The first blocked tile ends the search,
            // so the actor stays on the last passable tile, or where it was if the first one is
            // blocked.
            for(int i = 0; i < maxSteps; ++i) {
                // Clamping keeps each index at least 1 and pulls values at or past the map edge
                // back to size - 2.
                if (targetX <= 0) {
                    targetX = 1;
                }

                if (targetY <= 0) {
                    targetY = 1;
                }

                if (targetX >= mapCols) {
                    targetX = mapCols - 2;
                }

                if (targetY >= mapRows) {
                    targetY = mapRows - 2;
                }

                if (getTile(targetX, targetY, (byte) 0) <= 0) {
                    break;
                }

                actor.pixelX = targetX * tileWidth;
                actor.pixelY = targetY * tileWidth;
                switch (dir) {
                    case 1:
                        --targetY;
                        break;
                    case 2:
                        ++targetY;
                        maxSteps = 4;
                        break;
                    case 3:
                        --targetX;
                        break;
                    case 4:
                        ++targetX;
                        maxSteps = 4;
                }
            }

            actor.setDir(actor.reverseDir(dir));
        }
    }

    public void onIdle(Player actor, Player target) {
    }

    /**
     * 在目标周围随机选一个可通行格子，把角色移过去
     * @param actor 要移动的角色
     * @param target 参照的目标
     */
    public void wanderNear(Player actor, Player target) {
        // This runs once every period frames.
        if (frameTick % actor.period == 0 && !actor.isDead()) {
            int tileX = target.pixelX / tileWidth;
            int tileY = target.pixelY / tileHeight;
            byte radius = 3;
            // The candidate lies within 3 tiles of the target and is clamped so it never lands on
            // the outer border row or column. A blocked pick leaves the actor where it is until
            // the next cycle.
            int targetX = ImageUtil.randomInt(tileX - radius, tileX + radius);
            int targetY = ImageUtil.randomInt(tileY - radius, tileY + radius);
            if (targetX <= 0) {
                targetX = 1;
            }

            if (targetY <= 0) {
                targetY = 1;
            }

            if (targetX >= mapCols - 1) {
                targetX = mapCols - 2;
            }

            if (targetY >= mapRows - 1) {
                targetY = mapRows - 2;
            }

            isOnScreen(actor);
            if (getTile(targetX, targetY, (byte) 0) > 0) {
                actor.pixelX = targetX * tileWidth;
                actor.pixelY = targetY * tileWidth;
            }
        }

    }

    public void startDodge(Player actor, Player target) {
        // These starters fire only on the last tick of each period cycle, and only when the actor
        // is not already in that action. Resetting tickCount restarts the cycle. With period 1
        // they can fire on every tick.
        if (actor.tickCount % actor.period == actor.period - 1 && actor.action != 12 && !actor.isDead()) {
            actor.frame = 0;
            actor.delay = 10;
            actor.tickCount = 0;
            actor.range = 40;
            actor.action = 12;
        }

    }

    public void startAttack(Player actor, Player target) {
        if (actor.tickCount % actor.period == actor.period - 1 && actor.action != 6 && !actor.isDead()) {
            actor.frame = 0;
            actor.tickCount = 0;
            actor.waitTicks = 4;
            actor.hitTicks = 10;
            actor.range = 10;
            actor.action = 6;
            // Range is set to 10 first because canStep measures its reach from it.
            actor.canStep = canStep(actor);
        }

    }

    public void startGuard(Player actor, Player target) {
        if (actor.tickCount % actor.period == actor.period - 1 && actor.action != 4 && !actor.isDead()) {
            faceTowards(actor, target.pixelX, target.pixelY);
            actor.frame = 0;
            actor.tickCount = 0;
            actor.hitTicks = 4;
            actor.range = 4;
            actor.action = 4;
        }

    }

    /**
     * 以随机步长计算射程，目标在射程内时转向目标并进入动作5
     * @param actor 发动的角色
     * @param target 目标角色
     */
    public void startSkill(Player actor, Player target) {
        if (actor.action != 5 && !actor.isDead()) {
            int range = (byte) ImageUtil.randomInt(10, 50);
            int limit = actor.rollLimit(actor.dirOffset(actor.dir) + 12);
            int count = 0;
            // The loop subtracts before adding, so the starting value is never counted. For
            // example, range 20 and limit 3 give count 19+18+17 = 54, leave range at 17 and store
            // 27.
            for(int i = 0; i < limit; ++i) {
                --range;
                count += range;
            }
            if (actor.withinRange(target, count, 12)) {
                faceTowards(actor, target.pixelX, target.pixelY);
                actor.frame = 0;
                actor.range = (byte) (range + 10);
                actor.action = 5;
            }
        }
    }

    public void startFlee(Player actor, Player target) {
        // Actions 31, 2 and 7 all block a new flee.
        if (actor.tickCount % actor.period == actor.period - 1 && actor.action != 31 && actor.action != 2 && actor.action != 7 && !actor.isDead()) {
            actor.tickCount = 0;
            faceTowards(actor, target.pixelX, target.pixelY);
            actor.frame = 0;
            actor.action = 2;
        }

    }

    public void startCharge(Player actor, Player target) {
        if (actor.tickCount % actor.period == actor.period - 1 && actor.action != 7 && !actor.isDead()) {
            faceTowards(actor, target.pixelX, target.pixelY);
            actor.frame = 0;
            actor.tickCount = 0;
            actor.action = 7;
        }

    }

    public void startSummon(Player actor, Player target) {
        // Unlike the other starters, this one has no death check. Twelve slots or fewer chooses
        // action 2 toward the target; more chooses action 3.
        if (actor.tickCount % actor.period == actor.period - 1 && actor.action != 3 && actor.action != 2) {
            actor.frame = 0;
            actor.tickCount = 0;
            if (actor.slots.length <= 12) {
                faceTowards(actor, target.pixelX, target.pixelY);
                actor.action = 2;
            } else {
                actor.action = 3;
            }
        }

    }

    /**
     * 设置朝目标点立即转向
     * @param actor 要转向的角色
     */
    public void faceTowards(Player actor, int targetX, int targetY) {
        // Type 0 actors are never turned here.
        if (actor.type == 0) {
            return;
        }
        int ax = actor.pixelX;
        int ay = actor.pixelY;
        int bx = targetX;
        int by = targetY;
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        // A tie between dx and dy turns the actor vertically here, while directionTo picks
        // horizontal on a tie. Identical points leave the direction unchanged.
        if (dy >= dx) {
            if (ay > by) {
                actor.setDir(1);
            }

            if (ay < by) {
                actor.setDir(2);
            }
        } else if (dx >= dy) {
            if (ax > bx) {
                actor.setDir(3);
            }

            if (ax < bx) {
                actor.setDir(4);
            }
        }

    }

    /**
     * 返回从actor指向target的方向，重合时为0
     */
    public int directionTo(Player actor, Player target) {
        int ax = actor.pixelX;
        int ay = actor.pixelY;
        int bx = target.pixelX;
        int by = target.pixelY;
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        int dir = 0;
        // The comparison is strict, so a diagonal tie returns 3 or 4. The same point returns 0.
        if (dy > dx) {
            if (ay > by) {
                dir = 1;
            }

            if (ay < by) {
                dir = 2;
            }
        } else if (dx >= dy) {
            if (ax > bx) {
                dir = 3;
            }

            if (ax < bx) {
                dir = 4;
            }
        }

        return dir;
    }

    /**
     * 控制角色相对目标的移动行为
     * @param actor 要移动的角色
     * @param target 参照的目标
     * @param mode 0朝向目标，1背离目标，2朝向目标并将速度取反，3逐轴逼近目标，4背离目标
     */
    public void steerActor(Player actor, Player target, int mode) {
        if (actor.type == 0) {
            return;
        }
        if (actor.isDead()) {
            return;
        }
        boolean move_steer = true;
        // Steering runs only while idle (0), walking (1) or in action 46. In action 46, aiState 1
        // and 3 stop it, and aiState 2 moves without switching to the walking action.
        if (actor.action != 0 && actor.action != 1) {
            if (actor.action != 46) {
                return;
            }
            switch (actor.aiState) {
                case 1:
                case 3:
                    return;
                case 2:
                    move_steer = false;
                    break;
            }
        }
        // Both actors need a targets array, otherwise nothing moves.
        if (actor.targets != null && target.targets != null) {
            int dir = 0;
            switch (mode) {
                case 0:
                    dir = this.directionTo(actor, target);
                    break;
                case 1:
                    dir = actor.reverseDir(this.directionTo(actor, target));
                    break;
                case 2:
                    dir = this.directionTo(actor, target);
                    // Mode 2 keeps the approach direction but sets speed to minus moveSpeed.
                    actor.speed = -actor.moveSpeed;
                    break;
                case 3:
                    int temp = this.directionTo(actor, target);
                    if (actor.actionTicks % actor.interval == 0) {
                        actor.setDir(temp);
                    }

                    // Mode 3 steps each axis separately and returns before actionTicks is counted.
                    // Because of <=, equal y still tries a downward step.
                    if (!actor.withinRange(target, 0, 12)) {
                        if (actor.pixelX < target.pixelX) {
                            this.stepDirection(actor, 4, move_steer);
                        }
                        if (actor.pixelX > target.pixelX) {
                            this.stepDirection(actor, 3, move_steer);
                        }
                        if (actor.pixelY <= target.pixelY) {
                            this.stepDirection(actor, 2, move_steer);
                        }
                        if (actor.pixelY > target.pixelY) {
                            this.stepDirection(actor, 1, move_steer);
                        }
                    }
                    return;
                case 4:
                    dir = actor.reverseDir(this.directionTo(actor, target));
            }
            ++actor.actionTicks;
            if (move_steer) {
                actor.action = 1;
            }
            // A new heading is chosen only every interval frames. When the way is blocked, a
            // random free direction replaces it, and a pick equal to the current facing is swapped
            // through alternateDir.
            if (frameTick % actor.interval == 0) {
                actor.setDir(dir);
                if (!canMove(actor)) {
                    // 前方受阻时从可走方向中随机挑选一个
                    int[] dir_pool = getFreeDirs(actor);
                    if (dir_pool != null) {
                        if (dir_pool.length > 0) {
                            int pick = ImageUtil.randomInt(0, dir_pool.length);
                            if (dir_pool[pick] == actor.getFacing()) {
                                dir_pool[pick] = actor.alternateDir(dir_pool[pick]);
                            }

                            actor.setDir(dir_pool[pick]);
                        }
                    }
                }
            }

            this.moveWithCollision(actor, target, 0, 0, move_steer);
        }
    }

    /**
     * 朝指定方向尝试走一步，之后恢复原来的朝向
     * @param actor 要移动的角色
     * @param dir 尝试的方向
     * @param saveAction 可走时是否把动作设为行走
     */
    public void stepDirection(Player actor, int dir, boolean saveAction) {
        byte dir_saved = actor.dir;
        actor.setDir(dir);
        if (canMove(actor)) {
            if (saveAction) {
                actor.action = 1;
            }

            applyDirection(actor, true);
        }

        // dir is restored by plain assignment rather than setDir, so only the dir field is put
        // back.
        actor.dir = dir_saved;
    }

    // 关闭当前菜单并恢复之前的界面状态
    private void resetScreen() {
        this.timedScreenElapsed = 0;
        this.battleScene = null;
        gameState = 3;
        // When no distinct earlier screen was saved, this falls back to screen 11.
        if (screenState == previousState) {
            screenState = 11;
        } else {
            screenState = previousState;
        }

        // Only the exact bag-full text triggers this, and bagFullText must be non-null. When
        // several menus are open the last check wins: bag 24 over dialog 16 over back menu 78.
        if (bagFullText.equals("大侠，你的背包满啦~整理一下行囊吧，免得错过好东西~")) {
            if (this.backMenu != null) {
                this.backMenu.setActive(false);
                screenState = STATE_SUPER_SHOP;
            }

            if (this.menuTabBar != null) {
                this.menuTabBar.setActive(false);
                screenState = 16;
                this.syncSelection();
            }

            if (this.bagMenu != null) {
                this.bagMenu.setActive(false);
                screenState = 24;
            }
        }

    }

    /**
     * 播放背景音乐
     * @param midiName
     */
    public void playMusic(String midiName) {
        // A nonzero flags[0] enables music. The position is flags[4] times 12, so 5 gives 60.
        if (flags[0] != 0) {
            musicPlayer.open(midiName, "audio/midi");
            musicPlayer.setPosition(flags[4] * 12);
            musicPlayer.play();
            musicPlayer.close();
        }

    }
	static String headerText;
	static String bodyText;
	public boolean loadCompleted = false;
	final static String[] confirmItems = { "鉴定", "取消" };
	static int[] animations;
	int cornerTick;
	public boolean flashCircleVisible;
	public static boolean menuActive;

	/**
	 * The switch draws the screen for the current state. The alert box, menu sprite, dialog and
	 * credits drawn after it go on top in every state, except when the loading case returns early.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		switch (screenState) {
		default:
			break;

		case 107:
		case 106:
		case 112:
		case STATE_MAP_VIEW:
		case STATE_SUPER_SHOP:
		case 11:
		case STATE_EVENT:
		case 16:
		case STATE_DIALOG:
		case 18:
		case 49:
		case 74:
		case 28:
		case 66:
		case 73:
		case 75:
		case 76:
		case 83:
		case 98:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			try {
				// A zero tile size means there is no map to draw, so the whole scene block is
				// skipped and only the overlays further down are painted.
				if (tileWidth != 0 && tileHeight != 0 && screenState != 13) {
					// A shake lasts 20 painted frames. The timer advances only while shaking and
					// is reset at 20.
					if (isShaking) {
						shakeTimer++;
					}
					if (shakeTimer >= 20) {
						isShaking = false;
						shakeTimer = 0;
					}
					if (useMapBuffer) {
						paintScreen(g);
					} else {
						paintLayers(g, true, true);
					}
					if (activeEffects.size() > 0) {
						for (int l = 0; l < activeEffects.size(); l++) {
							ScreenEffect canvasEffect = (ScreenEffect) activeEffects
									.elementAt(l);
							// Effects within 80 px of the player are triggered on every frame they
							// stay in range. Finished effects are disposed and dropped from the
							// list.
							if (canvasEffect.isInRange(player.posX,
									player.posY, 80)) {
								canvasEffect.trigger(player.posX,
										player.posY);
							}
							canvasEffect.draw(g, cameraX, cameraY);
							if (canvasEffect.isFinished()) {
								canvasEffect.dispose();
								activeEffects.removeElementAt(l--);
							}
						}
					}
					// Effects and the input layer are drawn in two passes. Pass 0 goes before the
					// sprites so it appears behind them, and pass 3 goes after so it appears in
					// front.
					for (int x = 0; x < effectList.size(); x++) {
						Effect itemEffect = (Effect) effectList
								.elementAt(x);
						itemEffect.draw(g, 0, player);
					}

					inputHandler.draw(g, 0, player);
					// Only on-screen sprites are collected, so k counts them. Both arrays are
					// sized for all sprites, but only the first k entries are used.
					int unSortedSprites[] = new int[sprites.size()];
					int sortedSprites[] = new int[sprites.size()];
					int k = 0, unusedInt = 0, sortedIndex = 0;
					for (int i = 0; i < unSortedSprites.length; i++) {
						Player human = (Player) sprites.elementAt(i);
						if (isOnScreen(human)) {
							unSortedSprites[k] = human.posY;
							sortedSprites[k] = i;
							k++;
						}
					}
					// selection sort of the visible sprites by their y position
					for (int i = 0; i < k - 1; i++) {
						// Holds the smallest y found so far and its sprite index, then swaps them
						// into slot i. For example, y values 50, 20, 35 give a draw order of 20,
						// 35, 50, so lower sprites are painted over higher ones.
						unusedInt = unSortedSprites[i];
						sortedIndex = sortedSprites[i];
						int minIndex = i;
						for (int l = i + 1; l < k; l++) {
							if (unSortedSprites[l] < unusedInt) {
								minIndex = l;
								unusedInt = unSortedSprites[l];
								sortedIndex = sortedSprites[l];
							}
						}

						unSortedSprites[minIndex] = unSortedSprites[i];
						unSortedSprites[i] = unusedInt;
						sortedSprites[minIndex] = sortedSprites[i];
						sortedSprites[i] = sortedIndex;
					}

					// Flashing blacks out everything drawn so far. It can add a centred 80x130
					// white ellipse; with a 240-wide screen, (240-80)>>1 puts its left edge at
					// x=80. The sprites are still drawn over it.
					if (isFlashing) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						if (flashCircleVisible) {
							g.setColor(0xffffff);
							g.fillArc(screenWidth - 80 >> 1, screenHeight - 130 >> 1, 80,
									130, 0, 360);
						}
					}
					// Three passes, for layers -1, 0 and 1, each in y order, so layer always wins
					// over y. The size check skips indices left stale if the sprite list shrank.
					for (int i = 0; i < k; i++) {
						if (sortedSprites[i] < sprites.size()) {
							Player human = (Player) sprites
									.elementAt(sortedSprites[i]);
							if (human.layer == -1) {
								human.draw(g, cameraX, cameraY,
										true);
								human.drawOverlay(g);
							}
						}
					}

					for (int j = 0; j < k; j++) {
						if (sortedSprites[j] < sprites.size()) {
							Player npc = (Player) sprites
									.elementAt(sortedSprites[j]);
							if (npc.layer == 0) {
								npc.draw(g, cameraX, cameraY,
										true);
								npc.drawOverlay(g);
							}
						}
					}

					for (int j = 0; j < k; j++) {
						if (sortedSprites[j] < sprites.size()) {
							Player npc = (Player) sprites
									.elementAt(sortedSprites[j]);
							if (npc.layer == 1) {
								npc.draw(g, cameraX, cameraY,
										true);
								npc.drawOverlay(g);
							}
						}
					}

					for (int x = 0; x < effectList.size(); x++) {
						Effect itemEffect = (Effect) effectList
								.elementAt(x);
						itemEffect.draw(g, 3, player);
					}

					inputHandler.draw(g, 3, player);
					int riseOffset = 0;
					// Foreground sprites are set inactive and drawn after every character, so they
					// cover them.
					for (int l2 = 0; l2 < foregroundSprites.size(); l2++) {
						Player stone = (Player) foregroundSprites
								.elementAt(l2);
						stone.active = false;
						stone.draw(g, cameraX, cameraY, true);
					}

					if (isFlashing && screenState == STATE_DIALOG) {
						drawSidePanel(g);
					}
					// Each record holds {x, y, rise offset, value, rise speed, style}. Camera
					// values are added to turn the stored position into a screen position.
					for (int m2 = 0; m2 < damageTexts.size(); m2++) {
						int damageText[] = (int[]) damageTexts
								.elementAt(m2);
						riseOffset = damageText[2];
						// The offset is clamped at -15 for the default style and at -20 for styles
						// 2 and 3. Style 2 is drawn 20 px higher, and style 4 is not drawn but
						// still ages.
						switch (damageText[5]) {
						default:
							if (riseOffset < -15) {
								riseOffset = -15;
							}

							drawImageText(g, damageDigits,
									damageText[3] + "",
									damageText[0] + cameraX,
									damageText[1] + cameraY + riseOffset,
									6, 0);
							break;

						case 2:
							if (riseOffset < -20) {
								riseOffset = -20;
							}

							drawImageText(g, critDigits,
									damageText[3] + "",
									damageText[0] + cameraX,
									damageText[1] + cameraY + riseOffset - 20,
									6, 0);
							break;

						case 3:
							if (riseOffset < -20) {
								riseOffset = -20;
							}

							drawImageText(g, heroDamageDigits,
									damageText[3] + "",
									damageText[0] + cameraX,
									damageText[1] + cameraY + riseOffset,
									6, 0);
							break;

						case 4:
							break;
						}
						// The speed is divided by 3 while above 2, so the text eases out. Starting
						// at 0 with speed 9, the offset goes -9, -12, then -13, -14 and so on, one
						// per frame.
						damageText[2] -= damageText[4];
						if (damageText[4] > 2) {
							damageText[4] /= 3;
						}
						// Once the offset passes -25, the record is removed.
						if (damageText[2] < -25) {
							damageTexts.removeElementAt(m2--);
						}
					}

					drawTopBanner(g);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			drawWipe(g);
			if (frameTick < 40 && messageText != null) {
				drawMessage(g);
			}
			drawStats(g);
			// Animated corners appear only in gameState 5 with no dialog open. States 78, 66, 107
			// and 106 use the static corners instead.
			if (menuTabBar == null && screenState != STATE_DIALOG
					&& gameState == 5 && screenState != STATE_SUPER_SHOP && screenState != 66
					&& screenState != 107
					&& screenState != 106) {
				drawAnimatedCorners(g);
			}
			if (screenState == STATE_SUPER_SHOP || screenState == 66
					|| screenState == 107
					|| screenState == 106) {
				drawStaticCorners(g, true);
			}
			if (menuTabBar != null) {
				paintPanel(g);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffff00);
				// optionFlags is indexed by the dialog selection, so it needs at least as many
				// entries as the dialog has items.
				drawStaticCorners(g, optionFlags[menuTabBar
						.getSelectedIndex()]);
				int tabStripX = (panelWidth - menuItemBgImage
						.getWidth()) >> 1;
				// Scrolls the item strip so the selection stays in view. With spacing 30, index 3
				// gives x = tabStripX - 60. Indices 5 and 6 both shift by 4 spacings, so 6 does not
				// scroll further.
				switch (menuTabBar.getSelectedIndex()) {
				case 2:
				case 3:
				case 4:
				case 5:
					menuTabBar.x = tabStripX
							- (menuTabBar.getSelectedIndex() - 1)
							* menuTabBar.itemSpacing;
					break;

				case 0:
				case 1:
					menuTabBar.x = tabStripX;
					break;

				case 6:
					menuTabBar.x = tabStripX
							- (menuTabBar.getSelectedIndex() - 2)
							* menuTabBar.itemSpacing;
					break;
				}
				g.setClip(tabStripX + 5,
						menuTabBar.y, 205, 35);
				menuTabBar.y = 7;
				menuTabBar.draw(g);

				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(menuHandleImage, 5 - leftHandleOffset, 20, 0);
				ImageUtil.drawRegion(g, menuHandleImage, 0, 0,
						menuHandleImage.getWidth(),
						menuHandleImage.getHeight(), 2,
						5 + menuItemBgImage.getWidth()
								+ rightHandleOffset, 20, 0);
				if (storePanel != null
						&& storePanel.isActive()) {
					drawTooltip(g, dialogY, storePanel,
							80);
				}
				if (equippedPanel != null && equippedPanel.isActive()) {
					drawTooltip(g, dialogY, equippedPanel, 80);
				}
				if (bagMenu != null && bagMenu.isActive()) {
					drawTooltip(g, dialogY, bagMenu, 80);
				}
				// While the dialog is active, the text lines are cleared on every frame.
				if (menuTabBar.isActive()) {
					lines.removeAllElements();
				}
				if (saveSlotMenu != null) {
					saveSlotMenu.draw(g);
				}
				if (hotkeyMenu != null) {
					hotkeyMenu.draw(g);
				}
				// The save list of state 98 (保存游戏)
				if (saveListMenu != null) {
					saveListMenu.draw(g);
				}
			}
			// The current dialog is hidden whenever the help, music-choice or active dialog is
			// open.
			if (pauseMenu != null && helpMenu == null
					&& bgmChoiceMenu == null
					&& menuTabBar == null) {
				pauseMenu.draw(g);
			}
			if (helpMenu != null) {
				helpMenu.draw(g);
			}

			if (bgmChoiceMenu != null) {
				bgmChoiceMenu.draw(g);
			}
			if (chatPanel != null) {
				chatPanel.draw(g);
			}
			if (helpMenu2 != null) {
				helpMenu2.draw(g);
			}
			if (backMenu != null) {
				// The frame allows 25 px per menu item plus 40. With 3 items the height is 115,
				// and on a 320-high screen y = (320-115)>>1 = 102.
				drawFrame(
						g,
						screenWidth - shopTitleImage.getWidth()
								+ 8 >> 1,
						(screenHeight - backMenu.itemCount * 25)
								- 40 >> 1, (shopTitleImage
								.getWidth() + 4),
						(backMenu.itemCount * 25) + 40);
			}
			if (actionMenu != null) {
				actionMenu.draw(g);
			}
			if (screenState == 112) {
				drawBarChart(g, 100, 70, 8, 8, 50, 8, 5);
			}
			if (shopList != null) {
				paintShop(g);
			}
			if (deathMenu != null) {
				deathMenu.draw(g);
			}
			if (fadeOut && !isFlashing) {
				paintWipe(g, 3, 0, 0, 30, screenHeight, 0);
			}
			// Counts down one step per frame and alternates full-screen black and red fills, so
			// the screen blinks red for redBlinkFrames frames.
			if (redBlinkFrames > 0) {
				redBlinkFrames--;
				g.setColor(redBlinkFrames % 2 != 1 ? 0 : 0xff0000);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (screenState == STATE_DIALOG) {
				drawSidePanel(g);
			}
			break;

		case 17:
			drawOptionDialog(g, lastMenu.items[lastMenu.getSelectedIndex()],
					dialogBodyLines, dialogWidth, dialogHeight, 1);
			break;

		case 38:
		case 41:
		case 48:
		case 50:
		case 104:
		case 113:
			drawTitle(g);
			if (titleBackdrop != null && screenState == 104
					&& titleMenu != null) {
				titleMenu.x = screenWidth - titleMenu.getWidth() - 4;
				titleMenu.draw(g);
			}
			if (saveListMenu != null) {
				saveListMenu.draw(g);
			}
			if (bgmChoiceMenu != null) {
				bgmChoiceMenu.draw(g);
			}
			if (helpMenu != null) {
				helpMenu.draw(g);
			}
			if (deleteConfirmMenu != null) {
				deleteConfirmMenu.draw(g);
			}
			if (deletePromptMenu != null) {
				deletePromptMenu.draw(g);
			}
			if (screenState == 113) {
				drawBarChart(g, 100, 70, 8, 8, 50, 8, 5);
			}
			break;

		case 59:
		case 60:
		case 97:
		case 102:
			String title = "";
			if (screenState == 102) {
				title = "帮助信息";
			}
			if (screenState == 60) {
				title = "关于游戏";
			}
			if (screenState == 97) {
				title = "制作团队";
			}
			if (screenState == 59) {
				title = "故事背景";
			}
			drawOptionDialog(g, title, dialogBodyLines,
					screenWidth, screenHeight, 2);
			break;

		case 92:
		case 109:
		case 67:
			drawOptionDialog(g, dialogText, dialogBodyLines,
					dialogWidth, dialogHeight, 2);
			if (charSelectMenu != null) {
				charSelectMenu.draw(g);
			}
			if (deleteMenu != null) {
				deleteMenu.draw(g);
			}
			break;

		case 77:
			// hintLabels is indexed by the helpMenu2 selection, so helpMenu2 must exist in this
			// state.
			int m = helpMenu2.getSelectedIndex();
			drawOptionDialog(g, hintLabels[m], dialogBodyLines, dialogWidth, dialogHeight, 2);
			break;

		case 79:
			drawOptionDialog(g, "资费说明", dialogBodyLines,
					dialogWidth, dialogHeight, 2);
			break;

		case 39:
			endCredits();
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			String creditsText = "按任意键返回";
			g.drawString(creditsText, (screenWidth - font
					.stringWidth(creditsText)) / 2, screenHeight / 2, 0);
			break;

		case 93:
			dropMenu.draw(g);
			break;

		case 94:
			if (mainPanel != null) {
				mainPanel.draw(g);
			}
			break;

		case 96:
			bankMenu.draw(g);
			break;

		case 100:
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (splashImage != null) {
				g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
			}

			break;

		case 80:
			currentMenu.draw(g);
			break;

		case 90:
			drawOptionDialog(g, footerText, dialogBodyLines, screenWidth, screenHeight, 0);
			break;

		case 101:
			drawTitle(g);
			// The post-increment with reset at 3 makes animTick cycle 0, 1, 2, 3, 0.
			if (animTick++ >= 3) {
				animTick = 0;
			}
			break;

		case 108:
			if (hotkeyMenu != null) {
				hotkeyMenu.draw(g);
			}
			break;

		case 114:
			if (upgradeDialog != null) {
				upgradeDialog.draw(g);
			}
			break;

		case 105:
			// Clears the shared dialogBodyLines field, so this prompt has no buttons, and the field
			// stays null for later states until something sets it again.
			dialogBodyLines = null;
			drawOptionDialog(g, "是否下载更多精彩游戏？", dialogBodyLines, screenWidth, screenHeight, 2);
			break;

		case 84:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			String text = "开启音乐？";
			g.drawString(text, (screenWidth - font
					.stringWidth(text)) / 2, screenHeight / 2, 0);
			if (!softKeysHidden) {
				// Swapped soft keys put 否 on the left and 是 on the right.
				if (!softKeysSwapped) {
					g.drawString("是", 5, screenHeight - fontHeight - 5, 0);
					g.drawString("否", screenWidth - charWidth - 5, screenHeight
							- fontHeight - 5, 0);
				} else {
					g.drawString("否", 5, screenHeight - fontHeight - 5, 0);
					g.drawString("是", screenWidth - charWidth - 5, screenHeight
							- fontHeight - 5, 0);
				}
			}
			break;

		case 127:
			paintIntro(g, 114, 240);
			break;

		case 13: {
			// The loading images are loaded on the first frame of this state and then kept.
			if (loadingMarkerImage == null) {
				loadingMarkerImage = resourceLoader.loadImage("/loading.png");
				gameLogoImage = resourceLoader.loadImage("/gameLogo.png");
			}
			// Returning here also skips the overlays after the switch and the System.gc call.
			if (scriptBlockSize <= 5) {
				return;
			}
			drawProgressBar(g, scriptLineIndex, scriptBlockSize);
			if (gameLogoImage != null) {
				g.drawImage(gameLogoImage, 10, 10,
						0);
			}
			if (tipLines != null) {
				TextRenderer.setBorderMode(true, 0xffff66,
						0xffa523);
				for (int i = 0; i < tipLines.length; i++) {
					// The block height assumes 12 px per line, but rows step by fontHeight + 2, so
					// the text is only centred exactly when fontHeight is 10.
					TextRenderer.drawString(tipLines[i], g,
							(screenWidth - TextRenderer
									.stringWidth(tipLines[i])) >> 1,
							((screenHeight - (tipLines.length * 12)) >> 1)
									+ (i * (fontHeight + 2))
							,
							0xff0000,
							12, 0);
				}
				TextRenderer.setBorderMode(false, 0xffff66,
						0xffa523);
			}
		}
			break;

		case 14:
			if (battleScene != null) {
				battleScene.draw(g);
			}
			break;

		case 65:
			drawOptionDialog(g, pendingMessage, dialogBodyLines,
					dialogWidth, dialogHeight, 2);
			break;

		case STATE_CONFIRM:
			if (confirmDialog != null) {
				confirmDialog.draw(g);
			}
			break;
		}
		if (webPageView != null && webPageView.state != 4) {
			webPageView.draw(g);
		}
		if (menuSprite != null) {
			menuSprite.draw(g, screenWidth / 2, screenHeight / 2 - 20);
			menuSprite.update();
		}
		if (isCreditsShown) {
			drawCreditsLines(g);
		}
		// The credits screen is drawn without the dialog layer.
		if (screenState != 39) {
			drawDialog(g);
		}
		drawCornerBackground(g);
		drawCredits(g);
		// Requests garbage collection after every painted frame.
		System.gc();
	}

	/**
	 * Draws the soft-key corners with one blinking image. When swapped, the blink sits on the left
	 * with a 10-frame period; otherwise it sits on the right with a 4-frame period. cornerTick is
	 * not advanced here.
	 */
	private void drawAnimatedCorners(Graphics g) {
		if (softKeysSwapped) {
			if (cornerTick % 10 > 4) {
				g.drawImage(GameCanvas.cornerImages[4], 0, screenHeight
						- GameCanvas.cornerImages[4].getHeight(), 0);
			} else {
				g.drawImage(GameCanvas.cornerImages[5], 0, screenHeight
						- GameCanvas.cornerImages[5].getHeight(), 0);
			}
			g.drawImage(GameCanvas.cornerImages[0], screenWidth
					- GameCanvas.cornerImages[0].getWidth(),
					screenHeight - GameCanvas.cornerImages[0].getHeight(), 0);
		} else {
			g.drawImage(GameCanvas.cornerImages[0], 0, screenHeight
					- GameCanvas.cornerImages[0].getHeight(), 0);
			if (cornerTick % 4 > 1) {
				g.drawImage(GameCanvas.cornerImages[4], screenWidth
						- GameCanvas.cornerImages[4].getWidth(), screenHeight
						- GameCanvas.cornerImages[4].getHeight(), 0);
			} else {
				g.drawImage(GameCanvas.cornerImages[5], screenWidth
						- GameCanvas.cornerImages[5].getWidth(), screenHeight
						- GameCanvas.cornerImages[5].getHeight(), 0);
			}
		}
	}

	/**
	 * Image 3 is always drawn, while image 2 is drawn only when showSecondCorner is true. The two images switch
	 * sides when the soft keys are swapped.
	 */
	private void drawStaticCorners(Graphics g, boolean showSecondCorner) {
		if (softKeysSwapped) {
			g.drawImage(GameCanvas.cornerImages[3], 0, screenHeight
					- GameCanvas.cornerImages[3].getHeight(), 0);
			if (showSecondCorner)
				g.drawImage(GameCanvas.cornerImages[2], screenWidth
						- GameCanvas.cornerImages[2].getWidth(), screenHeight
						- GameCanvas.cornerImages[2].getHeight(), 0);
		} else {
			if (showSecondCorner)
				g.drawImage(GameCanvas.cornerImages[2], 0, screenHeight
						- GameCanvas.cornerImages[2].getHeight(), 0);
			g.drawImage(GameCanvas.cornerImages[3], screenWidth
					- GameCanvas.cornerImages[3].getWidth(), screenHeight
					- GameCanvas.cornerImages[3].getHeight(), 0);
		}
	}

    private void drawBarChart(Graphics graphics, int width, int height, int count, int barWidth, int maxHeight, int offsetY, int stepY) {
        drawPanel(graphics, panelImages, (screenWidth - width) >> 1, (screenHeight - height) >> 1, width, height, false, 0, 1, 1, 0);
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
        graphics.translate(-((screenWidth - width - 10) >> 1), -((screenHeight - height) >> 1));
    }

    public void paintShop(Graphics graphics) {
        int panelWidth = 133;
        int panelHeight = 167;
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = (screenHeight - panelHeight) / 2;
        drawPanel(graphics, panelImages, panelX, panelY, panelWidth, panelHeight, false, 2, 1, 1, 0);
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
            TextRenderer.drawText(title + "[\u8d2d\u4e70]", graphics, panelX + 10, panelY + 7, 0xFFFFFF, 12, 0);
            if (errorMessage == null) {
                // Details refresh only while no error message is set. The shopList index must be
                // within itemIds here, or within bagItemIds and bagFlags in sell mode.
                showItemTooltip(itemIds[shopList.getSelectedIndex()], (byte) 1, 1, 0);
            }
        } else {
            TextRenderer.drawText(title + "[\u5356\u51fa]", graphics, panelX + 10, panelY + 7, 0xFFFFFF, 12, 0);
            if (errorMessage == null) {
                showItemTooltip(bagItemIds[shopList.getSelectedIndex()], bagFlags[shopList.getSelectedIndex()], 1, 0);
            }
        }
        shopList.x = panelX + 9;
        shopList.y = panelY + 17;
        shopList.paint(graphics);
        shopScrollBar.paint(graphics);
        drawHeader(graphics, panelX + 10, panelY + 145);
        drawTooltip(graphics, dialogY, shopList, 80);
        if (this.itemActionMenu != null) {
            this.itemActionMenu.paint(graphics);
        }
    }

    public void drawItemList(Graphics graphics, Vector items, int color, int x, int y, int width, int lineHeight) {
        // Adds 3px of padding above and below, so 3 lines of 14px give a 48px box.
        int boxHeight = items.size() * lineHeight + 6;
        int textColor = color;
        graphics.setClip(x, y, width, boxHeight);
        // Tile the background image over the box
        for (int py = y; py < y + boxHeight; py += itemListBackImage.getHeight()) {
            graphics.drawImage(itemListBackImage, x, py, 0);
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

    public void drawTooltip(Graphics graphics, int itemIndex, Menu widget, int extra) {
        Point point = widget.getPosition();
        // Nothing is drawn when the widget has no position or there are no lines.
        if (point != null && lines.size() > 0) {
            int lineWidth = maxLineWidth;
            int boxHeight = lines.size() * 14;
            int anchorY = widget.y + (widget.computeHeight() >> 2);
            int boxX;
            // The box opens toward the side away from the screen's centre, and vertically away from the
            // anchor.
            boxX = point.getX() < this.centerX ? point.getX() + (widget.width >> 1) : point.getX() - lineWidth + (widget.width >> 1);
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
            if (widget == this.appraisePanel) {
                colorIdx = (byte) 5;
            }
            if (widget == this.bagMenu && isHighlighted) {
                colorIdx = (byte) 5;
            }
            drawItemList(graphics, lines, Item.colors[colorIdx], boxX, boxY, maxLineWidth, 14);
        }
    }

    private static void wrapDescription(int index, int width) {
        // Cleared first so that a missing description also removes the previous text.
        wrappedLines = null;
        String description = skillTypes[index].description;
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

    public void refreshLevels() {
        for (int i = 0; i < this.slotLevels.length; i++) {
            // Each level is the stat plus 1, looked up through slotSkillIds. slotLevels must not be
            // longer than slotSkillIds (8 entries).
            this.slotLevels[i] = (byte) (player.stats[slotSkillIds[i]] + 1);
        }
    }

    public Menu createShopPanel(int index) {
        Image[] images = new Image[8];
        for (int i = 0; i < this.slotLevels.length; i++) {
            this.slotLevels[i] = (byte) (player.stats[slotSkillIds[i]] + 1);
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = this.skillIcons[skillTypes[slotSkillIds[i]].frameIndex];
        }
        Menu panel = new Menu(images, 48, 23, 4, 2, false, false, false, 100, 5);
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

	public static String sharedText;
	static String bufferText;
	static String auxText;
	static String[] textList;
	static String[] extraTextList;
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
	};
	// maps the selected skill slot to an entry of skillTypes
	public byte[] skillIds = {1, 20, 4, 21, 2, 18, 3, 19};
	MenuLayout shopGridScrollBar;
	MenuLayout equipBagScrollBar;
	int[][] gridData;
	int panelY;
	private Image shopTitleImage;
	private Image shopCornerImage;
	private int shadowColor;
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
        drawPanel(g, menuRectImages, 0, 0, panelWidth, panelHeight, true, 1, 0, 0, 0);
        g.setColor(43761);
        // The inset is 7 pixels on the left, right and top, and 11 pixels at the bottom.
        g.fillRect(7, 7, panelWidth - 14, panelHeight - 18);
        int margin = 8;
        g.drawImage(menuTopImage, margin, 4, 0);
        menuItemBgImage.getWidth();
        int titleHeight = menuItemBgImage.getHeight();
        int padding = 8;
        // The margin and padding are taken from both sides. For example, a 240 wide panel leaves
        // 240 - 16 - 16 = 208.
        int contentWidth = panelWidth - padding * 2 - margin * 2;
        int contentX = margin + padding;
        int contentY = 50;

        switch(menuTabBar.getSelectedIndex())
        {
        case 0:
        {
            // Splits the content 40/60 with a 5 pixel gap. For example, with a width of 208 the
            // left box is 83 and the right box 208 - 5 - 83 = 120.
            int leftWidth = contentWidth * 40 / 100;
            int topHeight = panelHeight * 30 / 100;
            int rightWidth = contentWidth - 5 - leftWidth;
            g.drawImage(menuItemBgImage, panelWidth - menuItemBgImage.getWidth() >> 1, 15, 0);
            drawBox(g, contentX, contentY, leftWidth, topHeight, frameColor, fillColor, shadowColor, 1);
            drawBox(g, contentX + leftWidth + 5, contentY, rightWidth, topHeight, frameColor, fillColor, shadowColor, 1);
            drawProgressBar(g, null, 0, contentX, contentY + topHeight + 5, contentWidth, 155, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            int portraitHeight = menuHeroHeadImage.getHeight();
            int portraitWidth = menuHeroHeadImage.getWidth();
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
            g.drawImage(menuHeroHeadImage, contentX + portraitOffset - 5, portraitY + titleHeight - 2, 0);
            drawProgressBar(g, null, 16768512, contentX + portraitOffset + 5, 30 + titleHeight + portraitHeight + 2, portraitWidth - 10, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
            int labelY = 55;
            drawProgressBar(g, null, 16768512, contentX + leftWidth + 15, labelY + 2, rightWidth - 25, 18, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
            drawBox(g, contentX + leftWidth + 8, labelY + 23, rightWidth - 15, 20, 480850, 480850, 43761, 2);
            drawProgressBar(g, null, 16768512, contentX + leftWidth + 15, labelY + 46, rightWidth - 25, 18, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
            drawBox(g, contentX + leftWidth + 8, labelY + 67, rightWidth - 15, 20, 480850, 480850, 43761, 2);
            TextUtil.drawText("\u5c0f\u5b9d", g, contentX + portraitOffset + 20, labelY + 70, 15853568, 14, 0);
            TextUtil.drawText("\u7b49\u7ea7", g, contentX + 130, labelY + 5, 15853568, 14, 0);
            TextUtil.drawText("\u7ecf\u9a8c", g, contentX + 130, labelY + 50, 15853568, 14, 0);
            // Six stat rows, 23 pixels apart. statLabels needs at least 6 entries.
            for(int row = 0; row < 6; row++)
            {
                drawProgressBar(g, null, 16768512, contentX + 15, 160 + row * 23, 75, 18, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
                drawBox(g, contentX + 105, 160 + row * 23, 90, 18, 480850, 480850, 43761, 2);
                TextUtil.drawText(statLabels[row], g, contentX + 15 + 20, 162 + row * 23, 15853568, 14, 0);
            }

            drawCardStats(g, margin + 120, 110, 20, 15853568);
            break;
        }

        case 1:
        {
            int leftWidth = contentWidth * 40 / 100;
            int topHeight = panelHeight * 30 / 100;
            g.drawImage(menuItemBgImage, panelWidth - menuItemBgImage.getWidth() >> 1, 15, 0);
            drawBox(g, contentX, contentY, leftWidth, topHeight, frameColor, fillColor, shadowColor, 1);
            drawBox(g, contentX + leftWidth + 5, contentY, contentWidth - 5 - leftWidth, topHeight, frameColor, fillColor, shadowColor, 1);
            drawProgressBar(g, null, 0, contentX, contentY + topHeight + 5, contentWidth, 155, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            // equipSlotLabels and equipSlotOrder each need at least 5 entries.
            for(int slot = 0; slot < 5; slot++)
            {
                drawProgressBar(g, equipSlotLabels[slot] + getEquippedItemName(equipSlotOrder[slot]), 15853568, contentX + leftWidth + 15, 55 + slot * 18, 100, 16, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 0, 0);
            }
            // The first paint only builds the bag menu, its slot menu and its scroll bar without
            // drawing them, so the bag first appears on the next frame. After this,
            // equipBagScrollBar is never null when painted below.
            if(bagMenu == null)
            {
                bagItemIds = sortWithSwap(bagItemIds, bagFlags, bagStackCounts, 1);
                bagMenu = createItemGrid((short)0);
                equippedPanel = createEquipSlotMenu(0);
                equippedPanel.enabled = false;
                equipBagScrollBar = new MenuLayout(200, 168, 4, 90, bagMenu);
                bagMenu.setScrollBar(equipBagScrollBar);
                equipBagScrollBar.setBackgroundColor(43761);
                equipBagScrollBar.setBorderColor(16564);
                equipBagScrollBar.setBarColor(16711680);
                equipBagScrollBar.setBarImage(scrollHandleImage);
            } else
            {
                // Set to 1 for the equipment bag and to 0 for the shop bag, just before the bag
                // menu paints.
                bagDisplayMode = 1;
                bagMenu.x = contentX + 10;
                bagMenu.y = 160;
                drawBox(g, contentX + 10, 160, contentWidth - 20, 105, 4794127, 3493752, 43761, 2);
                bagMenu.paint(g);
                equippedPanel.paint(g);
            }
            if(guide != null)
            {
                guide.update();
                guide.paint(g, contentX + 35, contentY + 70);
            }
            g.setColor(8998913);
            g.drawRect(198, 167, 8, 92);
            equipBagScrollBar.paint(g);
            drawProgressBar(g, null, 0, contentX + 10, 270, contentWidth - 20, 25, 15309312, -1, 9591345, 7618593, 2, 2, 1, false, 0, 0);
            drawHeader(g, contentX + 15, 275);
            if(itemActionMenu != null)
            {
                // The popup is centred on the whole screen. Subtracting the current translation
                // turns that screen position back into panel-relative coordinates. For example,
                // screen 240, popup 100, translateX 10 gives x = 60.
                itemActionMenu.x = (screenWidth - itemActionMenu.getWidth() >> 1) - g.getTranslateX();
                itemActionMenu.y = (screenHeight - itemActionMenu.getHeight() >> 1) - g.getTranslateY();
                itemActionMenu.paint(g);
            }
            // Drawn after the bag and popup, so the identify overlay covers them. Its own popup is
            // drawn last of all, on top.
            if(appraisePanel != null)
            {
                drawProgressBar(g, null, 0, contentX, 45, contentWidth, 260, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
                g.setColor(3493752);
                g.fillRect(contentX + 10, 80, contentWidth - 20, 211);
                g.setColor(4794127);
                g.drawRect(contentX + 10, 80, contentWidth - 21, 210);
                drawProgressBar(g, "\u9274\u5b9a", 16756482, contentX + 55, 55, 100, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
                appraisePanel.x = contentX + 15;
                appraisePanel.y = 85;
                appraisePanel.paint(g);
                g.setColor(8998913);
                g.drawRect(199, 92, 8, 185);
                appraiseScrollBar.paint(g);
                drawTooltip(g, selectedIndex, appraisePanel, 80);
                if(appraiseConfirmMenu != null)
                {
                    appraiseConfirmMenu.x = (screenWidth - appraiseConfirmMenu.getWidth() >> 1) - g.getTranslateX();
                    appraiseConfirmMenu.y = (screenHeight - appraiseConfirmMenu.getHeight() >> 1) - g.getTranslateY();
                    appraiseConfirmMenu.paint(g);
                }
            }
            break;
        }

        case 2:
            g.drawImage(menuItemBgImage, panelWidth - menuItemBgImage.getWidth() >> 1, 15, 0);
            drawProgressBar(g, "\u4fbf\u5229\u5e97", 16756482, contentX + (contentWidth - 100 >> 1), contentY + 5, 100, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
            drawProgressBar(g, null, 0, contentX, 80, contentWidth, 225, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            drawProgressBar(g, null, 0, contentX + 10, 270, contentWidth - 20, 25, 15309312, -1, 9591345, 7618593, 2, 2, 1, false, 0, 0);
            // Built lazily like the equipment bag, so the bag first appears one frame after this
            // view opens.
            if(storePanel == null)
            {
                bagItemIds = sortWithSwap(bagItemIds, bagFlags, bagStackCounts, 1);
                storePanel = createItemGrid((short)6);
                shopGridScrollBar = new MenuLayout(202, 108, 4, 140, storePanel);
                storePanel.setScrollBar(shopGridScrollBar);
                shopGridScrollBar.setBackgroundColor(43761);
                shopGridScrollBar.setBorderColor(16564);
                shopGridScrollBar.setBarColor(16711680);
                shopGridScrollBar.setBarImage(scrollHandleImage);
            } else
            {
                bagDisplayMode = 0;
                storePanel.x = contentX + 10;
                storePanel.y = 100;
                drawBox(g, contentX + 10, 100, contentWidth - 20, 160, 4794127, 3493752, 43761, 2);
                storePanel.paint(g);
            }
            g.setColor(8998913);
            g.drawRect(200, 107, 8, 142);
            shopGridScrollBar.paint(g);
            drawHeader(g, 28, 275);
            if(itemActionMenu != null)
            {
                itemActionMenu.x = (screenWidth - itemActionMenu.getWidth() >> 1) - g.getTranslateX();
                itemActionMenu.y = (screenHeight - itemActionMenu.getHeight() >> 1) - g.getTranslateY();
                itemActionMenu.paint(g);
            }
            break;

        case 3:
            g.drawImage(menuItemBgImage, panelWidth - menuItemBgImage.getWidth() >> 1, 15, 0);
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
                // skillShowImages must hold one image for every skill menu entry, indexed the same way.
                g.drawImage(skillShowImages[skillMenu.getSelectedIndex()], contentX + (contentWidth - skillShowImages[skillMenu.getSelectedIndex()].getWidth() >> 1), contentY + 15, 0);
            }
            // skillIds maps the selected slot to an skillTypes entry. The name is centred in the
            // 100 pixel label: a 60 pixel name is shifted by (100 - 60) >> 1 = 20.
            TextUtil.drawText(skillTypes[skillIds[skillMenu.getSelectedIndex()]].name, g, contentX + (contentWidth - 100 >> 1) + (100 - TextUtil.getStringWidth(skillTypes[skillIds[skillMenu.getSelectedIndex()]].name) >> 1), contentY + 100 + 10 + 3, 13948672, 12, 0);
            if(skillMenu.isOpen())
                drawWrappedText(g, contentX + (contentWidth - 180 >> 1), contentY + 100 + 40, 180, 90);
            break;

        case 4:
            g.drawImage(menuItemBgImage, panelWidth - menuItemBgImage.getWidth() >> 1, 15, 0);
            drawProgressBar(g, null, 16756482, contentX, contentY, contentWidth, panelHeight - contentY - 10, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            drawProgressBar(g, "\u4e07\u5b9d\u9601", 16756482, contentX + (contentWidth - 100 >> 1), contentY + 5, 100, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
            // Category buttons appear only once inviteCardMenu exists. That menu is created
            // after this loop, so the first frame of this view shows none. floorNames needs
            // at least 6 entries.
            for(int category = 0; category < 6; category++)
                if(inviteCardMenu != null)
                    if(inviteCardMenu.getSelectedIndex() == category)
                        drawProgressBar(g, floorNames[category], 16756482, contentX + 15, contentY + 40 + category * 35, 70, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);
                    else
                        drawProgressBar(g, floorNames[category], 16777215, contentX + 15, contentY + 40 + category * 35, 70, 20, 2930645, -1, 4162433, 2909793, 1, 1, 1, false, 1, 0);

            drawBox(g, 110, contentY + 40, 110, 200, 480850, 480850, 43761, 2);
            if(backgroundSprite != null)
            {
                backgroundSprite.update();
                backgroundSprite.paint(g, 160, 258);
            }
            if(inviteCardMenu == null)
                inviteCardMenu = createSkillMenu();
            break;

        case 5:
        {
            int topHeight = panelHeight * 30 / 100;
            g.drawImage(menuItemBgImage, panelWidth - menuItemBgImage.getWidth() >> 1, 15, 0);
            drawBox(g, contentX, contentY, contentWidth, topHeight + 10, frameColor, fillColor, shadowColor, 1);
            drawProgressBar(g, null, 0, contentX, contentY + topHeight + 15, contentWidth, 150, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            drawProgressBar(g, null, 0, contentX + (contentWidth - 100 >> 1), contentY + 10, 100, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 0, 0);
            drawBox(g, contentX + 10, contentY + 35, contentWidth - 20, 65, 480850, 480850, 43761, 2);
            drawProgressBar(g, null, 0, contentX + contentWidth - 30, contentY + topHeight + 30, 20, 110, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 0, 1);
            g.drawImage(storyMapImage, contentX + 5, contentY + topHeight + 20, 0);
            // the arrow bobs with the frame counter
            g.drawImage(storyMapArrow, arrowX + 12, arrowY + (contentY + topHeight + 20 - 40) + quakeFrame % 3, 33);
            TextUtil.drawText("\u5f53\u524d\u5267\u60c5", g, contentX + 70, contentY + 13, 16768512, 20, 0);
            TextUtil.drawText(currentLabel, g, contentX + contentWidth - 26, contentY + topHeight + 40, 16768512, 20, 1);
            // storyLines starts out null, so it must be set before this view is shown.
            for(int line = 0; line < storyLines.length; line++)
                TextUtil.drawText(storyLines[line], g, contentX + 15, contentY + 40 + line * 20, 16776960, 12, 0);

            break;
        }

        case 6:
            g.drawImage(menuItemBgImage, panelWidth - menuItemBgImage.getWidth() >> 1, 15, 0);
            drawProgressBar(g, null, 0, contentX, contentY, contentWidth, panelHeight - contentY - 10, 8998913, 15309312, 882803, -1, 3, 3, 1, false, 0, 0);
            // The pause menu is created on the first frame and only painted from the next one on.
            // The label loop still runs, so it relies on createTradeMenu returning a menu.
            if(pauseMenu == null)
            {
                pauseMenu = createTradeMenu();
                pauseMenu.x = margin + 15;
                pauseMenu.y = 50;
            } else
            {
                pauseMenu.setFocused(false);
                pauseMenu.paint(g);
            }
            // Rows are 40 pixels apart, closer when the screen is too short for five. The selected
            // row uses the highlight colours. itemCount must not exceed the 5 entries of
            // pauseMenuItems.
            int rowStep = Math.min(40, (panelHeight - contentY - 40) / 5);
            for(int index = 0; index < pauseMenu.itemCount; index++)
                if(index != pauseMenu.getSelectedIndex())
                    drawProgressBar(g, pauseMenuItems[index], 16777215, margin + 24, contentY + 30 + index * rowStep, contentWidth - 40, rowStep - 10, 2930645, -1, 4162433, 2909793, 2, 2, 1, false, 1, 0);
                else
                    drawProgressBar(g, pauseMenuItems[index], 16768512, margin + 24, contentY + 30 + index * rowStep, contentWidth - 40, rowStep - 10, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);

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
	 * the placeholder text. Any other value must be a valid index into itemTypes.
	 */
	public String getEquippedItemName(int slot)
    {
        if(itemSlots[slot] == -1)
            return "\u7a7a";
        else
            return itemTypes[itemSlots[slot]].name;
    } // getEquippedItemName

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
        for(int index = 0; index < backMenu.itemCount; index++)
            if(index != backMenu.getSelectedIndex())
                drawProgressBar(g, backMenu.items[index], 16777215, x + 10, y + 10 + shopTitleImage.getHeight() + index * 24, width - 20, 20, 323566, -1, 4162433, 2909793, 2, 2, 1, false, 1, 0);
            else
                drawProgressBar(g, backMenu.items[index], 16768512, x + 10, y + 10 + shopTitleImage.getHeight() + index * 24, width - 20, 20, 15309312, -1, 9591345, 7618593, 1, 1, 1, true, 1, 0);

        // corner decoration, the right one mirrored
        g.drawImage(shopCornerImage, x - 3, y + height + 3 - shopCornerImage.getHeight(), 0);
        // The right corner's outer edge lines up with the border's far side at x + width + 3.
        ImageUtil.drawRegion(g, shopCornerImage, 0, 0, shopCornerImage.getWidth(), shopCornerImage.getHeight(), 2, x + width + 3 - shopCornerImage.getWidth(), y + height + 3 - shopCornerImage.getHeight(), 0);
    } // drawFrame

	/**
	 * Must run before drawFrame, which reads both images without a null check.
	 */
	public void loadShopImages()
    {
        shopTitleImage = resourceLoader.loadImage("/supershop.png");
        shopCornerImage = resourceLoader.loadImage("/shortangle.png");
    }
   static String infoText;
   static String currentLabel;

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
      BitmapFont.drawString("" + player.level, g, x - 15 + (90 - BitmapFont.stringWidth("" + player.level) >> 1), y + -7 - 20, flag, 14, 0);
      BitmapFont.drawString("" + player.exp, g, x - 15 + (90 - BitmapFont.stringWidth("" + player.exp) >> 1), y + 13 + 7, flag, 14, 0);
      BitmapFont.drawString(player.hp + "/" + player.maxHp, g, x + (90 - BitmapFont.stringWidth(player.hp + "/" + player.maxHp) >> 1), y + 41 + 14, flag, 14, 0);
      BitmapFont.drawString(player.mp + "/" + player.maxMp, g, x + (90 - BitmapFont.stringWidth(player.mp + "/" + player.maxMp) >> 1), y + 64 + 14, flag, 14, 0);
      BitmapFont.drawString("" + player.attack, g, x + (90 - BitmapFont.stringWidth("" + player.attack) >> 1), y + 87 + 14, flag, 14, 0);
      BitmapFont.drawString("" + player.defense, g, x + (90 - BitmapFont.stringWidth("" + player.defense) >> 1), y + 110 + 14, flag, 14, 0);
      this.drawDecimal(g, player.critRate, x + -3 + (90 - BitmapFont.stringWidth("" + player.critRate) >> 1), y + 133 + 14, flag);
      this.drawDecimal(g, player.dodgeRate, x + -3 + (90 - BitmapFont.stringWidth("" + player.dodgeRate) >> 1), y + 156 + 14, flag);
   }

   /**
    * value is in tenths, so 125 draws "12.5".
    */
   private void drawDecimal(Graphics g, int value, int x, int y, int color) {
      BitmapFont.drawString("" + (value / 10) + "." + (value % 10), g, x, y, color, 14, 0);
   }

   private void drawProgressBar(Graphics g, String label, int labelColor, int x, int y, int width, int height, int borderColor, int innerColor, int mainFillColor, int altFillColor, int borderThickness, int innerMargin, int pad, boolean drawArrows, int labelAlign, int type) {
      // inner is the band between the top and bottom margins. Its upper two thirds take mainFillColor and
      // the rest takes altFillColor, with rem absorbing the rounding. Example: height 20 and innerMargin
      // 4 give inner 12, an 8-pixel upper part and a 4-pixel lower part.
      int inner = height - innerMargin * 2;
      int rem = inner % 3;
      // The clip keeps the fills inside the bar. It is reset to the full screen before the arrows,
      // which sit outside the bar.
      g.setClip(x, y, width, height);
      switch(type) {
      case 0:
         g.setColor(mainFillColor);
         g.fillRect(x + borderThickness, y, width - borderThickness * 2, innerMargin);
         g.fillRect(x, y + innerMargin, width, inner * 2 / 3);
         // An altFillColor of -1 keeps mainFillColor for the lower part. A borderColor or innerColor of -1 skips
         // that border.
         if(altFillColor != -1) {
            g.setColor(altFillColor);
         }

         g.fillRect(x, y + innerMargin + inner * 2 / 3, width, inner / 3 + rem);
         g.fillRect(x + borderThickness, y + height - innerMargin - 5, width - borderThickness * 2, innerMargin + 5);
         if(borderColor != -1) {
            this.drawBeveledBorder(g, x, y, width, height, borderColor, borderThickness, innerMargin, pad);
         }

         if(innerColor != -1) {
            this.drawBeveledBorder(g, x + pad, y + pad, width - pad * 2, height - pad * 2, innerColor, borderThickness, innerMargin, pad);
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         if(drawArrows) {
            g.drawImage(boxArrowImage, x - boxArrowImage.getWidth(), y + (height - boxArrowImage.getHeight() >> 1) + 1, 0);
            ImageUtil.drawRegion(g, boxArrowImage, 0, 0, boxArrowImage.getWidth(), boxArrowImage.getHeight(), 2, x + width, y + (height - boxArrowImage.getHeight() >> 1) + 1, 0);
         }
         break;
      // Type 1 splits the bar into left and right halves instead of upper and lower parts.
      case 1:
         g.setColor(mainFillColor);
         g.fillRect(x, y, width / 2, inner + 2);
         if(altFillColor != -1) {
            g.setColor(altFillColor);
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
            ImageUtil.drawRegion(g, boxArrowImage, 0, 0, boxArrowImage.getWidth(), boxArrowImage.getHeight(), 5, x + (width - boxArrowImage.getHeight() >> 1), y + -boxArrowImage.getHeight() + 5, 0);
            ImageUtil.drawRegion(g, boxArrowImage, 0, 0, boxArrowImage.getWidth(), boxArrowImage.getHeight(), 6, x + (width - boxArrowImage.getHeight() >> 1), y + height, 0);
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

         BitmapFont.drawString(label, g, x, y, labelColor, 12, 0);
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
      g.drawImage(moneyIcon, x, y, 0);
      this.drawImageText(g, boldDigits, Player.money + "", x + 25 + moneyIcon.getWidth(), y + 2, 0, 0);
   }

   public void reset() {
      this.menuTabBar = null;
      this.skillMenu = null;
      this.dialogText2 = null;
      this.shopMenu = null;
      this.bagMenu = null;
      this.equippedPanel = null;
      this.pauseMenu = null;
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
   public void handleTabMenuKey(int keyCode) {
      if (this.menuTabBar.isActive() && !busy) {
         switch(keyCode) {
         // Each direction accepts both a game code and a keypad code; 52 and 54 are the MIDP
         // KEY_NUM4 and KEY_NUM6.
         case 3:
         case KEY_NUM4:
            this.leftHandleOffset = 3;
            break;
         case 4:
         case KEY_NUM6:
            this.rightHandleOffset = 3;
            break;
         }

         // The index is read before handleKey, so the branch acts on the tab that was selected
         // when the key was pressed.
         int menuCode = this.menuTabBar.getSelectedIndex();
         defaultMenuIndex = menuCode;
         // Enters a tab's panel when the menu returns 2 or isConfirmKey accepts the key. Each case
         // moves focus there and previews the selected entry.
         if (!(this.menuTabBar.handleKey(keyCode) != Menu.DOWN_EXIT && !isConfirmKey(keyCode))) {
            switch(menuCode) {
            case 1:
               this.equippedPanel.focus(false);
               this.setSelectedIndex(0);
               this.showItemTooltip(itemSlots[this.equippedPanel.getSelectedIndex()], itemSlotFlags[this.equippedPanel.getSelectedIndex()], 0, 0);
               break;
            case 2:
               this.setSelectedIndex(6);
               this.storePanel.focus(false);
               this.showItemTooltip(shopItemIds[this.storePanel.getSelectedIndex()], (byte)1, 0, 0);
               break;
            case 3:
               this.skillMenu.focus(false);
               this.wrapDescription(slotSkillIds[this.skillMenu.getSelectedIndex()], 175);
               break;
            case 4:
               this.inviteCardMenu.focus(false);
               this.inviteCardMenu.setMode(5);
               break;
            case 6:
               this.pauseMenu.selectedIndex = 0;
               this.pauseMenu.focus(true);
            }
         }

         // Runs after every key handled by the tab dialog.
         this.syncSelection();
      } else if (this.bagMenu != null && this.bagMenu.isActive()) {
         // Up (1 or keypad 2) in the top row of bagMenu returns focus to equippedPanel. Any other key
         // moves within bagMenu.
         if ((keyCode == 1 || keyCode == KEY_NUM2) && this.bagMenu.scrollTop == 0 && this.bagMenu.selectedIndex < this.bagMenu.itemCount) {
            this.equippedPanel.focus(false);
            this.showItemTooltip(itemSlots[this.equippedPanel.getSelectedIndex()], itemSlotFlags[this.equippedPanel.getSelectedIndex()], 1, 0);
         } else {
            this.bagMenu.handleKey(keyCode);
            idleTicks2 = 0;
            this.showItemTooltip(bagItemIds[this.bagMenu.getSelectedIndex()], bagFlags[this.bagMenu.getSelectedIndex()], 1, 0);
         }
      } else if (this.storePanel != null && this.storePanel.isActive()) {
         int op = this.storePanel.handleKey(keyCode);
         this.showItemTooltip(shopItemIds[this.storePanel.getSelectedIndex()], (byte)1, 0, 0);
         if (op == 1) {
            this.menuTabBar.focus(false);
         }
      } else if (this.appraiseConfirmMenu != null && this.appraiseConfirmMenu.isActive()) {
         this.appraiseConfirmMenu.handleKey(keyCode);
      } else if (this.appraisePanel != null && this.appraisePanel.isActive()) {
         this.appraisePanel.handleKey(keyCode);
         if (this.appraisePanel.getSelectedIndex() != -1) {
            this.showItemTooltip(unidentifiedItemIds[this.appraisePanel.getSelectedIndex()], (byte)0, 0, 0);
         }
      } else {
         int op;
         if (this.equippedPanel != null && this.equippedPanel.isActive()) {
            // Down (2 or keypad 8) on the last slot crosses into bagMenu. Up on the first slot
            // goes back to the tabs.
            if ((keyCode == 2 || keyCode == KEY_NUM8) && this.equippedPanel.getSelectedIndex() == itemSlots.length - 1) {
               this.bagMenu.focus(false);
               this.showItemTooltip(bagItemIds[this.bagMenu.getSelectedIndex()], bagFlags[this.bagMenu.getSelectedIndex()], 1, 0);
            } else if (keyCode == 1 && this.equippedPanel.getSelectedIndex() == 0) {
               this.menuTabBar.focus(false);
            } else {
               op = this.equippedPanel.handleKey(keyCode);
               idleTicks2 = 0;
               this.showItemTooltip(itemSlots[this.equippedPanel.getSelectedIndex()], itemSlotFlags[this.equippedPanel.getSelectedIndex()], 1, 0);
               switch(op) {
               case 1:
                  if (op == 1) {
                     this.menuTabBar.focus(false);
                     errorMessage = null;
                  }
               default:
               }
            }
         } else if (this.skillMenu != null && this.skillMenu.isActive()) {
            op = this.skillMenu.handleKey(keyCode);
            this.wrapDescription(slotSkillIds[this.skillMenu.getSelectedIndex()], 175);
            if (op == 1) {
               this.menuTabBar.focus(false);
               this.dialogText2 = null;
            }

            // Keypad 1, 3, 7 and 9 (49, 51, 55, 57) bind the selected entry's skill (slotSkillIds) to
            // hotkeys 0 to 3, as the 热键 entry does.
            switch(keyCode) {
            case KEY_NUM1:
               Player.hotkeys[0] = slotSkillIds[this.skillMenu.selectedIndex];
               break;
            case KEY_NUM3:
               Player.hotkeys[1] = slotSkillIds[this.skillMenu.selectedIndex];
               break;
            case KEY_NUM7:
               Player.hotkeys[2] = slotSkillIds[this.skillMenu.selectedIndex];
               break;
            case KEY_NUM9:
               Player.hotkeys[3] = slotSkillIds[this.skillMenu.selectedIndex];
            }
         } else if (this.hotkeyMenu != null && this.hotkeyMenu.isActive()) {
            this.hotkeyMenu.handleKey(keyCode);
         } else if (this.saveSlotMenu != null && this.saveSlotMenu.isActive()) {
            this.saveSlotMenu.handleKey(keyCode);
         } else if (this.itemActionMenu != null && this.itemActionMenu.isActive()) {
            this.handleMenuKey(keyCode);
         } else if (this.pauseMenu != null && this.pauseMenu.isActive()) {
            op = this.pauseMenu.handleKey(keyCode);
            if (op == 1) {
               this.pauseMenu.pending = false;
               this.menuTabBar.focus(false);
            }
         } else if (this.inviteCardMenu != null && this.inviteCardMenu.isActive() && this.inviteCardMenu.handleKey(keyCode) == Menu.UP_EXIT) {
            this.menuTabBar.focus(false);
         }
      }

      // Closes the innermost open layer first. The checks follow the nesting order, so a new layer
      // must be tested before the layers it is opened from.
      if (keyCode == 7 || keyCode == 11) {
         if (this.appraiseConfirmMenu != null) {
            this.appraiseConfirmMenu = null;
            this.appraisePanel.focus(false);
         } else if (this.appraisePanel != null) {
            this.appraisePanel = null;
            this.bagMenu.focus(false);
         } else if (this.hotkeyMenu != null) {
            this.hotkeyMenu = null;
            if (this.itemActionMenu != null) {
               this.itemActionMenu.focus(false);
            } else if (this.saveSlotMenu != null) {
               this.saveSlotMenu.focus(false);
            }
         } else if (this.itemActionMenu != null) {
            this.itemActionMenu = null;
            this.menuTabBar.focus(false);
         } else if(this.storePanel != null && this.storePanel.isActive()) {
        	 this.menuTabBar.focus(false);
         } else if (this.hotkeyMenu != null) {
            this.hotkeyMenu = null;
            this.saveSlotMenu.focus(false);
         } else if (this.saveSlotMenu != null) {
            this.saveSlotMenu = null;
            this.skillMenu.focus(false);
         } else if (this.menuTabBar.isActive()) {
            this.saveSlotMenu = null;
            this.dialogText2 = null;
            this.itemActionMenu = null;
            this.storePanel = null;
            this.saveSlotMenu = null;
            errorMessage = null;
            this.reset();
         } else {
            if (this.pauseMenu != null) {
               this.pauseMenu.selectedIndex = -1;
            }

            this.menuTabBar.focus(false);
         }
      }

   }

   public void handleMenuKey(int keyCode) {
      idleTicks2 = 0;
      if (this.itemActionMenu != null) {
         this.itemActionMenu.handleKey(keyCode);
      } else {
         if (this.equippedPanel != null && this.equippedPanel.isActive()) {
            if (keyCode == 4) {
               this.bagMenu.focus(false);
            }

            this.equippedPanel.handleKey(keyCode);
            idleTicks2 = 0;
            this.showItemTooltip(itemSlots[this.equippedPanel.getSelectedIndex()], (byte)1, 1, 0);
         }

         if (this.shopList != null && this.shopList.isActive()) {
            this.shopList.handleKey(keyCode);
            idleTicks2 = 0;
            this.showItemTooltip(itemIds[this.shopList.getSelectedIndex()], (byte)1, 1, 0);
         }

         if (this.bagMenu != null && this.bagMenu.isActive()) {
            this.bagMenu.handleKey(keyCode);
            idleTicks2 = 0;
            this.showItemTooltip(bagItemIds[this.bagMenu.getSelectedIndex()], bagFlags[this.bagMenu.getSelectedIndex()], 1, 0);
         }

         // On back, the next screen depends on currentSceneId: 0 goes to 16 and resyncs the map
         // arrow, 1 goes to 11, and 2 goes to 78 if backMenu exists, otherwise 11. An open
         // pauseMenu overrides all of these with 18. Other scene ids keep screenState. Images
         // and panels are released afterwards.
         if (keyCode == 7 || keyCode == 11) {
            switch(currentSceneId) {
            case 0:
               screenState = 16;
               this.syncSelection();
               this.menuTabBar.focus(false);
               break;
            case 1:
               screenState = 11;
               this.menuTabBar = null;
               this.lastMenu = null;
               break;
            case 2:
               if (this.backMenu != null) {
                  screenState = STATE_SUPER_SHOP;
                  this.menuTabBar = null;
                  this.lastMenu = null;
               } else {
                  screenState = 11;
               }
            }

            if (this.pauseMenu != null) {
               this.pauseMenu.focus(false);
               screenState = 18;
            }

            backgroundImage5 = null;
            moneyIcon = null;
            this.bagMenu = null;
            this.equippedPanel = null;
            this.shopList = null;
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
      drawPanel(g, panelImages, x, y, width, height, false, 0, 1, 1, 0);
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
               if (textChars[t] == bracketChars[0] && t + 1 < textChars.length) {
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
            int[] markerStart = (int[]) vector.elementAt(n);
            int[] markerEnd = (int[]) vector.elementAt(n + 1);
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
    static final String[] onOffLabels = {"\u5F00", "\u5173"};
    static final String[] menuItems = {"返回游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单"};
    static final String[] helpItems = {"故事简介", "游戏帮助", "游戏关于"};
    static final String[] settingItems = {"  背景音乐"};
    String speakerNameOverride;
    int boxWidth;

    public void drawDialog(Graphics graphics) {
        if (messageQueue.size() > 0) {
            // Queue entries are String arrays: text at [0], display frame count at [1].
            String[] entry = (String[]) messageQueue.elementAt(0);
            if (queuedMessageLines == null) {
                queuedMessageLines = wrapText(entry[0], screenWidth - charWidth * 3);
            }
            int maxWidth = 0;
            for (int i2 = 0; i2 < queuedMessageLines.length; i2++) {
                int stringWidth = Menu.stringWidth(queuedMessageLines[i2]);
                if (stringWidth > maxWidth) {
                    maxWidth = stringWidth;
                }
            }
            int turnFrame = parseIntOrZero(entry[1]);
            int requestedFrames = parseIntOrZero(entry[1]);
            if (turnFrame == -1) {
                turnFrame = 40;
            }
            boxWidth = maxWidth + (charWidth * 2);
            int closeSetting = requestedFrames;
            dialogH = (queuedMessageLines.length * (charHeight + 3)) + (charHeight / 2);
            if (boxWidth > screenWidth) {
                boxWidth = screenWidth;
            }
            if (dialogH > screenHeight) {
                dialogH = screenHeight;
            }
            // Centres the box horizontally. With screenWidth 240, widest line 150 and charWidth
            // 12, the box is 174 wide at x 33.
            dialogLeft = (screenWidth - boxWidth) / 2;
            dialogCenterY = screenHeight / 2;
            // Until dialogStep reaches the frame count in entry[1] (default 40 when it is -1) the
            // box opens. After that it closes unless the value is -1, in which case it stays open.
            // It is dismissed only once fully closed and past that frame.
            if (dialogStep < turnFrame) {
                // Each step is dialogH / dialogSpeed and the speed doubles every frame, capped at
                // 32. With dialogH 100 the box grows by 50, 25, 12, 6, 3, 3... and is then clamped
                // at dialogH. dialogSpeed must not be 0 here.
                dialogAnim += dialogH / dialogSpeed;
            } else if (closeSetting != -1) {
                if (dialogStep == turnFrame) {
                    // Resetting the speed at the turning frame makes the first closing step half
                    // the box height.
                    dialogSpeed = 2;
                }
                // A box lower than 32 would stop closing once the step rounds down to 0.
                dialogAnim -= Math.max(1, dialogH / dialogSpeed);
                if (dialogStep > turnFrame && dialogAnim <= 0) {
                    dismissDialog();
                    return;
                }
            }
            dialogSpeed *= 2;
            if (dialogSpeed >= 32) {
                dialogSpeed = 32;
            }
            if (dialogAnim >= dialogH) {
                dialogAnim = dialogH;
            }
            if (dialogAnim <= 1) {
                dialogAnim = 1;
            }

            int dialogX = dialogLeft;
            int dialogTop = dialogCenterY - (dialogAnim / 2);
            int dialogWidth = boxWidth;
            // Rounding the height down to even keeps the box centred on dialogCenterY. dialogAnim is
            // never below 1, so the clip heights stay in range.
            int dialogHeight = (dialogAnim / 2) * 2;
            graphics.setClip(dialogX + 4, dialogTop + 2, dialogWidth - 8, dialogHeight - 6);
            drawPanel(graphics, dialogX, dialogTop, dialogWidth, dialogHeight, false);
            graphics.setClip(dialogX, dialogTop - 5, dialogWidth, dialogHeight + 5);
            drawPanel(graphics, panelImages, dialogX, dialogTop,
                    dialogWidth, dialogHeight, true, 0, 1, 1, 0);
            graphics.setColor(0x00f8ff87);
            graphics.setClip(dialogX, dialogTop + 2, dialogWidth, dialogHeight - 4);
            for (int l4 = 0; l4 < queuedMessageLines.length; l4++) {
                drawOutlinedString(graphics, queuedMessageLines[l4],
                        dialogX + charWidth, dialogTop + 5 + (l4 * (charHeight + 3)) + 1, 0, 0x00f8ff87);
            }
            dialogStep++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Precondition: messageQueue is not empty, because the head entry is removed. The reset
     * dialogSpeed of 2 is what keeps the next open from dividing by zero.
     */
    public void dismissDialog() {
        dialogStep = 0;
        dialogSpeed = 2;
        dialogAnim = 0;
        queuedMessageLines = null;
        messageQueue.removeElementAt(0);
        gameState = 3;
    }

    public void drawSidePanel(Graphics graphics) {
        int mapX;
        int mapY;
        int panelBoxX = 0;
        int panelBoxY = 0;
        int k2 = mapX = mapY = 0;
        int speakingUnitId = speakerId;
        int sayIconX = mapX;
        int sayIconY = mapY;
        int k7 = panelBoxY;
        int l7 = panelBoxX;
        for (int j = 0; j < sprites.size(); j++) {
            Player unit = (Player) sprites.elementAt(j);
            if (speakerNameOverride == null && speakingUnitId == unit.id) {
                sayIconX = unit.x + cameraX - 4;
                sayIconY = unit.y + cameraY + unit.heightOffset - 19;
                break;
            }
        }
        // The say icon is drawn only for the selected unit while no command is pending. A
        // coordinate that lands exactly on 0 suppresses it.
        if (sayIconX != 0 && sayIconY != 0 && !fadeOut) {
            drawSayIcon(graphics, sayIconX, sayIconY);
        }
        // the panel sits in one of the four screen corners
        switch (messageType) {
            case -1:
            case 0:
                k7 = (charWidth + 4) * 5;
                k2 = screenHeight - k7;
                l7 = charWidth + 10;
                panelBoxX = 2;
                panelBoxY = k2 + l7;
                l7 = panelWidth - 4;
                k2 = (charWidth + 3) * 3 + 10;
                break;

            case 1:
                k7 = (charWidth + 4) * 5;
                k2 = 2;
                l7 = charWidth + 8;
                panelBoxX = 2;
                panelBoxY = k2;
                l7 = panelWidth - 4;
                k2 = (charWidth + 3) * 3 + 10;
                break;

            case 2:
                k7 = (charWidth + 4) * 5;
                k2 = 2;
                l7 = charWidth + 8;
                panelBoxX = 2 + (screenWidth - panelWidth);
                panelBoxY = k2;
                l7 = panelWidth - 4;
                k2 = (charWidth + 3) * 3 + 10;
                break;

            case 3:
                k7 = (charWidth + 4) * 5;
                k2 = screenHeight - k7;
                l7 = charWidth + 8;
                panelBoxX = 2 + (screenWidth - panelWidth);
                panelBoxY = k2 + l7;
                l7 = panelWidth - 4;
                k2 = (charWidth + 3) * 3 + 10;
                break;
        }
        int raiseOffset = 0;
        // While wipeDirection is 1, everything in the panel is shifted up by panelX - height - 5.
        if (wipeDirection == 1) {
            raiseOffset = panelX - k2 - 5;
        }
        for (int j = 0; j < sprites.size(); j++) {
            Player speakerUnit = (Player) sprites.elementAt(j);
            if (speakingUnitId != speakerUnit.id) {
                continue;
            }
            if (speakerUnit.portrait != null) {
                speakerUnit.portrait.setFrame(animFrame);
                speakerUnit.portrait.update();
                speakerUnit.portrait.draw(graphics, 40, panelBoxY - raiseOffset - 3);
            }
            break;
        }
        if (messageType < 2) {
            graphics.setClip(0, 0, panelWidth, screenHeight);
        } else {
            graphics.setClip(screenWidth - panelWidth, 0, screenWidth, screenHeight);
        }
        drawPanel(graphics, panelImages, panelBoxX, panelBoxY - raiseOffset,
                l7, k2, false, 2, 1, 1, 0);
        int text_x = 0;
        int text_y = panelBoxY + 6;

        if (messageType < 2) {
            // The text clip is three lines of (charWidth + 3) tall. Longer text is revealed
            // through scrollPos.
            graphics.setClip(9, text_y - raiseOffset, (panelWidth - 6) - 9, 3 * (charWidth + 3));
        } else {
            graphics.setClip(9 + screenWidth - panelWidth, text_y - raiseOffset, (screenWidth - 6) - 9, 3 * (charWidth + 3));
        }

        if (cooldown > 0) {
            cooldown--;
            int lineHeight = charWidth + 3;
            // Each cooldown frame scrolls a third of a line. Every third tick the total is snapped
            // to one line. With charWidth 10 a line is 13 and three steps of 4 give 12, so 1 is
            // added.
            int speed = lineHeight / 3;
            scrollPos += speed;
            scrollRemain += speed;
            scrollTick++;
            if (scrollTick >= 3) {
                // snap the scroll position to a whole line
                if (scrollRemain % lineHeight != 0) {
                    if (scrollRemain < lineHeight) {
                        scrollPos += lineHeight - scrollRemain;
                    } else {
                        scrollPos -= scrollRemain - lineHeight;
                    }
                }
                scrollRemain = 0;
                scrollTick = 0;
            }
        }
        // Text containing bracketChars[0] is drawn by drawMarkedText from fullMessage. Otherwise
        // the pre-wrapped dialogLines are drawn.
        if (fullMessage.indexOf("" + bracketChars[0]) != -1) {
            drawMarkedText(graphics, fullMessage, 9, text_y - raiseOffset - scrollPos, screenWidth - charWidth * 3);
        } else {
            for (int i8 = 0; i8 < dialogLines.length; i8++) {
                graphics.drawString(dialogLines[i8], 13, text_y - raiseOffset + i8 * (charWidth + 4) - scrollPos, 0);
                text_x++;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawStats(Graphics graphics) {
        if (comboTicks == 0 && !hudVisible) {
            return;
        }
        int i = 5;
        int k = 5;
        if (heroHeadImage != null) {
            graphics.translate(i, k);
            // Bars are clipped to a share of their 60 px width. For example hp 30 of maxHp 120
            // shows 15 px. A 2 px highlight strip is drawn over a 4 px body.
            graphics.setClip(41, 21, player.hp * 60 / player.maxHp, 6);
            graphics.setColor(11927649);
            graphics.fillRect(41, 21, 60, 2);
            graphics.setColor(0x00ff3f09);
            graphics.fillRect(41, 22, 60, 4);
            graphics.setClip(41, 34, player.mp * 60 / player.maxMp, 6);
            graphics.setColor(598426);
            graphics.fillRect(41, 34, 60, 2);
            graphics.setColor(29180);
            graphics.fillRect(41, 35, 60, 4);

            // A zero requirement skips the exp bar rather than divide by zero. The bar is 137 px
            // wide.
            if (expToNextLevel(player) != 0) {
                graphics.setClip(40, 10, (player.exp * 137) / expToNextLevel(player), 8);
                graphics.setColor(12955793);
                graphics.fillRect(40, 10, 137, 6);
                graphics.setColor(0x00fdf9f3);
                graphics.fillRect(41, 12, 137, 3);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(heroHeadImage, 0, 0, 0);

            drawImageText(graphics, hpDigits, player.hp + "", 41, 25, 0, 0);
            drawImageText(graphics, energyDigits, player.mp + "", 63 + 2, 25, 0, 0);
            drawImageText(graphics, levelDigits, "" + player.level, 24, 28, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (Player.hpItemCount > 0) {
                drawImageText(graphics, digitImage, Player.hpItemCount + "", 130, 21, 0, 0);
            }
            if (Player.mpItemCount > 0) {
                drawImageText(graphics, digitImage, Player.mpItemCount + "", 130, 34, 0, 0);
            }
            // Undoes the translate by (5, 5) so the quick slots use screen coordinates.
            graphics.translate(-i, -k);

            int[] keyLabels = {1, 3, 7, 9, 42, 35};
            int slotBaseX = i + 40;
            byte slotInset = 3;
            int slotBaseY = screenHeight - 6;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for (int l = 0; l < keyLabels.length; l++) {
                short idx = Player.hotkeys[l];
                int slotX = slotBaseX + slotInset + l * (skillRectImage.getWidth() + 2);
                int slotY = slotBaseY - 16 + slotInset;
                // Slot codes: -1 is empty, 0 and up is a skill in skillTypes, and -2 or below
                // is item -(idx + 2), so -2 is item 0 and -5 item 3. An item with a count of 0
                // shows an empty frame.
                if (idx != -1) {
                    graphics.drawImage(emptyImage, slotX, slotY, 0);
                    if (idx >= 0 && idx < skillIcons.length) {
                        graphics.drawImage(skillIcons[skillTypes[idx].iconIndex], slotX, slotY, 0);
                    } else if (idx <= -2) {
                        if (countItem(Math.abs(idx + 2)) > 0) {
                            graphics.drawImage(itemIconFrames[itemTypes[Math.abs(idx + 2)].iconIndex], slotX + 2, slotY + 2, 0);
                        } else {
                            graphics.drawImage(emptyImage, slotX, slotY, 0);
                        }
                    }
                    if (idx >= 0 && idx < skillIcons.length && player.skillTimers[idx] > 0) {
                        short cap = skillTypes[idx].cooldownTime;
                        // Cooldown overlay width: timer 30 of cap 60 gives 7 of 15 px. A full
                        // green overlay shows in the last 2 ticks, for caps above 3.
                        int width = (player.skillTimers[idx] * 15) / cap;
                        drawGrid(graphics, slotX + 1, slotY + 1, 18, width, 0xa0a0a0, 2);
                        if (player.skillTimers[idx] < 3 && cap > 3) {
                            drawGrid(graphics, slotX + 1, slotY + 1, 18, 15, 0x00ff00, 2);
                        }
                    }
                } else {
                    graphics.drawImage(emptyImage, slotX, slotY, 0);
                }

                // Labels above 10 (42 and 35, slots 4 and 5) are drawn as 5x7 glyphs. They are
                // taken from the left and right halves of starPoundGlyphs.
                if (keyLabels[l] > 10) {
                    if (l == 4) {
                        graphics.setClip(slotX + skillRectImage.getWidth() - 8, slotBaseY - 5, 5, 7);
                        ImageUtil.drawRegion(graphics, starPoundGlyphs, 0, 0, 5, 7, 0, slotX + skillRectImage.getWidth() - 8,
                                slotBaseY - 5, 0);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        graphics.setClip(slotX + skillRectImage.getWidth() - 8, slotBaseY - 5, 5, 7);
                        ImageUtil.drawRegion(graphics, starPoundGlyphs, 5, 0, 5, 7, 0, slotX + skillRectImage.getWidth() - 8,
                                slotBaseY - 5, 0);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    drawImageText(graphics, digitImage, keyLabels[l] + "", slotX + skillRectImage.getWidth() - 8,
                            slotBaseY - 5, 0, 0);
                }
            }
        }

        // Clamping happens after drawing, so a negative value only shows an empty bar this frame.
        if (player.hp <= 0) {
            player.hp = 0;
        }
        if (player.mp <= 0) {
            player.mp = 0;
        }
    }

    public void handleDirection(int dir, boolean keepDir) {
        // The first direction input starts auto-attack and sets walking speed 9, unless
        // screenState is 62 or attacks are locked.
        if (!autoAttack && screenState != STATE_EVENT && !attackLocked) {
            moveStartCount++;
            autoAttack = true;
            player.speed = 9;
            player.walkState = 1;
        }
        // Reversed controls swap up/down (1/2) and left/right (3/4). Any other code passes through
        // unchanged.
        if (player.controlsReversed) {
            switch (dir) {
                default:
                    break;
                case 1:
                    dir = 2;
                    break;
                case 2:
                    dir = 1;
                    break;
                case 3:
                    dir = 4;
                    break;
                case 4:
                    dir = 3;
                    break;
            }
        }
        byte savedK = player.direction;
        player.setDirection(dir);
        // These early returns keep the new facing even when keepDir is false. Only states 0 to 2
        // may move, and state 2 moves only in mode 2.
        if (player.state != 0 && player.state != 1 && player.state != 2) {
            return;
        }
        if (player.mode != 2 && player.state == 2) {
            return;
        }
        // Only codes 1 to 4 move the view. Higher codes change the facing alone.
        if (dir <= 4) {
            player.moveDir = dir;
            if (canMove(player)) {
                scrollView(dir, player.speed);
            }
        }
        // Restoring the earlier facing after the step lets the player move without turning.
        if (!keepDir) {
            player.direction = savedK;
        }
    }

    public boolean checkCellHover() {
        boolean moved = false;
        int cell = toTileIndex(player.x + player.boxOffsetX + player.boxWidth / 2, player.y + player.boxOffsetY + player.boxHeight / 2);
        int cellScriptIndex = findCellScriptIndex(cell);
        if (cellScriptIndex != -1 && (player.state == 1 || player.state == 0 || player.state == 2) && lastHoverCell != cell && gameState == 5) {
            // Fires only when the player's box centre enters a new NPC cell while idle or walking
            // in gameState 5. lastHoverCell is updated every call, so it fires once per entry, and
            // again after stepping off and back on.
            loadScriptFile(currentPak, "/" + cellScriptNames[cellScriptIndex]);
            gameState = 3;
            moved = true;
        }
        lastHoverCell = cell;
        return moved;
    }

    public boolean canMove(Player entity) {
        if (entity.passType != 0 && entity.isPassing() && entity.passThrough) {
            return true;
        }
        probeTile = -1;
        blocked = false;
        touching = false;
        int lx = entity.x;
        int ty = entity.y;
        int rx = entity.x;
        int by = entity.y;
        switch (entity.direction) {
            default:
                break;
            case 1:
                ty -= entity.speed;
                by -= entity.speed;
                break;
            case 2:
                ty += entity.speed;
                by += entity.speed;
                break;
            case 3:
                lx -= entity.speed;
                rx -= entity.speed;
                break;
            case 4:
                lx += entity.speed;
                rx += entity.speed;
                break;
        }
        int footX = rx + entity.footBox.x;
        int footY = by + 5;
        int footW = entity.footBox.width;
        // Only the player (team 0) runs the hover trigger. When it fires, the step is refused so
        // the triggered event starts with the player standing still.
        if (entity.team == 0 && checkCellHover()) {
            return false;
        }
        // Bounds are tested on the foot box against the map's pixel size (mapCols * tileWidth by
        // mapRows * tileHeight). Leaving the map refuses the move and flags outOfBounds.
        if (footX < 0 || footY < 0 || footX + footW >= mapCols * tileWidth || footY + 5 >= mapRows * tileHeight) {
            if (entity.team == 0) {
                contactActorId = -1;
            }
            entity.movable = false;
            entity.outOfBounds = true;
            return false;
        }
        // Nine probe points at the moved position: the four corners, the four edge midpoints and
        // the centre of the box. The first unwalkable one refuses the move and leaves probeTile
        // on that tile.
        probeTile = toTileIndex(lx + entity.boxWidth / 2, ty);
        if (!isWalkable(probeTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        probeTile = toTileIndex(lx + entity.boxWidth / 2, ty + entity.boxHeight);
        if (!isWalkable(probeTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        probeTile = toTileIndex(lx, ty + entity.boxHeight / 2);
        if (!isWalkable(probeTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        probeTile = toTileIndex(lx + entity.boxWidth, ty + entity.boxHeight / 2);
        if (!isWalkable(probeTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        probeTile = toTileIndex(lx, ty);
        if (!isWalkable(probeTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        probeTile = toTileIndex(lx + entity.boxWidth, ty);
        if (!isWalkable(probeTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        probeTile = toTileIndex(lx + entity.boxWidth, ty + entity.boxHeight);
        if (!isWalkable(probeTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        probeTile = toTileIndex(lx, ty + entity.boxHeight);
        if (!isWalkable(probeTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        probeTile = toTileIndex(lx + entity.boxWidth / 2, ty + entity.boxHeight / 2);
        if (!isWalkable(probeTile)) {
            blocked = true;
            entity.movable = false;
            return false;
        }
        // Index 0 is never tested here. Meeting a living enemy (team above 0, actionState 0, 4 or
        // 5, during gameState 5) inside 20 px across and 30 px down returns true at once: contact
        // marks the target but does not block the move. Any sprite that is not within range resets
        // touching and contactActorId, so without an early return they reflect the last sprite
        // examined.
        for (int j = 1; j < sprites.size(); j++) {
            Player other = (Player) sprites.elementAt(j);
            if (entity.team == 0) {
                int distX = Math.abs(other.x - entity.x);
                int distY = Math.abs(other.y - entity.y);
                if (other.team != entity.team && distX < 20 && distY < 30) {
                    if (other.team > 0 && (other.actionState == 0 || other.actionState == 4 || other.actionState == 5) && other.hp > 0 && gameState == 5) {
                        touching = true;
                        contactActorId = other.team;
                        hitId = other.id;
                        other.inContact = true;
                        entity.movable = true;
                        return true;
                    }
                    other.inContact = false;
                    continue;
                }
                touching = false;
                contactActorId = -1;
                other.inContact = false;
            }
        }

        entity.outOfBounds = false;
        entity.movable = true;
        return true;
    }

    public int[] getFreeDirs(Player walker) {
        int[] aflag = {-1, -1, -1, -1};
        int j = 0;
        // The position is reduced to a tile cell. Cells past the right or bottom edge are pulled
        // back to mapCols - 2 or mapRows - 2.
        int k = (walker.x - walker.boxOffsetX / 2) / tileWidth;
        int l = (walker.y - walker.boxOffsetY / 2) / tileHeight;
        if (k >= mapCols) {
            k = mapCols - 2;
        }
        if (l >= mapRows) {
            l = mapRows - 2;
        }
        // A neighbour on layer 0 with a value above 0 counts as free. The order is up, down, left,
        // right, giving codes 1 to 4, the same as canMove's direction codes.
        if (getTile(k, l - 1, 0) > 0) {
            aflag[j] = 1;
            j++;
        }
        if (getTile(k, l + 1, 0) > 0) {
            aflag[j] = 2;
            j++;
        }
        if (getTile(k - 1, l, 0) > 0) {
            aflag[j] = 3;
            j++;
        }
        if (getTile(k + 1, l, 0) > 0) {
            aflag[j] = 4;
            j++;
        }
        // Returns exactly the free directions found, an empty array when none are.
        int[] array = new int[j];
        for (int i2 = 0; i2 < array.length; i2++) {
            array[i2] = aflag[i2];
        }
        aflag = null;
        return array;
    }

    public void updateLabels() {
        String s = onOffLabels[0];
        for (int i = 1; i < settingItems.length; i++) {
            // A zero flag picks the second onOffLabels label and any other value the first. s is reset
            // so each row is decided on its own.
            if (flags[i] == 0) {
                s = onOffLabels[1];
            }
            bgmChoiceMenu.items[i] = settingItems[i] + s;
            s = onOffLabels[0];
        }
    }
    public static final byte STATE_START_MENU = -2;
    public static final byte GAME_STATE_SCRIPT_WAIT = 4;
    public static final byte STATE_DIALOG = 12;
    public static final byte STATE_EVENT = 62;
    public static final byte STATE_MAP_VIEW = 115;
    public static final byte STATE_CONFIRM = 64;
    private static final byte STATE_SUPER_SHOP = 78;
    private static final int CREDITS_LINE_HEIGHT = 14;
    private static final int FADE_MAX = 10;
    Graphics screenGraphics;

    /**
     * The mover's box is shrunk by 2 pixels on each side, so a 20-pixel width becomes 16. It is
     * taken in map space through the camera offset, while the target's box is placed from screenX
     * minus offsetX.
     */
    public void moveWithCollision(Player mover, Player target, int dirX, int dirY, boolean flag) {
        int pad = 2;
        int x = mover.x + cameraX + mover.animation.collisionBox.x + pad;
        int y = mover.y + cameraY + mover.animation.collisionBox.y + pad;
        int w = mover.animation.collisionBox.width - pad * 2;
        int h = mover.animation.collisionBox.height - pad * 2;
        int tx = target.animation.collisionBox.x + target.screenX - target.offsetX;
        int ty = target.animation.collisionBox.y + target.screenY - target.offsetY;
        short tw = target.animation.collisionBox.width;
        short th = target.animation.collisionBox.height;
        if (canMove(mover)) {
            // moveState becomes 1 only when the boxes do not overlap, collidesWith with 0 and 12
            // is false, and flag is set. The step itself is applied whenever canMove allows it.
            if (!isHit(x, y, w, h, tx, ty, tw, th)) {
                if (!mover.collidesWith(target, 0, 12) && flag) {
                    mover.moveState = 1;
                }
            }
            applyDirection(mover, flag);
        }
    }

    public void applyDirection(Player actor, boolean flag) {
        // During a scripted event the stored direction is replaced by eventDirection before
        // moving.
        if (screenState == STATE_EVENT) {
            actor.direction = (byte) eventDirection;
            if (flag) {
                actor.moveState = 1;
            }
        }
        int step = actor.speed;
        // A positive forcedSpeed overrides speed.
        if (actor.forcedSpeed > 0) {
            step = actor.forcedSpeed;
        }
        if (actor.active && actor.movable) {
            // Codes 1 and 2 move along y (up, down) and 3 and 4 along x. Other codes, and inactive
            // or immovable actors, do not move.
            switch (actor.direction) {
            case 1:
                actor.y = actor.y - step;
                break;
            case 2:
                actor.y = actor.y + step;
                break;
            case 3:
                actor.x = actor.x - step;
                break;
            case 4:
                actor.x = actor.x + step;
            }
        }
    }

    public boolean isWalkable(int index) {
        if (mapData == null) {
            return false;
        }
        try {
            // The loop body runs once, so only the first 2-byte value of each cell is read. A null
            // map counts as blocked.
            for (int k = 0; k < 1; k++) {
                // 每格占4字节，数据从偏移6开始；值为负表示不可通行
                int idx = index * 2 * 2 + k * 2 + 6;
                int lowByteIndex = idx + 1;
                if (idx < 0 || idx >= mapData.length || lowByteIndex < 0 || lowByteIndex >= mapData.length) {
                    continue;
                }
                int value = ImageUtil.readShort(mapData[idx], mapData[lowByteIndex]);
                if (value < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public int toTileIndex(int x, int y) {
        // Tiles are indexed row by row. With 16x16 tiles and 20 columns, pixel (40, 35) is row 2,
        // column 2, index 42.
        return y / tileHeight * mapCols + x / tileWidth;
    }

    public static boolean isOnScreen(Player actor) {
        int minW = 40;
        int minH = 80;
        // scrollMap keeps camera offsets at 0 or below, so Math.abs gives the scrolled distance.
        // An actor counts as visible up to 40 pixels sideways and 80 vertically beyond the screen
        // edges.
        if (actor.x + actor.width + minW > Math.abs(cameraX)) {
            if (actor.y + actor.height + minH > Math.abs(cameraY)) {
                if (actor.x < Math.abs(cameraX) + screenWidth + minW) {
                    if (actor.y < Math.abs(cameraY) + screenHeight + minH)
                        return true;
                }
            }
        }
        return false;
    }

    public boolean canScrollDirection(int dir) {
        int playerX = player.screenX + (player.width / 2) - tileWidth / 2;
        int playerY = player.screenY + (player.height / 2) - tileHeight / 2;
        int halfW = screenWidth / 2;
        int halfH = screenHeight / 2;
        switch (dir) {
        case 3: // 角色在屏幕中心左边，停止向左滚动
            if (playerX < halfW) {
                return false;
            } else {
                return true;
            }

        case 4: // 角色在屏幕中心右边，停止向右滚动
            if (playerX > halfW) {
                return false;
            } else {
                return true;
            }

        case 1: // 角色在屏幕中心上方，停止向上滚动
            if (playerY < halfH) {
                return false;
            } else {
                return true;
            }

        case 2: // 角色在屏幕中心下方，停止向下滚动
            if (playerY > halfH) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public Player getActorById(int id) {
        try {
            int index = indexOf(id);
            if (index < 0 || index > sprites.size()) {
                return null;
            }
            return (Player) sprites.elementAt(index);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public int indexOf(int id) {
        for (int i = 0; i < sprites.size(); i++) {
            if (((Player) sprites.elementAt(i)).id == id) {
                return i; // 如果存在则返回该对象在对象数组中的序号
            }
        }
        return 0; // 没有此对象时返回0
    }

    public boolean scrollMap(int direction, int amount) {
        int step = amount;
        switch (direction) {
        case 1:
            // The camera stays strictly between screenHeight - mapRows * tileHeight and 0. With a
            // 208-pixel screen and 30 rows of 16, that is -272 < cameraY < 0. A refused step
            // leaves the camera unchanged and returns false.
            if (cameraY - step > screenHeight - mapRows * tileHeight) {
                cameraY -= step;
                return true;
            }
            return false;
        case 2:
            if (cameraY + amount < 0) {
                cameraY += step;
                return true;
            }
            return false;
        case 3:
            if (cameraX - amount > screenWidth - mapCols * tileWidth) {
                cameraX -= amount;
                return true;
            }
            return false;
        case 4:
            if (cameraX + amount < 0) {
                cameraX += amount;
                return true;
            }
            return false;
        }
        // An unknown direction returns true without moving the camera.
        return true;
    }

    /**
     * The second argument is used as the scroll amount. When the camera accepts it, player.move
     * gets the same direction and amount. Otherwise the hero is moved with moveInBounds inside the
     * screen rectangle.
     */
    public void scrollView(int dirX, int dirY) {
        if (canScrollDirection(dirX)) {
            if (scrollMap(dirX, dirY)) {
                player.move(dirX, dirY);
            } else {
                player.moveInBounds(dirX, 0, 0, screenWidth, screenHeight);
            }
        } else {
            player.moveInBounds(dirX, 0, 0, screenWidth, screenHeight);
        }
    }

    public void startEvent(int unitId, int direction, int count, int extraValue, int mode, int flagArg) {
        eventUnitId = unitId;
        // A mode of 0 or below matches units by roleId, and any other mode matches by eventId. The
        // first match rewrites eventUnitId to that unit's id, which is what getActorById looks
        // up. With no match, the original value is looked up as an id.
        if (mode <= 0) {
            for (int j = 0; j < sprites.size(); j++) {
                Player unit = (Player) sprites.elementAt(j);
                if (unit.roleId == eventUnitId) {
                    eventUnitId = unit.id;
                    unit.speed = unit.baseSpeed;
                    unit.action = unit.defaultAction;
                    choiceIndex = 0;
                    autoAttack = false;
                    unit.scripted = true;
                    // Direction codes 1..4 are stored as facing 0..3.
                    unit.facing = (byte) (direction - 1);
                    unit.pathIndex = -1;
                    if (extraValue > 0) {
                        unit.forcedSpeed = extraValue;
                    }
                    if (flagArg != 0) {
                        autoAttack = true;
                    }
                    break;
                }
            }
        } else {
            for (int j = 0; j < sprites.size(); j++) {
                Player unit = (Player) sprites.elementAt(j);
                if (unit.eventId == eventUnitId) {
                    eventUnitId = unit.id;
                    unit.speed = unit.baseSpeed;
                    unit.action = unit.defaultAction;
                    choiceIndex = 0;
                    autoAttack = false;
                    unit.scripted = true;
                    unit.facing = (byte) (direction - 1);
                    unit.pathIndex = -1;
                    if (extraValue > 0) {
                        unit.forcedSpeed = extraValue;
                    }
                    if (flagArg != 0) {
                        autoAttack = true;
                    }
                    break;
                }
            }
        }
        eventDirection = direction;
        eventStep = 0;
        // The unit's base speed is read here, and forcedSpeed does not enter this count. A speed
        // of 0 falls back to 6 so the division below never divides by zero.
        int interval = getActorById(eventUnitId).speed;
        // An id of 0 skips the direction update.
        if (eventUnitId != 0) {
            getActorById(eventUnitId).direction = (byte) direction;
        }
        if (interval == 0) {
            interval = 6;
        }
        // This is the number of steps the event unit needs for count tiles, minus one. tileWidth
        // 16, speed 4 and count 3 give 3 * 4 - 1 = 11. Integer division drops remainders, so speed
        // 5 gives 3 steps per tile.
        eventLastStep = count * (tileWidth / interval) - 1;
        screenState = STATE_EVENT;
        setGameState(GAME_STATE_SCRIPT_WAIT);
    }

    private void handleMove(int dx, int dy) {
        upgradeSkill(dx, player, 1);
    }

    /**
     * Scrolls from the origin one tile per step. Speed is set to a whole tile, the view is pushed
     * in direction 3 for cols tiles and in direction 1 for rows tiles, and then the saved speed is
     * restored. A tile size of 0 would never advance these loops.
     */
    public void initMapView(int cols, int rows) {
        gameState = GAME_STATE_SCRIPT_WAIT;
        cameraY = 0;
        cameraX = 0;
        player.resetPosition();
        player.walkMode = 2;
        int savedInterval = player.speed;
        player.speed = tileWidth;
        for (int x = 0; x < cols * tileWidth; x += player.speed) {
            scrollView(3, player.speed);
        }
        player.speed = tileHeight;
        for (int y = 0; y < rows * tileHeight; y += player.speed) {
            scrollView(1, player.speed);
        }
        player.speed = savedInterval;
        gameState = 3;
    }

    /**
     * Replaces each separator with suffix, so "a,b,c" with ',' and ";" gives "a;b;c". Text with no
     * separator comes back unchanged, and empty text gives "".
     */
    public static String splitAndAppend(String text, char separator, String suffix) {
        Vector parts = new Vector();
        int start = 0;
        int lastStart = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                String piece = text.substring(start, i);
                parts.addElement(piece + suffix);
                start = i + 1;
                lastStart = start;
            }
        }
        parts.addElement(text.substring(lastStart, text.length()));
        String result = new String();
        for (int i = 0; i < parts.size(); i++) {
            result = result + parts.elementAt(i);
        }
        parts.removeAllElements();
        return result;
    }

    public void centerOnHero() {
        // This is the hero position less half a screen, in 16-pixel map-view cells. x 300 on a
        // 240-wide screen gives (300 - 120) / 16 = 11. The current zoom is kept.
        setMapView((player.x - screenWidth / 2) / 16, (player.y - screenHeight / 2) / 16, mapPanSpeed);
    }

    public void setMapView(int mapX, int mapY, int zoom) {
        moveMode = 0;
        this.mapViewX = mapX;
        this.mapViewY = mapY;
        inputBlocked = true;
        mapPanSpeed = zoom;
        // A zoom of zero or below falls back to 10. centerViewAt always passes 0.
        if (mapPanSpeed <= 0) {
            mapPanSpeed = 10;
        }
        screenState = STATE_MAP_VIEW;
        setGameState(GAME_STATE_SCRIPT_WAIT);
    }

    public void centerViewAt(int x, int y) {
        // (size + 16) / 32 is half the screen in 16-pixel cells, rounded, so a 240-wide screen
        // gives 8. Results below 0 are clamped to 0.
        setMapView(x - (screenWidth + 16) / 32 >= 0 ? x - (screenWidth + 16) / 32 : 0, y - (screenHeight + 16) / 32 >= 0 ? y - (screenHeight + 16) / 32 : 0, 0);
    }

    /**
     * Only the first occurrence is replaced. A missing target returns the text unchanged, and any
     * null argument throws.
     */
    private static String replaceFirst(String text, String target, String replacement) {
        if (text == null || target == null || replacement == null) {
            throw new NullPointerException("请输入数值");
        }
        int index = text.indexOf(target);
        if (index == -1) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length()));
        return buffer.toString();
    }

    public void showMessage(int id, String text, int type, int value) {
        // Only ids 0, 2, 27 and 28 record value.
        if (id == 0 || id == 27 || id == 28 || id == 2) {
            lastMessageValue = value;
        }
        // Type 100 puts the value of variable "e9" in place of the first "xxx" and then behaves as
        // type 3.
        if (type == 100) {
            text = replaceFirst(text, "xxx", String.valueOf(getVariable("e9")));
            type = 3;
        }
        // When the previous message type was 4, the text goes to a 500-duration bubble on every
        // sprite with this roleId and no dialog opens.
        if (messageType == 4) {
            for (int i = 0; i < sprites.size(); i++) {
                Player sprite = (Player) sprites.elementAt(i);
                if (id == sprite.roleId) {
                    sprite.showBubble(text, 500);
                }
            }
            return;
        }
        lineCount = 0;
        speakerId = id;
        // effects must have an entry at id. A non-null speakerNameOverride replaces the speaker name.
        String name = effects[id].name;
        if (speakerNameOverride != null) {
            name = speakerNameOverride;
        }
        String prefix = "{1" + name + "：}";
        messageType = type;
        for (int i = 0; i < sprites.size(); i++) {
            Player sprite = (Player) sprites.elementAt(i);
            if (id == sprite.roleId) {
                // A nonzero type is stored on the first sprite with this roleId, and a negative
                // type resets it to 0. A stored style then overrides messageType for calls passing
                // type 0.
                if (type != 0) {
                    sprite.dialogStyle = (byte) type;
                    if (type < 0) {
                        sprite.dialogStyle = 0;
                        messageType = 0;
                    }
                }
                if (sprite.dialogStyle != 0) {
                    messageType = sprite.dialogStyle;
                }
                break;
            }
        }
        fullMessage = prefix + text;
        // The wrap width leaves textMargin on both sides plus 2 pixels.
        dialogLines = wrapText(fullMessage, screenWidth - textMargin * 2 - 2);
        slideDivisor = 2;
        scrollPos = 0;
        cooldown = 0;
        slideX = 0;
        screenState = STATE_DIALOG;
        setGameState(GAME_STATE_SCRIPT_WAIT);
    }

    public void showTextBox(String key, String text, int offsetX, int offsetY) {
        // The Scroller is rebuilt only for a new key or when none exists. The same key reuses it
        // and rewinds it to frame 0.
        if (!key.equals(lastTextKey) || menuSprite == null) {
            menuSprite = new Scroller(key, text, true);
        }
        lastTextKey = key;
        // Offsets are cast to byte, so values outside -128..127 wrap.
        menuSprite.offsetX = (byte) offsetX;
        menuSprite.offsetY = (byte) offsetY;
        menuSprite.frameIndex = 0;
    }

    public void initCredits() {
        String[] paths = { "/role/afh.png", "/role/xxbq.png", "/role/qy.png" };
        creditsScroller = new Scroller(paths, "/ending.crd");
        creditsScroller.startFrame = 0;
        creditsScroller.frameDelay = 2;
    }

    public void drawCredits(Graphics g) {
        if (creditsScroller != null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            creditsScroller.update();
            creditsScroller.paint(g, 126, 190);
            // Reaching the last frame calls resetGame, which clears creditsScroller and so stops
            // this drawing.
            if (creditsScroller.frameIndex >= creditsScroller.frameCount - 1) {
                resetGame();
            }
        }
    }

    private void loadCreditsText(String text) {
        if (creditsImage == null) {
            try {
                creditsImage = Image.createImage("/role/xxxy.png");
                // The pixel copy lets fadeImage rebuild the image from the same buffer each frame.
                creditsPixels = new int[creditsImage.getWidth() * creditsImage.getHeight()];
                creditsImage.getRGB(creditsPixels, 0, creditsImage.getWidth(), 0, 0, creditsImage.getWidth(), creditsImage.getHeight());
            } catch (IOException ex) {
            }
        }
        creditsLines = wrapTextFixed(text, screenWidth - 30, '\n');
        isCreditsShown = true;
        // Text starts at y 266, below the 200..256 clip window, and rises 2 pixels per frame.
        creditsY = 266;
        setGameState(GAME_STATE_SCRIPT_WAIT);
    }

    /* ---------- 像素涅槃效果 ---------- */
    public void fadeImage(int[] pixels, boolean forward) {
        // Only steps 0..FADE_MAX-1 are applied. Outside that range both the pixels and the image
        // stay unchanged. alphaMasks needs at least FADE_MAX entries.
        if (fadeIndex < FADE_MAX && fadeIndex >= 0) {
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] != 0xFFFFFF) {
                    // Keeps the pixel's RGB bits and ORs in alphaMasks[fadeIndex]. Pixels equal to
                    // 0xFFFFFF are left as they are. The array is changed in place and reused by
                    // the next call.
                    pixels[i] = ((pixels[i] & 0xFF0000) >> 16) << 16 | ((pixels[i] & 0xFF00) >> 8) << 8 | (pixels[i] & 0x000FF)
                            | alphaMasks[fadeIndex];
                }
            }
            if (forward) {
                fadeIndex++;
            } else {
                fadeIndex--;
            }
            // With processAlpha true, the top byte of each pixel is used as alpha, so any bits the
            // step sets there act as transparency in the rebuilt image.
            creditsImage = Image.createRGBImage(pixels, creditsImage.getWidth(), creditsImage.getHeight(), true);
        }
    }

    private void drawCreditsLines(Graphics g) {
        // Fading back starts once the block of lines has scrolled up to y 190. With 5 lines that
        // happens at creditsY <= 190 - 5 * 14 = 120.
        if (creditsY <= 190 - creditsLines.length * CREDITS_LINE_HEIGHT) {
            // The forward fade stops with fadeIndex at FADE_MAX, where fadeImage does nothing, so
            // it is pulled back to the last valid step before counting down.
            if (fadeIndex >= FADE_MAX) {
                fadeIndex = FADE_MAX - 1;
            }
            fadeImage(creditsPixels, false);
            // Reaching step 0 ends the credits, and nothing more is drawn this frame.
            if (fadeIndex <= 0) {
                endCredits();
                return;
            }
        } else {
            fadeImage(creditsPixels, true);
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The skip hint blinks, drawn on two of every four ticks.
        if (gameTicks % 4 > 1) {
            g.setColor(0x00FFFFFF);
            g.drawString("0键跳过", screenWidth >> 1, screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 60, screenWidth, creditsImage.getHeight());
        if (creditsImage != null) {
            g.drawImage(creditsImage, 0, 60, 0);
        }
        g.setClip(0, 200, screenWidth, 56);
        for (int i = 0; i < creditsLines.length; i++) {
            int y = creditsY + i * CREDITS_LINE_HEIGHT;
            // The shift binds looser than the minus, so x is (screenWidth - width) / 2, which
            // centres each line.
            BitmapFont.drawOutlined(g, creditsLines[i], screenWidth - BitmapFont.stringWidth(creditsLines[i]) >> 1, y, 0x660014, 0xFF58C8);
        }
        creditsY -= 2;
    }

    /**
     * Drops the credits image and lines and switches back to tab 3.
     */
    private void endCredits() {
        isCreditsShown = false;
        creditsImage = null;
        creditsLines = null;
        setGameState(3);
        System.gc();
    }

    public void clearTextBox() {
        if (menuSprite != null) {
            menuSprite.release();
        }
        menuSprite = null;
        lastTextKey = null;
    }

    public void addMessage(String text, int duration, boolean flag) {
        enqueueMessage(text, duration, flag, 0);
        gameState = GAME_STATE_SCRIPT_WAIT;
    }

    public void enqueueMessage(String text, int duration, boolean flag, int extra) {
        // messageDuration keeps the raw value, 0 included, while the queued entry uses 40 for 0.
        // Each entry is {text, duration, flag}, with the flag as "true" or "false".
        messageDuration = duration;
        if (duration == 0) {
            duration = 40;
        }
        String[] parts = { text, "" + duration, "" + flag };
        messageQueue.addElement(parts);
        dialogSpeed = 2;
        dialogAnim = 0;
    }

    public void resetGame() {
        creditsScroller = null;
        isFlashing = false;
        screenState = STATE_START_MENU;
        splashImage = null;
        scenePakCopy = " ";
        clearMapData();
        releaseSceneResources();
        pauseMenu = null;
        menuImage = null;
        digitImage = null;
        iconImage = null;
        backgroundImage4 = null;
        leftColumn = 0;
        lastTop = 0;
        gameInProgress = false;
        System.gc();
        // backgroundImage4 was just set to null, so loadResources always runs here.
        if (backgroundImage4 == null) {
            loadResources();
        }
    }

    /**
     * 显示确认对话框
     * @param prompt 提示文本
     * @param yesText 第一个选项文本
     * @param noText 第二个选项文本
     * @param defaultChoice 默认选中项索引（0或1）
     */
    public void showConfirmDialog(String prompt, String yesText, String noText, int defaultChoice) {
        String[] options = new String[2];
        if (prompt.equals("m")) {
            prompt = "接此任务吗?"; // 自动替换“m”为默认提示
        }
        // y/n and Y/N pairs reuse the shared yesNoItems array, so options must not be written to
        // after this.
        if ((yesText.equals("y") && noText.equals("n")) || (yesText.equals("Y") && noText.equals("N"))) {
            options = yesNoItems;
        } else {
            options[0] = yesText;
            options[1] = noText;
        }
        confirmDialog = new Menu(prompt, options, 0, 0, 2, 1, 0, 0, 0);
        confirmDialog.layout = confirmDialog.layout;
        confirmDialog.refresh();
        confirmDialog.prepare();
        // An out-of-range default falls back to the first option.
        if (defaultChoice < 0 || defaultChoice >= options.length) {
            defaultChoice = 0;
        }
        confirmDialog.selectedIndex = defaultChoice;
        // The current state is kept so the dialog can return to it.
        previousState = screenState;
        screenState = STATE_CONFIRM;
        setGameState(GAME_STATE_SCRIPT_WAIT);
    }

    public void showUpgradeDialog(String label, int skillIndex, String yesText, String noText, int defaultChoice) {
        String[] options = new String[2];
        this.cursorIndex = skillIndex;
        if ((yesText.equals("y") && noText.equals("n")) || (yesText.equals("Y") && noText.equals("N"))) {
            options = yesNoItems;
        } else {
            options[0] = yesText;
            options[1] = noText;
        }
        // An upgrade is offered only below the last level, and the prompt names the next level,
        // levelNames[current + 1].
        if (player.skillLevels[skillIndex] < skillTypes[skillIndex].levelCount - 1) {
            upgradeDialog = new Menu(label + skillTypes[skillIndex].levelNames[player.skillLevels[skillIndex] + 1],
                    options, 0, 0, 2, 1, 0, 0, 0);
            upgradeDialog.layout = upgradeDialog.layout;
            upgradeDialog.refresh();
            upgradeDialog.prepare();
            if (defaultChoice < 0 || defaultChoice >= options.length) {
                defaultChoice = 0;
            }
            upgradeDialog.selectedIndex = defaultChoice;
            previousState = screenState;
            screenState = 114;
        } else {
            addMessage("已到最高等级!", 1000, false);
        }
    }

    public void openShop(int count) {
        // A count larger than buyNames holds is capped to its length.
        if (count > buyNames.length) {
            count = buyNames.length;
        }
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = buyNames[i];
        }
        backMenu = new Menu("超级商店", items, 0, 0, items.length, 1, 0, 0, 0);
        backMenu.prepare();
        backMenu.refresh();
        loadShopImages();
        previousState = screenState;
        screenState = STATE_SUPER_SHOP;
    }
    static String titleText;
    static final String[] roleMenuItems = {"\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272"};
    static String[] extraLines;
    static final String[] upgradeStates = {"\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b",
            "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"};
    public static boolean statusFlag;
    public static boolean readyFlag;
    public static Image panelImage;
    public static Image borderImage;
    static Image markImage;
    static Image shadowImage;
    byte[] saveData;
    static String[] cachedImagePaths = new String[GameCanvas.imageCacheSize];
    int visibleRows = 5;
    int tickCount = 0;
    int tickLimit;
    int blinkTimer;
    int blinkState;
    static int bagCapacity = 0;
    static Image hintImage;
    int selectedSlot;
    private int wipeColor;
    private int wipeTick;
    private int stepTop;
    private int stepBottom;
    private int heightTop;
    private int wipeSteps;

    // 扩充背包容量, 新格子为空, 旧物品原样保留
    public void expandBag(int extra) {
        // The bag grows by extra slots. It must not shrink: a negative extra makes the new arrays
        // shorter than the old ones, and the copy loop below would overrun them. All three old
        // arrays must already exist.
        bagCapacity = bagItemIds.length + extra;
        short[] oldIds = bagItemIds;
        byte[] oldCounts = bagStackCounts;
        byte[] oldFlags = bagFlags;
        bagItemIds = new short[bagCapacity];
        bagStackCounts = new byte[bagCapacity];
        bagFlags = new byte[bagCapacity];
        // Every new slot is first marked empty with id -1, which is the marker addItem looks for.
        // The old entries are then copied back to the same indices, so existing slot numbers stay
        // valid.
        for (int i = 0; i < bagItemIds.length; i++) {
            bagItemIds[i] = -1;
            bagStackCounts[i] = 0;
            bagFlags[i] = 0;
        }
        for (int i = 0; i < oldIds.length; i++) {
            bagItemIds[i] = oldIds[i];
            bagStackCounts[i] = oldCounts[i];
            bagFlags[i] = oldFlags[i];
        }
    }

    public void setAuto(boolean on) {
        GameCanvas.this.attackLocked = on;
        if (on) {
            GameCanvas.this.loadGnSprite();
            GameCanvas.this.autoAttack = false;
            GameCanvas.player.controlState = 1;
            GameCanvas.player.action = (byte) 4;
            GameCanvas.player.autoFlag = 1;
            return;
        }
        GameCanvas.this.reloadPlayerSprite();
        GameCanvas.player.action = GameCanvas.player.defaultAction;
    }

    public static Player createSprite(int spriteIdFlag, int dir, int lootArg,
            int lockArg, int tileX, int tileY) {
        // The counter is raised before construction, so each sprite gets the next event id.
        lastSpriteId++;
        Player pi = new Player(spriteIdFlag, lastSpriteId, 0);
        int baseSpriteId = spriteIdFlag;

        switch (baseSpriteId) {
        case 39:
            pi.animIndex = 2;
            break;
        case 52:
            pi.animIndex = 0;
            break;
        case 140:
            pi.animIndex = 4;
            break;
        }

        pi.setAnim(0);
        // The position is tile-aligned, e.g. tileX 3 with tileWidth 16 gives pixelX 48.
        pi.pixelX = tileX * tileWidth;
        pi.pixelY = tileY * tileHeight;
        pi.tileX = tileX;
        pi.tileY = tileY;
        pi.flagId = (byte) dir;
        pi.lootId = (short) lootArg;
        pi.lockType = (byte) lockArg;

        // Sprites 39, 52 and 140 switch to their alternate animation index when isFlagSet(dir)
        // returns 0.
        if (isFlagSet(dir) == 0) {
            switch (pi.spriteId) {
            case 39:
                pi.animIndex = 3;
                break;
            case 52:
                pi.animIndex = 1;
                break;
            case 140:
                pi.animIndex = 5;
                break;
            }
        }

        sprites.addElement(pi);
        return pi;
    }
    /**
     * speed must be nonzero because both steps divide by it. For a 320-pixel-high screen the bands
     * are 60 and 85 pixels. With speed 10 the steps are 6 and 8 per tick, since integer division
     * drops the remainder. wipeTick is not reset here, so each wipe continues from wherever the
     * last one stopped.
     */
    public void startWipe(byte direction, int color, int speed) {
        wipeDirection = direction;
        wipeColor = color;
        wipeSteps = speed;
        heightTop = screenHeight * 60 / 320;
        panelX = screenHeight * 85 / 320;
        stepTop = heightTop / wipeSteps;
        stepBottom = panelX / wipeSteps;
    }
    /**
     * Direction 1 slides the two bands in and holds them at wipeSteps. Direction 2 slides them
     * out. The top band starts wholly above the screen (y = -heightTop at tick 0). The bottom band
     * starts just below the bottom edge.
     */
    public void drawWipe(Graphics g) {
        switch (wipeDirection) {
        case 1:
            g.setColor(wipeColor);
            wipeTick++;
            if (wipeTick >= wipeSteps) {
                wipeTick = wipeSteps;
            }
            g.fillRect(0, wipeTick * stepTop - heightTop, screenWidth, heightTop);
            g.fillRect(0, screenHeight - wipeTick * stepBottom, screenWidth, panelX);
            return;
        case 2:
            g.setColor(wipeColor);
            wipeTick--;
            if (wipeTick <= 0) {
                wipeTick = 0;
                // Clearing wipeDirection ends the wipe, so later calls draw nothing.
                wipeDirection = 0;
            }
            g.fillRect(0, wipeTick * stepTop - heightTop, screenWidth, heightTop);
            g.fillRect(0, screenHeight - wipeTick * stepBottom, screenWidth, panelX);
            return;
        default:
            return;
        }
    }

    // ========================================================================
    // 精灵 (NPC) 管理 — spawnSprite / spawnFromSprite / addSprite
    // ========================================================================

    /**
     * 在指定格子坐标创建并注册一个精灵对象。
     *
     * @param baseSpriteId  基础精灵 ID, 用于按 ID 查找/删除
     * @param subIndex      子 ID, 决定动画种类
     * @param logicX        格子 X 坐标, 像素 X = logicX * tileWidth + offsetX
     * @param logicY        格子 Y 坐标, 像素 Y = logicY * tileHeight + offsetY
     * @param refIndex      传给精灵构造的引用索引
     * @param walkMode      移动模式
     * @param animFrame     初始动画帧
     * @param offsetX       像素 X 偏移
     * @param offsetY       像素 Y 偏移
     * @return 新创建的精灵对象
     */
    public static Player spawnSprite(int baseSpriteId, int subIndex, int logicX, int logicY, int refIndex,
            int walkMode, int animFrame, int offsetX, int offsetY) {
        lastSpriteId++;
        Player n = new Player(baseSpriteId, lastSpriteId, refIndex);
        // animIndex is zero-based while setAnim takes subIndex as given, e.g. subIndex 1 gives
        // animIndex 0.
        n.animIndex = (byte) (subIndex - 1);
        n.setAnim(subIndex);
        // For example, logicX 5 with tileWidth 16 and offsetX 4 gives pixelX 84. The home position
        // is recorded as this same spawn point.
        n.pixelX = logicX * tileWidth + offsetX;
        n.pixelY = logicY * tileHeight + offsetY;
        n.homeX = n.pixelX;
        n.homeY = n.pixelY;
        n.tileX = logicX;
        n.tileY = logicY;
        n.walkMode = (byte) walkMode;
        n.animFrame = (byte) animFrame;
        sprites.addElement(n);
        return n;
    }
    /**
     * 以已有精灵的位置为基准生成新精灵。
     * 先在 sprites 向量中查找匹配的源精灵, 再用其位置偏移 (offX, offY) 调用 spawnSprite。
     *
     * @param baseSpriteId   新精灵的基础 ID
     * @param srcMatchId     用于搜索源精灵的 ID (匹配方式由 refIndex 决定)
     * @param offX           X 偏移: 新 logicX = src.pixelX / tileWidth + offX
     * @param offY           Y 偏移: 新 logicY = src.pixelY / tileHeight + offY
     * @param subIndex       子 ID
     * @param refIndex       大于 0 时按 instanceId 搜索, 否则按 spriteId 搜索
     * @param walkMode       移动模式
     * @param animFrame      初始动画帧
     */
    public static void spawnFromSprite(int baseSpriteId, int srcMatchId, int offX, int offY, int subIndex,
            int refIndex, int walkMode, int animFrame) {
        int logicX;
        int logicY;
        Player source = null;
        // The first matching sprite is used. One must be present, because source is read without a
        // check.
        for (int i = 0; i < sprites.size(); i++) {
            Player s = (Player) sprites.elementAt(i);
            if (refIndex > 0) {
                if (s.instanceId == srcMatchId) {
                    source = s;
                    break;
                }
            } else if (s.spriteId == srcMatchId) {
                source = s;
                break;
            }
        }
        int srcPixX = source.pixelX;
        int srcPixY = source.pixelY;
        logicX = source.pixelX / tileWidth + offX;
        logicY = source.pixelY / tileHeight + offY;
        // The source's position within its tile is passed as the offset, so the new sprite keeps
        // the same alignment. For example, pixelX 37 with tileWidth 16 and offX 2 gives logicX 4
        // and offset 5, i.e. pixelX 69, exactly 32 to the right.
        spawnSprite(baseSpriteId, subIndex, logicX, logicY, refIndex, walkMode, animFrame, srcPixX % tileWidth, srcPixY % tileHeight);
    }
    /**
     * 按像素坐标直接创建一个新精灵并添加到 sprites 中。
     *
     * @param spriteId   精灵模板 ID
     * @param subIndex   子 ID
     * @param px         像素 X 坐标
     * @param py         像素 Y 坐标
     * @param walkMode   移动模式
     * @param animFrame  初始动画帧
     * @param walkSpeed  移动速度
     * @param scriptId   交互脚本 ID
     * @return 新创建的精灵对象
     */
    public static Player addSprite(int spriteId, int subIndex, int px, int py, int walkMode, int animFrame,
            int walkSpeed, int scriptId) {
        // px and py are pixel coordinates here, not tile indices.
        lastSpriteId++;
        Player n = new Player(spriteId, lastSpriteId, 0);
        n.animIndex = (byte) (subIndex - 1);
        n.setAnim(subIndex);
        n.pixelX = px;
        n.homeX = n.pixelX;
        n.pixelY = py;
        n.homeY = n.pixelY;
        n.tileX = px / tileWidth;
        n.tileY = py / tileHeight;
        n.walkMode = (byte) walkMode;
        n.walkSpeed = walkSpeed;
        n.animFrame = (byte) animFrame;
        n.scriptId = (short) scriptId;
        sprites.addElement(n);
        return n;
    }

    // ========================================================================
    // addItem / removeItem — 添加/移除物品
    // ========================================================================

    /**
     * 添加物品, 已有同种物品且未到堆叠上限时叠加到原格子。
     * gs 变量大于 0 时首次获得 163 号物品会弹出提示。
     *
     * @param itemId  物品 ID
     * @param subType 添加的数量
     * @param price   价格
     * @param bagFlag 背包标记 (-1 = 按道具默认值)
     * @return 放入的背包格, 背包已满时为 -1
     */
    public int addItem(short itemId, int subType, int price, int bagFlag) {
        if (itemId < 0 || itemId > itemTypes.length) {
            return 0;
        }
        // The potion notice is shown at most once, guarded by potionNoticeShown, and only while the gs
        // variable is positive.
        if (!potionNoticeShown && itemId == 163 && getVariable("gs") > 0) {
            potionNoticeShown = true;
            addMessage("恭喜你获得了无敌药水，使用时将获得20秒无敌", 1000, false);
            addMessage("你可以把它设置在快捷键里", 1000, false);
        }
        int maxStack;
        boolean original;
        int i, j;
        maxStack = itemTypes[itemId].maxStack;
        // This returns -1 when no slot is empty and no stack of this id has room left.
        i = -1;
        for (j = 0; j < bagItemIds.length; j++) {
            if (bagItemIds[j] == -1 || bagItemIds[j] == itemId && bagStackCounts[j] < maxStack) {
                i = j;
                break;
            }
        }
        if (i < 0) {
            addMessage("大侠，你的背包满啦~整理一下行囊吧，免得错过好东西~", 10, true);
            return i;
        }
        original = false;
        // The first slot that already holds this id wins.
        for (j = 0; j < bagItemIds.length; j++) {
            // 找到这个id的物品
            if (itemId == bagItemIds[j]) {
                original = true;
                i = j;
                break;
            }
        }
        if (original) {
            // 如果有相同id的，判断是否超出最大堆叠数
            if (bagStackCounts[i] < maxStack) {
                bagStackCounts[i] += (byte) subType;
            } else {
                // When that stack is full, an empty slot is picked first, its stale count cleared.
                // The second loop then overrides it with any later stack of the same id that
                // still has room.
                for (j = 0; j < bagItemIds.length; j++) {
                    if (bagItemIds[j] == -1) {
                        bagStackCounts[j] = 0;
                        i = j;
                        break;
                    }
                }
                for (j = 0; j < bagItemIds.length; j++) {
                    if (itemId == bagItemIds[j] && bagStackCounts[j] < maxStack) {
                        i = j;
                        break;
                    }
                }

                if (bagStackCounts[i] < maxStack) {
                    bagStackCounts[i] += (byte) subType;
                    bagItemIds[i] = itemId;
                    // -1 takes the item's defaultFlag and 0 or 1 are stored as given. Any other
                    // value leaves the slot's flag unchanged.
                    switch (bagFlag) {
                    case -1:
                        bagFlags[i] = itemTypes[itemId].defaultFlag;
                        break;
                    case 0:
                        bagFlags[i] = 0;
                        break;
                    case 1:
                        bagFlags[i] = 1;
                        break;
                    }
                }
            }
        } else {
            // An empty slot is guaranteed here by the check above.
            i = -1;
            for (j = 0; j < bagItemIds.length; j++) {
                if (bagItemIds[j] == -1) {
                    i = j;
                    break;
                }
            }
            bagStackCounts[i] = (byte) subType;
            bagItemIds[i] = itemId;
            switch (bagFlag) {
            case -1:
                bagFlags[i] = itemTypes[itemId].defaultFlag;
                break;
            case 0:
                bagFlags[i] = 0;
                break;
            case 1:
                bagFlags[i] = 1;
                break;
            }
        }
        return i;
    }

    public void tryUseSlot(byte slotIdx) {
        byte itemId = itemTypes[slotIdx].slotType;
        byte agile = itemTypes[slotIdx].requiredLevel;
        int slotId = findFreeSlot(itemId);
        // Nothing happens when the player's level is below the item's requiredLevel.
        if (itemSlots[itemId] != -1 || player.level < agile)
            return;
        itemSlots[slotId] = slotIdx;
        itemSlotFlags[slotId] = 0;
        applyItemEffect(slotIdx, 1, 0, (byte) 0);
    }

    /**
     * 删除精灵, 可同时清理该精灵对应的图片/角色缓存。
     *
     * @param targetId 目标ID
     * @param mode    匹配模式:
     *                0 = 按编号 (indexOf) 删除单个, 同时重置 contactActorId
     *                1 = 按 instanceId 删除所有匹配
     *                2 = 按 spriteId 反复遍历删除所有匹配
     * @param flush   大于 0 时删除后清理名称缓存
     */
    public void removeSprites(int targetId, int mode, int flush) {
        if (targetId < 0 || sprites == null || sprites.size() == 0) {
            return;
        }
        String removedImageName = "";
        String removedRoleName = "";
        Player n;
        switch (mode) {
        case 0:
            // The selection is cleared before removal, because list indices shift afterwards. Ids
            // above lastSpriteId were never issued and are ignored.
            contactActorId = -1;
            if (targetId <= lastSpriteId) {
                int i = indexOf(targetId);
                n = (Player) sprites.elementAt(i);
                removedImageName = n.imageNames[0];
                removedRoleName = n.roleName;
                sprites.removeElementAt(i);
            }
            break;
        case 1:
            for (int j = 0; j < sprites.size(); j++) {
                n = (Player) sprites.elementAt(j);
                if (n.instanceId == targetId) {
                    removedImageName = n.imageNames[0];
                    removedRoleName = n.roleName;
                    sprites.removeElementAt(j--);
                }
            }
            break;
        case 2:
            // removeElementAt shifts later elements down, so one inner pass can skip a neighbour
            // that also matches. Repeating the pass size() times catches those.
            for (int k = 0; k < sprites.size(); k++) {
                for (int j = 0; j < sprites.size(); j++) {
                    n = (Player) sprites.elementAt(j);
                    if (n.spriteId == targetId) {
                        removedImageName = n.imageNames[0];
                        removedRoleName = n.roleName;
                        sprites.removeElementAt(j);
                    }
                }
            }
            break;
        }
        // Only the names of the last sprite removed are passed on for cache cleanup.
        if (flush > 0) {
            clearNames(removedImageName, removedRoleName);
        }
    }
    public void clearNames(String imageName, String spriteName) {
        if (imageName != null) {
            // The image cache drops only the first matching key. The role cache below drops every
            // match.
            for (int j = 0; j < cachedImageKeys.length; j++) {
                if (cachedImageKeys[j] != null && cachedImageKeys[j].equals(imageName)) {
                    cachedImageKeys[j] = null;
                    cachedImages[j] = null;
                    break;
                }
            }
        }
        if (spriteName != null) {
            for (int j = 0; j < roleKeys.length; j++) {
                if (roleKeys[j] != null && roleKeys[j].equals(spriteName)) {
                    roleKeys[j] = null;
                    monsterTemplates[j] = null;
                }
            }
        }
    }

    private void startScene(int sceneType, int savepoint) {
        pendingRefresh = true;
        priceMode = sceneType;
        shopIndex = savepoint;
        switch (priceMode) {
        case 0:
        case 1:
            if (priceMode == 0) {
                // Shop slots are padded to a multiple of 4 with at least 24 entries. For example,
                // 10 items give 10/4+1 = 3 rows, raised to 6, so 24 slots, and indices 10 to 23
                // are set to -1.
                int div = equipTemplates[shopIndex].itemIds.length;
                int sz = div / 4 + 1;
                if (sz < 6) {
                    sz = 6;
                }
                shopItemIds = new short[sz * 4];
                byte[] emptyFlags = new byte[shopItemIds.length];
                priceRate = equipTemplates[shopIndex].priceRate;
                priceMode = 0;
                for (int i = 0; i < shopItemIds.length; i++) {
                    if (i > div - 1) {
                        shopItemIds[i] = -1;
                        emptyFlags[i] = 1;
                        continue;
                    }
                    shopItemIds[i] = equipTemplates[shopIndex].itemIds[i];
                }
                // The shop list replaces itemIds, so the effect preview below reads shop items.
                itemIds = shopItemIds;
                shopList = createItemGrid((short) 1);
            } else {
                shopList = createItemGrid((short) 5);
            }
            // The panel is placed for a 240x320 reference screen and shifted by half the
            // difference. For example, a width of 176 gives x = 165 - 32 = 133.
            shopScrollBar = new MenuLayout(
                165 - (240 - screenWidth) / 2,
                102 - (320 - getHeight()) / 2, 4, 110, shopList);
            shopList.setLayout(shopScrollBar);
            shopScrollBar.setBorderColor(43761);
            shopScrollBar.setFillColor(16564);
            shopScrollBar.setTextColor(16711680);
            shopScrollBar.setBackground(scrollHandleImage);
            loadMenuImage();
            screenState = 106;
            shopList.setActive(false);
            // Mode 0 previews the selected shop item. Otherwise the selected bag slot is previewed
            // together with its flag.
            if (priceMode == 0) {
                showItemTooltip(itemIds[shopList.getSelected()], (byte) 1, 0, 0);
            } else {
                showItemTooltip(bagItemIds[shopList.getSelected()], bagFlags[shopList.getSelected()], 0, 0);
            }
            break;
        case 2:
            String[] options = { "购买", "取消" };
            actionMenu = new Menu(null, options, 0, 0,
                options.length, 1, 0, 0, 0);
            actionMenu.init();
            loadMenuImage();
            screenState = 107;
            break;
        }
    }
    public void loadMenuImage() {
        // The image is loaded lazily once. releaseMenuImage clears it so the next call reloads it.
        if (moneyIcon == null) {
            moneyIcon = resourceLoader.loadImage("/mn.png");
        }
    }
    public void releaseMenuImage() {
        moneyIcon = null;
    }
    public void idleHook(int value) {}

    public void addGold(int amount) {
        player.money += amount;
    }
    public void setIconSlot(int index, int itemIdx) {
        Player.hotkeys[index] = (short) itemIdx;
    }
    public void restoreStats() {
        player.hp = player.maxHp;
        player.mp = player.maxMp;
    }
    public void addCoins(int amount) {
        Player.coins += amount;
    }
    public void spendCoins(int amount) {
        Player.coins -= amount;
    }
    public void startCountdown(int secs) {
        countdownActive = true;
        countdownTimer = secs;
        gameState = GAME_STATE_SCRIPT_WAIT;
    }
    public void applySpriteState(int targetId, int motionType, int motionValue,
            int motionDuration, int byIndex) {
        // byIndex > 0 matches on instanceId, otherwise on spriteId. Every match is updated, not
        // only the first.
        for (int i = 0; i < sprites.size(); i++) {
            Player n = (Player) sprites.elementAt(i);
            if (byIndex > 0) {
                if (n.instanceId == targetId) {
                    setSpriteState(n, motionType, motionValue, motionDuration);
                }
            } else if (n.spriteId == targetId) {
                setSpriteState(n, motionType, motionValue, motionDuration);
            }
        }
    }
    public void setSpriteState(Player n, int moveType, int moveValue, int dur) {
        // The restart is requested only when the sprite is at step 0, so a sprite already mid-move
        // keeps going.
        if (n.moveStep == 0) {
            n.moveRestart = true;
        }
        n.moving = true;
        n.moveDuration = dur;
        n.moveType = (byte) moveType;
        n.moveValue = (byte) moveValue;
    }
    public void updateSprites(int type, int value, int loopCount, int byInstanceId,
            int ignoredArg1, int ignoredArg2, int ignoredArg3) {
        // loopCount is made zero-based once, before the loop, so every matched sprite gets the same
        // value.
        loopCount--;
        for (int i = 0; i < sprites.size(); i++) {
            Player ni = (Player) sprites.elementAt(i);
            // byInstanceId <= 0 matches on spriteId, otherwise on instanceId.
            if (byInstanceId <= 0) {
                if (ni.spriteId == type) {
                    ni.runAction(value, loopCount, ignoredArg1, ignoredArg2, ignoredArg3);
                }
            } else if (ni.instanceId == type) {
                ni.runAction(value, loopCount, ignoredArg1, ignoredArg2, ignoredArg3);
            }
        }
    }

    public void saveStats() {
        setStat("boxs",getVariable("s"));
        // Tile coordinates come from integer division of the pixel position.
        setStat("boxx", player.pixelX / tileWidth);
        setStat("boxy", player.pixelY / tileHeight);
    }
    public void setEnemyAlert(boolean enable, String warningText) {
        int count =0;
        for (int i = 0; i < sprites.size(); i++) {
            Player n = (Player) sprites.elementAt(i);
            // Only sprites of faction 1 with a nonzero spriteId are counted as enemies.
            if (n.faction == 1 && n.spriteId != 0) {
                count++;
            }
        }
        // The count is stored on every call, even when the alert is disabled.
        setStat("haveenemy",count);
        enemyAlert = enable;
        alertText = warningText;
        // The script jump happens only when the alert is enabled, no enemies remain and a script
        // name is given.
        if (enemyAlert && count == 0 && alertText != null) {
            count = 0;
            jumpToScript(warningText);
            return;
        }
    }
    public void setLocked(boolean value) {
        locked = value;
    }
    public void removeItem(short srcId, int count) {
        if (srcId < 0 || srcId > GameCanvas.itemTypes.length) {
            return;
        }
        // Only the first slot holding the id is touched. A stackable item is reduced only when
        // enough are held, and its slot frees at zero or below. A non-stackable item frees the
        // whole slot whatever count is. The stale count is later overwritten by addItem.
        for (int i = 0; i < bagItemIds.length; i++) {
            if (srcId == bagItemIds[i]) {
                if (itemTypes[srcId].maxStack > 1) {
                    if (bagStackCounts[i] >= count) {
                        bagStackCounts[i] -= count;
                    }
                    if (bagStackCounts[i] <= 0) {
                        bagItemIds[i] = -1;
                    }
                } else {
                    bagItemIds[i] = -1;
                }
                break;
            }
        }
    }
    public void resetPlayer(boolean reborn) {
        // Rebirth sets fixed stats and returns early, skipping the money, flag and item reset
        // below. Each saved skill is set to maxLevel - 1, and the first four become hotkeys.
        if (reborn) {
            player.baseMaxHp = player.hp = player.maxHp = 9999;
            player.baseMaxMp = player.mp = player.maxMp = 80;
            Player.money = 10000;
            player.attackCap = player.baseAttack = player.attack = 750;
            player.baseDefense = player.defense = 500;
            player.agility = 300;
            player.baseAgility = 300;
            player.money = 0;
            player.level = 50;
            for (int i = 0; i < playerSkillIds.length; i++) {
                player.skillLevels[playerSkillIds[i]] = (byte) (skillTypes[playerSkillIds[i]].maxLevel - 1);
                if (i < 4) {
                    Player.hotkeys[i] = playerSkillIds[i];
                }
            }
            return;
        }
        resetPlayerStats();
        // Money is capped at 10000 per bonus, e.g. bonusCount 2 allows at most 20000. No bonus
        // clears it.
        int keeps = bonusCount;
        if (keeps > 0) {
            if (Player.money > keeps * 10000) {
                Player.money = keeps * 10000;
            }
        } else {
            Player.money = 0;
        }
        for (int i = 0; i < playerSkillIds.length; i++) {
            // -1 marks each saved skill as unlearned and clears the first four hotkeys.
            player.skillLevels[playerSkillIds[i]] = -1;
            if (i < 4) {
                Player.hotkeys[i] = -1;
            }
        }
        if (flags[7] == (byte) 1) {
            setFlagValue(0, 1, 0);
            setFlagValue(0, 2, 0);
            setFlagValue(0, 3, 0);
            setFlagValue(0, 4, 0);
        }
        if (flags[8] == (byte) 1) {
            setFlagValue(0, 20, 0);
        }
        // Equipment slots are cleared before the four starter items are added and passed to
        // unequipSlot.
        for (int i = 0; i < itemSlots.length; i++) {
            itemSlots[i] = -1;
        }
        this.addItem((short) 24, 0, 0, -1);
        this.addItem((short) 53, 0, 0, -1);
        this.addItem((short) 82, 0, 0, -1);
        this.addItem((short) 111, 0, 0, -1);
        unequipSlot(findItemSlot(24));
        unequipSlot(findItemSlot(53));
        unequipSlot(findItemSlot(82));
        unequipSlot(findItemSlot(111));
    }

    private void showHint(String text) {
        messageText = text;
        frameTick = 0;
        // A new tip is chosen only when entering state 13, so repeated calls keep the tip already
        // shown. Lines wrap 30 pixels narrower than the screen.
        if (screenState != 13) {
            hintIndex = ImageUtil.randomInt(0, StringTable.hints.length);
            tipLines = null;
            tipLines = wrapTextFixed(StringTable.hints[hintIndex], screenWidth - 30, '\n');
        }
        screenState = (byte) 13;
        inputBlocked = true;
        wipeDirection = 0;
        finished = true;
        running = false;
        resetPendingEvents(true);
    }
	int[] intValues;
	int savedState;
	public static SceneObject[] sceneObjects;
	int startPhase=-1;
	static int markerX;
	static int markerY;
	static int scriptCounter;
	static int sceneKeyBlockTicks;
	int listSize;
	Graphics bufferGraphics;
	// Restores the saved position if one is pending and puts the game back on the map screen
	public void resumeGame(){if(isLoaded){isLoaded=false;cameraX=savedCameraX;cameraY=savedCameraY;player.tileX=savedTileX;player.tileY=savedTileY;player.posX=savedPosX;player.posY=savedPosY;player.direction=savedDirection;}if(player.hp<0){player.hp=0;}cursorPos=0;screenState=11;if(isLoading){isLoading=false;initMapView(getVariable("boxx"),getVariable("boxy"));}running=true;inputBlocked=false;choiceIndex=0;autoAttack=false;if(player.hp<=0){player.hp=50;player.location=player.respawnLocation;dead=false;}fadeOut=false;phase=2;}
	/**
	 * The loop ends only when gameState reaches 5, for example through opcode 59 or a script jump.
	 */
	public void initVariables(){loading=true;scriptVariables=new Vector();scriptLines=new Vector();dropObjects=new Vector();loadScriptFile(currentPak,"/var.s");gameState=3;while(gameState!=5){updateScript();}loading=false;}
	private void addScriptLine(String line){scriptLines.addElement(line);}
	private boolean loadScriptFile(ResourceLoader loader, String path){
		ResourceLoader source = currentPak;
		// A path such as "/12.s" yields scene 12 and musicName "/12.s". The path must contain a
		// '.' after its first character, or substring throws.
		int sceneNum=parseIntOrZero(path.substring(1,path.indexOf(".")));
		if(sceneNum>=0){musicName="/" + sceneNum + ".s";}
		scriptBlockSize=0;
		if(path==null){return false;}
		// The lookup tries currentPak first and falls back to resourceLoader. If neither holds the
		// path, the method returns false and leaves gameState and scriptLines unchanged.
		if(source.indexOf(path)<0){source=resourceLoader;if(source.indexOf(path)<0){return false;}}
		// gameState stays 4 while the file is being split, and is set to 3 only after a successful
		// load.
		gameState=GAME_STATE_SCRIPT_WAIT;
		currentScript=path;
		// A trailing '\r' is appended so the last line is also terminated and collected by the
		// loop below.
		String text=source.getText(path) + '\r';
		// When saveMode is nonzero, the stored "/start.s" resource replaces the packaged text,
		// minus its first three bytes.
		if(path.equals("/start.s") && saveMode!=0){
			byte[] data=readResource("/start.s", "");
			if(data!=null){
				String line=new String(data,3,data.length-3);
				text=line + '\r';
			}
		}
		int lineStart=0;
		// Loading always restarts execution at the first line.
		scriptLineIndex=0;
		scriptLines.removeAllElements();
		for(int pos=0;pos<text.length();pos=pos+1){
			if(text.charAt(pos)=='\r'){
				// lineStart is left on the '\r' itself, and trim() strips it along with any '\n',
				// so both CR and CRLF files split cleanly.
				String line=new String(text.substring(lineStart,pos).trim());
				lineStart=pos;
				// Blank lines are dropped, so executeCommand never receives an empty string.
				if(line.trim().length()>0){scriptLines.addElement(line);}
			}
		}
		measureScriptBlock();
		gameState=3;
		return true;
	}
	// Counts the lines from the opcode 72 line to the opcode 73 line
	public void measureScriptBlock(){
		int first=0;
		int last=0;
		for(int pos=0;pos<scriptLines.size();pos=pos+1){
			// Every kept line needs at least three characters, or substring throws. The text "024"
			// parses to 24 and becomes opcode 72.
			int code=parseIntOrZero(((String)scriptLines.elementAt(pos)).substring(0,3));
			code=code+48;
			if(code==72){first=pos;}
			if(code==73){last=pos;}
		}
		// If the 72 line is at index 4 and the 73 line at index 9, the result is 6. If neither
		// line exists, the result is 1.
		scriptBlockSize=last-first+1;
	}
	/**
	 * gameState is set to 5 first, and a successful load moves it on to 3. A missing script leaves
	 * it at 5. scriptLineIndex is set to -1 after the load has reset it to 0.
	 */
	public void jumpToScript(String script){scenePakPath=enteredScenePak;gameState=5;loadScriptFile(currentPak,script);scriptLineIndex=-1;}
	public void jumpToChapter(int chapter){isLoading=true;jumpToScript("/" + chapter + ".s");}
	// Runs one script line: a three-digit opcode followed by its arguments; lines ending in ':' are labels
	public final boolean executeCommand(String command){
		// Label lines end in ':' and do nothing when reached.
		if(command.charAt(command.length()-1)==':'){return true;}
		// commandCounter is cleared before every executed command.
		Player.commandCounter=0;
		ItemSlot slot=new ItemSlot();
		int code=parseIntOrZero(command.substring(0,3));
		code=code+48;
		switch(code){
			case 48:initMapView(parseIntArg(command,1),parseIntArg(command,2));break;
			case 49:{
				speakerNameOverride=null;
				String name=getCsvField(command,1);
				int id=parseIntOrZero(name);
				// When the first field reads as -1, the raw field text is kept in speakerNameOverride
				// and id 10 is shown instead.
				if(id==-1){speakerNameOverride=name;id=10;}
				showMessage(id,getCsvField(command,2),parseIntArg(command,3),parseIntArg(command,4));
				comboTicks=0;
				break;
			}
			case 50:hideDialog();break;
			case 51:{loadMap(getCsvField(command,1));break;}
			case 52:{
				int duration=parseIntArg(command,2);
				// A missing or nonpositive duration defaults to 1000.
				if(duration<=0){duration=1000;}
				addMessage(getCsvField(command,1),duration,parseBooleanArg(command,3));
				break;
			}
			case 53:addCoins(parseIntArg(command,1));break;
			case 54:jumpToScript(getCsvField(command,1));break;
			case 55:{
				String name=getCsvField(command,1);
				int value=parseIntArg(command,2);
				slot.name=name;slot.value=value;
				// Opcode 55 declares a variable by adding a new slot each time, so repeated names
				// produce repeated entries.
				scriptVariables.addElement(slot);
				break;
			}
			case 56:{
				// The variable must already have been added by opcode 55, or elementAt fails on
				// the index.
				ItemSlot existing=(ItemSlot)scriptVariables.elementAt(findVariableIndex(getCsvField(command,1)));
				// setStat sets it (adds to e9, mirrors gs into storyStage).
				setStat(existing.name,parseIntArg(command,2));
				// Variable "s" is mirrored into stageVarMirror. Opcode 73 later reads it as
				// currentStage.
				if(existing.name.equals("s")){stageVarMirror=existing.value;}
				break;
			}
			case 57:if(!evaluateCondition(getCsvField(command,1))){
				// On a false condition, execution skips forward to the line that reads exactly
				// "049", or to the end of the script.
				for(int line=scriptLineIndex;line<scriptLines.size()&&((String)scriptLines.elementAt(line)).compareTo("049")!=0;line=line+1){scriptLineIndex++;}
			}break;
			case 58:requestExit(parseBooleanArg(command,1));break;
			// Moving scriptLineIndex past the last line ends the current script.
			case 59:scriptLineIndex=scriptLines.size();break;
			case 60:{
				spawnSprite(parseIntArg(command,1),parseDirection(getCsvField(command,2).toLowerCase()),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5),parseIntArg(command,6),
					parseIntArg(command,7),parseIntArg(command,8),parseIntArg(command,9));
				break;
			}
			case 61:startCountdown(parseIntArg(command,1));break;
			case 62:player.setDirection(parseDirection(getCsvField(command,1).toLowerCase()));break;
			case 63:updateSprites(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5),parseIntArg(command,6),parseIntArg(command,7));break;
			case 64:removeSprites(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3));break;
			case 65:resetPlayer(parseBooleanArg(command,1));break;
			case 66:startEvent(parseIntArg(command,1),parseDirection(getCsvField(command,2).toLowerCase()),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5),parseIntArg(command,6));break;
			case 67:getActorById(parseIntArg(command,1)).hidden=parseBooleanArg(command,2);break;
			// The event faces opposite to the given direction.
			case 70:lastDirectionKey=0;startEvent(0,oppositeDirection(parseDirection(getCsvField(command,1).toLowerCase())),parseIntArg(command,2),6,0,1);break;
			case 71:startScene(parseIntArg(command,1),parseIntArg(command,2));break;
			case 72:showHint(getCsvField(command,1));break;
			case 73:
				// resumeGame runs before the scene loads, so the restored camera and position
				// apply to the new scene. The background and dialog images are released before
				// updateMusic and beginScene.
				sceneKeyBlockTicks=5;alertShown=true;
				resumeGame();
				loadingMarkerImage=null;gameLogoImage=null;
				currentStage=getVariable("s");
				updateMusic();
				if(player!=null){player.actionTimer=0;player.actionStep=0;}
				beginScene();
				break;
			case 76:keepOnlyFirstSprite();break;
			case 77:enterScene(getCsvField(command,1));break;
			case 78:openWebPage((byte)parseIntArg(command,1));break;
			case 79:{addItem((short)parseIntArg(command,1),parseIntArg(command,2),0,-1);break;}
			case 81:levelUp(player);break;
			case 83:openShop(parseIntArg(command,1));break;
			case 84:startQuake(parseIntArg(command,1),parseIntArg(command,2));break;
			case 85:saveSlot(parseIntArg(command,1));break;
			case 86:restoreHp(player.maxHp);restoreMp(player.maxMp);break;
			case 87:keepOnlyFirstSprite();break;
			case 88:applySpriteState(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5));break;
			case 93:levelUp(player);break;
			case 102:finished=false;break;
			case 103:
				// startPhase goes from 0 to 1. Any other value, including the initial -1, enters
				// startCommand, runs startScript and moves to 3.
				if(startPhase==0){jumpToScript("/start.s");startPhase=1;}
				else{enterScene(startCommand);jumpToScript(startScript);startPhase=3;}
				break;
			case 109:setMapView(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3));break;
			case 110:centerOnHero();break;
			case 111:showConfirmDialog(getCsvField(command,1),getCsvField(command,2),getCsvField(command,3),parseIntArg(command,4));break;
			case 112:addGold(parseIntArg(command,1));break;
			case 113:restoreStats();break;
			case 114:addCoins(parseIntArg(command,1));break;
			case 115:
				pendingMessage=getCsvField(command,1);
				bagFullText=getCsvField(command,2);
				// The text is wrapped to the screen width minus three character widths.
				// screenState is saved so that state 65 can return to it.
				dialogBodyLines=wrapText(bagFullText,screenWidth-charWidth*3);
				previousState=screenState;
				screenState=65;
				setGameState(GAME_STATE_SCRIPT_WAIT);
				break;
			case 117:idleHook(parseIntArg(command,1));break;
			case 118:inputBlocked=parseBooleanArg(command,1);break;
			case 119:tryUseSlot((byte)parseIntArg(command,1));break;
			case 121:resetPendingEvents(parseBooleanArg(command,1));break;
			case 122:{giveMoney(parseIntArg(command,1));break;}
			case 123:spendCoins(parseIntArg(command,1));break;
			case 125:expandBag(parseIntArg(command,1));break;
			case 128:addStatsByType(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4));break;
			case 129:{createSprite(parseIntArg(command,1),parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5));break;}
			case 130:paused=parseBooleanArg(command,1);break;
			case 131:setTransition(parseBooleanArg(command,1),parseIntArg(command,2));break;
			case 132:setSpritesFlag(parseIntArg(command,1),parseBooleanArg(command,2),parseIntArg(command,3));break;
			case 134:setStat("rnd",ImageUtil.randomInt(parseIntArg(command,1),parseIntArg(command,2)));break;
			case 135:extraScriptLines=parseIntArg(command,1);break;
			case 136:applySpritesGroup(parseIntArg(command,1),parseDirection(getCsvField(command,2)),parseIntArg(command,3),parseIntArg(command,4),parseIntArg(command,5));break;
			case 137:setActorFrame(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3));break;
			// With a second argument of 0, the first field is opened as a URL. Otherwise page 0 is
			// opened, as with opcode 78.
			case 138:if(parseIntArg(command,2)==0){Tradition.INSTANCE.gotoURL(getCsvField(command, 1));}else{openWebPage((byte)0);}break;
			case 139:setActorTransparent(parseIntArg(command,1),parseBooleanArg(command,2),parseIntArg(command,3));break;
			case 140:resetPlayerStats();break;
			case 141:
				playMusic(getCsvField(command,1));break;
			case 143:showTextBox(getCsvField(command,1),getCsvField(command,2),parseIntArg(command,3),parseIntArg(command,4));break;
			case 144:clearTextBox();break;
			case 145:setActorState(parseIntArg(command,1),parseIntArg(command,2));break;
			case 146:selectEntry(parseIntArg(command,1));break;
			case 147:setFlagValue(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3));break;
			case 148:setAuto(parseBooleanArg(command,1));break;
			case 149:updateItemCount();break;
			case 150:handleMove(parseIntArg(command,1),parseIntArg(command,2));break;
			case 151:loadCreditsText(getCsvField(command,1));break;
			case 152:endCredits();break;
			case 155:centerViewAt(parseIntArg(command,1),parseIntArg(command,2));break;
			case 156:setRepaintPending(parseBooleanArg(command,1));break;
			case 157:case 158:clearQuake();break;
			case 159:
				playMusic(getCsvField(command,1));break;
			case 163:jumpToChapter(getVariable("boxs"));break;
			case 164:startSpriteAction(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4));break;
			case 165:addTimedEvent(parseIntArg(command,1),parseIntArg(command,2),getCsvField(command,3),parseIntArg(command,4),0);break;
			case 166:spawnFromSprite(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4),parseDirection(getCsvField(command,5).toLowerCase()),parseIntArg(command,6),
				parseIntArg(command,7),parseIntArg(command,8));break;
			case 167:setLocked(parseBooleanArg(command,1));break;
			case 168:clearActiveObjects();break;
			case 169:setSpriteVariable(parseIntArg(command,1),getCsvField(command,2),getCsvField(command,3));break;
			case 170:setEnemyAlert(parseBooleanArg(command,1),getCsvField(command,2));break;
			case 171:notifySprites(parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3),parseIntArg(command,4));break;
			// Opcode 172 starts a two-frame fade only when no fade is already running.
			case 172:if(critFlashFrames<=0){critFlashFrames=2;}break;
			case 173:removeItem((short)parseIntArg(command,1),parseIntArg(command,2));break;
			case 174:startWipe((byte)parseIntArg(command,1),parseIntArg(command,2),parseIntArg(command,3));break;
			case 175:setIconSlot(parseIntArg(command,1),parseIntArg(command,2));break;
			case 176:selectBet(parseIntArg(command,1));break;
			case 177:setShowHud(parseBooleanArg(command,1));break;
			case 178:initCredits();break;
			case 179:setActorSpeed(parseIntArg(command,1),parseIntArg(command,2));break;
			case 180:setExpectedDigit(parseIntArg(command,1));break;
			case 181:setPotionBuffTicks(parseIntArg(command,1));break;
			case 182:clearEffect();break;
			case 183:setActorFlag(parseIntArg(command,1),parseBooleanArg(command,2));break;
			case 184:setRedBlinkFrames(parseIntArg(command,1));break;
			case 185:setEnemySkillEnabled(parseBooleanArg(command,1));break;
			default:break;
		}
		slot=null;
		return true;
	}
	public void setEnemySkillEnabled(boolean flag){enemySkillEnabled=flag;}
	// Opcode 002 closes an open dialogue box the way the last key press on it does
	public void hideDialog(){if(screenState==STATE_DIALOG){previousState=STATE_DIALOG;setGameState(3);screenState=11;}}
	// Opcode 025 blocks keys with alertShown; they come back after sceneKeyBlockTicks ticks
	public void beginScene(){alertTicks=sceneKeyBlockTicks;}
	public void setRedBlinkFrames(int frames){this.redBlinkFrames=frames;}
	/**
	 * Input is reset before switching to state 28.
	 */
	public void setExpectedDigit(int digit){setGameState(GAME_STATE_SCRIPT_WAIT);screenState=28;this.expectedDigit=digit;}
	/**
	 * Only the first sprite with a matching id is changed.
	 */
	public void setActorFlag(int id, boolean flag){for(int i=0;i<sprites.size();i=i+1){Player sprite=(Player)sprites.elementAt(i);if(sprite.id==id){sprite.active=flag;break;}}}
	public void setActorSpeed(int id, int speed){for(int i=0;i<sprites.size();i=i+1){Player sprite=(Player)sprites.elementAt(i);if(sprite.id==id){sprite.speed=speed;break;}}}
	public void updateItemCount(){if(bagItemIds!=null){setStat("e4",countItems(bagItemIds));}}
	// Counts the filled slots: every slot that does not hold -1
	public int countItems(short[] slots){return slots.length-countFreeSlots(slots);}
	/**
	 * Only group 0 is handled. A slot is written only while it still holds -1, so the first value
	 * stored stays. Index 20 also sets isLearnOpen to 1.
	 */
	public void setFlagValue(int group, int index, int value){if(group==0&&index>=0&&index<player.learnSlots.length){if(index==20){setStat("isLearnOpen",1);}if(player.learnSlots[index]==-1){player.learnSlots[index]=(byte)value;}return;}}
	/**
	 * Every sprite with a matching id is updated, not just the first.
	 */
	public void setActorState(int id, int state){for(int i=0;i<sprites.size();i=i+1){Player sprite=(Player)sprites.elementAt(i);if(sprite.id==id){sprite.state=(byte)state;}}}
	/**
	 * Current, maximum and base values are set together so that later recalculations start from
	 * level 1 figures.
	 */
	public void resetPlayerStats(){Player p1=player;Player p2=player;player.maxHp=100;p2.hp=100;p1.baseMaxHp=100;Player p3=player;Player p4=player;player.maxMp=80;p4.mp=80;p3.baseMaxMp=80;Player p5=player;player.maxMp=80;p5.mp=80;Player p6=player;Player p7=player;player.attack=42;p7.maxAttack=42;p6.baseAttack=42;Player p8=player;player.defense=18;p8.baseDefense=18;player.agility=40;player.luck=50;player.exp=0;player.level=1;}
	/**
	 * A mode of 0 or less matches sprites by id. A positive mode matches every sprite whose
	 * groupId equals id.
	 */
	public void setActorTransparent(int id, boolean transparent, int mode){for(int i=0;i<sprites.size();i=i+1){Player sprite=(Player)sprites.elementAt(i);if(mode<=0){if(sprite.id==id){sprite.transparent=transparent;}}else if(sprite.groupId==id){sprite.transparent=transparent;}}}
	public void setActorFrame(int id, int frame, int mode){for(int i=0;i<sprites.size();i=i+1){Player sprite=(Player)sprites.elementAt(i);if(mode<=0){if(sprite.id==id){sprite.frame=(byte)frame;}}else if(sprite.groupId==id){sprite.frame=(byte)frame;}}}

    static String inputName, inputText;
    static final String[] SOUND_OPTIONS = { "  \u80cc\u666f\u97f3\u4e50" };
    static final String[] TITLE_TEXT = { "\u8fdb\u5165\u6e38\u620f",
            "\u5220\u9664\u89d2\u8272" };
    
    static final String[] ITEM_MENU_OPTIONS = { "\u4f7f\u7528", "\u70ed\u952e",
    "\u67e5\u770b", "\u5356\u51fa", "\u53d6\u6d88" };
    static final String[] YES_NO_OPTIONS = { "\u5426", "\u662f" };
    
    public static boolean music;
    static Image spriteImage;
    
    public static byte BUTTON_BACK = 27;
    static Vector triggerEvents = new Vector();
    int[] parsedIntCache;
    static int currentPageIndex = 0;
    static int currentPageIndexBackup;
    public int commandIndex;
    static boolean transitionActive;
    static boolean hasPendingEvents = true;
    int[] blockX;
    int[] blockY;
    int[] blockWidths;
    int[] blockHeights;
    int wipeStep;
    byte wipeEffectStyle;

    /**
     * 动态改变人物方向
     * 
     * @param spriteId
     *            人物代号
     * @param direction
     * @param steps
     * @param spriteType
     *            小于等于0 按 eventId 匹配，否则按 groupId 匹配
     */
    public void notifySprites(int spriteId, int direction, int steps,
            int spriteType) {
        // Every matching sprite is changed, not just the first. spriteType <= 0 matches eventId,
        // otherwise groupId.
        for (int i = 0; i < sprites.size(); i++) {
            Player sprite = (Player) sprites.elementAt(i);
            if (spriteType <= 0) {
                if (sprite.eventId == spriteId)
                    sprite.changeDirection(direction, steps);
            } else {
                if (sprite.groupId == spriteId)
                    sprite.changeDirection(direction, steps);
            }
        }
    }

    /**
     * 对匹配的一群人物调用 loadMapArea
     * 
     * @param spriteId
     * @param type
     * @param faceDirection
     * @param images_length
     * @param spriteType
     *            小于等于0 按 eventId 匹配，否则按 groupId 匹配
     */
    public void applySpritesGroup(int spriteId, int type, int faceDirection,
            int images_length, int spriteType) {
        for (int i = 0; i < sprites.size(); i++) {
            Player sprite = ((Player) sprites.elementAt(i));
            if (spriteType <= 0) {
                if (sprite.eventId == spriteId)
                    loadMapArea(sprite, faceDirection, images_length, type);
            } else {
                if (sprite.groupId == spriteId)
                    loadMapArea(sprite, faceDirection, images_length, type);
            }
        }
    }

    /**
     * 动态改变人物走路的声音
     * 
     * @param sourceId
     *            人物ID
     * @param hasSound
     *            是否有声音
     * @param spriteType
     *            小于等于0 按 eventId 匹配，否则按 groupId 匹配
     */
    public void setSpritesFlag(int sourceId, boolean hasSound, int spriteType) {
        for (int i = 0; i < sprites.size(); i++) {
            Player sprite = ((Player) sprites.elementAt(i));
            if (spriteType <= 0) {
                if (sourceId == sprite.eventId)
                    sprite.walkSound = hasSound;
            } else {
                if (sourceId == sprite.groupId)
                    sprite.walkSound = hasSound;
            }
        }
    }

    /**
     * 通过代号执行人物状态操作
     * 
     * @param idx
     *            人物代号
     * @param state
     * @param eventValue
     * @param spriteType
     */
    public static void startSpriteAction(int idx, int state, int eventValue,
            int spriteType) {
        for (int i = 0; i < sprites.size(); i++) {
            Player p = ((Player) sprites.elementAt(i));
            if (p.eventId == idx) {
                // Arguments shift one place here: state becomes the value, eventValue the state
                // index, spriteType the param, and 0 the last argument. Only the first sprite
                // whose eventId matches is changed.
                changeSpriteState(p, state, eventValue, spriteType, 0);
                break;
            }
        }
    }

    /**
     * 改变人物状态
     * 
     * @param p
     * @param value
     *            为-1时取 stateValue - 1
     * @param index
     *            状态编号
     * @param param
     * @param state
     */
    public static void changeSpriteState(Player p, int value, int index,
            int param, int state) {
        // The -1 substitution happens before the switch, so every branch sees the adjusted value.
        // The byte casts below wrap values outside -128..127.
        if (value == -1) {
            value = p.stateValue - 1;
        }
        switch (index) {
        case 35:
            p.targetIndex = -1;
            p.phase = 1;
            // Effects 37 and 38 get the sprite's old stateValue - 1, so they must run before
            // stateValue is overwritten below. The params write goes to the shared skillTypes
            // entry, so it affects every sprite that later uses state 35.
            skillTypes[37].applyEffect(p, p.stateValue - 1, 37, 0, 0);
            skillTypes[38].applyEffect(p, p.stateValue - 1, 38, 0, 0);
            skillTypes[35].params[0] = 2;
            p.stateValue = (byte) value;
            p.animId = 57;
            p.animMode = 1;
            p.setAnimation(p.animations[0]);
            p.movable = false;
            p.stepDelay = 2;
            break;
        case 30:
            p.targetIndex = -1;
            p.phase = 1;
            p.stateValue = (byte) value;
            p.movable = false;
            p.setMoveState(24);
            p.stopMoving();
            p.animId = 46;
            p.animMode = 2;
            p.frameIndex = 0;
            break;
        case 9:
            p.targetIndex = -1;
            p.stopMoving();
            p.stateValue = (byte) value;
            p.animId = 47;
            p.animMode = 1;
            p.stepDelay = 24;
            p.frameIndex = 0;
            p.setAnimation(p.animations[0]);
            p.movable = false;
            p.phase = 1;
            break;
        default:
            // Any index other than 35, 30 and 9 is delegated to skillTypes, so it must be a
            // valid index into that array.
            skillTypes[index].applyEffect(p, value, index, param, state);
            break;
        }
    }

    /**
     * 设置是否显示角色HUD
     * 
     * @param showHud
     *            true显示 false不显示
     */
    public void setShowHud(boolean showHud) {
        GameCanvas.showHud = showHud;
    }

    /**
     * 改变人物头像
     * 
     * @param eventCode
     *            人物代号
     * @param faceName
     * @param imageName
     *            头像图片名
     */
    public void setSpriteVariable(int eventCode, String faceName, String imageName) {
        Player p;
        p = null;
        // All sprites with this eventId get the new avatar. The old images are cleared first, and
        // the image falls back to loadCharacterImage when the resource loader returns null.
        for (int i = 0; i < sprites.size(); i++) {
            p = ((Player) sprites.elementAt(i));
            if (p.eventId == eventCode) {
                p.avatarData = null;
                p.avatarImages[0] = null;
                p.loadAvatar(faceName, null);
                p.avatarImages[0] = resourceLoader.loadImage(imageName);
                if (p.avatarImages[0] == null)
                    p.avatarImages[0] = loadCharacterImage(null, imageName, null);
            }
        }
    }

    /**
     * 新增定时事件效果
     * 
     * @param duration
     *            持续的计数
     * @param eventCode
     *            计数的事件代号 (如果值为-1,则对所有事件计数)
     * @param scriptPath
     *            效果结束后执行的脚本
     * @param targetEventCode
     *            另一个参与计数的事件代号
     * @param blockingType
     *            1 表示阻挡脚本继续，直到效果结束
     */
    public void addTimedEvent(int duration, int eventCode,
            String scriptPath, int targetEventCode, int blockingType) {
        // Only blocking type 1 holds the script. Any other value still counts down and runs its
        // script.
        RoleData d;
        d = new RoleData();
        d.targetCode = targetEventCode;
        d.eventCode = eventCode;
        d.duration = duration;
        d.elapsed = 0;
        d.scriptPath = scriptPath;
        d.blocking = blockingType;
        if (d.blocking == 1) {
            hasBlockingEvent = true;
        }
        roleList.addElement(d);
    }

    /**
     * 场景事件效果刷新
     */
    public void updateTimedEvents(Player player) {
        Player p;
        p = null;
        for (int i = 0; i < roleList.size(); i++) {
            RoleData d = ((RoleData) roleList.elementAt(i));
            // The counter advances when the given player is the counted event, the other counted
            // event, or any player when eventCode is -1.
            if (player.eventId == d.eventCode || d.eventCode == -1 || player.eventId == d.targetCode) {
                d.elapsed++;
            }
            if (d.elapsed >= d.duration) {
                if (d.blocking == 1) {
                    // A single flag covers every blocking entry, so the first blocking entry to
                    // expire releases the block.
                    hasBlockingEvent = false;
                    p = getActorById(27);
                    if (p.eventId == 27) {
                        p.frameIndex = 0;
                        p.speed = p.baseSpeed;
                        p.animId = 0;
                        p.moveTimer = 0;
                        p.animMode = 1;
                        p.movable = true;
                    }
                }
                // The follow-up script is loaded only after expiry, and the entry is removed in
                // the same pass.
                if (d.scriptPath != null) {
                     loadScriptFile(resourceLoader, d.scriptPath);
                }
                roleList.removeElementAt(i--);
            }
        }
    }
    
    /**
     * 把变量 money 设为玩家当前的金钱
     */
    public boolean giveMoney(int g) {
        setStat("money", Player.money);
        return true;
    }
    
    /**
     * 只保留第一个人物，其它都删除
     */
    public void keepOnlyFirstSprite() {
        // Requires at least one sprite: elementAt(0) throws on an empty list.
        Player player = ((Player) sprites.elementAt(0));
        sprites.removeAllElements();
        sprites.addElement(player);
    }
    
    /**
     * Replaces the pending flag and discards all queued trigger events.
     */
    private static void resetPendingEvents(boolean hasEventCode) {
        hasPendingEvents = hasEventCode;
        triggerEvents.removeAllElements();
    }
    
    public int parseDirection(String direction) {
        // A negative parsed value falls back to letter codes: l=3, r=4, u=1, d=2. Any other text
        // gives 0.
        int value = parseIntOrZero(direction);
        if (value < 0) {
            if (direction.equals("l")) {
                return 3;
            } else if (direction.equals("r")) {
                return 4;
            } else if (direction.equals("u")) {
                return 1;
            } else if (direction.equals("d")) {
                return 2;
            } else {
                return 0;
            }
        } else {
            return value;
        }
    }
    
    public int oppositeDirection(int value) {
        // Pairs are 1↔2 and 3↔4. Any other value maps to 2.
        switch (value) {
        case 1:
            return 2;
        case 2:
            return 1;
        case 3:
            return 4;
        case 4:
            return 3;
        }
        return 2;
    }
    
    /**
     * Operators are tried in the fixed order <, =, >, ! and the first one present anywhere in the
     * text wins, not the leftmost one; the variable name is everything before it and the number
     * everything after it. Text with none of the four operators evaluates to false.
     */
    public final boolean evaluateCondition(String condition) {
        String[] op_val = { "<", "=", ">", "!" };
        int op_idx = 0;
        int op_pos = 0;
        for (int j = 0; j < op_val.length; j++) {
            op_pos = condition.indexOf(op_val[j]);
            if (op_pos >= 0) {
                op_idx = j;
                break;
            }
        }
        if (op_pos < 0) {
            return false;
        }
        int intVar = getVariable(condition.substring(0, op_pos));
        int constantNum = parseIntOrZero(condition.substring(op_pos + 1, condition.length()));
        switch (op_idx) {
        case 0:
            return intVar < constantNum;
        case 1:
            return intVar == constantNum;
        case 2:
            return intVar > constantNum;
        case 3:
            return intVar != constantNum;
        }
        return true;
    }
    
    /**
     * 获得变量名在变量表中的下标
     * 
     * @param var
     *            变量名（不区分大小写）
     * @return 找不到时为-1
     */
    public final int findVariableIndex(String var) {
        // Matching ignores case and returns the first match. Any exception during the scan is
        // printed and treated as not found.
        try {
            for (int i = 0; i < scriptVariables.size(); i++) {
                ItemSlot slot = (ItemSlot) scriptVariables.elementAt(i);
                if (slot.name.toLowerCase().compareTo(var.toLowerCase()) == 0) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * 获取变量的值
     * 
     * @param varName
     *            变量名，@level 表示玩家等级
     */
    public final int getVariable(String varName) {
        // Only "@level", in any case, reads the player's level. Other "@" names fall through to
        // the normal table lookup.
        if (varName != null && varName.length() > 1
                && varName.charAt(0) == '@') {
            varName = varName.toLowerCase();
            if (varName.substring(1, varName.length()).compareTo("level") == 0) {
                return player.level;
            }
        }
        // A missing table and an unknown name both return 0, the same as a stored 0.
        if (scriptVariables == null) {
            return 0;
        }
        for (int i = 0; i < scriptVariables.size(); i++) {
            ItemSlot gs = (ItemSlot) scriptVariables.elementAt(i);
            if (gs.name.toLowerCase().compareTo(varName.toLowerCase()) == 0) {
                return gs.value;
            }
        }
        return 0;
    }
    
    /**
     * 设置变量的值。变量 e9 为累加；变量 gs 同时更新 storyStage。
     * 
     * @param varName
     *            变量名称
     * @param newValue
     *            变量值
     */
    public void setStat(String varName, int newValue) {
        // Only existing variables are updated; an unknown name is silently ignored.
        int varIndex = findVariableIndex(varName);
        if (varIndex < 0) {
            return;
        }
        try {
            // The accumulate rule checks the exact, case-sensitive name "e9". Since lookup ignores
            // case, "E9" is assigned rather than added to.
            if (varName.equals("e9")) {
                ((ItemSlot) scriptVariables.elementAt(varIndex)).value += newValue;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // gs is also mirrored into the static storyStage.
        if (varName.equals("gs")) {
            storyStage = newValue;
        }
        ((ItemSlot) scriptVariables.elementAt(varIndex)).value = newValue;
    }
    
    /**
     * 取命令字符串（去掉前3个字符）中第 argPos 个以逗号分隔的参数
     * 
     * @param commandStr
     *            命令字符串
     * @param argPos
     * @return 出错时为 null
     */
    public final String getCsvField(String commandStr, int argPos) {
        try {
            
            // The first three characters are the command prefix. A trailing comma is appended so
            // the last field is terminated like the others. A string shorter than three characters
            // ends in the catch and returns null.
            String s = new String(commandStr.substring(3, commandStr.length())
                    .trim());
            return getNthField(s + ",", argPos, ",");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 画过渡效果
     * 
     * @param gf
     *            画的对象
     * @param increase
     *            增量
     * @param argX
     *            起始X
     * @param argY
     *            起始Y
     * @param blockWidth
     *            块宽度
     * @param height
     *            高度
     * @param color
     *            颜色
     */
    private void paintWipe(Graphics gf, int increase, int argX, int argY,
            int blockWidth, int height, int color) {
        // Style -1 is the resting style after a wipe that ends covered: every later frame paints
        // one solid screen-sized rectangle at argX, argY.
        if (wipeEffectStyle == -1) {
            gf.setColor(color);
            gf.fillRect(argX, argY, screenWidth, screenHeight);
            return;
        }
        gf.setColor(color);
        switch (wipeEffectStyle) {
        case 4:
        // 方块从左到右依次缩小消失
        {
            // Square blocks of side blockWidth, with one extra column and row so a partial block
            // covers the right and bottom edges; blockWidth must be positive. blockY holds one
            // entry per block, indexed column * blockRow + row.
            int blockCol = screenWidth / blockWidth + 1, blockRow = screenHeight / blockWidth + 1;
            if (blockWidths == null) {
                blockX = new int[blockCol];
                blockWidths = new int[blockCol];
                blockY = new int[blockRow * blockCol];
                blockHeights = new int[blockRow * blockCol];
                for (int i = 0; i < blockCol; ++i) {
                    blockX[i] = i * blockWidth;
                    blockWidths[i] = blockWidth;
                }
                for (int i = 0; i < blockRow * blockCol; ++i) {
                    blockY[i] = (i % blockRow) * blockWidth;
                    blockHeights[i] = blockWidth;
                }
            }
            // One more column starts shrinking each tick, left to right. Each shrinking block
            // moves 2 px in and loses 4 px, so it stays centred. Example: screenWidth 240 and
            // blockWidth 16 give 16 columns; the last column starts at tick 16 and reaches width 0
            // at tick 19.
            ++wipeStep;
            for (int i = 0; i < blockCol; i++) {
                if (i < wipeStep) {
                    blockX[i] += 2;
                    blockWidths[i] -= 4;
                }
                for (int j = i * blockRow; j < (i + 1) * blockRow
                        && j < blockRow * blockCol; j++) {
                    if (j / blockRow < wipeStep) {
                        blockY[j] += 2;
                        blockHeights[j] -= 4;
                    }
                    gf.fillRect(argX + blockX[i], argY + blockY[j], blockWidths[i], blockHeights[j]);
                }
            }
            // blockWidths doubles as the "already built" flag. Every style nulls it when it
            // finishes, so the next wipe rebuilds arrays sized for itself. This style ends with
            // the transition switched off.
            if (blockWidths[blockCol - 1] <= 0) {
                blockX = null;
                blockY = null;
                blockWidths = null;
                blockHeights = null;
                wipeStep = 0;
                setTransition(false, -1);
                return;
            }
        }
            break;
        case 1:
        // 竖条从左到右依次变宽
        {
            int seqtemp = screenWidth / blockWidth + 1;
            if (blockWidths == null) {
                blockWidths = new int[seqtemp];
            }
            ++wipeStep;
            for (int i = 0; i < seqtemp; i++) {
                if (i < wipeStep) {
                    blockWidths[i] += increase;
                }
                gf.fillRect(argX + i * blockWidth, argY, blockWidths[i] > blockWidth ? blockWidth
                        : blockWidths[i], height);
            }
            // Bars grow by increase per tick and are drawn capped at blockWidth. When the last bar
            // is full, the style switches to -1 rather than switching the transition off, so the
            // screen stays covered.
            if (blockWidths[seqtemp - 1] >= blockWidth) {
                blockWidths = null;
                wipeStep = 0;
                wipeEffectStyle = -1;
                return;
            }
        }
            break;
        case 3: {
            // 竖条从右到左依次变窄
            int seqtemp = screenWidth / blockWidth + 1;
            if (blockWidths == null) {
                // wipeStep starts at the column count and counts down, so narrowing begins with
                // the rightmost bar.
                wipeStep = seqtemp;
                blockWidths = new int[seqtemp];
                for (int i = 0; i < blockWidths.length; i++) {
                    blockWidths[i] = blockWidth;
                }
            }
            --wipeStep;
            for (int i = seqtemp - 1; i > -1; i--) {
                if (i > wipeStep) {
                    blockWidths[i] -= increase;
                }
                // Shifting the start right by the lost width makes each bar shrink toward its
                // right edge. A negative width is drawn as 0.
                int startX = argX + i * blockWidth + (blockWidth - blockWidths[i]);
                if (startX >= (i + 1) * blockWidth) {
                    startX = (i + 1) * blockWidth;
                }
                
                gf.fillRect(startX, argY, blockWidths[i] < 0 ? 0 : blockWidths[i], height);
            }
            
            if (blockWidths[0] <= 0) {
                blockWidths = null;
                wipeStep = 0;
                setTransition(false, -1);
                return;
            }
        }
            break;
        case 2:
        // 矩形依次扩大方式
        {
            int xSqNum = screenWidth / blockWidth + 1, ySqNum = screenHeight / blockWidth + 1;
            if (blockWidths == null) {
                // Blocks start at zero size at their centres and grow 4 px per tick. One more
                // column joins each tick, starting from the right. The wipe ends covered (style
                // -1) once column 0 reaches full size.
                wipeStep = xSqNum;
                blockX = new int[xSqNum];
                blockWidths = new int[xSqNum];
                blockY = new int[xSqNum * ySqNum];
                blockHeights = new int[xSqNum * ySqNum];
                
                for (int i = 0; i < xSqNum; ++i) {
                    // 每列的坐标为起始X坐标+宽度的一半=中心点
                    blockX[i] = i * blockWidth + blockWidth / 2;
                    blockWidths[i] = 0;
                }
                for (int i = 0; i < ySqNum * xSqNum; ++i) {
                    blockY[i] = (i % ySqNum) * blockWidth + blockWidth / 2;
                    blockHeights[i] = 0;
                }
            }
            --wipeStep;
            for (int i = xSqNum - 1; i >= 0; i--) {
                if (i > wipeStep) {
                    blockX[i] -= 2;
                    blockWidths[i] += 4;
                }
                for (int j = i * ySqNum; j < (i + 1) * ySqNum
                        && j < ySqNum * xSqNum; j++) {
                    if (j / ySqNum > wipeStep) {
                        blockY[j] -= 2;
                        blockHeights[j] += 4;
                    }
                    gf.fillRect(argX + blockX[i], argY + blockY[j], blockWidths[i], blockHeights[j]);
                }
            }
            if (blockWidths[0] >= blockWidth) {
                blockX = null;
                blockY = null;
                blockWidths = null;
                blockHeights = null;
                wipeStep = 0;
                wipeEffectStyle = -1;
                return;
            }
        }
            break;
        
        case 0:
        // 一次性显示
        {
            gf.setColor(color);
            gf.fillRect(0, 0, screenWidth, screenHeight);
        }
        default:
            break;
        }
    }
    
    /**
     * 设置画过渡效果
     * 
     * @param enable
     * @param type
     *            过渡效果样式，-1 为无
     */
    private final void setTransition(boolean enable, int type) {
        // These three fields are always set together, so transitionActive, transitionType and
        // wipeEffectStyle stay in step.
        transitionActive = enable;
        transitionType = type;
        wipeEffectStyle = (byte) type;
    }
    
    /**
     * 设置标志并请求重绘
     * 
     * @param enable
     */
    private final void setRepaintPending(boolean enable) {
        // The flag is set before repaint() so the requested paint sees the new value.
        isFlashing = enable;
        repaint();
    }

    
    /**
     * 判断参数是否为 true
     * 
     * @param paramString
     * @param page
     *            参数下标
     * @return
     */
    public final boolean parseBooleanArg(String paramString, int page) {
        try {
            // Only "true", in any case, counts. A missing field throws inside the try and yields
            // false.
            if (getCsvField(paramString, page).toLowerCase().compareTo("true") == 0) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * 获取整数参数
     * 
     * @param commandStr
     *            执行的命令
     * @param page
     *            参数下标
     * @return 出错时为0
     */
    public final int parseIntArg(String commandStr, int page) {
        try {
            // Any failure, including a missing field, yields 0.
            return parseIntOrZero(getCsvField(commandStr, page));
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * 更新当前脚本。
     */
    public final void updateScript() {
        if (scriptLines == null) {
            return;
        }
        if (gameState == 3) {
            // -1 means the script has not started yet, so it begins at the first line.
            if (scriptLineIndex == -1) {
                scriptLineIndex = 0;
            }
            
            if (scriptLineIndex < scriptLines.size() && scriptLineIndex >= 0) {
                executeCommand((String) scriptLines.elementAt(scriptLineIndex));
                scriptLineIndex++;
                while (extraScriptLines > 0) {
                    // After the current line, extraScriptLines further lines run in the same tick,
                    // each consuming one from the counter.
                    String commandStr = (String) scriptLines
                            .elementAt(scriptLineIndex);
                    executeCommand(commandStr);
                    scriptLineIndex++;
                    extraScriptLines--;
                }
                Player.actionDelay = 0;
            } else {
                // 当前剧本要执行的命令都已执行完毕。
                gameState = 5;
                scriptLines.removeAllElements();
                commandIndex = 0;
            }
        }
    }
    
    /**
     * 绘制矩形九宫格窗口。
     * 
     * @param g
     *            绘图上下文
     * @param images
     *            窗口图片
     * @param x
     *            窗口的X坐标
     * @param y
     *            窗口的Y坐标
     * @param panelWidth
     *            窗口的宽度
     * @param panelHeight
     *            窗口的高度
     * @param translucent
     *            为 true 时不画背景
     * @param cornerStyle
     *            四角的显示方式
     * @param offsetX
     *            四角图片的X坐标的偏移
     * @param offsetY
     *            四角图片的Y坐标的偏移
     * @param sideStyle
     *            左右边的显示方式
     */
    public static void drawPanel(Graphics g, Image[] images, int x,
            int y, int panelWidth, int panelHeight, boolean translucent,
            int cornerStyle, int offsetX, int offsetY,
            int sideStyle) {
        
        // Non-positive sizes are raised to 1 before the clip rectangles are derived from them.
        if (panelWidth <= 0) {
            panelWidth = 1;
        }
        if (panelHeight <= 0) {
            panelHeight = 1;
        }
        
        int width, height;
        
        if (!translucent) {
            // The background extends 4 px beyond each side, under the side borders.
            drawPanel(g, x - 4, y, panelWidth + 8, panelHeight, true);
        }
        
        /* 画左右 */
        g.setClip(x - 2, y + 5, panelWidth + 4, panelHeight - 10);
        switch (images.length) {
        case 3:
        case 2:
        case 1:
            // With 1 to 3 images, the sides reuse the top edge tile rotated 90/270 degrees. The
            // rotated tile's height is the original width, hence the width-based loop count and
            // step.
            width = images[0].getWidth();
            height = images[0].getHeight();
            
            switch (sideStyle) {
            case 1:
                // 左右两边各向外移一个像素
                for (int i = 0; i < panelHeight / width + 1; i++) {
                    ImageUtil.drawRegion(g, images[0], 0, 0, width, height,
                            Sprite.TRANS_ROT270, x - 1, y + width * i,
                            0);
                    ImageUtil.drawRegion(g, images[0], 0, 0, width, height,
                            Sprite.TRANS_ROT90, x + panelWidth
                                    - width + 2, y + width * i, 0);
                }
                break;
            
            case 0:
                for (int i = 0; i < panelHeight / width + 1; i++) {
                    ImageUtil.drawRegion(g, images[0], 0, 0, width, height,
                            Sprite.TRANS_ROT270, x, y + width * i,
                            0);
                    ImageUtil.drawRegion(g, images[0], 0, 0, width, height,
                            Sprite.TRANS_ROT90, x + panelWidth - width, y
                                    + width * i, 0);
                }
                break;
            default:
                break;
            }
            break;
        
        case 4:
            width = images[3].getWidth();
            height = images[3].getHeight();
            // With 4 images, images[3] is a dedicated side tile, drawn plain on the left and
            // mirrored on the right.
            for (int i = 0; i < panelHeight / height + 1; i++) {
                g.drawImage(images[3], x, y + height * i, 0);
                ImageUtil.drawRegion(g, images[3], 0, 0, width, height,
                        Sprite.TRANS_MIRROR, x + panelWidth - width, y + height
                                * i, 0);
            }
            break;
        default:
            break;
        }
        
        /* 画顶部和底部 */
        g.setClip(x + 5, y, panelWidth - 10, panelHeight);
        // The top and bottom clip is inset 5 px at each end, as the side clip is inset vertically,
        // so edge tiles do not cover the corners drawn next.
        width = images[0].getWidth();
        height = images[0].getHeight();
        for (int i = 0; i < panelWidth / width + 1; i++) {
            g.drawImage(images[0], x + width * i, y, 0);
            ImageUtil.drawRegion(g, images[0], 0, 0, width, height,
                    Sprite.TRANS_ROT180, x + width * i, y + panelHeight
                            - height, 0);
        }
        
        /* 画四角 */
        g.setClip(x - 2, y - 2, panelWidth + 4, panelHeight + 4);
        switch (cornerStyle) {
        // Style 0 builds all four corners from images[1] by mirroring and rotating. Styles 1, 2
        // and 3 also read images[2], so they need at least three images.
        case 0: {
            g.drawImage(images[1], x - offsetX, y - offsetY, 0);
            ImageUtil.drawRegion(g, images[1], 0, 0, images[1].getWidth(), images[1]
                    .getHeight(), Sprite.TRANS_MIRROR, x + panelWidth
                    - images[1].getWidth() + offsetX, y - offsetY, 0);
            ImageUtil
                    .drawRegion(g, images[1], 0, 0, images[1].getWidth(),
                            images[1].getHeight(), Sprite.TRANS_MIRROR_ROT180, x
                                    - offsetX, y + panelHeight
                                    - images[1].getHeight() + offsetY, 0);
            ImageUtil.drawRegion(g, images[1], 0, 0, images[1].getWidth(),
                    images[1].getHeight(), Sprite.TRANS_ROT180, x + panelWidth
                            - images[1].getWidth() + offsetX, y + panelHeight
                            - images[1].getHeight() + offsetY, 0);
        }
            break;
        case 3: {
            width = images[2].getWidth();
            height = images[2].getHeight();
            g.drawImage(images[2], x - offsetX, y + panelHeight - height
                    - offsetY, 0);
            ImageUtil.drawRegion(g, images[2], 0, 0, width, height,
                    Sprite.TRANS_MIRROR, x + panelWidth - width + offsetX, y
                            + panelHeight - height - offsetY, 0);
            ImageUtil.drawRegion(g, images[2], 0, 0, width, height,
                    Sprite.TRANS_MIRROR_ROT180, x + offsetX, y - offsetY, 0);
            ImageUtil.drawRegion(g, images[2], 0, 0, width, height,
                    Sprite.TRANS_ROT180, x + panelWidth - width + offsetX, y
                            - offsetY, 0);
        }
            
            break;
        case 2: {
            ImageUtil.drawRegion(g, images[2], 0, 0, images[2].getWidth(), images[2]
                    .getHeight(), Sprite.TRANS_ROT180, x + panelWidth
                    + offsetX - images[2].getWidth(), y - offsetY, 0);
            ImageUtil.drawRegion(g, images[2], 0, 0, images[2].getWidth(), images[2]
                    .getHeight(), Sprite.TRANS_MIRROR_ROT180, x + offsetX, y
                    - offsetY, 0);
            ImageUtil.drawRegion(g, images[1], 0, 0, images[1].getWidth(), images[1]
                    .getHeight(), Sprite.TRANS_MIRROR_ROT180, x - offsetX, y
                    + panelHeight - images[1].getHeight() + offsetY, 0);
            ImageUtil.drawRegion(g, images[1], 0, 0, images[1].getWidth(), images[1]
                    .getHeight(), Sprite.TRANS_ROT180, x + panelWidth
                    + offsetX - images[1].getWidth(), y + panelHeight
                    - images[1].getHeight() + offsetY, 0);
        }
            break;
        case 1: {
            width = images[1].getWidth();
            height = images[1].getHeight();
            g.drawImage(images[1], x - offsetX, y - offsetY, 0);
            ImageUtil.drawRegion(g, images[1], 0, 0, width, height,
                    Sprite.TRANS_MIRROR, x + panelWidth - width + offsetX, y
                            - offsetY, 0);
            g.drawImage(images[2], x - offsetX, y + panelHeight + offsetY
                    - images[2].getHeight(), 0);
            ImageUtil.drawRegion(g, images[2], 0, 0, images[2].getWidth(), images[2]
                    .getHeight(), Sprite.TRANS_MIRROR, x + panelWidth
                    - images[2].getWidth() + offsetX, y + panelHeight
                    - images[2].getHeight() + offsetY, 0);
            
        }
            break;
        
        default:
            // Unlisted styles draw only the two top corners, 1 px outside the panel.
            g.drawImage(images[1], x - 1, y - offsetY,
                    0);
            ImageUtil.drawRegion(g, images[1], 0, 0, images[1].getWidth(),
                    images[1].getHeight(), Sprite.TRANS_MIRROR, x + panelWidth
                            - images[1].getWidth() + 1, y - offsetY, 0);
            break;
        
        }
        // 恢复为整屏剪切区，否则后续绘制会受上一次剪切影响
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    public static void drawTiledBackground(Graphics graphics, int w, int h, int spacing, int many)
    {
        graphics.setClip(w, h, spacing, many);
        for(int y = 0; y < many / menuBackImage.getHeight() + 1; y++) {
            for(int x = 0; x < spacing / menuBackImage.getWidth() + 1; x++)
            {
                if(y % 2 == 0) {
                    // Alternating mirror and rotation per row and column makes neighbouring tiles
                    // meet edge to edge. The +1 in each loop covers a partial tile at the far
                    // edge. The clip set above is left in place.
                    if(x % 2 == 0) drawFrame(graphics, menuBackImage, w+x * menuBackImage.getWidth(), h+y * menuBackImage.getHeight(),Sprite.TRANS_NONE);
                    else drawFrame(graphics, menuBackImage, w+x * menuBackImage.getWidth(), h+y * menuBackImage.getHeight(),Sprite.TRANS_MIRROR);
                } else
                if(x % 2 == 0) drawFrame(graphics, menuBackImage, w+x * menuBackImage.getWidth(), h+y * menuBackImage.getHeight(),Sprite.TRANS_MIRROR_ROT180);
                else drawFrame(graphics, menuBackImage, w+x * menuBackImage.getWidth(), h+y * menuBackImage.getHeight(),Sprite.TRANS_ROT180);
            }
        }
    }
    public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean bottom)
    {
        // The inset clip (4 pixels left and right, 2 top, 4 bottom) is set only when bottom is
        // true. Otherwise the caller's clip applies.
        if(bottom) g.setClip(x + 4, y + 2, width - 8, height - 6);
        for(int hei = 0; hei < height / panelTileImage.getHeight() + 1; hei++) {
            for(int wid = 0; wid < width / panelTileImage.getWidth() + 1; wid++) {
                if (hei % 2 == 0) {//垂直
                    if (wid % 2 == 0)//水平
                        drawFrame(g, panelTileImage, x + wid * panelTileImage.getWidth(), y + hei * panelTileImage.getHeight(), Sprite.TRANS_NONE);
                    else
                        drawFrame(g, panelTileImage, x + wid * panelTileImage.getWidth(), y + hei * panelTileImage.getHeight(), Sprite.TRANS_MIRROR);

                } else {
                    if (wid % 2 == 0)
                        drawFrame(g, panelTileImage, x + wid * panelTileImage.getWidth(), y + hei * panelTileImage.getHeight(), Sprite.TRANS_MIRROR_ROT180);
                    else
                        drawFrame(g, panelTileImage, x + wid * panelTileImage.getWidth(), y + hei * panelTileImage.getHeight(), Sprite.TRANS_ROT180);
                }
            }
        }
    }
    public static void drawFrame(Graphics g, Image img, int x, int y, int transform) {
        ImageUtil.drawRegion(g,img,0, 0,img.getWidth(), img.getHeight(), transform, x, y, 0);
    }
    public void drawOptionDialog(Graphics g, String text, String[] items,int x, int y, int type)   {
        int color = 0xffffff;
        int width = 128;  int height = 128;
        if (screenWidth <= 128) { width = 128; height = screenHeight; }else { width = screenWidth; height = screenHeight; }
        // These screens always use the full screen, whatever its width.
        if (screenState == 59 || screenState == 102 || screenState == 60 || screenState == 105) {width = screenWidth; height = screenHeight; }

        optionDialogType = type;
        // The incoming x and y are ignored; the dialog is always centred from width and height.
        x = (screenWidth - width) / 2;
        y = (screenHeight - height) / 2;
        int CacheNumber=0;
        this.optionDialogX = x; this.optionDialogY = y; dialogWidth = width; dialogHeight = height; this.contentX = x + 3; this.contentY = y + 3 + this.lineHeight + 10; this.contentWidth = width - 6;
        this.scrollTrackLength = y+ height - (y + this.lineHeight + 16);
        x += 10;
        //列表相对于对话框顶部的偏移
        int listTop = this.lineHeight + 18;
        //修饰框
        drawPanel(g, panelImages, optionDialogX, optionDialogY, dialogWidth, dialogHeight, false, 0, 1,1, 0);
        //标题
        if(text!=null)
        drawOutlinedString(g, text, x-10+(width-font.stringWidth(text))/2, y+7, 0xffff00, 0);
        //items
        if(items!=null){
            switch(type) {
                case 0:
                    // With a null title in type 0, or with a type other than 0..2, CacheNumber
                    // stays 0 and no rows are drawn.
                    if(text != null) {
                        int idx = findItemIndex(text);
                        byte Kind = itemTypes[idx].kind;
                        if (CacheNumber < items.length) {
                            int n = 0;
                            while (lineHeight * n < this.scrollTrackLength - lineHeight * 2) ++n;
                            CacheNumber = n;
                        } else {CacheNumber = items.length;}
                    }
                    break;
                case 1:
                    int n = 0;
                    while(lineHeight * n < this.scrollTrackLength - lineHeight * 2)  ++n;
                    CacheNumber = n;
                    break;
                case 2:
                    int rowsThatFit = 0;
                    while(lineHeight * rowsThatFit < this.scrollTrackLength - lineHeight * 2)  ++rowsThatFit;
                    CacheNumber = rowsThatFit;
                    break;
            }
            // The upper clamp runs before the lower one. When there are fewer items than rows, the
            // negative result is raised back to 0.
            if (this.listOffset >= items.length - CacheNumber) {this.listOffset = items.length - CacheNumber;}
            if (this.listOffset <= 0) {this.listOffset = 0;}

            if (screenState == 60 && showWarning) {
                //水印
                if (watermarkImage == null) {try { watermarkImage = resourceLoader.loadImage("/tm.png"); } catch (Exception e) { e.printStackTrace(); }}
                final int CacheLineHeight = lineHeight;
                int watermarkScroll = (this.listOffset + 2) * CacheLineHeight;
                if (screenHeight < 130)  watermarkScroll = (this.listOffset + 2) * CacheLineHeight;
                //居中绘制水印
                if (watermarkImage != null) {
                    g.setClip(0, 0, screenWidth, screenHeight-6);
                    // The watermark scrolls with the list: it is drawn (items.length - listOffset
                    // - 2) rows below the top.
                    g.drawImage(watermarkImage, (screenWidth - watermarkImage.getWidth()) / 2, (items.length) * lineHeight - watermarkScroll, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
            //滚动条
            int len = items.length;
            int scrollArcSize = 7;
            int trackHeight = CacheNumber * lineHeight;
            int arcX = x - 10 + width - 11;
            // The thumb moves from 0 to trackHeight as listOffset goes from 0 to len -
            // CacheNumber. For example, len 20, CacheNumber 9, trackHeight 144 and offset 11 give
            // 144. The divisor becomes 1 when nothing scrolls, which avoids division by zero.
            int arcY = y + listTop + this.listOffset * trackHeight / ((len - CacheNumber == 0)?1:(len - CacheNumber));
            if(len > CacheNumber){
                g.setColor(0xFFFF94);
                g.drawLine(arcX+scrollArcSize/2, y + listTop, arcX+scrollArcSize/2, y + listTop + trackHeight);
                g.setColor(0x5A2900);
                g.fillArc(arcX, arcY, scrollArcSize, scrollArcSize, 0, 360);
                if (frameTick % 3 == 0)   g.setColor(0xFF2900);
                else   g.setColor(0xFF8000);
                g.fillArc(arcX + 1, arcY + 1, scrollArcSize - 2, scrollArcSize - 2, 0, 360);
            }
            //只绘制可见的选项,选项太多时可以上下滑动
            int yi = y - this.listOffset * this.lineHeight;
            for(int i = this.listOffset; i < this.listOffset + CacheNumber; i++){
                if(i < items.length) {
                    switch (type)  {
                        case 0:
                            color =   0xffffff;
                            drawOutlinedString(g, items[i], x,  listTop + yi+i * this.lineHeight, 0, color);
                            break;
                        case 1:
                            drawOutlinedString(g, items[i], x,  listTop + yi+i * this.lineHeight, 0, color);
                            break;
                        case 2:
                            if (screenState != 102 && screenState != 60 && screenState != 59)  {
                                g.setColor(0xffffff);
                                if (i < items.length) {
                                    drawMarkedText(g, items[i],( screenWidth-font.stringWidth(items[i]) >> 1) + x, listTop + yi+i * this.lineHeight, width);
                                }
                            }
                            else {g.setColor(0xffffff);
                                if (i < items.length) { g.drawString(items[i], x, listTop + yi+i * this.lineHeight, 0); } }
                            break;
                    }
                }
            }
        }
        //返回-确定
        boolean showButtons = true;
        boolean useButtonIcons = true;
        // A title found in buyNames switches the soft keys from icons to text labels.
        if (buyNames != null) //标题在buyNames中时用文字代替按钮图片
            for (int idx = 0; idx < buyNames.length; idx++)  if (buyNames[idx].equals(text))  {   useButtonIcons = false;break;}
        if (showButtons) {
            int margin = 6;
            String leftMenuName = "返回";  String rightMenuName = "确定";
            // Screen 105 is a yes/no prompt and always uses text labels.
            if (screenState == 105){ rightMenuName = "是"; leftMenuName = "否";  useButtonIcons = false; g.setColor(0xffffff); }
            if (screenState == 79 || (screenState == 67 && actionBusy))
            {
                // swapButtons mirrors which label sits at the left and which at the right edge.
                if (swapButtons ){
                    g.drawString(leftMenuName, margin, screenHeight - bottomMargin - margin, 0);
                    g.drawString("破解", screenWidth - margin - charWidth * rightMenuName.length(), screenHeight - bottomMargin - margin, 0);
                }else{
                    g.drawString("破解", margin, screenHeight - bottomMargin - margin, 0);
                    g.drawString(leftMenuName, screenWidth - margin - charWidth * leftMenuName.length(), screenHeight - bottomMargin - margin, 0);
                }
            }else if  (screenState == 67 && !actionBusy) {
                if (swapButtons) {
                    g.drawString(leftMenuName, margin, screenHeight - bottomMargin - margin, 0);
                    g.drawString(rightMenuName, screenWidth - margin - charWidth * rightMenuName.length(), screenHeight - bottomMargin - margin, 0);
                }else{
                    g.drawString(rightMenuName, margin, screenHeight - bottomMargin - margin, 0);
                    g.drawString(leftMenuName, screenWidth - margin - charWidth * leftMenuName.length(), screenHeight - bottomMargin - margin, 0);
                }
            }else if (swapButtons)  {
                if (!useButtonIcons) {
                    g.drawString(leftMenuName, margin, screenHeight - bottomMargin - margin, 0);
                    // Screens 59, 102, 60 and 90 show only the back label.
                    if (screenState != 59 && screenState != 102 && screenState != 60 && screenState != 90)  g.drawString(rightMenuName, screenWidth - margin - charWidth * rightMenuName.length(), screenHeight - bottomMargin - margin, 0); }
                else  {
                    g.drawImage(rightButtonIcon, margin, screenHeight - rightButtonIcon.getHeight() - margin, 0);
                    g.drawImage(leftButtonIcon, screenWidth - margin - leftButtonIcon.getWidth(), screenHeight - leftButtonIcon.getHeight() - margin, 0);
                }
            }else{
                if (useButtonIcons) {
                    g.drawImage(leftButtonIcon, margin, screenHeight - leftButtonIcon.getHeight() - margin, 0);
                    g.drawImage(rightButtonIcon, screenWidth - margin - rightButtonIcon.getWidth(), screenHeight - rightButtonIcon.getHeight() - margin, 0); }
                else  {
                    if (screenState != 59 && screenState != 102 && screenState != 60 && screenState != 90)  g.drawString(rightMenuName, margin, screenHeight - bottomMargin - margin, 0);
                    g.drawString(leftMenuName, screenWidth - margin - charWidth * leftMenuName.length(), screenHeight - bottomMargin - margin, 0); }
            }
        }
    }
    public void drawProgressBar(Graphics  g, int bytesRead, int bytesTotal)
    {
        int totalWidth = screenWidth - 40;
        int totalHeight = 14 -1;
        int barX = (screenWidth - totalWidth) / 2;
        int barY = screenHeight - 50;
        // bytesTotal must be greater than zero. bytesRead * totalWidth must also fit in an int, or
        // the width is wrong.
        int fillWidth = bytesRead * totalWidth / bytesTotal;
        // Fill is capped at the full bar if more bytes than expected arrive.
        if (fillWidth > totalWidth) fillWidth = totalWidth;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0x005F3C);
        g.fillRect(barX, barY, fillWidth, totalHeight + 1);
        drawPanel(g, loadingRectImages, barX, barY, totalWidth, totalHeight + 1, true, 0, 1,1, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The marker image rides at the leading edge of the fill.
        g.drawImage(loadingMarkerImage, barX + fillWidth, barY - 10, 0);
    }
    public static void drawCornerBackground(Graphics g)
    {
        if(critCornerImage != null && critFlashFrames > 0)
        {
            // Each call uses up one frame, so the corners show for critFlashFrames paints and then
            // stop.
            critFlashFrames--;
            g.drawImage(critCornerImage, 0, 0, 0);
            // One image is mirrored and rotated to fill all four corners.
            ImageUtil.drawRegion(g, critCornerImage, 0, 0, critCornerImage.getWidth(), critCornerImage.getHeight(), Sprite.TRANS_MIRROR, screenWidth - critCornerImage.getWidth(), 0, 0);
            ImageUtil.drawRegion(g, critCornerImage, 0, 0, critCornerImage.getWidth(), critCornerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, screenHeight - critCornerImage.getHeight(), 0);
            ImageUtil.drawRegion(g, critCornerImage, 0, 0, critCornerImage.getWidth(), critCornerImage.getHeight(), Sprite.TRANS_ROT180, screenWidth - critCornerImage.getWidth(), screenHeight - critCornerImage.getHeight(), 0);
        }
    }
    //返回data中以dataDelim分隔的第n个字段(从1开始)，不存在时返回null
    public static String getNthField(String data, int n, String dataDelim)
    {
        int start = indexAfterNthDelimiter(data, n, dataDelim);

        // A missing field gives null. The last field runs to the end of data.
        if (start == -1)
            return null;

        return new String(data.substring(start, indexOfNthDelimiter(data, n, dataDelim)));
    }
    //返回第n个字段的起始位置(即第n-1个分隔符之后)，不存在时返回-1
    //例如，indexAfterNthDelimiter(“1,2,3”，2，“，”)返回2。
    //例如，indexAfterNthDelimiter(“a,abc,”，2，“，”)返回2;
    //例如，indexAfterNthDelimiter(“a,abc,def,ghi”，5，“，”)返回-1
    public static int indexAfterNthDelimiter(String data, int n, String dataDelim)
    {
        //特殊的情况
        if (n == 1)
            return 0;

        // n below 1 never matches the counter, so the loop runs until the delimiters run out and
        // returns -1.
        int start = 0, delimCounter = 1;

        do
        {
            //找到接下来的分隔符的位置
            start = data.indexOf(dataDelim, start);

            //增加分隔符计数器
            delimCounter++;

            //如果没有这样的分隔符
            if (start == -1)
                return -1;
            else
                start += dataDelim.length();
        }
        //直到找到所需的分隔符为止
        while (delimCounter != n);
        return start;
    }
    //返回第n个分隔符的位置，不存在时返回字符串长度
    //例如，indexOfNthDelimiter(“1,2,3”，2，“，”)返回3。
    //例如，indexOfNthDelimiter(“a,abc,”，2，“，”)返回5;
    public static int indexOfNthDelimiter(String data, int n, String dataDelim)
    {
        // If fewer than n delimiters exist, the string length is returned so the last field
        // extends to the end.
        int start = 0, delimCounter = 0;

        do
        {
            //找到接下来的分隔符的位置
            start = data.indexOf(dataDelim, start);

            //增加分隔符计数器
            delimCounter++;

            //如果没有这样的分隔符
            if (start == -1)
                return data.length();
            else
            if (delimCounter == n)  return start;
            else   start += dataDelim.length();
        }
        //直到找到所需的分隔符为止
        while (true);
    }
    public static int parseIntOrZero(String str)
    {
        // A null or empty string gives 0, but text that does not parse gives -1. Callers cannot
        // tell -1 in the data from a parse failure.
        if (str == null || str.equals("")) return 0;
        try {return Integer.valueOf(str); } catch (Exception exception) { return -1; }
    }
    public void paintMap(Graphics g)
    {
        int left = -cameraX / tileWidth;//第一个可见列
        int right = left + viewCols;//最后一个可见列
        int top = -cameraY / tileHeight;
        int bottom = top + viewRows;
        // A full redraw clears the buffer and records the drawn range. The incremental steps below
        // then find nothing to patch for this frame.
        if(mapDirty) //需要整体重绘时
        {
            mapDirty = false;
            bgGraphics.setColor(0);
            bgGraphics.fillRect(0, 0, bgWidth, bgHeight);
            repaintMapRegion(left, top, right, bottom);
            this.leftColumn = left;
            lastRight = right;
            lastTop = top;
            lastBottom = bottom;
        }
        // Columns are patched using the previous rows (lastTop..lastBottom); the row step below
        // then uses the new columns. Doing it in this order also covers the corner tiles exposed
        // by a diagonal move.
        if(this.leftColumn != left)
        {
            int from, to;

            if(left < this.leftColumn)
            {
                from = left; to = this.leftColumn - 1;
                // Clamping keeps a jump wider than the view from redrawing more than one view's
                // worth of columns.
                if(to > right) to = right;
            }
            else
            {
                from = lastRight + 1; to = right;
                if(from < left) from = left;
            }
            repaintMapRegion(from, lastTop, to, lastBottom);
            this.leftColumn = left;
            lastRight = right;
        }
        if(lastTop != top)
        {
            int from, to;

            if(top < lastTop)
            {
                from = top; to = lastTop - 1;
                if(to > bottom) to = bottom;
            }
            else
            {
                from = lastBottom + 1; to = bottom;
                if(from < top) from = top;
            }
            repaintMapRegion(this.leftColumn, from, lastRight, to);
            lastTop = top;
            lastBottom = bottom;
        }
        // bgImage is a wrap-around buffer, so the view can straddle its seam. cameraX and cameraY
        // must be zero or negative, or these remainders go negative. For example, bgWidth 192,
        // screenWidth 176 and cameraX -100 give leftWidth 100 and rightWidth 84. The seam then
        // falls at screen x 92, so the image is drawn in two clipped pieces, 92 and 84 pixels
        // wide.
        int leftWidth = -cameraX % bgWidth,  rightWidth = (-cameraX + screenWidth) % bgWidth,
                topHeight = -cameraY % bgHeight,  bottomHeight = (-cameraY + screenHeight) % bgHeight;
        // rightWidth > leftWidth means the view does not cross the horizontal seam. This holds
        // only while screenWidth is smaller than bgWidth; the same applies to the height test.
        if(rightWidth > leftWidth) {
            if(bottomHeight > topHeight) g.drawImage(bgImage, -leftWidth, -topHeight, 0);
            else
            {
                g.setClip(0, 0, screenWidth, bgHeight - topHeight);
                g.drawImage(bgImage, -leftWidth, -topHeight, 0);
                g.setClip(0, bgHeight - topHeight, screenWidth, bottomHeight);
                g.drawImage(bgImage, -leftWidth, (bgHeight - topHeight), 0);
            }
        } else if(bottomHeight > topHeight) {
            g.setClip(0, 0, bgWidth - leftWidth, screenHeight);
            g.drawImage(bgImage, -leftWidth, -topHeight, 0);
            g.setClip(bgWidth - leftWidth, 0, rightWidth, screenHeight);
            g.drawImage(bgImage, bgWidth - leftWidth, -topHeight, 0);
        } else {
            g.setClip(0, 0, bgWidth - leftWidth, bgHeight - topHeight);
            g.drawImage(bgImage, -leftWidth, -topHeight, 0);
            g.setClip(bgWidth - leftWidth, 0, rightWidth, bgHeight - topHeight);
            g.drawImage(bgImage, bgWidth - leftWidth, -topHeight, 0);
            g.setClip(0, bgHeight - topHeight, bgWidth - leftWidth, bottomHeight);
            g.drawImage(bgImage, -leftWidth, bgHeight - topHeight, 0);
            g.setClip(bgWidth - leftWidth, bgHeight - topHeight, rightWidth, bottomHeight);
            g.drawImage(bgImage, bgWidth - leftWidth, bgHeight - topHeight, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    //重新绘制地图图像的一部分
    public void repaintMapRegion(int mapX, int mapY, int xEnd, int yEnd)
    {
        int worldX = 0;
        bgGraphics.setColor(0);

        for(int x = mapX; x <= xEnd; x++)
        if(x >= 0 && x < mapCols)
        {
            // Map column x wraps into the buffer modulo bgWidth >> 4 columns. For example, with
            // bgWidth 192 the buffer holds 12 columns, so map column 13 is drawn at buffer column
            // 1. Rows wrap the same way with bgHeight.
            worldX = x % (bgWidth >> 4) * tileWidth;
            for(int y = mapY; y <= yEnd; y++)
                if(y >= 0 && y < mapRows)
                {
                    int worldY = y % (bgHeight >> 4) * tileHeight;
                    int tid = gridOffsets[x][y];
                    if(tid < 0) tid *= -1;
                    int tiid = getTileImageIndex(tid);
                    //绘制grid的第一部分
                    if(tiid > 0 && mapTiles[tiid - 1] != null)
                    {
                        // The low 3 bits of tileCosts are the Sprite transform for the base layer,
                        // and the bits above them are the transform for the overlay. Negative tile
                        // ids are drawn like their positive value.
                        ImageUtil.drawRegion(bgGraphics, mapTiles[tiid - 1], 0, 0, tileWidth, tileHeight, tileCosts[x][y] & 7, worldX, worldY);
                        if((tileCosts[x][y] & 7) == 1 && !mapName.equals("E2"))
                            ImageUtil.drawRegion(bgGraphics, mapTiles[tiid - 1], 0, 0, tileWidth, tileHeight, tileCosts[x][y] & 7, worldX, worldY - 1);
                    }
                    tid = overlayLayer[x][y];
                    if(tid < 0) tid *= -1;
                    tiid = getTileImageIndex(tid);
                    //绘制grid第二部分
                    if(tiid > 0 && mapTiles[tiid - 1] != null)
                        ImageUtil.drawRegion(bgGraphics, mapTiles[tiid - 1], 0, 0, tileWidth, tileHeight, tileCosts[x][y] >> 3, worldX, worldY);
                }
        }
    }
    public void paintScreen(Graphics g)
    {
        paintMap(g);
    }
    //直接绘制可见范围内的地图图层
    public void paintLayers(Graphics g,boolean base,boolean overlay) {
        int startX = this.getScrollTileX();
        int startY = this.getScrollTileY();

        int viewWidth = getViewEndX();
        int viewHeight = getViewEndY();

        int endX = startX + viewWidth;
        int endY = startY + viewHeight;

        for(int y = startY; y < endY; y++)
        {
            for(int x = startX; x < endX; x++)
            {
                if(y < mapRows && x < mapCols && y >= 0 && x >= 0)
                {
                    if(base){
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // This path draws straight to g at camera offsets, bypassing the
                        // wrap-around buffer.
                        int tileID = getTileImageIndex(Math.abs(getTile(x, y, 0)));
                        if (tileID > 0 && tileID <= mapTiles.length)
                        {
                            ImageUtil.drawRegion(g, mapTiles[tileID - 1],0, 0, tileWidth, tileHeight, tileCosts[x][y] & 7, x * tileWidth + cameraX, y * tileHeight + cameraY);
                        }
                    }
                    if( overlay)
                    {
                        int tileID = getTileImageIndex(Math.abs(getTile(x, y, 1)));
                        if(tileID > 0 && tileID <= mapTiles.length)
                        {
                            ImageUtil.drawRegion(g, mapTiles[tileID - 1],   0, 0, tileWidth, tileHeight, tileCosts[x][y] >> 3, x * tileWidth + cameraX, y * tileHeight + cameraY);
                        }
                    }
                }
            }
        }
    }
    //从头查找物品所在的位置，找不到返回-1
    public int findItemSlot(int itemId)
    {
        int iidx = -1;
        // Returns the first slot holding itemId, or -1.
        for(int ii = 0; ii < bagItemIds.length; ii++)   if(bagItemIds[ii] == itemId) {iidx = ii; break;}
        return iidx;
    }
    //检查项目编号，返回数组中有多少个
    public int countItem(int itemType)
    {
        int count = 0;
        // One id may occupy several slots, so counts from all of them are summed. Each slot's
        // count is a byte.
        for(int ii = 0; ii < bagItemIds.length; ii++)  if(bagItemIds[ii] == itemType) count += bagStackCounts[ii];
        return count;
    }
    //从数组末尾搜索，返回最后一个该物品的位置
    public static int lastIndexOfItem(int itemId)
    {
        // Scans from the end, so this returns the last matching slot.
        for(int ii = bagItemIds.length - 1; ii > -1; ii--)  if(bagItemIds[ii] == itemId) return ii;
        return -1;
    }
    public static void drawImageText(Graphics g, Image source, String text, int x, int y, int startCharacterOffset, int numOfClips)
    {
        //用数字图片逐字绘制文本，'*'对应图片中的第11格
        if(source != null)
        {
            int numOfLetters = 0;
            if(numOfClips > 0) { numOfLetters = text.length(); numOfLetters *= 5; }
            int frameWidth = 0, letterId = 0, offsetHeight = 0;
            offsetHeight = 0;
            frameWidth = 0;
            // The strip is taken as eleven equal cells: the digits, then '*'.
            frameWidth = source.getWidth() / 11;//每个字符的宽度
            for(int i = 0; i < text.length(); i++)
            {
                // A one-character string's hashCode equals its char code. Digits '0'..'9' become
                // cells 0..9, and '*' (42) becomes 58 and then cell 10.
                letterId = text.substring(i, i + 1).hashCode();
                offsetHeight = (i * frameWidth + x);

                if(letterId == 42)  letterId = 58;
                letterId -= 48;
                // Each character gets a clip window one cell wide. The whole strip is then shifted
                // left by letterId cells so only the wanted cell shows. For example, with
                // frameWidth 8, "12" draws '2' at 8 with the image placed at -8. When numOfClips >
                // 0, everything shifts left by 5 pixels per character.
                g.setClip(offsetHeight - numOfLetters, y, frameWidth, source.getHeight());
                drawImageIfPresent(g, source, offsetHeight - letterId * frameWidth - numOfLetters, y);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * rows must hold at least count entries. Each table advances the loading progress once, after
     * all of its rows are parsed.
     */
    private void loadHeroTemplates(int count, String[][] rows) {
        itemTypes = new Item[count];

        for (int i = 0; i < itemTypes.length; ++i) {
            itemTypes[i] = new Item();
            itemTypes[i].init();
            itemTypes[i].parse(rows[i]);
        }

        LoadingProgress.advance();
    }

    private void loadBuffTemplates(int count, String[][] rows) {
        buffTemplates = new BuffTemplate[count];

        for (int i = 0; i < buffTemplates.length; ++i) {
            buffTemplates[i] = new BuffTemplate();
            buffTemplates[i].init();
            buffTemplates[i].parse(rows[i]);
        }

        LoadingProgress.advance();
    }

    /**
     * This table fills effects with Buff entries.
     */
    private void loadItemTemplates(int count, String[][] rows) {
        effects = new Buff[count];

        for (int i = 0; i < effects.length; ++i) {
            effects[i] = new Buff();
            effects[i].init();
            effects[i].parse(rows[i]);
        }

        LoadingProgress.advance();
    }

    private void loadEquipTemplates(int count, String[][] rows) {
        equipTemplates = new EquipTemplate[count];

        for (int i = 0; i < equipTemplates.length; ++i) {
            equipTemplates[i] = new EquipTemplate();
            equipTemplates[i].init();
            equipTemplates[i].parse(rows[i]);
        }

        LoadingProgress.advance();
    }

    private void loadSkillTemplates(int count, String[][] rows) {
        skillTypes = new Skill[count];

        for (int i = 0; i < skillTypes.length; ++i) {
            skillTypes[i] = new Skill();
            skillTypes[i].init();
            skillTypes[i].parse(rows[i]);
        }

        LoadingProgress.advance();
    }

    // 加载角色图片
    public static Image loadCharacterImage(ResourceLoader loader, String name, String palette) {
        int foundIndex = -1;
        byte foundAltIndex = -1;
        if (null == palette) {
            for (int i = 0; i < cachedImageCount; ++i) {
                if (null != cachedImageKeys[i] && name.compareTo(cachedImageKeys[i]) == 0) {
                    foundIndex = i;
                    break;
                }
            }
            if (foundIndex == -1) {
                Image image = null;
                if (null != loader) {
                    image = loader.loadImage(name);
                }
                // If the loader is missing or returns null, the image is read from the "/role"
                // directory instead.
                if (null == image) {
                    image = loadImageFromPath(name, "/role", null);
                }
                // A failed load still stores its null result, so later calls with this name return
                // null without trying again.
                cachedImageKeys[cachedImageCount] = name;
                cachedImages[cachedImageCount] = image;
                cachedImageCount++;
                return image;
            }
            return cachedImages[foundIndex];
        } else {
            // Recoloured images are looked up by palette alone. The name is not part of this key.
            for (int i = 0; i < cachedAltImageCount; ++i) {
                if (null != cachedAltImageKeys[i] && palette.compareTo(cachedAltImageKeys[i]) == 0) {
                    foundAltIndex = (byte) i;
                    break;
                }
            }
            if (foundAltIndex == -1) {
                cachedAltImageKeys[cachedAltImageCount] = palette;
                Image image = null;
                if (null != loader) {
                    image = loader.loadImage(name);
                }
                if (null == image) {
                    image = loadImageFromPath(name, "/role", palette);
                }
                cachedAltImages[cachedAltImageCount] = image;
                cachedAltImageCount++;
                return image;
            }
            return cachedAltImages[foundAltIndex];
        }
    }

    // 从路径加载图片
    public static Image loadImageFromPath(String name, String dir, String palette) {
        try {
            // The directory is put in front of the name. The palette path is built from the same
            // directory.
            if (null != dir) {
                name = dir + name;
            }
            if (null != palette) {
                return loadPatchedImage(name, dir + palette);
            } else {
                return Image.createImage(name);
            }
        } catch (Exception e) {
            return null;
        }
    }

    // 读取资源字节数据
    public static byte[] readResourceBytes(String path) {
        byte[] data = null;
        // Null, empty, blank or one-character paths return null without touching the resources.
        // Any exception while reading is swallowed.
        if (null != path && path.trim().length() > 1) {
            try {
                if (null == data) {
                    // The stream length is not known in advance, so the first pass only counts
                    // bytes. The resource is then reopened and read into an array of that exact
                    // size.
                    InputStream stream = GameCanvas.class.getResourceAsStream(path);
                    int length = 0;
                    while (stream.read() != -1) {
                        length++;
                    }
                    stream.close();
                    stream = null;
                    data = new byte[length];
                    stream = GameCanvas.class.getResourceAsStream(path);
                    new DataInputStream(stream).readFully(data);
                    stream.close();
                    stream = null;
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    // 加载补丁图片
    public static Image loadPatchedImage(String path, String palettePath) {
        Image image = null;
        if (null == palettePath) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
            }
            return image;
        } else {
            // Without image bytes, null is returned. Without palette bytes, the image is decoded
            // unchanged.
            byte[] imageData = readResourceBytes(path);
            byte[] paletteData = readPrefixedResource(palettePath);
            if (null != imageData) {
                try {
                    int sourceOffset = 0;
                    if (null != paletteData) {
                        int targetOffset = 0;

                        // 查找 "PLTE" 标记
                        for (int i = 0; i < imageData.length - 3; ++i) {
                            // The bytes 80, 76, 84, 69 are ASCII "PLTE", the palette chunk type of
                            // a PNG.
                            if (imageData[i] == 80 && imageData[i + 1] == 76 && imageData[i + 2] == 84 && imageData[i + 3] == 69) {
                                targetOffset = i + 4;
                                break;
                            }
                        }

                        // Palette bytes overwrite the image in place from just after the four
                        // marker bytes, so the palette file must hold exactly the bytes to replace
                        // there. The image keeps its original length.
                        System.arraycopy(paletteData, sourceOffset, imageData, targetOffset, paletteData.length - sourceOffset);
                    }
                    image = Image.createImage(imageData, 0, imageData.length);
                    imageData = null;
                    paletteData = null;
                } catch (Exception e) {
                }
                return image;
            } else {
                return image;
            }
        }
    }

    // 读取带长度前缀的资源
    public static byte[] readPrefixedResource(String path) {
        byte[] data = null;
        if (null != path && path.trim().length() > 1) {
            try {
                if (null == data) {
                    InputStream stream = GameCanvas.class.getResourceAsStream(path);
                    DataInputStream in = new DataInputStream(stream);
                    byte[] header = new byte[2];
                    in.readFully(header);
                    // The first two bytes give the payload length, high byte first. For example,
                    // header 0x01 0x2C gives 300 bytes. The largest length is 65535.
                    int length = (header[0] & 255) << 8 | header[1] & 255;
                    data = new byte[length];
                    in.readFully(data, 0, length);
                    stream.close();
                    stream = null;
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    // 检测模拟器
    public static final boolean isEmulator() {
        // Detection counts if either class below can be loaded, or if total memory is exactly
        // 8000000 bytes. A missing class is not an error.
        boolean detected = false;
        try {
            if (!detected) {
                Class found = null;
                String className = "java.applet.Applet";
                found = null;
                if (!className.equals("XMessage") && !className.equals("XConnection")) {
                    found = Class.forName(className);
                }
                if (found != null) {
                    detected = true;
                }
            }
        } catch (ClassNotFoundException e) {
        }

        try {
            if (!detected) {
                Class found = null;
                String className = "emulator.Emulator";
                found = null;
                if (!className.equals("XMessage") && !className.equals("XConnection")) {
                    found = Class.forName(className);
                }
                if (found != null) {
                    detected = true;
                }
            }
        } catch (ClassNotFoundException e) {
        }

        if (!detected) {
            // Only an exact match counts; any other total memory leaves the result false.
            if (Runtime.getRuntime().totalMemory() == 8000000L) {
                detected = true;
            }
        }

        return detected;
    }

    // 查找已集齐的套装
    private byte findEquippedIndex() {
        // Sets are checked in template order, and the first one whose matches reach its required
        // count wins. A set with no required items can never match. Returns -1 when no set is
        // complete.
        for (byte set = 0; set < buffTemplates.length; ++set) {
            int matches = 0;
            for (byte slot = 0; slot < itemSlots.length; ++slot) {
                for (byte member = 0; member < buffTemplates[set].requiredItems.length; ++member) {
                    if (itemSlots[slot] == buffTemplates[set].requiredItems[member]) {
                        ++matches;
                        if (matches >= buffTemplates[set].requiredItems.length) {
                            return set;
                        }
                    }
                }
            }
        }
        return -1;
    }

    // 激活套装效果
    private void applySetBonus(Player player, byte setIndex) {
        setBonusActive = true;
        this.setBonusIndex = setIndex;
        for (int i = 0; i < buffTemplates[setIndex].bonusEffects.length; ++i) {
            BuffTemplate.activeBonuses[buffTemplates[setIndex].bonusEffects[i]] = 1;
            switch (buffTemplates[setIndex].bonusEffects[i]) {
                case 0:
                    player.speed += 40;
                    break;
                case 1:
                    player.hitRate += 50;
                    break;
                case 2:
                    player.dodgeRate += 50;
                    break;
                case 3:
                    player.attack += 200;
                    break;
                case 4:
                    player.defense += 200;
                    break;
                case 5:
                    player.maxHp += 50;
                    break;
                case 6:
                    player.maxMp += 50;
                    break;
                case 7:
                    player.attack += 1000;
                    break;
                case 8:
                    player.defense += 500;
                    break;
                case 9:
                    // Besides raising the maximum, HP is refilled to the new maximum.
                    player.maxHp += 200;
                    player.hp = player.maxHp;
                    break;
                case 10:
                    player.maxMp += 200;
                    player.mp = player.maxMp;
                    break;
                case 11:
                    godMode = true;
                    break;
                case 12:
                    player.attack += 100;
                    break;
                case 13:
                    player.defense += 100;
                    break;
                default:
                    break;
            }
        }
    }

    // 取消套装效果
    private void removeSetBonus(Player player, byte setIndex) {
        setBonusActive = false;
        this.setBonusIndex = setIndex;
        for (int i = 0; i < buffTemplates[setIndex].bonusEffects.length; ++i) {
            // The activeBonuses entry is indexed by effect id, not by set.
            BuffTemplate.activeBonuses[buffTemplates[setIndex].bonusEffects[i]] = 0;
            switch (buffTemplates[setIndex].bonusEffects[i]) {
                case 0:
                    player.speed -= 40;
                    break;
                case 1:
                    player.hitRate -= 50;
                    break;
                case 2:
                    player.dodgeRate -= 50;
                    break;
                case 3:
                    player.attack -= 200;
                    break;
                case 4:
                    player.defense -= 200;
                    break;
                case 5:
                    player.maxHp -= 50;
                    break;
                case 6:
                    player.maxMp -= 50;
                    break;
                case 7:
                    player.attack -= 1000;
                    break;
                case 8:
                    player.defense -= 500;
                    break;
                case 9:
                    player.maxHp -= 200;
                    player.hp = player.maxHp;
                    break;
                case 10:
                    player.maxMp -= 200;
                    player.mp = player.maxMp;
                    break;
                case 11:
                    godMode = false;
                    break;
                case 12:
                    player.attack -= 100;
                    break;
                case 13:
                    player.defense -= 100;
                    break;
                default:
                    break;
            }
        }
    }

    public void drawTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (null == titleBackdrop) {
            titleBackdrop = loadImageResource("/xxxz.png", "");
        }

        graphics.setColor(5401100);
        String message = "";
        // The ASCII and full-width exclamation marks are chosen to match the font's punctuation
        // setting.
        if (BaseCanvas.asciiPunctuation) {
            message = "按任意键开始!";
        } else {
            message = "按任意键开始！";
        }
        if (null != titleBackdrop) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            graphics.drawImage(titleBackdrop, screenWidth / 2, screenHeight / 2, 3);
        }
        if (null != listView && null != listView.image && screenState == 101) {
            listView.update();
            listView.draw(graphics, screenWidth - 60, screenHeight - 30);
            // The prompt waits until action 0 has played to its last frame. The sprite is then
            // held on action 1, so this test stays true on later frames.
            if ((0 == listView.action && listView.frame >= listView.animation.frames.length - 1)
                || 1 == listView.action) {
                listView.setAction(1);
                if (null != titleBackdrop) {
                    // The prompt shows on 7 of every 10 frames (remainders 3 to 9), which makes it
                    // blink.
                    if (screenState == 101 && frameTick % 10 > 2) {
                        drawOutlinedString(graphics, message, (screenWidth - font.stringWidth(message)) / 2, screenHeight - 10 - fontHeight, 0, 16776960);
                    }
                }
            }
        }
    }

    protected void hideNotify() {
        // Hiding again while in state 39 or 38 must not overwrite previousState, or the screen to
        // return to would be lost.
        if (39 != screenState && 38 != screenState) {
            previousState = screenState;
            screenState = 39;
            stopMusic();
            this.gamePaused = true;
        }
    }

    protected void showNotify() {
        // Resuming is not done here. The time of showing is recorded and a resume is flagged,
        // while gamePaused stays set.
        if (this.gamePaused) {
            this.hiddenSinceTime = System.currentTimeMillis();
            this.resumePending = true;
        }
    }

    private void loadMenuImages() {
        // All loads share one try block, so a failure stops every load after it. Images guarded by
        // a null check are kept across calls; the others are reloaded each time.
        try {
            Image defaultMenu = resourceLoader.loadImage("/defaultmenu.png");
            Image selectMenu = resourceLoader.loadImage("/selectmenu.png");
            // The menu strips are cut into 64x26 tiles, one array for the normal look and one for
            // the selected look.
            menuTabImages[0] = splitImage(defaultMenu, 64, 26);
            menuTabImages[1] = splitImage(selectMenu, 64, 26);
            storyMapImage = resourceLoader.loadImage("/map.png");
            storyMapArrow = resourceLoader.loadImage("/smallMapHandle.png");
            if (null == menuTopImage) {
                menuTopImage = resourceLoader.loadImage("/menutop.png");
            }
            if (null == menuItemBgImage) {
                menuItemBgImage = resourceLoader.loadImage("/menuitembg.png");
            }

            if (null == menuHeroHeadImage) {
                menuHeroHeadImage = resourceLoader.loadImage("/menuherohead.png");
            }
            if (null == skillShowImages) {
                skillShowImages = splitImage(resourceLoader.loadImage("/skillshowimg.png"), 54, 54);
            }

            if (null == backgroundSprite) {
                backgroundSprite = new Scroller("/bbg.png", "/bbg.crd", false);
                backgroundSprite.setAction(5);
            }

            if (null == moneyIcon) {
                moneyIcon = resourceLoader.loadImage("/mn.png");
            }

            uiIconSheet = resourceLoader.loadImage("/ui6.png");
            uiIconImages = splitImage(uiIconSheet, 22, 19);
            menuHandleImage = resourceLoader.loadImage("/menuhandle.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseMenuImages() {
        // menuTabImages[1] must be at least as long as menuTabImages[0]. uiIconImages must hold at least
        // 5 entries.
        for (int i = 0; i < menuTabImages[0].length; ++i) {
            menuTabImages[0][i] = null;
            menuTabImages[1][i] = null;
        }
        uiIconSheet = null;
        for (int i = 0; i < 5; ++i) {
            uiIconImages[i] = null;
        }
        menuHandleImage = null;
        backgroundSprite = null;
        storyMapImage = null;
        storyMapArrow = null;
        menuTopImage = null;
        menuItemBgImage = null;
        menuHeroHeadImage = null;
        // Nulling these lets the next loadMenuImages reload them despite their null guards.
        moneyIcon = null;
        skillShowImages = null;
        // This asks the VM to reclaim the released image memory right away.
        System.gc();
    }
}
