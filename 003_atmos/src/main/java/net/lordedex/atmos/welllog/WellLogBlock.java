/*
 * Builds a facing block whose block entity is a WellLogBlockEntity, and routes placement and use
 * to that entity on the server side. The placing player is passed to placedBy; paper in hand asks
 * the entity for an extract, and an empty hand asks it for a status line shown in chat. The single
 * FACING property is chosen at placement and carried through rotation and mirroring by the shared
 * Facing helpers. Each route checks for a ServerPlayer and a matching block entity first, so the
 * entity's methods never run on the client.
 */
package net.lordedex.atmos.welllog;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.lordedex.atmos.block.Facing;

/**
 * The well's log: kept by the party of whoever sets it up, it hears what happens around its well.
 * Paper takes an extract of it; an empty hand reads how much is waiting.
 */
public final class WellLogBlock extends BaseEntityBlock {
	/**
	 * The codec rebuilds the block from its properties alone, which works because the block keeps
	 * no other constructor state.
	 */
	public static final MapCodec<WellLogBlock> CODEC = simpleCodec(WellLogBlock::new);

	public WellLogBlock(final BlockBehaviour.Properties properties) {
		super(properties);
		// North stands until getStateForPlacement picks the facing from the placing context.
		registerDefaultState(defaultBlockState().setValue(Facing.FACING, Direction.NORTH));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	/**
	 * MODEL is needed because BaseEntityBlock otherwise renders its blocks invisible.
	 */
	@Override
	protected RenderShape getRenderShape(final BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new WellLogBlockEntity(pos, state);
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(Facing.FACING);
	}

	@Override
	public BlockState getStateForPlacement(final BlockPlaceContext context) {
		return Facing.placed(defaultBlockState(), context);
	}

	@Override
	protected BlockState rotate(final BlockState state, final Rotation rotation) {
		return Facing.rotate(state, rotation);
	}

	@Override
	protected BlockState mirror(final BlockState state, final Mirror mirror) {
		return Facing.mirror(state, mirror);
	}

	@Override
	public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final LivingEntity placer,
			final ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Only the server records a placer, and only when it is a player; a null or non-player
		// placer fails the instanceof, so placedBy is not called.
		if (!level.isClientSide && placer instanceof ServerPlayer player
				&& level.getBlockEntity(pos) instanceof WellLogBlockEntity log) {
			log.placedBy(player);
		}
	}

	@Override
	protected ItemInteractionResult useItemOn(final ItemStack held, final BlockState state, final Level level,
			final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hit) {
		// Any item but paper passes on, so the game falls through to useWithoutItem and the status
		// read.
		if (!held.is(Items.PAPER)) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		// On the client, or when the block entity is absent, SUCCESS is returned without work; the
		// server does the extract and CONSUME ends the interaction there.
		if (player instanceof ServerPlayer reader && level.getBlockEntity(pos) instanceof WellLogBlockEntity log) {
			// The held stack itself is handed over, so any change to the paper is made inside
			// takeExtract.
			log.takeExtract(reader, held);
			return ItemInteractionResult.CONSUME;
		}
		return ItemInteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		// The client returns at once; the status is built only on the server.
		if (level.isClientSide) {
			return InteractionResult.SUCCESS;
		}
		if (player instanceof ServerPlayer reader && level.getBlockEntity(pos) instanceof WellLogBlockEntity log) {
			// false sends the status to chat, not to the line over the hotbar.
			reader.displayClientMessage(log.status(reader), false);
		}
		return InteractionResult.CONSUME;
	}
}
