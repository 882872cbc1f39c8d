// Stand-in for Minecraft's BlockBehaviour: what a block does when used, and what it holds; the base of Block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected BlockBehaviour(Properties properties) {
    }

    /** The fluid a state holds; none for a plain block. */
    protected FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }

    /** Using the block with an empty hand; a plain block does nothing. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** The properties a block is built with. */
    public static class Properties {
        public static Properties of() { return new Properties(); }
    }
}
