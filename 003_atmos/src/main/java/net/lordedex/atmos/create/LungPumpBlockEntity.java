package net.lordedex.atmos.create;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A lung pump that speeds the recovery of a player sleeping in a bed beside it, while the
 * pump turns (and is not overstressed) and was recently worked by someone other than the sleeper.
 */
public class LungPumpBlockEntity extends KineticBlockEntity {

    /** The player who last worked this pump - they earn no advantage from it themselves. */
    private UUID worker;

    /** Tick of that work; -1 until the pump has been worked at all. */
    private long workedAt = -1L;

    public LungPumpBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean addToGoggleTooltip(List<net.minecraft.network.chat.Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        // The factor is cast to int for the goggle line, so 4.0 reads as "4".
        GoggleLines.add(tooltip,
                Component.translatable("polis_atmos.goggles.pump.how", (int) PumpRule.FACTOR),
                ChatFormatting.GRAY);
        return true;
    }

    /** Records who worked this pump and at which tick. */
    void worked(UUID who, long now) {
        this.worker = who;
        this.workedAt = now;
    }

    /** Is the pump turning and not overstressed? */
    private boolean turning() {
        // Either direction counts as turning; only a speed of exactly zero, or overstress, stops
        // the pump.
        return getSpeed() != 0 && !isOverStressed();
    }

    /**
     * The recovery factor this pump gives {@code patient} at {@code now}. A patient who
     * worked the pump themselves gets nothing from it.
     */
    double factorFor(ServerPlayer patient, long now) {
        // Never worked leaves worker null and workedAt -1, so held() is false and the factor is 1.
        // With HOLD_TICKS 10, work at tick 100 still counts at tick 110 but not at 111.
        return PumpRule.factor(patient.isSleeping(), turning(), PumpRule.held(now, workedAt),
                patient.getUUID().equals(worker));
    }

    /**
     * How much quicker {@code player} recovers while sleeping: the best factor of any pump
     * beside either half of the bed. It is 1 for everyone awake, and with no worked pump in reach.
     */
    public static double recovery(ServerPlayer player) {
        Optional<BlockPos> sleeping = player.getSleepingPos();
        if (!player.isSleeping() || sleeping.isEmpty()) {
            return 1.0;
        }
        ServerLevel level = player.serverLevel();
        BlockPos pos = sleeping.get();
        BlockState state = level.getBlockState(pos);
        // On a bed the search covers both halves; on any other block it covers only the sleeping
        // position.
        List<BlockPos> halves = state.getBlock() instanceof BedBlock
                ? List.of(pos, pos.relative(BedBlock.getConnectedDirection(state)))
                : List.of(pos);
        // Starting at 1 means the result is never below 1, whatever the pumps return.
        double factor = 1.0;
        long now = level.getGameTime();
        for (BlockPos half : halves) {
            for (Direction side : Direction.values()) {
                BlockPos at = half.relative(side);
                // Only loaded positions are read, so a check never reaches into an unloaded chunk.
                if (level.isLoaded(at) && level.getBlockEntity(at) instanceof LungPumpBlockEntity pump) {
                    // Pumps never stack: the best one counts.
                    factor = Math.max(factor, pump.factorFor(player, now));
                }
            }
        }
        return factor;
    }
}
