/*
 * Defines the five payloads that travel on the mod's channel. Each is a record with a Type id in
 * the "polis_atmos" namespace and a StreamCodec whose decoder reads fields in exactly the order
 * its encoder writes them. Reading, Leak, Outposts and Pulse go from server to client, and LeakAsk
 * goes from client to server. Leak paths are capped at MAX cells, so a sender thins a long path
 * with sample before building the payload. Outposts rows are bounded in both count and length.
 */
package net.lordedex.atmos.net;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.lordedex.api.ZoneReading;

/** What travels between the server and a client with the mod. */
public final class AtmosPayloads {

    private AtmosPayloads() {}

    /**
     * A zone reading addressed to one player, with the fog, tint and front that go with it.
     */
    public record Reading(ZoneReading reading, int fog, int tint, int front)
            implements CustomPacketPayload {

        public static final Type<Reading> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("polis_atmos", "reading"));

        /**
         * Writes eight var ints: the five ZoneReading fields, then fog, tint and front. The
         * decoder relies on Java evaluating constructor arguments left to right, so both sides
         * must keep the same order or every later value shifts into the wrong field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Reading> CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    ZoneReading r = payload.reading();
                    ByteBufCodecs.VAR_INT.encode(buffer, r.state());
                    ByteBufCodecs.VAR_INT.encode(buffer, r.dose());
                    ByteBufCodecs.VAR_INT.encode(buffer, r.secondsLeft());
                    ByteBufCodecs.VAR_INT.encode(buffer, r.thirdsSpent());
                    ByteBufCodecs.VAR_INT.encode(buffer, r.nerve());
                    ByteBufCodecs.VAR_INT.encode(buffer, payload.fog());
                    ByteBufCodecs.VAR_INT.encode(buffer, payload.tint());
                    ByteBufCodecs.VAR_INT.encode(buffer, payload.front());
                },
                buffer -> new Reading(
                        new ZoneReading(ByteBufCodecs.VAR_INT.decode(buffer),
                                ByteBufCodecs.VAR_INT.decode(buffer),
                                ByteBufCodecs.VAR_INT.decode(buffer),
                                ByteBufCodecs.VAR_INT.decode(buffer),
                                ByteBufCodecs.VAR_INT.decode(buffer)),
                        ByteBufCodecs.VAR_INT.decode(buffer),
                        ByteBufCodecs.VAR_INT.decode(buffer),
                        ByteBufCodecs.VAR_INT.decode(buffer)));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** What a player asks after - one block position, and nothing else. */
    public record LeakAsk(BlockPos pos) implements CustomPacketPayload {

        public static final Type<LeakAsk> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("polis_atmos", "leak_ask"));

        /**
         * The position travels as its packed BlockPos.asLong form and is rebuilt with BlockPos.of.
         * The server checks reach and equipment when it handles the ask, not here.
         */
        public static final StreamCodec<FriendlyByteBuf, LeakAsk> CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeLong(payload.pos().asLong()),
                buffer -> new LeakAsk(BlockPos.of(buffer.readLong())));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The route a leak takes from its origin, as packed block positions.
     */
    public record Leak(long origin, long[] path) implements CustomPacketPayload {

        /** The most cells a path carries. */
        public static final int MAX = 64;

        public static final Type<Leak> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("polis_atmos", "leak"));

        public static final StreamCodec<FriendlyByteBuf, Leak> CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeLong(payload.origin());
                    // The cell count goes before the cells as a var int, so the decoder knows how
                    // many longs to read.
                    buffer.writeVarInt(payload.path().length);
                    for (long cell : payload.path()) buffer.writeLong(cell);
                },
                buffer -> {
                    long origin = buffer.readLong();
                    int n = buffer.readVarInt();
                    // The count is checked before the array is allocated, so a bad count never
                    // sizes it. The encoder has no such check, so a path longer than MAX must go
                    // through sample first, or it will encode but fail to decode on the client.
                    if (n < 0 || n > MAX)
                        throw new DecoderException("a leak path of " + n + " cells, more than " + MAX);
                    long[] path = new long[n];
                    for (int i = 0; i < n; i++) path[i] = buffer.readLong();
                    return new Leak(origin, path);
                });

        /**
         * Thins a path longer than {@link #MAX} by taking evenly, first to last.
         */
        public static long[] sample(long[] path) {
            // A path of MAX cells or fewer is returned as the same array, uncopied.
            if (path.length <= MAX) return path;
            long[] out = new long[MAX];
            for (int i = 0; i < MAX; i++) {
                // Each output index maps to round(i * (length - 1) / (MAX - 1)). For a 127-cell
                // path the step is 126 / 63 = 2, so i = 0 takes cell 0, i = 1 takes cell 2 and i =
                // 63 takes cell 126. The first and last cells are always kept.
                out[i] = path[(int) Math.round((double) i * (path.length - 1) / (MAX - 1))];
            }
            return out;
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The server's outposts, as text rows.
     */
    public record Outposts(List<String> rows) implements CustomPacketPayload {

        /** The most rows a list carries. */
        public static final int MOST = 512;

        /** The longest a row may be. */
        public static final int ROW = 1024;

        public static final Type<Outposts> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("polis_atmos", "outposts"));

        /**
         * Composes library codecs into a list of at most MOST strings, each at most ROW
         * characters. A list or row beyond those limits fails to encode or decode rather than
         * being cut short.
         */
        public static final StreamCodec<ByteBuf, Outposts> CODEC =
                ByteBufCodecs.stringUtf8(ROW).apply(ByteBufCodecs.list(MOST))
                        .map(Outposts::new, Outposts::rows);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The bearing a pulse is heard from. */
    public record Pulse(float bearing) implements CustomPacketPayload {

        public static final Type<Pulse> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("polis_atmos", "pulse"));

        /**
         * The bearing travels as a raw four-byte float, unscaled.
         */
        public static final StreamCodec<FriendlyByteBuf, Pulse> CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeFloat(payload.bearing()),
                buffer -> new Pulse(buffer.readFloat()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
