package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every actor: the hero, NPCs, monsters, chests and drops on the map, and the intro actors.
 *
 * new Player(type, eventId, ref) makes a map actor:
 *   type 0           the hero (team 0, typeId 0)
 *   type 1           a drop (kind 5): collected with 5; itemId is set by whoever drops it
 *   types 39, 52, 140 chests (kind 4), drawn from /chest.png + /chest.crd (action = cell)
 *   any other type   row `type` of /box.dat: kind 0 is an NPC, kinds 1-3 a monster.
 * /box.dat (GameCanvas.boxData), big-endian: u16 count, then per type 18 bytes:
 *   s8 kind, s8 look, s8 aiType, s8 speed, s16 hp, s16 attack, s16 defense, s16 exp,
 *   s16 loot (monster drop: 0 none, > 0 item id, < 0 gold), s16 respawn (ticks, 0 never),
 *   s8 skill (-1 none), s8 script (1: an NPC talks with /npc<type>.s, a monster runs
 *   /kill<type>.s when killed).
 * A look N is drawn from /rN.png + /rN.crd. The name is GameCanvas.effects[type].name (npc.das).
 *
 * Positions are map pixels. x, y is the top-left of the foot box (boxWidth x boxHeight); GameCanvas
 * also writes the same position as pixelX/pixelY or posX/posY, so sync() takes whichever name
 * changed. Directions: the movement code is 1 up, 2 down, 3 left, 4 right (setDir, canMove);
 * move, moveInBounds and setDirection take the scroll/key code (1 down, 2 up, 3 right, 4 left).
 */
public class Player {
    static final int DROP = 1;
    static final int HURT = 18;
    static final int SLOTS = 6;

    // Kept per game rather than per actor.
    public static int money, coins, startGold, bonusExp, bonusGold, bonusHp, bonusQi;
    /** Hotkey slots: -1 empty, >= 0 a skill, <= -2 item -(id + 2). */
    public static short[] hotkeys = {-1, -1, -1, -1, -1, -1};
    public static byte[] equipSlots = new byte[SLOTS];
    public static short[] equipIds = {-1, -1, -1, -1, -1, -1};
    public static short[] startEquips;
    public static int[] sceneCounters = new int[8];
    public static int globalTick, idleTicks, actionDelay, commandCounter, hpItemCount, mpItemCount;
    /** What a vanishing boss (aiType 6) comes back as; never twice the same in a row. */
    public static final byte[] kinds = {0, 1, 2};
    public static byte lastKind = -1;
    /** Per facing, nonzero while the hero may not start an attack that way. */
    public static byte[] turnLocks = new byte[5];

    /** A box in pixels, relative to the actor's x, y. */
    public static class Box {
        public short x, y, width, height;

        Box(int x, int y, int width, int height) {
            this.x = (short) x;
            this.y = (short) y;
            this.width = (short) width;
            this.height = (short) height;
        }
    }

    /** The actor's shape as moveWithCollision reads it. */
    public static class Shape {
        public Box collisionBox;
    }

    // Who it is.
    public int type, typeId, kind, id, eventId, team, teamId, objectId, instanceId, groupId;
    public int spriteId, roleId, monsterId, categoryId, faction, betValue;
    public String name = "", script, scriptName, roleName, dataPath;
    public short itemId, lootId, scriptId;
    public byte flagId, lockType, dialogStyle;

    // Stats.
    public int hp, maxHp, baseMaxHp, mp, maxMp, baseMaxMp, qi, maxQi, energy, spirit;
    public int attack, baseAttack, maxAttack, attackCap, atkBonus, defense, baseDefense, maxDefense, defBonus;
    public int magicPower, armorPierce, extraDamage, critRate;
    public int dodgeRate, hitRate, agility, baseAgility, str, luck;
    public int level, exp, levelCapFlag, lives, weaponType, mapId, upgradeCount;
    public int savedHp, savedMp, hpFull, hpRestored, guardTime, location, respawnLocation;
    public boolean critical, autoSaveEnabled, savedFlag;
    public int[] resistances = new int[4];
    /** The hero's skill levels (-1 unlearned), read under all five names. */
    public byte[] skillLevels, skills, itemLevels, stats, learnSlots;
    public short[] skillExp, skillPoints;
    public byte[] equipLevels = new byte[SLOTS];
    /** Ticks left before each skill (by id) may be used again. */
    public int[] skillTimers;
    public int[] cooldowns, cooldownTimes, slots = new int[0];
    public int activeBuff = -1;
    public boolean buffActive;
    public Vector timedEvents = new Vector();

