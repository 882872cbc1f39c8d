/*
 * Declares every setting of the module as NeoForge config values, split across two specs. SPEC is
 * built in the static block from sectioned tables with defaults, ranges and validators; HEART_SPEC
 * comes from a second builder and holds only the Heart's switch, dimension and coordinates. Static
 * getters read these values for the rest of the code, converting minutes, hours and days into
 * seconds, milliseconds or ticks, and clamping lookups by layer or stir to a list's last entry.
 * Getters that test SPEC.isLoaded() return defaults before the file is read, while the others read
 * the loaded value directly. The rules builders near the end bundle several readings into api
 * objects, and onConfig warns about a respawn dose that is not under the first threshold.
 */
package net.lordedex.atmos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.lordedex.api.ContaminationRules;
import net.lordedex.api.OutpostRules;
import net.lordedex.api.SealRules;
import net.lordedex.api.TapRules;
import net.lordedex.api.WeatherRules;
import net.lordedex.atmos.air.Exposure;
import net.lordedex.atmos.contamination.CarryRule;
import net.lordedex.atmos.create.DeconRule;
import net.lordedex.atmos.nerve.Nerve;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.weather.FrontRule;

/**
 * The module's knobs, written to and read from its config files.
 */
public final class AtmosConfig {

    /**
     * Built once at the end of the static block, after every section is defined. onConfig compares
     * an event's spec against it to ignore other files, and its isLoaded() decides whether the
     * fallback getters read live values or defaults.
     */
    public static final ModConfigSpec SPEC;

    /** A share turned into a whole percentage. */
    private static final double PERCENT = 100.0;
    /** Server ticks per second. */
    private static final double TICKS_PER_SECOND = 20.0;

    // dose
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> RATES;
    /**
     * The two fall rates and the aloft factor have no getters of their own. numbers() passes them,
     * together with the rates and thresholds, into a single Exposure.Numbers.
     */
    private static final ModConfigSpec.DoubleValue FALL_SERVED;
    private static final ModConfigSpec.DoubleValue FALL_SAFE;
    private static final ModConfigSpec.DoubleValue ALOFT_FACTOR;
    /**
     * Read through aloftAirBelow(). Its range starts at 1, so a player with no air under their
     * feet can never count as aloft.
     */
    private static final ModConfigSpec.IntValue ALOFT_AIR_BELOW;
    /**
     * Used as whole numbers: numbers() truncates each entry with intValue(), and onConfig reads
     * entry 0 as the first threshold when it builds its warning.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> THRESHOLDS;
    private static final ModConfigSpec.DoubleValue TELEPORT;
    /**
     * onConfig checks this against THRESHOLDS every time the main file loads or reloads, and logs
     * a warning when it is not below the first threshold.
     */
    private static final ModConfigSpec.DoubleValue RESPAWN;
    /**
     * Stored in seconds. loginGraceMillis() multiplies by 1000 in long arithmetic, so the default
     * 10 becomes 10,000.
     */
    private static final ModConfigSpec.IntValue LOGIN_GRACE_SECONDS;
    private static final ModConfigSpec.IntValue THIRDS_FROM_LAYER;

    // masks
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> MULTIPLIERS;
    /**
     * filterSeconds() picks between the normal and deep filter minutes using MASK_DEEP_FROM_LAYER.
     * That key is named deepFromLayer, the same as a taint key, but it lives in the masks table,
     * so the two never clash.
     */
    private static final ModConfigSpec.DoubleValue FILTER_MINUTES;
    private static final ModConfigSpec.DoubleValue FILTER_MINUTES_DEEP;
    private static final ModConfigSpec.IntValue MASK_DEEP_FROM_LAYER;

    // taint
    private static final ModConfigSpec.DoubleValue TAINT_SHALLOW;
    /**
     * taint() returns TAINT_DEEP from TAINT_DEEP_FROM_LAYER onward and TAINT_SHALLOW below it.
     * With the defaults, layer 3 gives 10 and layer 2 gives 4.
     */
    private static final ModConfigSpec.DoubleValue TAINT_DEEP;
    private static final ModConfigSpec.IntValue TAINT_DEEP_FROM_LAYER;

    // contamination and decontamination
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> CONTAMINATION_ACTIVE;
    /**
     * Pocket rate, pocket cap and over-cap rate are only stored and returned here.
     * contaminationRules() passes all three on together, in that order.
     */
    private static final ModConfigSpec.DoubleValue CONTAMINATION_POCKET;
    private static final ModConfigSpec.IntValue CONTAMINATION_POCKET_CAP;
    private static final ModConfigSpec.DoubleValue CONTAMINATION_OVER_CAP;
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> CONTAMINATION_FOOD_MINUTES;
    /**
     * Seconds per load, one entry per layer. deconSeconds() hands the list out as a raw array, and
     * contaminationRules() reads layers 0 and 6 of it through DeconRule.ticks.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> DECON_SECONDS;
    private static final ModConfigSpec.IntValue DECON_LOAD_SIZE;
    private static final ModConfigSpec.IntValue DECON_WATER_MB;
    private static final ModConfigSpec.IntValue DECON_LOADS_PER_FILTER;
    private static final ModConfigSpec.DoubleValue DECON_FIELD_FILTER_FACTOR;
    /**
     * The chamber's shaft settings. contaminationRules() passes on the minimum speed, while the
     * stress per RPM is only available through its own getter.
     */
    private static final ModConfigSpec.IntValue DECON_MIN_SPEED;
    private static final ModConfigSpec.DoubleValue DECON_STRESS_PER_RPM;

    // sulphur effect
    private static final ModConfigSpec.ConfigValue<String> SULPHUR_EFFECT;
    private static final ModConfigSpec.BooleanValue APPLY_IN_MODULE;
    /**
     * Bounded 40 to 6000 ticks. At 20 ticks a second, the default 300 is fifteen seconds.
     */
    private static final ModConfigSpec.IntValue SULPHUR_TICKS;

    // life
    private static final ModConfigSpec.IntValue DAYLIGHT_FROM_LAYER;
    /**
     * The 0..15 range matches the game's light level scale.
     */
    private static final ModConfigSpec.IntValue DAYLIGHT_MAX_LIGHT;
    /**
     * Returned by bloomTiers(), which replaces an empty list with {0} so that callers always get
     * at least one tier.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> BLOOM_TIERS;

    /**
     * Read by filterTiers() and by sealRules(). sealRules() maps each tier onto a registered
     * filter item and keeps that item's translation key.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> SEAL_FILTER_TIERS;
    private static final ModConfigSpec.IntValue WILD_CHECK_SECONDS;

    // seal - the atmosphere-scrubber side of the mod
    public static final ModConfigSpec.IntValue SEAL_BLOCKS_PER_RPM;
    /**
     * The scrubber settings from SEAL_BLOCKS_PER_RPM to SEAL_PER_LEAF are public and have no
     * getters of their own, so other code reads them as fields. Of these, sealRules() reads only
     * SEAL_MAX_EXTENT and SEAL_RESERVE_SECONDS, both through value() with the loaded flag.
     */
    public static final ModConfigSpec.IntValue SEAL_MAX_EXTENT;
    public static final ModConfigSpec.IntValue SEAL_BUDGET_PER_TICK;
    public static final ModConfigSpec.IntValue SEAL_RESERVE_SECONDS;
    public static final ModConfigSpec.IntValue SEAL_FALLBACK_SECONDS;
    public static final ModConfigSpec.DoubleValue SEAL_STRESS_PER_RPM;
    public static final ModConfigSpec.DoubleValue SEAL_FILTER_UNITS_PER_SQRT_BLOCK;
    public static final ModConfigSpec.DoubleValue SEAL_PER_CREATURE;
    public static final ModConfigSpec.DoubleValue SEAL_PER_FIRE;
    /**
     * This is the only range in the file that is wholly negative (-10..0), so each leaf can only
     * subtract filters per hour, never add them.
     */
    public static final ModConfigSpec.DoubleValue SEAL_PER_LEAF;
    /**
     * The range runs to 7, one past the deepest layer 6, which is how the config text lets 7
     * switch fuel off. The same trick is used by ratedFromLayer, frostFromLayer and
     * surveyBlindFromLayer.
     */
    private static final ModConfigSpec.IntValue SEAL_FUEL_FROM_LAYER;
    private static final ModConfigSpec.DoubleValue SEAL_FUEL_PER_FILTER;
    private static final ModConfigSpec.IntValue SEAL_FUEL_TANK;
    private static final ModConfigSpec.DoubleValue SEAL_PER_UNRATED_FACE;
    private static final ModConfigSpec.IntValue SEAL_RATED_FROM_LAYER;
    private static final ModConfigSpec.DoubleValue SEAL_DRAUGHT_FILTERS;
    private static final ModConfigSpec.IntValue SEAL_FROST_FROM_LAYER;
    /**
     * Stored as a share from 0 to 1. sealRules() rounds it to a whole percentage, so the default
     * 0.5 goes out as 50.
     */
    private static final ModConfigSpec.DoubleValue SEAL_FROST_SHARE;
    private static final ModConfigSpec.IntValue SEAL_CONDENSATE_MB_PER_HOUR;

    // nerve
    private static final ModConfigSpec.IntValue FROM_LAYER;
    /**
     * The three drain and restore settings, the safe restore rate and FROM_LAYER leave this class
     * together through nerveRates(). The four public nerve fields below have no getter here, so
     * other code reads them as fields.
     */
    private static final ModConfigSpec.DoubleValue DRAIN_DARK;
    private static final ModConfigSpec.DoubleValue DRAIN_ALONE_FACTOR;
    private static final ModConfigSpec.DoubleValue RESTORE_LIGHT;
    private static final ModConfigSpec.DoubleValue RESTORE_SERVED;
    private static final ModConfigSpec.DoubleValue SAFE_RESTORE;
    public static final ModConfigSpec.IntValue ALLY_RADIUS;
    public static final ModConfigSpec.IntValue ALLY_MOVED_BLOCKS;
    /**
     * Nerve is bounded 0..100 here, just as the steady floor in the posts section is.
     */
    public static final ModConfigSpec.IntValue STRAIN_BELOW;
    public static final ModConfigSpec.DoubleValue STRAIN_MINING;

