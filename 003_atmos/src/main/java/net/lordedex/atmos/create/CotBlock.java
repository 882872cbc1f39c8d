/*
 * Defines a white bed variant that starts sleep directly when used. Two game-bus handlers keep cot
 * sleepers asleep when it is not possible now, and keep daytime sleep from moving the clock. Using
 * the cot resolves its head half and refuses if another player already sleeps there; otherwise it
 * calls startSleeping on the server player. CreateCompat.register adds both event handlers to the
 * NeoForge bus.
 */
package net.lordedex.atmos.create;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;

/**
 * A bed-shaped sleeping surface that can be used at any time of day. Using it
 * starts sleep directly instead of going through the vanilla bed checks.
 */
public final class CotBlock extends BedBlock {

    public CotBlock(BlockBehaviour.Properties properties) {
        super(DyeColor.WHITE, properties);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Overrides the bed's render shape so the block model is drawn. No block entity is created
        // below that could render it any other way.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Unlike a vanilla bed, the cot has no block entity, and CreateCompat registers no block
        // entity type for it.
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only consumes the click; the server decides whether sleep starts.
        if (level.isClientSide) return InteractionResult.CONSUME;
        // Both halves lead to the head. From the foot, the head is one step along FACING, so
        // taken() and startSleeping agree on one position.
        BlockPos head = state.getValue(PART) == BedPart.HEAD ? pos : pos.relative(state.getValue(FACING));
        BlockState at = level.getBlockState(head);
        // If the partner half is missing or is another block, the click is swallowed without
        // sleep.
        if (!at.is(this)) return InteractionResult.SUCCESS;
        // Non-server players, players already asleep and dead players get SUCCESS with no effect.
        if (!(player instanceof ServerPlayer patient) || patient.isSleeping() || !patient.isAlive()) {
            return InteractionResult.SUCCESS;
        }
        // Another sleeper on the same head keeps this player off, and the reason is shown on the
        // action bar.
        if (taken(level, head)) {
            player.displayClientMessage(Component.translatable("polis_atmos.cot.taken"), true);
            return InteractionResult.SUCCESS;
        }
        // Puts the player to sleep at head. taken() then sees this player through getSleepingPos.
        patient.startSleeping(head);
        return InteractionResult.SUCCESS;
    }

    /**
     * A player counts as occupying the cot only when they are inside the head block's box and
     * their sleeping position equals head.
     */
    private static boolean taken(Level level, BlockPos head) {
        return !level.getEntitiesOfClass(Player.class, new AABB(head),
                other -> other.getSleepingPos().filter(head::equals).isPresent()).isEmpty();
    }

    /** The cot occludes nothing, so light and neighbouring faces pass through it. */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    static boolean isCot(BlockGetter level, BlockPos pos) {
        // Matches any CotBlock state, head or foot.
        return level.getBlockState(pos).getBlock() instanceof CotBlock;
    }

    /** Keeps a sleeper on a cot asleep even when sleeping is not possible at this time. */
    public static void onContinueSleeping(CanContinueSleepingEvent event) {
        // Only the NOT_POSSIBLE_NOW problem is overridden; any other problem still ends sleep.
        if (event.getProblem() != Player.BedSleepingProblem.NOT_POSSIBLE_NOW) return;
        event.getEntity().getSleepingPos().ifPresent(pos -> {
            // The isLoaded check keeps the block lookup off unloaded positions. A sleeper whose
            // position is unloaded is not kept asleep by this handler.
            if (event.getEntity().level().isLoaded(pos) && isCot(event.getEntity().level(), pos)) {
                event.setContinueSleeping(true);
            }
        });
    }

    /** Sleeping through the day leaves the time of day where it is. */
    public static void onSleepFinished(SleepFinishedTimeEvent event) {
        // Passing the current day time as the result keeps the clock where it is. At night the
        // event is left untouched, so the usual jump to morning still happens.
        if (event.getLevel() instanceof ServerLevel level && level.isDay()) {
            event.setTimeAddition(level.getDayTime());
        }
    }
}
