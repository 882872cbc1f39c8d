package net.lordedex.atmos.seal;

/**
 * What the fill asks the world, one cell at a time.
 */
public interface Grid {
    /** The chunk this cell needs is not loaded. */
    int UNLOADED = -1;

    /**
     * Distinct powers of two, so traits() can OR them together.
     */
    int TRAIT_LEAF = 1;
    int TRAIT_FIRE = 2;
    int TRAIT_DOOR = 4;

    /** Closed faces, bit {@code 1 << Direction.ordinal()} per face, or {@link #UNLOADED}. */
    int faces(int x, int y, int z);

    /** The height at and above which a cell at {@code (x, z)} is open to the sky. */
    int skyHeight(int x, int z);

    /** {@code TRAIT_*} bits. */
    int traits(int x, int y, int z);

    /** The rating of the block here; by default it holds against every layer. */
    default int rating(int x, int y, int z) {
        return EnvelopeRule.RATED_EVERYWHERE;
    }

    /** Extra cells this cell adds to the fill's capacity when the fill steps on it. */
    int extraCapacity(int x, int y, int z);

    /** Cells the fill may hold beyond its capacity while it is still running. */
    default int headroom(long origin, int maxExtent) {
        // With no headroom the running cap is just the capacity.
        return 0;
    }
}