    // fog
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> FOG_DISTANCES;
    /**
     * Stored as shares from 0 to 1. fogTintPercent() rounds the share for a layer to a whole
     * percentage.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> FOG_TINT;

    // survey
    private static final ModConfigSpec.IntValue SURVEY_BLIND_FROM_LAYER;

    // heart
    private static final ModConfigSpec.IntValue HEART_STILL_DAYS;
    /**
     * The heart timings read the loaded config directly with no fallback. The one exception is
     * HEART_CHARGE_HOURS, which heartChargeSeconds() reads with a default fallback.
     */
    private static final ModConfigSpec.IntValue HEART_PULSE_FROM_LAYER;
    private static final ModConfigSpec.IntValue HEART_PULSE_SECONDS;
    /**
     * Its range is 0..1, so while the Heart is still this multiplier can only lower the dose rate
     * or bring it to zero, never raise it.
     */
    private static final ModConfigSpec.DoubleValue HEART_DOSE_FACTOR_STILLED;
    private static final ModConfigSpec.IntValue HEART_VALVE_WINDOW_MINUTES;
    private static final ModConfigSpec.IntValue HEART_GATE_RADIUS;
    private static final ModConfigSpec.IntValue HEART_REGISTER_RADIUS;
    private static final ModConfigSpec.IntValue HEART_ALTAR_REFILL_MINUTES;
    private static final ModConfigSpec.IntValue HEART_VALVE_KEY_SECONDS;
    /**
     * heartChargeSeconds() converts this to seconds, so the default 6 hours becomes 21,600.
     */
    private static final ModConfigSpec.IntValue HEART_CHARGE_HOURS;

    // posts
    private static final ModConfigSpec.IntValue MESS_RADIUS;
    private static final ModConfigSpec.IntValue MESS_COMPANY;
    private static final ModConfigSpec.IntValue STEADY_MINUTES;
    private static final ModConfigSpec.IntValue STEADY_FLOOR;

    // outposts
    private static final ModConfigSpec.IntValue OUTPOST_MIN_CELLS;
    /**
     * outpostRules() reads all four outpost values through value(). Maturation is the only one
     * whose range allows 0.
     */
    private static final ModConfigSpec.IntValue OUTPOST_MATURATION_MINUTES;
    private static final ModConfigSpec.IntValue OUTPOST_DERELICT_DAYS;
    private static final ModConfigSpec.IntValue OUTPOST_PER_PARTY;

    // weather - ash fronts
    private static final ModConfigSpec.IntValue WEATHER_LEAST;
    /**
     * WEATHER_LEAST through WEATHER_WIDTH together make up FrontRule.Shape in frontShape().
     * weatherRules() then re-reads that shape so it can turn the width into a percentage.
     */
    private static final ModConfigSpec.IntValue WEATHER_MOST;
    private static final ModConfigSpec.IntValue WEATHER_BORN_FROM;
    private static final ModConfigSpec.DoubleValue WEATHER_HOURS_PER_LAYER;
    /**
     * weatherRules() turns this into a whole percentage, so the default 0.3 goes out as 30.
     */
    private static final ModConfigSpec.DoubleValue WEATHER_WIDTH;
    private static final ModConfigSpec.DoubleValue WEATHER_DOSE_FACTOR;
    private static final ModConfigSpec.IntValue WEATHER_FOG;
    /**
     * frontTintPercent() rounds this to a percentage, so the default 0.9 becomes 90.
     */
    private static final ModConfigSpec.DoubleValue WEATHER_TINT;
    /**
     * weatherRules() also sends this as a rounded percentage, so the default chance of 0.3 an hour
     * goes out as 30.
     */
    private static final ModConfigSpec.DoubleValue WEATHER_CRACK_PER_HOUR;
    private static final ModConfigSpec.IntValue WEATHER_WARN_MINUTES;

    // cargo - what a load costs a beast
    private static final ModConfigSpec.DoubleValue CARGO_FIRST_SHARE;
    /**
     * Both shares are bounded 0.05..1, so a loaded carrier keeps at least a twentieth of its speed
     * and never gains any.
     */
    private static final ModConfigSpec.DoubleValue CARGO_SECOND_SHARE;
    private static final ModConfigSpec.BooleanValue CARGO_RIDER_COUNTS;

    // oil seeps
    private static final ModConfigSpec.DoubleValue OIL_STROKE_SHARE;
    private static final ModConfigSpec.DoubleValue OIL_BUFFER_HOURS;
    /**
     * The day (1..7) and hour (0..23) are handed out as they are; this class does no calendar
     * arithmetic on them.
     */
    private static final ModConfigSpec.IntValue OIL_WEEK_DAY;
    private static final ModConfigSpec.IntValue OIL_WEEK_HOUR;
    private static final ModConfigSpec.IntValue OIL_DEAL_RADIUS;
    private static final ModConfigSpec.DoubleValue OIL_STIR_RAISE;
    private static final ModConfigSpec.DoubleValue OIL_STIR_LOWER;
    private static final ModConfigSpec.IntValue OIL_STIR_RADIUS;
    /**
     * Indexed by stir through byStir(), so stir 1 reads entry 0. The most-alive list below is read
     * the same way.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> OIL_STIR_PER_MINUTE;
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> OIL_STIR_MOST_ALIVE;
    /**
     * The only list in this class declared with defineListAllowEmpty; each entry must still parse
     * as a resource location.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> OIL_STIR_MOBS;
    private static final ModConfigSpec.ConfigValue<String> OIL_STIR_BOSS;
    /**
     * oilStirBossMillis() converts this in long arithmetic, so the default 24 hours becomes
     * 86,400,000 ms.
     */
    private static final ModConfigSpec.IntValue OIL_STIR_BOSS_HOURS;

    // wellhead - the seal's tap and the cutting torch's gas
    private static final ModConfigSpec.IntValue WELLHEAD_FEED_MB;
    /**
     * FEED_MB and FEED_HOURS together define the feed rate. wellheadMillisPerMb() divides the
     * milliseconds in FEED_HOURS by the millibuckets in FEED_MB.
     */
    private static final ModConfigSpec.IntValue WELLHEAD_FEED_HOURS;
    /**
     * wellheadCapMillis() converts this to milliseconds, so the default 72 hours becomes
     * 259,200,000.
     */
    private static final ModConfigSpec.IntValue WELLHEAD_CAP_HOURS;
    private static final ModConfigSpec.IntValue WELLHEAD_SOFT_HOURS;
    /**
     * wellheadCutTicks() turns both cut durations into ticks at 1200 ticks a minute, so soft 5
     * becomes 6,000 ticks and hard 30 becomes 36,000.
     */
    private static final ModConfigSpec.IntValue WELLHEAD_SOFT_CUT_MINUTES;
    private static final ModConfigSpec.IntValue WELLHEAD_CUT_MINUTES;
    /**
     * wellheadCutWindowTicks() converts this in long arithmetic, so the default 60 minutes becomes
     * 72,000 ticks.
     */
    private static final ModConfigSpec.IntValue WELLHEAD_CUT_WINDOW_MINUTES;
    private static final ModConfigSpec.IntValue WELLHEAD_TORCH_GAS_MB;
    private static final ModConfigSpec.IntValue WELLHEAD_CUT_GAS_MB_PER_MINUTE;
    private static final ModConfigSpec.IntValue WELLHEAD_CUT_REACH;
    /**
     * The only wellhead share, capped at 0.9. tapRules() sends it as a rounded percentage, so 0.15
     * goes out as 15.
     */
    private static final ModConfigSpec.DoubleValue WELLHEAD_WILD_SHARE;
    private static final ModConfigSpec.IntValue WELLHEAD_HARD_PER_MEMBER;
    /**
     * wellheadActiveSeconds() turns the hours into seconds, so the default 3 becomes 10,800. The
     * day window is returned unchanged.
     */
    private static final ModConfigSpec.IntValue WELLHEAD_ACTIVE_HOURS;
    private static final ModConfigSpec.IntValue WELLHEAD_ACTIVE_DAYS;
    /**
     * The fresh-player limits are converted separately: 10 hours becomes 36,000 seconds, and 7
     * days becomes 604,800,000 ms.
     */
    private static final ModConfigSpec.IntValue WELLHEAD_FRESH_HOURS;
    private static final ModConfigSpec.IntValue WELLHEAD_FRESH_DAYS;

    // casts - spawner casts past the wall
    private static final ModConfigSpec.BooleanValue CASTS_ENABLED;

    // warlords - the strongholds' bosses coming back
    private static final ModConfigSpec.BooleanValue WARLORDS_ENABLED;
    private static final ModConfigSpec.IntValue WARLORD_RETURN_DAYS;
    private static final ModConfigSpec.IntValue WARLORD_NEAR_BLOCKS;
    private static final ModConfigSpec.IntValue WARLORD_HOLD_BLOCKS;

    // the Heart's own file
    public static final ModConfigSpec HEART_SPEC;
    public static final String HEART_FILE = "polis_atmos-heart.toml";
    /**
     * The five values for the Heart's place belong to HEART_SPEC, not SPEC. SPEC.isLoaded()
     * therefore says nothing about them, and their getters read them directly.
     */
    private static final ModConfigSpec.BooleanValue HEART_ENABLED;
    private static final ModConfigSpec.ConfigValue<String> HEART_DIMENSION;
    private static final ModConfigSpec.IntValue HEART_X;
    private static final ModConfigSpec.IntValue HEART_Y;
    private static final ModConfigSpec.IntValue HEART_Z;

