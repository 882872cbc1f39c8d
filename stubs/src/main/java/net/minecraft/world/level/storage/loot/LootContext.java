// Stand-in for Minecraft's LootContext: what a loot roll knows: its level, table, random and parameters.
package net.minecraft.world.level.storage.loot;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final ResourceLocation table;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params;

    public LootContext(ServerLevel level, ResourceLocation table, RandomSource random, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.table = table;
        this.random = random;
        this.params = params;
    }

    public ServerLevel getLevel() { return level; }

    /** NeoForge's addition: the id of the table being rolled. */
    public ResourceLocation getQueriedLootTableId() { return table; }

    public RandomSource getRandom() { return random; }

    public boolean hasParam(LootContextParam<?> param) { return params.containsKey(param); }

    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) { return (T) params.get(param); }
}
