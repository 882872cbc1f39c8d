/*
 * Makes the waybill item show its contents in the tooltip: the term, the count and goods, the x
 * and z of the chest, and either a bring line or a red refused line. A stack without the waybill
 * component gets no extra lines.
 */
package net.lordedex.atmos.freight;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.lordedex.atmos.registry.AtmosComponents;

/**
 * The waybill item. Its contents live in the waybill component; the item only shows them.
 */
public final class WaybillItem extends Item {
    public WaybillItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        WaybillData data = stack.get(AtmosComponents.WAYBILL.get());
        // A waybill item lacking the component, such as a freshly created stack, shows only its
        // name.
        if (data == null) {
            return;
        }
        // An item id that does not parse is shown as its raw text rather than a translated name.
        ResourceLocation id = ResourceLocation.tryParse(data.itemId());
        Component goods = id == null
                ? Component.literal(data.itemId())
                : BuiltInRegistries.ITEM.get(id).getDescription();

        lines.add(Component.translatable("polis_atmos.waybill.for", data.termId()).withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("polis_atmos.waybill.goods", data.count(), goods).withStyle(ChatFormatting.DARK_GRAY));
        // Only x and z are shown; y is carried in the data but not displayed.
        lines.add(Component.translatable("polis_atmos.waybill.at", data.x(), data.z()).withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable(data.refused() ? "polis_atmos.waybill.refused" : "polis_atmos.waybill.bring")
                .withStyle(data.refused() ? ChatFormatting.RED : ChatFormatting.GRAY));
    }
}
