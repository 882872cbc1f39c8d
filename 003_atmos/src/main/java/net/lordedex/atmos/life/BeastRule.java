package net.lordedex.atmos.life;

/**
 * The pure rules for animals in foul air: how a fitted respirator spends its filter, whether two parents
 * may breed, whether a newborn may join the world, when a beast is checked and how long a dose lasts.
 * No randomness and no level access, so each rule can be tested on its own.
 */
public final class BeastRule {

    /**
     * Margin added to the check period so one dose outlasts the gap. For example, a period of 100
     * ticks with a dose of 60 gives 120.
     */
    private static final int OVERLAP_TICKS = 20;

    /**
     * The outcome of one check for one beast.
     *
     * @param spared     no effect applies this check
     * @param takeFilter one filter is used up now
     * @param spent      seconds used on the current filter after this check
     */
    public record Breath(boolean spared, boolean takeFilter, double spent) { }

    private BeastRule() {
    }

    /**
     * One check of the filter clock. A {@code life} of {@code 0} or less means the filter never wears out.
     */
    public static Breath breathe(double spent, double seconds, double life, boolean hasFilter) {
        if (!hasFilter) {
            // Without a filter the beast is not spared, and the clock keeps its old value.
            return new Breath(false, false, spent);
        }
        // Negative inputs are clamped to zero so a bad stored value or step cannot run the clock
        // backwards.
        double after = Math.max(0.0, spent) + Math.max(0.0, seconds);
        // At most one filter is taken per check. If the carried-over seconds still reach the life,
        // the next check takes another. For example, spent 55 plus 10 seconds with a life of 60
        // takes a filter and leaves 5.
        if (life > 0.0 && after >= life) {
            // Use up one filter and carry the rest of this check's seconds over to the next one.
            return new Breath(true, true, after - life);
        }
        return new Breath(true, false, after);
    }

    /** Breeding is allowed only when both parents stand in clean air. */
    public static boolean breeds(boolean parentAClean, boolean parentBClean) {
        return parentAClean && parentBClean;
    }

    /** A freshly spawned newborn may join only in clean air; anything else always joins. */
    public static boolean hatches(boolean fresh, boolean newborn, boolean clean) {
        // False only for a fresh newborn in foul air.
        return !fresh || !newborn || clean;
    }

    /**
     * Whether this beast is checked this tick. Staggered by entity id so a herd is not checked all in one
     * tick.
     */
    public static boolean due(int tickCount, int id, int periodTicks) {
        // A period of zero or less turns the checks off; floorMod would throw on zero.
        if (periodTicks <= 0) {
            return false;
        }
        // floorMod keeps negative ids in range. With a period of 100, id 250 is checked at ticks
        // 50, 150, 250 and so on.
        return Math.floorMod(tickCount, periodTicks) == Math.floorMod(id, periodTicks);
    }

    /**
     * How many ticks of effect one check applies: at least the configured dose, and long enough to outlast
     * the gap to the next check so the effect does not lapse in between.
     *
     * @param periodTicks   the gap between checks, in ticks
     * @param effectTicks   the configured dose
     */
    public static int doseTicks(int periodTicks, int effectTicks) {
        return Math.max(effectTicks, periodTicks + OVERLAP_TICKS);
    }
}
