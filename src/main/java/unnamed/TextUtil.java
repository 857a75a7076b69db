package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Panel text and the rows of the item tooltip (GameCanvas.lines, drawn by drawItemList).
 */
public class TextUtil {
    static final int LABEL_COLOR = 0xC8C8C8;
    static final int VALUE_COLOR = 0xFFFFFF;
    static final int GAIN_COLOR = 0x30FF30;
    static final int LOSS_COLOR = 0xFF3030;

    // label, then value at the right edge of the row
    public static ListItem infoLine(String label, String value) {
        return new ListItem(label, LABEL_COLOR, value, VALUE_COLOR);
    }

    /**
     * A stat change against the equipped item: a gain shows green with a "+", a loss red, no
     * change white. The value is a number, possibly with a fraction and "%".
     */
    public static ListItem statLine(String label, String value) {
        if (value.startsWith("-")) {
            return new ListItem(label, LABEL_COLOR, value, LOSS_COLOR);
        }
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) >= '1' && value.charAt(i) <= '9') {
                return new ListItem(label, LABEL_COLOR, "+" + value, GAIN_COLOR);
            }
        }
        return new ListItem(label, LABEL_COLOR, value, VALUE_COLOR);
    }

    public static ListItem statLine(String label, int value) {
        return infoLine(label, String.valueOf(value));
    }

    public static ListItem coloredLine(String text, int color) {
        return new ListItem(text, color, null, 0);
    }

    public static void drawText(String s, Graphics g, int x, int y, int color, int size, int mode) {
        BitmapFont.drawString(s, g, x, y, color, size, mode);
    }

    public static int getStringWidth(String s) {
        return BitmapFont.stringWidth(s);
    }
}
