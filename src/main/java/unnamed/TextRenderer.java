package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws list and panel text with BitmapFont. While border mode is on, text gets a one pixel
 * outline and, under it, a shadow one pixel down and right.
 */
public class TextRenderer {
    static boolean bordered;
    static int borderColor;
    static int shadowColor;

    public static void setBorderMode(boolean on, int border, int shadow) {
        bordered = on;
        borderColor = border;
        shadowColor = shadow;
    }

    public static void drawString(String s, Graphics g, int x, int y, int color, int size, int mode) {
        if (bordered) {
            BitmapFont.drawString(s, g, x + 2, y + 2, shadowColor, size, mode);
            BitmapFont.drawString(s, g, x - 1, y, borderColor, size, mode);
            BitmapFont.drawString(s, g, x + 1, y, borderColor, size, mode);
            BitmapFont.drawString(s, g, x, y - 1, borderColor, size, mode);
            BitmapFont.drawString(s, g, x, y + 1, borderColor, size, mode);
        }
        BitmapFont.drawString(s, g, x, y, color, size, mode);
    }

    public static void drawText(String s, Graphics g, int x, int y, int color, int size, int mode) {
        drawString(s, g, x, y, color, size, mode);
    }

    public static int stringWidth(String s) {
        return BitmapFont.stringWidth(s);
    }
}
