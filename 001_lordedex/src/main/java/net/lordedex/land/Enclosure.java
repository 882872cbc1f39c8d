package net.lordedex.land;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds whether a set of chunks is shut in by chunks that cannot be stood on,
 * the wall that shuts it in, and the shortest corridor from it to open country.
 */
public final class Enclosure {

    /**
     * How far, in chunks, the search ranges around the seed before it calls
     * the land open.
     */
    public static final int REACH = 24;

    /**
     * Unused in this class.
     */
    public static final int ESCAPE_TOLL_CAP = 1;

    /**
     * Whether a chunk can be walked into.
     */
    @FunctionalInterface
    public interface Ground {
        boolean standable(int chunkX, int chunkZ);
    }

    /**
     * The result of a search: whether the pocket is enclosed, the corridor of
     * chunks leading out of it to open country (empty if none), and the
     * non-standable chunks met around the pocket.
     */
    public record Pocket(boolean enclosed, List<int[]> corridor, List<int[]> wall) {
        public Pocket(boolean enclosed, List<int[]> corridor) {
            this(enclosed, corridor, List.of());
        }
    }

    /** The four orthogonal neighbours of a chunk, in reading order. */
    public static final int[][] STEPS = {{-1, 0}, {0, -1}, {0, 1}, {1, 0}};

    /** Orders chunks by x, then z, so the walks do not depend on hash order. */

    public static final Comparator<int[]> READING_ORDER = Comparator.comparingInt((int[] c) -> c[0]).thenComparingInt(c -> c[1]);

    private Enclosure() {}

    /**
     * Floods out from the seed over standable chunks. The pocket is open if the
     * flood reaches the edge of the box REACH chunks around the seed; otherwise
     * it is enclosed, with the wall met and the shortest corridor to open country.
     */
    public static Pocket around(Ground ground, List<int[]> seed) {
        // An empty seed is reported open, with no corridor.
        if (seed.isEmpty()) return new Pocket(false, List.of());

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int[] s : seed) {
            minX = Math.min(minX, s[0]);
            maxX = Math.max(maxX, s[0]);
            minZ = Math.min(minZ, s[1]);
            maxZ = Math.max(maxZ, s[1]);
        }
        // The box reaches REACH chunks past the seed bounds on every side, so a seed spanning x 0
        // to 2 gives a box from -24 to 26.
        minX -= REACH;
        maxX += REACH;
        minZ -= REACH;
        maxZ += REACH;

        // First, flood the pocket: does it close before the box edge?
        Set<Long> interior = new HashSet<>();
        List<int[]> interiorList = new ArrayList<>();
        List<int[]> edge = new ArrayList<>();
        for (int[] s : seed) {
            // Duplicate seeds are admitted once. Seed chunks count as interior without checking
            // ground.
            if (interior.add(key(s[0], s[1]))) {
                int[] seedChunk = {s[0], s[1]};
                interiorList.add(seedChunk);
                edge.add(seedChunk);
            }
        }
        // Sorting fixes the order of the wall and the corridor regardless of hash order.
        edge.sort(READING_ORDER);
        Set<Long> seenWall = new HashSet<>();
        List<int[]> wall = new ArrayList<>();
        while (!edge.isEmpty()) {
            // This is checked before each ring grows, so a seed already on the box border is open
            // at once.
            if (touchesEdge(edge, minX, maxX, minZ, maxZ)) return new Pocket(false, List.of());

            List<int[]> next = new ArrayList<>();
            for (int[] c : edge) {
                for (int[] d : STEPS) {
                    int nx = c[0] + d[0];
                    int nz = c[1] + d[1];
                    // The flood never leaves the box, which bounds the search.
                    if (outside(nx, nz, minX, maxX, minZ, maxZ)) continue;
                    long k = key(nx, nz);
                    if (interior.contains(k)) continue;
                    // A non-standable neighbour is recorded in the wall once and never entered, so
                    // the flood crosses only standable chunks.
                    if (!ground.standable(nx, nz)) {
                        if (seenWall.add(k)) wall.add(new int[]{nx, nz});
                        continue;
                    }
                    interior.add(k);
                    int[] added = {nx, nz};
                    interiorList.add(added);
                    next.add(added);
                }
            }
            next.sort(READING_ORDER);
            edge = next;
        }

