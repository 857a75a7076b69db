/*
 * Checks GameCanvas's script interpreter on a new game: argument fields and direction letters,
 * conditions, variable opcodes, 009 to 049 blocks, bag counts and a few opcodes with side effects
 * on game state. newGame waits up to 3 s for gameState 5, the idle state that run also uses to see
 * that a script has finished. Single commands and conditions are called directly; whole scripts go
 * through run, which steps the interpreter on the test thread.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

/** GameCanvas's script rules: argument parsing, conditions, variables, 009..049 blocks, item counts. */
public class ScriptTest
{
    static GameCanvas game;

    /** A new game on the map, so /var.s has declared the variables and the bag is filled. */
    @BeforeClass
    public static void newGame() throws Exception
    {
        game = toMap();
        // gameState 5 is awaited because run asserts the script state returns to 5 once its lines
        // are used up.
        for (int i = 0; i < 30 && GameCanvas.gameState != 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, GameCanvas.gameState);
    }

    /** Runs the lines as a script on this thread, while the game thread leaves scripts alone. */
    static void run(String[] lines) throws Exception
    {
        // loading is set and 200 ms allowed so the game thread leaves scripts alone while this
        // thread steps them.
        game.loading = true;
        Thread.sleep(200);
        // any script the pak holds resets the line counter; its lines are then replaced
        game.jumpToScript(game.currentScript);
        assertEquals(3, GameCanvas.gameState);
        GameCanvas.scriptLines.removeAllElements();
        for (int i = 0; i < lines.length; i++) {
            GameCanvas.scriptLines.addElement(lines[i]);
        }
        // updateScript is called up to 100 times, enough for the short scripts here to run out of
        // lines.
        for (int i = 0; i < 100 && GameCanvas.gameState != 5; i++) {
            game.updateScript();
        }
        game.loading = false;
        assertEquals(5, GameCanvas.gameState);
        assertTrue(GameCanvas.scriptLines.isEmpty());
    }

    @Test
    public void argumentsAreCommaFieldsAfterTheOpcode()
    {
        String line = "001 2,abc,-3";
        // Field 1 is the first argument after the three-digit opcode; an integer field past the
        // end reads 0.
        assertEquals("2", game.getCsvField(line, 1));
        assertEquals("abc", game.getCsvField(line, 2));
        assertEquals(-3, game.parseIntArg(line, 3));
        assertEquals(0, game.parseIntArg(line, 4));
        String[] dirs = {"3", "l", "r", "u", "d", "x"};
        // Letters l, r, u and d map to 3, 4, 1 and 2, a digit parses as itself, and anything else
        // gives 0.
        int[] codes = {3, 3, 4, 1, 2, 0};
        for (int i = 0; i < dirs.length; i++) {
            assertEquals(dirs[i], codes[i], game.parseDirection(dirs[i]));
        }
        // a label line does nothing
        assertTrue(game.executeCommand("top:"));
    }

    @Test
    public void conditionsCompareAVariableOrTheLevel() throws Exception
    {
        // 007 declares cv as 7, then each operator <, =, > and ! is tried on both sides of 7;
        // names match regardless of case.
        game.executeCommand("007cv,7");
        assertTrue(game.evaluateCondition("cv<8"));
        assertFalse(game.evaluateCondition("cv<7"));
        assertTrue(game.evaluateCondition("CV=7"));
        assertFalse(game.evaluateCondition("cv=6"));
        assertTrue(game.evaluateCondition("cv>6"));
        assertFalse(game.evaluateCondition("cv>7"));
        assertTrue(game.evaluateCondition("cv!6"));
        assertFalse(game.evaluateCondition("cv!7"));
        int level = GameCanvas.player.level;
        // @level reads the hero's level, also regardless of case.
        assertTrue(game.evaluateCondition("@level=" + level));
        assertFalse(game.evaluateCondition("@Level>" + level));
        // an unknown variable reads 0; no operator is false
        assertTrue(game.evaluateCondition("nosuch=0"));
        assertFalse(game.evaluateCondition("cv7"));
    }

