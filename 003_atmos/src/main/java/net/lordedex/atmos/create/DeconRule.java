package net.lordedex.atmos.create;

import net.lordedex.atmos.air.FilterRule;
import net.lordedex.atmos.contamination.ContaminationRule;

/**
 * Pure rules of the decontamination chamber: which layer a load is cleaned at, how long it takes,
 * which filter tier it needs and what filter stock and water a batch costs.
 */
public final class DeconRule {

    private static final int TICKS_PER_SECOND = 20;
    private static final double EPS = 1.0e-9;

    private DeconRule() {
    }

    /** The layer the chamber treats a stack at, or -1 to refuse it. */
    public static int loadLayer(int stampedLayer, boolean hasKit) {
        // A result of -1 means the stamped layer is not valid.
        int stamp = ContaminationRule.valid(stampedLayer);
        if (stamp != -1) {
            return stamp;
        }
        // An unstamped load is taken only with a kit, and then at layer 0.
        return hasKit ? 0 : -1;
    }

    /** How many ticks this layer takes to clear, from the configured seconds per layer. */
    public static int ticks(int layer, double[] secondsPerLayer) {
        if (secondsPerLayer.length == 0 || layer < 0) {
            return 0;
        }
        // Layers beyond the configured array reuse its last entry. For example, 2.5 s gives
        // ceil(2.5 * 20) = 50 ticks; negative seconds give 0.
        double seconds = secondsPerLayer[Math.min(layer, secondsPerLayer.length - 1)];
        return (int) Math.ceil(Math.max(0, seconds) * TICKS_PER_SECOND);
    }

    /** The filter tier this layer requires. */
    public static int filterTier(int layer, int[] tierPerLayer) {
        // A negative layer is looked up as layer 0.
        return FilterRule.requiredTier(Math.max(0, layer), tierPerLayer);
    }

    /**
     * The share of one filter a single load costs. Behind the wall the share is multiplied by the
     * contamination factor (never below 1).
     */
    public static double filterPerLoad(boolean behindWall, int throughputPerFilter,
                                       double contaminationFactor) {
        // A throughput of 0 or less counts as 1. For example, 8 gives 0.125 per load, and behind
        // the wall with factor 2 gives 0.25.
        double perLoad = 1.0 / Math.max(1, throughputPerFilter);
        return behindWall ? perLoad * Math.max(1.0, contaminationFactor) : perLoad;
    }

    /** Filter cost of a whole batch: the per-load cost times the number of stacks. */
    public static double batchFilters(int stacks, boolean behindWall, int throughputPerFilter,
                                      double contaminationFactor) {
        return Math.max(0, stacks) * filterPerLoad(behindWall, throughputPerFilter, contaminationFactor);
    }

    /** Water cost of a whole batch: the water per stack times the number of stacks. */
    public static int batchWater(int stacks, int waterPerStack) {
        return Math.max(0, stacks) * Math.max(0, waterPerStack);
    }

    /**
     * How many whole filters to consume for a cost, after subtracting the credit left from
     * earlier filters. The credit only counts if its tier is at least the wanted tier.
     */
    public static int filtersToTake(double banked, double creditedCycles, int inTier, int wantedTier) {
        double credited = inTier >= wantedTier ? creditedCycles : 0.0;
        // EPS keeps rounding noise such as 2.0000000001 from taking a third filter. For example,
        // banked 2.5 with credit 1 takes ceil(1.5) = 2; credit beyond the cost takes 0.
        return (int) Math.max(0, Math.ceil(banked - credited - EPS));
    }

    /** The chamber may run if either condition holds. */
    public static boolean mayRun(boolean hasKit, boolean maskIsAtLeastTier0) {
        return hasKit || maskIsAtLeastTier0;
    }

    /** Whether the chamber turns: not over-stressed and at least the minimum speed in either direction. */
    public static boolean turns(float rpm, int minRpm, boolean stressed) {
        return !stressed && Math.abs(rpm) >= minRpm;
    }
}
