package net.lordedex.atmos.air;

/**
 * Decides when a bed's served state may change: only on a reading taken
 * from a loaded, ticking position within reach and outside grace.
 */
public final class BedRule {

    private BedRule() {}

    /** May this bed's reading be trusted right now? */
    public static boolean trusted(boolean chunkLoaded, boolean ticking,
                                  boolean withinReach, boolean inGrace) {
        // All four conditions must hold. Any one failing leaves the bed's state unchanged.
        return chunkLoaded && ticking && withinReach && !inGrace;
    }

    /** The bed's served state after one reading; untrusted readings change nothing. */
    public static boolean next(boolean current, CleanAir.Answer answer, boolean trusted) {
        return !trusted ? current
                : switch (answer) {
            case SERVED -> true;
            case LEAKING, NONE -> false;
            // A trusted UNKNOWN also keeps the current state. LEAKING counts as unserved for a
            // bed, even though breathesClean treats it as clean.
            case UNKNOWN -> current;
        };
    }
}
