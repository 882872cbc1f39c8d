package net.lordedex.land;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Groups owned chunks into parcels.
 *
 * Chunks are bucketed by owner, dimension and parcel name. A named bucket is one parcel as
 * a whole; an unnamed bucket is split into areas of edge-adjacent chunks, each its own parcel.
 */
public final class Parcels {
    /** The longest name a parcel may be given. */
    public static final int MAX_NAME = 24;

    /** Separator between the parts of a bucket key. */
    public static final String SPLIT = "\0";

    private Parcels() {
    }

    /** One parcel: a holder's group of chunks in one dimension. */
    public record Parcel(
            UUID holder,
            String holderName,
            String name,
            String dimension,
            List<Title> chunks) {

        public boolean named() {
            return !name.isEmpty();
        }

        public int size() {
            return chunks.size();
        }

        /** The debt owed across all its chunks. */
        public int debt() {
            int total = 0;
            for (Title chunk : chunks) total += chunk.debt();
            return total;
        }

        /** The sum of its chunks' sale prices. */
        public int price() {
            int total = 0;
            for (Title chunk : chunks) total += chunk.salePrice();
            return total;
        }

        /** How many of its chunks are derelict. */
        public int derelictChunks() {
            int count = 0;
            for (Title chunk : chunks) {
                if (chunk.derelict()) count++;
            }
            return count;
        }

        /** The chunk with the highest debt; ties go to the lowest x, then the lowest z. */
        public Title deepest() {
            // Needs at least one chunk; every parcel built by of() gets a non-empty list. A strict
            // > keeps the earlier chunk on equal debt unless the tie-break prefers the other.
            Title worst = chunks.get(0);
            for (Title chunk : chunks) {
                if (chunk.debt() > worst.debt()
                        || (chunk.debt() == worst.debt() && earlier(chunk, worst))) {
                    worst = chunk;
                }
            }
            return worst;
        }

        /** The block x of its westernmost chunk column. */
        public int minBlockX() {
            int least = chunks.get(0).chunkX();
            for (Title chunk : chunks) least = Math.min(least, chunk.chunkX());
            // Shifting by 4 turns a chunk coordinate into the block coordinate of its west edge,
            // e.g. chunk -3 gives block -48.
            return least << 4;
        }

        public int minBlockZ() {
            int least = chunks.get(0).chunkZ();
            for (Title chunk : chunks) least = Math.min(least, chunk.chunkZ());
            return least << 4;
        }

        /**
         * Gives the west edge of the easternmost chunk, not its last block: chunk 2 gives 32,
         * though the chunk spans blocks 32 to 47. The same holds for maxBlockZ.
         */
        public int maxBlockX() {
            int most = chunks.get(0).chunkX();
            for (Title chunk : chunks) most = Math.max(most, chunk.chunkX());
            return most << 4;
        }

        public int maxBlockZ() {
            int most = chunks.get(0).chunkZ();
            for (Title chunk : chunks) most = Math.max(most, chunk.chunkZ());
            return most << 4;
        }

        /** Whether the given chunk is one of its chunks. */
        public boolean holds(int chunkX, int chunkZ) {
            for (Title chunk : chunks) {
                if (chunk.chunkX() == chunkX && chunk.chunkZ() == chunkZ) return true;
            }
            return false;
        }

        public List<String> keys() {
            List<String> keys = new ArrayList<>();
            for (Title chunk : chunks) keys.add(chunk.key());
            return keys;
        }

        private static boolean earlier(Title one, Title other) {
            return one.chunkX() < other.chunkX()
                    || (one.chunkX() == other.chunkX() && one.chunkZ() < other.chunkZ());
        }
    }

    /**
     * Every parcel among the given chunks. Unowned chunks are skipped; named chunks are grouped
     * by name, unnamed ones by adjacency.
     */
    public static List<Parcel> of(Collection<Title> ground) {
        Map<String, List<Title>> buckets = new LinkedHashMap<>();
        for (Title chunk : ground) {
            if (chunk.owner() == null) continue;
            // Owner, dimension and parcel name together make the key, so one name splits into
            // separate parcels per dimension. A LinkedHashMap keeps buckets in the order their
            // first chunk appears.
            String key = chunk.owner() + SPLIT + chunk.dimension() + SPLIT + chunk.parcel();
            buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(chunk);
        }
        List<Parcel> parcels = new ArrayList<>();
        for (List<Title> bucket : buckets.values()) {
            Title first = bucket.get(0);
            // Every chunk in a bucket shares the parcel name, so the first chunk decides. A named
            // bucket stays one parcel even if its chunks do not touch.
            if (!first.parcel().isEmpty()) {
                parcels.add(parcel(first, bucket));
                continue;
            }
            for (List<Title> area : areas(bucket)) {
                parcels.add(parcel(area.get(0), area));
            }
        }
        return parcels;
    }

    /**
     * Owner, name and dimension all come from the first chunk, so ownerName is the one stored on
     * that chunk.
     */
    private static Parcel parcel(Title first, List<Title> chunks) {
        return new Parcel(first.owner(), first.ownerName(), first.parcel(), first.dimension(), chunks);
    }

    /** Flood-fill of a bucket into areas of edge-adjacent chunks. */
    private static List<List<Title>> areas(List<Title> bucket) {
        Map<Long, Title> byChunk = new HashMap<>();
        // Two titles at the same coordinates share one map entry, and only the later one is put
        // into an area.
        for (Title chunk : bucket) byChunk.put(at(chunk.chunkX(), chunk.chunkZ()), chunk);

        Set<Long> seen = new HashSet<>();
        List<List<Title>> found = new ArrayList<>();
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

        for (Title start : bucket) {
            long from = at(start.chunkX(), start.chunkZ());
            // A chunk is marked seen when it is queued, so each chunk joins exactly one area and
            // is never queued twice.
            if (!seen.add(from)) continue;

            List<Title> area = new ArrayList<>();
            List<Long> queue = new ArrayList<>();
            queue.add(from);
            while (!queue.isEmpty()) {
                // Taking from the end makes this a stack, so chunks within an area come out in
                // depth-first order, not sorted.
                long here = queue.remove(queue.size() - 1);
                Title chunk = byChunk.get(here);
                area.add(chunk);
                for (int[] step : steps) {
                    long next = at(chunk.chunkX() + step[0], chunk.chunkZ() + step[1]);
                    if (byChunk.containsKey(next) && seen.add(next)) queue.add(next);
                }
            }
            found.add(area);
        }
        return found;
    }

    /** Packs chunk coordinates into one long: x in the high half, z in the low half. */
    private static long at(int chunkX, int chunkZ) {
        // Masking z stops its sign from filling the high half. For example, (1, -1) packs to
        // 0x00000001_FFFFFFFF, while unmasked -1 would wipe out x.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }
}
