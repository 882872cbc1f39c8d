// Stand-in for Minecraft's FeatureFlagSet: a set of game features.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
