package net.lordedex.api;

import java.util.List;

/**
 * Tuning for sealed spaces: extent, reserve, fuel, filters, frost and lamps.
 */
public record SealRules(int maxExtent,
        int reserveSeconds,
        int fuelFromLayer,
        List<String> filterByLayer,
        double perUnratedFace,
        int ratedFromLayer,
        double draughtFilters,
        int frostFromLayer,
        int frostPercent,
        int condensateMb,
        int regenPercent,
        int lampReach,
        int lampsFromLayer) {
}
