/*
 * Routes backtank queries to Backtanks only when the create mod is loaded; otherwise it reports no
 * tank breathing and zero seconds left, and spends nothing.
 */
package net.lordedex.atmos.air;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.lordedex.atmos.create.Backtanks;

/**
 * Backtanks is only touched when Create is loaded.
 */
public final class Tanks {

    /**
     * Read once at class load; each method checks it before calling Backtanks.
     */
    private static final boolean CREATE = ModList.get().isLoaded("create");

    private Tanks() {
    }

    public static boolean breathing(ServerPlayer player) {
        return CREATE && Backtanks.breathing(player);
    }

    public static void spendOneSecond(ServerPlayer player) {
        if (CREATE) {
            Backtanks.spendOneSecond(player);
        }
    }

    public static int secondsLeft(ServerPlayer player) {
        return CREATE ? Backtanks.secondsLeft(player) : 0;
    }
}
