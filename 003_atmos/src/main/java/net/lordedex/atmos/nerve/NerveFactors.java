package net.lordedex.atmos.nerve;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerPlayer;

/**
 * Factors registered by other code that scale a player's nerve drain; they
 * multiply together.
 */
public final class NerveFactors {

    /**
     * Each register copies the list, so of can iterate while a registration happens without
     * locking.
     */
    private static final List<ToDoubleFunction<ServerPlayer>> FACTORS =
            new CopyOnWriteArrayList<>();

    private NerveFactors() {
    }

    public static void register(ToDoubleFunction<ServerPlayer> factor) {
        FACTORS.add(factor);
    }

    /** The product of all registered factors for this player. */
    public static double of(ServerPlayer player) {
        // With no factors the product is 1, which leaves the drain unchanged.
        double alive = 1;
        for (ToDoubleFunction<ServerPlayer> factor : FACTORS) {
            alive *= factor.applyAsDouble(player);
        }
        return alive;
    }
}
