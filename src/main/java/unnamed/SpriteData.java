package unnamed;

/** Animation data of a sprite sheet (the hero's and the auto-mode sprite's .crd). */
public class SpriteData extends AnimData {
    public SpriteData(byte[] crd) {
        super(crd);
    }
}
