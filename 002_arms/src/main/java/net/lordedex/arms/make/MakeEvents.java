/*
 * Game-event handlers that scale gear attributes by their stamps, stamp gear when it is crafted,
 * carried or spawned, and stop the anvil and grindstone from combining gear. onAttributes works
 * out a grade and hands it to scale. For a weapon, the grade is the stamp multiplier times a
 * condition factor. For armour, it is the stamp multiplier alone. scale rewrites the matching
 * additive modifiers. Crafted items, damageable items found in a player's inventory on a timed
 * scan, and equipment on freshly spawned mobs are stamped. Items that are already stamped during
 * the scan are refreshed instead.
 */
package net.lordedex.arms.make;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.GrindstoneEvent;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.lordedex.arms.combat.Cover;

/**
 * Polis Arms handlers that need a game event.
 */
public final class MakeEvents {

	/** Vanilla's id for a weapon's own attack damage modifier. */
	private static final ResourceLocation BASE_ATTACK = ResourceLocation.withDefaultNamespace("base_attack_damage");

	/**
	 * The weapon's base attack modifier adds to this value, so both are scaled together. With a
	 * modifier of 5 and a multiplier of 1.2, the new amount is (1 + 5) × 1.2 − 1 = 6.2. That makes
	 * the total 7.2, which is the old total of 6 scaled by 1.2.
	 */
	private static final double BARE_ATTACK = 1.0;

	private MakeEvents() {
	}

	/* ---------------- damage and armour scaling ---------------- */

	public static void onAttributes(ItemAttributeModifierEvent event) {
		ItemStack stack = event.getItemStack();
		if (!stack.isDamageableItem()) {
			return;
		}
		Gear.Kind kind = Gear.of(stack);
		if (kind == Gear.Kind.WEAPON) {
			// Weapons are scaled whether or not they carry a make. Only armour below needs a
			// stamp.
			double grade = Stamps.multiplier(stack) * GradeRule.conditionFactor(Cover.condition(stack), MakeConfig.tuning().condition());
			scale(event, Attributes.ATTACK_DAMAGE, grade, true);
		} else {
			// Non-weapon gear is scaled only when it is armour with a make. Every other kind is
			// left untouched.
			if (kind != Gear.Kind.ARMOUR || Stamps.makeOf(stack) == null) {
				return;
			}
			double grade = Stamps.multiplier(stack);
			scale(event, Attributes.ARMOR, grade, false);
			scale(event, Attributes.ARMOR_TOUGHNESS, grade, false);
		}
	}

	private static void scale(ItemAttributeModifierEvent event, Holder<Attribute> attribute, double multiplier, boolean attack) {
		// A multiplier of exactly 1 would change nothing, so the modifier list is not rebuilt.
		if (multiplier == 1.0D) {
			return;
		}
		// The loop walks a copy because replaceModifier changes the event's modifier list.
		List<ItemAttributeModifiers.Entry> existing = new ArrayList<>(event.getModifiers());
		for (ItemAttributeModifiers.Entry entry : existing) {
			AttributeModifier modifier = entry.modifier();
			// Only additive modifiers on the target attribute are scaled. Multiplying modifiers
			// keep their amounts.
			if (!entry.attribute().equals(attribute) || modifier.operation() != AttributeModifier.Operation.ADD_VALUE) {
				continue;
			}
			// The weapon's base modifier is scaled together with the bare-hand attack it adds to.
			double amount = attack && modifier.id().equals(BASE_ATTACK)
				? (BARE_ATTACK + modifier.amount()) * multiplier - BARE_ATTACK
				: modifier.amount() * multiplier;
			// The modifier keeps its id, operation and slot, so it replaces the old entry instead
			// of stacking beside it.
			event.replaceModifier(attribute, new AttributeModifier(modifier.id(), amount, modifier.operation()), entry.slot());
		}
	}

	/* ---------------- crafting, finds, and unstamped gear ---------------- */

	public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
		Player player = event.getEntity();
		// Stamping is random, so it runs on the server only.
		if (player.level().isClientSide()) {
			return;
		}
		Stamps.stamp(event.getCrafting(), Process.CRAFTING, player, player.getRandom());
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		// The inventory is scanned once every scanTicks ticks, which must be positive.
		if (player.level().isClientSide() || player.tickCount % MakeConfig.tuning().scanTicks() != 0) {
			return;
		}
		Inventory inventory = player.getInventory();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.isEmpty() || !stack.isDamageableItem()) {
				continue;
			}
			// A damageable item that arrived without a stamp receives a crafting stamp here.
			if (Stamps.makeOf(stack) == null) {
				Stamps.stamp(stack, Process.CRAFTING, player, player.getRandom());
			} else {
				Stamps.refresh(stack);
			}
		}
	}

	public static void onJoin(EntityJoinLevelEvent event) {
		// Reloaded mobs are skipped, so their gear is stamped once, when they first spawn.
		if (event.loadedFromDisk() || event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) {
			return;
		}
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			ItemStack stack = mob.getItemBySlot(slot);
			if (!stack.isEmpty() && stack.isDamageableItem()) {
				Stamps.stamp(stack, Process.FOUND, null, mob.getRandom());
			}
		}
	}

	/* ---------------- anvil and grindstone combining ---------------- */

	public static void onAnvil(AnvilUpdateEvent event) {
		// Putting an item in the right slot next to gear cancels the anvil result. Renaming with
		// an empty right slot still works.
		if (!event.getRight().isEmpty() && Gear.of(event.getLeft()) != null) {
			event.setCanceled(true);
		}
	}

	public static void onGrindstone(GrindstoneEvent.OnPlaceItem event) {
		ItemStack top = event.getTopItem();
		ItemStack bottom = event.getBottomItem();
		// The grindstone is blocked only when both slots are filled and at least one holds gear.
		if (!top.isEmpty() && !bottom.isEmpty() && (Gear.of(top) != null || Gear.of(bottom) != null)) {
			event.setCanceled(true);
		}
	}
}
