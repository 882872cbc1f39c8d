// Stand-in for Minecraft's Util: the game's clock.
package net.minecraft;

public final class Util {
    private Util() {}

    /** Milliseconds of a steady clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
