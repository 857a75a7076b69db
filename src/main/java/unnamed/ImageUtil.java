package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {
    public static Random random = new Random();

    /**
     * Draws a region of img with a Sprite transform. A region reaching past the image edge is cut
     * to the image, and an empty one draws nothing. An anchor of 0 means top-left.
     */
    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        if (srcX + width > img.getWidth()) {
            width = img.getWidth() - srcX;
        }
        if (srcY + height > img.getHeight()) {
            height = img.getHeight() - srcY;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int width, int height,
            int transform, int x, int y) {
        drawRegion(g, img, srcX, srcY, width, height, transform, x, y, 0);
    }

    /**
     * Unpacks the data after the pak header: pairs of (u8 run length, byte value) up to the end
     * of the input. The two int arguments are the caller's options; this format needs none.
     */
    public static void decompress(InputStream in, OutputStream out, int option1, int option2) throws IOException {
        int count;
        while ((count = in.read()) != -1) {
            int value = in.read();
            for (int i = 0; i < count; i++) {
                out.write(value);
            }
        }
    }

    /** A random number from a up to but not including b; a when b <= a. */
    public static int random(int a, int b) {
        if (b <= a) {
            return a;
        }
        return a + Math.abs(random.nextInt() % (b - a));
    }

    public static int randomInt(int a, int b) {
        return random(a, b);
    }

    /** The big-endian short made of the two bytes. */
    public static short readShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }
}