        // Then search outward from the pocket, through anything, for the
        // nearest chunk of open country.
        Set<Long> open = openCountry(ground, minX, maxX, minZ, maxZ);
        Set<Long> reached = new HashSet<>(interior);
        Map<Long, int[]> cameFrom = new HashMap<>();
        List<int[]> frontier = new ArrayList<>(interiorList);
        frontier.sort(READING_ORDER);
        int[] escape = null;
        while (!frontier.isEmpty()) {
            List<int[]> next = new ArrayList<>();
            for (int[] c : frontier) {
                for (int[] d : STEPS) {
                    int nx = c[0] + d[0];
                    int nz = c[1] + d[1];
                    if (outside(nx, nz, minX, maxX, minZ, maxZ)) continue;
                    long k = key(nx, nz);
                    // reached starts as the pocket, so the search never turns back into it.
                    if (!reached.add(k)) continue;
                    // The open chunk itself is not part of the corridor, which ends at the chunk
                    // beside open country.
                    if (open.contains(k)) {
                        // the chunk from which open country is reached ends the corridor
                        escape = c;
                        // This leaves only the STEPS loop; the two checks that follow carry the
                        // stop outward.
                        break;
                    }
                    cameFrom.put(k, c);
                    next.add(new int[]{nx, nz});
                }
                if (escape != null) break;
            }
            if (escape != null) break;
            next.sort(READING_ORDER);
            frontier = next;
        }
        // When no standable chunk joins the box border, the pocket is enclosed with an empty
        // corridor.
        if (escape == null) return new Pocket(true, List.of(), wall);

        // walk cameFrom back to the pocket to build the corridor
        List<int[]> corridor = new ArrayList<>();
        int[] chunk = escape;
        while (!interior.contains(key(chunk[0], chunk[1]))) {
            corridor.add(chunk);
            chunk = cameFrom.get(key(chunk[0], chunk[1]));
        }
        // Reversed so the corridor runs from the pocket outward.
        Collections.reverse(corridor);
        return new Pocket(true, corridor, wall);
    }

    /**
     * The standable chunks reachable from the box's border without leaving the box.
     */
    private static Set<Long> openCountry(Ground ground, int minX, int maxX, int minZ, int maxZ) {
        Set<Long> open = new HashSet<>();
        List<int[]> frontier = new ArrayList<>();
        // start from every standable chunk on the box's border
        for (int x = minX; x <= maxX; x++) {
            admit(ground, open, frontier, x, minZ);
            admit(ground, open, frontier, x, maxZ);
        }
        // The corners are already covered by the x loop, so z runs strictly inside.
        for (int z = minZ + 1; z < maxZ; z++) {
            admit(ground, open, frontier, minX, z);
            admit(ground, open, frontier, maxX, z);
        }
        while (!frontier.isEmpty()) {
            List<int[]> next = new ArrayList<>();
            for (int[] c : frontier) {
                for (int[] d : STEPS) {
                    int nx = c[0] + d[0];
                    int nz = c[1] + d[1];
                    if (!outside(nx, nz, minX, maxX, minZ, maxZ)) admit(ground, open, next, nx, nz);
                }
            }
            frontier = next;
        }
        return open;
    }

    private static void admit(Ground ground, Set<Long> open, List<int[]> frontier, int x, int z) {
        long k = key(x, z);
        if (open.contains(k) || !ground.standable(x, z)) return;
        open.add(k);
        frontier.add(new int[]{x, z});
    }

    private static boolean outside(int x, int z, int minX, int maxX, int minZ, int maxZ) {
        return x < minX || x > maxX || z < minZ || z > maxZ;
    }

    private static boolean touchesEdge(List<int[]> cells, int minX, int maxX, int minZ, int maxZ) {
        for (int[] c : cells) {
            if (c[0] == minX || c[0] == maxX || c[1] == minZ || c[1] == maxZ) return true;
        }
        return false;
    }

    private static long key(int chunkX, int chunkZ) {
        // Same packing as Contour.key.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }
}
