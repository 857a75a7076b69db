/*
 * Drives one game from the title screen through a new game, the in-game system menu, a save, a
 * quit to the title and a load, using GameHarness key presses and waits on numbered screen states.
 * The tests run in name order and each starts from the screen and hero state the one before left.
 * Test a records the start position in startX, startY and test b records the saved position in
 * savedX, savedY, so that d can tell a load from e's fresh start. Money, the gs variable and item
 * counts are changed between steps, so each check can only pass if the save or load replaced them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

/**
 * J3 new game, J23 the in-game system menu (tab 6) and J4 load game, played in one game in this
 * order: each test goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest
{
    /**
     * startX, startY come from a fresh game in test a and are checked again in e; savedX, savedY
     * are read just before the save is confirmed in b and checked after the load in d.
     */
    static int startX, startY, savedX, savedY;

    /** Left soft key on the map, tabs to 系统 (tab 6), then picks the entry. */
    static void systemMenu(int entry) throws Exception
    {
        press(LEFT_SOFT);
        waitState(16, 2000);
        // The loop moves right until the tab bar reports index 6, at most seven presses, so it
        // works from whichever tab the menu opens on.
        for (int i = 0; i < 7 && canvas.menuTabBar.getSelectedIndex() != 6; i++) {
            press(RIGHT);
        }
        press(FIRE);
        // The entry argument is the number of DOWN presses below the first entry, so 0 picks the
        // top one.
        press(DOWN, entry);
        press(FIRE);
    }

    static void mainMenuEntry(int entry, int state) throws Exception
    {
        // FIRE is pressed until the title menu state 104 shows, then the entry is chosen and the
        // wait for the target state allows a long load.
        pressUntil(FIRE, 104, 50);
        press(DOWN, entry);
        press(FIRE);
        waitState(state, 20000);
    }

    @Test
    public void a_newGameShowsTheFirstMapWithTheStarterKit() throws Exception
    {
        toTitle();
        pressUntil(FIRE, 104, 50);
        // FIRE is held from the key press until state 13 is reached and only then released.
        canvas.keyPressed(FIRE);
        waitState(13, 3000);
        canvas.keyReleased(FIRE);
        settle();
        assertTrue(GameCanvas.mapName.length() > 0);
        assertTrue(GameCanvas.sprites.contains(GameCanvas.player));
        assertEquals(2000, Player.money);
        assertEquals(5, canvas.countItem(2));
        assertEquals(5, canvas.countItem(3));
        assertEquals(2, canvas.countItem(23));
        // Joining the four slot ids into one string lets a failure report all of them at once.
        assertEquals("24 53 82 111", GameCanvas.itemSlots[0] + " " + GameCanvas.itemSlots[1] + " "
                + GameCanvas.itemSlots[2] + " " + GameCanvas.itemSlots[3]);
        // the map, the hero and the HUD draw
        canvas.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
        startX = GameCanvas.player.posX;
        startY = GameCanvas.player.posY;
    }

    @Test
    public void b_systemMenuSavesTheGame() throws Exception
    {
        // Moving the hero off the start tile before saving means the saved position differs from
        // startX, startY, so test e can tell a new game from a reload.
        press(RIGHT, 3);
        press(DOWN, 2);
        systemMenu(1);
        waitState(98, 2000);
        // values changed in the menu (the store, a script) are saved too
        Player.money = 1234;
        canvas.setStat("gs", 7);
        savedX = GameCanvas.player.posX;
        savedY = GameCanvas.player.posY;
        press(FIRE);
        waitState(11, 2000);
        assertEquals("保存完毕!", ((String[]) GameCanvas.messageQueue.elementAt(0))[0]);
        assertTrue(hasRecordStore("Tra_game存档一"));
        RecordStore labels = RecordStore.openRecordStore("Tra_role", false);
        // The label is read as a UTF string from record 1 of the Tra_role store and must be the
        // slot name followed by a time in hh:mm:ss form.
        String label = new DataInputStream(new ByteArrayInputStream(labels.getRecord(1))).readUTF();
        labels.closeRecordStore();
        assertTrue(label, label.matches("存档一 \\d\\d:\\d\\d:\\d\\d"));
        settle();
    }

    @Test
    public void c_systemMenuReturnsHelpsSetsAndGoesToTheTitle() throws Exception
    {
        // Entry 0 returns to the map (state 11); entries 2 and 3 open screens that RIGHT_SOFT
        // leaves again; entry 4, used at the end, goes to state 101.
        systemMenu(0);
        waitState(11, 2000);
        systemMenu(2);
        waitState(102, 2000);
        pressUntil(RIGHT_SOFT, 11, 4);
        systemMenu(3);
        waitState(49, 2000);
        pressUntil(RIGHT_SOFT, 11, 4);
        // changes after the save, undone by loading it
        Player.money = 5;
        canvas.setStat("gs", 1);
        // With three more of item 2 the count is 8; test d expects 5, and likewise money 1234 and
        // gs 7, so every change made here must be undone by the load.
        canvas.addItem((short) 2, 3, 0, -1);
        canvas.gainExp(GameCanvas.player, 8);
        // The hero moves after the save, so d's position check passes only if the load puts him
        // back.
        press(LEFT, 3);
        systemMenu(4);
        waitState(101, 5000);
    }

    @Test
    public void d_loadGameRestoresTheSavedMapPositionAndStats() throws Exception
    {
        mainMenuEntry(1, 38);
        assertTrue(canvas.saveListMenu.items[0].startsWith("存档一 0"));
        // The second save slot is still empty, shown with the empty marker.
        assertEquals("存档二 <空>", canvas.saveListMenu.items[1]);
        press(FIRE);
        waitState(13, 3000);
        settle();
        assertEquals(savedX, GameCanvas.player.posX);
        assertEquals(savedY, GameCanvas.player.posY);
        assertEquals(1234, Player.money);
        assertEquals(7, canvas.getVariable("gs"));
        assertEquals(5, canvas.countItem(2));
        assertEquals(1, GameCanvas.player.level);
        assertTrue(GameCanvas.sprites.contains(GameCanvas.player));
        // the next level-up builds on the loaded attack and defense
        int attack = GameCanvas.player.attack, defense = GameCanvas.player.defense;
        // One point of exp is expected to trigger a level-up adding 5 attack and 3 defense to the
        // values the load restored.
        canvas.gainExp(GameCanvas.player, 1);
        assertEquals(attack + 5, GameCanvas.player.attack);
        assertEquals(defense + 3, GameCanvas.player.defense);
    }

    @Test
    public void e_anEmptySlotStartsANewGame() throws Exception
    {
        // After quitting again the load list is left with RIGHT_SOFT and reopened; DOWN then picks
        // the empty second slot, whose FIRE starts a new game, so position, money, gs and item 2
        // all match the starter values.
        systemMenu(4);
        waitState(101, 5000);
        mainMenuEntry(1, 38);
        press(RIGHT_SOFT);
        waitState(104, 2000);
        press(FIRE);
        waitState(38, 2000);
        press(DOWN);
        press(FIRE);
        waitState(13, 3000);
        settle();
        assertEquals(startX, GameCanvas.player.posX);
        assertEquals(startY, GameCanvas.player.posY);
        assertEquals(2000, Player.money);
        assertEquals(0, canvas.getVariable("gs"));
        assertEquals(5, canvas.countItem(2));
    }
}
