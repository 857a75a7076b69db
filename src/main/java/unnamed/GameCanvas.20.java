package unnamed;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {
    public static Buff[] effects;
    public static Skill[] accessoryTypes;
    private boolean isFlashing;
    public static final byte STATE_START_MENU = -2;
    private int cursorIndex;
    public static final byte STATE_PLAYER_INTERACT = 4;
    public static final byte STATE_DIALOG = 12;
    public static final byte STATE_EVENT = 62;
    public static final byte STATE_MAP_VIEW = 115;
    public static final byte STATE_CONFIRM = 64;
    static String pendingText;
    static String hintText;
    static final String[] mainMenuLabels = { "返回游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单" };
    static final String[] helpMenuItems = { "故事简介", "游戏帮助", "游戏关于" };
    static final String[] bgmMenuItems = { "  背景音乐" };
    static final String[] itemMenuLabels = { "使用", "查看", "卖出", "取消" };
    static final String[] itemMenuItems = { "使用", "热键", "查看", "卖出", "取消" };
    static final String[] confirmLabels = { "鉴定", "取消" };
    static final String[] buyMenuItems2 = { "买入", "查看", "取消" };
    static final String[] yesNoItems = { "是", "否" };
    static final String[] attributeNames = { "体力+", "真气+", "攻击+", "防御+", "闪避+", "暴击+", "移动速度+", "特殊效果+" };
    static boolean bgmEnabled;
    private static final byte STATE_SKILL_MENU_BUY = 78;
    public static byte screenState;
    public static byte previousState;

    public static boolean paused;
    public static boolean paused2;
    public static int frameCounter3;

    static Image titleImage;
    static Image[] iconImages;
    static Image cursorImage2;
    static Image backgroundImage4;
    public byte[] dirCodes = { 1, 20, 4, 21, 2, 18, 3, 19 };
    public static Image menuImage;
    public static Image digitImage;
    public static Image iconImage;
    public static Image arrowImage2;
    public static Image cursorImage;
    public static Image bannerImage;
    static Image cornerImage;
    public static byte[] flags = new byte[10];
    byte[] mapData;
    public static Player player;
    public static Vector sprites = new Vector();
    public static int cameraX;
    public static int cameraY;
    static int mapCols;
    static int mapRows;
    static int tileWidth;
    static int tileHeight;
    String dialogText3 = new String(" ");
    static String[] buyNames;
    public static boolean autoAttack;
    Menu currentDialog;
    Menu aboutMenu;
    Menu exitMenu;
    public static int gameState;
    int animTick2;
    public int currentLevel;
    public int lastTop;
    Scroller menuSprite;
    int choiceIndex;
    static String[] dialogLines;
    int selectedId;
    String pendingCommand;
    int lineCount;
    boolean[] enabledSlots;
    static Vector messageQueue = new Vector();
    static char[] bracketChars = { '{', '}', '#' };
    int dialogAnim;
    int dialogSpeed;
    int messageDuration;
    int attackTimer;
    int textPosY;
    int cooldown;
    int scrollPos;
    int eventDirection;
    int attackCount;
    int attackLimit;
    static int activeUnitSlot;
    int mapViewX;
    int mapViewY;
    int mapViewZoom;
    int moveMode;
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
    private static final int CREDITS_LINE_HEIGHT = 14;

    public int[] fadeSteps;
    public byte fadeIndex;
    private static final int FADE_MAX = 10;

    Menu backMenu;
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
                int idx2 = idx + 1;
                if (idx < 0 || idx >= mapData.length || idx2 < 0 || idx2 >= mapData.length) {
                    continue;
                }
                int value = ImageUtil.readShort(mapData[idx], mapData[idx2]);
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
        activeUnitSlot = unitId;
        // A mode of 0 or below matches units by roleId, and any other mode matches by eventId. The
        // first match rewrites activeUnitSlot to that unit's id, which is what getActorById looks
        // up. With no match, the original value is looked up as an id.
        if (mode <= 0) {
            for (int j = 0; j < sprites.size(); j++) {
                Player unit = (Player) sprites.elementAt(j);
                if (unit.roleId == activeUnitSlot) {
                    activeUnitSlot = unit.id;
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
                if (unit.eventId == activeUnitSlot) {
                    activeUnitSlot = unit.id;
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
        attackCount = 0;
        // The unit's base speed is read here, and forcedSpeed does not enter this count. A speed
        // of 0 falls back to 6 so the division below never divides by zero.
        int interval = getActorById(activeUnitSlot).speed;
        // An id of 0 skips the direction update.
        if (activeUnitSlot != 0) {
            getActorById(activeUnitSlot).direction = (byte) direction;
        }
        if (interval == 0) {
            interval = 6;
        }
        // This is the number of steps the event unit needs for count tiles, minus one. tileWidth
        // 16, speed 4 and count 3 give 3 * 4 - 1 = 11. Integer division drops remainders, so speed
        // 5 gives 3 steps per tile.
        attackLimit = count * (tileWidth / interval) - 1;
        screenState = STATE_EVENT;
        setTab(4);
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
        gameState = STATE_PLAYER_INTERACT;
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
                parts.addElement(new StringBuffer().append(piece).append(suffix).toString());
                start = i + 1;
                lastStart = start;
            }
        }
        parts.addElement(text.substring(lastStart, text.length()));
        String result = new String();
        for (int i = 0; i < parts.size(); i++) {
            result = new StringBuffer().append(result).append((String) parts.elementAt(i)).toString();
        }
        parts.removeAllElements();
        Object unused = null;
        return result;
    }

    public void centerOnHero() {
        // This is the hero position less half a screen, in 16-pixel map-view cells. x 300 on a
        // 240-wide screen gives (300 - 120) / 16 = 11. The current zoom is kept.
        setMapView((player.x - screenWidth / 2) / 16, (player.y - screenHeight / 2) / 16, mapViewZoom);
    }

    public void setMapView(int mapX, int mapY, int zoom) {
        moveMode = 0;
        this.mapViewX = mapX;
        this.mapViewY = mapY;
        paused2 = true;
        mapViewZoom = zoom;
        // A zoom of zero or below falls back to 10. centerViewAt always passes 0.
        if (mapViewZoom <= 0) {
            mapViewZoom = 10;
        }
        screenState = STATE_MAP_VIEW;
        setTab(4);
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
        Object unused = null;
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
            Object unused = null;
            for (int i = 0; i < sprites.size(); i++) {
                Player sprite = (Player) sprites.elementAt(i);
                if (id == sprite.roleId) {
                    sprite.showBubble(text, 500);
                }
            }
            return;
        }
        lineCount = 0;
        selectedId = id;
        // effects must have an entry at id. A non-null pendingCommand replaces the speaker name.
        String name = effects[id].name;
        if (pendingCommand != null) {
            name = pendingCommand;
        }
        String prefix = new StringBuffer().append("{1").append(name).append("：}").toString();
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
        fullMessage = new StringBuffer().append(prefix).append(text).toString();
        // The wrap width leaves textMargin on both sides plus 2 pixels.
        dialogLines = wrapText(fullMessage, screenWidth - textMargin * 2 - 2);
        attackTimer = 0;
        scrollPos = 0;
        cooldown = 0;
        textPosY = 2;
        screenState = STATE_DIALOG;
        setTab(4);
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
        ((Scroller) menuSprite).frameIndex = 0;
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
            if (((Scroller) creditsScroller).frameIndex >= ((Scroller) creditsScroller).frameCount - 1) {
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
        setTab(4);
    }

    /* ---------- 像素涅槃效果 ---------- */
    public void fadeImage(int[] pixels, boolean forward) {
        // Only steps 0..FADE_MAX-1 are applied. Outside that range both the pixels and the image
        // stay unchanged. fadeSteps needs at least FADE_MAX entries.
        if (fadeIndex < FADE_MAX && fadeIndex >= 0) {
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] != 0xFFFFFF) {
                    // Keeps the pixel's RGB bits and ORs in fadeSteps[fadeIndex]. Pixels equal to
                    // 0xFFFFFF are left as they are. The array is changed in place and reused by
                    // the next call.
                    pixels[i] = ((pixels[i] & 0xFF0000) >> 16) << 16 | ((pixels[i] & 0xFF00) >> 8) << 8 | (pixels[i] & 0x000FF)
                            | fadeSteps[fadeIndex];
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
        if (animTick2 % 4 > 1) {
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
            TextUtil2.drawOutlined(g, creditsLines[i], screenWidth - TextUtil2.stringWidth(creditsLines[i]) >> 1, y, 0x660014, 0xFF58C8);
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
        setTab(3);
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
        gameState = STATE_PLAYER_INTERACT;
    }

    public void enqueueMessage(String text, int duration, boolean flag, int extra) {
        // messageDuration keeps the raw value, 0 included, while the queued entry uses 40 for 0.
        // Each entry is {text, duration, flag}, with the flag as "true" or "false".
        messageDuration = duration;
        if (duration == 0) {
            duration = 40;
        }
        String[] parts = { text, new StringBuffer().append("").append(duration).toString(), new StringBuffer().append("").append(flag).toString() };
        messageQueue.addElement(parts);
        dialogSpeed = 2;
        dialogAnim = 0;
    }

    public void resetGame() {
        creditsScroller = null;
        isFlashing = false;
        screenState = STATE_START_MENU;
        titleImage = null;
        dialogText3 = " ";
        clearMapData();
        resetGame2();
        currentDialog = null;
        menuImage = null;
        digitImage = null;
        iconImage = null;
        backgroundImage4 = null;
        currentLevel = 0;
        lastTop = 0;
        bgmEnabled = false;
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
        aboutMenu = new Menu(prompt, options, 0, 0, 2, 1, 0, 0, 0);
        aboutMenu.layout = aboutMenu.layout;
        aboutMenu.refresh();
        aboutMenu.prepare();
        // An out-of-range default falls back to the first option.
        if (defaultChoice < 0 || defaultChoice >= options.length) {
            defaultChoice = 0;
        }
        aboutMenu.selectedIndex = defaultChoice;
        // The current state is kept so the dialog can return to it.
        previousState = screenState;
        screenState = STATE_CONFIRM;
        setTab(4);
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
        if (player.skillLevels[skillIndex] < accessoryTypes[skillIndex].levelCount - 1) {
            exitMenu = new Menu(new StringBuffer().append(label).append(accessoryTypes[skillIndex].levelNames[player.skillLevels[skillIndex] + 1]).toString(),
                    options, 0, 0, 2, 1, 0, 0, 0);
            exitMenu.layout = exitMenu.layout;
            exitMenu.refresh();
            exitMenu.prepare();
            if (defaultChoice < 0 || defaultChoice >= options.length) {
                defaultChoice = 0;
            }
            exitMenu.selectedIndex = defaultChoice;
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
        loadImages();
        previousState = screenState;
        screenState = STATE_SKILL_MENU_BUY;
    }
}
