/*
 * Defines the scrubber block: a kinetic block that turns about the vertical axis on a shaft
 * through its underside and has a horizontal facing. Its state lives in a ScrubberBlockEntity,
 * reached through the IBE helpers. Right-clicks are routed by what is held: a fluid container goes
 * to the fuel inlet if fuelRefusal allows it, a filter of a fitting tier goes into the filter
 * slots, and an empty hand takes back spent or unusable filters. Placing it stores the placing
 * player and any custom name on the block entity. Comparators read the runway signal, and the
 * filters drop when the block is replaced.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.lordedex.atmos.air.FilterRule;
import net.lordedex.atmos.air.Masks;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.registry.AtmosTags;

/** The scrubber: a kinetic block driven from below that takes filters and, where it burns fuel, fluid fuel. */
public final class ScrubberBlock extends KineticBlock implements IBE<ScrubberBlockEntity> {
    /** The horizontal facing, set opposite to the placer's look. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ScrubberBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Facing starts at north until placement sets it.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The kinetic parent's properties are registered first, so states carry FACING alongside
        // them.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the placer, so a player looking north places it facing
        // south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes the rotation it applies to the current facing, and rotate above then
        // handles that rotation.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** Turns about the vertical axis. */
    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return Direction.Axis.Y;
    }

    /** The shaft comes in from below. */
    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // Only the bottom face connects to a shaft.
        return face == Direction.DOWN;
    }

    @Override
    public Class<ScrubberBlockEntity> getBlockEntityClass() {
        return ScrubberBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ScrubberBlockEntity> getBlockEntityType() {
        // The type comes from the holder registered in CreateCompat.
        return CreateCompat.SCRUBBER_BE.get();
    }

    /** Comparators read the scrubber's runway signal. */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Reads 0 when no scrubber block entity is at the position.
        return level.getBlockEntity(pos) instanceof ScrubberBlockEntity scrubber
                ? scrubber.runwaySignal() : 0;
    }

    /** The placing player becomes the keeper; a custom item name becomes the haven's name. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The keeper and name are set only on the server, and only when a player placed the block;
        // any other placer leaves both unset.
        if (level.isClientSide || !(placer instanceof Player player)) return;
        withBlockEntityDo(level, pos, scrubber -> {
            scrubber.setKeeper(player.getUUID());
            Component named = stack.get(DataComponents.CUSTOM_NAME);
            // The name's plain string is stored; an unnamed item leaves the haven name untouched.
            if (named != null) scrubber.setHavenName(named.getString());
        });
    }

    /** Fluid held in hand fills the fuel inlet; filters go into the filter slots. Anything
     *  else passes on to the default block interaction. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Any stack that holds fluid is handled as fuel here, before the filter check below.
        if (FluidUtil.getFluidContained(stack).isPresent()) {
            return onBlockEntityUseItemOn(level, pos, scrubber -> {
                // The refusal is checked on both sides so that both return the same result, but
                // only the server shows the message, in the action bar.
                String refusal = fuelRefusal(scrubber, stack);
                if (refusal != null) {
                    if (!level.isClientSide)
                        player.displayClientMessage(Component.translatable(refusal), true);
                    // A refused fluid ends the interaction rather than passing it to the default
                    // interaction.
                    return ItemInteractionResult.CONSUME;
                }
                // The client only predicts success; the fluid moves on the server.
                if (level.isClientSide) return ItemInteractionResult.SUCCESS;
                // If no fluid moves between the held item and the inlet, the click is still
                // consumed.
                return FluidUtil.interactWithFluidHandler(player, hand, scrubber.fuelInlet())
                        ? ItemInteractionResult.SUCCESS : ItemInteractionResult.CONSUME;
            });
        }
        // A negative tier means the stack is not a filter, so it falls through to the default
        // interaction.
        int tier = Masks.tierOf(stack);
        if (tier < 0) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        return onBlockEntityUseItemOn(level, pos, scrubber -> {
            // A filter of the wrong tier is refused, naming the filter this scrubber needs.
            if (!FilterRule.fitsScrubber(tier, scrubber.needTier())) {
                if (!level.isClientSide) {
                    // The needed filter is found by using needTier as an index into FILTERS.
                    Component need = AtmosItems.FILTERS.get(scrubber.needTier()).get().getDescription();
                    player.displayClientMessage(Component.translatable(
                            "polis_atmos.scrubber.wrong_tier", need), true);
                }
                return ItemInteractionResult.CONSUME;
            }
            // This simulated insert of a copy tests the fit without changing the held stack or the
            // slots.
            ItemStack remainder = ItemHandlerHelper.insertItem(scrubber.filters(), stack.copy(), true);
            // A remainder as large as the held stack means nothing fits.
            if (remainder.getCount() == stack.getCount()) return ItemInteractionResult.CONSUME_PARTIAL;
            if (level.isClientSide) return ItemInteractionResult.SUCCESS;
            // The real insert also uses a copy, and the held stack is then cut to the remainder.
            // For example, holding 3 filters with room for 1 leaves 2 in hand, while a creative
            // player keeps all 3.
            remainder = ItemHandlerHelper.insertItem(scrubber.filters(), stack.copy(), false);
            if (!player.getAbilities().instabuild) stack.setCount(remainder.getCount());
            return ItemInteractionResult.SUCCESS;
        });
    }

    /** Why the fuel inlet won't take {@code stack}, or null when it will. */
    private static String fuelRefusal(ScrubberBlockEntity scrubber, ItemStack stack) {
        // The checks run in order: this scrubber burns no fuel, the fluid is not tagged as
        // scrubber fuel, or a simulated fill takes nothing. Each result is a translation key.
        if (!scrubber.burnsFuel()) return "polis_atmos.scrubber.no_fuel_here";
        // A stack with no fluid becomes EMPTY, which then fails the tag check.
        FluidStack carried = FluidUtil.getFluidContained(stack).orElse(FluidStack.EMPTY);
        if (!carried.is(AtmosTags.SCRUBBER_FUEL)) return "polis_atmos.scrubber.not_fuel";
        if (scrubber.fuelInlet().fill(carried, IFluidHandler.FluidAction.SIMULATE) <= 0)
            return "polis_atmos.scrubber.tank_full";
        return null;
    }

    /** Without sneaking, an empty main hand takes back what the scrubber can no longer use;
     *  anything else in hand passes. Sneaking falls through to the default behaviour. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof ScrubberBlockEntity scrubber) {
            // Sneaking, or the absence of a scrubber block entity, falls through to the default
            // behaviour; an item in the main hand passes.
            if (!player.isShiftKeyDown())
                return player.getMainHandItem().isEmpty()
                        ? handBack(scrubber, level, player) : InteractionResult.PASS;
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    /** Hands the player spent filters and filters unusable at this scrubber's tier, if there are any. */
    private static InteractionResult handBack(ScrubberBlockEntity scrubber, Level level,
                                              Player player) {
        // There is something to hand back when any filter is spent or any slot holds a filter that
        // is unusable at needTier.
        boolean any = scrubber.spentCount() > 0;
        for (int slot = 0; slot < scrubber.filters().getSlots(); slot++) {
            any |= FilterRule.unusableInScrubber(
                    Masks.tierOf(scrubber.filters().getStackInSlot(slot)), scrubber.needTier());
        }
        // PASS is returned when there is nothing to hand back.
        if (!any) return InteractionResult.PASS;
        if (!level.isClientSide) {
            // Unusable filters go back first and spent ones second; the message appears only if at
            // least one was returned.
            int returned = scrubber.returnUnusable(player) + scrubber.returnSpent(player);
            if (returned > 0) player.displayClientMessage(
                    Component.translatable("polis_atmos.scrubber.handed_back"), true);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Drops the filters when the block is replaced by another. */
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos,
                         BlockState newState, boolean isMoving) {
        // A state change within the same block, such as a new facing, keeps the filters. Dropping
        // runs before super.onRemove, while the block entity can still be read.
        if (!state.is(newState.getBlock())) withBlockEntityDo(level, pos, ScrubberBlockEntity::dropFilters);
        super.onRemove(state, level, pos, newState, isMoving);
    }

    /** Occludes nothing, so neighbouring faces behind it still render. */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }
}
