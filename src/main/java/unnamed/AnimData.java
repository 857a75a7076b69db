package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animation data read from a .crd file. Big-endian bytes: u8 cellWidth, u8 cellHeight,
 * u8 actionCount, then per action u8 frameCount and frameCount x u8 cellIndex. The image holds
 * cells of cellWidth x cellHeight, left to right, top to bottom. An action id at or past
 * actionCount plays action 0.
 */
public class AnimData {
    public int cellWidth;
    public int cellHeight;
    byte[][] actions;

    public AnimData(byte[] crd) {
        cellWidth = crd[0] & 0xff;
        cellHeight = crd[1] & 0xff;
        actions = new byte[crd[2] & 0xff][];
        int pos = 3;
        for (int i = 0; i < actions.length; i++) {
            actions[i] = new byte[crd[pos++] & 0xff];
            System.arraycopy(crd, pos, actions[i], 0, actions[i].length);
            pos += actions[i].length;
        }
    }

    /** The cell indices of an action, in play order. */
    public byte[] frames(int action) {
        if (action < 0 || action >= actions.length) {
            action = 0;
        }
        return actions[action];
    }

    public int frameCount(int action) {
        return frames(action).length;
    }

    public int cellOf(int action, int frame) {
        return frames(action)[frame] & 0xff;
    }

    public void drawFrame(Graphics g, Image img, int action, int frame, int x, int y,
            boolean flip) {
        drawCell(g, img, cellOf(action, frame), x, y, flip);
    }

    /**
     * Draws one cell of img with its bottom centre at x, y; a cell past the image is skipped.
     */
    public void drawCell(Graphics g, Image img, int cell, int x, int y, boolean flip) {
        int cols = img.getWidth() / cellWidth;
        if (cols == 0 || (cell / cols + 1) * cellHeight > img.getHeight()) {
            return;
        }
        g.drawRegion(img, cell % cols * cellWidth, cell / cols * cellHeight, cellWidth,
                cellHeight, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** How many whole cells img holds. */
    public int cellsIn(Image img) {
        return (img.getWidth() / cellWidth) * (img.getHeight() / cellHeight);
    }
}
