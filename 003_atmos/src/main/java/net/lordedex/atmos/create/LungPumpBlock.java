package net.lordedex.atmos.create;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * The lung pump: a kinetic block driven from below that a player can also work by hand
 * ({@link LungPumpBlockEntity#worked}).
 */
public final class LungPumpBlock extends KineticBlock implements IBE<LungPumpBlockEntity> {

    public LungPumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The pump turns only about the vertical axis.
        return Direction.Axis.Y;
    }

    /** only the underside takes a shaft. */
    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // Only the bottom face connects, so a shaft above or beside the pump never drives it.
        return face == Direction.DOWN;
    }

    @Override
    public Class<LungPumpBlockEntity> getBlockEntityClass() {
        return LungPumpBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends LungPumpBlockEntity> getBlockEntityType() {
        return CreateCompat.LUNG_PUMP_BE.get();
    }

    /** only a real player on the server works the pump; a fake player does nothing. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
            BlockPos pos, Player player, BlockHitResult hit) {
        // The client side and fake players fall through without working the pump.
        if (!level.isClientSide && player instanceof ServerPlayer worker
                && !(player instanceof FakePlayer)
                && level.getBlockEntity(pos) instanceof LungPumpBlockEntity pump) {
            // The game time is passed along with the player's id for LungPumpBlockEntity#worked to
            // use.
            pump.worked(worker.getUUID(), level.getGameTime());
        }
        // The click counts as handled on both sides even when the pump was not worked.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** the pump occludes nothing, so light passes it. */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape lets light through and keeps neighbouring faces drawn.
        return Shapes.empty();
    }
}
