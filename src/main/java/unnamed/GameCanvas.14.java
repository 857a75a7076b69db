package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类，负责人物渲染、地图绘制、对话框、事件处理等核心逻辑
 */
public class GameCanvas extends BaseCanvas implements Runnable {

    public static byte screenState, previousState;
    public static int frameCounter3;
    static Image frameImage, mapImage;
    static Image[] iconImages;
    public static byte[] flags = new byte[10];

    public static Player player;
    static int mapCols, mapRows, tileWidth, tileHeight;
    public static int frameCounter4;
    Menu activeDialog;
    Menu battleScene;
    Menu bagMenu;
    int currentValue;
    static String bagFullText;
    public static int gameState;
    public static boolean paused;
    static long startTime;
    static long[] playTimes = new long[3];
    static AnimData[] monsterTemplates = new AnimData[40];
    static Vector messageQueue = new Vector();
    static String pendingText;
    static String hintText;
    Menu backMenu;
    static final String[] mainMenuLabels = new String[]{"返回游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单"};
    static final String[] helpMenuItems = new String[]{"故事简介", "游戏帮助", "游戏关于"};
    static final String[] bgmMenuItems = new String[]{"  背景音乐"};
    static final String[] startMenuItems = new String[]{"进入游戏", "删除角色"};
    static final String[] itemMenuLabels = new String[]{"使用", "查看", "卖出", "取消"};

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
                        targetY = nextCoords[0] * tileHeight + margin;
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
                        targetY = nextCoords[0] * tileHeight + margin;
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
                        }

                        if (actor.pixelY < targetY - half / 2) {
                            actor.pixelY += actor.speed;
                        }

                        if (actor.pixelY > targetY + half / 2) {
                            actor.pixelY -= actor.speed;
                        }

                        if (actor.pixelY > targetY + half / 2) {
                            actor.pixelY -= actor.speed;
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
                if ((!actor.active || screenState == 115 || actor.stunned || actor.isDead()) && actor.status != 16) {
                    return false;
                } else if (actor.knockback) {
                    updateKnockback(actor);
                    return false;
                } else {
                    label61: {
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
                                break label61;
                        }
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
            if (frameCounter4 % (actor.period * 2) != 0) {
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
                    case 1 -> --targetY;
                    case 2 -> {
                        ++targetY;
                        maxSteps = 4;
                    }
                    case 3 -> --targetX;
                    case 4 -> {
                        ++targetX;
                        maxSteps = 4;
                    }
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
        if (frameCounter4 % actor.period == 0 && !actor.isDead()) {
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
            if (frameCounter4 % actor.interval == 0) {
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
        this.currentValue = 0;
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
                screenState = 78;
            }

            if (this.activeDialog != null) {
                this.activeDialog.setActive(false);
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
            player2.open(midiName, "audio/midi");
            player2.setPosition(flags[4] * 12);
            player2.play();
            player2.close();
        }

    }

}
