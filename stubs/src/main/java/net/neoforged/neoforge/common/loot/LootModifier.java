// Stand-in for NeoForge's LootModifier: a global loot modifier guarded by loot conditions.
package net.neoforged.neoforge.common.loot;

import java.util.List;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootModifier implements IGlobalLootModifier {
    /** The conditions of a modifier's file; the stand-in knows no condition types, so only an empty list reads. */
    public static final Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.STRING.listOf().flatXmap(
            types -> types.isEmpty() ? DataResult.success(new LootItemCondition[0])
                    : DataResult.error(() -> "Unknown loot condition types: " + types),
            conditions -> conditions.length == 0 ? DataResult.success(List.<String>of())
                    : DataResult.error(() -> "Loot conditions can't be written"));

    protected final LootItemCondition[] conditions;

    protected LootModifier(LootItemCondition[] conditions) {
        this.conditions = conditions;
    }

    protected static <T extends LootModifier> Products.P1<RecordCodecBuilder.Mu<T>, LootItemCondition[]> codecStart(RecordCodecBuilder.Instance<T> instance) {
        return instance.group(LOOT_CONDITIONS_CODEC.fieldOf("conditions").forGetter(modifier -> modifier.conditions));
    }

    /** Rolls through doApply when every condition passes. */
    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (LootItemCondition condition : conditions) if (!condition.test(context)) return generatedLoot;
        return doApply(generatedLoot, context);
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
