package net.lordedex.arms.art;

import java.util.Locale;

import net.lordedex.arms.rule.DamageRule.Swing;

/**
 * The combat arts: for each, its blows (one every six ticks after the wind-up), its reach and lunge, its arc and
 * swing, what a landed blow does, its damage against a standing and an open body, its penetration, the default
 * cooldown, stamina and recovery its config starts from, and its Better Combat animations.
 */
public enum Art {
    /**
     * Arguments in order: blows, wind-up ticks, added reach, lunge, shape, effect, damage share,
     * open multiplier, added penetration. Then the default cooldown ticks, stamina and recovery
     * ticks, then the one- and two-handed animations. FLURRY's three blows land at ticks 8, 14 and
     * 20.
     */
    FLURRY(3, 8, 0.0, false, new Shape(30, false, Swing.CUT), ArtEffect.NONE, 0.6, 1.25, 0,
            100, 1.5F, 10,
            new String[] {"bettercombat:one_handed_slash_horizontal_right", "bettercombat:one_handed_slash_horizontal_left"},
            new String[] {"bettercombat:two_handed_slash_horizontal_right", "bettercombat:two_handed_slash_horizontal_left"}),
    LUNGE(1, 6, 1.5, true, new Shape(15, false, Swing.THRUST), ArtEffect.NONE, 1.4, 1.5, 1,
            120, 2.0F, 12,
            new String[] {"bettercombat:one_handed_stab"},
            new String[] {"bettercombat:two_handed_stab_right"}),
    BIND(1, 10, 0.0, false, new Shape(30, false, Swing.CUT), ArtEffect.OPENS, 0.8, 1.0, 0,
            160, 1.0F, 8,
            new String[] {"bettercombat:one_handed_slash_vertical_right"},
            new String[] {"bettercombat:two_handed_slash_vertical_right"}),
    DISARM(1, 10, 0.0, false, new Shape(20, false, Swing.THRUST), ArtEffect.DISARMS, 0.5, 1.0, 0,
            200, 1.0F, 8,
            new String[] {"bettercombat:one_handed_uppercut_right"},
            new String[] {"bettercombat:two_handed_slash_vertical_left"}),
    HAMSTRING(1, 8, 0.0, false, new Shape(30, false, Swing.CUT), ArtEffect.HOBBLES, 0.8, 1.25, 0,
            140, 1.0F, 10,
            new String[] {"bettercombat:one_handed_slash_horizontal_left"},
            new String[] {"bettercombat:two_handed_slash_horizontal_left"}),
    /**
     * COUP against an open body deals 1.5 × 2.0 = 3.0 times attack damage per blow, before the
     * config's damage scale.
     */
    COUP(1, 12, 0.0, false, new Shape(15, false, Swing.THRUST), ArtEffect.NONE, 1.5, 2.0, 2,
            200, 1.0F, 14,
            new String[] {"bettercombat:one_handed_stab"},
            new String[] {"bettercombat:two_handed_stab_right"}),
    /**
     * CLEAVE is the only art whose shape strikes every body inside its arc, here 75 degrees either
     * side of the look.
     */
    CLEAVE(1, 14, 0.5, false, new Shape(75, true, Swing.SWEEP), ArtEffect.STAGGERS, 1.0, 1.25, 0,
            160, 2.5F, 16,
            new String[] {"bettercombat:one_handed_slash_horizontal_right"},
            new String[] {"bettercombat:two_handed_spin"}),
    SUNDER(1, 16, 0.0, false, new Shape(30, false, Swing.BASH), ArtEffect.DISARMS, 1.2, 1.0, 1,
            200, 2.5F, 16,
            new String[] {"bettercombat:one_handed_slash_vertical_right"},
            new String[] {"bettercombat:two_handed_slam"}),
    CHARGE(1, 10, 1.0, true, new Shape(30, false, Swing.BASH), ArtEffect.STAGGERS, 1.3, 1.5, 1,
            160, 3.0F, 14,
            new String[] {"bettercombat:one_handed_slash_vertical_right"},
            new String[] {"bettercombat:two_handed_slam"}),
    BUTT_STROKE(1, 8, 0.0, false, new Shape(30, false, Swing.BASH), ArtEffect.STAGGERS, 0.7, 1.0, 0,
            120, 1.0F, 10,
            new String[] {"bettercombat:one_handed_punch"},
            new String[] {"bettercombat:two_handed_slam"});

