package net.lordedex.arms.make;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Writes a repair's outcome onto a piece and says what came of it.
 */
public final class Repairs {

	private Repairs() {
	}

	/** The piece takes the outcome: its stamp the new base, its max damage and its damage the new ones. */
	public static void apply(ItemStack stack, Make make, RepairRule.Outcome outcome) {
		// Grade and seed are carried over, so the piece keeps the same grade and band draw; only
		// the base durability changes.
		stack.set(MakeRegistries.MAKE.get(), new Make(make.grade(), make.seed(), outcome.baseMax()));
		// Max damage is written before damage, so the damage value is set against the new maximum.
		stack.set(DataComponents.MAX_DAMAGE, outcome.maxDamage());
		stack.setDamageValue(outcome.damage());
	}

	/** The line a repair leaves on the action bar: the piece, and its durability now. */
	public static Component said(ItemStack stack, RepairRule.Outcome outcome) {
		// For example, max 32 and damage 5 read as 27 of 32.
		return Component.translatable("polis_arms.make.mended", stack.getHoverName(),
			outcome.maxDamage() - outcome.damage(), outcome.maxDamage());
	}
}
