package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one action of an AnimData over one or more images (the title logo, the intro cartoon,
 * menu and script animations, the ending). Cells are numbered across the images in order. The
 * title treats the logo as a page whose lines are the frames of the action on show.
 */
public class Scroller {
    /** The cells of one action in play order; as a page its frames are its lines. */
    public static class Strip {
        public byte[] frames;
        public byte[] lines;
    }

    public static class Size {
        public short width;
        public short height;
    }

    /** The frame on show: its cell size, and its offset when it has one (.crd frames have none). */
    public static class FrameState {
        public Size frameInfo = new Size();
        public boolean hasOffset;
        public Size offset = new Size();
    }

    public Image image;
    public Image[] frames;
    public AnimData animData;
    public int action;
    public Strip animation;
    public Strip page;
    public FrameState frameState = new FrameState();
    /** The position in the action; frameCount once a limited play has ended. */
    public int frameIndex;
    public int frameCount;
    /** frameIndex held on the last frame; curFrame and lineIndex copy it for their callers. */
    public int frame;
    public int curFrame;
    public int lineIndex;
    /** Ticks spent on the current frame. */
    public int offset;
    public int frameDelay = 1;
    /** Where a loop starts again. */
    public int startFrame;
    /** Plays before stopping; 0 loops for ever. */
    public int repeatCount;
    /** 1 holds the last frame instead of looping. */
    public int playMode;
    /** 1 once started by play(). */
    public int state;
    /** 0 makes the title wait for the last line of the page. */
    public int mode;
    public byte offsetX;
    public byte offsetY;
    private int repeats;

    public Scroller() {
    }

    /** Image and data from co.pak, else the jar's /role folder; cache keeps them in the caches. */
    public Scroller(String png, String crd, boolean cache) {
        image = GameCanvas.loadCachedImage(GameCanvas.resourceLoader, png, cache);
        frames = new Image[] { image };
        setAnimData(GameCanvas.loadRole(GameCanvas.resourceLoader, crd, cache));
    }

    /** Images and data from these jar paths. */
    public Scroller(String[] pngs, String crd) {
        frames = new Image[pngs.length];
        for (int i = 0; i < pngs.length; i++) {
            frames[i] = GameCanvas.loadImageResource(pngs[i], null);
        }
        image = frames[0];
        setAnimData(new AnimData(GameCanvas.readResource(crd, null)));
    }

    public void setAnimData(AnimData data) {
        animData = data;
        frameState.frameInfo.width = (short) data.cellWidth;
        frameState.frameInfo.height = (short) data.cellHeight;
        setAnimation(0);
    }

    /** Shows an action from its first frame. */
    public void setAnimation(int id) {
        action = id;
        animation = page = new Strip();
        animation.frames = animation.lines = animData.frames(id);
        frameCount = animation.frames.length;
        reset();
    }

    /** Shows an action, leaving it alone when it is already on show. */
    public void setAction(int id) {
        if (id != action) {
            setAnimation(id);
        }
    }

    public void play(int id) {
        setAnimation(id);
        state = 1;
    }

    public void reset() {
        repeats = 0;
        scrollTo(0);
    }

    public void scrollTo(int line) {
        frameIndex = line;
        offset = 0;
        sync();
    }

    /** Moves on one frame every frameDelay calls, looping, holding or ending as set. */
    public void update() {
        if (frameIndex >= frameCount || ++offset < frameDelay) {
            return;
        }
        offset = 0;
        if (++frameIndex >= frameCount) {
            if (playMode == 1) {
                frameIndex = frameCount - 1;
            } else if (repeatCount == 0 || ++repeats < repeatCount) {
                frameIndex = startFrame;
            }
        }
        sync();
    }

    private void sync() {
        frame = lineIndex = frameIndex < frameCount ? frameIndex : frameCount - 1;
        curFrame = frameIndex;
    }

    /** Draws the current frame with its bottom centre at x, y moved by offsetX, offsetY. */
    public void draw(Graphics g, int x, int y) {
        paint(g, x + offsetX, y + offsetY);
    }

    /** Draws the current frame with its bottom centre at x, y. */
    public void paint(Graphics g, int x, int y) {
        int cell = animation.frames[frameIndex < frameCount ? frameIndex : frameCount - 1] & 0xff;
        for (int i = 0; i < frames.length; i++) {
            int n = animData.cellsIn(frames[i]);
            if (cell < n) {
                animData.drawCell(g, frames[i], cell, x, y, false);
                return;
            }
            cell -= n;
        }
    }

    public void release() {
        image = null;
        frames = null;
        animData = null;
        animation = page = null;
    }
}
