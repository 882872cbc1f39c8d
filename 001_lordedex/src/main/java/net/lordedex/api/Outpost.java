package net.lordedex.api;

import java.util.UUID;

/**
 * An outpost as the map knows it: where it stands, its name and party, its
 * state and runway band, when it was read, and whether it is open.
 */
public record Outpost(String dimension, int x, int y, int z, String name, UUID party, int state, int runway, long asOf, boolean open) {
    /** Served. */
    public static final int SERVED = 0;
    /** Cold: no longer served. */
    public static final int COLD = 1;
    /** Derelict. */
    public static final int DERELICT = 2;

    /** The runway is unknown. */
    public static final int RUNWAY_UNKNOWN = 0;
    /** Under an hour. */
    public static final int RUNWAY_CRITICAL = 1;
    /** Under a day. */
    public static final int RUNWAY_HOURS = 2;
    /** A day or more. */
    public static final int RUNWAY_DAYS = 3;

    private static final double HOUR_SECONDS = 3600.0;
    /**
     * 86,400 seconds.
     */
    private static final double DAY_SECONDS = 24.0 * HOUR_SECONDS;

    /**
     * The runway band a number of seconds falls in: days, hours, or critical.
     */
    public static int runwayBand(double runwaySeconds) {
        // Bounds are inclusive: exactly 86,400 seconds is DAYS and exactly 3,600 is HOURS.
        // Anything lower, including negatives and NaN, is CRITICAL, so UNKNOWN is never returned
        // here.
        if (runwaySeconds >= DAY_SECONDS) return RUNWAY_DAYS;
        return runwaySeconds >= HOUR_SECONDS ? RUNWAY_HOURS : RUNWAY_CRITICAL;
    }

    /**
     * A runway band read back, with anything outside 0..3 answered as unknown.
     */
    public static int runwayOf(int band) {
        // This relies on the bands running 0 through 3 without gaps; 4 or -1 reads as UNKNOWN.
        return band >= RUNWAY_UNKNOWN && band <= RUNWAY_DAYS ? band : RUNWAY_UNKNOWN;
    }

    /**
     * A state read back: `SERVED` stays served, every other value counts as cold.
     */
    public static int stateOf(int state) {
        // DERELICT and any unknown value both read back as COLD, never DERELICT.
        return state == SERVED ? SERVED : COLD;
    }
}