    static {
        // Every push is matched by a pop, so each key lands in its own table. That is why the same
        // key name can appear in two sections without clashing: deepFromLayer in masks and taint,
        // stressPerRpm in decon and seal, enabled in casts and warlords.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("dose");
        // defineList takes a default list, a supplier for new elements and a per-element
        // validator. ConfigNumbers.real is tested first and && stops on false, so the cast to
        // Number is only reached for an element that has already passed.
        RATES = b.comment("Dose per minute breathing sulphur, by layer 0..6.")
                .defineList("rates", List.of(0.375d, 0.75d, 1.5d, 3.0d, 4.5d, 7.5d, 12.0d),
                        () -> 1.0d, o -> ConfigNumbers.real(o) && ((Number) o).doubleValue() >= 0);
        FALL_SERVED = b.comment("Dose shed per minute inside a sealed, served room.")
                .defineInRange("fallServed", 10.0d, 0.0d, 100.0d);
        FALL_SAFE = b.comment("Dose shed per minute in the Safe Zone.")
                .defineInRange("fallSafe", 5.0d, 0.0d, 100.0d);
        ALOFT_FACTOR = b.comment("Multiplier while aloft: flying crosses more open air.")
                .defineInRange("aloftFactor", 2.0d, 1.0d, 10.0d);
        ALOFT_AIR_BELOW = b.comment("Blocks of air under the feet that make a player aloft.")
                .defineInRange("aloftAirBelow", 3, 1, 64);
        // Uses define with Exposure.validThresholds, which checks the whole list at once instead
        // of element by element as defineList does.
        THRESHOLDS = b.comment("Dose at which polis_atmos.dose1/2/3 are set. Rising, 1..100; "
                        + "the last one is the limit the strip counts minutes towards.")
                .define("thresholds", Exposure.DEFAULT_THRESHOLDS, Exposure::validThresholds);
        TELEPORT = b.comment("Dose added on arriving past the wall by pearl or dimension change.")
                .defineInRange("teleport", 10.0d, 0.0d, 100.0d);
        RESPAWN = b.comment("Dose a player respawns with when the respawn point is past the wall. "
                        + "Keep it under the first threshold, or a served bed becomes a loop of deaths.")
                .defineInRange("respawn", 35.0d, 0.0d, 100.0d);
        LOGIN_GRACE_SECONDS = b.comment("After a login or respawn, an UNKNOWN volume counts as clean for this long.")
                .defineInRange("loginGraceSeconds", 10, 0, 120);
        THIRDS_FROM_LAYER = b.comment("From this layer on (2 is Ash), the strip counts the rule of thirds.")
                .defineInRange("thirdsFromLayer", 2, 0, 6);
        b.pop();

        b.push("masks");
        // Three entries, one for each filter tier 0..2. Each must lie between 0 and 1, so a mask
        // can only lower the dose. maskMultiplier() clamps higher tiers to the last entry.
        MULTIPLIERS = b.comment("Dose multiplier by filter tier: pale, yellow, black.")
                .defineList("multipliers", List.of(0.75d, 0.5d, 0.25d),
                        () -> 1.0d, o -> ConfigNumbers.real(o) && between(o, 0.0d, 1.0d));
        FILTER_MINUTES = b.comment("Minutes of breathing sulphur one filter lasts.")
                .defineInRange("filterMinutes", 10.0d, 0.1d, 600.0d);
        FILTER_MINUTES_DEEP = b.comment("The same from deepFromLayer on.")
                .defineInRange("filterMinutesDeep", 5.0d, 0.1d, 600.0d);
        // This key has no comment text. It sits in the masks table as masks.deepFromLayer and is
        // read by filterSeconds().
        MASK_DEEP_FROM_LAYER = b.defineInRange("deepFromLayer", 5, 0, 6);
        b.pop();

        b.push("taint");
        TAINT_SHALLOW = b.comment("Dose added by eating tainted food in shallow layers and at home.")
                .defineInRange("shallow", 4.0d, 0.0d, 100.0d);
        // Neither deep taint key adds comment text to the file; both sit in the taint table, next
        // to shallow.
        TAINT_DEEP = b.defineInRange("deep", 10.0d, 0.0d, 100.0d);
        TAINT_DEEP_FROM_LAYER = b.defineInRange("deepFromLayer", 3, 0, 6);
        b.pop();

        b.push("contamination");
        CONTAMINATION_ACTIVE = b.comment("Dose a minute for each contaminated stack in a hand, an armour slot or a curio, "
                        + "by the layer it came out of, 0..6.")
                .defineList("active", List.of(1.5d, 2.0d, 2.5d, 3.0d, 4.0d, 5.0d, 6.0d),
                        () -> 1.0d, o -> ConfigNumbers.real(o) && ((Number) o).doubleValue() >= 0);
        CONTAMINATION_POCKET = b.comment("Dose a minute for each other contaminated stack carried, up to pocketCap.")
                .defineInRange("pocket", 0.1d, 0.0d, 100.0d);
        CONTAMINATION_POCKET_CAP = b.comment("Contaminated stacks carried at the pocket rate; The Division's bag held nine.")
                .defineInRange("pocketCap", 9, 0, 1000);
        CONTAMINATION_OVER_CAP = b.comment("Dose a minute for each contaminated stack carried past pocketCap.")
                .defineInRange("overCap", 1.0d, 0.0d, 100.0d);
        CONTAMINATION_FOOD_MINUTES = b.comment("Minutes of open air past the wall after which carried food spoils, by layer 0..6. "
                        + "Nought spoils nothing in that layer.")
                .defineList("foodMinutes", List.of(40.0d, 30.0d, 20.0d, 15.0d, 10.0d, 6.0d, 3.0d),
                        () -> 10.0d, o -> ConfigNumbers.real(o) && ((Number) o).doubleValue() >= 0);
        b.pop();

        b.push("decon");
        DECON_SECONDS = b.comment("Seconds a decontamination chamber takes over one load, by the layer the load came out of, 0..6. "
                        + "Tainted food is cleaned as layer 0.")
                .defineList("seconds", List.of(10.0d, 15.0d, 20.0d, 30.0d, 45.0d, 60.0d, 90.0d),
                        () -> 10.0d, o -> ConfigNumbers.real(o) && ((Number) o).doubleValue() >= 0);
        DECON_LOAD_SIZE = b.comment("Items one input slot holds: one load. A batch is every input slot at once.")
                .defineInRange("loadSize", 16, 1, 64);
        DECON_WATER_MB = b.comment("Water one load drinks, in millibuckets.")
                .defineInRange("waterMb", 250, 0, 16000);
        DECON_LOADS_PER_FILTER = b.comment("Loads one filter cleans. The filter is the one a scrubber needs at the load's layer ([seal] filterTiers).")
                .defineInRange("loadsPerFilter", 8, 1, 1000);
        DECON_FIELD_FILTER_FACTOR = b.comment("Filters burned past the wall, in a room with clean air, as a multiple of what the Safe Zone burns.")
                .defineInRange("fieldFilterFactor", 2.0d, 1.0d, 10.0d);
        DECON_MIN_SPEED = b.comment("The slowest shaft, in RPM, a chamber works at.")
                .defineInRange("minSpeed", 32, 1, 256);
        DECON_STRESS_PER_RPM = b.comment("Stress the chamber puts on its shaft, per RPM.")
                .defineInRange("stressPerRpm", 4.0d, 0.0d, 64.0d);
        b.pop();

        b.push("sulphurEffect");
        // Defined with no custom validator, so any string value is kept as written.
        // sulphurEffect() hands it out unchanged.
        SULPHUR_EFFECT = b.comment("The effect the dose tags stand for, amplifier 0..2 by tag.")
                .define("id", "scguns:sulfur_poisoning");
        APPLY_IN_MODULE = b.comment("The module applies the effect itself, because In Control cannot read scoreboard tags in "
                        + "effects.json (Spike S1). Off only for a pack that does it another way.")
                .define("applyInModule", true);
        SULPHUR_TICKS = b.comment("Duration the effect is refreshed to every second. Keep it at 300 or more: the effect's "
                        + "intensity falls as its remaining duration does.")
                .defineInRange("ticks", 300, 40, 6000);
        b.pop();

        b.push("life");
        DAYLIGHT_FROM_LAYER = b.comment("From this layer on (2 is Ash), monsters spawn by day where the light is dim.")
                .defineInRange("daylightFromLayer", 2, 0, 6);
        DAYLIGHT_MAX_LIGHT = b.comment("The raw light, with no time of day in it, at or under which they may.")
                .defineInRange("daylightMaxLight", 7, 0, 15);
        // Only whole numbers from 0 to 2 pass. between() compares them as doubles, so 2 is tested
        // as 2.0.
        BLOOM_TIERS = b.comment("Sulphurbloom tier ripened at each layer 0..6: 0 pale, 1 yellow, 2 black. "
                        + "A shorter list is allowed; deeper layers grow its last entry.")
                .defineList("bloomTiers", List.of(0, 0, 1, 1, 2, 2, 2),
                        () -> 0, o -> ConfigNumbers.whole(o) && between(o, 0, 2));
        WILD_CHECK_SECONDS = b.comment("Every this many seconds, an animal past the wall outside clean air takes a dose of the sulphur effect.")
                .defineInRange("wildCheckSeconds", 5, 1, 600);
        b.pop();

        // The seal table defines its own stressPerRpm, separate from decon.stressPerRpm, because
        // the two live in different tables.
        b.push("seal");
        SEAL_BLOCKS_PER_RPM = b.comment("Cells a scrubber holds per RPM of its shaft.")
                .defineInRange("blocksPerRpm", 16, 1, 256);
        SEAL_MAX_EXTENT = b.comment("Widest a sealed room may be on any axis, in blocks.")
                .defineInRange("maxExtent", 64, 8, 256);
        SEAL_BUDGET_PER_TICK = b.comment("Cells the room fills may walk per tick, shared by every level.")
                .defineInRange("budgetPerTick", 4096, 64, 65536);
        SEAL_RESERVE_SECONDS = b.comment("Seconds of clean air a full reserve covers after a leak or a stop.")
                .defineInRange("reserveSeconds", 60, 0, 3600);
        SEAL_FALLBACK_SECONDS = b.comment("Every room is re-walked this often, for changes no event reports.")
                .defineInRange("fallbackSeconds", 30, 5, 600);
        SEAL_STRESS_PER_RPM = b.comment("Stress units a scrubber draws per RPM.")
                .defineInRange("stressPerRpm", 8.0d, 0.0d, 256.0d);
        SEAL_FILTER_UNITS_PER_SQRT_BLOCK = b.comment("Filters per hour per square root of a room's cells, over ten.")
                .defineInRange("filterUnitsPerSqrtBlock", 1.0d, 0.0d, 100.0d);
        SEAL_PER_CREATURE = b.comment("Filters per hour each living creature in a room adds.")
                .defineInRange("perCreature", 0.05d, 0.0d, 10.0d);
        SEAL_PER_FIRE = b.comment("Filters per hour each fire, torch or lit campfire in a room adds.")
                .defineInRange("perFire", 0.1d, 0.0d, 10.0d);
        SEAL_PER_LEAF = b.comment("Filters per hour each leaf block in a room adds; negative, leaves clean air.")
                .defineInRange("perLeaf", -0.02d, -10.0d, 0.0d);
        SEAL_FILTER_TIERS = b.comment("The filter a scrubber needs at each layer 0..6: 0 pale, 1 yellow, 2 black. The Safe "
                        + "Zone takes any. A shorter list is allowed; deeper layers ask its last entry.")
                .defineList("filterTiers", List.of(0, 0, 0, 1, 1, 2, 2),
                        () -> 0, o -> ConfigNumbers.whole(o) && between(o, 0, 2));
        SEAL_FUEL_FROM_LAYER = b.comment("From this layer on a scrubber also burns liquid fuel - diesel or gasoline, the "
                        + "fluid tag polis_atmos:scrubber_fuel - and stops without it, as it stops without a "
                        + "filter. 4 is Talmora, the first layer past the Hush; 7 switches it off.")
                .defineInRange("fuelFromLayer", 4, 0, 7);
        SEAL_FUEL_PER_FILTER = b.comment("Millibuckets of fuel burned for every filter the room burns, so a bigger or busier room burns more of both.")
                .defineInRange("fuelPerFilter", 250.0d, 0.0d, 100000.0d);
        SEAL_FUEL_TANK = b.comment("Millibuckets of fuel a scrubber's own tank holds, filled by pipe or by bucket.")
                .defineInRange("fuelTank", 8000, 1000, 64000);
        SEAL_PER_UNRATED_FACE = b.comment("Filters per hour each face of a room's walls adds when its block is not rated for "
                        + "the layer - the block tags polis_atmos:rated/<layer>, which the pack fills. A "
                        + "price, never a door: an unrated wall seals as well as a rated one.")
                .defineInRange("perUnratedFace", 0.01d, 0.0d, 10.0d);
        SEAL_RATED_FROM_LAYER = b.comment("The first layer that asks a room's walls to be rated; before it any wall that "
                        + "seals is rated. 2 is the Ash; 7 switches rating off.")
                .defineInRange("ratedFromLayer", 2, 0, 7);
        SEAL_DRAUGHT_FILTERS = b.comment("Seconds of the room's own burn it pays for each second it leaks through an open "
                        + "door, trapdoor or gate while it still has reserve to lose. An airlock - a small "
                        + "room between two doors - is what saves it.")
                .defineInRange("draughtFilters", 30.0d, 0.0d, 3600.0d);
        SEAL_FROST_FROM_LAYER = b.comment("From this layer on a scrubber with no heat set against it - a lit campfire or "
                        + "blaze burner, magma, lava, a vent: the block tag polis_atmos:scrubber_heat - holds "
                        + "only frostShare of the cells it would. 3 is the Hush; 7 switches it off.")
                .defineInRange("frostFromLayer", 3, 0, 7);
        SEAL_FROST_SHARE = b.comment("The share of its cells a scrubber in the frost with no heat holds.")
                .defineInRange("frostShare", 0.5d, 0.0d, 1.0d);
        SEAL_CONDENSATE_MB_PER_HOUR = b.comment("Millibuckets of water a running scrubber drips into its second tank an "
                        + "hour, which a pipe may draw off.")
                .defineInRange("condensateMbPerHour", 250, 0, 100000);
        b.pop();

        b.push("nerve");
        FROM_LAYER = b.comment("From this layer on (3 is Hush), nerve drains in the dark.")
                .defineInRange("fromLayer", 3, 0, 6);
        DRAIN_DARK = b.comment("Nerve lost per minute in the dark at fromLayer, before depth and company.")
                .defineInRange("drainDark", 1.0d, 0.0d, 100.0d);
        DRAIN_ALONE_FACTOR = b.comment("Multiplier on the drain with no moving ally in reach.")
                .defineInRange("drainAloneFactor", 2.0d, 0.0d, 10.0d);
        RESTORE_LIGHT = b.comment("Nerve regained per minute where the raw brightness (block and sky light, the sky "
                        + "dimmed for the time of day) is over 4.")
                .defineInRange("restoreLight", 2.0d, 0.0d, 100.0d);
        RESTORE_SERVED = b.comment("Nerve regained per minute inside a sealed, served room.")
                .defineInRange("restoreServed", 5.0d, 0.0d, 100.0d);
        SAFE_RESTORE = b.comment("Nerve regained per minute below fromLayer and in the Safe Zone.")
                .defineInRange("safeRestore", 5.0d, 0.0d, 100.0d);
        ALLY_RADIUS = b.comment("Blocks within which another player counts as company.")
                .defineInRange("allyRadius", 24, 1, 128);
        ALLY_MOVED_BLOCKS = b.comment("Blocks an ally must have walked in the last minute to count: "
                        + "somebody standing still beside you is not company.")
                .defineInRange("allyMovedBlocks", 20, 0, 1000);
        STRAIN_BELOW = b.comment("Under this nerve the dark is felt in the hands: work slows. A price, never a sight - "
                        + "nothing is shown and nothing comes.")
                .defineInRange("strainBelow", 40, 0, 100);
        STRAIN_MINING = b.comment("Mining speed multiplier while under strainBelow.")
                .defineInRange("strainMining", 0.8d, 0.1d, 1.0d);
        b.pop();

        b.push("fog");
        // Accepts any whole number from -1 upward. fogDistance() returns 0 unchanged, so whatever
        // reads it has to treat both -1 and 0 as the vanilla distance, as the config text says.
        FOG_DISTANCES = b.comment("Far-plane fog distance in blocks by layer 0..6; -1 or 0 leaves vanilla's. "
                        + "A shorter list is allowed; deeper layers read its last entry.")
                .defineList("distances", List.of(-1, -1, 256, 160, 96, 64, 48),
                        () -> -1, o -> ConfigNumbers.whole(o) && ((Number) o).intValue() >= -1);
        // Each entry must lie between 0 and 1. fogTintPercent() multiplies it by 100 and rounds,
        // so 0.3 becomes 30.
        FOG_TINT = b.comment("How far the fog colour leans to ash by layer 0..6, 0 (vanilla) to 1 (all ash). "
                        + "The Safe Zone is never tinted. A shorter list is allowed; deeper "
                        + "layers read its last entry.")
                .defineList("tint", List.of(0.0d, 0.1d, 0.2d, 0.3d, 0.4d, 0.5d, 0.6d),
                        () -> 0.0d, o -> ConfigNumbers.real(o) && between(o, 0.0d, 1.0d));
        b.pop();

        b.push("survey");
        SURVEY_BLIND_FROM_LAYER = b.comment("From this layer on (4 is Talmora), the map records ground only while a "
                        + "Theodolite is held. Read by the client, which receives this file.")
                .defineInRange("surveyBlindFromLayer", 4, 0, 7);
        b.pop();

        b.push("heart");
        HEART_STILL_DAYS = b.comment("Real days the Heart stays still once its valves fall.")
                .defineInRange("stillDays", 14, 1, 365);
        HEART_PULSE_FROM_LAYER = b.comment("From this layer on (5 is Xendar), the Heart is heard from its direction.")
                .defineInRange("pulseFromLayer", 5, 0, 6);
        HEART_PULSE_SECONDS = b.comment("Seconds between two pulses.")
                .defineInRange("pulseSeconds", 180, 1, 3600);
        HEART_DOSE_FACTOR_STILLED = b.comment("Multiplier on every layer's dose rate while the Heart is still.")
                .defineInRange("doseFactorStilled", 0.5d, 0.0d, 1.0d);
        HEART_VALVE_WINDOW_MINUTES = b.comment("Valves must all fall within this long after the gate is won.")
                .defineInRange("valveWindowMinutes", 10, 1, 120);
        HEART_GATE_RADIUS = b.comment("A gate won further than this from the Heart does not count.")
                .defineInRange("gateRadius", 64, 8, 256);
        HEART_REGISTER_RADIUS = b.comment("How far `heart register` looks for valves.")
                .defineInRange("registerRadius", 48, 8, 128);
        HEART_ALTAR_REFILL_MINUTES = b.comment("Minutes after a pearl is taken before the altar holds another.")
                .defineInRange("altarRefillMinutes", 60, 1, 10080);
        HEART_VALVE_KEY_SECONDS = b.comment("Inside the gate's window, every valve must fall within this many seconds of "
                + "the first, or the fallen ones seal again. A redstone clock arms them as well as hands.")
                .defineInRange("valveKeySeconds", 20, 1, 600);
        HEART_CHARGE_HOURS = b.comment("Hours of open air past the wall a demolition charge takes before it is inert. "
                + "Only time outside served air counts; at home and in a served room it keeps.")
                .defineInRange("chargeHours", 6, 1, 168);
        b.pop();

        b.push("posts");
        MESS_RADIUS = b.comment("Blocks within which others at a hot meal count as company at the table.")
                .defineInRange("messRadius", 8, 1, 32);
        MESS_COMPANY = b.comment("How many others, their eyes in served air too, make a hot meal a mess.")
                .defineInRange("messCompany", 2, 1, 16);
        STEADY_MINUTES = b.comment("Minutes Steady lasts after a hot meal eaten in company.")
                .defineInRange("steadyMinutes", 40, 1, 600);
        STEADY_FLOOR = b.comment("While Steady lasts, nerve does not fall below this. A bonus for company: "
                        + "nerve comes back alone through light and clean air exactly as it always did.")
                .defineInRange("steadyFloor", 50, 0, 100);
        b.pop();

        b.push("outpost");
        OUTPOST_MIN_CELLS = b.comment("The fewest cells of served air a room needs before an outpost marker in it charters an outpost.")
                .defineInRange("minCells", 200, 1, 100000);
        OUTPOST_MATURATION_MINUTES = b.comment("How long, without a break, an outpost marker's room must be served before "
                + "its outpost is chartered and goes on the maps. A room built to spam the map does "
                + "not survive this long of running a scrubber.")
                .defineInRange("maturationMinutes", 10, 0, 1440);
        OUTPOST_DERELICT_DAYS = b.comment("Days an outpost's room may go unserved before the outpost is derelict and "
                + "leaves every map. Its post charters it again once the room is served.")
                .defineInRange("derelictDays", 14, 1, 365);
        OUTPOST_PER_PARTY = b.comment("How many outposts one party - a person, or the body they act for - may have on "
                + "the maps at once. A post past it charters nothing until one is gone.")
                .defineInRange("perParty", 8, 1, 256);
        b.pop();

        b.push("weather");
        WEATHER_LEAST = b.comment("The fewest ash fronts a week draws.")
                .defineInRange("leastAWeek", 1, 0, 14);
        WEATHER_MOST = b.comment("The most ash fronts a week draws. A week draws evenly between the two.")
                .defineInRange("mostAWeek", 3, 0, 14);
        WEATHER_BORN_FROM = b.comment("The nearest layer a front may be born in (2 is the Ash): each is born at the far "
                + "edge of this layer or a deeper one and dies at the near edge of a nearer one.")
                .defineInRange("bornFromLayer", 2, 1, 6);
        WEATHER_HOURS_PER_LAYER = b.comment("Hours a front takes to cross one layer towards the wall, whatever the layer's width.")
                .defineInRange("hoursPerLayer", 2.0d, 0.25d, 24.0d);
        WEATHER_WIDTH = b.comment("How wide a front is, as a share of the layer it is crossing: 0.3 is 300 blocks in the Rose "
                + "and 2400 in the Hush. Standing still, a front takes hoursPerLayer times this to pass over.")
                .defineInRange("widthShare", 0.3d, 0.02d, 1.0d);
        WEATHER_DOSE_FACTOR = b.comment("How many times faster the dose grows in the thick of a front, outside served "
                + "air. Less at its edges.")
                .defineInRange("doseFactor", 3.0d, 1.0d, 10.0d);
        WEATHER_FOG = b.comment("The fog distance in blocks a front closes to in its thick. Mood only.")
                .defineInRange("fogDistance", 32, 8, 256);
        WEATHER_TINT = b.comment("How far the fog colour leans to ash in the thick of a front, 0 to 1. Mood only.")
                .defineInRange("fogTint", 0.9d, 0.0d, 1.0d);
        WEATHER_CRACK_PER_HOUR = b.comment("The chance an hour that one face of a served room's wall - glass or wool, "
                + "not rated for its layer, with open air outside it - gives way in the thick of a "
                + "front: glass cracks into a pane that lets air through, wool is torn off. Asked "
                + "once a minute, only where the chunk is loaded.")
                .defineInRange("crackPerHour", 0.3d, 0.0d, 1.0d);
        WEATHER_WARN_MINUTES = b.comment("How many minutes ahead a barometer reads a front coming to it.")
                .defineInRange("warnMinutes", 15, 1, 120);
        b.pop();

        b.push("cargo");
        CARGO_FIRST_SHARE = b.comment("What a carrier keeps of its speed once the load in its chest, its boat's chest or "
                + "the cart it pulls reaches Encumbered's first step (threshold1): a donkey, a mule, a "
                + "llama, a chest boat, a cart's puller, and a mount under its rider's own load "
                + "(riderCounts). A horse with nothing to carry keeps all of it. Never a refusal - "
                + "it is slower, and it still goes.")
                .defineInRange("firstShare", 0.6d, 0.05d, 1.0d);
        CARGO_SECOND_SHARE = b.comment("The same once the load reaches Encumbered's second step (threshold2).")
                .defineInRange("secondShare", 0.3d, 0.05d, 1.0d);
        CARGO_RIDER_COUNTS = b.comment("Whether what a rider carries on their own person - Encumbered's whole figure for "
                + "them - weighs on the mount as well. A horse with no load stays fast, and a rider's "
                + "pockets full of drums are a load; an honest kit is far under the first step.")
                .define("riderCounts", true);
        b.pop();

        b.push("oil");
        OIL_STROKE_SHARE = b.comment("What a pumpjack's stroke draws, as a share of what Diesel Generators would draw: a thousand "
                + "millibuckets times the arm ratio, doubled by a large crank. Small, so that a seep's flow "
                + "of a few buckets an hour is reached by a plant of several pumpjacks and not by one. "
                + "1 leaves the mod's own yield.")
                .defineInRange("strokeShare", 0.002d, 0.0001d, 1.0d);
        OIL_BUFFER_HOURS = b.comment("How much pressure a seep holds at most, in hours of its own flow: what a raider finds "
                + "waiting. Nothing is granted while it stands full.")
                .defineInRange("bufferHours", 6.0d, 0.25d, 48.0d);
        OIL_WEEK_DAY = b.comment("The day a seep's week turns on, 1 Monday to 7 Sunday. The turn clears "
                + "the week's count and never the pressure.")
                .defineInRange("weekStartsOn", 1, 1, 7);
        OIL_WEEK_HOUR = b.comment("The hour, UTC, the week turns at.")
                .defineInRange("weekStartsHourUtc", 0, 0, 23);
        OIL_DEAL_RADIUS = b.comment("How near a player comes, in blocks, before a seep's landmark is laid.")
                .defineInRange("dealRadius", 128, 16, 512);
        OIL_STIR_RAISE = b.comment("A week drawn to this share of its cap or more stirs a seep one step, to three: Tlin "
                + "walks towards the noise of a pump beating week after week.")
                .defineInRange("stirRaiseShare", 0.9d, 0.0d, 10.0d);
        OIL_STIR_LOWER = b.comment("A week drawn under this share of its cap settles a seep one step, to nought.")
                .defineInRange("stirLowerShare", 0.5d, 0.0d, 10.0d);
        OIL_STIR_RADIUS = b.comment("Blocks from a stirred seep's middle within which a player draws the dead to it.")
                .defineInRange("stirRadius", 64, 8, 256);
        OIL_STIR_PER_MINUTE = b.comment("How many of Tlin's dead come to a stirred seep a minute, on average, while "
                + "somebody is near it - by stir 1, 2, 3.")
                .defineList("stirSpawnsPerMinute", List.of(0.5d, 1.0d, 2.0d),
                        () -> 0.0d, o -> ConfigNumbers.real(o) && between(o, 0.0d, 60.0d));
        OIL_STIR_MOST_ALIVE = b.comment("The most of them standing round one seep at once - by stir 1, 2, 3. None comes past it.")
                .defineList("stirMostAlive", List.of(3, 5, 8),
                        () -> 0, o -> ConfigNumbers.whole(o) && between(o, 0d, 64d));
        // tryParse returns null for a malformed id, and the validator rejects that. Whether the id
        // is actually registered on the server is not checked here.
        OIL_STIR_MOBS = b.comment("Tlin's dead, by entity id; one is chosen for each that comes. An id this server does "
                + "not have is passed over, and an empty list sends none.")
                // an empty list is a valid setting: it sends none
                .<String>defineListAllowEmpty("stirMobs",
                        List.of("born_in_chaos_v1:decaying_zombie",
                                "born_in_chaos_v1:decrepit_skeleton",
                                "born_in_chaos_v1:barrel_zombie",
                                "born_in_chaos_v1:zombie_lumberjack",
                                "born_in_chaos_v1:skeleton_thrasher"),
                        () -> "",
                        o -> o instanceof String id && ResourceLocation.tryParse(id) != null);
        // A plain define with an explicit validator: an empty string passes, as does any id that
        // tryParse accepts.
        OIL_STIR_BOSS = b.comment("The warlord a seep at stir 3 draws, by entity id: weak, and sized for a crew of three. "
                + "Empty for none.")
                .define("stirBoss", "born_in_chaos_v1:supreme_bonescaller",
                        o -> o instanceof String id && (id.isEmpty() || ResourceLocation.tryParse(id) != null));
        OIL_STIR_BOSS_HOURS = b.comment("Hours between one warlord at a seep and the next.")
                .defineInRange("stirBossHours", 24, 1, 720);
        b.pop();

        b.push("wellhead");
        WELLHEAD_FEED_MB = b.comment("Lubricant one feed of a wellhead's seal takes, in millibuckets. A seal takes any "
                + "amount; this and feedHours are the rate.")
                .defineInRange("feedMb", 100, 1, 10000);
        WELLHEAD_FEED_HOURS = b.comment("Hours of seal that feedMb of lubricant buys.")
                .defineInRange("feedHours", 24, 1, 720);
        WELLHEAD_CAP_HOURS = b.comment("The most hours a seal may be fed ahead. Unfed this long it goes slack, and a "
                + "slack wellhead breaks in a hand.")
                .defineInRange("capHours", 72, 1, 720);
        WELLHEAD_SOFT_HOURS = b.comment("Hours a seal stays soft after it is placed or taken over. A new seal holds this "
                + "long on its own before it needs feeding.")
                .defineInRange("softHours", 6, 0, 168);
        WELLHEAD_SOFT_CUT_MINUTES = b.comment("Minutes of cutting a soft seal takes.")
                .defineInRange("softCutMinutes", 5, 1, 600);
        WELLHEAD_CUT_MINUTES = b.comment("Minutes of cutting a hard seal takes.")
                .defineInRange("cutMinutes", 30, 1, 600);
        WELLHEAD_CUT_WINDOW_MINUTES = b.comment("The minutes a cut's work must fall inside, from its first stroke, "
                + "counted in game ticks. A cut not finished inside it is lost, with the gas "
                + "it burned.")
                .defineInRange("cutWindowMinutes", 60, 1, 1440);
        WELLHEAD_TORCH_GAS_MB = b.comment("Millibuckets of gas a cutting torch's tank holds.")
                .defineInRange("torchGasMb", 1000, 100, 64000);
        WELLHEAD_CUT_GAS_MB_PER_MINUTE = b.comment("Millibuckets of gas a torch burns for each minute of cutting work. "
                + "It burns only while it cuts. Nought is a torch that needs no gas.")
                .defineInRange("cutGasMbPerMinute", 33, 0, 10000);
        WELLHEAD_CUT_REACH = b.comment("Blocks a cutter may be from the wellhead before the cut is lost.")
                .defineInRange("cutReach", 8, 2, 64);
        WELLHEAD_WILD_SHARE = b.comment("The share of a seep's week and flow its wild throat draws, for anybody and "
                + "with no wellhead. The other taps share the rest evenly. The Heart's well has none.")
                .defineInRange("wildShare", 0.15d, 0.0d, 0.9d);
        WELLHEAD_HARD_PER_MEMBER = b.comment("Hard seals a party may hold for each active member. Past that its newest "
                + "seals stay soft - never refused, only cheaper to cut.")
                .defineInRange("hardPerMember", 2, 0, 64);
        WELLHEAD_ACTIVE_HOURS = b.comment("Hours played in the last activeDays days that make a member active.")
                .defineInRange("activeHours", 3, 0, 336);
        WELLHEAD_ACTIVE_DAYS = b.comment("The window activeHours is counted over, in days. At most fourteen: "
                + "Polis keeps no more.")
                .defineInRange("activeDays", 7, 1, 14);
        WELLHEAD_FRESH_HOURS = b.comment("A holder who has played fewer hours than this in all seals soft only.")
                .defineInRange("freshHours", 10, 0, 10000);
        WELLHEAD_FRESH_DAYS = b.comment("And so does one the register first saw fewer days ago than this.")
                .defineInRange("freshDays", 7, 0, 365);
        b.pop();

        b.push("casts");
        CASTS_ENABLED = b.comment("Whether a spawner past the wall is given its layer's cast as its chunk is first made. "
                + "Off, new spawners keep what generation put in them; spawners already written stay written.")
                .define("enabled", true);
        b.pop();

        b.push("warlords");
        WARLORDS_ENABLED = b.comment("Whether a stronghold's warlord comes back after it fell. Off, a stronghold's boss "
                + "is the one its structure put down and no other.")
                .define("enabled", true);
        WARLORD_RETURN_DAYS = b.comment("Days after a stronghold's warlord fell before it may stand there again.")
                .defineInRange("returnDays", 7, 1, 365);
        WARLORD_NEAR_BLOCKS = b.comment("How near its place, on the furthest axis, a player has to come for a warlord "
                + "that is due to stand there again.")
                .defineInRange("nearBlocks", 96, 16, 512);
        WARLORD_HOLD_BLOCKS = b.comment("How far from a stronghold's middle, on the furthest axis, a boss counts as its "
                + "warlord - and a standing one keeps another from coming back.")
                .defineInRange("holdBlocks", 160, 32, 512);
        b.pop();

        // Built after the last pop, so every section above belongs to SPEC. Nothing is defined on
        // b after this point.
        SPEC = b.build();

        // The Heart's place lives in its own file, kept out of the common spec above.
        ModConfigSpec.Builder h = new ModConfigSpec.Builder();
        h.push("heart");
        HEART_ENABLED = h.comment("Off until an operator has placed the Heart and registered its valves.")
                .define("enabled", false);
        HEART_DIMENSION = h.comment("Dimension id of the Heart. Server only: this file is never sent to clients.")
                .define("dimension", "minecraft:overworld");
        // The horizontal coordinates are bounded to plus or minus 30,000,000, and y is bounded
        // -64..320, the overworld's default build range.
        HEART_X = h.defineInRange("x", 0, -30_000_000, 30_000_000);
        HEART_Y = h.defineInRange("y", 64, -64, 320);
        HEART_Z = h.defineInRange("z", 0, -30_000_000, 30_000_000);
        h.pop();
        // Built from its own builder h. onConfig's spec check compares against SPEC only, so
        // events for this spec return early there.
        HEART_SPEC = h.build();
    }

    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private AtmosConfig() {}

