// Stand-in for NeoForge's AttachmentType: a kind of data kept on an entity, chunk or block entity, made from a default.
package net.neoforged.neoforge.attachment;

import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;

    private AttachmentType(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** A fresh value for a holder that has none yet. */
    public T create() { return defaultValue.get(); }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    /** A type whose values save themselves to NBT. */
    public static <S extends INBTSerializable<CompoundTag>> Builder<S> serializable(Supplier<S> defaultValue) { return new Builder<>(defaultValue); }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Codec<T> codec) { return this; }

        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) { return this; }

        public Builder<T> sync(StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> codec) { return this; }

        public AttachmentType<T> build() { return new AttachmentType<>(defaultValue); }
    }
}
