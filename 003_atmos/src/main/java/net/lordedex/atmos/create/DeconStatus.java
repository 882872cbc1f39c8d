/*
 * Turns a chamber status into a translated status line and a text colour. The screen passes in the
 * synced numbers, draws the line, and colours it with colour().
 */
package net.lordedex.atmos.create;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.registry.AtmosItems;

/**
 * Turns the chamber's status and synced numbers into the status line and its colour.
 */
public final class DeconStatus {

    private DeconStatus() {
    }

    public static Component line(DeconChamberBlockEntity.Status status, int progress, int target,
                                 int layer, int filterTier, int items, int waterNeeded) {
        // Each status uses only the numbers it needs. RUNNING shows the layer name, item count and
        // seconds left, and SLOW shows the configured minimum speed. NO_WATER shows the water
        // needed and NO_FILTER the name of the required filter, while default covers IDLE and any
        // other status.
        MutableComponent component = switch (status) {
            case RUNNING -> Component.translatable("polis_atmos.decon.status.running",
                layerName(layer), items, DeconChamberBlockEntity.secondsLeft(progress, target));
            case SLOW -> Component.translatable("polis_atmos.decon.status.slow",
                AtmosConfig.deconMinSpeed());
            case OPEN_AIR -> Component.translatable("polis_atmos.decon.status.open_air");
            case NO_WATER -> Component.translatable("polis_atmos.decon.status.no_water", waterNeeded);
            case NO_FILTER -> Component.translatable("polis_atmos.decon.status.no_filter", filterName(filterTier));
            case FULL -> Component.translatable("polis_atmos.decon.status.full");
            default -> Component.translatable("polis_atmos.decon.status.idle");
        };
        return component;
    }

    /** Green while running, grey when idle, red for every problem. */
    public static ChatFormatting colour(DeconChamberBlockEntity.Status status) {
        return switch (status) {
            case RUNNING -> ChatFormatting.DARK_GREEN;
            case IDLE -> ChatFormatting.DARK_GRAY;
            default -> ChatFormatting.DARK_RED;
        };
    }

    public static Component layerName(int layer) {
        // Negative layers are clamped to 0, so layer -1 reads as dark_band_0.
        return Component.translatable("polis.ui.dark_band_" + Math.max(0, layer));
    }

    public static Component filterName(int tier) {
        // Clamps the tier into the filter list. With three filters, tier -1 shows the first filter
        // and tier 5 the third.
        int index = Math.max(0, Math.min(AtmosItems.FILTERS.size() - 1, tier));
        return AtmosItems.FILTERS.get(index).get().getDescription();
    }
}
