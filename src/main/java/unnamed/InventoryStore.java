package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The skill effect layer (GameCanvas.inputHandler): rings that spread from a spot on the map and
 * vanish. paint() draws it in pass 0, behind the sprites, and in pass 3, in front of them.
 */
public class InventoryStore {
    /** int[]{map x, map y, colour, age, pass}; pass 0 rings lie flat on the ground. */
    public static Vector entries = new Vector();
    static final int LIFE = 8;

    public static void add(int x, int y, int color, int pass) {
        entries.addElement(new int[] {x, y, color, 0, pass});
    }

    public void clear() {
        entries.removeAllElements();
    }

    /** Pass 3 is the last of a frame, so it ages the rings. */
    public void draw(Graphics g, int pass, Player player) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            int[] e = (int[]) entries.elementAt(i);
            if (e[4] == pass) {
                int r = 6 + e[3] * 3;
                int x = e[0] + GameCanvas.cameraX;
                int y = e[1] + GameCanvas.cameraY;
                g.setColor(e[2]);
                if (pass == 0) {
                    g.drawArc(x - r, y - r / 2, r * 2, r, 0, 360);
                } else {
                    g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
                }
            }
            if (pass == 3 && ++e[3] >= LIFE) {
                entries.removeElementAt(i);
            }
        }
    }
}
