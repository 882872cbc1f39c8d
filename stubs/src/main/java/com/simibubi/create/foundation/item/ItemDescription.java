// Stand-in for Create's ItemDescription: the item's summary lines from the lang file (KEY.tooltip.summary), added to its tooltip.
package com.simibubi.create.foundation.item;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ItemDescription {
    private ItemDescription() {}

    /** Adds the summary line when the lang file has one for the item. */
    public static class Modifier implements TooltipModifier {
        private final Item item;
        private final FontHelper.Palette palette;

        public Modifier(Item item, FontHelper.Palette palette) {
            this.item = item;
            this.palette = palette;
        }

        @Override public void modify(ItemTooltipEvent context) {
            String key = item.getDescriptionId() + ".tooltip.summary";
            // Palette is ignored here; Create colours the summary with it.
            if (Language.getInstance().has(key)) context.getToolTip().add(Component.translatable(key));
        }
    }
}
