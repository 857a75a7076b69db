package unnamed;

public class GameUtil {
    /** True when (px, py) lies within range pixels of (x, y) on both axes. */
    public static boolean inArea(int x, int y, int range, int px, int py) {
        return Math.abs(px - x) <= range && Math.abs(py - y) <= range;
    }

    /** A random number from a up to but not including b. */
    public static int randomInt(int a, int b) {
        return ImageUtil.random(a, b);
    }
}
