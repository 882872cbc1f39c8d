// Stand-in for Encumbered's ServerConfig: its two carry thresholds, in grams, as the mod's config values (read through get()).
package com.khofonyx.encumbered;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ServerConfig {
    private ServerConfig() {}

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /** The load at which the player is first slowed. */
    public static final ModConfigSpec.DoubleValue THRESHOLD_1 = BUILDER.defineInRange("threshold1", 20_000d, 0d, Double.MAX_VALUE);
    /** The load past which the player is overloaded. */
    public static final ModConfigSpec.DoubleValue THRESHOLD_2 = BUILDER.defineInRange("threshold2", 40_000d, 0d, Double.MAX_VALUE);
}
