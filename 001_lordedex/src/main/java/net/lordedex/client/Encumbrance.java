package net.lordedex.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.PolisMod;

/** Reads Encumbered so a heavy pack shows as a sign on the HUD.
 *
 *  <p>Encumbered is not linked: its classes are reached by name, so a player without it pays nothing. */
public final class Encumbrance {

    private Encumbrance() {}

    /**
     * These classes are looked up by name in find(). If any lookup fails, Encumbered is treated as
     * absent.
     */
    private static final String OVERLAY      = "com.khofonyx.encumbered.client.WeightOverlay";
    private static final String TOOLTIPS     = "com.khofonyx.encumbered.client.ToolTipHandler";
    private static final String CONFIG       = "com.khofonyx.encumbered.ServerConfig";
    private static final String DATA_MAPS    = "com.khofonyx.encumbered.datamaps.EncumberedDataMaps";

    public static final int GRAMS_A_UNIT = 50;

    private static final double WHOLE           = 1.0;
    private static final double TWO_PLACES_BELOW = 10.0;

    /** The share of the first step from which the load is shown at all. */
    private static final double SHOWN_FROM      = 0.5;

    private static final int    HIDDEN          = -1;
    private static final int    PERCENT         = 100;
    private static final int    PERCENT_CAP     = 999;

    /** How far below a step the load must fall before the sign drops a level, so it does not flicker at the
     *  edge of a step. */
    private static final double FALLS_AT        = 0.95;

    /**
     * Null until find() has run. It is read without a lock in available() and written under the
     * lock in find().
     */
    private static volatile Boolean present;

    private static Method syncedWeight;
    private static Field  firstStep;
    private static Field  secondStep;
    private static Method configGet;

    /** Encumbered's per-item weight lookup. */
    private static Method weightOf;

    /**
     * The level shown last, fed back into read() to hold a level. HIDDEN means there is no hold.
     */
    private static int shown = HIDDEN;

    public record Reading(int percent, int level, String key) {}

    /** The sign for one weight, given the level shown last; null below the first shown level or when the
     *  first step is not set. */
    public static Reading read(double grams, double threshold1, double threshold2, int level) {
        // A first step of zero or less counts as unset.
        if (threshold1 <= 0.0) return null;

        int band = levelOf(grams, threshold1, threshold2, level);
        if (band == HIDDEN) return null;

        // Band 0 is measured against the first step; bands 1 and 2 against the second. With steps
        // 1000 and 2000, 1500 g is band 1 at 75%, and 2500 g is band 2 at 125%.
        double toward = band >= 1 ? threshold2 : threshold1;
        // The figure never exceeds 999, and a second step of zero or less shows 999.
        int percent = toward <= 0.0
                ? PERCENT_CAP
                : (int) Math.min(PERCENT_CAP, Math.floor(PERCENT * grams / toward));

        return switch (band) {
            case 2  -> new Reading(percent, band, "polis.band.load_over");
            case 1  -> new Reading(percent, band, "polis.band.load_heavy");
            default -> new Reading(percent, band, "polis.band.load");
        };
    }

    /**
     * The rungs are checked from the top. A band at or below the level shown last holds down to
     * 95% of its rung. With a first step of 1000, 960 g stays at level 1 if level 1 was shown, but
     * is level 0 coming up from 0. A standing level of HIDDEN gives no hold.
     */
    private static int levelOf(double grams, double threshold1, double threshold2, int standingAt) {
        double[] rungs = { threshold1 * SHOWN_FROM, threshold1, threshold2 };
        for (int band = rungs.length - 1; band >= 0; band--) {
            double rung = rungs[band];
            if (grams >= (band <= standingAt ? rung * FALLS_AT : rung)) return band;
        }
        return HIDDEN;
    }

    /** The Encumbered classes that draw the load; empty when it is not installed. */
    public static List<Class<?>> drawers() {
        // A copy, so callers cannot change the list.
        return available() ? List.copyOf(DRAWERS) : List.of();
    }

