// Stand-in for Minecraft's FeatureFlags: the sets of game features content belongs to; the stand-in has only vanilla.
package net.minecraft.world.flag;

public final class FeatureFlags {
    private FeatureFlags() {}

    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet();
}
