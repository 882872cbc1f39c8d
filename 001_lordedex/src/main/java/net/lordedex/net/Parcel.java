package net.lordedex.net;

import net.minecraft.network.FriendlyByteBuf;

/** Посилка, що сама вміє записатися в буфер. */
public interface Parcel {

    String channel();

    /**
     * Must write exactly what the receiving side reads, in the same order.
     */
    void write(FriendlyByteBuf buf);
}
