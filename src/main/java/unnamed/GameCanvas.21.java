package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {
    static String titleText;
    static String bodyText;
    static final String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
    static final String[] helpMenuItems = {"\u6545\u4e8b\u7b80\u4ecb", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e"};
    static final String[] roleMenuItems = {"\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272"};
    static final String[] itemMenuItems = {"\u4f7f\u7528", "\u70ed\u952e", "\u67e5\u770b", "\u5356\u51fa", "\u53d6\u6d88"};
    static final String[] yesNoItems = {"\u5426", "\u662f"};
    static String[] extraLines;
    static final String[] upgradeStates = {"\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b",
            "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"};
    static short[] itemIds;
    public static byte screenState;
    Menu actionMenu;
    public static boolean statusFlag;
    public static boolean readyFlag;
    public static boolean paused2;
    static int highlightColor = 14460940;
    public static ResourceLoader resourceLoader;
    static Image titleImage;
    public Image[] frameImages;
    public static Image[] iconImages;
    public static Image headerImage2;
    public static Image panelImage;
    public static Image arrowImage;
    public static Image cursorImage;
    public static Image borderImage;
    public static Image backgroundImage;
    static Image buttonImage;
    static Image barImage;
    static Image markImage;
    static Image shadowImage;
    public static byte[] flags = new byte[10];
    byte[] saveData;
    public static Player player;
    public static Vector sprites = new Vector<>();
    String[] dialogLines;
    static int tileWidth;
    static int tileHeight;
    static String[] cachedImageKeys = new String[GameCanvas.imageCacheSize];
    static Image[] cachedImages = new Image[GameCanvas.imageCacheSize];
    static String[] cachedImagePaths = new String[GameCanvas.imageCacheSize];
    public static int selectedIndex3;
    public static int frameCounter4;
    static int eventCount;
    int visibleRows = 5;
    int scrollOffset;
    public static ItemType[] itemTypes;
    public static Skill[] skills;
    public static ShopTemplate[] equipTemplates;
    boolean pendingRefresh;
    public static boolean finished;
    int tickCount = 0;
    int tickLimit;
    int blinkTimer;
    int blinkState;
    public static boolean autoAttack;
    static int bagCapacity = 0;
    static short[] itemIds2;
    static short[] shopItemIds;
    static byte[] itemCounts2;
    static byte[] bagFlags;
    static short[] itemSlots = new short[GameCanvas.slotCount];
    static byte[] bagCounts = new byte[GameCanvas.slotCount];
    Menu cursor;
    MenuLayout infoPanel;
    boolean running = true;
    String messageText;
    public static int gameState;
    static Image hintImage;
    static String[] roleKeys = new String[40];
    static RoleData[] monsterTemplates = new RoleData[40];
    private int bonusCount;
    static int menuIndex;
    int selectedSlot;
    private byte panelOpen;
    private int wipeColor;
    private int wipeTick;
    private int stepTop;
    private int stepBottom;
    private int heightTop;
    private int panelX;
    private int wipeSteps;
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
    private String[] tipLines;

    // 扩充背包容量, 新格子为空, 旧物品原样保留
    public void expandBag(int extra) {
        // The bag grows by extra slots. It must not shrink: a negative extra makes the new arrays
        // shorter than the old ones, and the copy loop below would overrun them. All three old
        // arrays must already exist.
        bagCapacity += extra;
        short[] oldIds = itemIds2;
        byte[] oldCounts = itemCounts2;
        byte[] oldFlags = bagFlags;
        itemIds2 = new short[bagCapacity];
        itemCounts2 = new byte[bagCapacity];
        bagFlags = new byte[bagCapacity];
        // Every new slot is first marked empty with id -1, which is the marker addItem looks for.
        // The old entries are then copied back to the same indices, so existing slot numbers stay
        // valid.
        for (int i = 0; i < itemIds2.length; i++) {
            itemIds2[i] = -1;
            itemCounts2[i] = 0;
            bagFlags[i] = 0;
        }
        for (int i = 0; i < oldIds.length; i++) {
            itemIds2[i] = oldIds[i];
            itemCounts2[i] = oldCounts[i];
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

    public static Player createSprite(int spriteIdFlag, int dir, int par1,
            int par2, int tileX, int tileY) {
        // The counter is raised before construction, so each sprite gets the next event id.
        eventCount++;
        Player pi = new Player(spriteIdFlag, eventCount, 0);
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
        pi.direction = (byte) dir;
        pi.scriptId = (short) par1;
        pi.scriptParam = (short) par2;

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
        panelOpen = direction;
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
        switch (panelOpen) {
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
                // Clearing panelOpen ends the wipe, so later calls draw nothing.
                panelOpen = 0;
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
        eventCount++;
        Player n = new Player(baseSpriteId, eventCount, refIndex);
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
        eventCount++;
        Player n = new Player(spriteId, eventCount, 0);
        n.animIndex = (byte) (subIndex - 1);
        n.setAnim(subIndex);
        n.pixelX = px;
        n.homeX = n.pixelX;
        n.pixelY = py;
        n.homeY = n.pixelY;
        n.tileX = px;
        n.tileY = n.tileX;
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
        // The potion notice is shown at most once, guarded by hasPotion, and only while the gs
        // variable is positive.
        if (!hasPotion && itemId == 163 && getVariable("gs") > 0) {
            hasPotion = true;
            addMessage("恭喜你获得了无敌药水，使用时将获得20秒无敌", 1000, false);
            addMessage("你可以把它设置在快捷键里", 1000, false);
        }
        int maxStack;
        boolean original;
        int i, j;
        maxStack = itemTypes[itemId].maxStack;
        // This returns -1 as soon as no slot is empty, before any existing stack is considered.
        i = -1;
        for (j = 0; j < itemIds2.length; j++) {
            if (itemIds2[j] == -1) {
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
        for (j = 0; j < itemIds2.length; j++) {
            // 找到这个id的物品
            if (itemId == itemIds2[j]) {
                original = true;
                i = j;
                break;
            }
        }
        if (original) {
            // 如果有相同id的，判断是否超出最大堆叠数
            if (itemCounts2[i] < maxStack) {
                itemCounts2[i] += (byte) subType;
            } else {
                // When that stack is full, an empty slot is picked first. The second loop then
                // overrides it with any later stack of the same id that still has room.
                for (j = 0; j < itemIds2.length; j++) {
                    if (itemIds2[j] == -1 && itemCounts2[j] < maxStack) {
                        i = j;
                        break;
                    }
                }
                for (j = 0; j < itemIds2.length; j++) {
                    if (itemId == itemIds2[j] && itemCounts2[j] < maxStack) {
                        i = j;
                        break;
                    }
                }

                if (itemCounts2[i] < maxStack) {
                    itemCounts2[i] += (byte) subType;
                    itemIds2[i] = itemId;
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
            for (j = 0; j < itemIds2.length; j++) {
                if (itemIds2[j] == -1) {
                    i = j;
                    break;
                }
            }
            itemCounts2[i] = (byte) subType;
            itemIds2[i] = itemId;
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
        bagCounts[slotId] = 0;
        applyItemEffect(slotIdx, 1, 0, (byte) 0);
    }

    /**
     * 删除精灵, 可同时清理该精灵对应的图片/角色缓存。
     *
     * @param targetId 目标ID
     * @param mode    匹配模式:
     *                0 = 按编号 (indexOf) 删除单个, 同时重置 selectedIndex3
     *                1 = 按 instanceId 删除所有匹配
     *                2 = 按 spriteId 反复遍历删除所有匹配
     * @param flush   大于 0 时删除后清理名称缓存
     */
    public void removeSprites(int targetId, int mode, int flush) {
        if (targetId < 0 || sprites == null || sprites.size() == 0) {
            return;
        }
        String s1 = "";
        String s2 = "";
        Player n;
        switch (mode) {
        case 0:
            // The selection is cleared before removal, because list indices shift afterwards. Ids
            // above eventCount were never issued and are ignored.
            selectedIndex3 = -1;
            if (targetId <= eventCount) {
                int i = indexOf(targetId);
                n = (Player) sprites.elementAt(i);
                s1 = n.imageNames[0];
                s2 = n.roleName;
                sprites.removeElementAt(i);
            }
            break;
        case 1:
            for (int j = 0; j < sprites.size(); j++) {
                n = (Player) sprites.elementAt(j);
                if (n.instanceId == targetId) {
                    s1 = n.imageNames[0];
                    s2 = n.roleName;
                    sprites.removeElementAt(j);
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
                        s1 = n.imageNames[0];
                        s2 = n.roleName;
                        sprites.removeElementAt(j);
                    }
                }
            }
            break;
        }
        // Only the names of the last sprite removed are passed on for cache cleanup.
        if (flush > 0) {
            clearNames(s1, s2);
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
        saveIndex = savepoint;
        switch (priceMode) {
        case 0:
        case 1:
            if (priceMode == 0) {
                // Shop slots are padded to a multiple of 4 with at least 24 entries. For example,
                // 10 items give 10/4+1 = 3 rows, raised to 6, so 24 slots, and indices 10 to 23
                // are set to -1.
                int div = equipTemplates[saveIndex].itemIds.length;
                int sz = div / 4 + 1;
                if (sz < 6) {
                    sz = 6;
                }
                shopItemIds = new short[sz * 4];
                byte[] emptyFlags = new byte[shopItemIds.length];
                priceRate = equipTemplates[saveIndex].priceRate;
                priceMode = 0;
                for (int i = 0; i < shopItemIds.length; i++) {
                    if (i > div - 1) {
                        shopItemIds[i] = -1;
                        emptyFlags[i] = 1;
                        continue;
                    }
                    shopItemIds[i] = equipTemplates[saveIndex].itemIds[i];
                }
                // The shop list replaces itemIds, so the effect preview below reads shop items.
                itemIds = shopItemIds;
                cursor = createScene((short) 1);
            } else {
                cursor = createScene((short) 5);
            }
            // The panel is placed for a 240x320 reference screen and shifted by half the
            // difference. For example, a width of 176 gives x = 165 - 32 = 133.
            infoPanel = new MenuLayout(
                165 - (240 - screenWidth) / 2,
                102 - (320 - getHeight()) / 2, 4, 110, cursor);
            cursor.setLayout(infoPanel);
            infoPanel.setBorderColor(43761);
            infoPanel.setFillColor(16564);
            infoPanel.setTextColor(16711680);
            infoPanel.setBackground(backgroundImage);
            screenState = 106;
            cursor.setActive(false);
            // Mode 0 previews the selected shop item. Otherwise the selected bag slot is previewed
            // together with its flag.
            if (priceMode == 0) {
                applyItemEffect(itemIds[cursor.getSelected()], (byte) 1, 0, 0);
            } else {
                applyItemEffect(itemIds2[cursor.getSelected()], bagFlags[cursor.getSelected()], 0, 0);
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
        if (headerImage2 == null) {
            headerImage2 = resourceLoader.loadImage("/mn.png");
        }
    }
    public void releaseMenuImage() {
        headerImage2 = null;
    }
    public void idleHook(int value) {}

    public void addGold(int amount) {
        player.gold += amount;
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
        bossActive = true;
        bossTimer = secs;
        gameState = 4;
    }
    public void applySpriteState(int targetId, int param1, int property,
            int value, int byIndex) {
        // byIndex > 0 matches on instanceId, otherwise on spriteId. Every match is updated, not
        // only the first.
        for (int i = 0; i < sprites.size(); i++) {
            Player n = (Player) sprites.elementAt(i);
            if (byIndex > 0) {
                if (n.instanceId == targetId) {
                    setSpriteState(n, param1, property, value);
                }
            } else if (n.spriteId == targetId) {
                setSpriteState(n, param1, property, value);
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
    public void updateSprites(int type, int value, int property, int parm1,
            int parm2, int parm3, int parm4) {
        // property is made zero-based once, before the loop, so every matched sprite gets the same
        // value.
        property--;
        for (int i = 0; i < sprites.size(); i++) {
            Player ni = (Player) sprites.elementAt(i);
            // parm1 <= 0 matches on spriteId, otherwise on instanceId.
            if (parm1 <= 0) {
                if (ni.spriteId == type) {
                    ni.runAction(value, property, parm2, parm3, parm4);
                }
            } else if (ni.instanceId == type) {
                ni.runAction(value, property, parm2, parm3, parm4);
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
        String str = null;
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
        for (int i = 0; i < itemIds2.length; i++) {
            if (srcId == itemIds2[i]) {
                if (itemTypes[srcId].maxStack > 1) {
                    if (itemCounts2[i] >= count) {
                        itemCounts2[i] -= count;
                    }
                    if (itemCounts2[i] <= 0) {
                        itemIds2[i] = -1;
                    }
                } else {
                    itemIds2[i] = -1;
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
            player.gold = 0;
            player.level = 50;
            for (int i = 0; i < savedEquips.length; i++) {
                player.skillLevels[savedEquips[i]] = (byte) (skills[savedEquips[i]].maxLevel - 1);
                if (i < 4) {
                    Player.hotkeys[i] = (short) savedEquips[i];
                }
            }
            return;
        }
        resetBattle();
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
        for (int i = 0; i < savedEquips.length; i++) {
            // -1 marks each saved skill as unlearned and clears the first four hotkeys.
            player.skillLevels[savedEquips[i]] = -1;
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
        frameCounter4 = 0;
        // A new tip is chosen only when entering state 13, so repeated calls keep the tip already
        // shown. Lines wrap 30 pixels narrower than the screen.
        if (screenState != 13) {
            menuIndex = ImageUtil.randomInt(0, StringTable.hints.length);
            tipLines = null;
            tipLines = wrapTextFixed(StringTable.hints[menuIndex], screenWidth - 30, '\n');
        }
        screenState = (byte) 13;
        paused2 = true;
        panelOpen = 0;
        finished = true;
        running = false;
        resetPendingEvents(true);
    }
}
