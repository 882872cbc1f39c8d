package net.lordedex.atmos.seal;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.UUID;

/**
 * A solved room: the air cells that fill, the faces that held, what the room
 * holds.
 *
 * <p>Fields are package-read and mutated by {@link Rooms} and {@link Fill}. The
 * public face is read-only.</p>
 */
public final class Volume {

    /** The follower sentinel: no leader. */
    static final long NO_LEADER = Long.MIN_VALUE;

    /**
     * A new volume starts COMPUTING with Stop NONE. Only a SEALED leader whose seal is running
     * counts as steady.
     */
    public enum State { COMPUTING, SEALED, LEAKING, UNKNOWN }
    public enum Stop { NONE, SKY, EXTENT, CAPACITY, STOPPED }

    /** The block the fill grew from — this volume's identity. */
    final long origin;
    /** The representative seal. */
    final ScrubberHandle handle;

    State state = State.COMPUTING;
    Stop stop = Stop.NONE;

    /** The room itself — every air cell it holds. */
    LongOpenHashSet cells = new LongOpenHashSet();
    /** Inclusive bounding box: {minX, minY, minZ, maxX, maxY, maxZ}. */
    int[] bounds;
    /** Where the leak escapes; empty when none is known. */
    long[] leakPath = new long[0];

    /** What the room holds, seconds at the current size. */
    double reserve;
    int capacity;
    int leaves;
    int fires;
    /** Living creatures inside, periodically counted. */
    int creatures;
    /**
     * Nine per-face counters. faces() hands out a clone, so callers cannot write through it.
     */
    int[] faces = new int[9];
    boolean draught;

    double burned;

    /** The leader's origin while this volume joined another room — {@link #NO_LEADER} otherwise. */
    long leader = NO_LEADER;

    /** Membership in the dirty queue. */
    boolean queued;
    /** A fill has finished at least once. */
    boolean everComputed;

    /** The fill in progress, null between sweeps. */
    Fill running;
    /** What the last completed sweep cost, nanoseconds. */
    long lastFillNanos;

    /**
     * Bounds start as the single origin cell, so touches() already answers for the origin's
     * neighbours before any fill has grown the box.
     */
    Volume(long origin, ScrubberHandle handle) {
        this.origin = origin;
        this.handle = handle;
        int x = Cells.x(origin);
        int y = Cells.y(origin);
        int z = Cells.z(origin);
        this.bounds = new int[]{x, y, z, x, y, z};
    }

    public long origin() {
        return origin;
    }

    public State state() {
        return state;
    }

    public Stop stop() {
        return stop;
    }

    /**
     * The live set, not a copy, unlike faces() and bounds(). Callers read it and must not change
     * it.
     */
    public LongOpenHashSet cells() {
        return cells;
    }

    public long[] leakPath() {
        return leakPath;
    }

    /** Seconds at the current size. */
    public double reserve() {
        return reserve;
    }

    public int capacity() {
        return capacity;
    }

    public int leaves() {
        return leaves;
    }

    public int fires() {
        return fires;
    }

    public int creatures() {
        return creatures;
    }

    /** A copy of the per-face counts. */
    public int[] faces() {
        return faces.clone();
    }

    public boolean draught() {
        return draught;
    }

    /** The representative seal's keeper. */
    public UUID keeper() {
        return handle.keeper();
    }

    /** Whether the representative seal is frozen. */
    public boolean frozen() {
        return handle.frozen();
    }

    /** The representative seal's layer. */
    public int layer() {
        return handle.layer();
    }

    /** This volume is one room with its leader's — {@link #leader()} holds the verdict. */
    public boolean follower() {
        return leader != NO_LEADER;
    }

    public long lastFillNanos() {
        return lastFillNanos;
    }

    /** Inclusive bounding box: {minX, minY, minZ, maxX, maxY, maxZ}. */
    public int[] bounds() {
        return bounds.clone();
    }

    /** The leader's origin — valid while {@link #follower()} holds. */
    public long leader() {
        return leader;
    }

    /** The cell is a member and the room has reserve left or is steady. */
    boolean serves(long cell) {
        // A room with no reserve left still serves while steady. A follower is never steady, so it
        // serves only while its own reserve is above zero.
        return cells.contains(cell) && (reserve > 0.0 || steady());
    }

    /** Sealed, leading its own room, and its representative seal is running. */
    boolean steady() {
        return state == State.SEALED && !follower() && handle.running();
    }

    /** The cell lies within the bounds grown by one in every direction. */
    boolean touches(long cell) {
        int x = Cells.x(cell);
        int y = Cells.y(cell);
        int z = Cells.z(cell);
        // Grown by one so a block in the wall just outside the room also counts. Bounds x 0..4
        // touch x -1..5.
        return x >= bounds[0] - 1 && x <= bounds[3] + 1
                && y >= bounds[1] - 1 && y <= bounds[4] + 1
                && z >= bounds[2] - 1 && z <= bounds[5] + 1;
    }
}
