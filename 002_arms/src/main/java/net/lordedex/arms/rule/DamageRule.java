package net.lordedex.arms.rule;

/** How a swing turns a weapon's blow into a kind of damage and a damage roll -- no Minecraft in here. */
public final class DamageRule {

    /** The class of arm a weapon is; each rolls its own spread (CombatRules.Blows: rollDagger .. rollGun). */
    public enum Arm {
        /**
         * Tuning switches over these with no default, so a new arm needs a roll and a penetration
         * there before it compiles.
         */
        DAGGER, SWORD, HEAVY, GUN
    }

    /** How a blow is swung. */
    public enum Swing {
        CUT, THRUST, SWEEP, BASH
    }

    /** The kind of damage a blow deals, which armour meets each in its own way. */
    public enum Kind {
        CUT, PIERCE, BLUNT
    }

    /** A bash, or any blow of a gun (used as a club), is blunt; a thrust pierces; the rest cut. */
    public static Kind kindOf(Arm arm, Swing swing) {
        // The gun is checked first, so even a gun's thrust is blunt.
        if (arm == Arm.GUN || swing == Swing.BASH) {
            return Kind.BLUNT;
        }
        return swing == Swing.THRUST ? Kind.PIERCE : Kind.CUT;
    }

    /**
     * The spread of the damage roll, in percent: a thrust is placed and narrows the weapon's roll by the
     * swing spread, a sweep is wild and widens it by as much, a cut or a bash keeps it.
     */
    public static int spreadOf(int roll, Swing swing, int swingSpread) {
        return switch (swing) {
            // Floored at 0: a roll of 10 with a swing spread of 15 gives 0.
            case THRUST -> Math.max(0, roll - swingSpread);
            // Not capped: a roll of 25 with a swing spread of 10 gives 35.
            case SWEEP -> roll + swingSpread;
            default -> roll;
        };
    }

    private DamageRule() {
    }
}