    // Position and movement.
    public int x, y, pixelX, pixelY, posX, posY, screenX, screenY, tileX, tileY, homeX, homeY;
    public int mapX, mapY, startX, startY, lastX, lastY, offsetX, offsetY;
    public int width = 16, height = 24, heightOffset, boxWidth = 12, boxHeight = 6, boxOffsetX, boxOffsetY;
    public Shape animation = new Shape();
    public Box footBox;
    public byte direction = 2, dir = 2, stepX, stepY;
    public int facing = 2, lastFacing, inputDirection, moveDir;
    public int speed, baseSpeed, moveSpeed, walkSpeed, forcedSpeed, walkMode, walkState;
    public int moveState, baseMoveState, mode, state, controlState, layer, passType;
    public boolean active = true, movable = true, outOfBounds, inContact, passThrough, locked, frozen;
    public boolean controlsReversed, moving, hasPath, scripted, walkSound, dragsPlayer, shiftsView;
    public Vector path = new Vector(), targets = new Vector();
    public int pathState, pathIndex, scriptStep;
    public int moveStep, moveDuration, moveType, moveValue, moveTimer;
    public boolean moveRestart;

    // Actions and animation.
    public int action, defaultAction, idleAction, idleFrame, frame, frameIndex = -1, animIndex, animFrame;
    public int actionFlag, actionFrame, actionLength = 10, actionState, actionStep, actionTick, actionTicks;
    public int actionTimer, animId, animMode = 1, stepDelay = 1, stateValue, phase, targetIndex, autoFlag;
    public int comboStep, delay, waitTicks, hitTicks, range, tickCount, period = 10, interval = 8;
    public int turnInterval = 20, status, statusTimer;
    public boolean visible = true, hidden, transparent, solid = true, canStep, dying, stunned;
    public String[] imagePaths, imageNames;
    public Image[] images = new Image[1], avatarImages = new Image[1];
    public AnimData anim, avatarData;
    public AnimData[] animations = new AnimData[1];
    public SpriteData spriteData;
    public Player portrait;
    public Vector effects = new Vector(), floatTexts = new Vector();

    // Life and fighting.
    public int lifeState = 1, respawnTimer, respawnDelay, respawnTicks, retreatCount;
    public int aiType, aiState, behavior, alertTimer, attackPhase, sightArea = 96, attackArea = 20, skillArea = 20;
    public boolean alive = true, aiActive = true, interruptible = true, knockback, knockedBack;
    public int knockbackTime;
    int loot;

    private int sx, sy, prevX, prevY, shownAction = -1, tickedAction, shownAnimId, loopsLeft = -1, stepTick;
    private Vector walkedPath = path;
    private String bubble;
    private long bubbleEnd;

    /** A map actor; see the class comment for what type makes. */
    public Player(int type, int eventId, int ref) {
        typeId = spriteId = roleId = type;
        this.eventId = id = teamId = objectId = eventId;
        team = eventId;
        instanceId = groupId = ref;
        pathState = 1;
        footBox = animation.collisionBox = new Box(0, 0, boxWidth, boxHeight);
        if (GameCanvas.skillTypes != null) {
            skillTimers = new int[GameCanvas.skillTypes.length];
        }
        if (GameCanvas.effects != null && type < GameCanvas.effects.length) {
            name = GameCanvas.effects[type].name;
        }
        if (type == 0) {
            initHero();
            return;
        }
        maxHp = 1;
        if (type == DROP) {
            kind = status = 5;
            layer = -1;
            setLook("/drop");
        } else if (type == 39 || type == 52 || type == 140) {
            kind = 4;
            setLook("/chest");
        } else {
            readBox(type);
        }
        hp = baseMaxHp = maxHp;
        baseAttack = maxAttack = attack;
        baseDefense = maxDefense = defense;
        speed = moveSpeed = walkSpeed = baseSpeed;
    }

