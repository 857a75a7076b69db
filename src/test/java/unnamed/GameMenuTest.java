/*
 * Drives the in-game tab menu of a new game with key presses and checks the game state that
 * results: bag use, hotkeys, selling, equipping a set, appraisal, the store, skill upgrades and
 * the story tab. One running GameCanvas is started by the first test and reused by the rest, so
 * each test first clears queued messages and backs out to the map (state 11). The helpers open a
 * tab with the left soft key, move focus into the bag grid onto an item's slot, and pick a
 * labelled entry in the focused list. Results are read from GameCanvas's static bag, slot, hp and
 * money fields.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

/** J15-J20, J22: the in-game tab menu (6 on the map), driven by keys from a new game. */
public class GameMenuTest
{
    /**
     * Shared by every test in the class and set by the first onMap call; the harness keeps one
     * canvas per JVM.
     */
    static GameCanvas game;

    /** Starts a new game once, then closes whatever menu a test left open. */
    @Before
    public void onMap() throws Exception
    {
        // Only the first test walks from launch to the map. Later tests reuse the same running
        // game, including its bag, money and equipment, so they see what earlier tests left
        // behind.
        if (game == null) {
            game = toMap();
        }
        // Messages are cleared first. Then the right soft key is pressed up to eight times to back
        // out of any nested panel, and waitState fails if state 11 is not reached.
        dismiss();
        pressUntil(RIGHT_SOFT, 11, 8);
    }

    static void dismiss() throws Exception
    {
        // Each FIRE press is meant to clear one queued message. The 30-press cap means a queue
        // that never empties cannot hang the test.
        for (int i = 0; i < 30 && GameCanvas.messageQueue.size() > 0; i++) {
            press(FIRE);
        }
    }

