/*
 * Defines the making and mending settings in four sections and turns their current values into a
 * MakeTuning snapshot. While the spec is unloaded, value falls back to each entry's default.
 * tuning also repairs values the spec's ranges cannot catch: swapped low and high bounds, and
 * lists of the wrong shape. Each call to tuning builds a fresh MakeTuning, so a reloaded file
 * shows on the next call.
 */
package net.lordedex.arms.make;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Making and mending settings (polis_arms-make.toml). Read on the client too, for tooltips: before the file is
 * loaded the defaults stand.
 */
public final class MakeConfig {

	public static final ModConfigSpec SPEC;

	/**
	 * Five edges for four grades: grade i lies between edges i and i+1, so a standard piece's
	 * multiplier falls between 0.95 and 1.05.
	 */
	private static final List<Integer> BANDS = List.of(-20, -5, 5, 15, 25);
	/**
	 * Shares are in Grade order and need not sum to 100, since GradeRule.roll weighs each one
	 * against their total.
	 */
	private static final List<Integer> CRAFTED = List.of(15, 60, 22, 3);
	private static final List<Integer> FOUND = List.of(35, 50, 14, 1);

	// scan
	private static final ModConfigSpec.IntValue SCAN_TICKS;
	// grades
	private static final ModConfigSpec.ConfigValue<List<? extends Integer>> BANDS_VALUE;
	private static final ModConfigSpec.IntValue MASTER_DURABILITY;
	private static final ModConfigSpec.ConfigValue<List<? extends Integer>> CRAFTED_VALUE;
	private static final ModConfigSpec.ConfigValue<List<? extends Integer>> FOUND_VALUE;
	private static final ModConfigSpec.IntValue FOUND_LOW;
	private static final ModConfigSpec.IntValue FOUND_HIGH;
	// condition
	private static final ModConfigSpec.IntValue BLADE_FULL_FROM;
	private static final ModConfigSpec.IntValue BLADE_KEEPS;
	// repair
	private static final ModConfigSpec.IntValue FIELD_RESTORE;
	private static final ModConfigSpec.IntValue FIELD_LOSS_LOW;
	private static final ModConfigSpec.IntValue FIELD_LOSS_HIGH;
	private static final ModConfigSpec.IntValue WORKSHOP_LOSS_LOW;
	private static final ModConfigSpec.IntValue WORKSHOP_LOSS_HIGH;
	private static final ModConfigSpec.IntValue MASTERWORK_LOSS;
	private static final ModConfigSpec.IntValue WORN_OUT_BELOW;
	private static final ModConfigSpec.IntValue WORKSHOP_USES;

	static {
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();

		b.push("scan");
		SCAN_TICKS = b.comment("Ticks between scans of a player's inventory for unstamped gear.")
			.defineInRange("scanTicks", 100, 1, 12000);
		b.pop();

		b.push("grades");
		BANDS_VALUE = b.comment("Band edges in percent of damage or armour, rising: crude, standard, fine, masterwork lie between them.")
			.defineList("bands", BANDS, () -> 0, o -> o instanceof Integer i && i > -100 && i <= 1000);
		MASTER_DURABILITY = b.comment("Percent more durability a masterwork has.")
			.defineInRange("masterDurability", 25, 0, 1000);
		CRAFTED_VALUE = b.comment("Shares of crude, standard, fine and masterwork among made pieces.")
			.defineList("crafted", CRAFTED, () -> 0, o -> o instanceof Integer i && i >= 0);
		FOUND_VALUE = b.comment("Shares of crude, standard, fine and masterwork among pieces found on creatures.")
			.defineList("found", FOUND, () -> 0, o -> o instanceof Integer i && i >= 0);
		FOUND_LOW = b.comment("Least condition, in percent, a found piece comes in.")
			.defineInRange("foundLow", 35, 1, 100);
		FOUND_HIGH = b.comment("Best condition, in percent, a found piece comes in.")
			.defineInRange("foundHigh", 85, 1, 100);
		b.pop();

		b.push("condition");
		BLADE_FULL_FROM = b.comment("Condition, in percent, from which a blade deals its full damage.")
			.defineInRange("bladeFullFrom", 50, 1, 100);
		BLADE_KEEPS = b.comment("Percent of its damage a blade keeps at nought condition.")
			.defineInRange("bladeKeeps", 60, 0, 100);
		b.pop();

		b.push("repair");
		FIELD_RESTORE = b.comment("Percent of the max durability a whetstone or kit restores in the field.")
			.defineInRange("fieldRestore", 35, 0, 100);
		FIELD_LOSS_LOW = b.comment("Least percent of base durability a field repair takes.")
			.defineInRange("fieldLossLow", 2, 0, 100);
		FIELD_LOSS_HIGH = b.comment("Most percent of base durability a field repair takes.")
			.defineInRange("fieldLossHigh", 6, 0, 100);
		WORKSHOP_LOSS_LOW = b.comment("Least percent of base durability a workshop repair takes.")
			.defineInRange("workshopLossLow", 1, 0, 100);
		WORKSHOP_LOSS_HIGH = b.comment("Most percent of base durability a workshop repair takes.")
			.defineInRange("workshopLossHigh", 4, 0, 100);
		MASTERWORK_LOSS = b.comment("Percent of base durability a workshop repair takes from a masterwork.")
			.defineInRange("masterworkLoss", 1, 0, 100);
		WORN_OUT_BELOW = b.comment("Below this percent of its original durability a piece is worn out and cannot be repaired.")
			.defineInRange("wornOutBelow", 40, 0, 100);
		WORKSHOP_USES = b.comment("Kit uses one workshop repair spends.")
			.defineInRange("workshopUses", 8, 1, 1000);
		b.pop();

		SPEC = b.build();
	}