    /**
     * Only called after ConfigNumbers.real or whole has passed in the same && chain, so the cast
     * to Number does not meet other types. Both bounds are inclusive.
     */
    private static boolean between(Object number, double min, double max) {
        double value = ((Number) number).doubleValue();
        return value >= min && value <= max;
    }

    /** Dose per minute at layer, by rates. */
    public static double rate(int layer) {
        // Builds a fresh rates array on every call, so a reloaded list takes effect immediately.
        // Looking up a layer within the array is left to Exposure.rateAt.
        return Exposure.rateAt(rates(), layer);
    }

    private static double[] rates() {
        // Converts each boxed Number to a double, so whole entries such as 3 and real entries such
        // as 3.0 end up the same.
        return RATES.get().stream().mapToDouble(Number::doubleValue).toArray();
    }

    /** The dose numbers as configured. */
    public static Exposure.Numbers numbers() {
        // intValue() truncates rather than rounds, so a threshold written as 33.9 arrives as 33.
        int[] thresholds = THRESHOLDS.get().stream().mapToInt(Number::intValue).toArray();
        // The arguments follow the order of the Exposure.Numbers constructor: rates, served fall,
        // safe fall, aloft factor, thresholds.
        return new Exposure.Numbers(rates(), FALL_SERVED.get(), FALL_SAFE.get(),
                ALOFT_FACTOR.get(), thresholds);
    }

