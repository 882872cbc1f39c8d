package net.lordedex.arms.make;

import java.util.List;

/**
 * The numbers of making and mending: how often inventories are scanned, how grades are rolled, how condition
 * tells on a blade, and what repairs restore and cost.
 */
public record MakeTuning(int scanTicks, Grading grading, Condition condition, Repair repair) {

	/**
	 * Grades (CombatRules.Make): the band edges in percent, one more than the grades; a masterwork's extra
	 * durability in percent; the shares of each grade for made and for found pieces; and the condition, in percent,
	 * found pieces come in between.
	 */
	public record Grading(List<Integer> bands, int masterDurability, List<Integer> crafted, List<Integer> found,
		int foundLow, int foundHigh) {
	}

	/** A blade keeps its full damage from {@code bladeFullFrom} percent condition up, falling to {@code bladeKeeps} percent at nought. */
	public record Condition(int bladeFullFrom, int bladeKeeps) {
	}

	/**
	 * Repairs (CombatRules.Make), in percent: what a field repair restores, the base durability a field or a
	 * workshop repair takes (drawn between low and high; a masterwork in the workshop loses only
	 * {@code masterworkLoss}), the share of the original durability under which a piece is worn out, and the kit uses
	 * a workshop repair spends.
	 */
	public record Repair(int fieldRestore, int fieldLossLow, int fieldLossHigh, int workshopLossLow,
		int workshopLossHigh, int masterworkLoss, int wornOutBelow, int workshopKitUses) {
	}
}
