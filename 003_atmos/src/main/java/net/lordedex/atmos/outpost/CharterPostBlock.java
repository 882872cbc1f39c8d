/*
 * Ties a placed post to an outpost record kept by Outposts, which is fetched from the server each
 * time. On the server a player's placement creates the record, named after the item's custom name.
 * Using the post with an empty hand creates the record if it is still missing. Otherwise a
 * sneaking use toggles public/private and a plain use shows the status. Breaking or replacing the
 * post with another block drops the record. Each record change runs only on the server. The post's
 * outline follows the facing chosen at placement.
 */
package net.lordedex.atmos.outpost;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.lordedex.atmos.block.Facing;
import net.lordedex.atmos.record.Outposts;

/**
 * The charter post: registers an outpost where it is placed, reports its status
 * when used, and lets its owner switch it between public and private.
 */
public final class CharterPostBlock extends BaseEntityBlock {

    /**
     * Returned by codec(); it builds the block from its properties alone, so the constructor must
     * need nothing else.
     */
    public static final MapCodec<CharterPostBlock> CODEC = simpleCodec(CharterPostBlock::new);

    // The post itself and the sign on it, given for the north-facing state.
    private static final Map<Direction, VoxelShape> SHAPES = Facing.shapes(
        new double[]{ 6, 0, 6, 10, 16, 10 },
        new double[]{ 3, 9, 5, 13, 15, 6 });

    public CharterPostBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING can be set here because the superclass constructor has already run
        // createBlockStateDefinition; north matches the orientation SHAPES is given in.
        registerDefaultState(defaultBlockState().setValue(Facing.FACING, Direction.NORTH));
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
        return new CharterPostBlockEntity(pos, state);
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // Each facing maps to the north shapes turned by Facing.shapes, so any value of FACING
        // finds an entry.
        return SHAPES.get(state.getValue(Facing.FACING));
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // With an empty occlusion shape, neighbouring block faces are never culled against the
        // thin post.
        return Shapes.empty();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a server-side placement by a player creates the record here; a post placed any
        // other way gets its record on first use, below.
        if (level instanceof ServerLevel server && placer instanceof ServerPlayer player) {
            Component typed = stack.get(DataComponents.CUSTOM_NAME);
            // An unnamed item gives an empty name, the same name used when a record is made on
            // first use.
            String name = typed == null ? "" : typed.getString();
            Outposts.get(server.getServer()).placed(server, pos, player, name);
            // explain sends to chat, while say uses the action bar, so this notice stays in the
            // chat log.
            explain(player, Component.translatable("polis_atmos.outpost.placed"),
                ChatFormatting.GRAY);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client and non-server players get SUCCESS without side effects; every record change
        // happens on the server.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer ally)) {
            return InteractionResult.SUCCESS;
        }
        Outposts book = Outposts.get(server.getServer());
        // A post without a record gets one on its first use.
        if (!book.known(server, pos)) {
            // The user stands in for the placer, so whoever first uses an unrecorded post is the
            // one passed as the placing player.
            book.placed(server, pos, ally, "");
            explain(ally, Component.translatable("polis_atmos.outpost.placed"),
                ChatFormatting.GRAY);
            return InteractionResult.CONSUME;
        }
        // Sneaking toggles public/private; a null answer means the player may not.
        if (player.isShiftKeyDown()) {
            Boolean now = book.toggle(server.getServer(), server, pos, ally);
            // The result is a boxed Boolean and is checked for null before it is unboxed in the
            // ternary; true means the post is now public.
            if (now == null) {
                say(ally, Component.translatable("polis_atmos.outpost.not_yours"),
                    ChatFormatting.GRAY);
            } else {
                say(ally, Component.translatable(now
                        ? "polis_atmos.outpost.made_public"
                        : "polis_atmos.outpost.made_private"),
                    ChatFormatting.AQUA);
            }
            return InteractionResult.CONSUME;
        }
        // Otherwise show the outpost's current status.
        Outposts.Status status = book.status(server, pos);
        // A null status shows nothing, yet the use is still consumed.
        if (status != null) {
            say(ally, statusLine(status), ChatFormatting.GRAY);
        }
        return InteractionResult.CONSUME;
    }

    private static Component statusLine(Outposts.Status status) {
        Component word = Component.translatable(
            status.open() ? "polis_atmos.outpost.public" : "polis_atmos.outpost.private");
        // Matches the status reason string; any reason not listed, for example one for a working
        // outpost, shows the chartered line with the public/private word. A "maturing" status with
        // minutes 3 of 10 fills the key with 3, 10 and that word.
        return switch (status.why()) {
            case "small" -> Component.translatable("polis_atmos.outpost.status.small",
                status.minCells());
            case "elsewhere" -> Component.translatable("polis_atmos.outpost.status.elsewhere");
            case "taken" -> Component.translatable("polis_atmos.outpost.status.taken");
            case "cap" -> Component.translatable("polis_atmos.outpost.status.cap",
                status.perParty());
            case "no_room" -> Component.translatable("polis_atmos.outpost.status.no_room");
            case "maturing" -> Component.translatable("polis_atmos.outpost.status.maturing",
                status.minutes(), status.ofMinutes(), word);
            default -> Component.translatable("polis_atmos.outpost.status.chartered", word);
        };
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next,
                            boolean moved) {
        if (!state.is(next.getBlock()) && level instanceof ServerLevel server) {
            // The post is really gone, not just changing state: drop its record.
            Outposts.get(server.getServer()).removed(server.getServer(), server, pos);
        }
        // The record is dropped before the superclass handles removal, including when the post is
        // replaced by another block.
        super.onRemove(state, level, pos, next, moved);
    }

    private static void say(ServerPlayer player, Component line, ChatFormatting tone) {
        // Styles a copy so the caller's component is left unchanged; the true flag shows the line
        // on the action bar.
        player.displayClientMessage(line.copy().withStyle(tone), true);
    }

    private static void explain(ServerPlayer player, Component line, ChatFormatting tone) {
        // The false flag sends the line to chat, where it stays, unlike say.
        player.displayClientMessage(line.copy().withStyle(tone), false);
    }
}