	private MakeConfig() {
	}

	/** The numbers as they stand; a list of the wrong length or order falls back to its default. */
	public static MakeTuning tuning() {
		// The found range is put in order here, so foundLow 85 with foundHigh 35 still gives 35 to
		// 85.
		int low = value(FOUND_LOW);
		int high = value(FOUND_HIGH);
		// Each loss high is raised to at least its low, so fieldLossLow 6 with fieldLossHigh 2
		// gives the range 6 to 6, and every field repair takes 6 percent.
		return new MakeTuning(value(SCAN_TICKS),
			new MakeTuning.Grading(bands(), value(MASTER_DURABILITY), shares(CRAFTED_VALUE, CRAFTED),
				shares(FOUND_VALUE, FOUND), Math.min(low, high), Math.max(low, high)),
			new MakeTuning.Condition(value(BLADE_FULL_FROM), value(BLADE_KEEPS)),
			new MakeTuning.Repair(value(FIELD_RESTORE), value(FIELD_LOSS_LOW), Math.max(value(FIELD_LOSS_LOW), value(FIELD_LOSS_HIGH)),
				value(WORKSHOP_LOSS_LOW), Math.max(value(WORKSHOP_LOSS_LOW), value(WORKSHOP_LOSS_HIGH)), value(MASTERWORK_LOSS),
				value(WORN_OUT_BELOW), value(WORKSHOP_USES)));
	}

	private static List<Integer> bands() {
		// The copy lets the checks and the returned list see the same values.
		List<Integer> bands = List.copyOf(value(BANDS_VALUE));
		// Any count other than five edges falls back to the defaults.
		if (bands.size() != Grade.values().length + 1) {
			return BANDS;
		}
		for (int i = 1; i < bands.size(); i++) {
			// A falling edge rejects the whole list; for example, -20, 5, -5, 15, 25 fails at the
			// third edge and the defaults stand.
			if (bands.get(i) < bands.get(i - 1)) {
				return BANDS;
			}
		}
		return bands;
	}

	private static List<Integer> shares(ModConfigSpec.ConfigValue<List<? extends Integer>> v, List<Integer> fallback) {
		List<Integer> shares = List.copyOf(value(v));
		// Shares need exactly four entries with a positive sum; 0, 0, 0, 0 falls back rather than
		// leaving roll a total of nought.
		return shares.size() == Grade.values().length && shares.stream().mapToInt(Integer::intValue).sum() > 0 ? shares : fallback;
	}

	private static <T> T value(ModConfigSpec.ConfigValue<T> v) {
		// Reading the default while the spec is unloaded gives client tooltips and early callers
		// numbers before the file is read.
		return SPEC.isLoaded() ? v.get() : v.getDefault();
	}
}
