package net.lordedex.arms.net;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.lordedex.arms.art.Art;
import net.lordedex.arms.art.ArtService;

/** What travels between the server and a client with the mod. */
public final class ArmsPayloads {

    private ArmsPayloads() {}

    /**
     * Client to server: the technique key went down ({@link ArtService#BEGIN}), came up ({@link ArtService#RELEASE})
     * or was let go of without a strike ({@link ArtService#CANCEL}), with how long the client saw it held, in ms.
     */
    public record ArtRequest(int phase, long heldMillis) implements CustomPacketPayload {

        /**
         * The id each side matches this payload by.
         */
        public static final Type<ArtRequest> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("polis_arms", "art_request"));

        public static final StreamCodec<FriendlyByteBuf, ArtRequest> CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeVarInt(payload.phase());
                    // The decoder reads the fields in this same order.
                    buffer.writeVarLong(payload.heldMillis());
                },
                buffer -> {
                    int phase = buffer.readVarInt();
                    // The phases must run contiguously from BEGIN to CANCEL. A value outside them
                    // fails the decode, so the handler never sees one.
                    if (phase < ArtService.BEGIN || phase > ArtService.CANCEL) {
                        throw new DecoderException("Unknown art request phase " + phase);
                    }
                    long held = buffer.readVarLong();
                    // A varlong can carry any long, so a negative hold is refused here.
                    if (held < 0) {
                        throw new DecoderException("A hold cannot last " + held + " ms");
                    }
                    return new ArtRequest(phase, held);
                });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server to client: which art went off, and in how many ticks its performance (blows and recovery) ends. */
    public record ArtPerformed(int art, int ticks) implements CustomPacketPayload {

        public static final Type<ArtPerformed> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("polis_arms", "art_performed"));

        public static final StreamCodec<FriendlyByteBuf, ArtPerformed> CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    // The art goes by its ordinal, so both sides need the same order of Art
                    // constants.
                    buffer.writeVarInt(payload.art());
                    buffer.writeVarInt(payload.ticks());
                },
                buffer -> {
                    int art = buffer.readVarInt();
                    // Out-of-range ordinals would fail when indexing Art.values(), so they are
                    // refused at decoding.
                    if (art < 0 || art >= Art.values().length) {
                        throw new DecoderException("Unknown art " + art);
                    }
                    int ticks = buffer.readVarInt();
                    // A negative duration is refused so the client never counts down from one.
                    if (ticks < 0) {
                        throw new DecoderException("An art cannot last " + ticks + " ticks");
                    }
                    return new ArtPerformed(art, ticks);
                });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
