package net.lordedex.arms.make;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * The grades of a made piece, worst to best; the last is the best (CombatRules.Make grades).
 */
public enum Grade {
	/**
	 * The order indexes the band and share lists; the network sends the ordinal, while saves use
	 * the name.
	 */
	CRUDE,
	STANDARD,
	FINE,
	MASTERWORK;

	/** A grade saved by its name. */
	public static final Codec<Grade> CODEC = Codec.STRING.comapFlatMap(Grade::byName, Grade::name);

	private static DataResult<Grade> byName(String name) {
		for (Grade grade : values()) {
			// Names match exactly, so "fine" fails where "FINE" succeeds.
			if (grade.name().equals(name)) {
				return DataResult.success(grade);
			}
		}
		return DataResult.error(() -> "Unknown grade " + name);
	}
}
