package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends BaseCanvas implements Runnable {

    static String inputName, inputText;
    static final String[] SOUND_OPTIONS = { "  \u80cc\u666f\u97f3\u4e50" };
    static final String[] TITLE_TEXT = { "\u8fdb\u5165\u6e38\u620f",
            "\u5220\u9664\u89d2\u8272" };
    
    static final String[] ITEM_MENU_OPTIONS = { "\u4f7f\u7528", "\u70ed\u952e",
    "\u67e5\u770b", "\u5356\u51fa", "\u53d6\u6d88" };
    static final String[] YES_NO_OPTIONS = { "\u5426", "\u662f" };
    
    public static boolean music;
    
    public static ResourceLoader resourceLoader;
    static Image spriteImage;
    public static Image[] frameImages2;
    byte[] dataBuffer;
    
    public static byte BUTTON_BACK = 27;
    
    public static Player player;
    static Vector newScript;
    /** 变量表，元素为 ItemSlot */
    static Vector variables;
    public static Vector sprites = new Vector();
    static Vector triggerEvents = new Vector();
    int[] parsedIntCache;
    public static int deathCount;
    public static StateEffect[] spriteStates;
    static int currentPageIndex = 0;
    static int currentPageIndexBackup;
    private static int lineIndex2;
    public int commandIndex;
    /** 游戏状态 */
    public static int gameState;
    static boolean transitionActive;
    static int transitionType;
    static boolean hasPendingEvents = true;
    public static boolean menuOpen;
    /** 显示玩家信息 */
    public static boolean showHud = true;
    public boolean hasBlockingEvent;
    public Vector roleList;
    int[] blockX;
    int[] blockY;
    int[] blockWidths;
    int[] blockHeights;
    int wipeStep;
    byte wipeEffectStyle;
    private boolean isFlashing;
    int extraScriptLines;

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
        Player spriteObj;
        spriteObj = null;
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
            // stateValue is overwritten below. The params write goes to the shared spriteStates
            // entry, so it affects every sprite that later uses state 35.
            spriteStates[37].applyEffect(p, p.stateValue - 1, 37, 0, 0);
            spriteStates[38].applyEffect(p, p.stateValue - 1, 38, 0, 0);
            spriteStates[35].params[0] = 2;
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
            // Any index other than 35, 30 and 9 is delegated to spriteStates, so it must be a
            // valid index into that array.
            spriteStates[index].applyEffect(p, value, index, param, state);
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
        // the image falls back to loadCachedImage when the resource loader returns null.
        for (int i = 0; i < sprites.size(); i++) {
            p = ((Player) sprites.elementAt(i));
            if (p.eventId == eventCode) {
                p.avatarData = null;
                p.avatarImages[0] = null;
                p.loadAvatar(faceName, null);
                p.avatarImages[0] = resourceLoader.loadImage(imageName);
                if (p.avatarImages[0] == null)
                    p.avatarImages[0] = loadCachedImage(null, imageName, null);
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
                    player = (Player) sprites.elementAt(i);
                    if (player.eventId == 27) {
                        player.frameIndex = 0;
                        player.speed = player.baseSpeed;
                        player.animId = 0;
                        player.moveTimer = 0;
                        player.animMode = 1;
                        player.movable = true;
                    }
                }
                // The follow-up script is loaded only after expiry, and the entry is removed in
                // the same pass.
                if (d.scriptPath != null) {
                     loadScriptFile(resourceLoader, d.scriptPath);
                }
                roleList.removeElementAt(i);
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
        int value = parseNumber(direction);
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
        String var_s = "";
        int state = 0;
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
        int constantNum = parseNumber(condition.substring(op_pos + 1, condition.length()));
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
            for (int i = 0; i < variables.size(); i++) {
                ItemSlot slot = (ItemSlot) variables.elementAt(i);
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
        if (variables == null) {
            return 0;
        }
        for (int i = 0; i < variables.size(); i++) {
            ItemSlot gs = (ItemSlot) variables.elementAt(i);
            if (gs.name.toLowerCase().compareTo(varName.toLowerCase()) == 0) {
                return gs.value;
            }
        }
        return 0;
    }
    
    /**
     * 设置变量的值。变量 e9 为累加；变量 gs 同时更新 deathCount。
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
                ((ItemSlot) variables.elementAt(varIndex)).value += newValue;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // gs is also mirrored into the static deathCount.
        if (varName.equals("gs")) {
            deathCount = newValue;
        }
        ((ItemSlot) variables.elementAt(varIndex)).value = newValue;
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
            return getNthField(new StringBuffer().append(s).append(",")
                    .toString(), argPos, ",");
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
            return parseNumber(getCsvField(commandStr, page));
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * 更新当前脚本。
     */
    public final void updateScript() {
        if (newScript == null) {
            return;
        }
        if (gameState == 3) {
            // -1 means the script has not started yet, so it begins at the first line.
            if (lineIndex2 == -1) {
                lineIndex2 = 0;
            }
            
            if (lineIndex2 < newScript.size() && lineIndex2 >= 0) {
                executeCommand((String) newScript.elementAt(lineIndex2));
                lineIndex2++;
                while (extraScriptLines > 0) {
                    // After the current line, extraScriptLines further lines run in the same tick,
                    // each consuming one from the counter.
                    String commandStr = (String) newScript
                            .elementAt(lineIndex2);
                    executeCommand(commandStr);
                    lineIndex2++;
                    extraScriptLines--;
                }
                Player.actionDelay = 0;
            } else {
                // 当前剧本要执行的命令都已执行完毕。
                gameState = 5;
                newScript.removeAllElements();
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
            drawPanelBackground(g, x - 4, y, panelWidth + 8, panelHeight, true);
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
        for (int i = 0; i < panelWidth / height + 1; i++) {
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
                    - images[2].getWidth() + offsetY, 0);
            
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
}
