package net.lordedex.arms.make;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The make stamped on a piece: rolled once, then read for its grade, its multiplier and its durability.
 */
public final class Stamps {

	/** Salt of the draw that places a piece within its grade's band ("BAND"). */
	private static final long BAND = 1111576132L;

	private Stamps() {
	}

	/** The piece's stamp, or null when it carries none. */
	public static Make makeOf(ItemStack stack) {
		return stack.get(MakeRegistries.MAKE.get());
	}

	/**
	 * Stamps a weapon or armour piece that has none: its grade rolled on the shares of its process, a seed for its
	 * fixed draws, and its durability set from the item's own; a found piece also comes worn, to between
	 * {@code foundLow} and {@code foundHigh} percent. The maker is whoever's hands the piece came through (none for
	 * a find); the roll does not depend on who. Returns the stamp, or null for a piece that takes none.
	 */
	public static Make stamp(ItemStack stack, Process process, Player maker, RandomSource random) {
		Make stamped = makeOf(stack);
		// An existing stamp comes back untouched, so a piece is rolled only once however often
		// this runs.
		if (stamped != null) {
			return stamped;
		}
		Gear.Kind kind = Gear.of(stack);
		// Only weapons and armour take a stamp.
		if (kind != Gear.Kind.WEAPON && kind != Gear.Kind.ARMOUR) {
			return null;
		}
		MakeTuning.Grading g = MakeConfig.tuning().grading();
		// Found and crafted pieces roll on separate grade shares.
		Grade grade = GradeRule.roll(process == Process.FOUND ? g.found() : g.crafted(), random.nextDouble());
		// The base is at least 1, so the graded durability never starts from zero.
		Make make = new Make(grade, random.nextLong(), Math.max(1, Gear.original(stack)));
		stack.set(MakeRegistries.MAKE.get(), make);
		// Refreshed first, so the wear below works from the graded max damage.
		refresh(stack);
		if (process == Process.FOUND) {
			int max = stack.getMaxDamage();
			// Both ends are inclusive: with 35 and 85 the kept share is any whole percent from 35
			// to 85.
			int kept = g.foundLow() + random.nextInt(g.foundHigh() - g.foundLow() + 1);
			// Max 250 with 40 kept gives damage 150, leaving 100. The cap at max - 1 keeps at
			// least one point.
			stack.setDamageValue(Math.min(max - 1, max - max * kept / 100));
		}
		return make;
	}

	/** What the piece's grade multiplies its damage or armour by; 1 for an unstamped piece. */
	public static double multiplier(ItemStack stack) {
		Make make = makeOf(stack);
		if (make == null) {
			return 1.0;
		}
		// The band draw comes only from the seed and a fixed salt, so a piece's multiplier is the
		// same on every read.
		return GradeRule.multiplier(make.grade(), MakeConfig.tuning().grading().bands(), GradeRule.uniform(make.seed(), BAND));
	}

	/** Sets the stamped piece's max damage from its base and grade as the config now has it, its damage kept under. */
	public static void refresh(ItemStack stack) {
		Make make = makeOf(stack);
		if (make == null) {
			return;
		}
		int max = GradeRule.durability(make.baseMax(), make.grade(), MakeConfig.tuning().grading().masterDurability());
		// Written only on a change, so an unchanged piece is left as it is.
		if (stack.getMaxDamage() != max) {
			stack.set(DataComponents.MAX_DAMAGE, max);
		}
		// A smaller max, such as after a config change, would otherwise leave the damage at or
		// past the max. The piece is kept at one point.
		if (stack.getDamageValue() >= max) {
			stack.setDamageValue(max - 1);
		}
	}
}
