package net.lordedex.atmos.air;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerPlayer;

/**
 * Registered per-player multipliers: {@link #of} scales the dose climb,
 * {@link #recoveryOf} scales recovery. Each is the plain product of its
 * registered factors.
 */
public final class ExposureFactors {

    /**
     * Copy-on-write lets registration run while another thread iterates. Each loop sees a
     * snapshot.
     */
    private static final List<ToDoubleFunction<ServerPlayer>> FACTORS = new CopyOnWriteArrayList<>();
    private static final List<ToDoubleFunction<ServerPlayer>> RECOVERY = new CopyOnWriteArrayList<>();

    private ExposureFactors() {}

    /** Registers a multiplier on the dose climb. */
    public static void register(ToDoubleFunction<ServerPlayer> factor) {
        FACTORS.add(factor);
    }

    /** Registers a multiplier on recovery. */
    public static void registerRecovery(ToDoubleFunction<ServerPlayer> factor) {
        RECOVERY.add(factor);
    }

    /** Climb side: 1 when nothing is registered. */
    public static double of(ServerPlayer player) {
        return productOf(FACTORS, player);
    }

    /** Recovery side: 1 when nothing is registered. */
    public static double recoveryOf(ServerPlayer player) {
        return productOf(RECOVERY, player);
    }

    private static double productOf(List<ToDoubleFunction<ServerPlayer>> factors, ServerPlayer player) {
        // Factors are evaluated in registration order before any multiplying.
        List<Double> values = new ArrayList<>(factors.size());
        for (ToDoubleFunction<ServerPlayer> factor : factors) values.add(factor.applyAsDouble(player));
        return product(values);
    }

    /** The product of the values; 1 for none. */
    static double product(Iterable<Double> values) {
        double product = 1.0;
        // A single 0 factor zeroes the whole product, for example 1.5 × 0 = 0.
        for (double value : values) product *= value;
        return product;
    }
}