    /** The arc of a blow: its half-angle in degrees, whether it strikes every body inside or only the nearest, and its swing. */
    public record Shape(double halfAngle, boolean all, Swing swing) {
    }

    /** Ticks between one blow of an art and the next. */
    public static final int HIT_SPACING = 6;

    /**
     * Must be at least 1: lastHitTick assumes one blow, and with zero it would fall before the
     * wind-up.
     */
    private final int hits;
    private final int windupTicks;
    private final double reach;
    private final boolean lunge;
    private final Shape shape;
    private final ArtEffect effect;
    private final double damage;
    private final double openDamage;
    private final int pen;
    private final int cooldownTicks;
    private final float stamina;
    private final int recoveryTicks;
    private final String[] oneHanded;
    private final String[] twoHanded;

    Art(int hits, int windupTicks, double reach, boolean lunge, Shape shape, ArtEffect effect, double damage,
            double openDamage, int pen, int cooldownTicks, float stamina, int recoveryTicks, String[] oneHanded,
            String[] twoHanded) {
        this.hits = hits;
        this.windupTicks = windupTicks;
        this.reach = reach;
        this.lunge = lunge;
        this.shape = shape;
        this.effect = effect;
        this.damage = damage;
        this.openDamage = openDamage;
        this.pen = pen;
        this.cooldownTicks = cooldownTicks;
        this.stamina = stamina;
        this.recoveryTicks = recoveryTicks;
        this.oneHanded = oneHanded;
        this.twoHanded = twoHanded;
    }

    /** The translation key of the art's name. */
    public String key() {
        // Derived from the constant's name, as is the art's section in ArtConfig. Renaming a
        // constant changes both its translation key and where its costs are read from.
        return "polis_arms.art." + name().toLowerCase(Locale.ROOT);
    }

    /** How many blows the art deals. */
    public int hits() {
        return hits;
    }

    /** Ticks from the release to the first blow. */
    public int windupTicks() {
        return windupTicks;
    }

    /** Ticks from the release to the last blow. */
    public int lastHitTick() {
        // FLURRY: 8 + 6 × 2 = 20. A single-blow art's last blow lands on its wind-up tick.
        return windupTicks + HIT_SPACING * (hits - 1);
    }

    /** Blocks of reach the art adds to the weapon's. */
    public double reach() {
        return reach;
    }

    /** Whether the striker dashes forward on release. */
    public boolean lunge() {
        return lunge;
    }

    public Shape shape() {
        return shape;
    }

    public ArtEffect effect() {
        return effect;
    }

    /** The share of the striker's attack damage each blow deals. */
    public double damage() {
        return damage;
    }

    /** The further multiplier against an open body. */
    public double openDamage() {
        return openDamage;
    }

    /** Penetration the art adds to the weapon's. */
    public int pen() {
        return pen;
    }

    /** The cooldown its config starts from, in ticks. */
    public int defaultCooldownTicks() {
        return cooldownTicks;
    }

    /** The stamina (food exhaustion) its config starts from. */
    public float defaultStamina() {
        return stamina;
    }

    /** The recovery after the last blow its config starts from, in ticks. */
    public int defaultRecoveryTicks() {
        return recoveryTicks;
    }

    /** The Better Combat animation of the given blow (0 first), for one hand or two. */
    public String animation(int swing, boolean twoHanded) {
        String[] names = twoHanded ? this.twoHanded : oneHanded;
        // floorMod cycles the list, so FLURRY's third blow (swing 2) reuses the first of its two
        // animations, and a negative swing still lands in range. An empty array would throw
        // ArithmeticException here.
        return names[Math.floorMod(swing, names.length)];
    }
}