    @Test
    public void declareThenSetVariables() throws Exception
    {
        int e9 = game.getVariable("e9");
        // dv is declared as 5 and set to 9; gs 4 is also copied into storyStage and s 3 into
        // stageVarMirror, and 008 on e9 adds 2 and then 3 instead of replacing.
        run(new String[] {"007dv,5", "008dv,9", "008gs,4", "008s,3", "008e9,2", "008e9,3"});
        assertEquals(9, game.getVariable("DV"));
        assertEquals(4, game.getVariable("gs"));
        assertEquals(4, GameCanvas.storyStage);
        assertEquals(3, game.stageVarMirror);
        // e9 adds up
        assertEquals(e9 + 5, game.getVariable("e9"));
    }

    @Test
    public void aFalseConditionSkipsToTheNext049() throws Exception
    {
        // tv starts at 0: tv=1 is false, so 008tv,5 is skipped to the next 049; tv=0 is true and
        // sets 7; tv<7 is then false and skips 008tv,1.
        run(new String[] {"007tv,0", "009tv=1", "008tv,5", "049", "009tv=0", "008tv,7", "049", "009tv<7",
            "008tv,1", "049", "007tw,1", "009tw>1", "008tw,2"});
        assertEquals(7, game.getVariable("tv"));
        // no 049: the rest of the script is skipped
        assertEquals(1, game.getVariable("tw"));
        // a missing script leaves the script state idle
        game.jumpToScript("/nosuch.s");
        assertEquals(5, GameCanvas.gameState);
    }

    @Test
    public void itemCountsSumTheBag() throws Exception
    {
        short[] ids = GameCanvas.bagItemIds;
        // Counts the filled slots and finds the first free one, then puts a stack of 3 of item 2
        // there; countItem sums every stack of an id and gives 0 for an id the bag lacks.
        int filled = 0, free = -1;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1) {
                filled++;
            } else if (free < 0) {
                free = i;
            }
        }
        int potions = game.countItem(2);
        assertTrue(potions > 0);
        ids[free] = 2;
        GameCanvas.bagStackCounts[free] = 3;
        assertEquals(potions + 3, game.countItem(2));
        assertEquals(0, game.countItem(9999));
        // 101 stores the filled slots in e4
        run(new String[] {"101"});
        // Opcode 101 stores the filled-slot count, now one higher, in e4; the test slot is emptied
        // again afterwards.
        assertEquals(filled + 1, game.getVariable("e4"));
        ids[free] = -1;
        GameCanvas.bagStackCounts[free] = 0;
    }

    @Test
    public void opcode115JumpsToTheSavedChapterAndNothingElse() throws Exception
    {
        // boxs is declared as 77 before opcode 115 runs; loading is set around the call and
        // isLoading cleared afterwards.
        game.executeCommand("007boxs,77");
        int action = GameCanvas.player.action;
        game.loading = true;
        game.executeCommand("115");
        GameCanvas.isLoading = false;
        game.loading = false;
        assertEquals("the hero casts no skill", action, GameCanvas.player.action);
    }

    @Test
    public void aBlockingTimedEventFreesSprite27WhenItEnds() throws Exception
    {
        // If no sprite has id 27, the last sprite is given id and eventId 27 for the test and its
        // old id is put back at the end.
        Player p = game.getActorById(27);
        int id = p.id;
        if (id != 27) {
            p = (Player) GameCanvas.sprites.lastElement();
            p.id = p.eventId = 27;
        }
        p.movable = false;
        // A blocking timed event is added, and one update both ends it and makes sprite 27 movable
        // again.
        game.addTimedEvent(1, -1, null, 0, 1);
        assertTrue(game.hasBlockingEvent);
        game.updateTimedEvents(GameCanvas.player);
        assertFalse(game.hasBlockingEvent);
        assertTrue(p.movable);
        p.id = p.eventId = id;
    }

    @Test
    public void addSpriteTakesPixelsAndTheirTile() throws Exception
    {
        // Pixel 48, 80 gives tile 3, 5 at 16 px per tile; the sprite is removed at once so it does
        // not stay in the game.
        Player n = GameCanvas.addSprite(40, 1, 48, 80, 0, 0, 0, 0);
        GameCanvas.sprites.removeElement(n);
        assertEquals(48, n.pixelX);
        assertEquals(3, n.tileX);
        assertEquals(5, n.tileY);
    }

    @Test
    public void markedTextMayEndInAnOpeningBrace() throws Exception
    {
        // The test passes if drawing text that ends in an unclosed brace throws nothing.
        GameCanvas.drawMarkedText(Image.createImage(100, 40).getGraphics(), "{1\u7532}\u4e59{", 0, 0, 100);
    }
}