    /** Dose multiplier for a filter tier; 1 with no filter. */
    public static double maskMultiplier(int filterTier) {
        List<? extends Number> m = MULTIPLIERS.get();
        // A negative tier means no filter and returns 1. Otherwise the tier is clamped to the last
        // entry, so with the defaults tier 1 gives 0.5 and tier 5 gives 0.25.
        return filterTier < 0 ? 1.0d : m.get(Math.min(filterTier, m.size() - 1)).doubleValue();
    }

    /** Seconds a filter lasts at layer, by deepFromLayer. */
    public static double filterSeconds(int layer) {
        // The comparison is inclusive: with the defaults, layer 5 uses 5 deep minutes (300
        // seconds), while layer 4 uses 10 minutes (600 seconds).
        double minutes = layer >= MASK_DEEP_FROM_LAYER.get()
                ? FILTER_MINUTES_DEEP.get() : FILTER_MINUTES.get();
        return 60.0d * minutes;
    }

    /** Dose added by eating tainted food at layer, by deepFromLayer. */
    public static double taint(int layer) {
        return layer >= TAINT_DEEP_FROM_LAYER.get() ? TAINT_DEEP.get() : TAINT_SHALLOW.get();
    }

    // Contamination reads fall back to the defaults until the spec is loaded.

