package net.lordedex.atmos.air;

/**
 * Decides who spends a backtank's air, kept free of the game.
 */
public final class TankRule {

    private TankRule() {
    }

    /** We spend air only when Create does not. */
    public static boolean weSpend(boolean nowHeld, boolean hasAir, boolean createSpends) {
        // Air is spent here only while Create is not spending it, so one second never drains
        // twice.
        return nowHeld && hasAir && !createSpends;
    }

    /**
     * Whether Create drains the tank itself: in lava only with a fireproof helmet and tank,
     * otherwise whenever the player cannot breathe.
     */
    public static boolean createSpends(boolean inLava, boolean helmetFireproof,
                                       boolean tankFireproof, boolean canBreathe) {
        // In lava, whether the player can breathe does not matter.
        if (inLava) {
            return helmetFireproof && tankFireproof;
        }
        return !canBreathe;
    }
}
