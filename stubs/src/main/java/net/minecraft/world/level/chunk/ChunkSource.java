// Stand-in for Minecraft's ChunkSource: a level's chunks; in the stand-in every chunk is at hand, made (and its load posted) when first asked for.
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

    /** New chunks whose load is still to be posted, oldest first; a listener's own new chunks wait their turn. */
    private final java.util.ArrayDeque<LevelChunk> unposted = new java.util.ArrayDeque<>();
    private boolean posting;

    /** The chunk at chunk coordinates, made when first asked for; a server level posts ChunkEvent.Load (new) for it. */
    public LevelChunk getChunkNow(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) return chunk;
        chunk = new LevelChunk(level, new ChunkPos(x, z));
        chunks.put(key, chunk);
        if (!level.isClientSide()) posted(chunk);
        return chunk;
    }

    private void posted(LevelChunk chunk) {
        unposted.add(chunk);
        if (posting) return;
        posting = true;
        try {
            for (LevelChunk next; (next = unposted.poll()) != null; ) {
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(next, true));
            }
        } finally {
            posting = false;
        }
    }

    public Iterable<LevelChunk> loaded() { return chunks.values(); }

    /** The chunk at chunk coordinates; every chunk is full and at hand in the stand-in. */
    public LevelChunk getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        return getChunkNow(x, z);
    }
}
