/*
 * Turns the site report component on a stack into tooltip lines: who wrote it, the room's layer,
 * size and filter rate, whether its faces are rated, an optional frozen line, and a closing
 * prompt. The per-hour figure is the stored hundredths turned back into a decimal by the record.
 */
package net.lordedex.atmos.record;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.lordedex.atmos.registry.AtmosComponents;

/**
 * The site report as an item. Its tooltip lists the report's contents as
 * translatable lines.
 */
public final class SiteReportItem extends Item {

    public SiteReportItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
            TooltipFlag flag) {
        // A bare report item with no site component returns before adding anything, so its tooltip
        // keeps only the default lines.
        SiteReportData data = stack.get(AtmosComponents.SITE.get());
        if (data == null) return;

        lines.add(Component.translatable("polis_atmos.site_report.by", data.writer())
                .withStyle(ChatFormatting.GRAY));
        // The layer picks a translation key by suffix, so layer 2 looks up polis.ui.dark_band_2;
        // the rate is formatted with Locale.ROOT to two places, so 125 hundredths shows as 1.25 in
        // every client locale.
        lines.add(Component.translatable("polis_atmos.site_report.room",
                Component.translatable("polis.ui.dark_band_" + data.layer()),
                data.cells(),
                String.format(Locale.ROOT, "%.2f", data.filtersPerHour()))
                .withStyle(ChatFormatting.DARK_GRAY));
        // Zero unrated faces chooses the rated line and any other count chooses the unrated one;
        // the count is passed to both keys as their argument.
        lines.add(Component.translatable(data.unratedFaces() == 0
                        ? "polis_atmos.site_report.rated"
                        : "polis_atmos.site_report.unrated", data.unratedFaces())
                .withStyle(ChatFormatting.DARK_GRAY));
        // The frozen line is added only for frozen rooms, so unfrozen reports have one line fewer.
        if (data.frozen()) {
            lines.add(Component.translatable("polis_atmos.site_report.frozen")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        lines.add(Component.translatable("polis_atmos.site_report.bring")
                .withStyle(ChatFormatting.GRAY));
    }
}
