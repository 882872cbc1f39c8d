// Stand-in for Create's EncasedShaftBlock: a shaft in a casing, along an axis.
package com.simibubi.create.content.decoration.encasing;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Plain Block here, unlike Create's, which is kinetic.
 */
public class EncasedShaftBlock extends Block {
    public EncasedShaftBlock(Properties properties) {
        super(properties);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.AXIS);
    }
}
