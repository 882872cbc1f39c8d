package net.lordedex.arms.combat;

import net.lordedex.arms.rule.DamageRule;

/**
 * One blow as the armour roll sees it: its kind of damage, its penetration, the spread of its damage roll in
 * percent, whether it is a rifle shot and whether it is ranged, where it lands, whether it came within the switch
 * window after drawing the weapon (CombatRules.Arts: switchSeconds, switchPen -- an art's blow never does), and from
 * which side it came.
 */
public record Strike(DamageRule.Kind kind, int pen, int spread, boolean rifle, boolean ranged, Zone zone,
        boolean switched, Side from) {

    /** Where on the body a blow lands. */
    public enum Zone {
        HEAD, BODY, LIMB
    }

    /** The side of the body a blow comes from; a blow from behind counts as a back hit. */
    public enum Side {
        /**
         * Only BACK is a back hit; FLANK counts neither as the front nor as the back.
         */
        FRONT, FLANK, BACK
    }
}
