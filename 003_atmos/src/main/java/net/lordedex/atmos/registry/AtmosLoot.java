/*
 * Registers one loot condition type and two global loot modifier codecs under "polis_atmos", each
 * kind in its own deferred register. register attaches both registers to the mod bus. The
 * condition wraps PastTheWall.CODEC so loot tables can refer to it as "polis_atmos:past_the_wall".
 * The modifier entries give NeoForge the codecs for "survey_map" and "contaminate" entries in
 * global loot modifier data.
 */
package net.lordedex.atmos.registry;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.lordedex.atmos.contamination.ContaminateLoot;
import net.lordedex.atmos.life.PastTheWall;
import net.lordedex.atmos.oil.SurveyMaps;

/** Loot conditions and modifiers. */
public final class AtmosLoot {

    /**
     * Holds only the past_the_wall condition type. It stays private because callers reach the
     * entry through PAST_THE_WALL.
     */
    private static final DeferredRegister<LootItemConditionType> CONDITIONS = DeferredRegister.create(
            Registries.LOOT_CONDITION_TYPE, "polis_atmos");

    private AtmosLoot() {}

    public static final DeferredHolder<LootItemConditionType, LootItemConditionType> PAST_THE_WALL =
            CONDITIONS.register("past_the_wall", () -> new LootItemConditionType(PastTheWall.CODEC));

    /**
     * Holds codecs rather than modifier instances. Each modifier found in data is decoded through
     * the codec registered under its name.
     */
    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> MODIFIERS = DeferredRegister.create(
            NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "polis_atmos");

    /** The survey map loot modifier. */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<SurveyMaps>> SURVEY_MAP =
            MODIFIERS.register("survey_map", () -> SurveyMaps.CODEC);

    /** The loot contamination modifier. */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<ContaminateLoot>> CONTAMINATE =
            MODIFIERS.register("contaminate", () -> ContaminateLoot.CODEC);

    /**
     * Both registers must be attached to the bus. Leaving one out would leave its entries
     * unregistered while the other still registers.
     */
    public static void register(final IEventBus modBus) {
        CONDITIONS.register(modBus);
        MODIFIERS.register(modBus);
    }
}
