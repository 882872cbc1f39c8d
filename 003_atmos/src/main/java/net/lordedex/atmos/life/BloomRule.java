package net.lordedex.atmos.life;

/**
 * Pure rules for the sulphurbloom, kept free of level access so they can be tested on their own.
 */
public final class BloomRule {

    private BloomRule() {
    }

    /** The tier for {@code layer} shifted by {@code shift}, capped at the last tier, or {@code -1} below layer 0. */
    public static int tierFor(int layer, int[] tiers, int shift) {
        if (layer < 0) {
            return -1;
        }
        // The shift moves up the tier table. For example, with three tiers, layer 1 and shift 2
        // reads index 2, and any larger sum also reads index 2.
        return tiers[Math.min(tiers.length - 1, layer + shift)];
    }

    /** A bloom grows only in foul air and only until it reaches its maximum age. */
    public static boolean grows(boolean cleanAir, int age, int maxAge) {
        return !cleanAir && age < maxAge;
    }

    /** Clamps an age into {@code 0..maxAge - 1}. */
    public static int positionlessAge(int age, int maxAge) {
        // For example, age 9 with a maxAge of 7 gives 6. A maxAge of 0 or less gives 0.
        return Math.max(0, Math.min(age, maxAge - 1));
    }
}
