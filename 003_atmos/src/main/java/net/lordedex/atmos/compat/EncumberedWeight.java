package net.lordedex.atmos.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.lordedex.atmos.PolisAtmos;

/**
 * Encumbered's own weight math, borrowed rather than reimplemented: its inventory weight for a
 * stack, its whole-player weight, and its config thresholds. Reached by reflection.
 */
public final class EncumberedWeight {

    /** null is not yet looked for; findOnce settles it, and after that it never changes. */
    private static volatile Boolean present;

    /**
     * These are set only in findOnce, before present becomes true.
     */
    private static Method inventory;
    private static Method person;
    private static Field firstStep;
    private static Field secondStep;

    private EncumberedWeight() {}

    /** Whether Encumbered's formulas are reachable. */
    public static boolean available() {
        Boolean found = present;
        return found != null ? found : findOnce();
    }

    /** Encumbered's inventory weight for a stack; 0 when empty, absent or moved. */
    public static double of(ItemStack stack) {
        if (stack.isEmpty() || !available()) return 0;
        try {
            // Taken as a Number so any numeric return type is accepted.
            return ((Number) inventory.invoke(null, stack)).doubleValue();
        } catch (ReflectiveOperationException | RuntimeException thrown) {
            return 0;
        }
    }

    /** A whole player as Encumbered weighs a whole player; 0 when absent or moved. */
    public static double of(Player player) {
        if (!available()) return 0;
        try {
            return ((Number) person.invoke(null, player)).doubleValue();
        } catch (ReflectiveOperationException | RuntimeException thrown) {
            return 0;
        }
    }

    /** The two thresholds of Encumbered's config; +inf when unavailable. */
    public static double firstStep() {
        return step(firstStep);
    }

    /**
     * The second threshold, read the same way as the first; +inf when unavailable.
     */
    public static double secondStep() {
        return step(secondStep);
    }

    private static double step(Field threshold) {
        // Any finite weight compares below +inf, so an unread threshold is never crossed.
        if (!available()) return Double.POSITIVE_INFINITY;
        try {
            // Each field holds a static config value. A failure reading it falls to the catch
            // below.
            Object value = ((ModConfigSpec.ConfigValue<?>) threshold.get(null)).get();
            // A value that is not a number also counts as never reached.
            return value instanceof Number absolute ? absolute.doubleValue() : Double.POSITIVE_INFINITY;
        } catch (ReflectiveOperationException | RuntimeException thrown) {
            return Double.POSITIVE_INFINITY; // a threshold that cannot be read is never reached
        }
    }

    private static synchronized boolean findOnce() {
        // This is checked again under the lock, so the lookup runs once.
        if (present != null) return present;
        Class<?> handler;
        try {
            handler = Class.forName("com.khofonyx.encumbered.common.events.PlayerWeightHandler");
        } catch (ClassNotFoundException | LinkageError absent) {
            return present = false;
        }
        try {
            inventory = handler.getMethod("calculateInventory", ItemStack.class);
            person = handler.getMethod("calculateWeight", Player.class);
            Class<?> config = Class.forName("com.khofonyx.encumbered.ServerConfig");
            firstStep = config.getField("THRESHOLD_1");
            secondStep = config.getField("THRESHOLD_2");
            present = true;
        } catch (ReflectiveOperationException | LinkageError moved) {
            PolisAtmos.LOGGER.warn("Polis: Atmosphere - Encumbered is loaded but its API has "
                    + "changed ({}); cargo on animals, boats and carts is not weighed", moved.toString());
            present = false;
        }
        return present;
    }
}
