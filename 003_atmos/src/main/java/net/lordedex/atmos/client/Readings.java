package net.lordedex.atmos.client;

import net.lordedex.api.ZoneReading;

/** The latest zone reading received from the server, with the fog, tint and front values sent alongside it.
 *
 *  <p>Volatile: written from the network thread, read on the render thread.
 *
 *  <p>{@link #forget()} clears everything so the values do not outlive the connection. */
public final class Readings {

    private static volatile ZoneReading current = ZoneReading.ABSENT;

    /**
     * Fog starts at -1 so the fog is left alone until the first reading; tint and front start at
     * 0.
     */
    private static volatile int fog = -1;
    private static volatile int tint;
    private static volatile int front;

    private Readings() {}

    public static void received(ZoneReading reading, int fogDistance, int tintPercent, int frontPercent) {
        // Each field is volatile on its own, so a reader can briefly see a new reading alongside
        // older fog, tint or front values.
        current = reading;
        fog = fogDistance;
        tint = tintPercent;
        front = frontPercent;
    }

    public static ZoneReading current() {
        return current;
    }

    /** Fog far-plane distance in blocks, or -1 to leave the fog alone. */
    public static int fog() {
        return fog;
    }

    /** 0–100, how far the fog colour is blended toward ash. */
    public static int tint() {
        return tint;
    }

    /** 0–100, the strength of the ash fall. */
    public static int front() {
        return front;
    }

    /** Resets every value to its default. */
    public static void forget() {
        current = ZoneReading.ABSENT;
        // Restores exactly the starting values.
        fog = -1;
        tint = 0;
        front = 0;
    }

}
