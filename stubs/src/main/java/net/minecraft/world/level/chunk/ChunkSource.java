// Stand-in for Minecraft's ChunkSource: a level's chunks; in the stand-in every chunk is at hand.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** The chunk at chunk coordinates, made when first asked for. */
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(level, new ChunkPos(x, z)));
    }

    public Iterable<LevelChunk> loaded() { return chunks.values(); }

    /** The chunk at chunk coordinates; every chunk is full and at hand in the stand-in. */
    public LevelChunk getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        return getChunkNow(x, z);
    }
}
