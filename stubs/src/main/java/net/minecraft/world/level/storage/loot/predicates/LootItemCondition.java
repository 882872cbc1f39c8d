// Stand-in for Minecraft's LootItemCondition: a test a loot roll must pass.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {

    /**
     * Null in this stub unless overridden; Minecraft makes every condition give its own type.
     */
    default LootItemConditionType getType() { return null; }

    default java.util.Set<net.minecraft.world.level.storage.loot.parameters.LootContextParam<?>> getReferencedContextParams() { return java.util.Set.of(); }
}
