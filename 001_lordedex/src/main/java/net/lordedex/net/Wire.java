package net.lordedex.net;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

/** A parcel's wire codec: how one payload is written into a buffer and read back out of it. */
public interface Wire<P> {

    void write(FriendlyByteBuf buf, P value);

    P read(FriendlyByteBuf buf);

    /** A codec from its writer and its reader. */
    static <P> Wire<P> of(BiConsumer<FriendlyByteBuf, P> writer, Function<FriendlyByteBuf, P> reader) {
        // Each call builds a new codec; the writer and reader must handle the same fields in the
        // same order, or reads go out of step.
        return new Wire<>() {
            @Override
            public void write(FriendlyByteBuf buf, P value) {
                writer.accept(buf, value);
            }

            @Override
            public P read(FriendlyByteBuf buf) {
                return reader.apply(buf);
            }
        };
    }
}
