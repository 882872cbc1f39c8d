// Stand-in for Minecraft's RegistryAccess: the registries of a running world.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};

    /** The registry under a key: the built-in ones. */
    default <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // Built-in registries only, unlike the game's.
        @SuppressWarnings("unchecked") Registry<T> found = (Registry<T>) BuiltInRegistries.byKey((ResourceKey) key);
        if (found == null) throw new IllegalStateException("Missing registry: " + key);
        return found;
    }
}
