// Stand-in for Minecraft's ByteBufCodecs: stream codecs for the plain values.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buffer, text) -> friendly(buffer).writeUtf(text),
            buffer -> friendly(buffer).readUtf());

    /**
     * A plain buffer gets a new wrapper each call, whose own indexes leave the plain buffer's
     * unmoved; Minecraft writes to and reads from the buffer itself.
     */
    private static FriendlyByteBuf friendly(ByteBuf buffer) {
        return buffer instanceof FriendlyByteBuf f ? f : new FriendlyByteBuf(buffer);
    }

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buffer, value) -> friendly(buffer).writeVarInt(value),
            buffer -> friendly(buffer).readVarInt());

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(
            (buffer, value) -> friendly(buffer).writeVarLong(value),
            buffer -> friendly(buffer).readVarLong());

    /** Text of at most max characters. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        return StreamCodec.of((buffer, text) -> {
            if (text.length() > max) throw new io.netty.handler.codec.EncoderException("String too big (was " + text.length() + " characters, max " + max + ")");
            // Uses the 32767 default limits; Minecraft passes max to writeUtf and readUtf, which
            // then also cap encoded bytes at three times max.
            friendly(buffer).writeUtf(text);
        }, buffer -> {
            String text = friendly(buffer).readUtf();
            if (text.length() > max) throw new io.netty.handler.codec.DecoderException("String too big (was " + text.length() + " characters, max " + max + ")");
            return text;
        });
    }

    /** A list of at most max values, its size first. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, java.util.List<V>> list(int max) {
        return element -> StreamCodec.of((buffer, list) -> {
            if (list.size() > max) throw new io.netty.handler.codec.EncoderException(list.size() + " elements exceeded max size of: " + max);
            friendly(buffer).writeVarInt(list.size());
            for (V value : list) element.encode(buffer, value);
        }, buffer -> {
            int size = friendly(buffer).readVarInt();
            if (size > max) throw new io.netty.handler.codec.DecoderException(size + " elements exceeded max size of: " + max);
            java.util.List<V> list = new java.util.ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(element.decode(buffer));
            return list;
        });
    }

    /** A value carried by its codec, as JSON text (the game carries it as NBT). */
    public static <T> StreamCodec<ByteBuf, T> fromCodec(com.mojang.serialization.Codec<T> codec) {
        return StreamCodec.of((buffer, value) -> friendly(buffer).writeUtf(codec.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, value)
                        .getOrThrow(message -> new io.netty.handler.codec.EncoderException("Failed to encode: " + message)).toString()),
                buffer -> codec.parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString(friendly(buffer).readUtf()))
                        .getOrThrow(message -> new io.netty.handler.codec.DecoderException("Failed to decode: " + message)));
    }
}
