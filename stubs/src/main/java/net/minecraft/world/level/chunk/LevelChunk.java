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

    public BlockEntity getBlockEntity(BlockPos at) { return blockEntities.get(at); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /** The y of the top block of a column (local x, z) that is not air. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return level.getHeight(type, pos.getMinBlockX() + (x & 15), pos.getMinBlockZ() + (z & 15)) - 1;
    }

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
