package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animation waiting at a map position (in GameCanvas.activeEffects). When the player comes in
 * range it goes off where the player stands, plays its action once and is then dropped.
 */
public class ScreenEffect {
    Scroller anim;
    int x;
    int y;
    int action;
    boolean triggered;

    public ScreenEffect(Scroller anim, int action, int x, int y) {
        this.anim = anim;
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public boolean isInRange(int px, int py, int range) {
        return Math.abs(px - x) <= range && Math.abs(py - y) <= range;
    }

    /** The first call starts the animation at px, py; later calls change nothing. */
    public void trigger(int px, int py) {
        if (!triggered) {
            triggered = true;
            x = px;
            y = py;
            anim.repeatCount = 1;
            anim.play(action);
        }
    }

    /** Draws the playing animation at its map position; an untriggered effect shows nothing. */
    public void draw(Graphics g, int cameraX, int cameraY) {
        if (triggered) {
            anim.draw(g, x + cameraX, y + cameraY);
            anim.update();
        }
    }

    public boolean isFinished() {
        return triggered && anim.frameIndex >= anim.frameCount;
    }

    public void dispose() {
        anim.release();
    }
}
