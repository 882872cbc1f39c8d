package net.lordedex.atmos.seal;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/**
 * A breadth-first flood fill from a seed cell through open faces, run a budget at a time, that ends
 * sealed, leaking or unknown.
 */
public final class Fill {
    /** Which limit ended a leaking fill. */
    public enum Cause {
        NONE,
        SKY,
        EXTENT,
        CAPACITY
    }

    public enum Outcome {
        RUNNING,
        SEALED,
        LEAK,
        /** Reached an unloaded chunk. */
        UNKNOWN
    }

    /** Parent of the seed; also passed to {@link #finish} when there is no exit cell. */
    private static final long ROOT = Long.MIN_VALUE;

    private static final long[] NO_PATH = new long[0];

    private final Grid grid;
    private final long origin;
    private int capacity;
    private final int maxExtent;

    /** Cell -> parent; also the set of visited cells. */
    private final Long2LongOpenHashMap parents = new Long2LongOpenHashMap();

    private final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();

    /** Cells that granted extra capacity, in the order the fill reached them. */
    private final LongArrayList scrubbers = new LongArrayList();

    /** minX, minY, minZ, maxX, maxY, maxZ */
    private final int[] bounds = new int[6];

    private int leaves;
    private int fires;
    private int doors;

    /** Cells the fill may hold beyond its capacity while it is still running. */
    private int headroom;

    /** Whether an open door is to blame for a leak. */
    private boolean draught;

    /** Matched closed faces, by the wall's rating bucket. */
    private final int[] faces = new int[EnvelopeRule.BUCKETS];

    /** Cells beyond partly closed faces, and the ratings of those faces. */
    private final LongArrayList wallCells = new LongArrayList();
    private final IntArrayList wallRatings = new IntArrayList();

    private Outcome outcome = Outcome.RUNNING;

    private Cause cause = Cause.NONE;

    /** The sealed volume; filled in only when sealed. */
    private LongOpenHashSet cells = new LongOpenHashSet();

    /** Only when leaking to the sky or past the extent: the path from the seed to the exit. */
    private long[] leakPath = NO_PATH;

    /** Cells reached when the fill finished; the working map is cleared then. */
    private int reached;

    /** Cells dequeued so far. */
    private int processed;

    public Fill(Grid grid, long origin, int capacity, int maxExtent) {
        this.grid = grid;
        this.origin = origin;
        this.capacity = capacity;
        this.maxExtent = maxExtent;

        int x = Cells.x(origin);
        int y = Cells.y(origin);
        int z = Cells.z(origin);
        bounds[0] = bounds[3] = x;
        bounds[1] = bounds[4] = y;
        bounds[2] = bounds[5] = z;

        // An unloaded seed gives no verdict.
        if (grid.faces(x, y, z) == Grid.UNLOADED) {
            outcome = Outcome.UNKNOWN;
            return;
        }
        // Headroom is read once, at the start.
        headroom = Math.max(0, grid.headroom(origin, maxExtent));
        parents.put(origin, ROOT);
        queue.enqueue(origin);
        // The seed's traits are counted here; it needs no grow() because the bounds start on it.
        count(x, y, z);
    }

    /** Advances up to {@code budget} cells and says where it stands. */
    public Outcome step(int budget) {
        if (outcome != Outcome.RUNNING) {
            return outcome;
        }

        int done = 0;
        while (!queue.isEmpty() && done < budget) {
            long cell = queue.dequeueLong();
            done++;
            processed++;
            int x = Cells.x(cell);
            int y = Cells.y(cell);
            int z = Cells.z(cell);

            int here = grid.faces(x, y, z);
            for (int d = 0; d < 6; d++) {
                int nx = x + Cells.DX[d];
                int ny = y + Cells.DY[d];
                int nz = z + Cells.DZ[d];
                long next = Cells.pack(nx, ny, nz);
                if ((here & (1 << d)) != 0) {
                    // Uses this cell's own rating, with the neighbour as the cell beyond; it is
                    // counted at the end only if the neighbour stays outside the fill.
                    wall(next, grid.rating(x, y, z));
                    continue;
                }
                // Runs after the own-face check, so a closed face toward a visited cell is still
                // remembered and only filtered out in finish.
                if (parents.containsKey(next)) {
                    continue;
                }
                int there = grid.faces(nx, ny, nz);
                if (there == Grid.UNLOADED) {
                    // Any unloaded neighbour behind an open face ends the whole fill and discards
                    // its progress.
                    return finish(Outcome.UNKNOWN, Cause.NONE, ROOT);
                }
                if ((there & (1 << Cells.opposite(d))) != 0) {
                    int rating = grid.rating(nx, ny, nz);
                    // A fully closed cell can never be entered, so its face is counted now; each
                    // face is counted once because each cell is dequeued only once.
                    if (there == FaceRule.ALL) {
                        faces[EnvelopeRule.bucket(rating)]++;
                    } else {
                        // Only partly closed: counted at the end, unless the fill reaches that cell.
                        wall(next, rating);
                    }
                    continue;
                }
                // Recorded before the sky and extent checks so finish can walk the parent chain
                // back from this exit cell.
                parents.put(next, cell);

                // Open to the sky.
                if (ny >= grid.skyHeight(nx, nz)) {
                    // Sky is tested before extent, so a cell that breaks both leaks as SKY.
                    return finish(Outcome.LEAK, Cause.SKY, next);
                }
                if (grow(nx, ny, nz)) {
                    return finish(Outcome.LEAK, Cause.EXTENT, next);
                }

                // A cell granting extra capacity raises the cap and uses up headroom.
                int extra = grid.extraCapacity(nx, ny, nz);
                if (extra > 0) {
                    // Applied before the capacity check below. Example: capacity 100, headroom 20,
                    // extra 30 raises the running cap from 120 to 130.
                    capacity += extra;
                    headroom = Math.max(0, headroom - extra);
                    scrubbers.add(next);
                }

                count(nx, ny, nz);
                // The size includes the seed and this cell, whose traits are already counted.
                if (parents.size() > capacity + headroom) {
                    return finish(Outcome.LEAK, Cause.CAPACITY, ROOT);
                }
                queue.enqueue(next);
            }
        }

        // The budget ran out first; the next step resumes from the queue.
        if (!queue.isEmpty()) {
            return Outcome.RUNNING;
        }
        // Headroom only applies while running; the settled volume must fit the capacity.
        if (parents.size() > capacity) {
            return finish(Outcome.LEAK, Cause.CAPACITY, ROOT);
        }
        return finish(Outcome.SEALED, Cause.NONE, ROOT);
    }

