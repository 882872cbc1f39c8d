package net.lordedex.atmos.outpost;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.lordedex.atmos.block.Facing;

/**
 * A stall: a facing block keeping a {@link StallBlockEntity}. The first player to use it claims it
 * for their party; using it opens its menu; breaking it drops its stock.
 */
public abstract class StallBlock extends BaseEntityBlock {

    /**
     * One shape per facing, built once in the constructor so getShape only looks it up.
     */
    private final Map<Direction, VoxelShape> shapes;

    /** {@code boxes} are drawn facing north, on the 0-16 grid. */
    protected StallBlock(BlockBehaviour.Properties properties, double[][] boxes) {
        super(properties);
        // The boxes are given facing north; this map must hold every value of Facing.FACING, or
        // getShape returns null.
        this.shapes = Facing.shapes(boxes);
        registerDefaultState(defaultBlockState().setValue(Facing.FACING, Direction.NORTH));
    }

    /** The stall here, claimed for the player when nobody has claimed it yet. */
    static StallBlockEntity claimedBy(Level level, BlockPos pos, ServerPlayer player) {
        // Null when no stall entity stands here, so callers must check before use.
        if (!(level.getBlockEntity(pos) instanceof StallBlockEntity stall)) return null;
        // A claimed stall is never taken over: later users only open it.
        if (!stall.claimed()) stall.claim(player);
        return stall;
    }

    /** A line over the hotbar. */
    static void say(ServerPlayer player, Component line, ChatFormatting tone) {
        // True sends the line to the action bar, not to chat. The copy leaves the caller's
        // component unstyled.
        player.displayClientMessage(line.copy().withStyle(tone), true);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default; MODEL draws the block's model.
        return RenderShape.MODEL;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(Facing.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return Facing.placed(defaultBlockState(), context);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return Facing.rotate(state, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return Facing.mirror(state, mirror);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(Facing.FACING));
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps neighbouring faces behind the stall's partial shape from
        // being culled.
        return Shapes.empty();
    }

    /** Claims the stall on first use and opens its menu. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server claims the stall and opens the menu.
        if (!(player instanceof ServerPlayer user)) return InteractionResult.SUCCESS;
        StallBlockEntity stall = claimedBy(level, pos, user);
        // With no stall entity the use is still consumed, but no menu opens.
        if (stall != null) user.openMenu(stall);
        return InteractionResult.CONSUME;
    }

    /** The stock falls out when the stall is really gone. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // A change to another state of this same block, such as a turn, keeps the stock; only a
        // different block drops it.
        if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof StallBlockEntity stall) {
            Containers.dropContents(level, pos, stall);
        }
        // Called after dropping because super removes the block entity, and its contents with it.
        super.onRemove(state, level, pos, next, moved);
    }
}
