package unnamed;

import com.hakuna.midlet.Tradition;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas class for the game. Handles level logic, scenes and animation.
 */
public class GameCanvas extends BaseCanvas implements Runnable {

    //------------------------------------------------------------------------
    // 游戏文本常量
    static String pendingText;
    static String hintText;
    static int loadingCounter = 0;

    // ----- 游戏常量 -----
    static final String[] mainMenuLabels = {           // 主菜单项
            "返回游戏",      // 返回游戏
            "保存游戏",      // 保存游戏
            "游戏帮助",      // 游戏帮助
            "游戏设置",      // 游戏设置
            "回主菜单",      // 回主菜单
    };
    static final String[] itemMenuLabels = { // 道具子菜单
            "使用",
            "查看",
            "卖出",
            "取消"
    };
    static final String[] buyMenuItems2 = { // 购买子菜单
            "买入",
            "查看",
            "取消"
    };
    static final String[] difficultyLabels = {         // 难度等级名称
            "简单",      // 简单
            "中等",      // 中等
            "高级",      // 高级
            "噩梦"       // 噩梦
    };
    static final String[] upgradeLabels = {            // 升级状态文本
            "可以升级",
            "最高级别",
            "暂时不能升级"
    };

    //------------------------------------------------------------------------
    public static byte screenState;                            // 当前屏幕状态

    public static boolean isMusicOn;
    public static boolean adsEnabled;
    public static boolean soundEnabled;
    public static boolean canMove;
    public static boolean paused2;
    public static int frameCounter3;           // 每帧的最短时间（毫秒）

    public static ResourceLoader bgmPlayerA;   // 当前屏幕尺寸的资源包
    public static ResourceLoader resourceLoader;
    static Image titleImage;
    static Image mapImage;
    public static Image[] attributeIcons;      // 属性图标数组
    public static Image[] effectImages;        // 表情图片数组
    public static Image[] cornerImages;        // 游戏菜单图片数组
    public static Image digitImage;
    public static Image iconImage;                   // "/mf.png"
    public static Image boldDigits;
    public static Image redDigits;
    public static Image buttonImage;
    public static Image arrowImage;
    public static Image frameImage;
    public static Image coinImage;
    public static Image barImage;

    public static Image bannerImage;
    static Image cornerImage;
    static Image bannerImage2;
    static Image arrowImage4;
    static Image energyDigits;
    static Image atkLabelImage;

    // ----- 闪烁效果 -----
    static int flashFrame = 0;                // 闪烁帧计数
    static boolean flashActive = false;       // 闪烁激活标记

    //------------------------------------------------------------------------
    // ----- 游戏变量 -----

    int loadStep;
    public static byte[] flags = new byte[10];
    public static Player player;                  // player
    public static Vector sprites = new Vector();
    static Vector damageTexts = new Vector();
    static Vector activeObjects = new Vector();
    public static int cameraX;     // 画面坐标
    public static int cameraY;     // 画面坐标
    static int mapCols;                      // map cols
    static int mapRows;                      // map rows
    static int tileWidth;                         // tile width
    static int viewCols;
    static int viewHalfH;
    public static int frameCounter4;
    public static int phase;
    public static ItemDef[] accessoryTypes;
    static Image[] enemyImages;
    static Image[] equipLevelBg;
    int animTick;
    int idleTicks;
    static Vector pendingMessages = new Vector();
    public static boolean autoAttack;
    static int keyTimer;
    static int currentSlot;
    Menu activeDialog;
    Menu currentDialog;
    Menu battleScene;
    Menu bagMenu;
    Menu bagPanel;
    Menu shopMenu;
    Menu lastMenu;
    int cursorRow2;
    int currentValue;
    public static int gameState;
    int animTick2;
    boolean loading;
    public int selectedIndex2 = 0;
    public Menu equipMenu;
    private Scroller listView;
    String currentMidi; // 当前MIDI路径
    static String packPath; // 资源包文件路径（如 "/oe_128.pak"）
    public static int bannerTicks = -1;
    static int lastDamage;
    static int lastAdjust;
    static int lastBonus;
    static int lastCrit;
    static int cursorPos;
    static String damageText;
    static boolean eventsEnabled = true;
    public static int countdown = 50;
    static int currentSceneId;
    static long startTime;
    private int bossCooldown;
    public static int comboTicks;
    public static int hitTicks;
    public static boolean keyReady;
    public static int eventTimer;
    private boolean introPending;
    int choiceIndex;
    public static Vector effectList = new Vector();
    static boolean alertShown;
    static int alertTicks;
    public String dialogText2;
    static String[] dialogLines;
    int lineIndex;
    int lineCount;
    static int frameCounter;
    static int nextTurnTick;
    static boolean isBusy = false;
    static int shakeAmount;
    boolean[] enabledSlots;
    public int charsShown;
    int charsTotal;
    int textPosY;
    int attackTimer;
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
    static int bossTimer;
    static boolean bossActive;
    public int listOffset;
    int loadCounter;
    private long hiddenSinceTime;
    private long nowTime;
    private boolean resumePending;

