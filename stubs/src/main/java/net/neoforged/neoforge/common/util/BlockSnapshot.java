// Stand-in for NeoForge's BlockSnapshot: a block as it was at a position before a change.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    /** The block now at the position, kept as it is. */
    public static BlockSnapshot create(LevelAccessor level, BlockPos pos) {
        // Keeps no block entity data, unlike NeoForge's snapshot.
        return new BlockSnapshot(level, pos, level.getBlockState(pos));
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }
}
