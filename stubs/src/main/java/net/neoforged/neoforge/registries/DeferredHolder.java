// Stand-in for NeoForge's DeferredHolder: a registry entry named now and filled when its registry is.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements net.minecraft.core.Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registry, id));
    }

    /**
     * Only DeferredRegister fills the value in this stub; NeoForge's holder looks its key up in
     * the registry, so one made by create binds too.
     */
    void bind(T value) { this.value = value; }

    @Override public T get() {
        if (value == null) throw new NullPointerException("Registry object not present: " + key.location());
        return value;
    }

    public T value() { return get(); }

    public boolean isBound() { return value != null; }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    @SuppressWarnings("unchecked")
    @Override public boolean is(net.minecraft.tags.TagKey<R> tag) {
        return value != null && net.minecraft.core.registries.BuiltInRegistries.byKey((ResourceKey<Registry<R>>) (ResourceKey<?>) ResourceKey.createRegistryKey(key.registry())).holderOf(value).is(tag);
    }

    @Override public java.util.Optional<ResourceKey<R>> unwrapKey() { return java.util.Optional.of(key); }
}
