package net.lordedex.atmos.heart;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block that only a heart charge's explosion can break. Every other explosion is resisted; when a
 * charge does break it, the listener given to {@link #whenBroken} is told where.
 */
public class ValveBlock extends Block {

    /** Resistance against any explosion that is not a heart charge. */
    private static final float UNMOVED = 3_600_000.0F;

    /** What happens when a charge breaks a valve. A no-op until {@link #whenBroken} supplies it. */
    private static BiConsumer<ServerLevel, BlockPos> broken = (level, pos) -> { };

    public ValveBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Sets what happens when a charge breaks a valve. */
    public static void whenBroken(BiConsumer<ServerLevel, BlockPos> listener) {
        // Every valve shares this one listener, and each call replaces the previous one, so the
        // last call wins.
        broken = listener;
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // No resistance to a heart charge, all but unbreakable to anything else.
        return HeartChargeBlock.isCharge(explosion) ? 0.0F : UNMOVED;
    }

    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        // Only a heart charge breaks it; any other explosion leaves it standing.
        if (!HeartChargeBlock.isCharge(explosion)) {
            // Returning before the super call is what keeps the block in place against every other
            // explosion.
            return;
        }
        // The valve is broken first, so the listener runs after the block has been removed.
        super.onBlockExploded(state, level, pos, explosion);
        // The listener only ever receives a server level; a client-side explosion breaks the block
        // without telling it.
        if (level instanceof ServerLevel server) {
            broken.accept(server, pos);
        }
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape means neighbouring faces are not culled against the valve.
        return Shapes.empty();
    }
}
