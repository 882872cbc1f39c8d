package net.lordedex.atmos;

/**
 * Shape guards for numeric config values: {@link #real} accepts any finite
 * number, {@link #whole} accepts finite integral values within int range.
 */
public final class ConfigNumbers {
    private ConfigNumbers() {}

    public static boolean real(Object value) {
        return value instanceof Number n && Double.isFinite(n.doubleValue());
    }

    public static boolean whole(Object value) {
        if (!(value instanceof Number n)) return false;
        double d = n.doubleValue();
        // Fractional values fail the rint check and the bounds keep an int cast from clamping: 3.0
        // passes, 3.5 and 3e10 fail.
        return Double.isFinite(d)
                && d == Math.rint(d)
                && d >= Integer.MIN_VALUE
                && d <= Integer.MAX_VALUE;
    }
}
