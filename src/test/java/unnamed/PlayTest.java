/*
 * Plays a new game on the town map through walking, talking, fighting, drops, chests and death,
 * then checks damage, level-up, monster AI, camera, bag and digit-drawing rules directly on
 * GameCanvas and Player. Tests run in name order and share the hero taken once in newGame, each
 * going on from the game the one before left; the j tests sort before the rules tests. The helpers
 * move the hero with key presses and poll game fields with short sleeps and capped retries, so
 * moves that depend on the game thread's timing get several tries before an assertion fails. Tests
 * that change the bag clone it first and copy it back into the same array afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

/**
 * J9 walk, J10 talk, J11 fight, J12 drops, J13 chests, J14 death, played on the town map of a new
 * game (the hero starts on tile 5,5), then the rules they rest on. Each test goes on from where the
 * one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    /**
     * The player sprite of the new game, fetched once and used by every test and helper.
     */
    static Player hero;

    @BeforeClass
    public static void newGame() throws Exception
    {
        toMap();
        settle();
        hero = GameCanvas.player;
    }

    static String toast()
    {
        // Returns the first string of the oldest queued message, or an empty string when none is
        // queued, so callers can poll until any message appears.
        return GameCanvas.messageQueue.isEmpty() ? "" : ((String[]) GameCanvas.messageQueue.elementAt(0))[0];
    }

    /** Walks until the hero's foot box is within 10 px of the map pixel x, y. */
    static void walkTo(int x, int y) throws Exception
    {
        // The x axis is walked first, then y, each capped at 40 presses; if the hero is blocked
        // the loop ends at the cap and callers check the result themselves.
        for (int i = 0; i < 40 && Math.abs(hero.x - x) > 10; i++) {
            press(hero.x < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 40 && Math.abs(hero.y - y) > 10; i++) {
            press(hero.y < y ? DOWN : UP);
        }
    }

    static Player find(int type)
    {
        for (int i = 0; i < GameCanvas.sprites.size(); i++) {
            Player p = (Player) GameCanvas.sprites.elementAt(i);
            // The hp check skips dead sprites still in the list; the first live sprite of the type
            // wins, and null means none is alive.
            if (p.typeId == type && p.hp > 0) {
                return p;
            }
        }
        return null;
    }

    /** Walks next to the actor (a tile below it) until it is the one 5 acts on. */
    static void stepTo(Player p) throws Exception
    {
        // Aims at a point 16 px below the actor and retries up to six times, since a single walkTo
        // may end without contact.
        for (int i = 0; i < 6 && GameCanvas.contactActorId != p.id; i++) {
            walkTo(p.x, p.y + 16);
        }
        assertEquals("next to " + p.name, p.id, GameCanvas.contactActorId);
    }

    /** Steps towards a monster until it is the one 5 acts on. */
    static void approach(Player p) throws Exception
    {
        for (int i = 0; i < 30 && GameCanvas.contactActorId != p.id; i++) {
            // Closes the horizontal gap first while it is 16 px or more, then the vertical gap
            // while it is 24 px or more, and otherwise waits 100 ms for the monster itself to come
            // into contact; at most 30 rounds.
            if (Math.abs(p.x - hero.x) >= 16) {
                press(p.x > hero.x ? RIGHT : LEFT);
            } else if (Math.abs(p.y - hero.y) >= 24) {
                press(p.y > hero.y ? DOWN : UP);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals("next to " + p.name, p.id, GameCanvas.contactActorId);
    }

    /** A damage number >= damage is shown (a killing blow takes only the hp left). */
    static boolean shown(int damage)
    {
        for (int i = 0; i < GameCanvas.damageTexts.size(); i++) {
            // Index 3 of each damage-text entry holds the number shown.
            if (((int[]) GameCanvas.damageTexts.elementAt(i))[3] >= damage) {
                return true;
            }
        }
        return false;
    }

    /** Presses 5 next to the monster until a blow lands (it may step away meanwhile). */
    static void strike(Player target) throws Exception
    {
        int before = target.hp;
        // Up to four attempts: wait up to 1.5 s for the hero's current action to finish,
        // re-approach and press FIRE only if no blow has landed yet, then poll up to 1 s for the
        // target's hp to drop.
        for (int i = 0; i < 4 && target.hp == before; i++) {
            for (int j = 0; j < 30 && hero.isBusy(); j++) {
                Thread.sleep(50);
            }
            if (target.hp == before) {
                approach(target);
                press(FIRE);
            }
            for (int j = 0; j < 50 && target.hp == before; j++) {
                Thread.sleep(20);
            }
        }
        assertTrue("the blow hurts " + target.name, target.hp < before);
        // The number may appear a little after the hp drops, so it is polled for up to 0.5 s.
        for (int j = 0; j < 25 && !shown(before - target.hp); j++) {
            Thread.sleep(20);
        }
        assertTrue("and shows its number", shown(before - target.hp));
    }

    static void waitRespawnList(Object o, boolean in) throws Exception
    {
        // Polls every 100 ms, up to 5 s, until the object's membership in the respawn queue
        // matches in.
        for (int i = 0; i < 50 && GameCanvas.respawnQueue.contains(o) != in; i++) {
            Thread.sleep(100);
        }
        assertEquals(in, GameCanvas.respawnQueue.contains(o));
    }

    @Test
    public void j09_walkBlockScrollAndTrigger() throws Exception
    {
        // The hero starts at x 80, tile column 5 at 16 px per tile.
        assertEquals(80, hero.x);
        press(LEFT, 8);
        int x = hero.x;
        press(LEFT);
        assertEquals("the wall column 0 stops the hero", x, hero.x);
        // A stop between 16 and 31 px means the hero rests against column 0 from inside column 1.
        assertTrue(x >= 16 && x < 32);
        walkTo(250, 80);
        assertTrue("the view follows the hero", GameCanvas.cameraX < 0);
        // Once scrolled, the hero's screen x (map x plus cameraX) must be 88 within 24 px.
        assertEquals(88, hero.x + GameCanvas.cameraX, 24);
        // the well (tile 3,3) runs /well.s: a toast, then hp and mp refilled
        hero.hp = 10;
        walkTo(150, 50);
        // (hero.y + 3) / 16 is the row used as the hero's tile row; for example y 45 gives 48 / 16
        // = 3.
        for (int i = 0; i < 20 && (hero.y + 3) / 16 != 3; i++) {
            press((hero.y + 3) / 16 < 3 ? DOWN : UP);
        }
        // Pushing left against the well triggers its script; pressing stops as soon as a toast is
        // queued.
        for (int i = 0; i < 30 && toast().length() == 0; i++) {
            press(LEFT);
        }
        assertEquals("井水清凉，体力和真气都恢复了。", toast());
        settle();
        assertEquals(hero.maxHp, hero.hp);
    }

    @Test
    public void j10_talkYesNoScriptConditionAndTextPage() throws Exception
    {
        Player beggar = find(2);
        stepTo(beggar);
        // FIRE is pressed until dialog state 12 opens, then until the yes/no choice state 64.
        pressUntil(FIRE, 12, 3);
        assertTrue(String.join("", GameCanvas.dialogLines).startsWith("{1老乞丐：}小兄弟"));
        pressUntil(FIRE, 64, 30);
        press(FIRE); // 是
        settle();
        // Choosing yes leaves gs at 3, miss1 at 1 and one of item 181 in the bag.
        assertEquals(3, canvas.getVariable("gs"));
        assertEquals(1, canvas.getVariable("miss1"));
        assertEquals(1, canvas.countItem(181));
        // with gs > 0 the script takes its other branch: a reminder and no second card
        stepTo(beggar);
        pressUntil(FIRE, 12, 3);
        assertTrue(String.join("", GameCanvas.dialogLines).indexOf("邀请函收好了") >= 0);
        settle();
        assertEquals(1, canvas.countItem(181));
        // the notice board on tile 2,15 (/notice.s) shows a text page
        walkTo(60, 244);
        for (int i = 0; i < 20 && (hero.y + 3) / 16 != 15; i++) {
            press((hero.y + 3) / 16 < 15 ? DOWN : UP);
        }
        // Walking left into the board on row 15 opens text page state 65, which one FIRE closes
        // back to state 11.
        for (int i = 0; i < 10 && GameCanvas.screenState != 65; i++) {
            press(LEFT);
        }
        assertEquals(65, GameCanvas.screenState);
        assertEquals("告示", GameCanvas.pendingMessage);
        assertTrue(GameCanvas.bagFullText.startsWith("城南野狗"));
        press(FIRE);
        assertEquals(11, GameCanvas.screenState);
        settle();
    }

    @Test
    public void j11a_fightKillAndLevelUp() throws Exception
    {
        // Full hp first, so any drop below maxHp proves a bite.
        hero.hp = hero.maxHp;
        // one dog fights: the other monsters stand still far aside
        Player dog = find(40);
        for (int i = 0; i < GameCanvas.sprites.size(); i++) {
            Player p = (Player) GameCanvas.sprites.elementAt(i);
            // Every other kind 1 sprite has its AI and behaviour switched off and is moved to
            // pixel 352, 32 so only the chosen dog can join the fight.
            if (p.kind == 1 && p != dog) {
                p.aiActive = false;
                p.behavior = 0;
                p.pixelX = 352;
                p.pixelY = 32;
            }
        }
        // the dog sees the hero coming and goes for him
        walkTo(dog.x - 30, dog.y);
        for (int i = 0; i < 80 && hero.hp == hero.maxHp; i++) {
            Thread.sleep(100);
        }
        assertTrue("the dog bites back", hero.hp < hero.maxHp);
        int level = hero.level, maxHp = hero.maxHp, attack = hero.attack;
        for (int i = 0; i < 6 && dog.hp > 0; i++) {
            strike(dog);
        }
        assertEquals(0, dog.hp);
        // The wait gives the game thread time to turn the kill's exp into a level-up before levels
        // are read.
        Thread.sleep(300);
        assertEquals("15 exp: level 2 (needs 10), 5 carried over", level + 1, hero.level);
        assertEquals(5, hero.exp);
        // One level-up here adds 30 maxHp and 5 attack.
        assertEquals(maxHp + 30, hero.maxHp);
        assertEquals(attack + 5, hero.attack);
        // The dead dog must enter the respawn queue, which j11c relies on.
        waitRespawnList(dog, true);
    }

    @Test
    public void j11b_pickUpTheDogsGold() throws Exception
    {
        Player drop = find(1);
        assertNotNull("the dog left its gold", drop);
        // The drop's itemId is -20, and picking it up adds between 30 and 45 money in the
        // assertion below.
        assertEquals(-20, drop.itemId);
        stepTo(drop);
        int money = Player.money;
        press(FIRE);
        Thread.sleep(200);
        assertTrue("20 + 10..25 gold", Player.money >= money + 30 && Player.money <= money + 45);
        // A collected drop is removed from the sprite list.
        assertFalse(GameCanvas.sprites.contains(drop));
    }

    @Test
    public void j11c_respawnAndHotkey() throws Exception
    {
        // the dead dog comes back at its own tile once it has waited respawnDelay ticks off screen
        Player dead = (Player) GameCanvas.respawnQueue.lastElement();
        walkTo(dead.tileX * 16 - 64, dead.tileY * 16 - 48); // not on its row or column
        // Forcing respawnTicks past respawnDelay lets the dog respawn without the wait; the hero
        // stands 64 px left and 48 px up of its tile, off its row and column.
        dead.respawnTicks = dead.respawnDelay + 1;
        waitRespawnList(dead, false);
        // The respawned dog is appended to the sprite list with type 40, its old tile column and
        // 80 hp.
        Player dog = (Player) GameCanvas.sprites.lastElement();
        assertEquals(40, dog.typeId);
        assertEquals(dead.tileX, dog.tileX);
        assertEquals(80, dog.hp);
        // '1' casts the skill bound to hotkey slot 0 on what stands around the hero
        Player.hotkeys[0] = 1;
        for (int i = 0; i < 30 && Math.abs(dog.x - hero.x) + Math.abs(dog.y - hero.y) > 30; i++) {
            walkTo(dog.x, dog.y);
        }
        int mp = hero.mp, hp = dog.hp;
        press(Canvas.KEY_NUM1);
        // The cast costs exactly skillTypes[1].mpCost mp.
        assertEquals(mp - GameCanvas.skillTypes[1].mpCost, hero.mp);
        assertTrue("skill 1 hurts the dog", dog.hp < hp);
    }

    @Test
    public void j11d_theWolfDropsAnItemToAppraise() throws Exception
    {
        // A blow of 100000 kills the type 41 monster, whose drop must carry item 44.
        find(41).hurt(hero, 100000);
        settle();
        Player drop = find(1);
        assertEquals(44, drop.itemId);
        canvas.collectItem(drop);
        assertEquals(1, canvas.countItem(44));
        // the appraisal scroll lists it
        canvas.collectEquippable(GameCanvas.bagItemIds);
        assertEquals(44, GameCanvas.unidentifiedItemIds[0]);
        settle();
    }

    @Test
    public void j12_bagFullLeavesTheDrop() throws Exception
    {
        short[] ids = GameCanvas.bagItemIds;
        // The bag is cloned so it can be restored at the end by copying back into the same array
        // GameCanvas holds.
        short[] saved = (short[]) ids.clone();
        // A drop of item 3 is spawned at tile 5, 5 just for this test.
        Player drop = GameCanvas.spawnSprite(1, 0, 5, 5, 0, 0, 0, 0, 0);
        drop.itemId = 3;
        int n = canvas.countItem(3);
        for (int i = 0; i < ids.length; i++) {
            // Every free slot (-1) is filled with item 24 so no slot can take the drop.
            if (ids[i] == -1) {
                ids[i] = 24;
            }
        }
        // With a full bag nothing is added, the drop stays on the map and the hero shows a float
        // text.
        canvas.collectItem(drop);
        assertEquals(n, canvas.countItem(3));
        assertTrue(GameCanvas.sprites.contains(drop));
        assertEquals("物品已满", ((Object[]) hero.floatTexts.lastElement())[0]);
        // Freeing the last two slots lets the drop in, leaving one slot free, and a nearly-full
        // warning is queued.
        ids[ids.length - 1] = -1;
        ids[ids.length - 2] = -1;
        canvas.collectItem(drop);
        assertEquals(n + 1, canvas.countItem(3));
        assertFalse(GameCanvas.sprites.contains(drop));
        assertEquals("背包快满了，注意整理", toast());
        System.arraycopy(saved, 0, ids, 0, ids.length);
        settle();
    }

    @Test
    public void j13_openChestsOnceLockedNeedsSkill20() throws Exception
    {
        Player chest = find(52);
        // Opening the type 52 chest gives one of item 2 and switches it to frame 1; a second try
        // is refused with a message.
        stepTo(chest);
        int n = canvas.countItem(2);
        press(FIRE);
        assertEquals("得到:金创药", toast());
        assertEquals(n + 1, canvas.countItem(2));
        assertEquals(1, chest.frameIndex);
        settle();
        stepTo(chest);
        press(FIRE);
        assertEquals("你已经拿过了，不要这么贪心好不好", toast());
        settle();
        Player locked = find(39);
        stepTo(locked);
        press(FIRE);
        assertEquals("需要开锁技能", toast());
        settle();
        // Locked chests check skillLevels[20]: the test sets 0 to open it for 500 coins, then puts
        // back -1.
        hero.skillLevels[20] = 0;
        int coins = Player.coins;
        stepTo(locked);
        press(FIRE);
        assertEquals("得到:500钱", toast());
        assertEquals(coins + 500, Player.coins);
        assertEquals(0, GameCanvas.isFlagSet(locked.flagId));
        hero.skillLevels[20] = -1;
        settle();
    }

    static void die() throws Exception
    {
        // 100000 damage from a live dog is far above any hp the hero has here.
        hero.hurt(find(40), 100000);
    }

    @Test
    public void j14_deathAndRevive() throws Exception
    {
        // while gs < 3 a death is forgiven on the spot
        canvas.setStat("gs", 2);
        die();
        assertEquals(hero.maxHp, hero.hp);
        assertEquals("万能的春哥赐你永生", toast());
        settle();
        canvas.setStat("gs", 3);
        die();
        waitState(66, 5000);
        int potions = canvas.countItem(23);
        // Reviving with item 23 uses one of them, returns to state 11, refills hp, and the hero
        // then has buff 17 for a while, waited out for up to 10 s.
        press(FIRE); // 原地复活 with item 23
        assertEquals(11, GameCanvas.screenState);
        assertEquals(potions - 1, canvas.countItem(23));
        assertEquals(hero.maxHp, hero.hp);
        for (int i = 0; i < 100 && hero.activeBuff == 17; i++) {
            Thread.sleep(100); // invincible for a while after the revive
        }
        settle();
        // without item 23 原地复活 shows the fee notice; 取消 costs 30% of the money and reloads the stage
        for (int i = 0; i < GameCanvas.bagItemIds.length; i++) {
            if (GameCanvas.bagItemIds[i] == 23) {
                GameCanvas.bagItemIds[i] = -1;
            }
        }
        die();
        waitState(66, 5000);
        press(FIRE);
        waitState(67, 1000);
        press(RIGHT_SOFT);
        waitState(66, 1000);
        press(DOWN);
        press(FIRE);
        waitState(67, 1000);
        int money = Player.money;
        press(LEFT_SOFT);
        settle();
        // The loss is money * 30 / 100 with integer division, for example 1234 loses 370 and keeps
        // 864; the stage script /0.s is reloaded and the hero stands at 80, 80 again.
        assertEquals(money - money * 30 / 100, Player.money);
        assertEquals("/0.s", canvas.currentScript);
        assertTrue(hero.hp > 0);
        assertEquals(80, hero.x);
        assertEquals(80, hero.y);
    }

    @Test
    public void rules_damageIsAttackMinusDefensePlusUpToATenth() throws Exception
    {
        Player dog = find(40);
        int attack = dog.attack;
        // With attack 100 above the hero's defense, 50 rolls must all land in 100 to 110.
        dog.attack = hero.defense + 100;
        for (int i = 0; i < 50; i++) {
            int d = GameCanvas.computeDamage(dog, hero, -1);
            assertTrue(d + " in 100..110", d >= 100 && d <= 110);
        }
        dog.attack = 0;
        // Zero attack still deals 1 damage.
        assertEquals("at least 1", 1, GameCanvas.computeDamage(dog, hero, -1));
        dog.attack = attack;
        // The dog's attack is restored first; lifeState 0 on the hero gives 0 damage and is set
        // back to 1 afterwards.
        hero.lifeState = 0;
        assertEquals("nothing against the dead", 0, GameCanvas.computeDamage(dog, hero, -1));
        hero.lifeState = 1;
    }

    @Test
    public void rules_levelUpNeedsAndGains() throws Exception
    {
        hero.level = 3;
        // The exp needed depends on the level: 16 at level 3 and 10 at level 1.
        assertEquals(16, canvas.expToNextLevel(hero));
        hero.level = 1;
        assertEquals(10, canvas.expToNextLevel(hero));
        int maxHp = hero.maxHp, defense = hero.defense;
        // Exp is set directly and the game thread is given 300 ms to convert it: 23 = 10 + 10 + 3
        // gives two level-ups with 3 left, each adding 30 maxHp and 3 defense, and hp is refilled.
        hero.exp = 10 + 10 + 3;
        Thread.sleep(300);
        assertEquals("two levels at once", 3, hero.level);
        assertEquals(3, hero.exp);
        assertEquals(maxHp + 60, hero.maxHp);
        assertEquals(defense + 6, hero.defense);
        assertEquals(hero.maxHp, hero.hp);
    }

    @Test
    public void rules_anAiType4MonsterCastsTheSkillItRolled() throws Exception
    {
        // only slot 2 is ready: 甘心十八摸 takes a fifth of the target's maxHp, whatever the attack
        Player m = new Player(40, 9999, 0);
        m.aiType = 4;
        m.alertTimer = 10;
        m.attack = 0;
        m.facing = 1;
        m.cooldowns = new int[] {99, 99, 0, 99};
        m.cooldownTimes = new int[] {99, 99, 99, 99};
        hero.activeBuff = 0;
        // Up to 5000 thinks, each with the monster placed on the hero and the hero's hp refilled,
        // until the skill's cooldown is set by a cast.
        for (int i = 0; i < 5000 && m.cooldowns[2] == 0; i++) {
            m.x = hero.x;
            m.y = hero.y;
            hero.hp = hero.maxHp;
            canvas.thinkEnemy(m);
        }
        assertTrue("the skill was cast", m.cooldowns[2] > 0);
        // plus the spread of up to a tenth
        assertEquals(hero.maxHp / 5, hero.maxHp - hero.hp, hero.maxHp / 50);
        hero.hp = hero.maxHp;
    }

    @Test
    public void rules_aBehaviour6MonsterHeadsAlongTheLongerDistance() throws Exception
    {
        // the hero stands far to the left, two pixels higher
        Player m = new Player(40, 9998, 0);
        m.aiActive = false;
        m.behavior = 6;
        m.direction = 0;
        for (int i = 0; i < 20 && m.direction == 0; i++) {
            m.posX = hero.posX + 100;
            m.posY = hero.posY + 2;
            GameCanvas.frameTick = 0;
            canvas.updateEnemy(m);
        }
        // Direction 3 is left, the same code parseDirection gives for "l".
        assertEquals("left", 3, m.direction);
    }

    @Test
    public void rules_aPushAtTheMapsLeftEdgeKeepsTheCameraOnTheMap() throws Exception
    {
        // At the map's left edge cameraX is 0 and direction 3 cannot scroll.
        press(LEFT, 3);
        assertEquals(0, GameCanvas.cameraX);
        assertFalse(canvas.canScrollDirection(3));
        // A 4 px push to the left through moveWithCollision must not move the camera past 0;
        // cameraX is reset to 0 so later tests start from it.
        hero.stepX = -4;
        canvas.moveWithCollision(null, hero);
        assertTrue("camera " + GameCanvas.cameraX, GameCanvas.cameraX <= 0);
        GameCanvas.cameraX = 0;
    }

    @Test
    public void rules_aStackInACellEmptiedByRemoveItemCountsFromZero() throws Exception
    {
        // Both the ids and the stack counts are cloned and copied back at the end.
        short[] ids = GameCanvas.bagItemIds;
        byte[] counts = GameCanvas.bagStackCounts;
        short[] savedIds = (short[]) ids.clone();
        byte[] savedCounts = (byte[]) counts.clone();
        // a full stack of 金创药 (20), the rest of the bag 布头巾; one of them is taken out
        for (int i = 0; i < ids.length; i++) {
            ids[i] = 24;
            counts[i] = 1;
        }
        ids[0] = 2;
        counts[0] = 20;
        // Removing one item 24 empties the first cell that holds it, slot 1.
        canvas.removeItem((short) 24, 1);
        // The new item 2 cannot join the full stack of 20 in slot 0, so it goes to the emptied
        // slot 1 with a count of 1.
        assertEquals(1, canvas.addItem((short) 2, 1, 0, -1));
        assertEquals(2, ids[1]);
        assertEquals(1, counts[1]);
        System.arraycopy(savedIds, 0, ids, 0, ids.length);
        System.arraycopy(savedCounts, 0, counts, 0, counts.length);
    }

    @Test
    public void rules_digitStripsHaveTheStarInTheirEleventhCell() throws Exception
    {
        // eleven cells of 10 px: ten red digits, then a green star
        int[] rgb = new int[110 * 2];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = i % 110 >= 100 ? 0xFF00FF00 : 0xFFFF0000;
        }
        Image screen = Image.createImage(20, 2);
        // Drawing "*" at 0, 0 must copy from the eleventh 10 px cell, so the top-left pixel comes
        // out green; alpha is masked off before comparing.
        GameCanvas.drawImageText(screen.getGraphics(), Image.createRGBImage(rgb, 110, 2, false), "*", 0, 0, 0, 0);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x00FF00, pixel[0] & 0xFFFFFF);
    }
}