    public void loadResources() {
        currentMidi = null;
        // Each group is loaded once, keyed on its first image. Calling this again reloads only the
        // pack, the music state and the counters.
        if (digitImage == null) {
            digitImage = resourceLoader.loadImage("/num.png");
            boldDigits = resourceLoader.loadImage("/numB.png");
            redDigits = resourceLoader.loadImage("/numC.png");
            buttonImage = resourceLoader.loadImage("/num1.png");
            barImage = resourceLoader.loadImage("/num2.png");
            bannerImage = resourceLoader.loadImage("/levelnum.png");
            coinImage = resourceLoader.loadImage("/starkr.png");
            attributeIcons = splitImage(resourceLoader.loadImage("/attrubutesymbol.png"), 5, 8);
            arrowImage = resourceLoader.loadImage("/num4.png");
            frameImage = resourceLoader.loadImage("/attributenum.png");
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
        if (arrowImage4 == null) {
            arrowImage4 = resourceLoader.loadImage("/herohead.png");
            bannerImage2 = resourceLoader.loadImage("/skrect.png");
            energyDigits = resourceLoader.loadImage("/numenergy.png");
            atkLabelImage = resourceLoader.loadImage("/numlife.png");
        }
        // 依次尝试各屏幕尺寸的资源包，直到加载成功
        packPath = "/oe_128.pak";
        // Releases the pack from an earlier call before the first new attempt.
        if (bgmPlayerA != null) {
            bgmPlayerA.release();
            bgmPlayerA = null;
        }
        bgmPlayerA = new ResourceLoader(packPath, true);
        if (bgmPlayerA.loaded == false) {
            packPath = "/oe_160.pak";
            bgmPlayerA = new ResourceLoader(packPath, true);
        }
        if (bgmPlayerA.loaded == false) {
            packPath = "/oe_176.pak";
            bgmPlayerA = new ResourceLoader(packPath, true);
        }
        if (bgmPlayerA.loaded == false) {
            packPath = "/oe_204.pak";
            bgmPlayerA = new ResourceLoader(packPath, true);
        }
        if (bgmPlayerA.loaded == false) {
            packPath = "/oe_208.pak";
            bgmPlayerA = new ResourceLoader(packPath, true);
        }
        if (bgmPlayerA.loaded == false) {
            packPath = "/oe_240.pak";
            bgmPlayerA = new ResourceLoader(packPath, true);
        }
        if (bgmPlayerA.loaded == false) {
            packPath = "/oe_320.pak";
            bgmPlayerA = new ResourceLoader(packPath, true);
        }
        if (listView == null) {
            listView = new Scroller("/logo.png", "/logo.crd", true);
            listView.setAnimation(0);
            listView.playMode = 1;
        }
        if (mapImage == null) {
            mapImage = bgmPlayerA.loadImage("/ad.png");
        }
        if (enemyImages == null) {
            enemyImages = splitImage(resourceLoader.loadImage("/equipicon.png"), 18, 14);
        }
        if (equipLevelBg == null) {
            equipLevelBg = splitImage(resourceLoader.loadImage("/equiplevelbg.png"), 18, 14);
        }
        for (int i = 0; i < Player.sceneCounters.length; i++) {
            Player.sceneCounters[i] = 0;
        }
        loadStep = 0;
        loadCounter = 0;
        frameCounter4 = 0;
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

            frameCounter4++;
            phase++;
            animTick++;
            animTick2++;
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
                            player2.setVolume(flags[4] * 3 * 4);
                            player2.prepare();
                            player2.play();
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
            if (bossActive && bossTimer > 0) {
                bossTimer--;
                // When the boss timer runs out, gameState is forced to 3.
                if (bossTimer <= 0) {
                    bossActive = false;
                    bossTimer = 0;
                    gameState = 3;
                }
            }

            // 主游戏循环
            switch (screenState) {
                // Every menu and dialog reference is dropped before the reset, so none carries
                // over into the new game.
                case -2:
                    currentDialog = null;
                    activeDialog = null;
                    lastMenu = null;
                    equipMenu = null;
                    dialogText2 = null;
                    shopMenu = null;
                    bagMenu = null;
                    bagPanel = null;
                    resetGame();
                    break;
                case 62:
                case 28:
                case 12:
                case 11:
                case 115: {
                    for (int index = 0; index < effectList.size(); ++index) {
                        final Effect effect = (Effect) effectList.elementAt(index);
                        effect.update();
                        if (effect.timeLeft() <= 0L) {
                            effectList.removeElementAt(index);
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
                    if (screenState == 12) {
                        // attackTimer must be nonzero when this state starts, or the division
                        // throws. The slide slows as the divisor doubles up to 32. With
                        // screenWidth 240 and attackTimer 2, textPosY goes 120, 180, 210, 225,
                        // 232, then 7 per frame.
                        this.textPosY += screenWidth / this.attackTimer;
                        this.attackTimer *= 2;
                        if (this.attackTimer >= 32) {
                            this.attackTimer = 32;
                        }
                        if (this.textPosY >= screenWidth) {
                            this.textPosY = screenWidth;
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
                    // its idle action after two frames without moving. Any movement re-records the
                    // position instead.
                    if (gameState == 5 && !isMusicOn && !adsEnabled && !soundEnabled && !canMove) {
                        this.attackCooldown = 0;
                        if (player.lastX == player.posX && player.lastY == player.posY) {
                            ++this.choiceIndex;
                            if (this.choiceIndex > 1) {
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
                    // The flash lasts until flashFrame passes 6, then switches itself off.
                    if (flashActive) {
                        ++flashFrame;
                        if (flashFrame > 6) {
                            flashFrame = 0;
                            flashActive = false;
                        }
                    }
                    // 画面震动
                    if (isBusy) {
                        if (frameCounter % 2 == 0) {
                            cameraY += shakeAmount;
                            cameraX -= shakeAmount;
                        } else {
                            cameraY -= shakeAmount;
                            cameraX += shakeAmount;
                        }
                        frameCounter++;
                        if (frameCounter > nextTurnTick && frameCounter % 2 == 0) {
                            isBusy = false;
                            frameCounter = nextTurnTick = 0;
                        }
                    }
                    // 镜头平移到目标位置后回到状态11
                    if (screenState == 115) {
                        scrollMap();
                        if (moveMode == 0) {
                            final int zoneWidth = mapCols - viewCols;
                            final int zoneHeight = mapRows - viewHalfH;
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
                            if (cameraX + mapViewZoom < targetX) {
                                cameraX += mapViewZoom;
                                offsetX += mapViewZoom;
                            } else {
                                stepRight = false;
                            }
                            if (cameraX - mapViewZoom > targetX) {
                                cameraX -= mapViewZoom;
                                offsetX -= mapViewZoom;
                            } else {
                                stepLeft = false;
                            }
                            if (cameraY + mapViewZoom < targetY) {
                                cameraY += mapViewZoom;
                                offsetY += mapViewZoom;
                            } else {
                                stepDown = false;
                            }
                            if (cameraY - mapViewZoom > targetY) {
                                cameraY -= mapViewZoom;
                                offsetY -= mapViewZoom;
                            } else {
                                stepUp = false;
                            }
                            // All four axes have stalled, so the pan is done. The accumulated
                            // offset is kept in savedX/savedY before returning to state 11.
                            if (stepUp == false && stepDown == false && stepLeft == false && stepRight == false) {
                                savedX = offsetX;
                                savedY = offsetY;
                                offsetX = offsetY = 0;
                                paused2 = false;
                                this.setTab(3);
                                screenState = 11;
                            }
                        } else {
                            if (mapViewX > 0) {
                                mapViewX -= mapViewZoom;
                                cameraX -= mapViewZoom;
                            }
                            if (mapViewX < 0) {
                                mapViewX += mapViewZoom;
                                cameraX += mapViewZoom;
                            }
                            if (mapViewY > 0) {
                                mapViewY -= mapViewZoom;
                                cameraY -= mapViewZoom;
                            }
                            if (mapViewY < 0) {
                                mapViewY += mapViewZoom;
                                cameraY += mapViewZoom;
                            }
                            if (mapViewX == 0 && mapViewY == 0) {
                                paused2 = false;
                                this.setTab(3);
                                screenState = 11;
                            }
                        }
                    }
                    if (activeObjects.size() > 0 && eventsEnabled) {
                        for (int index = 0; index < activeObjects.size(); ++index) {
                            final Player pending = (Player) activeObjects.elementAt(index);
                            if (!isOnScreen(pending)) {
                                ++pending.respawnTicks;
                            }
                            // Respawn waits only counts while the object is off screen. The
                            // respawn needs both the tile column and the tile row to differ from
                            // the player's.
                            if (pending.respawnTicks > pending.respawnDelay && pending.tileX != player.posX / tileWidth && pending.tileY != player.posY / tileWidth) {
                                pending.respawnTicks = 0;
                                this.spawnSprite(pending.typeId, 4, pending.tileX, pending.tileY, 0, 0, 0, 0, 0);
                                activeObjects.removeElementAt(index);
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
                    if (screenState == 62) {
                        final Player unit = this.getActorById(activeUnitSlot);

                        // The post-increment runs attackLimit + 1 steps: counts 0 through
                        // attackLimit. Slot 0 moves through handleDirection; other slots move
                        // their unit directly.
                        if (attackCount++ <= attackLimit) {
                            if (activeUnitSlot == 0) {
                                handleDirection(eventDirection, true);
                            } else {
                                this.applyDirection(unit, true);
                            }
                        } else {
                            unit.scripted = false;
                            unit.scriptStep = 0;
                            this.setTab(3);
                            screenState = 11;
                            activeUnitSlot = -1;
                        }
                    }
                }
                break; // case11
                case 14: {
                    // currentValue adds up frame time in ms. With frameCounter3 50 and cursorRow2
                    // 2000, the screen ends after 40 frames.
                    currentValue += frameCounter3;
                    battleScene.update();
                    if (currentValue >= cursorRow2) {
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
                    if (isMusicOn) {
                        listOffset--;
                    }
                    if (adsEnabled) {
                        listOffset++;
                    }
                    break;
                case 100: {
                    try {
                        // Each splash image stays for 20 frames counted by frameCounter4. An
                        // IOException is only logged, and the schedule still advances.
                        if (ChatState.firstImagePending) {
                            ChatState.firstImagePending = false;
                            selectedIndex2 += 20;
                            titleImage = Image.createImage("/sp1.png");
                        }
                        if (ChatState.secondImagePending && frameCounter4 >= selectedIndex2) {
                            ChatState.secondImagePending = false;
                            selectedIndex2 += 20;
                            titleImage = Image.createImage("/sp2.png");
                        }
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                    // Once past the last splash, the image is dropped and state 84 starts with
                    // flags[0] cleared.
                    if (frameCounter4 >= selectedIndex2) {
                        titleImage = null;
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
            while (System.currentTimeMillis() - currentTimeMillis < frameCounter3) {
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
                    final int baseDamage = accessoryTypes[skillId].baseDamage;
                    final int percent = accessoryTypes[skillId].damagePercents[player.skillLevels[skillId]];
                    damage = baseDamage + src.magicAttack * percent / 100;
                } else {
                    final int baseDamage = accessoryTypes[skillId].baseDamage;
                    final int percent = accessoryTypes[skillId].damagePercents[0];
                    damage = baseDamage + src.magicAttack * percent / 100;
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
            StringBuffer buffer;
            damageText = (buffer = new StringBuffer()).append(target.name).append(" ").toString();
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
}
