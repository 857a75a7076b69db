package unnamed;
import javax.microedition.lcdui.Image;

/**
 * Runs per-frame enemy AI, first picking a behavior from aiType and HP percent, then carrying it
 * out, plus knockback and the camera scrolling that goes with it.
 */
public class GameCanvas extends BaseCanvas implements Runnable {
    static String pendingText;

    static String hintText;
    
    static final String[] mainMenuLabels = {
            "返回游戏",
            "保存游戏",
            "游戏帮助",
            "游戏设置",
            "回主菜单"
    };
    static final String[] helpMenuItems = {
            "故事简介",
            "游戏帮助",
            "游戏关于"
    };
    static final String[] bgmMenuItems = {
            "  背景音乐"
    };
    static final String[] startMenuItems = {
            "进入游戏",
            "删除角色"
    };
    static final String[] itemMenuLabels = {
            "使用",
            "查看",
            "卖出",
            "取消"
    };
    static final String[] upgradeLabels = {
            "可以升级",
            "最高级别",
            "暂时不能升级"
    };
    static Image[] iconImages;

    static Image cursorImage1;

    public Image[] frameImages;

    static Image backgroundImage2;

    public static Player player;
    
    public static int cameraX;

    public static int cameraY;

    static int mapCols;
    
    static int mapRows;
    
    static int tileWidth;
    
    static int tileHeight;

    public static int frameCounter4;

    static int currentStage;
    public static Skill[] accessoryTypes;
    static int sharedState = 0;

    GameMap alertBox;

    /**
     * Fixed table of 40 slots, all starting as null.
     */
    static Monster[] monsterTemplates = new Monster[40];
    public static int eventTimer;
    public boolean eventTriggered;
    public static boolean autoSave = true;
    public boolean moveDirX;
    public boolean moveDirY;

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
                    accessoryTypes[enemy.skills[0]].cast(enemy, enemy.facing - 1, enemy.skills[0], 0, 0);
                    enemy.startCooldown(enemy.skills[0]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                // Only slot 1 is length-checked. Slot 0 is read without a guard, so skills must
                // hold at least one entry.
                if (enemy.skills.length > 1 && enemy.hp * 100 / enemy.maxHp < 50 && enemy.isSkillReady(enemy.skills[1])) {
                    accessoryTypes[enemy.skills[1]].cast(enemy, enemy.facing - 1, enemy.skills[1], 0, 0);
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
                        // slot indexes cooldowns, cooldownTimes, accessoryTypes and
                        // player.skillLevels directly, not through skills[slot]. All of these need
                        // at least skills.length entries.
                        int slot = GameUtil.randomInt(0, enemy.skills.length);
                        if (enemy.cooldowns[slot] <= 0) {
                            enemy.cooldowns[slot] = enemy.cooldownTimes[slot];
                            accessoryTypes[slot].cast(enemy, slot, enemy.facing - 1, player.skillLevels[slot], 0);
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
                    accessoryTypes[4].cast(enemy, 0, 4, 1, 0);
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

                    accessoryTypes[enemy.skills[1]].cast(enemy, enemy.facing - 1, enemy.skills[1], 0, 0);
                    enemy.startCooldown(enemy.skills[1]);
                    enemy.behavior = 2;
                    enemy.aiActive = false;
                    return;
                }
                if (enemy.hp * 100 / enemy.maxHp < 70 && enemy.isSkillReady(enemy.skills[0])) {

                    accessoryTypes[enemy.skills[0]].cast(enemy, enemy.facing - 1, enemy.skills[0], 0, 0);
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
                // Skill 0 fires here only while the static autoSave flag is true.
                if (enemy.isSkillReady(enemy.skills[0]) && autoSave) {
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
                    accessoryTypes[37].cast(enemy, enemy.facing - 1, 37, 0, 0);
                    accessoryTypes[38].cast(enemy, enemy.facing - 1, 38, 0, 0);
                    accessoryTypes[35].values[0] = 10;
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
                if (frameCounter4 % enemy.turnInterval == 0) {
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
                if (frameCounter4 % 5 == 0) {
                    if (tx - ox > ty - oy) {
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
                enemy.setFrame(frameCounter4 % 15, 0);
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
                if (frameCounter4 % GameUtil.randomInt(10, 15) == 0) {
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
        int newX = 0;
        int newY = 0;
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
            if (cameraX + dx < 0 && !canScrollDirection(3)) {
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
            if (cameraY + dy < 0 && !canScrollDirection(1)) {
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
}
