// Stand-in for Minecraft's Util: the millisecond clock.
package net.minecraft;

public final class Util {
    private Util() {}

    /** Milliseconds from a steady clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
