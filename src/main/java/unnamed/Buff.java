package unnamed;

/**
 * One row of /npc.das (GameCanvas.effects, indexed by speaker id): seven cells, of which the
 * first is the name shown before a speaker's dialogue line. The other cells are not read.
 */
public class Buff {
    public String name;

    public void init() {
    }

    public void parse(String[] row) {
        name = row[0];
    }
}