    /** The weight line for an item stack's tooltip.
     *
     *  @return null when the stack is empty, Encumbered is not installed, or the weight cannot be read */
    public static Component tooltip(ItemStack stack) {
        if (stack.isEmpty() || !available()) return null;

        double each;
        try {
            Holder<Item> item = BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem());
            // Any failure here, from the lookup or the cast, leaves the tooltip without a weight
            // line.
            each = ((Number) weightOf.invoke(null, item)).doubleValue();
        } catch (Throwable missing) {
            return null;
        }

        Component line = stack.getCount() > 1
                ? Component.translatable("polis.tooltip.weight_stack", figure(each), figure(each * stack.getCount()))
                : Component.translatable("polis.tooltip.weight", figure(each));

        return line.copy().withStyle(ChatFormatting.GRAY);
    }

    /** A weight as shown: whole numbers without decimals, otherwise two places below ten and one above, with
     *  trailing zeros trimmed. */
    static String figure(double grams) {
        // Whole weights lose their decimals: 3.0 shows as "3". Otherwise 2.5 shows as "2.5", 12.34
        // as "12.3", and 9.999 rounds to "10.00", which trims to "10".
        if (grams % WHOLE == 0.0) return String.valueOf((long) grams);

        String written = String.format(Locale.ROOT,
                grams < TWO_PLACES_BELOW ? "%.2f" : "%.1f", grams);
        // Trim trailing zeros and a bare decimal point.
        return written.contains(".")
                ? written.replaceAll("0+$", "").replaceAll("\\.$", "")
                : written;
    }


    /** The current load as Encumbered last reported it, or null when it is not installed, below the shown
     *  range, or cannot be read. */
    public static Reading now() {
        if (!available()) return null;
        try {
            float grams = (float) syncedWeight.invoke(null);
            Reading reading = read(grams, step(firstStep), step(secondStep), shown);
            // Remembered so the next reading holds this level.
            shown = reading == null ? HIDDEN : reading.level();
            return reading;
        } catch (Throwable broken) {
            // A failed read drops the hold, so the next reading starts without it.
            shown = HIDDEN;
            return null;
        }
    }

    /** Encumbered's two thresholds, or null when they are unknown or the first is not set. */
    public static double[] steps() {
        if (!available()) return null;
        try {
            double first = step(firstStep);
            double second = step(secondStep);
            return first > 0.0 ? new double[] { first, second } : null;
        } catch (Throwable broken) {
            return null;
        }
    }

    /** The share of the first step, in percent, from which the load is shown. */
    public static int shownFromPercent() {
        // With SHOWN_FROM at 0.5 this is 50.
        return (int) Math.round(PERCENT * SHOWN_FROM);
    }

    /** One weight, formatted for display. */
    public static String figureOf(double grams) {
        return figure(grams);
    }


    /**
     * Filled only by find() once every lookup succeeds. A failure partway clears it again.
     */
    private static final List<Class<?>> DRAWERS = new ArrayList<>();

    private static double step(Field field) throws ReflectiveOperationException {
        return ((Number) configGet.invoke(field.get(null))).doubleValue();
    }

    private static boolean available() {
        Boolean known = present;
        return known != null ? known : find();
    }

    private static synchronized boolean find() {
        // Checked again under the lock, so only the first caller does the lookups.
        if (present != null) return present;
        try {
            Class<?> overlay = Class.forName(OVERLAY);
            Class<?> config = Class.forName(CONFIG);

            syncedWeight = overlay.getMethod("getSyncedWeight");
            firstStep = config.getField("THRESHOLD_1");
            secondStep = config.getField("THRESHOLD_2");

            // The threshold fields are config values whose current value is read through get().
            configGet = firstStep.getType().getMethod("get");

            weightOf = Class.forName(DATA_MAPS).getMethod("getWeight", Holder.class);

            DRAWERS.add(overlay);
            DRAWERS.add(Class.forName(TOOLTIPS));

            present = true;
            PolisMod.LOGGER.info("Polis: Encumbered found, its load is drawn as a sign.");
        } catch (Throwable notInstalled) {
            // Not installed: the common case, left silent.
            DRAWERS.clear();
            // An absence is kept, so the classes are never looked up again this session.
            present = false;
        }
        return present;
    }
}
