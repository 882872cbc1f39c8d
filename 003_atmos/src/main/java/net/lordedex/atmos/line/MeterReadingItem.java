/*
 * Shows a reading sheet's tooltip from the MeterReadingData component on the stack. The lines are
 * the pipeline name, whole buckets, the x and z position, and either a prompt to bring the sheet
 * in or a refusal notice. A stack without the component gets no extra lines.
 */
package net.lordedex.atmos.line;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Paper carrying a pipeline meter reading.
 */
public final class MeterReadingItem extends Item {

    /**
     * Millibuckets per bucket, used to turn the stored amount into whole buckets.
     */
    private static final long BUCKET = 1_000L;

    public MeterReadingItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack,
                                TooltipContext context,
                                List<Component> lines,
                                TooltipFlag flag) {
        MeterReadingData data = stack.get(LineRegistry.METER_READING.get());
        if (data == null) {
            return;
        }
        lines.add(Component.translatable("polis_atmos.meter.reading_of", data.pipeline())
                .withStyle(ChatFormatting.GRAY));
        // Integer division truncates, so 2,999 mb shows as 2 buckets and anything under 1,000 mb
        // shows as 0.
        lines.add(Component.translatable("polis_atmos.meter.reading_count",
                        data.millibuckets() / BUCKET)
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable("polis_atmos.meter.reading_at", data.x(), data.z())
                .withStyle(ChatFormatting.DARK_GRAY));
        // The refused flag chooses both the message key and its colour, red when refused and gray
        // otherwise.
        lines.add(Component.translatable(data.refused()
                        ? "polis_atmos.meter.reading_refused"
                        : "polis_atmos.meter.reading_bring")
                .withStyle(data.refused() ? ChatFormatting.RED : ChatFormatting.GRAY));
    }
}