    static String messages()
    {
        // Each queued entry is a String array; only its first string is taken, and '|' is added
        // after each one. startsWith checks therefore test the first queued message, and the
        // assert text shows the whole queue.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < GameCanvas.messageQueue.size(); i++) {
            sb.append(((String[]) GameCanvas.messageQueue.elementAt(i))[0]).append('|');
        }
        return sb.toString();
    }

    /** Opens the menu with the left soft key and walks the tab bar to the tab. */
    static void openTab(int tab) throws Exception
    {
        // The open menu is state 16. The tab bar is then stepped right at most seven times until
        // its selected index equals tab, and the assert reports it if that index is never reached.
        press(LEFT_SOFT);
        waitState(16, 2000);
        for (int i = 0; i < 7 && game.menuTabBar.getSelectedIndex() != tab; i++) {
            press(RIGHT);
        }
        assertEquals(tab, game.menuTabBar.getSelectedIndex());
        Thread.sleep(200);
        paintOnce();
    }

    /** Paints one frame here, so a fault in the panel's paint fails the test. */
    static void paintOnce()
    {
        // Paints into an off-screen image the size of the screen, so an exception from the open
        // panel's paint surfaces on the test thread.
        game.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
    }

    /**
     * The first bag slot that holds the item id, or -1 when no slot does.
     */
    static int slotOf(int itemId)
    {
        for (int i = 0; i < GameCanvas.bagItemIds.length; i++) {
            if (GameCanvas.bagItemIds[i] == itemId) {
                return i;
            }
        }
        return -1;
    }

    static int count(int itemId)
    {
        // Adds the stack counts of every slot that holds the id, so split stacks add up; the
        // result is 0 when the item is absent.
        int n = 0;
        for (int i = 0; i < GameCanvas.bagItemIds.length; i++) {
            if (GameCanvas.bagItemIds[i] == itemId) {
                n += GameCanvas.bagStackCounts[i];
            }
        }
        return n;
    }

    /** Bag tab: down through the five equipment slots into the bag grid, onto the item. */
    static int toBagItem(int itemId) throws Exception
    {
        openTab(1);
        // Focus starts above the bag, so DOWN is pressed, at most seven times, until the bag grid
        // holds focus.
        for (int i = 0; i < 7 && Menu.focused != game.bagMenu; i++) {
            press(DOWN);
        }
        // If slotOf gives -1, the walk cannot reach it and the assert below fails.
        int slot = slotOf(itemId);
        int cols = game.bagMenu.cols;
        // Walks rows first: while the selected row (index / cols) is above the slot's row it
        // presses DOWN, then RIGHT along the row. For example, with 4 columns and slot 6, from
        // index 0 it presses DOWN to reach 4, then RIGHT to reach 5 and 6.
        for (int i = 0; i < 20 && game.bagMenu.getSelectedIndex() != slot; i++) {
            press(game.bagMenu.getSelectedIndex() / cols < slot / cols ? DOWN : RIGHT);
        }
        assertEquals(slot, game.bagMenu.getSelectedIndex());
        return slot;
    }

    /** Fire opens the focused entry's action list. */
    static void choose(String label) throws Exception
    {
        // FIRE on the focused entry opens its action list, which pick then searches.
        press(FIRE);
        pick(label);
    }

    /** Picks the entry with that label in the open list. */
    static void pick(String label) throws Exception
    {
        Menu list = Menu.focused;
        // Fails, listing every item, when the label is absent. Selection only moves DOWN, at most
        // nine times, so the target must sit at or below the current row.
        int index = java.util.Arrays.asList(list.items).indexOf(label);
        assertTrue(label + " in " + java.util.Arrays.asList(list.items), index >= 0);
        for (int i = 0; i < 9 && list.getSelectedIndex() != index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void j15StatusTabOpensAndClosesWithBack() throws Exception
    {
        // With tab 0 open the state stays 16, and the right soft key closes the menu back to the
        // map.
        openTab(0);
        assertEquals(16, GameCanvas.screenState);
        press(RIGHT_SOFT);
        waitState(11, 2000);
    }

    @Test
    public void j16BagUseHotkeyViewSell() throws Exception
    {
        // A negative amount lowers hp so the potion has room to heal. The expected hp below is the
        // old hp plus 100, capped at maxHp.
        GameCanvas.restoreHp(-60);
        int hp = GameCanvas.player.hp;
        int potions = count(2);
        toBagItem(2);
        assertBoxOpensRightOfTheCell(game.bagMenu);
        choose("\u4f7f\u7528");
        assertEquals(Math.min(hp + 100, GameCanvas.player.maxHp), GameCanvas.player.hp);
        assertEquals(potions - 1, count(2));

        // The hotkey list's second entry is checked against the key-3 string. Choosing it stores
        // -(2 + 2) = -4 for item 2 in hotkeys[1], whereas the skill test below stores a skill's id
        // unchanged.
        choose("\u70ed\u952e");
        assertEquals("3\u952e", Menu.focused.items[1]);
        press(DOWN);
        press(FIRE);
        assertEquals(-(2 + 2), Player.hotkeys[1]);

        // Viewing the item opens state 90, which is painted once; the right soft key then returns
        // to the menu (16).
        choose("\u67e5\u770b");
        waitState(90, 2000);
        paintOnce();
        press(RIGHT_SOFT);
        waitState(16, 2000);

        // Selling clears the whole stack: money rises by 25 for each potion left, and the count
        // falls to 0.
        int money = Player.money;
        choose("\u5356\u51fa");
        assertEquals(money + 25 * (potions - 1), Player.money);
        assertEquals(0, count(2));
    }

    /** The item box of a cell in the screen's left half opens to the cell's right, on screen. */
    static void assertBoxOpensRightOfTheCell(Menu widget)
    {
        // Draws only the tooltip onto a black screen and takes the leftmost non-black pixel column
        // as the box's left edge.
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        Image screen = Image.createImage(w, h);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        game.drawTooltip(g, GameCanvas.dialogY, widget, 80);
        int[] pixels = new int[w * h];
        screen.getRGB(pixels, 0, w, 0, 0, w, h);
        int left = w;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) != 0) {
                left = Math.min(left, i % w);
            }
        }
        // The cell must lie in the left half of the screen, and the box edge must sit half the
        // widget's width to the right of its x. For example, x 20 with width 40 puts the edge at
        // 40.
        int cellX = widget.getPosition().getX();
        assertTrue(cellX < w / 2);
        assertEquals(cellX + (widget.width >> 1), left);
    }

    @Test
    public void potionIsRefusedWhenHpAndMpAreFull() throws Exception
    {
        // Both hp and mp are raised past their maximum, so item 3 has nothing to restore. Using it
        // gives a message and leaves the stack count unchanged.
        GameCanvas.restoreHp(9999);
        game.restoreMp(9999);
        int drinks = count(3);
        toBagItem(3);
        choose("\u4f7f\u7528");
        assertTrue(messages(), messages().startsWith("\u6ee1\u9b54\u65e0\u6cd5\u4f7f\u7528"));
        assertEquals(drinks, count(3));
    }

    @Test
    public void j17EquipWholeSetAddsItsBonusAndUnequipTakesItOff() throws Exception
    {
        // Raises the hero by 10 minus the current level before equipping, so the set pieces can be
        // worn.
        game.gainExp(GameCanvas.player, 10 - GameCanvas.player.level);
        // 青铜套装: head, hand, chest, feet; its bonus 12 is attack +100
        short[] set = {26, 55, 84, 113};
        for (int i = 0; i < set.length; i++) {
            game.addItem(set[i], 1, 0, -1);
        }
        // set[i] belongs in equipment slot i. Before each piece goes on, bonus 12 must still be
        // off. The expected attack swaps the old slot item's attack for the new piece's, and only
        // the fourth piece adds the set's 100.
        for (int i = 0; i < set.length; i++) {
            assertEquals(0, BuffTemplate.activeBonuses[12]);
            int atk = GameCanvas.player.attack + attack(set[i]) - attack(GameCanvas.itemSlots[i]);
            // Closes the menu the previous piece left open, so toBagItem opens it afresh.
            onMap();
            toBagItem(set[i]);
            choose("\u4f7f\u7528");
            assertEquals(set[i], GameCanvas.itemSlots[i]);
            assertEquals(atk + (i == 3 ? 100 : 0), GameCanvas.player.attack);
        }
        assertEquals(1, BuffTemplate.activeBonuses[12]);

        // the equipment slots sit above the bag: the fourth holds the boots
        int atk = GameCanvas.player.attack;
        onMap();
        openTab(1);
        // Four DOWN presses from the tab bar land on equipment slot index 3.
        press(DOWN, 4);
        assertEquals(3, game.equippedPanel.getSelectedIndex());
        // Taking the boots off empties slot 3 (-1), returns them to the bag, and removes both
        // their own attack and the set's 100.
        choose("\u5378\u4e0b");
        assertEquals(-1, GameCanvas.itemSlots[3]);
        assertEquals(1, count(113));
        assertEquals(atk - 100 - attack(113), GameCanvas.player.attack);
        assertEquals(0, BuffTemplate.activeBonuses[12]);

        // worn again into the empty slot, its bag cell empties and the game goes on
        onMap();
        // Wearing them again restores the attack measured with the full set and turns bonus 12
        // back on.
        toBagItem(113);
        choose("\u4f7f\u7528");
        assertEquals(113, GameCanvas.itemSlots[3]);
        assertEquals(0, count(113));
        assertEquals(atk, GameCanvas.player.attack);
        assertEquals(1, BuffTemplate.activeBonuses[12]);
        paintOnce();
    }

    static int attack(int itemId)
    {
        // The attack value of an item type; an empty slot (-1) counts as 0.
        return itemId < 0 ? 0 : GameCanvas.itemTypes[itemId].attackValue;
    }

    @Test
    public void aCritLossBelowOnePercentShowsItsSign() throws Exception
    {
        // 皮鞭 (crit 1.0%) worn, 木剑 (crit 0.5%) described
        short worn = GameCanvas.itemSlots[1];
        // Slot 1 is set directly to item 54 so the diff is made against it. It is restored before
        // the asserts so later tests see the old item.
        GameCanvas.itemSlots[1] = 54;
        GameCanvas.lines.removeAllElements();
        // The crit row's value must keep its minus sign: 0.5 against 1.0 gives -0.5%, which
        // statLine colours as a loss.
        game.addStatDiffs(53);
        GameCanvas.itemSlots[1] = worn;
        String crit = null;
        for (int i = 0; i < GameCanvas.lines.size(); i++) {
            Object line = GameCanvas.lines.elementAt(i);
            if (line instanceof ListItem && ((ListItem) line).label.equals("\u66b4\u51fb")) {
                crit = ((ListItem) line).value;
            }
        }
        assertEquals("-0.5%", crit);
    }

    @Test
    public void equipmentAboveTheHerosLevelIsRefused() throws Exception
    {
        // Item 65 is added without raising the hero's level, so using it gives a message and the
        // item stays in the bag.
        game.addItem((short) 65, 1, 0, -1);
        toBagItem(65);
        choose("\u4f7f\u7528");
        assertTrue(messages(), messages().startsWith("\u7b49\u7ea7\u672a\u8fbe\u5230!"));
        assertEquals(1, count(65));
    }

    @Test
    public void j18AppraiseWithAScroll() throws Exception
    {
        game.addItem((short) 164, 1, 0, 1);
        game.addItem((short) 102, 1, 0, -1);
        toBagItem(164);
        // Using the scroll focuses the appraise panel, whose selected row maps to item 102 through
        // unidentifiedItemIds.
        choose("\u4f7f\u7528");
        // the scroll lists the items still to appraise
        assertTrue(Menu.focused == game.appraisePanel);
        assertEquals(102, GameCanvas.unidentifiedItemIds[game.appraisePanel.getSelectedIndex()]);
        int scrolls = count(164);
        // Messages are cleared so that the next FIRE press reaches the panel's selected row.
        dismiss();
        press(FIRE);
        pick("\u9274\u5b9a");
        assertEquals(scrolls - 1, count(164));
        // One scroll is spent either way. Item 102's flag is 1 only when the first message starts
        // with the checked string.
        assertEquals(messages().startsWith("\u9274\u5b9a\u6210\u529f") ? 1 : 0, GameCanvas.bagFlags[slotOf(102)]);
    }

    @Test
    public void appraisalRollsAgainstTheGradeAndNeedsAScroll() throws Exception
    {
        game.addItem((short) 164, 2, 0, 1);
        game.addItem((short) 44, 1, 0, -1);
        // ImageUtil.random is replaced by a fixed source and restored in finally, so later tests
        // get the real generator even when an assert fails.
        Random roll = ImageUtil.random;
        try {
            // a grade-3 item passes on a roll of at most appraiseSuccessRates[3] (80)
            ImageUtil.random = fixed(81);
            int slot = toBagItem(44);
            choose("\u9274\u5b9a");
            assertEquals(0, GameCanvas.bagFlags[slot]);
            // The scroll count is taken after the failed try, so only the passing try is shown to
            // spend one.
            int scrolls = count(164);
            onMap();
            ImageUtil.random = fixed(80);
            toBagItem(44);
            choose("\u9274\u5b9a");
            assertEquals(1, GameCanvas.bagFlags[slot]);
            assertEquals(scrolls - 1, count(164));
        } finally {
            ImageUtil.random = roll;
        }
        // Once every scroll is removed, appraising item 73 gives a message and its flag stays 0.
        onMap();
        game.removeItem((short) 164, count(164));
        game.addItem((short) 73, 1, 0, -1);
        toBagItem(73);
        choose("\u9274\u5b9a");
        assertTrue(messages(), messages().startsWith("\u9700\u8981\u9274\u5b9a\u7b26"));
        assertEquals(0, GameCanvas.bagFlags[slotOf(73)]);
    }

    static Random fixed(final int value)
    {
        // Only nextInt() is overridden to return the fixed value; every other method keeps
        // Random's behaviour.
        return new Random() {
            public int nextInt()
            {
                return value;
            }
        };
    }

    @Test
    public void j19StoreBuysWithGoldAndRefusesWhenShort() throws Exception
    {
        // Item 2 is the store's second row; the asserts fix its price at 50.
        int money = Player.money = 2000;
        int potions = count(2);
        openTab(2);
        press(DOWN);
        assertEquals(2, GameCanvas.shopItemIds[game.storePanel.getSelectedIndex()]);
        choose("\u8d2d\u4e70");
        assertEquals(potions + 1, count(2));
        assertEquals(money - 50, Player.money);

        onMap();
        // 49 is one below the 50 price, so the purchase gives a message and neither the bag nor
        // money changes. Money is set back to 2000 for later tests.
        Player.money = 49;
        openTab(2);
        press(DOWN);
        choose("\u8d2d\u4e70");
        assertTrue(messages(), messages().startsWith("\u91d1\u94b1\u4e0d\u8db3\uff01"));
        assertEquals(potions + 1, count(2));
        assertEquals(49, Player.money);
        Player.money = 2000;
    }

    @Test
    public void j20SkillUpgradeForGoldAndHotkey() throws Exception
    {
        // Flag 0 is set to 1 before skill 1 is upgraded; unlearnedSkillCannotBeUpgraded shows that
        // a skill at level -1 is refused.
        game.setFlagValue(0, 1, 0);
        Player.money = 2000;
        openTab(3);
        press(DOWN);
        assertEquals(1, game.slotSkillIds[game.skillMenu.getSelectedIndex()]);
        // The upgrade passes through state 114, which FIRE closes back to 16. Skill 1 goes to
        // level 1 for 1000 gold.
        choose("\u5347\u7ea7");
        waitState(114, 2000);
        press(FIRE);
        waitState(16, 2000);
        assertEquals(1, GameCanvas.player.skillLevels[1]);
        assertEquals(1000, Player.money);

        // the skill's list stays open
        dismiss();
        pick("\u70ed\u952e");
        press(FIRE);
        assertEquals(1, Player.hotkeys[0]);
        // or a keypad key on the skill grid: 3 binds the second hotkey
        press(Canvas.KEY_NUM3);
        assertEquals(1, Player.hotkeys[1]);
    }

    @Test
    public void unlearnedSkillCannotBeUpgraded() throws Exception
    {
        // The third row is skill 4, still at level -1. Upgrading it gives a message and leaves the
        // level at -1.
        openTab(3);
        press(DOWN, 2);
        assertEquals(4, game.slotSkillIds[game.skillMenu.getSelectedIndex()]);
        choose("\u5347\u7ea7");
        assertTrue(messages(), messages().startsWith("\u6280\u80fd\u672a\u4e60\u5f97"));
        assertEquals(-1, GameCanvas.player.skillLevels[4]);
    }

    @Test
    public void j22CurrentStoryAndWorldMap() throws Exception
    {
        // dialogTexts at the index held in variable gs must start with the first story line.
        openTab(5);
        String story = game.dialogTexts[game.getVariable("gs")];
        assertTrue(story.startsWith(game.storyLines[0]));
        // the town is the world map's first place; the marker stands on it
        assertEquals(game.mapNames[0], GameCanvas.currentLabel);
        assertEquals(GameCanvas.readMapValue(0, 1), GameCanvas.arrowX);
    }
}
