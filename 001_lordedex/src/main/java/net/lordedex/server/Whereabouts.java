package net.lordedex.server;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.lordedex.land.Airspace;
import net.lordedex.land.ChunkLine;

/**
 * Turns a player's movement into the chunks they entered and whether they were flying over them.
 */
public final class Whereabouts {

    /** Longest step, in chunks, that is traced chunk by chunk; a longer one counts only its destination. */
    private static final int STRIDE_MAX = 2;

    private Whereabouts() {}

    /** Spectators are not tracked. */
    private static boolean away(ServerPlayer walker) {
        return walker.isSpectator();
    }

    /** One move across chunk lines: who moved, in which dimension, the chunks entered, and whether they were aloft. */
    public record Crossing(ServerPlayer player, String dimension, List<int[]> entered, boolean aloft) {}

    /** The crossing this step makes, or {@code null} where nothing is owed: not a player, still in the chunk, away. */
    public static Crossing of(Entity mover, boolean changedChunk, long was, long now) {
        if (!(mover instanceof ServerPlayer walker) || !changedChunk || away(walker)) return null;
        // was and now are packed section positions, so their x and z are chunk coordinates.
        int fromChunkX = SectionPos.x(was);
        int fromChunkZ = SectionPos.z(was);
        int toChunkX = SectionPos.x(now);
        int toChunkZ = SectionPos.z(now);
        // Distance is counted as |dx| + |dz|. From chunk (0,0) to (2,1) that is 3, over
        // STRIDE_MAX, so only (2,1) is listed. From (0,0) to (1,1) it is 2, so the chunks between
        // are traced.
        List<int[]> entered = Math.abs(toChunkX - fromChunkX) + Math.abs(toChunkZ - fromChunkZ) > STRIDE_MAX
                ? List.of(new int[] {toChunkX, toChunkZ})
                : ChunkLine.between(fromChunkX, fromChunkZ, toChunkX, toChunkZ);
        // Whether the player is aloft is read at the destination, once for the whole list of
        // entered chunks.
        return new Crossing(walker, LandService.dimensionOf(walker.level()), entered, Airspace.overflying(walker));
    }

    /** The crossing of a player appearing in the chunk they stand in, or {@code null} for none or a spectator. */
    public static Crossing arrival(ServerPlayer walker) {
        if (walker == null || away(walker)) return null;
        ChunkPos here = walker.chunkPosition();
        return new Crossing(walker, LandService.dimensionOf(walker.level()), List.of(new int[] {here.x, here.z}), Airspace.overflying(walker));
    }
}
