// Stand-in for Minecraft's DataComponents: the vanilla item data kinds the mods name.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ResolvableProfile;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    public static final DataComponentType<ResolvableProfile> PROFILE = new DataComponentType<>("minecraft:profile");

    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("minecraft:max_damage");
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = new DataComponentType<>("minecraft:attribute_modifiers");
    public static final DataComponentType<net.minecraft.network.chat.Component> ITEM_NAME = new DataComponentType<>("minecraft:item_name");
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = new DataComponentType<>("minecraft:container");
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = new DataComponentType<>("minecraft:food");
    public static final DataComponentType<net.minecraft.util.Unit> FIRE_RESISTANT = new DataComponentType<>("minecraft:fire_resistant");
}
