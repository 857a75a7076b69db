package unnamed;

/**
 * One row of /test.das (GameCanvas.skillTypes, indexed by skill id). Twelve cells:
 * name | description | icon | levelNames | costs | baseDamage | damagePercents | cooldownTime |
 * mp | range | action,state,colour | values.
 * levelNames (the upgrade price shown for each level), costs and damagePercents are
 * comma-separated lists, one entry per skill level; their length is the number of levels. icon is
 * the cell of /mf.png, action the actor's action while casting, range the reach in pixels around
 * the caster's foot box, state the buff a state skill gives (17 invincible), colour the colour of
 * its rings. values and params, one array, are parameters the game sets; the table gives 0.
 */
public class Skill {
    public String name, description;
    public int iconIndex, frameIndex;
    public String[] levelNames;
    public int levelCount, maxLevel;
    public int[] costs;
    public int baseDamage;
    public int[] damagePercents;
    public short cooldownTime;
    public int mpCost, range;
    public byte action, state;
    public int colour;
    public int[] values, params;

    public void init() {
    }

    public void parse(String[] row) {
        name = row[0];
        description = row[1];
        iconIndex = frameIndex = Integer.parseInt(row[2].trim());
        levelNames = Item.parts(row[3]);
        levelCount = maxLevel = levelNames.length;
        costs = Item.numbers(row[4]);
        baseDamage = Integer.parseInt(row[5].trim());
        damagePercents = Item.numbers(row[6]);
        cooldownTime = (short) Integer.parseInt(row[7].trim());
        mpCost = Integer.parseInt(row[8].trim());
        range = Integer.parseInt(row[9].trim());
        int[] look = Item.numbers(row[10]);
        action = (byte) look[0];
        state = (byte) look[1];
        colour = look[2];
        values = params = Item.numbers(row[11]);
    }

    /**
     * The actor uses the skill: the hero pays its mp and starts its cooldown (nothing happens
     * while it cools down or mp is short), the actor plays the skill's action, and every opponent
     * within range of its foot box is hit.
     */
    public void cast(Player actor, int a, int id, int level, int extra) {
        if (actor.typeId == 0) {
            if (!actor.isSkillReady(id) || actor.mp < mpCost) {
                return;
            }
            actor.mp -= mpCost;
            actor.startCooldown(id);
        }
        actor.playAction(action, 1, 0, 0, 0);
        play(actor, a, id, level, extra);
        actor.strike(id, actor.x - range, actor.y - range, actor.boxWidth + range * 2, actor.boxHeight + range * 2);
    }

    /** A sprite state running the skill (GameCanvas.changeSpriteState). */
    public void applyEffect(Player p, int value, int index, int param, int extra) {
        cast(p, value, index, param, extra);
    }

    /** The skill's rings around the actor's feet and body, as on a level-up. */
    public void play(Player actor, int a, int id, int level, int extra) {
        int x = actor.x + actor.boxWidth / 2;
        int y = actor.y + actor.boxHeight / 2;
        InventoryStore.add(x, y, colour, 0);
        InventoryStore.add(x, y - actor.height / 2, colour, 3);
    }

    /** The skill's rings, and its state on the actor for ticks ticks (a potion, a revive). */
    public void activate(Player actor, int a, int id, int level, int ticks) {
        play(actor, a, id, level, ticks);
        if (state > 0) {
            actor.activeBuff = state;
            actor.buffActive = true;
            actor.timedEvents.addElement(new TimedEvent(21, ticks));
        }
    }

    public void apply(Player actor, int a, int id, int level, int ticks) {
        activate(actor, a, id, level, ticks);
    }
}
