package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's bitmap font, read from /font/font.dzk (made by tools/mkfont.py). Big-endian:
 * u16 count, u8 height, count x u16 char (ascending), count x u8 advance width,
 * count x height x u16 row (bit 15 = leftmost pixel). The last glyph is the box drawn for
 * characters the font lacks. Glyphs become images once per colour.
 */
public class BitmapFont {
    static char[] chars;
    static byte[] widths;
    static byte[] rows;
    static int height;
    // colour -> Image[] indexed like chars, filled as glyphs are drawn
    static Hashtable images = new Hashtable();

    public static void loadFont(String path) throws IOException {
        DataInputStream in = new DataInputStream(BitmapFont.class.getResourceAsStream(path));
        int count = in.readUnsignedShort();
        height = in.readUnsignedByte();
        chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = in.readChar();
        }
        widths = new byte[count];
        in.readFully(widths);
        rows = new byte[count * height * 2];
        in.readFully(rows);
        in.close();
    }

    // Glyph index of c, or of the box when the font lacks it
    static int indexOf(char c) {
        int low = 0;
        int high = chars.length - 1;
        while (low <= high) {
            int mid = (low + high) >> 1;
            if (chars[mid] < c) {
                low = mid + 1;
            } else if (chars[mid] > c) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return chars.length - 1;
    }

    static Image glyph(Image[] cache, int index, int color) {
        if (cache[index] == null) {
            int w = widths[index];
            int[] argb = new int[w * height];
            int p = index * height * 2;
            for (int y = 0; y < height; y++, p += 2) {
                int bits = (rows[p] & 0xFF) << 8 | (rows[p + 1] & 0xFF);
                for (int x = 0; x < w; x++) {
                    if ((bits << x & 0x8000) != 0) {
                        argb[y * w + x] = 0xFF000000 | color;
                    }
                }
            }
            cache[index] = Image.createRGBImage(argb, w, height, true);
        }
        return cache[index];
    }

    public static int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += widths[indexOf(s.charAt(i))];
        }
        return width;
    }

    /**
     * Draws s with its top-left corner at x, y. mode 0 runs the text left to right; mode 1
     * stacks the characters top to bottom, size pixels apart.
     */
    public static void drawString(String s, Graphics g, int x, int y, int color, int size, int mode) {
        Integer key = new Integer(color & 0xFFFFFF);
        Image[] cache = (Image[]) images.get(key);
        if (cache == null) {
            cache = new Image[chars.length];
            images.put(key, cache);
        }
        for (int i = 0; i < s.length(); i++) {
            int index = indexOf(s.charAt(i));
            if (widths[index] > 0) {
                g.drawImage(glyph(cache, index, color & 0xFFFFFF), x, y, Graphics.TOP | Graphics.LEFT);
            }
            if (mode == 1) {
                y += size;
            } else {
                x += widths[index];
            }
        }
    }

    // Text in textColor ringed one pixel wide in outlineColor
    public static void drawOutlined(Graphics g, String s, int x, int y, int outlineColor, int textColor) {
        drawString(s, g, x - 1, y, outlineColor, 12, 0);
        drawString(s, g, x + 1, y, outlineColor, 12, 0);
        drawString(s, g, x, y - 1, outlineColor, 12, 0);
        drawString(s, g, x, y + 1, outlineColor, 12, 0);
        drawString(s, g, x, y, textColor, 12, 0);
    }
}
