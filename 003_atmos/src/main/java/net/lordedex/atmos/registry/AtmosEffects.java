/*
 * Registers two effects under polis_atmos that differ only in category and colour. Their shared
 * private subclass overrides nothing, so having either effect changes nothing by itself.
 */
package net.lordedex.atmos.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's marker effects; they carry no behaviour of their own.
 */
public final class AtmosEffects {

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "polis_atmos");

    /**
     * Packed 0xRRGGBB colours, one per effect.
     */
    private static final int LAYER_COLOUR = 0x3A3A30;
    private static final int STEADY_COLOUR = 0xC8A060;

    /**
     * Neutral category: the layer effect is listed as neither helpful nor harmful.
     */
    public static final DeferredHolder<MobEffect, MobEffect> LAYER = EFFECTS.register("layer",
            () -> new Marker(MobEffectCategory.NEUTRAL, LAYER_COLOUR));

    public static final DeferredHolder<MobEffect, MobEffect> STEADY = EFFECTS.register("steady",
            () -> new Marker(MobEffectCategory.BENEFICIAL, STEADY_COLOUR));

    private AtmosEffects() {
    }

    public static void register(IEventBus modBus) {
        EFFECTS.register(modBus);
    }

    /**
     * MobEffect's constructor is protected, so a subclass is needed to create instances; this one
     * adds nothing to its parent.
     */
    private static final class Marker extends MobEffect {

        Marker(MobEffectCategory category, int colour) {
            super(category, colour);
        }
    }
}
