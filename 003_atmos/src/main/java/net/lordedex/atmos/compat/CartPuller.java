package net.lordedex.atmos.compat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.lordedex.atmos.PolisAtmos;

/**
 * Who pulls a drawn cart of AstikorCarts, reached by reflection.
 */
public final class CartPuller {

    private static final String DRAWN = "com.jusipat.astikorcartsredux.entity.AbstractDrawnEntity";

    private static volatile Boolean present;
    private static Class<?> drawn;
    private static Method pulling;

    private CartPuller() {}

    /** What draws this cart; null for anything that is not a cart being drawn by something. */
    public static Entity of(Entity cart) {
        // available() runs first so drawn is set before isInstance. A null cart fails isInstance
        // and gives null.
        if (!available() || !drawn.isInstance(cart)) return null;
        try {
            return (Entity) pulling.invoke(cart);
        } catch (ReflectiveOperationException | RuntimeException thrown) {
            return null; // a failed read counts as nothing pulling
        }
    }

    private static boolean available() {
        Boolean found = present;
        return found != null ? found : findOnce();
    }

    private static synchronized boolean findOnce() {
        if (present != null) return present;
        try {
            // drawn stays set even if getPulling is missing, but present false keeps of() from
            // reaching it.
            drawn = Class.forName(DRAWN);
        } catch (ClassNotFoundException | LinkageError absent) {
            return present = false;
        }
        try {
            // Only a public method with no arguments is found here.
            pulling = drawn.getMethod("getPulling");
            present = true;
        } catch (ReflectiveOperationException | LinkageError moved) {
            PolisAtmos.LOGGER.warn("Polis: Atmosphere - AstikorCarts is loaded but its API has "
                    + "changed ({}); a cart's load does not slow what pulls it", moved.toString());
            present = false;
        }
        return present;
    }
}
