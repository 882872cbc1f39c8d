// Stand-in for Minecraft's LevelChunk: one 16x16 column of a level's blocks and block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    final Map<Long, BlockState> states = new HashMap<>();
    final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }

    public ChunkPos getPos() { return pos; }

    public BlockState getBlockState(BlockPos at) {
        BlockState state = states.get(at.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets a state, answering the one it replaced, or null when nothing changed. */
    public BlockState setBlockState(BlockPos at, BlockState state, boolean moved) {
        BlockState old = getBlockState(at);
        if (old == state) return null;
        if (state.isAir()) states.remove(at.asLong());
        else states.put(at.asLong(), state);
        return old;
    }

    /** The game's random ticks: each block here that ticks randomly has `speed` chances in 4096 each tick (the game rule's 3 by default). */
    public void randomTick(net.minecraft.server.level.ServerLevel level, int speed) {
        for (var entry : new java.util.ArrayList<>(states.entrySet())) {
            BlockState state = entry.getValue();
            if (state.isRandomlyTicking() && level.random.nextInt(4096) < speed) state.randomTick(level, BlockPos.of(entry.getKey()), level.random);
        }
    }

    public BlockEntity getBlockEntity(BlockPos at) { return blockEntities.get(at); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /** The height of the topmost block (not air) of a column, by coordinates within the chunk; below the world when none. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        int top = level.getMinBuildHeight() - 1;
        for (long packed : states.keySet()) {
            if ((BlockPos.getX(packed) & 15) == (x & 15) && (BlockPos.getZ(packed) & 15) == (z & 15)) top = Math.max(top, BlockPos.getY(packed));
        }
        return top;
    }

    /** Whether this is the empty chunk of an unloaded place: never, every chunk is at hand in the stand-in. */
    public boolean isEmpty() { return false; }

    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos at) { return getBlockState(at).getFluidState(); }

    public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    public java.util.Set<BlockPos> getBlockEntitiesPos() { return new java.util.HashSet<>(blockEntities.keySet()); }

    private long inhabitedTime;

    /** Ticks players have spent in this chunk. */
    public long getInhabitedTime() { return inhabitedTime; }

    public void setInhabitedTime(long ticks) { this.inhabitedTime = ticks; }

    private boolean unsaved;

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    public boolean isUnsaved() { return unsaved; }
}