    /** Dose a minute for a contaminated stack in active use, by layer. */
    public static double[] contaminationActive() {
        // Returns a new array on every call, so callers may change it without touching the config.
        List<? extends Number> values = SPEC.isLoaded()
                ? CONTAMINATION_ACTIVE.get() : CONTAMINATION_ACTIVE.getDefault();
        return values.stream().mapToDouble(Number::doubleValue).toArray();
    }

    /** What each carried stack held by the pocket rate costs a minute. */
    public static double contaminationPocket() {
        return SPEC.isLoaded() ? CONTAMINATION_POCKET.get() : CONTAMINATION_POCKET.getDefault();
    }

    public static int contaminationPocketCap() {
        return SPEC.isLoaded() ? CONTAMINATION_POCKET_CAP.get() : CONTAMINATION_POCKET_CAP.getDefault();
    }

    /** What each carried stack past the pocket rate costs a minute. */
    public static double contaminationOverCap() {
        return SPEC.isLoaded()
                ? CONTAMINATION_OVER_CAP.get() : CONTAMINATION_OVER_CAP.getDefault();
    }

    /** Minutes after which carried food spoils at layer; nought is nothing
     * spoils there. */
    public static double foodMinutes(int layer) {
        List<? extends Number> minutes = SPEC.isLoaded()
                ? CONTAMINATION_FOOD_MINUTES.get() : CONTAMINATION_FOOD_MINUTES.getDefault();
        // A negative layer or an empty list gives 0, the same value that means nothing spoils in
        // that layer.
        if (layer < 0 || minutes.isEmpty()) {
            return 0.0d;
        }
        // Layers past the end of the list read its last entry. With the defaults, layer 2 gives 20
        // minutes and layer 9 gives 3.
        return minutes.get(Math.min(layer, minutes.size() - 1)).doubleValue();
    }

    /** The chamber's clocks, by the layer a load came out of. */
    public static double[] deconSeconds() {
        List<? extends Number> values = SPEC.isLoaded()
                ? DECON_SECONDS.get() : DECON_SECONDS.getDefault();
        return values.stream().mapToDouble(Number::doubleValue).toArray();
    }

    /**
     * deconLoadSize and deconStressPerRpm are the only decon readings that contaminationRules()
     * does not bundle. Callers reach them through these getters alone.
     */
    public static int deconLoadSize() {
        return SPEC.isLoaded() ? DECON_LOAD_SIZE.get() : DECON_LOAD_SIZE.getDefault();
    }

    public static int deconWaterMb() {
        return SPEC.isLoaded() ? DECON_WATER_MB.get() : DECON_WATER_MB.getDefault();
    }

    public static int deconLoadsPerFilter() {
        return SPEC.isLoaded() ? DECON_LOADS_PER_FILTER.get() : DECON_LOADS_PER_FILTER.getDefault();
    }

    public static double deconFieldFilterFactor() {
        return SPEC.isLoaded()
                ? DECON_FIELD_FILTER_FACTOR.get() : DECON_FIELD_FILTER_FACTOR.getDefault();
    }

    public static int deconMinSpeed() {
        return SPEC.isLoaded() ? DECON_MIN_SPEED.get() : DECON_MIN_SPEED.getDefault();
    }

    public static double deconStressPerRpm() {
        return SPEC.isLoaded()
                ? DECON_STRESS_PER_RPM.get() : DECON_STRESS_PER_RPM.getDefault();
    }

    /** Dose granted on arriving past the wall. */
    public static double teleport() {
        // Reads the loaded value directly, with no default fallback, unlike the contamination and
        // seal getters.
        return TELEPORT.get();
    }

    /** Dose a respawn lands on, past the wall. */
    public static double respawn() {
        return RESPAWN.get();
    }

    /**
     * Warns when a loaded config's respawn dose is not under the first
     * threshold, which would loop a player's deaths in a served bed.
     */
    public static void onConfig(ModConfigEvent event) {
        // Unloading events, and events for any other config including HEART_SPEC, stop here. The
        // check therefore runs only when the main file loads or reloads.
        if (event instanceof ModConfigEvent.Unloading || event.getConfig().getSpec() != SPEC) {
            return;
        }
        // Only logs a warning. The configured respawn dose is kept as it is and nothing is
        // corrected.
        if (!Exposure.respawnBelowPoison(RESPAWN.get(), THRESHOLDS.get())) {
            PolisAtmos.LOGGER.warn("polis_atmos: dose.respawn = {} is not under the first threshold {}: a "
                            + "player who respawns past the wall will be poisoned to death in a "
                            + "served bed, again and again. Set it below the first threshold.",
                    RESPAWN.get(), THRESHOLDS.get().get(0));
        }
    }

