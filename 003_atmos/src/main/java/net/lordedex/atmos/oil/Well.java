package net.lordedex.atmos.oil;

import java.util.List;

import net.lordedex.api.Seep;

/**
 * cells.get(i) is tap i's local position. A wild of -1 means no tap is wild.
 */
public record Well(String id, int layer, int chunkX, int chunkZ, int x, int z, int weeklyCap,
        int flowPerHour, int taps, List<int[]> cells, int wild) {

    public Well(String id, int layer, int chunkX, int chunkZ, int x, int z, int weeklyCap,
                int flowPerHour, int taps, List<int[]> cells) {
        this(id, layer, chunkX, chunkZ, x, z, weeklyCap, flowPerHour, taps, cells, -1);
    }

    /** The tap index of the cell at these local coordinates, or -1 when there is none. */
    public int tapAt(int localX, int localZ) {
        for (int i = 0; i < cells.size(); i++) {
            int[] c = cells.get(i);
            if (c[0] == localX && c[1] == localZ) {
                return i;
            }
        }
        return -1;
    }

    /** Whether this tap is the well's wild tap. */
    public boolean wild(int tap) {
        // Requiring tap >= 0 keeps tapAt's -1 from matching a wild of -1.
        return tap >= 0 && tap == wild;
    }

    /** A tap's share of the well. */
    public double share(int tap, double wildShare) {
        return WellRule.tapShare(tap, taps, wild, wildShare);
    }

    /** The chunk as one long: chunkX in the low int, chunkZ in the high int. */
    public long chunk() {
        return pack(chunkX, chunkZ);
    }

    public static long pack(int chunkX, int chunkZ) {
        // The masks stop sign extension: pack(-1, 2) is 0x00000002_FFFFFFFF. Without the mask,
        // chunkX -1 would fill the high int.
        return (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
    }

    /** The weekly cap in millibuckets. */
    public long capMb() {
        return weeklyCap * 1000L;
    }

    /** The well as a Seep record, without cells. */
    public Seep seep(String dimension) {
        // The seep record takes the well's figures as they are. The cells and the wild tap are
        // left out.
        return new Seep(id, dimension, x, z, layer, weeklyCap, flowPerHour, taps);
    }
}
