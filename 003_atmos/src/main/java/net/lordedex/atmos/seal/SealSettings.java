package net.lordedex.atmos.seal;

import net.lordedex.atmos.AtmosConfig;

/** The tuning values of the seal, read from the config or taken from defaults. */
public record SealSettings(
        int blocksPerRpm,
        int maxExtent,
        int budgetPerTick,
        int reserveSeconds,
        int fallbackSeconds,
        double stressPerRpm,
        double unit,
        double perCreature,
        double perFire,
        double perLeaf,
        double perUnratedFace,
        int ratedFromLayer,
        double draughtFilters) {
    /** Rates are stated hourly and counted each second. */
    private static final double SECONDS_PER_HOUR = 3600;

    /** Used before the config has loaded. */
    public static final SealSettings DEFAULTS =
            new SealSettings(16, 64, 4096, 60, 30, 8.0, 1.0, 0.05, 0.1, -0.02, 0.01, 2, 30.0);

    public static SealSettings fromConfig() {
        return new SealSettings(
                AtmosConfig.SEAL_BLOCKS_PER_RPM.getAsInt(),
                AtmosConfig.SEAL_MAX_EXTENT.getAsInt(),
                AtmosConfig.SEAL_BUDGET_PER_TICK.getAsInt(),
                AtmosConfig.SEAL_RESERVE_SECONDS.getAsInt(),
                AtmosConfig.SEAL_FALLBACK_SECONDS.getAsInt(),
                AtmosConfig.SEAL_STRESS_PER_RPM.getAsDouble(),
                AtmosConfig.SEAL_FILTER_UNITS_PER_SQRT_BLOCK.getAsDouble(),
                AtmosConfig.SEAL_PER_CREATURE.getAsDouble(),
                AtmosConfig.SEAL_PER_FIRE.getAsDouble(),
                AtmosConfig.SEAL_PER_LEAF.getAsDouble(),
                AtmosConfig.perUnratedFace(),
                AtmosConfig.ratedFromLayer(),
                AtmosConfig.draughtFilters());
    }

    /** Config values if the spec has loaded, otherwise defaults. Safe to call early. */
    public static SealSettings loaded() {
        // Before the spec loads, the config values cannot be read, so the defaults stand in.
        return AtmosConfig.SPEC.isLoaded() ? fromConfig() : DEFAULTS;
    }

    /** Filters a room spends each second under sealed operation, before any draught. */
    public double filtersPerSecond(Volume volume) {
        // Rates are given per hour. 3.6 filters per hour is 0.001 per second.
        return filtersPerHour(volume) / SECONDS_PER_HOUR;
    }

    /**
     * Filters a room spends each hour: a base growing with the square root of its size, plus
     * creatures, fires, leaves and unrated faces, never below a tenth of the base.
     */
    public double filtersPerHour(Volume volume) {
        // A room of 400 cells with a unit of 1 has a base of 1 * 20 / 10 = 2 filters per hour.
        double base = unit * Math.sqrt(volume.cells().size()) / 10;
        double rest = perCreature * volume.creatures() + perFire * volume.fires() + perLeaf * volume.leaves()
                + EnvelopeRule.perHour(unratedFaces(volume), perUnratedFace);
        // Leaves have a negative rate by default, so rest can be negative. With a base of 2 and a
        // rest of -5, the result is max(0.2, -3) = 0.2.
        return Math.max(base * 0.1, base + rest);
    }

    /** Unrated enclosing faces the volume pays for. */
    public int unratedFaces(Volume volume) {
        return EnvelopeRule.unrated(volume.faces, volume.layer(), ratedFromLayer);
    }
}
