package net.lordedex.api;

/** a placed seep and its place, cap, flow and taps. */
public record Seep(String id, String dimension, int x, int z, int layer, int weeklyCap, int flowPerHour, int taps) {

    /** the chunk the seep stands in, chunk x in the low 32 bits and chunk z in the high */
    public long chunk() {
        // The arithmetic shift floors negatives, so x -1 lands in chunk -1. The masks stop x's
        // sign spilling into z's half.
        return ((long) (x >> 4) & 0xFFFFFFFFL) | (((long) (z >> 4) & 0xFFFFFFFFL) << 32);
    }

}
