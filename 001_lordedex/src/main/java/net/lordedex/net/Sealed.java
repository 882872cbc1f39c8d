package net.lordedex.net;

import io.netty.buffer.Unpooled;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A per-wave memo of serialized bytes: {@link #during} opens one around a broadcast and every send
 * inside consults it, so an object fanned to many viewers is encoded once. It lives only while the
 * broadcast runs.
 */
public final class Sealed {
    /**
     * Per thread: a wave opened on one thread is invisible to encodes on another, which then
     * produce fresh bytes.
     */
    private static final ThreadLocal<Map<Object, byte[]>> WRITTEN = new ThreadLocal<>();

    private Sealed() {}

    /** Runs `broadcast`, opening a memo so repeat frames reuse one encoding. Nests safely and never holds past the batch. */
    public static void during(Runnable broadcast) {
        // Already inside a wave: share the outer memo and leave clearing it to the outermost call.
        if (WRITTEN.get() != null) {
            broadcast.run();
            return;
        }
        // Keyed by identity, so equal but distinct objects encode separately, and an object
        // changed after its first encoding in the wave replays its old bytes.
        WRITTEN.set(new IdentityHashMap<>());
        try {
            broadcast.run();
        } finally {
            WRITTEN.remove();
        }
    }

    /** These bytes encode `parcel`, computed at most once per relay wave. */
    public static byte[] of(Parcel parcel) {
        Map<Object, byte[]> written = WRITTEN.get();
        byte[] kept = written == null ? null : written.get(parcel);
        // The returned array is the memo entry itself, shared by every send in the wave, so it
        // must not be modified.
        if (kept != null) return kept;
        byte[] bytes = write(parcel::write);
        if (written != null) written.put(parcel, bytes);
        return bytes;
    }

    /**
     * Writes one row into `buf`: replays a memoized encoding when a wave is open, and encodes
     * directly into `buf` when no wave is open. A null row is always written inline.
     */
    public static <T> void row(FriendlyByteBuf buf, T value, BiConsumer<FriendlyByteBuf, T> writer) {
        // The memo is keyed by value alone and shared with of(), so within one wave a value must
        // always go through the same writer.
        if (WRITTEN.get() != null && value != null) buf.writeBytes(bytes(value, writer));
        else writer.accept(buf, value);
    }

    /** These bytes encode `value` through `writer`, memoized inside a wave and freshly encoded outside one. */
    public static <T> byte[] bytes(T value, BiConsumer<FriendlyByteBuf, T> writer) {
        Map<Object, byte[]> written = WRITTEN.get();
        byte[] kept = written == null ? null : written.get(value);
        if (kept != null) return kept;
        byte[] bytes = write(scratch -> writer.accept(scratch, value));
        if (written != null) written.put(value, bytes);
        return bytes;
    }

    private static byte[] write(Consumer<FriendlyByteBuf> body) {
        FriendlyByteBuf scratch = new FriendlyByteBuf(Unpooled.buffer());
        try {
            body.accept(scratch);
            byte[] bytes = new byte[scratch.readableBytes()];
            // getBytes copies from readerIndex without moving it; a writer that puts 5 bytes
            // yields a 5-byte array.
            scratch.getBytes(scratch.readerIndex(), bytes);
            return bytes;
        } finally {
            scratch.release();
        }
    }
}
