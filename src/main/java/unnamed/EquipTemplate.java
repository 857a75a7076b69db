package unnamed;

/**
 * One row of /sellshop.das (GameCanvas.equipTemplates): a shop's goods. Two cells: the item ids,
 * comma-separated, and the price rate in percent. Row 0 is the convenience store of the in-game
 * menu; script opcode 071 opens the others.
 */
public class EquipTemplate {
    public short[] itemIds;
    /** rate and priceRate are the one price rate. */
    public int rate, priceRate;

    public void init() {
    }

    public void parse(String[] row) {
        int[] ids = Item.numbers(row[0]);
        itemIds = new short[ids.length];
        for (int i = 0; i < ids.length; i++) {
            itemIds[i] = (short) ids[i];
        }
        rate = priceRate = Integer.parseInt(row[1].trim());
    }
}
