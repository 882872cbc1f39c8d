package net.lordedex.atmos.air;

/**
 * Rules matching filter tiers to masks and scrubbers.
 */
public final class FilterRule {

    public static final int NO_MASK = 0;
    public static final int DEEP_MASK = 1;
    public static final int FAR_MASK = 2;

    /** The first filter tier only a far mask can hold. */
    public static final int BLACK = 2;

    private FilterRule() {
    }

    /** The tier a scrubber needs at this layer; an empty table needs nothing. */
    public static int requiredTier(int layer, int[] tiersByLayer) {
        // A negative layer, meaning outside every layer, needs tier 0.
        if (layer < 0 || tiersByLayer.length == 0) {
            return 0;
        }
        // Layers past the table's end reuse its last entry; with {0, 1, 2}, layer 5 needs tier 2.
        return tiersByLayer[Math.min(tiersByLayer.length - 1, layer)];
    }

    /** A filter at or above the required tier fits the scrubber. */
    public static boolean fitsScrubber(int filterTier, int required) {
        // A negative tier, meaning no filter, neither fits nor counts as unusable.
        return filterTier >= 0 && filterTier >= required;
    }

    /** A filter below the required tier cannot be used in the scrubber. */
    public static boolean unusableInScrubber(int filterTier, int required) {
        return filterTier >= 0 && filterTier < required;
    }

    /**
     * A mask holds a filter below BLACK; from BLACK up only a far mask holds it. No mask holds
     * nothing.
     */
    public static boolean eligible(int filterTier, int maskTier) {
        // Mask tier 0 or below holds nothing.
        if (maskTier <= NO_MASK) {
            return false;
        }
        return filterTier < BLACK || maskTier >= FAR_MASK;
    }
}
