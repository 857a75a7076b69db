package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import com.hakuna.midlet.Tradition;

/**
 * The full-screen Canvas under GameCanvas: screen size, font metrics, layout margins, soft-key
 * settings, the application properties GameCanvas reads, and the key translation.
 */
public abstract class BaseCanvas extends Canvas {
    static int screenWidth;
    static int screenHeight;

    static Font font;
    static int fontHeight;
    // Width of one Chinese character, which GameCanvas also takes as a text line's height
    static int charWidth;
    static int charHeight;

    static int padding = 8;
    static int margin = 8;
    static int textMargin = 8;
    // Height of a soft-key label above its 6-pixel margin at the bottom edge
    static int bottomMargin;
    static int bottomBarHeight;

    // Left soft key is 是/confirm (6), right is 否/back (7), and their labels sit that way.
    static boolean softKeysSwapped = false;
    static boolean softKeysHidden = false;
    static boolean swapButtons = false;

    // Application properties Device-Model, MIDlet-Version and Channel-Id
    static String deviceModel;
    static String appVersion;
    static String channelId;
    // Filled from /dev.das by GameCanvas
    static String[] deviceModels;
    static boolean smallScreenDevice;

    static boolean asciiPunctuation = false;
    // false: quitGame leaves state -1 and the game thread ends the MIDlet as it stops
    static boolean exitOnQuit = false;

    Tradition midlet;

    // The one music player, there before any track is loaded (the volume keys use it at once)
    static MidiPlayer musicPlayer = new MidiPlayer();
    static String mapName = "";
    // The HUD stays up; otherwise it shows only while comboTicks runs
    static boolean hudVisible = true;
    static int equipSlotCount = 6;
    static int imageCacheSize = 40;
    // Quick-slot keys '1', '3', '7', '9', '*', '#' (hotkeyLabels order)
    static int[] actionKeys = {49, 51, 55, 57, 42, 35};
    // slideDivisor's cap: a dialogue line has finished sliding in
    int maxSlideDivisor = 32;

    protected BaseCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        charWidth = font.charWidth('字');
        charHeight = fontHeight;
        bottomMargin = fontHeight;
        bottomBarHeight = fontHeight + 6;
        midlet = Tradition.INSTANCE;
        deviceModel = Tradition.getProperty("Device-Model");
        appVersion = Tradition.getProperty("MIDlet-Version");
        channelId = Tradition.getProperty("Channel-Id");
    }

    /**
     * The phone's key code as GameCanvas tests it: digits, '*' and '#' keep their codes
     * (48-57, 42, 35); otherwise the game actions up, down, left, right and fire give 1-5, the
     * left and right soft keys 6 and 7, clear 11. Any other key gives 0.
     */
    int translateKey(int keyCode) {
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        switch (keyCode) {
            case -6:
                return 6;
            case -7:
                return 7;
            case -8:
                return 11;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return 0;
    }

    // A release must give the code its press gave (lastDirectionKey, direction flags).
    int keyToGameKey(int keyCode) {
        return translateKey(keyCode);
    }
}