    /**
     * Remembers a closed face and the cell beyond it; it is counted at the end if that cell is
     * outside the fill.
     */
    private void wall(long beyond, int rating) {
        wallCells.add(beyond);
        wallRatings.add(rating);
    }

    private void count(int x, int y, int z) {
        int t = grid.traits(x, y, z);
        if ((t & Grid.TRAIT_DOOR) != 0) {
            doors++;
        }
        if ((t & Grid.TRAIT_LEAF) != 0) {
            leaves++;
        }
        if ((t & Grid.TRAIT_FIRE) != 0) {
            fires++;
        }
    }

    /** Grows the bounds; true once any side is longer than {@code maxExtent}. */
    private boolean grow(int x, int y, int z) {
        bounds[0] = Math.min(bounds[0], x);
        bounds[1] = Math.min(bounds[1], y);
        bounds[2] = Math.min(bounds[2], z);
        bounds[3] = Math.max(bounds[3], x);
        bounds[4] = Math.max(bounds[4], y);
        bounds[5] = Math.max(bounds[5], z);
        return bounds[3] - bounds[0] + 1 > maxExtent
                || bounds[4] - bounds[1] + 1 > maxExtent
                || bounds[5] - bounds[2] + 1 > maxExtent;
    }

    private Outcome finish(Outcome end, Cause why, long leak) {
        outcome = end;
        cause = why;
        if (end == Outcome.SEALED) {
            // Copied before parents is cleared below. Only a sealed fill adds the remembered
            // walls, so for other outcomes faces() holds only fully closed matches.
            cells = new LongOpenHashSet(parents.keySet());
            // A remembered face counts only where the cell beyond it did not join the fill.
            for (int i = 0; i < wallCells.size(); i++) {
                if (!parents.containsKey(wallCells.getLong(i))) {
                    faces[EnvelopeRule.bucket(wallRatings.getInt(i))]++;
                }
            }
        } else if (end == Outcome.LEAK && leak == ROOT) {
            // No exit cell: the draught is any open door the fill reached.
            draught = doors > 0;
        } else if (end == Outcome.LEAK) {
            LongArrayList path = new LongArrayList();
            // Walks from the exit cell back to the seed, both included; an open door anywhere on
            // that chain sets draught.
            for (long at = leak; at != ROOT; at = parents.get(at)) {
                path.add(at);
                if ((grid.traits(Cells.x(at), Cells.y(at), Cells.z(at)) & Grid.TRAIT_DOOR) != 0) {
                    draught = true;
                }
            }
            // Reversed so index 0 is the seed and the last entry is the exit.
            long[] reversed = new long[path.size()];
            for (int i = 0; i < reversed.length; i++) {
                reversed[i] = path.getLong(path.size() - 1 - i);
            }
            leakPath = reversed;
        }
        // The working state is no longer needed.
        reached = parents.size();
        queue.clear();
        parents.clear();
        wallCells.clear();
        wallRatings.clear();
        return end;
    }

    public Outcome outcome() {
        return outcome;
    }

    /** Which limit ended it. {@link Cause#NONE} unless the fill has leaked. */
    public Cause cause() {
        return cause;
    }

    /** The sealed volume. */
    public LongOpenHashSet cells() {
        // Empty unless the fill sealed.
        return cells;
    }

    public long[] leakPath() {
        return leakPath;
    }

    public int leaves() {
        return leaves;
    }

    public int fires() {
        return fires;
    }

    /** Matched closed faces, by the wall's rating bucket. */
    public int[] faces() {
        return faces.clone();
    }

    /** Whether an open door is to blame for a leak. Only meaningful for a leaking fill. */
    public boolean draught() {
        return draught;
    }

    public int size() {
        if (outcome == Outcome.SEALED) {
            return cells.size();
        }
        // A RUNNING fill reports the live map; an UNKNOWN or leaking one reports the count saved
        // in finish.
        return outcome == Outcome.RUNNING ? parents.size() : reached;
    }

    public int capacity() {
        return capacity;
    }

    public LongArrayList scrubbers() {
        // Returned without copying, unlike faces() and bounds().
        return scrubbers;
    }

    /** The {@code [minX, minY, minZ, maxX, maxY, maxZ]} box the fill grew. */
    public int[] bounds() {
        return bounds.clone();
    }

    /** Cells this fill has dequeued. */
    public int processed() {
        return processed;
    }

    /** The seed cell. */
    public long origin() {
        return origin;
    }
}
