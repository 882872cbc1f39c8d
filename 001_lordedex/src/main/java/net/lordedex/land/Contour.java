package net.lordedex.land;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outline of a footprint: the loops that ring its chunks, drawn where one
 * chunk of the set meets a chunk outside it.
 */
public final class Contour {



    /** One loop of block-space points, and whether the loop is a hole - wound
     * opposite to an outer outline. */
    public record Ring(List<int[]> points, boolean hole) {}

    private Contour() {}

    /** A chunk as the indexes hold it. */
    public static long key(int chunkX, int chunkZ) {
        // x goes in the high 32 bits and z in the low 32. z is masked so a negative z cannot
        // overwrite x: key(1,-1) is 0x00000001_FFFFFFFF.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    private static int chunkX(long key) { return (int) (key >> 32); }
    private static int chunkZ(long key) { return (int) key; }

    /**
     * Trace the boundary of a set of chunks into closed loops of block-space
     * points; holes come out as their own rings.
     */
    public static List<Ring> trace(Set<Long> chunks) {
        // Every chunk side facing a chunk outside the set gives one directed edge,
        // so each loop can be walked edge to edge.
        Map<Long, List<long[]>> edges = new HashMap<>(); // from point -> [toPoint, toX, toZ] per edge
        for (long chunk : chunks) {
            int cx = chunkX(chunk);
            int cz = chunkZ(chunk);
            int bx = cx << 4;
            int bz = cz << 4;
            // Edges run north side east, east side south, south side west, west side north. With x
            // east and z south, the chunk lies on the right of each edge, and outer outlines come
            // out with positive area.
            if (!chunks.contains(key(cx, cz - 1))) edges.computeIfAbsent(point(bx, bz), k -> new ArrayList<>()).add(new long[]{point(bx + 16, bz), bx + 16, bz});  // north
            if (!chunks.contains(key(cx + 1, cz))) edges.computeIfAbsent(point(bx + 16, bz), k -> new ArrayList<>()).add(new long[]{point(bx + 16, bz + 16), bx + 16, bz + 16});
            if (!chunks.contains(key(cx, cz + 1))) edges.computeIfAbsent(point(bx + 16, bz + 16), k -> new ArrayList<>()).add(new long[]{point(bx, bz + 16), bx, bz + 16});
            if (!chunks.contains(key(cx - 1, cz))) edges.computeIfAbsent(point(bx, bz + 16), k -> new ArrayList<>()).add(new long[]{point(bx, bz), bx, bz});
        }
        List<Ring> rings = new ArrayList<>();
        Set<Long> remaining = new HashSet<>(edges.keySet());
        while (!remaining.isEmpty()) {
            // Any point that still has unused outgoing edges starts the next loop.
            long start = remaining.iterator().next();
            List<int[]> ring = new ArrayList<>();
            long at = start;
            long from = start;
            // The walk ends on returning to start, or at a point with no edges left.
            while (edges.containsKey(at)) {
                ring.add(new int[]{unpackX(at), unpackZ(at)});
                long next = take(edges, from, at);
                // A point leaves remaining only once all its outgoing edges are used. A corner
                // where two loops touch keeps its second edge for the other loop.
                if (!edges.containsKey(at)) remaining.remove(at);
                from = at;
                at = next;
                if (at == start) break;
            }
            // A closed loop round even one chunk has four points; anything shorter is dropped.
            if (ring.size() >= 4) {
                ring = simplify(ring);
                rings.add(new Ring(ring, signedArea(ring) < 0));
            }
        }
        return rings;
    }

    /** Take the edge leaving {@code at} that turns furthest right from the way in. */
    private static long take(Map<Long, List<long[]>> edges, long from, long at) {
        List<long[]> out = edges.get(at);
        long[] best = out.get(0);
        if (out.size() > 1) {
            int inX = unpackX(at) - unpackX(from), inZ = unpackZ(at) - unpackZ(from);
            for (long[] e : out) {
                int dx = (int) e[1] - unpackX(at), dz = (int) e[2] - unpackZ(at);
                // With x east and z south, a positive cross product is a right turn. From in (1,0)
                // to out (0,1) gives 1. Taking the right turn keeps loops that touch at a corner
                // apart.
                if ((long) inX * dz - (long) inZ * dx > 0) best = e;
            }
        }
        out.remove(best);
        if (out.isEmpty()) edges.remove(at);
        return best[0];
    }

    /** Drop every vertex where the loop goes straight on. */
    private static List<int[]> simplify(List<int[]> ring) {
        List<int[]> out = new ArrayList<>();
        int n = ring.size();
        for (int i = 0; i < n; i++) {
            int[] prev = ring.get((i - 1 + n) % n);
            int[] here = ring.get(i);
            int[] next = ring.get((i + 1) % n);
            // A zero cross product means the path continues straight along the grid line.
            long cross = (long) (here[0] - prev[0]) * (next[1] - here[1])
                    - (long) (here[1] - prev[1]) * (next[0] - here[0]);
            if (cross != 0) out.add(here);
        }
        // if every vertex is collinear, keep the ring as it was
        return out.isEmpty() ? ring : out;
    }

    /** Twice the signed area by the shoelace formula: with x to the east and z
     * to the south, outer outlines come out positive and holes negative. */
    private static long signedArea(List<int[]> ring) {
        // A single chunk at the origin gives 512, twice its 256 square blocks.
        long twice = 0;
        for (int i = 0; i < ring.size(); i++) {
            int[] a = ring.get(i);
            int[] b = ring.get((i + 1) % ring.size());
            twice += (long) a[0] * b[1] - (long) b[0] * a[1];
        }
        return twice;
    }

    private static long point(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static int unpackX(long point) { return (int) (point >> 32); }
    private static int unpackZ(long point) { return (int) point; }
}
