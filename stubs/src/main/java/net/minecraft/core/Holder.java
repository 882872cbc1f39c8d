// Stand-in for Minecraft's Holder: a registry entry with its key and tags.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            public T value() { return value; }
            public boolean is(TagKey<T> tag) { return false; }
            public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        };
    }

    /** An entry owned by a registry: it knows its key and reads its tags from that registry. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final T value;
        private ResourceKey<T> key;

        Reference(Registry<T> owner, T value) {
            this.owner = owner;
            this.value = value;
        }

        void bind(ResourceKey<T> key) { this.key = key; }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value " + value);
            return key;
        }

        @Override public T value() { return value; }

        /**
         * Tags load on demand here; the game's reference throws until its tags are bound.
         */
        @Override public boolean is(TagKey<T> tag) { return owner.tagged(tag, value); }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }

    /** Whether this entry is the one under the key. */
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }
}
