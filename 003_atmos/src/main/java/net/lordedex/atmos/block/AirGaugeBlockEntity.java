package net.lordedex.atmos.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.seal.Volumes;

/**
 * Mirrors the air reserve at the gauge's position onto its comparator signal, refreshed once a second.
 * The neighbour update only fires when the signal actually moves.
 */
public final class AirGaugeBlockEntity extends BlockEntity {
    private static final int SECOND = 20;

    /**
     * Starts at -1, outside the 0-15 signal range, so the first check after loading always
     * notifies neighbours.
     */
    private int lastSignal = -1;

    public AirGaugeBlockEntity(BlockPos pos, BlockState state) {
        super(AtmosBlocks.AIR_GAUGE_BE.get(), pos, state);
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, AirGaugeBlockEntity gauge) {
        // Works only every 20th game tick and only on a server level, which Volumes.reserveAt
        // takes.
        if (level.getGameTime() % SECOND != 0L || !(level instanceof ServerLevel server)) return;
        int signal = GaugeSignal.of(Volumes.reserveAt(server, pos));
        // An unchanged signal sends no neighbour update, so comparators are only disturbed when
        // the value moves.
        if (signal == gauge.lastSignal) return;
        gauge.lastSignal = signal;
        level.updateNeighbourForOutputSignal(pos, state.getBlock());
    }
}
