// Stand-in for Minecraft's ByteBufCodecs: stream codecs for the plain values.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buffer, text) -> friendly(buffer).writeUtf(text),
            buffer -> friendly(buffer).readUtf());

    private static FriendlyByteBuf friendly(ByteBuf buffer) {
        return buffer instanceof FriendlyByteBuf f ? f : new FriendlyByteBuf(buffer);
    }
}