    /** An intro actor (or a portrait): images named in order, one .crd, an optional palette. */
    public Player(String[] imageNames, String crd, String palette) {
        typeId = -1;
        imagePaths = this.imageNames = imageNames;
        dataPath = crd;
        if (imageNames.length > 0) {
            images[0] = GameCanvas.loadCharacterImage(GameCanvas.resourceLoader, imageNames[0], palette);
        }
        anim = GameCanvas.loadRole(GameCanvas.resourceLoader, crd, false);
    }

    private void initHero() {
        dataPath = "/wc.crd";
        imagePaths = imageNames = new String[] {"/hhs.png"};
        pathState = 0;
        speed = baseSpeed = moveSpeed = 8;
        hp = maxHp = baseMaxHp = 100;
        mp = maxMp = baseMaxMp = 80;
        attack = maxAttack = baseAttack = 42;
        defense = maxDefense = baseDefense = 18;
        agility = 40;
        luck = 50;
        level = 1;
        int n = skillTimers == null ? 0 : skillTimers.length;
        skillLevels = skills = itemLevels = stats = learnSlots = new byte[n];
        // money is static: a new hero starts with an empty purse (start.s gives the starting gold)
        money = 0;
    }

    private void readBox(int type) {
        byte[] d = GameCanvas.boxData;
        int at = 2 + type * 18;
        if (d == null || type >= ((d[0] & 0xff) << 8 | d[1] & 0xff)) {
            return;
        }
        kind = d[at];
        setLook("/r" + d[at + 1]);
        aiType = d[at + 2];
        baseSpeed = d[at + 3];
        maxHp = Math.max(1, s16(d, at + 4));
        attack = s16(d, at + 6);
        defense = s16(d, at + 8);
        exp = s16(d, at + 10);
        loot = s16(d, at + 12);
        respawnDelay = s16(d, at + 14);
        boolean hasScript = d[at + 17] == 1;
        if (kind >= 1 && kind <= 3) {
            this.type = 1;
            monsterId = type;
            faction = 1;
            skills = new byte[] {d[at + 16], -1, -1, -1};
            cooldowns = new int[skills.length];
            cooldownTimes = new int[skills.length];
            if (hasScript) {
                scriptName = "/kill" + type + ".s";
            }
        } else if (hasScript) {
            script = "/npc" + type + ".s";
        }
    }

    private static int s16(byte[] d, int i) {
        return (short) (d[i] << 8 | d[i + 1] & 0xff);
    }

    /** Loads look + ".png" and look + ".crd" through GameCanvas's role caches. */
    private void setLook(String look) {
        imagePaths = imageNames = new String[] {look + ".png"};
        roleName = look + ".crd";
        images[0] = GameCanvas.loadCharacterImage(GameCanvas.resourceLoader, imageNames[0], null);
        setAnimation(animations[0] = GameCanvas.loadRole(GameCanvas.resourceLoader, roleName, true));
    }

    public void setSpriteData(SpriteData data) {
        spriteData = data;
        setAnimation(animations[0] = data);
    }

    public void setAnimation(AnimData a) {
        anim = a;
        frame = 0;
        if (a != null) {
            width = a.cellWidth;
            height = a.cellHeight;
            heightOffset = boxHeight - height;
        }
    }

    /** Restarts the look; d 1-4 is the direction it faces (a chest passes 0). */
    public void setAnim(int d) {
        action = defaultAction;
        frame = 0;
        if (d >= 1 && d <= 4) {
            face(d);
        }
    }

    public void loadAvatar(String crd, String palette) {
        portrait = new Player(new String[0], crd, palette);
        portrait.images = avatarImages;
        avatarData = portrait.anim;
    }

