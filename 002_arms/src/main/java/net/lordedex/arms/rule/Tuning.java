package net.lordedex.arms.rule;

/**
 * Combat numbers for weapons: the damage roll of each arm in percent (CombatRules.Blows: rollDagger, rollSword,
 * rollHeavy, rollGun), the penetration of each arm, and how far a swing moves the roll.
 */
public record Tuning(int rollDagger, int rollSword, int rollHeavy, int rollGun,
        int penDagger, int penSword, int penHeavy, int penGun, int spread) {

    /** The arm's damage roll, in percent either side. */
    public int rollOf(DamageRule.Arm arm) {
        // The switch has no default, so adding an arm breaks the build until it has a roll.
        return switch (arm) {
            case DAGGER -> rollDagger;
            case SWORD -> rollSword;
            case HEAVY -> rollHeavy;
            case GUN -> rollGun;
        };
    }

    /** The arm's penetration, against armour classes. */
    public int penOf(DamageRule.Arm arm) {
        // The same holds for penetration.
        return switch (arm) {
            case DAGGER -> penDagger;
            case SWORD -> penSword;
            case HEAVY -> penHeavy;
            case GUN -> penGun;
        };
    }
}
