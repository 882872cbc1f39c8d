package net.lordedex.arms.art;

import net.lordedex.arms.rule.DamageRule.Arm;

/** The rules of arts -- charge, posture, choice, cooldown, lunge and reach -- with no Minecraft in them. */
public final class ArtRule {

    /** Squared horizontal blocks per tick above which a body counts as moving. */
    private static final double MOVING_SQR = 1.0E-4;

    /** How the striker moves at the release. */
    public enum Motion {
        STILL, WALKING, SPRINTING
    }

    /**
     * The hold counts as charged: the client held the key for the charge, and the server saw the hold last as
     * long, less the tolerance -- so a client cannot claim a hold the server did not see.
     */
    public static boolean charged(long serverHeld, long clientHeld, long chargeMillis, long toleranceMillis) {
        // With a 600 ms charge and 250 ms tolerance: a client claiming 700 ms with 500 ms seen by
        // the server passes (750 ≥ 600 and ≥ 700). A claim of 1000 ms with the same 500 ms seen is
        // refused, and so is any claim when the server saw only 300 ms.
        return clientHeld >= chargeMillis
                && serverHeld + toleranceMillis >= chargeMillis
                && serverHeld + toleranceMillis >= clientHeld;
    }

    /** The striker's motion from its last step and whether it sprints. */
    public static Motion moving(double dx, double dz, boolean sprinting) {
        if (sprinting) {
            return Motion.SPRINTING;
        }
        // 1.0E-4 squared is 0.01 blocks per tick across the ground. Vertical motion is not
        // counted, so falling straight down reads as still.
        return dx * dx + dz * dz > MOVING_SQR ? Motion.WALKING : Motion.STILL;
    }

    /** The posture: an open body first, then a guard, then how the striker moves. */
    public static ArtContext context(boolean guarded, boolean open, Motion motion) {
        // An open body wins even while it holds a guard.
        if (open) {
            return ArtContext.OPEN;
        }
        if (guarded) {
            return ArtContext.GUARDED;
        }
        return switch (motion) {
            case SPRINTING -> ArtContext.RUSHING;
            case WALKING -> ArtContext.MOVING;
            case STILL -> ArtContext.STILL;
        };
    }

    /** The art an arm does in a posture; null when it has none. */
    public static Art pick(Arm arm, ArtContext context) {
        // With no arm or no posture there is no art, and callers must handle null.
        if (arm == null || context == null) {
            return null;
        }
        return switch (arm) {
            case DAGGER -> switch (context) {
                case OPEN -> Art.COUP;
                case GUARDED -> Art.DISARM;
                case RUSHING -> Art.LUNGE;
                case MOVING -> Art.HAMSTRING;
                case STILL -> Art.FLURRY;
            };
            case SWORD -> switch (context) {
                case OPEN -> Art.COUP;
                case GUARDED -> Art.BIND;
                case RUSHING -> Art.LUNGE;
                case MOVING, STILL -> Art.FLURRY;
            };
            case HEAVY -> switch (context) {
                case GUARDED -> Art.SUNDER;
                case RUSHING -> Art.CHARGE;
                case OPEN, MOVING, STILL -> Art.CLEAVE;
            };
            // A gun has the same art in every posture.
            case GUN -> Art.BUTT_STROKE;
        };
    }

    /** Whether an art last used at {@code last} (-1: never) is ready again at game tick {@code gt}. */
    public static boolean ready(long last, long gt, int cooldown) {
        // Example: last used at 100 with a 120-tick cooldown, it is ready from tick 220. A last of
        // -1 is ready whatever the cooldown.
        return last < 0 || gt - last >= cooldown;
    }

    /** Ticks of cooldown left. */
    public static long left(long last, long gt, int cooldown) {
        // Never negative. At tick 180 in the example above, 100 + 120 - 180 = 40 ticks are left.
        return Math.max(0, last + cooldown - gt);
    }

    /**
     * The speed a level rush starts at to slide {@code blocks}: friction keeps {@code keep} of the speed each tick,
     * so the slide is speed / (1 - keep).
     */
    public static double lungeSpeed(double blocks, double keep) {
        // The slide is the sum of speed × keep^n, which is speed / (1 - keep). To slide 2.5 blocks
        // with keep 0.6, the speed is 1.0 block per tick.
        return blocks * (1.0 - keep);
    }

    /**
     * Whether a body at (dx, dy, dz) from the eyes is within reach (to its near side, half its width) and inside the
     * arc about the look, widened by the angle half the body spans.
     */
    public static boolean inReach(double dx, double dy, double dz, double[] look, double reach, double halfWidth,
            double halfAngle) {
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance - halfWidth > reach) {
            return false;
        }
        // With the eyes inside the body's half-width, the body counts whatever the angle. Past
        // this point distance exceeds halfWidth, so the span below stays under 45 degrees.
        if (distance <= halfWidth) {
            return true;
        }
        // A body 0.3 blocks half-wide at 3 blocks spans about 5.7 degrees, so a 15-degree arc
        // takes it up to 20.7 degrees off the line.
        double spans = Math.toDegrees(Math.atan(halfWidth / distance));
        return offLine(dx, dy, dz, look) <= halfAngle + spans;
    }

    /** The angle in degrees between the look and the way to a body; the nearest to the line of sight is smallest. */
    public static double offLine(double dx, double dy, double dz, double[] look) {
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double lookLength = Math.sqrt(look[0] * look[0] + look[1] * look[1] + look[2] * look[2]);
        // A zero-length vector has no direction, so it counts as dead ahead.
        if (distance < 1.0E-9 || lookLength < 1.0E-9) {
            return 0.0;
        }
        double cos = (dx * look[0] + dy * look[1] + dz * look[2]) / (distance * lookLength);
        // Rounding can push cos slightly past ±1, where acos gives NaN. A NaN fails every <= test,
        // so the body would be missed.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    private ArtRule() {
    }
}
