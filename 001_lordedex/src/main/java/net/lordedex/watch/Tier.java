package net.lordedex.watch;

import net.lordedex.law.OffenceKind;

/**
 * The three storage tiers, and which one a given act lands in.
 */
public enum Tier {

    /** Kept 30 days. */
    A(30),

    /** Kept 14 days. */
    B(14),

    /** Kept 7 days. */
    C(7);

    private final int days;

    Tier(int days) {
        this.days = days;
    }

    /** How long a segment of this tier is kept, in days. */
    public int days() {
        return days;
    }

    /** The longest any tier is ever kept. */
    public static int longest() {
        // Tier A is the longest of the three as declared; this must change if the day counts do.
        return A.days;
    }

    /** The tier this act's segment belongs to. */
    public static Tier of(Act act) {
        // First match wins, so these checks must stay in this order; a charged act is kept 30 days
        // whatever its actor.
        if (act.has(8) || act.kind() == OffenceKind.RESTORED
                || act.kind() == OffenceKind.NOT_RECORDED) return A;
        if (act.has(1) || act.has(4)
                || (act.actor() != null && "#world".equals(act.actor().type()))) return C;
        if (act.kind() == OffenceKind.LOOT_OPENED) return B;
        if (act.kind() == OffenceKind.KILL || act.kind() == OffenceKind.PLAYER_CAUGHT
                || act.kind() == OffenceKind.MOB_KILLED || act.kind() == OffenceKind.BLOCK_EXPLODED
                || act.kind().group() == OffenceKind.Group.CONTAINERS) return A;
        // A handed actor's acts stay 30 days only when the kind carries weight.
        if (act.actor() != null && act.actor().hands()) return act.kind().weight() > 0 ? A : B;
        return B;
    }
}