    public static long loginGraceMillis() {
        // Multiplying by 1000L makes the product a long, so the default 10 seconds becomes 10,000
        // ms.
        return LOGIN_GRACE_SECONDS.get() * 1000L;
    }

    public static int thirdsFromLayer() {
        return THIRDS_FROM_LAYER.get();
    }

    public static String sulphurEffect() {
        return SULPHUR_EFFECT.get();
    }

    public static boolean applyEffectInModule() {
        return APPLY_IN_MODULE.get();
    }

    public static int sulphurTicks() {
        return SULPHUR_TICKS.get();
    }

    public static int aloftAirBelow() {
        return ALOFT_AIR_BELOW.get();
    }

    public static int daylightFromLayer() {
        return DAYLIGHT_FROM_LAYER.get();
    }

    public static int daylightMaxLight() {
        return DAYLIGHT_MAX_LIGHT.get();
    }

    public static int[] filterTiers() {
        // Returns a fresh array, and replaces an empty list with {0} so every layer still asks for
        // the lowest tier.
        int[] tiers = SEAL_FILTER_TIERS.get().stream().mapToInt(Number::intValue).toArray();
        return tiers.length == 0 ? new int[]{0} : tiers;
    }

    public static int fuelFromLayer() {
        // Before SPEC loads this returns the default 4, so early callers see fuel starting at
        // layer 4.
        return SPEC.isLoaded() ? SEAL_FUEL_FROM_LAYER.get() : SEAL_FUEL_FROM_LAYER.getDefault();
    }

    public static double fuelPerFilter() {
        return SPEC.isLoaded() ? SEAL_FUEL_PER_FILTER.get() : SEAL_FUEL_PER_FILTER.getDefault();
    }

    public static int fuelTank() {
        return SPEC.isLoaded() ? SEAL_FUEL_TANK.get() : SEAL_FUEL_TANK.getDefault();
    }

    public static double perUnratedFace() {
        return SPEC.isLoaded() ? SEAL_PER_UNRATED_FACE.get() : SEAL_PER_UNRATED_FACE.getDefault();
    }

    public static int ratedFromLayer() {
        // value() picks the live value or the default according to the flag passed in, here
        // SPEC.isLoaded() read at the moment of the call.
        return value(SEAL_RATED_FROM_LAYER, SPEC.isLoaded());
    }

    public static double draughtFilters() {
        return SPEC.isLoaded() ? SEAL_DRAUGHT_FILTERS.get() : SEAL_DRAUGHT_FILTERS.getDefault();
    }

    public static int frostFromLayer() {
        return value(SEAL_FROST_FROM_LAYER, SPEC.isLoaded());
    }

    public static double frostShare() {
        return SPEC.isLoaded() ? SEAL_FROST_SHARE.get() : SEAL_FROST_SHARE.getDefault();
    }

    public static int condensateMbPerHour() {
        return value(SEAL_CONDENSATE_MB_PER_HOUR, SPEC.isLoaded());
    }

    public static int[] bloomTiers() {
        // Same conversion and empty-list guard as filterTiers(), applied to the bloom list.
        int[] tiers = BLOOM_TIERS.get().stream().mapToInt(Number::intValue).toArray();
        return tiers.length == 0 ? new int[]{0} : tiers;
    }

    public static Nerve.Rates nerveRates() {
        // The arguments follow the order of the Nerve.Rates constructor, with FROM_LAYER last.
        // Like the other nerve reads, these have no default fallback.
        return new Nerve.Rates(DRAIN_DARK.get(), DRAIN_ALONE_FACTOR.get(),
                RESTORE_LIGHT.get(), RESTORE_SERVED.get(), SAFE_RESTORE.get(), FROM_LAYER.get());
    }

    /** The fog distance a layer asks for; -1 is vanilla's. */
    public static int fogDistance(int layer) {
        List<? extends Number> d = FOG_DISTANCES.get();
        // A negative layer or an empty list gives -1. Otherwise the layer is clamped to the last
        // entry, so with the defaults layer 2 gives 256 and layer 8 gives 48.
        return layer < 0 || d.isEmpty() ? -1 : d.get(Math.min(layer, d.size() - 1)).intValue();
    }

    /** How far a layer's fog leans to ash, in percent; 0 for none. */
    public static int fogTintPercent(int layer) {
        List<? extends Number> t = FOG_TINT.get();
        if (layer < 0 || t.isEmpty()) {
            return 0;
        }
        // Math.round returns a long, which is cast to int. A share of 0.25 becomes 25, and 0.125
        // becomes 13.
        return (int) Math.round(100.0d * t.get(Math.min(layer, t.size() - 1)).doubleValue());
    }

    public static int wildCheckSeconds() {
        return WILD_CHECK_SECONDS.get();
    }

    public static boolean castsEnabled() {
        return CASTS_ENABLED.get();
    }

    public static boolean warlordsEnabled() {
        return WARLORDS_ENABLED.get();
    }

    public static int warlordReturnDays() {
        return WARLORD_RETURN_DAYS.get();
    }

    public static int warlordNearBlocks() {
        return WARLORD_NEAR_BLOCKS.get();
    }

    public static int warlordHoldBlocks() {
        return WARLORD_HOLD_BLOCKS.get();
    }

    public static boolean heartEnabled() {
        return HEART_ENABLED.get();
    }

    public static String heartDimension() {
        return HEART_DIMENSION.get();
    }

    public static int heartX() {
        return HEART_X.get();
    }

    public static int heartY() {
        return HEART_Y.get();
    }

    public static int heartZ() {
        return HEART_Z.get();
    }

    public static int heartValveWindowMinutes() {
        return HEART_VALVE_WINDOW_MINUTES.get();
    }

    public static int heartGateRadius() {
        return HEART_GATE_RADIUS.get();
    }

    public static int heartRegisterRadius() {
        return HEART_REGISTER_RADIUS.get();
    }

    public static int heartAltarRefillMinutes() {
        return HEART_ALTAR_REFILL_MINUTES.get();
    }

    public static int heartStillDays() {
        return HEART_STILL_DAYS.get();
    }

    /**
     * Reads with a default fallback, so calling this before SPEC loads returns the default 4.
     */
    public static int surveyBlindFromLayer() {
        return SPEC.isLoaded() ? SURVEY_BLIND_FROM_LAYER.get() : SURVEY_BLIND_FROM_LAYER.getDefault();
    }

    public static int heartPulseFromLayer() {
        return HEART_PULSE_FROM_LAYER.get();
    }

    public static int heartPulseSeconds() {
        return HEART_PULSE_SECONDS.get();
    }

    public static double heartDoseFactorStilled() {
        return HEART_DOSE_FACTOR_STILLED.get();
    }

    public static int messRadius() {
        return MESS_RADIUS.get();
    }

    public static int messCompany() {
        return MESS_COMPANY.get();
    }

    public static int steadyMinutes() {
        return STEADY_MINUTES.get();
    }

    public static int steadyFloor() {
        return STEADY_FLOOR.get();
    }

    public static int outpostMinCells() {
        return value(OUTPOST_MIN_CELLS, SPEC.isLoaded());
    }

    public static int outpostMaturationMinutes() {
        return value(OUTPOST_MATURATION_MINUTES, SPEC.isLoaded());
    }

    public static int outpostDerelictDays() {
        return value(OUTPOST_DERELICT_DAYS, SPEC.isLoaded());
    }

    public static int outpostPerParty() {
        return value(OUTPOST_PER_PARTY, SPEC.isLoaded());
    }

    /** The outposts' rules, by this file's reading of them. */
    public static OutpostRules outpostRules() {
        // The four outpost values come from this file. The last three arguments are fixed numbers,
        // not config values.
        return new OutpostRules(outpostMinCells(), outpostMaturationMinutes(),
                outpostDerelictDays(), outpostPerParty(), 1, 9, 1_000_000);
    }

    public static FrontRule.Shape frontShape() {
        // isLoaded() is read once, so all five shape values come from the same source: either all
        // live or all defaults.
        boolean loaded = SPEC.isLoaded();
        return new FrontRule.Shape(
                value(WEATHER_LEAST, loaded), value(WEATHER_MOST, loaded),
                value(WEATHER_BORN_FROM, loaded), value(WEATHER_HOURS_PER_LAYER, loaded),
                value(WEATHER_WIDTH, loaded));
    }

    public static double frontDoseFactor() {
        return value(WEATHER_DOSE_FACTOR, SPEC.isLoaded());
    }

    public static int frontFog() {
        return value(WEATHER_FOG, SPEC.isLoaded());
    }

    public static int frontTintPercent() {
        // Uses PERCENT, so the default 0.9 becomes 90.
        return (int) Math.round(PERCENT * value(WEATHER_TINT, SPEC.isLoaded()));
    }

    public static double frontCrackPerHour() {
        return value(WEATHER_CRACK_PER_HOUR, SPEC.isLoaded());
    }

    public static int frontWarnMinutes() {
        return value(WEATHER_WARN_MINUTES, SPEC.isLoaded());
    }

    /** The fronts' rules, by this file's reading of them. */
    public static WeatherRules weatherRules() {
        FrontRule.Shape shape = frontShape();
        // widthShare and crackPerHour are sent as rounded percentages (0.3 becomes 30 for each),
        // while doseFactor stays a double. The argument order must match the WeatherRules
        // constructor.
        return new WeatherRules(shape.least(), shape.most(), shape.bornFrom(),
                shape.hoursPerLayer(), (int) Math.round(PERCENT * shape.widthShare()),
                frontDoseFactor(), (int) Math.round(PERCENT * frontCrackPerHour()),
                frontWarnMinutes());
    }

    /** What a carrier keeps of its speed once its load reaches the first step.
     * At the second step it keeps the second share. */
    public static double cargoFirstShare() {
        return CARGO_FIRST_SHARE.get();
    }

    public static double cargoSecondShare() {
        return CARGO_SECOND_SHARE.get();
    }

    /** Whether what a rider carries weighs on the mount as well. */
    public static boolean cargoRiderCounts() {
        return CARGO_RIDER_COUNTS.get();
    }

    public static int heartValveKeySeconds() {
        return HEART_VALVE_KEY_SECONDS.get();
    }

    public static int heartChargeSeconds() {
        // The hours are converted to seconds in int arithmetic; the maximum of 168 hours gives
        // 604,800, well within range.
        int hours = SPEC.isLoaded() ? HEART_CHARGE_HOURS.get() : HEART_CHARGE_HOURS.getDefault();
        return hours * 3600;
    }