    // ---- position ----

    private void place(int nx, int ny) {
        x = pixelX = posX = sx = nx;
        y = pixelY = posY = sy = ny;
        screenX = nx + GameCanvas.cameraX;
        screenY = ny + GameCanvas.cameraY;
    }

    /** Takes the position from whichever of its names was written since the last call. */
    private void sync() {
        if (pixelX != sx || pixelY != sy) {
            place(pixelX, pixelY);
        } else if (posX != sx || posY != sy) {
            place(posX, posY);
        } else {
            place(x, y);
        }
        if (path != walkedPath) {
            walkedPath = path;
            moving = path != null && path.size() > 0;
        }
    }

    /** The view scrolled by amount the scroll-code way; the hero keeps his place on screen. */
    public void move(int d, int amount) {
        sync();
        switch (d) {
            case 1: place(x, y + amount); break;
            case 2: place(x, y - amount); break;
            case 3: place(x + amount, y); break;
            case 4: place(x - amount, y); break;
        }
    }

    /** One step of speed the scroll-code way, refused if the foot box would leave the screen area. */
    public void moveInBounds(int d, int left, int top, int right, int bottom) {
        sync();
        int ox = x, oy = y;
        move(d, speed);
        if (screenX < left || screenY < top || screenX + boxWidth > right || screenY + boxHeight > bottom) {
            place(ox, oy);
        }
    }

    public void resetPosition() {
        place(0, 0);
        offsetX = offsetY = 0;
    }

    public void resetForMap() {
        stopMoving();
        knockback = knockedBack = false;
        action = idleAction;
        frame = 0;
    }

    /** Drops what the actor holds when it leaves the map. */
    public void reset() {
        stopMoving();
        anim = null;
        images = new Image[1];
        effects.removeAllElements();
        floatTexts.removeAllElements();
        timedEvents.removeAllElements();
    }

    // ---- directions ----

    /** Heads the movement-code way without turning the stored facing. */
    public void setDir(int d) {
        direction = dir = (byte) d;
    }

    /** Turns to a scroll/key code direction, i.e. the opposite movement code. */
    public void setDirection(int d) {
        setDir(reverseDir(d));
        facing = direction;
    }

    public void face(int d) {
        setDir(d);
        facing = d;
    }

    public void setFacing(int d) {
        facing = d;
    }

    public byte getFacing() {
        return (byte) facing;
    }

    public int reverseDir(int d) {
        switch (d) {
            case 1: return 2;
            case 2: return 1;
            case 3: return 4;
            case 4: return 3;
        }
        return d;
    }

    /** A direction at right angles to d. */
    public int alternateDir(int d) {
        return d <= 2 ? d + 2 : d - 2;
    }

    /** Vertical reach counts a little more: screens are taller than wide. */
    public int dirOffset(int d) {
        return d <= 2 ? 2 : 0;
    }

    public int rollLimit(int n) {
        return ImageUtil.randomInt(1, n + 1);
    }

    /** Turns, and with steps > 0 walks that many tiles that way. */
    public void changeDirection(int d, int steps) {
        face(d);
        if (steps > 0) {
            int col = x / GameCanvas.tileWidth;
            int row = y / GameCanvas.tileHeight;
            switch (d) {
                case 1: row -= steps; break;
                case 2: row += steps; break;
                case 3: col -= steps; break;
                case 4: col += steps; break;
            }
            path = new Vector();
            path.addElement(new int[] {row, col});
            hasPath = true;
        }
    }

    public void setSpeed(int s) {
        speed = s;
    }

    public void setMoveState(int s) {
        moveState = s;
    }

    public void setFrame(int f) {
        frame = f;
    }

    public void setFrame(int f, int unused) {
        frame = f;
    }

    public void stopMoving() {
        moving = hasPath = false;
        path.removeAllElements();
        moveDuration = 0;
        if (action == 1) {
            action = idleAction;
        }
    }

    public void stop() {
        stopMoving();
    }

