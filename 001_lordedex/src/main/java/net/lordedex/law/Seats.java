package net.lordedex.law;

public final class Seats {

    /** The hard ceiling on a tribunal. */
    public static final int MAX_REAPERS = 7;

    private Seats() {
    }

    /**
     * Judges on a bench: ⌈active / perActive⌉, clamped between
     * {@code minVoters} (itself held to {@code [1, MAX_REAPERS]}) and
     * {@link #MAX_REAPERS}.
     */
    public static int judges(int active, int minVoters, int perActive) {
        // For example, 10 active at 3 per judge need 4, which is above a floor of 3. 50 active
        // need 17, capped at 7. A perActive of zero or below acts as 1.
        int need = ceil(Math.max(0, active), Math.max(1, perActive));
        int floor = Math.max(1, Math.min(MAX_REAPERS, minVoters));
        return Math.max(floor, Math.min(MAX_REAPERS, need));
    }

    /**
     * Reapers on a dispatch: ⌈active / perActive⌉ + ⌈renegades / perRenegade⌉,
     * clamped into {@code [1, MAX_REAPERS]}.
     */
    public static int reapers(int active, int renegades, int perActive, int perRenegade) {
        int byInhabitants = ceil(Math.max(0, active), Math.max(1, perActive));
        int byRenegades = ceil(Math.max(0, renegades), Math.max(1, perRenegade));
        // Never below 1, even with no one active and no renegades.
        return Math.max(1, Math.min(MAX_REAPERS, byInhabitants + byRenegades));
    }

    /** Integer ceiling division. */
    private static int ceil(int value, int by) {
        // For example, 7 by 3 gives 3, and 6 by 3 gives 2.
        return (value + by - 1) / by;
    }
}
