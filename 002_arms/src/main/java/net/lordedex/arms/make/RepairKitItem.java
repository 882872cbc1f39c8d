/*
 * Implements a kit item that repairs gear in the field when it is right-clicked onto a piece in an
 * inventory slot. overrideStackedOnOther first checks the click, the piece's kind and the slot. It
 * then stamps an unstamped non-gun piece and refuses worn-out or undamaged pieces. Otherwise it
 * feeds a draw seeded from the piece's make into RepairRule.field and applies the outcome through
 * Repairs. Guns take mendGun instead, using the STANDARD grade and a fresh random draw. A
 * completed repair costs the kit one point of durability, plays a sound and shows a message on the
 * action bar.
 */
package net.lordedex.arms.make;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A repair kit or whetstone: right-clicked onto a damaged piece of the matching kind in an inventory
 * slot, it spends one use to repair the piece in the field. Guns take the armour kit.
 */
public final class RepairKitItem extends Item {

	/**
	 * The kind of gear this kit repairs. A gun also accepts a kit whose kind is ARMOUR.
	 */
	private final Gear.Kind mends;

	public RepairKitItem(Properties properties, Gear.Kind mends) {
		super(properties);
		this.mends = mends;
	}

	public Gear.Kind mends() {
		return mends;
	}

	@Override
	public boolean overrideStackedOnOther(ItemStack kit, Slot slot, ClickAction action, Player player) {
		// Any click other than a right-click returns false, so normal stacking handles it.
		if (action != ClickAction.SECONDARY) {
			return false;
		}
		ItemStack piece = slot.getItem();
		Gear.Kind kind = Gear.of(piece);
		// Returning false for non-gear or locked slots leaves the click to vanilla slot handling.
		if (kind == null || !slot.allowModification(player)) {
			return false;
		}
		// The client consumes the click but changes nothing. The server makes every change.
		if (player.level().isClientSide()) {
			return true;
		}
		// A gun matches only an ARMOUR kit, and every other kind needs an exact match. For
		// example, a WEAPON kit on a GUN sets the flag and shows the wrong-kit message.
		boolean gunForArmour = kind == Gear.Kind.GUN ? mends != Gear.Kind.ARMOUR : kind != mends;
		if (gunForArmour) {
			say(player, Component.translatable("polis_arms.make.wrong_kit"), ChatFormatting.GRAY);
			return true;
		}
		if (kind == Gear.Kind.GUN) {
			mendGun(kit, slot, piece, player);
			return true;
		}
		// Stamping first lets an unstamped piece be repaired. The null check below covers a stamp
		// that still leaves no make.
		if (Stamps.makeOf(piece) == null) {
			Stamps.stamp(piece, Process.CRAFTING, player, player.getRandom());
		}
		Make make = Stamps.makeOf(piece);
		if (make == null) {
			return true;
		}
		MakeTuning t = MakeConfig.tuning();
		if (RepairRule.wornOut(make.baseMax(), Gear.original(piece), t.repair())) {
			say(player, Component.translatable("polis_arms.make.worn_out"), ChatFormatting.RED);
			return true;
		}
		if (piece.getDamageValue() <= 0) {
			say(player, Component.translatable("polis_arms.make.undamaged"), ChatFormatting.GRAY);
			return true;
		}

		// The draw comes from the make's seed and baseMax. A piece whose make is unchanged
		// therefore gets the same draw on every field repair.
		double draw = GradeRule.uniform(make.seed(), 1179206988L + make.baseMax());
		RepairRule.Outcome outcome = RepairRule.field(make.baseMax(), piece.getMaxDamage(), piece.getDamageValue(), make.grade(), draw, t);
		Repairs.apply(piece, make, outcome);
		slot.setChanged();
		if (player instanceof ServerPlayer server && player.level() instanceof ServerLevel level) {
			// The kit loses one durability, and it is worn only when the player is a ServerPlayer
			// in a ServerLevel.
			kit.hurtAndBreak(1, level, server, broken -> { });
		}
		player.level().playSound(null, player.blockPosition(),
			mends == Gear.Kind.WEAPON ? SoundEvents.GRINDSTONE_USE : SoundEvents.SMITHING_TABLE_USE,
			SoundSource.PLAYERS, 0.6F, 1.1F);
		say(player, Repairs.said(piece, outcome), ChatFormatting.GREEN);
		return true;
	}

	private static void mendGun(ItemStack kit, Slot slot, ItemStack gun, Player player) {
		MakeTuning t = MakeConfig.tuning();
		int max = gun.getMaxDamage();
		if (RepairRule.wornOut(max, Gear.original(gun), t.repair())) {
			say(player, Component.translatable("polis_arms.make.worn_out"), ChatFormatting.RED);
			return;
		}
		if (gun.getDamageValue() <= 0) {
			say(player, Component.translatable("polis_arms.make.undamaged"), ChatFormatting.GRAY);
			return;
		}
		// The gun's current maximum serves as both its base maximum and its present maximum.
		RepairRule.Outcome outcome = RepairRule.field(max, max, gun.getDamageValue(), Grade.STANDARD, player.getRandom().nextDouble(), t);
		// The new maximum is written to the stack's MAX_DAMAGE component before the damage is set,
		// so the damage is judged against the new maximum.
		gun.set(DataComponents.MAX_DAMAGE, outcome.maxDamage());
		gun.setDamageValue(outcome.damage());
		slot.setChanged();
		if (player instanceof ServerPlayer server && player.level() instanceof ServerLevel level) {
			kit.hurtAndBreak(1, level, server, broken -> { });
		}
		player.level().playSound(null, player.blockPosition(), SoundEvents.SMITHING_TABLE_USE, SoundSource.PLAYERS, 0.6F, 1.1F);
		say(player, Repairs.said(gun, outcome), ChatFormatting.GREEN);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
		lines.add(Component.translatable(mends == Gear.Kind.WEAPON ? "polis_arms.make.whetstone_hint" : "polis_arms.make.kit_hint")
			.withStyle(ChatFormatting.GRAY));
	}

	private static void say(Player player, Component line, ChatFormatting colour) {
		// Passing true shows the message on the action bar instead of in chat.
		player.displayClientMessage(line.copy().withStyle(colour), true);
	}
}
