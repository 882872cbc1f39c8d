// Stand-in for Minecraft's DataComponentType: the key of one kind of item data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }

    private com.mojang.serialization.Codec<T> codec;
    private net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec;

    /** How the data is saved, or null when it is not. */
    public com.mojang.serialization.Codec<T> codec() { return codec; }

    /** How the data is sent to clients, or null when it is not. */
    public net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    /** Builds a data kind with its save codec and its network codec. */
    public static class Builder<T> {
        private com.mojang.serialization.Codec<T> codec;
        private net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(com.mojang.serialization.Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public DataComponentType<T> build() {
            DataComponentType<T> type = new DataComponentType<>("component");
            type.codec = codec;
            // Left null when not set; the game derives one from the save codec, and fails with
            // neither.
            type.streamCodec = streamCodec;
            return type;
        }
    }
}
