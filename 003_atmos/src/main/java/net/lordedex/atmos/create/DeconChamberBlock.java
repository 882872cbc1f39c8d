/*
 * Places a horizontal-facing decontamination chamber that turns on the vertical axis and takes its
 * shaft only from below. A right click with an item routes it by what the item is, checked in a
 * fixed order. A fluid container goes to the chamber's water inlet, a filter (any stack with a
 * mask tier of 0 or more) goes to the filter slot, and a contaminated stack goes to the input. An
 * empty hand opens the chamber's menu on the server. Breaking or replacing the block spills the
 * block entity's contents.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.lordedex.atmos.air.Masks;
import net.lordedex.atmos.contamination.Contamination;

/** The decontamination chamber: a kinetic block driven by a shaft from below. */
public final class DeconChamberBlock extends KineticBlock implements IBE<DeconChamberBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public DeconChamberBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the placer's horizontal look direction, so the front faces the
        // player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that maps the current facing, so mirror and rotate
        // share the same facing logic.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return Direction.Axis.Y;
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // With the rotation axis fixed to Y, the bottom face is the only side that connects to a
        // shaft; shafts on any other side do not link.
        return face == Direction.DOWN;
    }

    @Override
    public Class<DeconChamberBlockEntity> getBlockEntityClass() {
        return DeconChamberBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends DeconChamberBlockEntity> getBlockEntityType() {
        return CreateCompat.DECON_CHAMBER_BE.get();
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Order decides routing: a stack that holds fluid always goes to the water tank, even if
        // it is also a filter or dirty, and a filter is checked before contamination.
        if (FluidUtil.getFluidContained(stack).isPresent()) {
            return onBlockEntityUseItemOn(level, pos, be -> {
                // The client reports success without touching the tank, and the server performs
                // the transfer. A failed transfer still returns CONSUME, so the click does not
                // fall through to default handling.
                if (level.isClientSide) {
                    return ItemInteractionResult.SUCCESS;
                }
                return FluidUtil.interactWithFluidHandler(player, hand, be.waterInlet())
                        ? ItemInteractionResult.SUCCESS
                        : ItemInteractionResult.CONSUME;
            });
        }
        if (Masks.tierOf(stack) >= 0) {
            return onBlockEntityUseItemOn(level, pos, be -> insert(be.filters(), stack, level, player));
        }
        if (Contamination.dirty(stack)) {
            return onBlockEntityUseItemOn(level, pos, be -> insert(be.input(), stack, level, player));
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /**
     * Simulates the insert on a copy first and returns CONSUME_PARTIAL when no item fits, that is,
     * when the remainder equals the held count. Otherwise the server inserts for real and shrinks
     * the held stack to the remainder, unless the player is in instant-build mode; for example,
     * holding 10 with room for 4 leaves 6 in hand.
     */
    private static ItemInteractionResult insert(ItemStackHandler slot, ItemStack stack,
            Level level, Player player) {
        ItemStack fits = ItemHandlerHelper.insertItem(slot, stack.copy(), true);
        if (fits.getCount() == stack.getCount()) {
            return ItemInteractionResult.CONSUME_PARTIAL;
        }
        // The client stops after the simulation, so the inventory only changes on the server.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        ItemStack left = ItemHandlerHelper.insertItem(slot, stack.copy(), false);
        if (!player.getAbilities().instabuild) {
            stack.setCount(left.getCount());
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof DeconChamberBlockEntity chamber) {
            if (!level.isClientSide) {
                player.openMenu(chamber);
            }
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server, matching the
            // menu opening only server-side.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Contents drop only when the block becomes a different block; a state change of the same
        // block, such as a new facing, keeps them.
        if (!state.is(next.getBlock())) {
            withBlockEntityDo(level, pos, be -> be.dropContents());
        }
        super.onRemove(state, level, pos, next, moved);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps neighbouring block faces from being culled against this
        // block.
        return Shapes.empty();
    }
}
