// Stand-in for Create's AllItems: the Create items the mods name, registered under create:.
package com.simibubi.create;

import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.tterrag.registrate.util.entry.ItemEntry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllItems {
    private AllItems() {}

    public static final ItemEntry<GogglesItem> GOGGLES = new ItemEntry<>(BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath(Create.ID, "goggles"), new GogglesItem(new Item.Properties().stacksTo(1))));
}
