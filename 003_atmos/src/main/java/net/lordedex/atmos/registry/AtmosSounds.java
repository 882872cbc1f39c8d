/*
 * Registers the mod's two sound events in one deferred register and attaches that register to the
 * mod bus through register.
 */
package net.lordedex.atmos.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AtmosSounds {
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "polis_atmos");
    /**
     * A variable-range event, so how far it carries follows the volume it is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PULSE = SOUNDS.register("pulse", () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("polis_atmos", "pulse")));
    /**
     * Fixed hearing distance in blocks for the wellhead cut, used instead of a volume-based range.
     */
    public static final int CUT_HEARD_BLOCKS = 256;
        public static final DeferredHolder<SoundEvent, SoundEvent> WELLHEAD_CUT = SOUNDS.register(
            "wellhead_cut", () -> SoundEvent.createFixedRangeEvent(ResourceLocation.fromNamespaceAndPath("polis_atmos", "wellhead_cut"), CUT_HEARD_BLOCKS));
    private AtmosSounds() {
    }
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