    /** One step of speed the movement-code way, if canMove lets it. */
    private void step(int d) {
        byte old = direction;
        direction = (byte) d;
        if (GameCanvas.instance.canMove(this)) {
            GameCanvas.instance.applyDirection(this, false);
        }
        direction = old;
    }

    // ---- checks the AI uses ----

    public boolean isDead() {
        return hp <= 0;
    }

    public boolean isStunned() {
        return stunned || action == HURT;
    }

    /** The hero is busy while a one-shot action (attack, skill, revive) plays. */
    public boolean isBusy() {
        return !loops(action);
    }

    private static boolean loops(int a) {
        return a == 0 || a == 1 || a == 9 || a == 35;
    }

    public boolean isPassing() {
        return moving;
    }

    public boolean isInLine(Player p) {
        return Math.abs(posX - p.posX) < 12 || Math.abs(posY - p.posY) < 12;
    }

    public boolean withinRange(Player p, int extra, int size) {
        return Math.abs(posX - p.posX) <= extra + size && Math.abs(posY - p.posY) <= extra + size;
    }

    public boolean collidesWith(Player p, int extra, int size) {
        return withinRange(p, extra, size);
    }

    /** Below a fifth of its hp a monster backs off from a close opponent for a while. */
    public boolean shouldRetreat(Player p, int extra, int size) {
        return hp * 5 < maxHp && retreatCount < 40 && withinRange(p, extra, size);
    }

    public boolean isSkillReady(int id) {
        return id >= 0 && skillTimers[id] <= 0;
    }

    public void startCooldown(int id) {
        if (id >= 0) {
            skillTimers[id] = GameCanvas.skillTypes[id].cooldownTime;
        }
    }

    public void setBehavior(int b, int p) {
        behavior = b;
        period = p;
    }

    /** Percent added to a hero's critical hit. */
    public int critBonus() {
        return luck / 5;
    }

    // ---- fighting ----

    /** Hits every opponent whose foot box meets the area (map pixels) and shows the damage. */
    public void strike(int skillId, int ax, int ay, int aw, int ah) {
        for (int i = GameCanvas.sprites.size() - 1; i >= 0; i--) {
            Player t = (Player) GameCanvas.sprites.elementAt(i);
            if ((typeId == 0 ? t.type == 1 : t == GameCanvas.player) && t.hp > 0
                    && GameCanvas.isHit(ax, ay, aw, ah, t.x, t.y, t.boxWidth, t.boxHeight)) {
                int damage = GameCanvas.computeDamage(this, t, skillId);
                if (t.hurt(this, damage)) {
                    GameCanvas.addDamageNumber(t, damage, critical ? 2 : t.typeId == 0 ? 3 : 0);
                }
            }
        }
    }

    /**
     * Takes damage from src (not while invincible, activeBuff 17): a monster flinches; at 0 hp a
     * monster is killed, the hero dies. False when the damage was not taken.
     */
    public boolean hurt(Player src, int damage) {
        if (damage <= 0 || hp <= 0 || activeBuff == 17) {
            return false;
        }
        hp -= damage;
        if (type == 1 && interruptible) {
            action = HURT;
        }
        if (hp <= 0) {
            hp = 0;
            lifeState = 0;
            if (this == GameCanvas.player) {
                GameCanvas.instance.reviveHero(this);
            } else if (type == 1) {
                GameCanvas.instance.onMonsterKilled(this, id);
            }
        }
        return true;
    }

    /** A killed monster stops counting as an enemy and leaves its loot. */
    public void onKilled() {
        faction = 0;
        if (loot != 0) {
            int tw = GameCanvas.tileWidth, th = GameCanvas.tileHeight;
            Player drop = GameCanvas.spawnSprite(DROP, 0, x / tw, y / th, 0, 0, 0, x % tw, y % th);
            drop.itemId = (short) loot;
        }
    }

    /** After the death blink: off the map, and into the respawn list if it comes back. */
    private void vanish() {
        GameCanvas.sprites.removeElement(this);
        if (respawnDelay > 0) {
            respawnTicks = 0;
            GameCanvas.respawnQueue.addElement(this);
        }
    }

