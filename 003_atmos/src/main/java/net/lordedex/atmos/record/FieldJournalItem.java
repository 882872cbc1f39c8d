/*
 * An item whose tooltip is built from its journal component. A stack without that component shows
 * no extra lines. Otherwise it adds four: the dead player's name, band and depth, cause, and a
 * closing instruction line.
 */
package net.lordedex.atmos.record;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.lordedex.api.Records;
import net.lordedex.atmos.registry.AtmosComponents;

public final class FieldJournalItem extends Item {

    public FieldJournalItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        JournalData data = stack.get(AtmosComponents.JOURNAL.get());
        if (data == null) {
            return;
        }
        lines.add(Component.translatable("polis_atmos.journal.of", data.dead())
                .withStyle(ChatFormatting.GRAY));
        // The band key is built from the stored layer number. Depth is stored in hundreds of
        // blocks and formatted by Records.km.
        lines.add(Component.translatable("polis_atmos.journal.where",
                        Component.translatable("polis.ui.dark_band_" + data.layer()),
                        Records.km(data.depthHundreds()))
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable("polis_atmos.journal.cause",
                        Component.translatable(data.cause()))
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable("polis_atmos.journal.bring").withStyle(ChatFormatting.GRAY));
    }
}
