package net.lordedex.client;

/** Whether the fences around claimed land are drawn. */
public final class Borders {

    /**
     * Off at start; only toggle() changes it.
     */
    private static boolean lit;

    private Borders() {}

    /** Whether the player has switched the fences on. */
    public static boolean lit() {
        return lit;
    }

    /** Flip the fences on or off; returns the new state. */
    public static boolean toggle() {
        lit = !lit;
        return lit;
    }

    /** Whether fences should be drawn at all: switched on, or a standing warning is up. */
    public static boolean active() {
        // A standing warning shows the fences without changing the player's switch.
        return lit || Standing.warning();
    }
}
