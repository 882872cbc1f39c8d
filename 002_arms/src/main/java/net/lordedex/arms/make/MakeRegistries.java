package net.lordedex.arms.make;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The workshop's registry entries: the make stamp, the two kits, and the workshop repair recipe.
 */
public final class MakeRegistries {

	/** Uses of a whetstone (CombatRules.Make whetstoneUses); fixed when items register, before any config is read. */
	public static final int WHETSTONE_USES = 64;
	/** Uses of an armourer's kit (CombatRules.Make kitUses). */
	public static final int KIT_USES = 48;

	/**
	 * These registers fill only after register() hooks them onto the mod bus.
	 */
	private static final DeferredRegister.DataComponents COMPONENTS =
		DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "polis_arms");
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("polis_arms");
	private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
		DeferredRegister.create(Registries.RECIPE_SERIALIZER, "polis_arms");

	/** The make stamp; saved with the stack, and sent to clients, whose tooltips scale by it too. */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Make>> MAKE = COMPONENTS.registerComponentType("make",
		builder -> builder.persistent(Make.CODEC).networkSynchronized(Make.STREAM_CODEC));

	/** Mends weapons. */
	public static final DeferredItem<RepairKitItem> WHETSTONE = ITEMS.register("whetstone",
		() -> new RepairKitItem(new Item.Properties().durability(WHETSTONE_USES), Gear.Kind.WEAPON));

	/** Mends armour, and guns. */
	public static final DeferredItem<RepairKitItem> ARMOURER_KIT = ITEMS.register("armourer_kit",
		() -> new RepairKitItem(new Item.Properties().durability(KIT_USES), Gear.Kind.ARMOUR));

	/** Piece and kit in the crafting grid. */
	public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<WorkshopRepairRecipe>> WORKSHOP_REPAIR =
		SERIALIZERS.register("workshop_repair", () -> new SimpleCraftingRecipeSerializer<>(WorkshopRepairRecipe::new));

	private MakeRegistries() {
	}

	/**
	 * Call once while the mod is constructed, before the registry events fire on this bus.
	 */
	public static void register(IEventBus modBus) {
		COMPONENTS.register(modBus);
		ITEMS.register(modBus);
		SERIALIZERS.register(modBus);
	}
}
