package net.lordedex.client.screen;

/**
 * Width class of the screen: {@code COMPACT} below 440px, {@code EXPANDED}
 * from 640px, {@code REGULAR} between.
 */
public enum Layout {
    COMPACT, REGULAR, EXPANDED;

    public static final int COMPACT_BELOW = 440;
    public static final int EXPANDED_FROM = 640;
    /** Screens lower than this count as short. */
    public static final int SHORT_BELOW = 260;

    public static Layout of(int width) {
        // Lower bounds are inclusive: 439 gives COMPACT, 440 and 639 give REGULAR, 640 gives
        // EXPANDED.
        return width < COMPACT_BELOW ? COMPACT : (width < EXPANDED_FROM ? REGULAR : EXPANDED);
    }

    public static boolean isShort(int height) {
        return height < SHORT_BELOW;
    }

}
