package net.lordedex.arms.make;

/**
 * The rules of repair, with no Minecraft in them: when a piece is worn out, and what a field or a workshop
 * repair gives back and takes.
 */
public final class RepairRule {

	private RepairRule() {
	}

	/** After a repair: the new base durability, the new max damage and the new damage. */
	public record Outcome(int baseMax, int maxDamage, int damage) {
	}

	/** Worn out: repairs have worn the base under {@code wornOutBelow} percent of the original durability. */
	public static boolean wornOut(int baseMax, int original, MakeTuning.Repair r) {
		// Compared cross-multiplied in long, with no rounding. With original 250 and wornOutBelow
		// 40, a piece is worn out once baseMax is under 100; an original of 0 never wears out.
		return original > 0 && baseMax * 100L < (long) original * r.wornOutBelow();
	}

	/** A piece the workshop can take: damaged, and not worn out. */
	public static boolean repairable(int baseMax, int original, int damage, MakeTuning.Repair r) {
		// An undamaged piece is never taken, however worn.
		return damage > 0 && !wornOut(baseMax, original, r);
	}

	/**
	 * A field repair: the base loses between {@code fieldLossLow} and {@code fieldLossHigh} percent, {@code draw}
	 * of the way, and {@code fieldRestore} percent of the max comes back to what was left.
	 */
	public static Outcome field(int baseMax, int maxDamage, int damage, Grade grade, double draw, MakeTuning t) {
		MakeTuning.Repair r = t.repair();
		// The base wears first; max is then rebuilt from the new base, with a masterwork's bonus.
		int base = wear(baseMax, between(r.fieldLossLow(), r.fieldLossHigh(), draw));
		int max = GradeRule.durability(base, grade, t.grading().masterDurability());
		// What was left plus the restore share of the old max. With max 200, damage 150 and
		// restore 35, left is 50 + 70 = 120.
		long left = (long) maxDamage - damage + Math.round(maxDamage * r.fieldRestore() / 100.0);
		// left is capped at the new max. With base 200 and a 4% loss, max becomes 192 and the
		// damage 72.
		int newDamage = (int) Math.max(0, max - Math.min(max, left));
		// At least one damage remains, so a field repair never makes a piece whole.
		return new Outcome(base, max, Math.min(newDamage, max - 1));
	}

	/**
	 * A workshop repair: the piece comes back whole, its base losing between {@code workshopLossLow} and
	 * {@code workshopLossHigh} percent ({@code masterworkLoss} for a masterwork).
	 */
	public static Outcome workshop(int baseMax, Grade grade, double draw, MakeTuning t) {
		MakeTuning.Repair r = t.repair();
		// A masterwork ignores the draw and the workshop range.
		double loss = grade == Grade.MASTERWORK ? r.masterworkLoss() : between(r.workshopLossLow(), r.workshopLossHigh(), draw);
		int base = wear(baseMax, loss);
		return new Outcome(base, GradeRule.durability(base, grade, t.grading().masterDurability()), 0);
	}

	private static double between(int low, int high, double draw) {
		return low + (high - low) * draw;
	}

	/** The base after a loss of some percent: at least one point goes, so every repair wears the piece. */
	private static int wear(int base, double lossPercent) {
		long loss = Math.round(base * lossPercent / 100.0);
		// Whenever the loss is above zero, at least one point goes, and the base stays at 1 or
		// more. Base 20 at 2% rounds to 0, yet still becomes 19.
		return Math.max(1, base - (int) Math.max(lossPercent > 0 ? 1 : 0, loss));
	}
}
