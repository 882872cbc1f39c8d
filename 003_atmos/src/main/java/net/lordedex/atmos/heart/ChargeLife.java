package net.lordedex.atmos.heart;

/** Exposure arithmetic for the heart charge; pure functions with no game state. */
public final class ChargeLife {
    private ChargeLife() {}

    /**
     * Ages exposure by {@code exposureDelta} seconds, capped at {@code lifeSeconds}.
     *
     * <p>The sum is taken as a long so it cannot overflow before the cap is applied.
     */
    public static int aged(int exposureSeconds, int exposureDelta, int lifeSeconds) {
        // A zero or negative delta never rewinds exposure, but a value already past a lowered life
        // is still clamped down to it.
        if (exposureDelta <= 0) return Math.min(exposureSeconds, lifeSeconds);
        long sum = (long) exposureSeconds + exposureDelta;
        return (int) Math.min(sum, lifeSeconds);
    }

    /** Inert once the charge has lived its life. */
    public static boolean inert(int exposureSeconds, int lifeSeconds) {
        return exposureSeconds >= lifeSeconds;
    }

    /** Seconds of life left, floored at zero. */
    public static int left(int exposureSeconds, int lifeSeconds) {
        // A charge already at or past its life reports zero left, never a negative count.
        return Math.max(0, lifeSeconds - exposureSeconds);
    }
}
