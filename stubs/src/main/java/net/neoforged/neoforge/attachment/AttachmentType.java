// Stand-in for NeoForge's AttachmentType: a kind of data kept on an entity, chunk or block entity, made from a default,
// saved with its holder when the type has a serializer (an NBT-serialisable value, or a codec).
package net.neoforged.neoforge.attachment;

import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final boolean nbt;
    private final Codec<T> codec;
    private final Predicate<? super T> shouldSerialize;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.nbt = builder.nbt;
        this.codec = builder.codec;
        this.shouldSerialize = builder.shouldSerialize;
    }

    /** A fresh value for a holder that has none yet. */
    public T create() { return defaultValue.get(); }

    /** The value as saved (an NBT-serialisable value's own tag, a codec's as JSON text), or null when the type or this value is not saved. */
    @SuppressWarnings("unchecked")
    Tag write(Object value, HolderLookup.Provider registries) {
        if (nbt) return ((INBTSerializable<CompoundTag>) value).serializeNBT(registries);
        if (codec == null || !shouldSerialize.test((T) value)) return null;
        // NeoForge encodes codec values with NbtOps, not as JSON text.
        return codec.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, (T) value).result().map(json -> StringTag.valueOf(json.toString())).orElse(null);
    }

    /** A value read back from what {@link #write} gave, or null when it cannot be read. */
    @SuppressWarnings("unchecked")
    T read(Tag saved, HolderLookup.Provider registries) {
        if (nbt && saved instanceof CompoundTag tag) {
            T made = create();
            ((INBTSerializable<CompoundTag>) made).deserializeNBT(registries, tag);
            return made;
        }
        if (codec == null) return null;
        return codec.parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString(saved.getAsString())).result().orElse(null);
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    /** A type whose values save themselves to NBT. */
    public static <S extends INBTSerializable<CompoundTag>> Builder<S> serializable(Supplier<S> defaultValue) {
        Builder<S> builder = new Builder<>(defaultValue);
        builder.nbt = true;
        return builder;
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private boolean nbt;
        private Codec<T> codec;
        private Predicate<? super T> shouldSerialize = value -> true;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Codec<T> codec) { return serialize(codec, value -> true); }

        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        /**
         * The sync codec is ignored, so nothing is sent to clients, unlike NeoForge.
         */
        public Builder<T> sync(StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> codec) { return this; }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