    private void endAction() {
        action = idleAction;
        aiActive = visible = solid = true;
        attackPhase = 0;
    }

    /** Counts down skill cooldowns and timed states. */
    private void tickTimers() {
        if (skillTimers != null) {
            for (int i = 0; i < skillTimers.length; i++) {
                if (skillTimers[i] > 0) {
                    skillTimers[i]--;
                }
            }
        }
        for (int i = timedEvents.size() - 1; i >= 0; i--) {
            TimedEvent e = (TimedEvent) timedEvents.elementAt(i);
            if (--e.ticks <= 0) {
                timedEvents.removeElementAt(i);
                if (e.type == 21) {
                    activeBuff = -1;
                    buffActive = false;
                }
            }
        }
        if (animId != shownAnimId) {
            shownAnimId = animId;
            playAction(animId, animMode == 2 ? 1 : -1, 0, 0, 0);
        }
        if (action != tickedAction) {
            tickedAction = action;
            actionTick = 0;
        }
        actionTick++;
    }

    // ---- per tick ----

    /** The hero's tick (processPendingMoves); an intro actor or portrait only animates. */
    public void update() {
        if (typeId < 0) {
            animate();
            return;
        }
        for (int i = 0; i < GameCanvas.sprites.size(); i++) {
            ((Player) GameCanvas.sprites.elementAt(i)).sync();
        }
        skills = itemLevels = stats = learnSlots = skillLevels;
        tickTimers();
        lifeState = hp > 0 ? 1 : 0;
        dying = hp <= 0;
        startX = posX;
        startY = posY;
        if (GameCanvas.dead) {
            if (respawnTimer > 0 && --respawnTimer == 0) {
                GameCanvas.showDeathDialog();
            }
            return;
        }
        if (!loops(action)) {
            if ((action == 2 || action == 7) && actionTick == 4) {
                strike(-1, x - 20, y - 30, boxWidth + 40, boxHeight + 60);
            }
            if (actionTick >= actionLength) {
                if (action == 2 || action == 7) {
                    facing = lastFacing;
                }
                action = idleAction;
            }
        } else if (x != prevX || y != prevY) {
            if (action == 0) {
                action = 1;
            }
        } else if (action == 1 || action == 9) {
            action = idleAction;
        }
        prevX = x;
        prevY = y;
    }

    /** Every other actor's tick (handleInput), before GameCanvas runs its AI. */
    public void advanceTick() {
        sync();
        tickCount++;
        tickTimers();
        if (!alive) {
            if (--respawnTimer <= 0) {
                vanish();
            }
            return;
        }
        lifeState = hp > 0 ? 1 : 0;
        knockback = knockedBack;
        if (moveDuration > 0 && moving) {
            scriptedStep();
        }
        if (type == 1) {
            // Map entries add atkBonus / defBonus after the monster is made.
            attack = baseAttack + atkBonus;
            defense = baseDefense + defBonus;
            monsterAction();
        } else if (walkMode == 1 && kind == 0 && !hasPath) {
            if (tickCount % 40 == 0) {
                setDir(ImageUtil.randomInt(1, 5));
            }
            action = tickCount % 40 < 16 ? 1 : 0;
            if (action == 1) {
                step(direction);
            }
        }
    }

    /** setSpriteState: moveValue pixels a tick the moveType way for moveDuration ticks. */
    private void scriptedStep() {
        if (moveRestart) {
            moveStep = 0;
            moveRestart = false;
        }
        switch (moveType) {
            case 1: place(x, y - moveValue); break;
            case 2: place(x, y + moveValue); break;
            case 3: place(x - moveValue, y); break;
            case 4: place(x + moveValue, y); break;
        }
        if (++moveStep >= moveDuration) {
            moving = false;
            moveStep = moveDuration = 0;
        }
    }

