// Stand-in for Minecraft's Items: the vanilla items the mods name, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the items listed here are registered, while the game's Items registers every vanilla item.
 */
public final class Items {
    private Items() {}

    /**
     * AIR is a plain Item here, where the game uses AirItem.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    /**
     * STONE, and below DIRT, CHEST and PLAYER_HEAD, are plain Items with no block to place, unlike
     * the game's block items.
     */
    public static final Item STONE = register("stone", new Item(new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));

    public static final Item CHEST = register("chest", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(5, 6.0f, false))));
    /**
     * ARROW is a plain Item here, unlike the game's ArrowItem.
     */
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.LAVA, new Item.Properties().stacksTo(1)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().durability(64)));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }

    /** Loads this class, registering its items. */
    public static void bootstrap() {}
    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));
    /**
     * SHEARS and NAME_TAG are plain Items here, unlike the game's ShearsItem and NameTagItem.
     */
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().durability(238)));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item GOLDEN_SWORD = register("golden_sword", new SwordItem(new Item.Properties().durability(32).attributes(SwordItem.createAttributes(3))));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(new Item.Properties().durability(250).attributes(SwordItem.createAttributes(5))));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(new Item.Properties().durability(250).attributes(SwordItem.createAttributes(8))));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(new Item.Properties().durability(240)
            .attributes(ArmorItem.createAttributes("chestplate", net.minecraft.world.entity.EquipmentSlotGroup.CHEST, 6, 0))));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(3, 1.8f, false))));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item COD = register("cod", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(2, 0.4f, false))));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(2, 0.4f, false))));
}
