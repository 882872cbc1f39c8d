/*
 * Builds the arts' server config spec once in its static block, with fixed sections for the hold,
 * blows and effects and one generated subsection per art. Each call to tuning() turns the current
 * values into an ArtTuning snapshot. Per-art values sit in EnumMaps keyed by Art, and each entry's
 * default comes from the enum, so a new Art constant gets its config keys without changes here.
 * Reads fall back to the defaults until the spec is loaded.
 */
package net.lordedex.arms.art;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The arts' settings (polis_arms-arts.toml): the hold, the blows, the effects, and each art's costs. */
public final class ArtConfig {

    public static final ModConfigSpec SPEC;

    // hold
    private static final ModConfigSpec.BooleanValue ENABLED;
    private static final ModConfigSpec.DoubleValue CHARGE_SECONDS;
    private static final ModConfigSpec.IntValue TOLERANCE_MILLIS;
    private static final ModConfigSpec.DoubleValue STALE_SECONDS;
    // blows
    private static final ModConfigSpec.DoubleValue DAMAGE_SCALE;
    private static final ModConfigSpec.DoubleValue LUNGE_BLOCKS;
    private static final ModConfigSpec.DoubleValue RECOVERY_SLOW;
    private static final ModConfigSpec.DoubleValue RECOVERY_DAMAGE_TAKEN;
    // effects
    private static final ModConfigSpec.IntValue OPEN_TICKS;
    private static final ModConfigSpec.IntValue DISARM_TICKS;
    private static final ModConfigSpec.IntValue STAGGER_TICKS;
    // each art
    private static final Map<Art, ModConfigSpec.IntValue> COOLDOWN_TICKS = new EnumMap<>(Art.class);
    private static final Map<Art, ModConfigSpec.DoubleValue> STAMINA = new EnumMap<>(Art.class);
    private static final Map<Art, ModConfigSpec.IntValue> RECOVERY_TICKS = new EnumMap<>(Art.class);

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("hold");
        ENABLED = b.comment("Whether combat arts can be used at all.")
                .define("enabled", true);
        // Given in seconds here but converted to whole milliseconds by tuning(), so 0.6 becomes
        // 600, the unit ArtRule.charged compares the client and server hold times against.
        CHARGE_SECONDS = b.comment("Seconds the technique key is held before its release sets off an art.")
                .defineInRange("chargeSeconds", 0.6, 0.1, 5.0);
        TOLERANCE_MILLIS = b.comment("Milliseconds the client's hold may run past the one the server saw.")
                .defineInRange("toleranceMillis", 250, 0, 2000);
        STALE_SECONDS = b.comment("Seconds after which a hold is forgotten rather than released.")
                .defineInRange("staleSeconds", 10.0, 1.0, 120.0);
        b.pop();

        b.push("blows");
        DAMAGE_SCALE = b.comment("Multiplier on the damage of every art blow.")
                .defineInRange("damageScale", 1.0, 0.0, 10.0);
        LUNGE_BLOCKS = b.comment("Blocks a lunging art slides the striker forward; 0 turns lunges off.")
                .defineInRange("lungeBlocks", 2.5, 0.0, 8.0);
        RECOVERY_SLOW = b.comment("Share of movement speed lost while an art runs and recovers.")
                .defineInRange("recoverySlow", 0.3, 0.0, 0.9);
        RECOVERY_DAMAGE_TAKEN = b.comment("Multiplier on damage taken from an attacker while an art runs and recovers.")
                .defineInRange("recoveryDamageTaken", 1.25, 0.0, 4.0);
        b.pop();

        b.push("effects");
        OPEN_TICKS = b.comment("Ticks a body stays open after an art opens it.")
                .defineInRange("openTicks", 40, 0, 600);
        DISARM_TICKS = b.comment("Ticks a disarmed guard cannot be raised again.")
                .defineInRange("disarmTicks", 60, 0, 600);
        STAGGER_TICKS = b.comment("Ticks a staggered or hobbled body is slowed.")
                .defineInRange("staggerTicks", 30, 0, 600);
        b.pop();

        b.push("art");
        for (Art art : Art.values()) {
            // Each art gets a subsection named by its lowercase name, so FLURRY's cooldown sits at
            // art.flurry.cooldownTicks and defaults to 100 from the enum.
            b.push(art.name().toLowerCase(Locale.ROOT));
            COOLDOWN_TICKS.put(art, b.comment("Ticks before the art can be used again.")
                    .defineInRange("cooldownTicks", art.defaultCooldownTicks(), 0, 12000));
            // Defined as a double range; the float default from Art is widened here and narrowed
            // back with floatValue() in tuning().
            STAMINA.put(art, b.comment("Stamina the art costs, as food exhaustion (4 is one hunger point).")
                    .defineInRange("stamina", (double) art.defaultStamina(), 0.0, 40.0));
            RECOVERY_TICKS.put(art, b.comment("Ticks of recovery after the art's last blow.")
                    .defineInRange("recoveryTicks", art.defaultRecoveryTicks(), 0, 200));
            // Closes the art's own subsection inside the loop; the pop after the loop closes the
            // art section itself.
            b.pop();
        }
        b.pop();

        SPEC = b.build();
    }

    /** The arts' numbers as they stand: the file's once loaded, the defaults before. */
    public static ArtTuning tuning() {
        // A new map is built on each call, so every ArtTuning keeps the values from the moment it
        // was made.
        Map<Art, ArtTuning.Costs> costs = new EnumMap<>(Art.class);
        for (Art art : Art.values()) {
            costs.put(art, new ArtTuning.Costs(value(COOLDOWN_TICKS.get(art)), value(STAMINA.get(art)).floatValue(),
                    value(RECOVERY_TICKS.get(art))));
        }
        // ArtTuning's order differs from the file's: stale before charge, then tolerance, costs,
        // the recovery slow and lunge, the disarm, open and stagger ticks, and the two damage
        // multipliers last. A stale hold of 10.0 seconds becomes 10000 ms.
        return new ArtTuning(value(ENABLED),
                Math.round(value(STALE_SECONDS) * 1000.0),
                Math.round(value(CHARGE_SECONDS) * 1000.0),
                value(TOLERANCE_MILLIS),
                costs,
                value(RECOVERY_SLOW),
                value(LUNGE_BLOCKS),
                value(DISARM_TICKS),
                value(OPEN_TICKS),
                value(STAGGER_TICKS),
                value(DAMAGE_SCALE),
                value(RECOVERY_DAMAGE_TAKEN));
    }

    private static <T> T value(ModConfigSpec.ConfigValue<T> v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    private ArtConfig() {
    }
}
