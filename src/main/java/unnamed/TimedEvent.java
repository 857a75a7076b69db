package unnamed;

/**
 * An effect running on an actor (Player.timedEvents) for ticks more ticks. Type 21 is a skill
 * state such as invincibility (Skill.activate); GameCanvas.clearEffect ends it early.
 */
public class TimedEvent {
    public byte type;
    public int ticks;

    public TimedEvent(int type, int ticks) {
        this.type = (byte) type;
        this.ticks = ticks;
    }
}