    /** What a pumpjack's stroke draws, as a share of the generator's draw. */
    public static double oilStrokeShare() {
        return OIL_STROKE_SHARE.get();
    }

    /** How much pressure a seep holds at most, in hours of its own flow. */
    public static double oilBufferHours() {
        return OIL_BUFFER_HOURS.get();
    }

    public static int oilWeekDay() {
        return OIL_WEEK_DAY.get();
    }

    public static int oilWeekHour() {
        return OIL_WEEK_HOUR.get();
    }

    public static int oilDealRadius() {
        return OIL_DEAL_RADIUS.get();
    }

    /** The share of its cap a week must be drawn to before the seep is stirred. */
    public static double oilStirRaiseShare() {
        return OIL_STIR_RAISE.get();
    }

    public static double oilStirLowerShare() {
        return OIL_STIR_LOWER.get();
    }

    public static int oilStirRadius() {
        return OIL_STIR_RADIUS.get();
    }

    /** The spawn rate at a stir: nought at stir 0 or below, the list's last
     * entry past its end. */
    public static double oilStirPerMinute(int stir) {
        // byStir() returns a Number, which is converted here. Stir 0 gives 0.0, and stir 2 gives
        // 1.0 with the defaults.
        return byStir(OIL_STIR_PER_MINUTE.get(), stir).doubleValue();
    }

    public static int oilStirMostAlive(int stir) {
        return byStir(OIL_STIR_MOST_ALIVE.get(), stir).intValue();
    }

    private static Number byStir(List<? extends Number> list, int stir) {
        // Stir counts from 1 while the list counts from 0, hence the -1. A stir larger than the
        // list clamps to the last entry, so stir 5 on three entries reads index 2. Stir 0 or
        // below, or an empty list, returns the Integer 0.
        return stir <= 0 || list.isEmpty() ? 0 : list.get(Math.min(stir, list.size()) - 1);
    }

    public static List<? extends String> oilStirMobs() {
        return OIL_STIR_MOBS.get();
    }

    public static String oilStirBoss() {
        return OIL_STIR_BOSS.get();
    }

    public static long oilStirBossMillis() {
        // The long multiplier avoids int overflow: the maximum of 720 hours gives 2,592,000,000
        // ms, which is beyond the int range.
        return OIL_STIR_BOSS_HOURS.get() * 3_600_000L;
    }

    /** A millibucket of lubricant buys this many milliseconds of seal. */
    public static long wellheadMillisPerMb() {
        // The multiplication is done in long arithmetic and the division is integer, so the
        // remainder is dropped. The defaults give 86,400,000 / 100 = 864,000 ms per mB, while
        // feedHours 1 and feedMb 7 would give 514,285.
        return WELLHEAD_FEED_HOURS.get() * 3_600_000L / WELLHEAD_FEED_MB.get();
    }

    /** The most seal a wellhead may be fed ahead. */
    public static long wellheadCapMillis() {
        // The long multiplier keeps the maximum of 720 hours exact at 2,592,000,000 ms.
        return WELLHEAD_CAP_HOURS.get() * 3_600_000L;
    }

    /** The seal a new wellhead holds on its own. */
    public static long wellheadSoftMillis() {
        // The default 6 hours becomes 21,600,000 ms; a setting of 0 gives a new seal no soft time.
        return WELLHEAD_SOFT_HOURS.get() * 3_600_000L;
    }

    public static int wellheadCutTicks(boolean soft) {
        int minutes = soft ? WELLHEAD_SOFT_CUT_MINUTES.get() : WELLHEAD_CUT_MINUTES.get();
        // int arithmetic is enough here: the maximum of 600 minutes gives 720,000 ticks.
        return minutes * 60 * 20;
    }

    public static long wellheadCutWindowTicks() {
        // The 60L makes the whole product a long; the maximum of 1440 minutes gives 1,728,000
        // ticks.
        return WELLHEAD_CUT_WINDOW_MINUTES.get() * 60L * 20L;
    }

    public static int torchGasMb() {
        // Falls back to the default of 1000 mB before SPEC loads, as tapRules() does for the same
        // value.
        return value(WELLHEAD_TORCH_GAS_MB, SPEC.isLoaded());
    }

    public static int cutGasMbPerMinute() {
        return value(WELLHEAD_CUT_GAS_MB_PER_MINUTE, SPEC.isLoaded());
    }

    public static int wellheadCutReach() {
        return WELLHEAD_CUT_REACH.get();
    }

    /** The share of a seep's draw the wild throat takes; the rest is the taps'. */
    public static double wellheadWildShare() {
        return WELLHEAD_WILD_SHARE.get();
    }

    public static int wellheadHardPerMember() {
        return WELLHEAD_HARD_PER_MEMBER.get();
    }

    public static long wellheadActiveSeconds() {
        // 3_600L makes the product a long, so the default 3 hours becomes 10,800 seconds.
        return WELLHEAD_ACTIVE_HOURS.get() * 3_600L;
    }

    public static int wellheadActiveDays() {
        return WELLHEAD_ACTIVE_DAYS.get();
    }

    public static long wellheadFreshSeconds() {
        return WELLHEAD_FRESH_HOURS.get() * 3_600L;
    }

    public static long wellheadFreshMillis() {
        // The default 7 days becomes 604,800,000 ms. The maximum of 365 days needs the long
        // multiplier to avoid overflow.
        return WELLHEAD_FRESH_DAYS.get() * 86_400_000L;
    }

    /** The taps' rules, by this file's reading of them. */
    public static TapRules tapRules() {
        // A single loaded flag is used for every value below, so the bundle is never a mix of live
        // values and defaults.
        boolean loaded = SPEC.isLoaded();
        // The arguments are positional and must match the TapRules constructor. wildShare is the
        // only one converted, into a rounded percentage: 0.15 becomes 15.
        return new TapRules(
                value(WELLHEAD_FEED_MB, loaded), value(WELLHEAD_FEED_HOURS, loaded),
                value(WELLHEAD_CAP_HOURS, loaded), value(WELLHEAD_SOFT_HOURS, loaded),
                value(WELLHEAD_SOFT_CUT_MINUTES, loaded), value(WELLHEAD_CUT_MINUTES, loaded),
                value(WELLHEAD_CUT_WINDOW_MINUTES, loaded), value(WELLHEAD_CUT_REACH, loaded),
                (int) Math.round(PERCENT * (loaded
                        ? WELLHEAD_WILD_SHARE.get() : WELLHEAD_WILD_SHARE.getDefault())),
                value(WELLHEAD_HARD_PER_MEMBER, loaded), value(WELLHEAD_ACTIVE_HOURS, loaded),
                value(WELLHEAD_ACTIVE_DAYS, loaded), value(WELLHEAD_FRESH_HOURS, loaded),
                value(WELLHEAD_FRESH_DAYS, loaded), value(WELLHEAD_TORCH_GAS_MB, loaded),
                value(WELLHEAD_CUT_GAS_MB_PER_MINUTE, loaded));
    }

    /** The seals' rules, by this file's reading of them and the registries'
     * filters. */
    public static SealRules sealRules() {
        // A tier outside the registered filters asks for the nearest one.
        boolean loaded = SPEC.isLoaded();
        // When loaded, filterTiers() supplies the tiers along with its empty-list guard. Otherwise
        // the defaults are converted directly, giving seven tiers.
        int[] tiers = loaded
                ? filterTiers()
                : SEAL_FILTER_TIERS.getDefault().stream().mapToInt(Number::intValue).toArray();
        java.util.List<String> filters = new java.util.ArrayList<>();
        for (int tier : tiers) {
            // Clamps the tier to the registered filters. With two registered filters, for example,
            // tier 2 would read index 1, and a negative tier reads index 0.
            int known = Math.max(0, Math.min(AtmosItems.FILTERS.size() - 1, tier));
            Item filter = AtmosItems.FILTERS.get(known).get();
            // Item.getDescriptionId gives the item's translation key, so the rules carry keys
            // rather than item objects.
            filters.add(filter.getDescriptionId());
        }
        // List.copyOf hands out an unmodifiable list. frostShare is sent as a rounded percentage,
        // 0.5 as 50. The last three arguments are fixed numbers, not config values.
        return new SealRules(
                value(SEAL_MAX_EXTENT, loaded), value(SEAL_RESERVE_SECONDS, loaded),
                fuelFromLayer(), java.util.List.copyOf(filters),
                perUnratedFace(), ratedFromLayer(),
                draughtFilters(), frostFromLayer(), (int) Math.round(PERCENT * frostShare()),
                condensateMbPerHour(), 25, 6, 2);
    }

    /** The decontamination maths' rules, by this file's reading of them. */
    public static ContaminationRules contaminationRules() {
        // Both arrays fall back to defaults before SPEC loads, so this bundle can be built at any
        // time.
        double[] active = contaminationActive();
        double[] seconds = deconSeconds();
        // Layer 6 is the deepest, matching the 0..6 layer lists above. The bundle reports each
        // per-layer setting at layer 0 and at this layer.
        int deepest = 6;
        // DeconRule.ticks returns ticks, and dividing by TICKS_PER_SECOND turns them back into
        // seconds, so 200 ticks would go out as 10.0. The argument order must match the
        // ContaminationRules constructor.
        return new ContaminationRules(
                CarryRule.activeRate(0, active), CarryRule.activeRate(deepest, active),
                contaminationPocket(), contaminationPocketCap(), contaminationOverCap(),
                foodMinutes(0), foodMinutes(deepest),
                DeconRule.ticks(0, seconds) / TICKS_PER_SECOND,
                DeconRule.ticks(deepest, seconds) / TICKS_PER_SECOND,
                deconLoadsPerFilter(), deconFieldFilterFactor(),
                deconMinSpeed(), deconWaterMb());
    }

    private static int value(ModConfigSpec.IntValue value, boolean loaded) {
        // Returns the live value when loaded and the default otherwise, which keeps rule builders
        // usable before the config file is read.
        return loaded ? value.get() : value.getDefault();
    }

    private static double value(ModConfigSpec.DoubleValue value, boolean loaded) {
        // The double version of the same choice, used for the weather values.
        return loaded ? value.get() : value.getDefault();
    }
}
