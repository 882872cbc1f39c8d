// Stand-in for NeoForge's RegisterClientExtensionsEvent: the mod bus event where mods give client looks to their content.
package net.neoforged.neoforge.client.extensions.common;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private static final Map<MobEffect, IClientMobEffectExtensions> EFFECTS = new IdentityHashMap<>();

    @SafeVarargs
    public final void registerMobEffect(IClientMobEffectExtensions extensions, Holder<MobEffect>... effects) {
        for (Holder<MobEffect> effect : effects) EFFECTS.put(effect.value(), extensions);
    }

    /** How an effect shows: as registered, else plainly. */
    public static IClientMobEffectExtensions of(MobEffect effect) {
        return EFFECTS.getOrDefault(effect, new IClientMobEffectExtensions() {});
    }
}
