package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animation shown at a character's feet for a while (in GameCanvas.effectList). paint()
 * draws every effect twice, in pass 0 behind the sprites and pass 3 in front; each draws in its
 * own layer.
 */
public class Effect {
    Scroller anim;
    int layer;
    long endTime;

    public Effect(Scroller anim, int layer, long duration) {
        this.anim = anim;
        this.layer = layer;
        endTime = System.currentTimeMillis() + duration;
    }

    public void draw(Graphics g, int pass, Player player) {
        if (pass == layer) {
            anim.draw(g, player.posX + GameCanvas.cameraX + player.boxWidth / 2,
                    player.posY + GameCanvas.cameraY + player.boxHeight);
        }
    }

    public void update() {
        anim.update();
    }

    /** Milliseconds left; run() drops the effect at 0. */
    public long timeLeft() {
        return endTime - System.currentTimeMillis();
    }
}
