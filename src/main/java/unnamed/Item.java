package unnamed;

/**
 * One row of /arm.das (GameCanvas.itemTypes, indexed by item id). A row is three cells:
 * name | numbers | description. The numbers are comma-separated, missing trailing ones are 0:
 * id, type, icon, price, sellPrice, maxStack, level, grade, hp, mp, attack, defense, crit, dodge,
 * unappraised, sellType.
 * <p>
 * type: -2 not usable, -1 flat potion, 0..4 equipment for slot 头/手/胸/鞋/饰, 5 invincibility
 * potion, 6 appraisal scroll, 8 potion restoring a percentage, 9 experience, 10 a whole set,
 * 11 invite card. grade 0..4 picks the name colour, the icon frame and the appraisal chance.
 * crit and dodge are in tenths of a percent. unappraised 1: the item must be appraised before
 * it can be worn. sellType 2: the item cannot be sold.
 * <p>
 * Several names are one value, as the callers know them: kind and slotType are type; reqLevel,
 * requiredLevel and category are the level requirement; quality, level and colorIndex are the
 * grade; basePrice is price and altPrice is sellPrice; the xxValue stats are the xx stats.
 */
public class Item {
    /** Colours by grade: white, green, blue, purple, orange; 5 is an unappraised item's grey. */
    public static int[] colors = {0xFFFFFF, 0x30FF30, 0x3080FF, 0xC040FF, 0xFF9000, 0xA0A0A0};
    /** Names of the special effects listed in effects; no table row has any. */
    public static String[] effectNames = {};

    public String name;
    public String description;
    public int id;
    public byte type, kind, slotType;
    public int iconIndex, imageIndex;
    public int price, basePrice, sellPrice, altPrice;
    public int maxStack;
    public byte reqLevel, requiredLevel, category;
    public int quality;
    public byte level, colorIndex;
    public int hp, hpValue, mp, mpValue, attack, attackValue, defense, defenseValue;
    public int crit, critValue, dodge, dodgeValue;
    public byte identifyFlag, defaultFlag;
    public int sellType;
    public byte[] effects;

    public void init() {
    }

    public void parse(String[] row) {
        name = row[0];
        description = row[2];
        int[] v = numbers(row[1]);
        id = at(v, 0);
        type = kind = slotType = (byte) at(v, 1);
        iconIndex = imageIndex = at(v, 2);
        price = basePrice = at(v, 3);
        sellPrice = altPrice = at(v, 4);
        maxStack = at(v, 5);
        reqLevel = requiredLevel = category = (byte) at(v, 6);
        quality = at(v, 7);
        level = colorIndex = (byte) quality;
        hp = hpValue = at(v, 8);
        mp = mpValue = at(v, 9);
        attack = attackValue = at(v, 10);
        defense = defenseValue = at(v, 11);
        crit = critValue = at(v, 12);
        dodge = dodgeValue = at(v, 13);
        identifyFlag = defaultFlag = (byte) (1 - at(v, 14));
        sellType = at(v, 15);
    }

    private static int at(int[] v, int i) {
        return i < v.length ? v[i] : 0;
    }

    /** The comma-separated parts of a table cell; an empty cell has none. */
    static String[] parts(String cell) {
        if (cell.length() == 0) {
            return new String[0];
        }
        int count = 1;
        for (int i = 0; i < cell.length(); i++) {
            if (cell.charAt(i) == ',') {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = cell.indexOf(',', start);
            if (end < 0) {
                end = cell.length();
            }
            parts[i] = cell.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    static int[] numbers(String cell) {
        String[] parts = parts(cell);
        int[] v = new int[parts.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = Integer.parseInt(parts[i].trim());
        }
        return v;
    }
}
