package net.lordedex.arms.make;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * What a piece of gear is to the workshop: a weapon, armour or a gun.
 */
public final class Gear {

	/** The kinds of gear. */
	public enum Kind {
		WEAPON,
		ARMOUR,
		GUN
	}

	/** Melee weapons, by the arms' item tag (daggers, swords and heavy arms). */
	public static final TagKey<Item> WEAPONS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("polis_arms", "weapons"));

	/** The mod whose wearing items, other than armour, are guns. */
	private static final String GUNS = "scguns";

	private Gear() {
	}

	/** The kind of a wearing piece: armour, a weapon of the tag, or a gun; null for anything else. */
	public static Kind of(ItemStack stack) {
		// Only items that wear have a kind; an empty or unbreakable stack has none.
		if (stack.isEmpty() || !stack.isDamageableItem()) {
			return null;
		}
		// Armour is checked first, so armour from the gun mod or in the weapons tag stays armour.
		if (stack.getItem() instanceof ArmorItem) {
			return Kind.ARMOUR;
		}
		if (stack.is(WEAPONS)) {
			return Kind.WEAPON;
		}
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// Anything else that wears from the gun mod's namespace is a gun.
		return id != null && GUNS.equals(id.getNamespace()) ? Kind.GUN : null;
	}

	/** The item's own durability, before grades and repairs changed the stack's. */
	public static int original(ItemStack stack) {
		// A fresh stack carries only the item's defaults, so the stamp and repairs on this stack
		// do not count.
		return new ItemStack(stack.getItem()).getMaxDamage();
	}

	/** Whether the piece takes a grade (a weapon or armour), or already carries one. */
	public static boolean graded(ItemStack stack) {
		Kind kind = of(stack);
		// A stamped piece stays graded even when it is neither weapon nor armour.
		return kind == Kind.WEAPON || kind == Kind.ARMOUR || Stamps.makeOf(stack) != null;
	}
}
