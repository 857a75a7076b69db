package unnamed;

import com.hakuna.midlet.Tradition;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (memory RMS) and drives the real
 * GameCanvas with the phone's key codes. Surefire forks one JVM per test class, so each class
 * gets a fresh game.
 */
public class GameHarness
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    public static GameCanvas canvas;

    /** Launches the MIDlet and waits until its canvas is the current displayable. */
    public static GameCanvas start() throws Exception
    {
        if (canvas != null) {
            return canvas;
        }
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "com.hakuna.midlet.Tradition"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Tradition.INSTANCE != null
                    && Display.getDisplay(Tradition.INSTANCE).getCurrent() instanceof GameCanvas) {
                canvas = (GameCanvas) Display.getDisplay(Tradition.INSTANCE).getCurrent();
                return canvas;
            }
            Thread.sleep(50);
        }
        fail("the MIDlet did not show its GameCanvas");
        return null;
    }

    /**
     * Presses and releases one phone key, then lets the game thread run a few frames. The release
     * waits until the game thread has handled the key: a key pressed while it is still busy with
     * the last one (e.g. loading music) would replace that one unhandled.
     */
    public static void press(int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        Thread.sleep(60);
        for (int i = 0; i < 150 && GameCanvas.keyReady; i++) {
            Thread.sleep(20);
        }
        canvas.keyReleased(keyCode);
        Thread.sleep(140);
    }

    public static void press(int keyCode, int times) throws Exception
    {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits until screenState is the given state; fails with the state it stayed in. */
    public static void waitState(int state, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.screenState != state) {
            if (System.currentTimeMillis() > end) {
                fail("expected screen state " + state + ", still " + GameCanvas.screenState);
            }
            Thread.sleep(20);
        }
    }

    /** Presses the key until the game reaches the state. */
    public static void pressUntil(int keyCode, int state, int tries) throws Exception
    {
        for (int i = 0; i < tries && GameCanvas.screenState != state; i++) {
            press(keyCode);
        }
        waitState(state, 2000);
    }

    public static boolean hasRecordStore(String name)
    {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** From launch to the title screen (state 101): music prompt answered no, intro skipped. */
    public static GameCanvas toTitle() throws Exception
    {
        start();
        waitState(84, 20000);
        press(RIGHT_SOFT);
        pressUntil(Canvas.KEY_NUM0, 101, 200);
        return canvas;
    }

    /** From launch to a new game's first map (state 11), the opening dialogue tapped through. */
    public static GameCanvas toMap() throws Exception
    {
        toTitle();
        pressUntil(FIRE, 104, 60);
        Thread.sleep(300);
        press(FIRE);
        waitState(12, 20000);
        pressUntil(FIRE, 11, 30);
        return canvas;
    }

    /** Taps through dialogue and messages until the hero is free on the map. */
    public static void settle() throws Exception
    {
        for (int i = 0; i < 100; i++) {
            if (GameCanvas.screenState == 11 && GameCanvas.gameState == 5 && GameCanvas.messageQueue.isEmpty()
                    && !GameCanvas.alertShown) {
                return;
            }
            if (GameCanvas.screenState == 12 || !GameCanvas.messageQueue.isEmpty()) {
                press(FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals("the hero is free on the map", 11, GameCanvas.screenState);
    }
}
