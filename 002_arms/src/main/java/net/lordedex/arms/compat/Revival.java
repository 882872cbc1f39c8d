package net.lordedex.arms.compat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Player;
import net.lordedex.arms.PolisArms;

/**
 * Reads knockouts from Hardcore Revival without depending on it.
 *
 * <p>The mod is not on the compile classpath, so its API is looked up by name, once, and asked one question: is
 * this player knocked out. When the lookup fails every player counts as standing.</p>
 */
public final class Revival {

    private static final String API = "net.blay09.mods.hardcorerevival.api.HardcoreRevivalAPI";

    /** Resolved lazily: null until first asked, false when the API is not there. */
    private static Boolean present;
    private static Method isKnockedOut;

    /** True while Hardcore Revival has the player down. */
    public static boolean down(Player player) {
        if (!available()) {
            return false;
        }
        try {
            // A static method, so the call has no receiver; its result is cast to Boolean.
            return (Boolean) isKnockedOut.invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException broken) {
            // A failed call counts as standing.
            return false;
        }
    }

    private static boolean available() {
        // The flag is read once here; only an unresolved flag goes into the synchronized lookup.
        Boolean known = present;
        return known != null ? known : find();
    }

    private static synchronized boolean find() {
        // Checked again inside the lock, so a caller that waited on it does not look the API up
        // twice.
        if (present == null) {
            try {
                isKnockedOut = Class.forName(API).getMethod("isKnockedOut", Player.class);
                present = true;
                PolisArms.LOGGER.info("polis_arms: Hardcore Revival found, a downed player counts as open.");
            } catch (Throwable missing) {
                present = false;
            }
        }
        return present;
    }

    private Revival() {
    }
}
