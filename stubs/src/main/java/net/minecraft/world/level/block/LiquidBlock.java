// Stand-in for Minecraft's LiquidBlock: water or lava as a block, whose space holds a fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private static final FluidState FULL = new FluidState();
    private final FluidState fluid;

    public LiquidBlock(Properties properties) {
        super(properties);
        this.fluid = FULL;
    }

    /** A block of this fluid's source (lava). */
    public LiquidBlock(net.minecraft.world.level.material.FlowingFluid fluid, Properties properties) {
        super(properties);
        this.fluid = FluidState.source(fluid);
    }

    @Override protected FluidState getFluidState(BlockState state) { return fluid; }
}
