package net.lordedex.atmos.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.lordedex.atmos.create.CreateClientCompat;
import net.lordedex.atmos.net.AtmosNet;
import net.lordedex.atmos.net.AtmosPayloads;
import net.lordedex.atmos.registry.AtmosBlocks;

/** Shows a leak path as white smoke.
 *
 *  <p>While an equipped player aims at an air gauge or a scrubber, the server is asked for the path once a second
 *  ({@link AtmosPayloads.LeakAsk}); a path received through {@link #show} is drawn for {@link #SHOW_TICKS} ticks. */
public final class LeakParticles {

    /** Client ticks per second. */
    private static final int SECOND = 20;

    /** How long a received path is drawn, in ticks. */
    private static final int SHOW_TICKS = SECOND * 2;
    /**
     * A wobble of up to 0.2 blocks either way around each cell's middle, since (nextDouble - 0.5)
     * * 0.4 falls in -0.2 to 0.2.
     */
    private static final double JITTER = 0.4;
    private static final double DRIFT = 0.08;
    private static final double MIDDLE = 0.5;

    /**
     * Cells are packed block positions, unpacked with BlockPos.of.
     */
    private static long[] path = new long[0];
    private static int left;
    private static int clock;

    private LeakParticles() {}

    public static void show(long origin, long[] cells) {
        path = cells;
        // Each new path restarts the full display time, and an empty path stops the smoke at once.
        left = cells.length == 0 ? 0 : SHOW_TICKS;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Leaving the world stops the smoke; the stored path is kept but not drawn.
            left = 0;
            return;
        }

        // The ask: once a second, while the player is equipped and aiming at a sensor.
        if (++clock % SECOND == 0 && asking(mc)) {
            // asking only returns true for a block hit, so this cast holds.
            AtmosPayloads.LeakAsk ask = new AtmosPayloads.LeakAsk(((BlockHitResult) mc.hitResult).getBlockPos());
            // The ask is only sent when the server has registered the channel, so a server without
            // it never receives an unknown packet.
            if (mc.getConnection() != null
                    && mc.getConnection().hasChannel(ask)) {
                PacketDistributor.sendToServer(ask);
            }
        }

        // The smoke.
        if (left <= 0) return;
        left--;

        ClientLevel level = mc.level;
        RandomSource random = level.random;
        // A path of n cells gives n - 1 puffs per tick, so a single-cell path draws nothing.
        for (int i = 0; i + 1 < path.length; i++) {
            // From the middle of each cell, with a little wobble, drifting toward the next cell.
            BlockPos a = BlockPos.of(path[i]);
            BlockPos b = BlockPos.of(path[i + 1]);
            double mx = a.getX() + MIDDLE + (random.nextDouble() - MIDDLE) * JITTER;
            double my = a.getY() + MIDDLE + (random.nextDouble() - MIDDLE) * JITTER;
            double mz = a.getZ() + MIDDLE + (random.nextDouble() - MIDDLE) * JITTER;
            // The drift is 0.08 per block of step, pushing each puff toward the next cell.
            level.addParticle(ParticleTypes.WHITE_SMOKE, mx, my, mz,
                    (b.getX() - a.getX()) * DRIFT,
                    (b.getY() - a.getY()) * DRIFT,
                    (b.getZ() - a.getZ()) * DRIFT);
        }
    }

    /** Aimed at an air gauge, or at a scrubber when Create is loaded, and equipped to ask.
     *
     *  <p>{@code CreateClientCompat} is only touched when Create is loaded. */
    private static boolean asking(Minecraft mc) {
        if (mc.hitResult == null || mc.hitResult.getType() != HitResult.Type.BLOCK) return false;
        BlockState state = mc.level.getBlockState(((BlockHitResult) mc.hitResult).getBlockPos());
        // Checked first so CreateClientCompat is only called when Create is loaded.
        boolean create = ModList.get().isLoaded("create");
        boolean looking = state.is(AtmosBlocks.AIR_GAUGE.get())
                || (create && CreateClientCompat.isScrubber(state));
        return looking && AtmosNet.equippedToAsk(mc.player);
    }
}
