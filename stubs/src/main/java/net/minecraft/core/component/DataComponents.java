// Stand-in for Minecraft's DataComponents: the vanilla item data kinds the mods name.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ResolvableProfile;

public final class DataComponents {
    private DataComponents() {}

    /**
     * This kind is not registered and has no codec here, and neither do attribute_modifiers, food
     * and fire_resistant; the game registers and saves all four.
     */
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", ResolvableProfile.CODEC);

    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", com.mojang.serialization.Codec.intRange(1, Integer.MAX_VALUE));
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = new DataComponentType<>("minecraft:attribute_modifiers");
    public static final DataComponentType<net.minecraft.network.chat.Component> ITEM_NAME = register("item_name", net.minecraft.network.chat.ComponentSerialization.CODEC);
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = register("custom_data", net.minecraft.world.item.component.CustomData.CODEC);
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = register("container", net.minecraft.world.item.component.ItemContainerContents.CODEC);
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = new DataComponentType<>("minecraft:food");
    public static final DataComponentType<net.minecraft.util.Unit> FIRE_RESISTANT = new DataComponentType<>("minecraft:fire_resistant");

    /** Loads this class, registering the kinds the game saves. */
    public static void bootstrap() {}

    /** A kind the game saves with the stack, under its id, through its codec. */
    private static <T> DataComponentType<T> register(String name, com.mojang.serialization.Codec<T> codec) {
        // Only a save codec is set, so streamCodec() is null for these kinds here, while the game
        // also syncs them over the network.
        return net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.register(
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), DataComponentType.<T>builder().persistent(codec).build());
    }
}
