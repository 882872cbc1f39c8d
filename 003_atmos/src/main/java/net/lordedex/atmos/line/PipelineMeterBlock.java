/*
 * Defines a block-entity block set along one axis. At placement it checks the six neighbours for a
 * line, counting a block whose registry path contains "pipe" or one that exposes a fluid handler
 * on the face turned towards it. It then lines up with the axis LineAxis derives from those sides,
 * or with the clicked face's axis when none is found. Using paper passes the stack to the meter
 * entity's takeReading. A custom-named name tag binds the meter to a pipeline once the PolisApi
 * records confirm the name. An empty hand shows the entity's status. Only the server ticks the
 * entity.
 */
package net.lordedex.atmos.line;

import com.mojang.serialization.MapCodec;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.lordedex.api.PipelineReading;
import net.lordedex.api.PolisApi;

/**
 * The pipeline meter: a register set into a line, open along its axis. Paper takes a reading, a
 * named name tag names its pipeline, and an empty hand reads its status.
 */
public final class PipelineMeterBlock extends BaseEntityBlock {
    public static final MapCodec<PipelineMeterBlock> CODEC = simpleCodec(PipelineMeterBlock::new);
    /**
     * Vanilla's X, Y or Z axis property, shared so other code can read the meter's orientation.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    public PipelineMeterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Y, vertical, is the default until getStateForPlacement chooses an axis.
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Y));
    }

    /** The meter's tank opens to the two faces along its axis. */
    public static boolean opensTo(BlockState state, Direction face) {
        // A null face, or a state without AXIS such as another block's state, gives false. For
        // example, with AXIS X only EAST and WEST are open.
        return face != null && state.hasProperty(AXIS) && face.getAxis() == state.getValue(AXIS);
    }

    /** The sides where a line joins: a neighbour that holds fluid towards it, or a pipe. */
    public static Set<Direction> lineSides(Level level, BlockPos pos) {
        // EnumSet keeps the sides in Direction order, and the set stays empty when nothing around
        // counts as a line.
        Set<Direction> sides = EnumSet.noneOf(Direction.class);
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            BlockState there = level.getBlockState(next);
            // Neighbouring meters are never counted as a line side.
            if (there.getBlock() instanceof PipelineMeterBlock) continue;
            // Matches a block from any namespace whose id path contains "pipe", such as
            // "fluid_pipe" or "pipeline".
            boolean pipe = BuiltInRegistries.BLOCK.getKey(there.getBlock()).getPath().contains("pipe");
            // The capability is asked of the neighbour's face that points back here. For side
            // NORTH, that is the northern block's SOUTH face.
            if (pipe || level.getCapability(Capabilities.FluidHandler.BLOCK, next, side.getOpposite()) != null) {
                sides.add(side);
            }
        }
        return sides;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity takes its type from its own constructor, so it needs no factory here.
        return new PipelineMeterBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The entity ticks only on the server, and only when the entity's type is
        // PIPELINE_METER_BE.
        return level.isClientSide ? null : createTickerHelper(type, LineRegistry.PIPELINE_METER_BE.get(), PipelineMeterBlockEntity::serverTick);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // AXIS must be declared for the constructor's default and for placement to set it.
        builder.add(AXIS);
    }

    /** Along the line it is set into, else along the face it was put against. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // When LineAxis gives null, the axis of the clicked face is used instead. For example,
        // clicking the top of a block with no line around it gives Y.
        Direction.Axis along = LineAxis.of(lineSides(context.getLevel(), context.getClickedPos()));
        return defaultBlockState().setValue(AXIS, along != null ? along : context.getClickedFace().getAxis());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // A name tag counts only if it carries a custom name. A plain tag falls through like any
        // other item.
        boolean paper = held.is(Items.PAPER);
        boolean tag = held.is(Items.NAME_TAG) && held.has(DataComponents.CUSTOM_NAME);
        // Any other item passes to the default interaction, which in vanilla leads on to
        // useWithoutItem and so shows the status.
        if (!paper && !tag) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // On the client, the player is not a ServerPlayer, so it returns SUCCESS to swing the arm.
        // A missing block entity on the server ends the same way.
        if (!(player instanceof ServerPlayer reader) || !(level.getBlockEntity(pos) instanceof PipelineMeterBlockEntity meter)) {
            return ItemInteractionResult.SUCCESS;
        }
        if (paper) {
            // The held stack itself goes to the meter, and whatever takeReading does with it
            // happens there.
            meter.takeReading(reader, held);
            return ItemInteractionResult.CONSUME;
        }
        // The tag's display text passes through PipelineReading.name first. An empty result is
        // refused without asking the records.
        String name = PipelineReading.name(held.getHoverName().getString());
        if (name.isEmpty() || !PolisApi.records().pipelineOpen(name, reader.getUUID())) {
            // The refusal names the rejected pipeline in red on the action bar, because true
            // selects the overlay.
            reader.displayClientMessage(Component.translatable("polis_atmos.meter.name_refused", name)
                    .withStyle(ChatFormatting.RED), true);
            return ItemInteractionResult.CONSUME;
        }
        // The meter is bound first, so the status shown next already reflects the new name.
        meter.bind(name, reader);
        reader.displayClientMessage(meter.status(), true);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof PipelineMeterBlockEntity meter) {
            // Any player gets the status here, because this path needs no ServerPlayer.
            player.displayClientMessage(meter.status(), true);
        }
        return InteractionResult.CONSUME;
    }
}
