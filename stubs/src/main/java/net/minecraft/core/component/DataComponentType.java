// Stand-in for Minecraft's DataComponentType: the key of one kind of item data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    /** Builds a data kind: how it is saved and how it is sent. */
    public static class Builder<T> {
        public Builder<T> persistent(com.mojang.serialization.Codec<T> codec) { return this; }

        public Builder<T> networkSynchronized(net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> codec) { return this; }

        public DataComponentType<T> build() { return new DataComponentType<>("registered"); }
    }
}
