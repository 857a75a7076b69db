package unnamed;

/** A script variable (opcodes 007 declare, 008 set): name and value, kept in GameCanvas.variables. */
public class ItemSlot {
    public String name;
    public int value;
    /** Saved with value; nothing else sets it. */
    public byte count;
}
