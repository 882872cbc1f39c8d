package net.lordedex.watch;

import java.util.Set;
import java.util.UUID;

import net.lordedex.law.OffenceKind;

/**
 * One selection over the archive. Build with {@link #of} and narrow it with
 * the methods that each return a changed copy.
 */

public record Query(Set<UUID> holders, Set<String> dims, long from, long to,
                    String actorKey,
                    /** Offence-kind allow-list. */
                    Set<OffenceKind> kinds,
                    /** Floor on the kind's severity. */
                    OffenceKind.Severity atLeast,
                    /** A chunk rectangle {@code {minX, minZ, maxX, maxZ}}. */
                    int[] chunkBox,
                    /** A single block {@code {x, y, z}}. */
                    int[] block,
                    /** Own-block acts show only for these holders. */
                    Set<UUID> ownVisible,
                    /** Only acts with flag 8. */
                    boolean chargedOnly) {

    /**
     * A null field means no filter on it. The time bounds are inclusive.
     */
    public static Query of(Set<UUID> holders, long from, long to) {
        return new Query(holders, null, from, to, null, null, null, null, null, null, false);
    }

    public Query actor(String key) {
        // Each copy shares the same sets and arrays as the query it came from.
        return new Query(holders, dims, from, to, key, kinds, atLeast, chunkBox, block, ownVisible, chargedOnly);
    }

    public Query in(Set<String> worlds) {
        return new Query(holders, worlds, from, to, actorKey, kinds, atLeast, chunkBox, block, ownVisible, chargedOnly);
    }

    public Query kinds(Set<OffenceKind> only) {
        return new Query(holders, dims, from, to, actorKey, only, atLeast, chunkBox, block, ownVisible, chargedOnly);
    }

    public Query atLeast(OffenceKind.Severity loudness) {
        return new Query(holders, dims, from, to, actorKey, kinds, loudness, chunkBox, block, ownVisible, chargedOnly);
    }

    /** Limits the query to a chunk rectangle, bounds inclusive. */
    public Query box(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        return new Query(holders, dims, from, to, actorKey, kinds, atLeast,
                new int[]{minChunkX, minChunkZ, maxChunkX, maxChunkZ}, block, ownVisible, chargedOnly);
    }

    public Query at(int x, int y, int z) {
        return new Query(holders, dims, from, to, actorKey, kinds, atLeast, chunkBox, new int[]{x, y, z}, ownVisible, chargedOnly);
    }

    public Query ownSeenOn(Set<UUID> sides) {
        return new Query(holders, dims, from, to, actorKey, kinds, atLeast, chunkBox, block, sides, chargedOnly);
    }

    public Query charged() {
        return new Query(holders, dims, from, to, actorKey, kinds, atLeast, chunkBox, block, ownVisible, true);
    }

    public boolean matches(Act act) {
        if (act.at() < from || act.at() > to) return false;
        // With a holder set given, acts without a holder never match.
        if (holders != null && (act.holder() == null || !holders.contains(act.holder()))) return false;
        if (dims != null && !dims.contains(act.dimension())) return false;
        if (actorKey != null && !actorKey.equals(act.actor().key())) return false;
        if (kinds != null && !kinds.contains(act.kind())) return false;
        // Severity is compared by ordinal, so the enum's declaration order is the ranking.
        if (atLeast != null && act.kind().severity().ordinal() < atLeast.ordinal()) return false;
        if (chunkBox != null && (act.chunkX() < chunkBox[0] || act.chunkZ() < chunkBox[1]
                || act.chunkX() > chunkBox[2] || act.chunkZ() > chunkBox[3])) return false;
        if (block != null && (act.x() != block[0] || act.y() != block[1] || act.z() != block[2])) return false;
        // An own-block act (flag 1) is admitted only when its holder is
        // among the visible sides.
        if (ownVisible != null && act.has(1) && !ownVisible.contains(act.holder())) return false;
        return !chargedOnly || act.has(8);
    }

    /**
     * Whether a segment can possibly hold a match — used before opening it.
     * A single block prunes to its one chunk, a rectangle to the chunks the
     * header touches.
     */
    boolean mayHold(Segments.Header header) {
        // Only time, holders and position prune here; dimension, actor, kind, severity and flags
        // are left to matches().
        if (header.tMax() < from || header.tMin() > to) return false;
        if (!header.names(holders)) return false;
        if (block != null) {
            // floorDiv maps negative coordinates to the right chunk: x = -1 is chunk -1, where /
            // would give 0.
            return header.touches(Act.chunkKey(Math.floorDiv(block[0], 16), Math.floorDiv(block[2], 16)));
        }
        return chunkBox == null || header.touchesBox(chunkBox[0], chunkBox[1], chunkBox[2], chunkBox[3]);
    }
}
