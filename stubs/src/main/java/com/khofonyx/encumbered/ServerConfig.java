// Stand-in for Encumbered's ServerConfig: its two carry thresholds, in grams (the mod's config values, read through get()).
package com.khofonyx.encumbered;

public final class ServerConfig {
    private ServerConfig() {}

    /** The load at which the player is first slowed. */
    public static final Value THRESHOLD_1 = new Value(20_000);
    /** The load past which the player is overloaded. */
    public static final Value THRESHOLD_2 = new Value(40_000);

    /** A config value (in the mod, NeoForge's ModConfigSpec.DoubleValue): its default, read with get(). */
    public static final class Value {
        private final double value;

        Value(double value) {
            this.value = value;
        }

        public Double get() { return value; }
    }
}
