// Stand-in for Minecraft's LootItemConditionType: a registered kind of loot condition, read through its codec.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;

public class LootItemConditionType {
    private final MapCodec<? extends LootItemCondition> codec;

    public LootItemConditionType(MapCodec<? extends LootItemCondition> codec) {
        this.codec = codec;
    }

    public MapCodec<? extends LootItemCondition> codec() { return codec; }
}
