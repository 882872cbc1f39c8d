package net.lordedex.atmos.contamination;

import net.lordedex.api.BoxRolls;

/** Contamination layers, as pure checks. */
public final class ContaminationRule {

    /**
     * NONE sits below every valid layer, so taking the maximum always prefers a real layer.
     */
    public static final int NONE = -1;
    /** The deepest stampable layer. */
    public static final int DEEPEST = 6;

    private ContaminationRule() {}

    /** Does this table stamp its whole contents with one layer? */
    public static boolean tableStamps(String path) {
        return BoxRolls.box(path);
    }

    /** The deeper of two layers. */
    public static int deeper(int first, int second) {
        // deeper(NONE, 3) is 3. deeper(7, 2) is 2, because 7 is out of range.
        return Math.max(valid(first), valid(second));
    }

    /** What a boss's roll is worth: the bag being opened, else where it stood. */
    public static int bossRollLayer(Integer bag, int originLayer) {
        // Only a null bag falls back to the origin. A recorded NONE stays NONE.
        return bag != null ? valid(bag) : valid(originLayer);
    }

    /** The layer if it is in range, else {@link #NONE}. */
    public static int valid(int layer) {
        // Valid layers run from 0 to 6.
        return layer < 0 || layer > DEEPEST ? NONE : layer;
    }
}
