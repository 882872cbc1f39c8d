package net.lordedex.land;

/**
 * Refuses custody actions that reach into dark land. */
public final class Custody {

    /** Refusal key for an action past the wall into dark land. */
    public static final String REFUSED = "polis.err.custody_past_wall";

    private Custody() {}

    /**
     * The refusal key when the block lies in dark land, otherwise null.
     */
    public static String refusal(Veil veil, String dimension, int blockX, int blockZ) {
        // A null veil refuses nothing. The check takes block coordinates, not chunk coordinates.
        return veil != null && veil.dark(dimension, blockX, blockZ) ? REFUSED : null;
    }
}
