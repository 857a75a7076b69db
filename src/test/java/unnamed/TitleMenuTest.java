/*
 * Drives the title screen of one emulated game as a single ordered session. launch brings it to
 * the main menu (104), and each test then moves through it with GameHarness key presses, waiting
 * on GameCanvas.screenState codes before checking fields. The tests share that game, the menu
 * cursor and platformUrls, so name order matters: j7 adds the extra menu entry and then removes
 * it, and z7 must come last because it destroys the MIDlet.
 */
package unnamed;

import com.hakuna.midlet.Tradition;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

/**
 * J2 main menu, J5 help pages, J6 music volume, J7 more-games link and exit, J8 pause and resume.
 * One game runs through the methods in name order; each starts and ends on the main menu (104),
 * and the last one quits the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest
{
    /**
     * Filled by the listener set up in launch; j7 empties it just before choosing the link, so
     * only that request is counted.
     */
    static final Vector platformUrls = new Vector();

    @BeforeClass
    public static void launch() throws Exception
    {
        // Headless MicroEmulator reports platformRequest as an info message and opens nothing.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                // Only platform-request messages are kept, so other emulator info messages never
                // count towards the single URL j7 expects.
                if (text.startsWith("MIDlet requests")) {
                    platformUrls.addElement(text);
                }
            }
        });
        toTitle();
        pressUntil(FIRE, 104, 100);
    }

    /**
     * Presses DOWN at most six times until the cursor is on the entry. Because the menu wraps,
     * that reaches any entry from any start. Indexes follow the menu as it is currently built, so
     * while ChatState is enabled, entry 3 is the link rather than the settings.
     */
    static void select(int entry) throws Exception
    {
        for (int i = 0; i < 6 && canvas.titleMenu.getSelected() != entry; i++) {
            press(DOWN);
        }
    }

    /** Moves the main-menu cursor to the entry and confirms it. */
    static void choose(int entry, int state) throws Exception
    {
        select(entry);
        press(FIRE);
        waitState(state, 5000);
    }

    /**
     * Joins the current dialog body lines with no separator, so the result can be compared with
     * flat of the source text.
     */
    static String shown()
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameCanvas.dialogBodyLines.length; i++) {
            text.append(GameCanvas.dialogBodyLines[i]);
        }
        return text.toString();
    }

    /**
     * Drops every backslash and newline, so "ab\\\ncd" becomes "abcd"; the test expects the joined
     * dialog lines to equal what remains.
     */
    static String flat(String s)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '\\' && s.charAt(i) != '\n') {
                text.append(s.charAt(i));
            }
        }
        return text.toString();
    }

    @Test
    public void j2MainMenuOpensAndBacksOut() throws Exception
    {
        // With ChatState disabled the menu has five entries; j7 checks the six-entry form.
        assertArrayEquals(new String[] {"新的游戏", "读取游戏", "帮助信息", "游戏设置", "退出游戏"}, canvas.titleMenu.items);
        press(RIGHT_SOFT);
        waitState(101, 2000);
        // The right soft key falls back to the title (101); this checks that CLEAR does the same.
        pressUntil(LEFT_SOFT, 104, 20);
        press(CLEAR);
        waitState(101, 2000);
        pressUntil(FIRE, 104, 20);
    }

    @Test
    public void j2MenuWrapsAtBothEnds() throws Exception
    {
        assertEquals(0, canvas.titleMenu.getSelected());
        // From entry 0, UP wraps to the last entry (4), and DOWN wraps back to 0.
        press(UP);
        assertEquals(4, canvas.titleMenu.getSelected());
        press(DOWN);
        assertEquals(0, canvas.titleMenu.getSelected());
    }

    @Test
    public void j5HelpPagesShowStoryHelpAndAbout() throws Exception
    {
        choose(2, 41);
        String[] texts = {GameCanvas.storyText, GameCanvas.helpText, ChatState.aboutText};
        // Paired by index with texts: story opens state 59, help 102 and about 60.
        int[] states = {59, 102, 60};
        for (int i = 0; i < 3; i++) {
            // Moves down by the distance from the help menu's current selection to page i.
            press(DOWN, i - canvas.helpMenu.getSelected());
            press(FIRE);
            waitState(states[i], 2000);
            assertTrue(texts[i].length() > 10);
            assertEquals(flat(texts[i]), shown());
            press(RIGHT_SOFT);
            waitState(41, 2000);
        }
        press(RIGHT_SOFT);
        waitState(104, 2000);
        // the about page names the game and its version
        assertTrue(ChatState.aboutText.startsWith(Tradition.getProperty("MIDlet-Name")));
        assertTrue(ChatState.aboutText.endsWith(Tradition.getProperty("MIDlet-Version")));
    }

    @Test
    public void j6VolumeIsSetAndSaved() throws Exception
    {
        choose(3, 48);
        press(FIRE);
        waitState(113, 2000);
        int before = GameCanvas.flags[4];
        press(RIGHT);
        assertEquals(before + 1, GameCanvas.flags[4]);
        assertEquals(1, GameCanvas.flags[0]);
        press(RIGHT_SOFT);
        waitState(48, 2000);
        RecordStore rs = RecordStore.openRecordStore("Tra_seting", false);
        // Once the volume screen is left, byte 4 of record 1 in Tra_seting must hold the new
        // flags[4].
        assertEquals(before + 1, rs.getRecord(1)[4]);
        rs.closeRecordStore();
        press(RIGHT_SOFT);
        waitState(104, 2000);
    }

    @Test
    public void j6VolumeStaysWithin0To8() throws Exception
    {
        choose(3, 48);
        press(FIRE);
        waitState(113, 2000);
        // Ten presses go past either end, so the volume stops at 8 and then at 0.
        press(RIGHT, 10);
        assertEquals(8, GameCanvas.flags[4]);
        press(LEFT, 10);
        assertEquals(0, GameCanvas.flags[4]);
        press(CLEAR);
        waitState(48, 2000);
        press(CLEAR);
        waitState(104, 2000);
    }

    @Test
    public void j7MoreGamesLinkGoesToThePlatform() throws Exception
    {
        press(RIGHT_SOFT);
        waitState(101, 2000);
        // Set while on the title, so the menu is built with the link entry on return.
        ChatState.enabled = true;
        pressUntil(FIRE, 104, 20);
        assertArrayEquals(new String[] {"新的游戏", "读取游戏", "帮助信息", ChatState.label, "游戏设置", "退出游戏"},
                canvas.titleMenu.items);
        platformUrls.removeAllElements();
        // Entry 3 is now ChatState.label; choosing it stays on the main menu.
        choose(3, 104);
        long end = System.currentTimeMillis() + 2000;
        while (platformUrls.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(platformUrls.toString(), platformUrls.size() == 1
                && ((String) platformUrls.elementAt(0)).endsWith(ChatState.link));
        press(RIGHT_SOFT);
        waitState(101, 2000);
        // Cleared and the menu rebuilt with five entries, so later tests index it as before.
        ChatState.enabled = false;
        pressUntil(FIRE, 104, 20);
    }

    @Test
    public void j8HidingPausesAndAnyKeyResumes() throws Exception
    {
        Display display = Display.getDisplay(Tradition.INSTANCE);
        for (int i = 0; i < 2; i++) {
            // Hidden a second time while paused, the screen to return to is kept.
            // setCurrent switches later on the host's thread: each switch is waited for, or a late
            // hide would pause the game again after the key below has resumed it.
            display.setCurrent(new Form("call"));
            waitShown(false);
            waitState(39, 10000);
            display.setCurrent(canvas);
            waitShown(true);
        }
        assertEquals(39, GameCanvas.screenState);
        // State 39 is the pause screen; any key, here 9, returns to the menu.
        press(Canvas.KEY_NUM9);
        waitState(104, 10000);
    }

    static void waitShown(boolean shown) throws Exception
    {
        // Polls isShown for up to 250 × 20 ms, about five seconds, then asserts.
        for (int t = 0; t < 250 && canvas.isShown() != shown; t++) {
            Thread.sleep(20);
        }
        assertEquals(shown, canvas.isShown());
    }

    @Test
    public void z7ExitEndsTheMidlet() throws Exception
    {
        // Exit is entry 4 in the five-entry menu.
        select(4);
        canvas.keyPressed(FIRE);
        // Only keyPressed is sent; the game thread must then finish within five seconds.
        canvas.gameThread.join(5000);
        assertFalse(canvas.gameThread.isAlive());
        // Reads MIDlet's private destroyed field by reflection to confirm the MIDlet was destroyed
        // and not just that its thread stopped.
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(Tradition.INSTANCE));
    }
}
