package net.lordedex.atmos.cast;

import java.util.List;

/** The decisions for writing a cast, kept beside the NBT so they can be read and tested. */
public final class CastRule {
    public static final int HEAVY_SPAWN_COUNT = 2;

    public static final int HEAVY_MAX_NEARBY = 3;

    public static final int HEAVY_MIN_DELAY = 400;

    public static final int HEAVY_MAX_DELAY = 1000;

    public enum Act {WRITE, KEEP}

    private CastRule() {}

    /**
     * Talmora keeps its trial spawners and spawners that already hold a sea mob; every other known layer
     * is written.
     */
    public static Act act(int layer, boolean trial, boolean holdsSea) {
        // A negative layer is outside every cast and always keeps its spawner.
        if (layer < 0) return Act.KEEP;
        // A sea mob is only checked for in Talmora; other layers are written whatever the spawner
        // holds.
        if (layer == Casts.TALMORA) return trial || holdsSea ? Act.KEEP : Act.WRITE;
        return Act.WRITE;
    }

    /** The drawn entry for this position, or null when no entry has any weight. */
    public static Casts.Entry pick(List<Casts.Entry> cast, long seed, int x, int y, int z) {
        long total = 0;
        // Negative weights count as zero, both in the total and in the walk below.
        for (Casts.Entry entry : cast) total += Math.max(0, entry.weight());
        if (total <= 0) return null;

        // floorMod keeps the roll in 0..total-1 even when the hash is negative. With weights 4 and
        // 3, a roll of 5 passes the first entry (5-4=1) and lands on the second (1-3<0).
        long roll = Math.floorMod(hash(seed, x, y, z), total);
        for (Casts.Entry entry : cast) {
            roll -= Math.max(0, entry.weight());
            if (roll < 0) return entry;
        }
        // Not reached while the total is positive, since the roll is below the summed weights.
        return null;
    }

    public static int spawnCount(int authored, boolean heavy) {
        return heavy ? Math.min(authored, HEAVY_SPAWN_COUNT) : authored;
    }

    public static int maxNearby(int authored, boolean heavy) {
        return heavy ? Math.min(authored, HEAVY_MAX_NEARBY) : authored;
    }

    /** Floors for the delay, set from the authored value, so a spawner never gets faster. */
    public static int minDelay(int authored, boolean heavy) {
        return heavy ? Math.max(authored, HEAVY_MIN_DELAY) : authored;
    }

    public static int maxDelay(int authored, int minDelay, boolean heavy) {
        int max = heavy ? Math.max(authored, HEAVY_MAX_DELAY) : authored;
        // For example, a heavy minimum of 1200 lifts a 1000 maximum to 1200, so the maximum never
        // falls below the minimum.
        return Math.max(max, minDelay);
    }

    /** The packed position mixed with the seed through the splitmix64 finalizer. */
    static long hash(long seed, int x, int y, int z) {
        // x and z keep their low 26 bits and y its low 12; values outside those ranges wrap and
        // can share a key.
        long position = ((long) x & 0x3FFFFFFL) << 38
                | ((long) z & 0x3FFFFFFL) << 12
                | (y & 0xFFFL);
        long h = seed ^ mix(position);
        return mix(h);
    }

    private static long mix(long h) {
        h += 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }
}
