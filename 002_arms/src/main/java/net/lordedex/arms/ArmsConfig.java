/*
 * Declares the combat config as a NeoForge spec built once in the static block, grouped into
 * blows, pen and debug sections, and reads it back through tuning() and logBlows(). Both readers
 * go through value(), so they can be called before the server config is loaded, and then they
 * return the built-in defaults.
 */
package net.lordedex.arms;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.lordedex.arms.rule.Tuning;

/** The combat settings (polis_arms-server.toml): each arm's damage roll and penetration, and the debug log. */
public final class ArmsConfig {

    /**
     * Built at the end of the static block, after every value is defined; the entry point
     * registers it as a server config.
     */
    public static final ModConfigSpec SPEC;

    // blows
    private static final ModConfigSpec.IntValue ROLL_DAGGER;
    private static final ModConfigSpec.IntValue ROLL_SWORD;
    private static final ModConfigSpec.IntValue ROLL_HEAVY;
    private static final ModConfigSpec.IntValue ROLL_GUN;
    private static final ModConfigSpec.IntValue SPREAD;
    // pen
    private static final ModConfigSpec.IntValue PEN_DAGGER;
    private static final ModConfigSpec.IntValue PEN_SWORD;
    private static final ModConfigSpec.IntValue PEN_HEAVY;
    private static final ModConfigSpec.IntValue PEN_GUN;
    // debug
    private static final ModConfigSpec.BooleanValue LOG_BLOWS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Each push opens a section that the following keys nest under, so the file key becomes
        // blows.rollDagger; every push needs its pop before the next section opens.
        b.push("blows");
        ROLL_DAGGER = b.comment("Damage roll of a dagger, in percent either side.")
                .defineInRange("rollDagger", 10, 0, 100);
        ROLL_SWORD = b.comment("Damage roll of a sword, in percent either side.")
                .defineInRange("rollSword", 20, 0, 100);
        ROLL_HEAVY = b.comment("Damage roll of a heavy arm, in percent either side.")
                .defineInRange("rollHeavy", 35, 0, 100);
        ROLL_GUN = b.comment("Damage roll of a gun, in percent either side.")
                .defineInRange("rollGun", 15, 0, 100);
        // Sits with the rolls in the file but is passed last to Tuning.
        SPREAD = b.comment("Percent a thrust narrows the roll by, and a sweep widens it by.")
                .defineInRange("spread", 10, 0, 100);
        b.pop();

        b.push("pen");
        PEN_DAGGER = b.comment("Penetration of a dagger, against armour classes.")
                .defineInRange("penDagger", 2, 0, 10);
        PEN_SWORD = b.comment("Penetration of a sword.")
                .defineInRange("penSword", 1, 0, 10);
        PEN_HEAVY = b.comment("Penetration of a heavy arm.")
                .defineInRange("penHeavy", 2, 0, 10);
        PEN_GUN = b.comment("Penetration of a gun.")
                .defineInRange("penGun", 3, 0, 10);
        b.pop();

        b.push("debug");
        LOG_BLOWS = b.comment("Log every art's release and strike.")
                .define("logBlows", false);
        b.pop();

        SPEC = b.build();
    }

    /** The combat numbers as they stand: the file's once loaded, the defaults before. */
    public static Tuning tuning() {
        // The arguments follow Tuning's order, not the file's: four rolls, four penetrations, then
        // the spread. Swapping two of these int arguments would still compile and would silently
        // exchange their values.
        return new Tuning(value(ROLL_DAGGER), value(ROLL_SWORD), value(ROLL_HEAVY), value(ROLL_GUN),
                value(PEN_DAGGER), value(PEN_SWORD), value(PEN_HEAVY), value(PEN_GUN), value(SPREAD));
    }

    public static boolean logBlows() {
        return value(LOG_BLOWS);
    }

    private static <T> T value(ModConfigSpec.ConfigValue<T> v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    private ArmsConfig() {
    }
}
