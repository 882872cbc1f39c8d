// Stand-in for Create's KineticStats: the stress line of a kinetic block's item tooltip (none for a block without an impact).
package com.simibubi.create.foundation.item;

import com.simibubi.create.api.stress.BlockStressValues;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public class KineticStats implements TooltipModifier {
    private final BlockItem item;

    private KineticStats(BlockItem item) {
        this.item = item;
    }

    /** The stats of a block item whose block puts stress on a network, else null. */
    public static KineticStats create(Item item) {
        return item instanceof BlockItem block && BlockStressValues.IMPACTS.get(block.getBlock()) != null ? new KineticStats(block) : null;
    }

    @Override public void modify(ItemTooltipEvent context) {
        // Only a literal impact line here; Create also lists capacity.
        context.getToolTip().add(Component.literal("Stress impact: " + BlockStressValues.getImpact(item.getBlock()) + "x RPM"));
    }
}
