package net.lordedex.arms.make;

import java.util.List;

/**
 * The rules of grades, with no Minecraft in them: fixed draws from a seed, the grade a roll gives, what a grade
 * multiplies, its durability, and what condition leaves of a blade.
 */
public final class GradeRule {

	private GradeRule() {
	}

	/**
	 * The damage factor of a blade at {@code condition} percent (-1: it does not wear): full from
	 * {@code bladeFullFrom} up, falling in a straight line to {@code bladeKeeps} percent at nought.
	 */
	public static double conditionFactor(int condition, MakeTuning.Condition c) {
		// A piece that does not wear (-1) and any condition at or above the threshold deal full
		// damage.
		if (condition < 0 || condition >= c.bladeFullFrom()) {
			return 1.0;
		}
		double keeps = c.bladeKeeps() / 100.0;
		// With bladeFullFrom 50 and bladeKeeps 60, condition 25 gives 0.6 + 0.4 * 25 / 50 = 0.8.
		return keeps + (1.0 - keeps) * condition / c.bladeFullFrom();
	}

	/** A fixed draw in [0, 1) for the seed and the salt (SplitMix64). */
	public static double uniform(long seed, long salt) {
		// The salt is mixed on its own first, so two salts on one seed give unrelated draws. The
		// top 53 bits times 2^-53 keep the draw in [0, 1).
		return (mix(seed ^ mix(salt)) >>> 11) * 0x1.0p-53;
	}

	/** The grade a draw in [0, 1) falls on, each grade taking its share of the whole. */
	public static Grade roll(List<Integer> shares, double draw) {
		Grade[] grades = Grade.values();
		long total = 0;
		for (int i = 0; i < grades.length; i++) {
			// Needs one share per grade; a negative share counts as zero.
			total += Math.max(0, shares.get(i));
		}
		if (total <= 0) {
			// With every share at zero, the roll is STANDARD.
			return Grade.STANDARD;
		}
		// With shares 15, 60, 22, 3 and draw 0.8, at is 80; subtracting gives 65, then 5, then
		// -17, so the roll is FINE.
		double at = draw * total;
		for (int i = 0; i < grades.length; i++) {
			at -= Math.max(0, shares.get(i));
			if (at < 0) {
				return grades[i];
			}
		}
		// Reached only when rounding leaves at at zero after the last grade.
		return grades[grades.length - 1];
	}

	/** What a grade multiplies damage or armour by: a point in its band, {@code draw} of the way up. */
	public static double multiplier(Grade grade, List<Integer> bands, double draw) {
		// Bands has one more edge than there are grades; grade i lies between edges i and i+1.
		// FINE at draw 0.5 on the defaults gives 1.10.
		int low = bands.get(grade.ordinal());
		int high = bands.get(grade.ordinal() + 1);
		return 1.0 + (low + (high - low) * draw) / 100.0;
	}

	/** A piece's durability from its base: a masterwork's is {@code masterDurability} percent more. */
	public static int durability(int baseMax, Grade grade, int masterDurability) {
		if (grade != Grade.MASTERWORK) {
			return baseMax;
		}
		// With base 200 and masterDurability 25, the result is 250; it never falls below 1.
		return Math.max(1, (int) Math.round(baseMax * (1.0 + masterDurability / 100.0)));
	}

	private static long mix(long z) {
		z += 0x9E3779B97F4A7C15L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}
}
