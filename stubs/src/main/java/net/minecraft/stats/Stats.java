// Stand-in for Minecraft's Stats: the statistics the mods read.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    private Stats() {}

    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    public static final ResourceLocation DEATHS = ResourceLocation.withDefaultNamespace("deaths");
}
