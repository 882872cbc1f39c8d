package net.lordedex.atmos.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Ash flakes falling around the player, as many as the front reading asks for. */
public final class AshFall {
    /** Flakes spawned per tick at a full front. */
    private static final int MOST_A_TICK = 12;
    /** Horizontal spread of the flakes around the eyes. */
    private static final double REACH = 10;
    private static final double ABOVE = 6;
    /** Downward speed of each flake. */
    private static final double FALL = -0.04;
    private static final double PERCENT = 100;

    private AshFall() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        int front = Readings.front();
        // Nothing falls without a positive front, a level and a player, or while the game is
        // paused.
        if (front <= 0 || mc.level == null || mc.player == null || mc.isPaused()) return;

        RandomSource random = mc.level.random;
        Vec3 eyes = mc.player.getEyePosition();
        // Scales the flake count by the front, capped at 100: a front of 50 gives 6 flakes, 1
        // still gives 1, and 250 gives the full 12.
        int flakes = (int) Math.ceil(MOST_A_TICK * Math.min(PERCENT, front) / PERCENT);
        for (int i = 0; i < flakes; i++) {
            double x = eyes.x + (random.nextDouble() * 2 - 1) * REACH;
            // Flakes start between 2 blocks below and 4 blocks above the eyes.
            double y = eyes.y + random.nextDouble() * ABOVE - 2;
            double z = eyes.z + (random.nextDouble() * 2 - 1) * REACH;
            mc.level.addParticle(random.nextBoolean() ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH,
                    x, y, z, 0, FALL, 0);
        }
    }
}
