// Stand-in for Minecraft's LootContextParamSets: the kinds of loot roll the mods make.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    private LootContextParamSets() {}

    public static final LootContextParamSet CHEST = new LootContextParamSet();
}
