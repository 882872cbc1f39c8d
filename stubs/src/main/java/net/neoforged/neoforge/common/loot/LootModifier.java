// Stand-in for NeoForge's LootModifier: a global loot modifier guarded by loot conditions.
package net.neoforged.neoforge.common.loot;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

public abstract class LootModifier implements IGlobalLootModifier {
    /**
     * The conditions of a modifier's file, each read by its "condition" id through that registered condition type's
     * codec; minecraft:any_of (its "terms") and NeoForge's loot_table_id (the rolled table's id) are read here.
     * Only an empty list is written.
     */
    public static final Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootItemCondition[] input) {
            // NeoForge's codec writes conditions of any count; here a non-empty array fails to
            // encode.
            return input.length == 0 ? DataResult.success(ops.createList(java.util.stream.Stream.empty()))
                    : DataResult.error(() -> "Loot conditions can't be written");
        }

        @Override
        public <T> DataResult<LootItemCondition[]> parse(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(elements -> {
                List<LootItemCondition> read = new ArrayList<>();
                for (T element : elements.toList()) {
                    DataResult<LootItemCondition> one = condition(ops, element);
                    if (one.error().isPresent()) return DataResult.error(() -> one.error().get().message());
                    read.add(one.result().orElseThrow());
                }
                return DataResult.success(read.toArray(new LootItemCondition[0]));
            });
        }
    };

    private static <T> DataResult<LootItemCondition> condition(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(fields -> {
            T named = fields.get("condition");
            if (named == null) return DataResult.error(() -> "A loot condition names no \"condition\": " + input);
            return ops.getStringValue(named).flatMap(id -> switch (id) {
                case "minecraft:any_of" -> LOOT_CONDITIONS_CODEC.parse(ops, fields.get("terms")).map(terms -> (LootItemCondition) context -> {
                    for (LootItemCondition term : terms) if (term.test(context)) return true;
                    return false;
                });
                case "neoforge:loot_table_id" -> ops.getStringValue(fields.get("loot_table_id")).map(ResourceLocation::parse)
                        .map(table -> (LootItemCondition) context -> table.equals(context.getQueriedLootTableId()));
                default -> {
                    LootItemConditionType type = BuiltInRegistries.byKey(Registries.LOOT_CONDITION_TYPE).get(ResourceLocation.parse(id));
                    yield type == null ? DataResult.error(() -> "Unknown loot condition type: " + id)
                            : type.codec().decode(ops, fields).map(condition -> (LootItemCondition) condition);
                }
            });
        });
    }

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
