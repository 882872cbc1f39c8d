// Stand-in for Minecraft's BuiltInRegistries: the game's static registries, filled with the vanilla entries the mods name.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = add(new Registry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air")));
    public static final Registry<Item> ITEM = add(new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air")));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new Registry<>(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("pig")));
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = add(new Registry<>(Registries.MENU));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new Registry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = byKey(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = byKey(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = byKey(Registries.FLUID);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = byKey(Registries.BLOCK_ENTITY_TYPE);

    static {
        // Each vanilla id gets a plain Block with default properties here, and each item id an
        // Item, or a BlockItem when a block shares the id, so blocks and items the game gives
        // their own classes and settings are plain here.
        BLOCK.vanilla(id -> new Block(Block.Properties.of()));
        ITEM.vanilla(id -> BLOCK.keySet().contains(id) ? new net.minecraft.world.item.BlockItem(BLOCK.get(id), new Item.Properties())
                : new Item(new Item.Properties()));
        ENTITY_TYPE.vanilla(id -> new EntityType<>());
        net.minecraft.world.level.block.Blocks.bootstrap();
        net.minecraft.world.item.Items.bootstrap();
        net.minecraft.core.component.DataComponents.bootstrap();
        net.minecraft.world.level.block.entity.BlockEntityType.bootstrap();
        EntityType.bootstrap();
        net.minecraft.world.item.crafting.RecipeSerializer.bootstrap();
    }

    private static <T> Registry<T> add(Registry<T> registry) {
        ALL.put(registry.key(), registry);
        return registry;
    }

    /** The registry under a key; a registry a mod adds is made when first asked for. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        // Unlike the game, any key is answered: one with no registry yet gets a new empty
        // registry, and later calls get that same one.
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry((ResourceKey) k));
    }

    /** Every registry, in the order RegisterEvent is posted for them. */
    public static synchronized java.util.List<Registry<?>> all() { return new java.util.ArrayList<>(ALL.values()); }
}