    /** Plays out the one-shot actions the AI starts: attacks land, flees and charges move. */
    private void monsterAction() {
        int a = action;
        if (loops(a) || a == 20 || a == 30) {
            return;
        }
        if (a == 2) {
            step(reverseDir(direction));
        } else if (a == 7) {
            step(direction);
        }
        if (actionTick == (a == 6 ? waitTicks : 6) && (a == 6 || a == 7 || a >= 47 && a != 57)) {
            strike(-1, posX - attackArea, posY - attackArea, attackArea * 2, attackArea * 2);
        }
        if (actionTick >= (a == 6 ? hitTicks : a == HURT ? 4 : 16)) {
            endAction();
        }
    }

    // ---- animation and drawing ----

    public void playAction(int a, int loops, int unused1, int unused2, int unused3) {
        action = shownAction = a;
        frame = 0;
        loopsLeft = loops;
    }

    public void runAction(int a, int loops, int unused1, int unused2, int unused3) {
        playAction(a, loops, unused1, unused2, unused3);
    }

    /** Next frame every stepDelay ticks; a counted action holds its last frame when done. */
    private void animate() {
        if (anim == null) {
            return;
        }
        if (action != shownAction) {
            shownAction = action;
            frame = 0;
            loopsLeft = -1;
            return;
        }
        if (loopsLeft == 0 || ++stepTick < stepDelay) {
            return;
        }
        stepTick = 0;
        if (++frame >= anim.frameCount(action)) {
            if (loopsLeft > 0 && --loopsLeft == 0) {
                frame--;
            } else {
                frame = 0;
            }
        }
    }

    /** An intro actor or portrait at screen x, y (feet); it faces left when facing is 2. */
    public void draw(Graphics g, int x, int y) {
        if (anim != null && images[0] != null) {
            anim.drawFrame(g, images[0], action, frame % anim.frameCount(action), x, y, facing == 2);
        }
    }

    /** A map actor through the camera; a chest shows the cell frameIndex, else animIndex. */
    public void draw(Graphics g, int camX, int camY, boolean animated) {
        if (animated && kind != 4) {
            animate();
        }
        if (!visible || hidden || transparent || !alive && (respawnTimer & 2) != 0) {
            return;
        }
        int fx = x + camX + boxWidth / 2;
        int fy = y + camY + boxHeight;
        if (anim == null || images[0] == null) {
            return;
        }
        if (kind == 4) {
            anim.drawFrame(g, images[0], frameIndex >= 0 ? frameIndex : animIndex, 0, fx, fy, false);
        } else {
            anim.drawFrame(g, images[0], action, frame % anim.frameCount(action), fx, fy, direction == 3);
        }
    }

    /** Texts above the head, each until its time is up: messages stacked, then a speech bubble. */
    public void drawOverlay(Graphics g) {
        int cx = x + GameCanvas.cameraX + boxWidth / 2;
        int top = y + GameCanvas.cameraY + heightOffset;
        long now = System.currentTimeMillis();
        for (int i = floatTexts.size() - 1; i >= 0; i--) {
            Object[] e = (Object[]) floatTexts.elementAt(i);
            if (((Long) e[1]).longValue() < now) {
                floatTexts.removeElementAt(i);
                continue;
            }
            String s = (String) e[0];
            top -= 14;
            BitmapFont.drawOutlined(g, s, cx - BitmapFont.stringWidth(s) / 2, top, 0, 0xffff00);
        }
        if (bubble != null) {
            if (now > bubbleEnd) {
                bubble = null;
                return;
            }
            int w = BitmapFont.stringWidth(bubble) + 6;
            top -= 18;
            g.setColor(0xffffff);
            g.fillRoundRect(cx - w / 2, top, w, 16, 6, 6);
            g.setColor(0);
            g.drawRoundRect(cx - w / 2, top, w, 16, 6, 6);
            BitmapFont.drawString(bubble, g, cx - w / 2 + 3, top + 2, 0, 12, 0);
        }
    }

    public void showMessage(String text, int duration) {
        floatTexts.addElement(new Object[] {text, new Long(System.currentTimeMillis() + duration)});
    }

    public void showBubble(String text, int duration) {
        bubble = text;
        bubbleEnd = System.currentTimeMillis() + duration;
    }
}
