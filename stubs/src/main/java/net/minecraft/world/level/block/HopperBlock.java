// Stand-in for Minecraft's HopperBlock: a hopper, facing where it pushes items.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Only facing here; Minecraft's hopper also has an enabled flag.
 */
public class HopperBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING_HOPPER;

    public HopperBlock(Properties properties) {
        super(properties);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
