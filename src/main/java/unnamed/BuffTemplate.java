package unnamed;

/**
 * One row of /equitsuit.das (GameCanvas.buffTemplates): an equipment set. Three cells: the set's
 * name (not read), its item ids and its bonus effect ids, both comma-separated. Wearing every
 * item of the set turns its bonuses on (GameCanvas.applySetBonus); the effect ids are the
 * indices of attributeNames.
 */
public class BuffTemplate {
    public static final String[] attributeNames = {"移动速度+40", "命中+50", "闪避+50", "攻击+200", "防御+200",
            "体力上限+50", "真气上限+50", "攻击+1000", "防御+500", "体力上限+200", "真气上限+200", "刀枪不入",
            "攻击+100", "防御+100"};
    /** 1 while a worn set gives the effect; attributeStates is the same array. */
    public static byte[] activeBonuses = new byte[attributeNames.length];
    public static byte[] attributeStates = activeBonuses;

    /** itemIds and requiredItems are the set's items; bonusEffects and attributes its effects. */
    public short[] itemIds, requiredItems;
    public byte[] bonusEffects, attributes;

    public void init() {
    }

    public void parse(String[] row) {
        int[] ids = Item.numbers(row[1]);
        itemIds = requiredItems = new short[ids.length];
        for (int i = 0; i < ids.length; i++) {
            itemIds[i] = (short) ids[i];
        }
        int[] effects = Item.numbers(row[2]);
        bonusEffects = attributes = new byte[effects.length];
        for (int i = 0; i < effects.length; i++) {
            bonusEffects[i] = (byte) effects[i];
        }
    }
}
