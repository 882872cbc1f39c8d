package net.lordedex.arms.art;

import java.util.Map;

/**
 * The numbers of the arts: whether they are on, the timing of the hold (a stale hold, the charge, the tolerance
 * between client and server), each art's costs, the recovery slow, the lunge, how long a guard stays down, a body
 * stays open or staggered, and how hard art blows land and recovery blows are taken.
 */
public record ArtTuning(boolean enabled, long staleMillis, long chargeMillis, long toleranceMillis,
        Map<Art, Costs> costs, double recoverySlow, double lungeBlocks, int disarmTicks, int openTicks,
        int staggerTicks, double damageScale, double recoveryDamageTaken) {

    /** What one art costs: its cooldown in ticks, its stamina (food exhaustion) and its recovery in ticks. */
    public record Costs(int cooldownTicks, float stamina, int recoveryTicks) {
    }

    /**
     * An art missing from costs throws NullPointerException here. ArtConfig.tuning() puts every
     * art in.
     */
    public int cooldownOf(Art art) {
        return costs.get(art).cooldownTicks();
    }

    public float staminaOf(Art art) {
        return costs.get(art).stamina();
    }

    public int recoveryOf(Art art) {
        return costs.get(art).recoveryTicks();
    }
}
