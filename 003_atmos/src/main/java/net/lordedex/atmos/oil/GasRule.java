package net.lordedex.atmos.oil;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Where a reading comes from, and how far off it is entitled to be.
 *
 * <p>Pure: nothing here touches a level, so a reading is a function of distance and the
 * seeds given, and can be pinned without a server behind it.
 */
public final class GasRule {

    /** How far a well reaches before a sensor reads nothing at all. */
    public static final double REACH = 800.0;

    /** The strongest clean reading: a player standing directly over the well. */
    public static final int PEAK_PPM = 500;

    /** How much the noise moves a reading off the truth, either way. */
    static final double NOISE_SHARE = 0.15;

    /** 2^-53, giving a uniform double in [0,1) with all 53 mantissa bits used. */
    private static final double UNIT = 1.0d / (1L << 53);

    public static final long DAY_MILLIS = 86_400_000L;

    private GasRule() {}

    /**
     * The reading a sensor gives at a distance from the well, with the noise applied.
     *
     * <p>The clean reading falls off with the square of the remaining nearness, is scaled by
     * up to {@link #NOISE_SHARE} either way, and never comes to less than zero.
     */
    public static int ppm(double distance, double noise) {
        // Written as a negation so that NaN also reads 0.
        if (!(distance < REACH)) return 0;
        // A negative distance counts as standing on the well. At 400 blocks, near is 0.5 and clean
        // is 125, and noise 0.5 gives round(125 × 1.075) = 134.
        double near = 1.0 - Math.max(0.0, distance) / REACH;
        double clean = PEAK_PPM * near * near;
        // With noise in [-1,1) the factor stays in [0.85,1.15), so a reading is at most 575.
        return (int) Math.max(0L, Math.round(clean * (1.0 + NOISE_SHARE * noise)));
    }

    /**
     * A number in [-1,1), a function of the world seed, the well, who is reading, and the day.
     *
     * <p>Deterministic, so a restart does not move what a gauge showed before it.
     */
    public static double noise(long seed, String seepId, UUID reader, long day) {
        long mixed = seed;
        // Bytes are mixed one at a time, so their order matters. Each byte is sign-extended to a
        // long before the XOR.
        for (byte part : seepId.getBytes(StandardCharsets.UTF_8)) mixed = mix(mixed ^ part);
        mixed = mix(mixed ^ reader.getMostSignificantBits());
        mixed = mix(mixed ^ reader.getLeastSignificantBits());
        mixed = mix(mixed ^ day);
        // The top 53 bits times 2^-53 give [0,1). Doubling and subtracting one gives [-1,1).
        return ((mixed >>> 11) * UNIT) * 2.0 - 1.0;
    }

    /** Which day {@code millis} falls on. */
    public static long day(long millis) {
        // floorDiv rather than plain division, so times before the epoch fall on the earlier day.
        return Math.floorDiv(millis, DAY_MILLIS);
    }

    /** splitmix64, whose avalanche is what turns one changed seed bit into a different answer. */
    private static long mix(long value) {
        long z = value + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
