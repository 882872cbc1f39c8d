package net.lordedex.atmos.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.lordedex.api.ContaminationLoad;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.contamination.CarriedLoad;

/** The local player's contaminated load, recounted at most every {@link #EVERY} ticks. */
public final class ContaminationClient {

    private ContaminationClient() {}

    /** Minimum game ticks between recounts. */
    private static final long EVERY = 10;

    private static ContaminationLoad last = ContaminationLoad.NONE;
    /**
     * Starting at -EVERY makes the first call at game time 0 recount: 0 - (-10) = 10, which meets
     * EVERY.
     */
    private static long countedAt = -EVERY;

    public static ContaminationLoad current() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player, NONE is returned and the cache is left as it is.
        if (player == null) return ContaminationLoad.NONE;

        long now = player.level().getGameTime();
        // Recounted at most twice a second, or at once when game time goes backwards, as it can when another
        // world is opened.
        if (now - countedAt >= EVERY || now < countedAt) {
            CarriedLoad.Load load = CarriedLoad.of(player);
            // The pocket cap is read from config on each recount, so a change shows within 10
            // ticks.
            last = new ContaminationLoad(load.stacks(), AtmosConfig.contaminationPocketCap(), load.inUse());
            countedAt = now;
        }
        return last;
    }

    /** Drops the cached load. */
    public static void forget() {
        // Resetting countedAt as well forces a fresh count on the next call.
        last = ContaminationLoad.NONE;
        countedAt = -EVERY;
    }
}
