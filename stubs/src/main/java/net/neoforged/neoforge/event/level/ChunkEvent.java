// Stand-in for NeoForge's ChunkEvent: a chunk loads (freshly generated or read) or unloads.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, LevelAccessor level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(net.minecraft.world.level.chunk.LevelChunk chunk, boolean newChunk) {
            super(chunk, chunk.getLevel());
            this.newChunk = newChunk;
        }

        /** True the first time the chunk exists (just generated). */
        public boolean isNewChunk() { return newChunk; }
    }
}
