package net.lordedex.arms.combat;

import net.minecraft.server.level.ServerPlayer;

/** Where an art meets the body: stamina, paid from the player's food as sprinting is. */
public final class ArmsHooks {

    /** At or below this food level a player is winded, as the game stops sprinting there. */
    private static final int WINDED_AT = 6;

    /**
     * Pays an art's stamina as food exhaustion; false (winded) when the player's food is too low to pay.
     * A player in creative pays nothing.
     */
    public static boolean spend(ServerPlayer player, float stamina) {
        // Creative skips both the winded check and the cost.
        if (player.getAbilities().instabuild) {
            return true;
        }
        // Checked before paying, so a player at 7 food still pays the full cost.
        if (player.getFoodData().getFoodLevel() <= WINDED_AT) {
            return false;
        }
        player.causeFoodExhaustion(stamina);
        return true;
    }

    private ArmsHooks() {
    }
}
