package net.lordedex.atmos.outpost;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The service counter: a stall that sells its priced stock and takes what outsiders leave. */
public final class ServiceCounterBlock extends StallBlock {

    public static final MapCodec<ServiceCounterBlock> CODEC = simpleCodec(ServiceCounterBlock::new);

    /**
     * The sizes are in pixels. The body stops 2 short of z = 0, and the top spans the whole block,
     * so the top overhangs the body by 2 on that side.
     */
    public ServiceCounterBlock(BlockBehaviour.Properties properties) {
        // The counter top on its front panel.
        super(properties, new double[][] {{0, 0, 2, 16, 13, 16}, {0, 13, 0, 16, 16, 16}});
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ServiceCounterBlockEntity(pos, state);
    }
}
