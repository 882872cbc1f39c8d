// Stand-in for Minecraft's ItemTags: the vanilla item tags the mods read.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> BEDS = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("beds"));
}
