package net.lordedex.law;

/**
 * The arithmetic of an exile vote: how many votes must be cast, and
 * what share of them carries it.
 */
public final class Exile {

    /** Percent of the votes cast that must be for exile. */
    public static final int SHARE = 70;

    private Exile() {}

    /**
     * The smallest number of votes that may settle the question:
     * a hard floor for the smallest court, a ceiling for the largest,
     * and in between a share of the active.
     */
    public static int needed(int floorMin, int floor, int activeShare, int active) {
        int least = Math.max(1, floorMin);
        // When floor is below floorMin, the ceiling is raised to the floor, and the answer is
        // always least.
        int most = Math.max(least, floor);
        // 40 active at 25 percent gives ceil(10.0) = 10, and 41 active gives ceil(10.25) = 11. The
        // result is then held between least and most.
        int share = (int) Math.ceil(Math.max(0, active) * Math.max(0, activeShare) / 100.0);
        return Math.max(least, Math.min(most, share));
    }

    /**
     * Whether the vote carries exile: enough votes cast, something
     * cast, and at least {@link #SHARE} percent of them for exile.
     */
    public static boolean carried(int cast, int forExile, int needed) {
        // Whole-number cross-multiplication avoids rounding: 7 of 10 carries (700 >= 700), 6 of 9
        // does not (600 < 630).
        return cast >= needed && cast > 0 && forExile * 100 >= cast * SHARE;
    }
}
