// Stand-in for NeoForge's PacketDistributor: sends a payload through its registered codec to the other side.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** The player whose client this game is; the stand-in start sets it. Null on a server without a local client. */
    private static volatile ServerPlayer local;

    public static void local(ServerPlayer player) { local = player; }

    public static ServerPlayer local() { return local; }

    /** From the client to the server: handled on the server as sent by the local player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        ServerPlayer sender = local;
        if (sender == null) throw new IllegalStateException("No server connection to send " + payload.type().id() + " on");
        sender.connection.receive(travel(payload, PayloadRegistrar.Flow.TO_SERVER));
        for (CustomPacketPayload p : more) sender.connection.receive(travel(p, PayloadRegistrar.Flow.TO_SERVER));
    }

    /** From the server to one player's client. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        player.connection.deliver(travel(payload, PayloadRegistrar.Flow.TO_CLIENT));
        for (CustomPacketPayload p : more) player.connection.deliver(travel(p, PayloadRegistrar.Flow.TO_CLIENT));
    }

    /**
     * With no local player this stub sends nothing, even on a server with players; NeoForge sends
     * to every player on the current server.
     */
    public static void sendToAllPlayers(CustomPacketPayload payload) {
        ServerPlayer any = local;
        if (any == null) return;
        for (ServerPlayer player : any.server.getPlayerList().getPlayers()) sendToPlayer(player, payload);
    }

    /** The payload as the other side reads it: written with its codec, read back with it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static CustomPacketPayload travel(CustomPacketPayload payload, PayloadRegistrar.Flow way) {
        PayloadRegistrar.Registration registration = PayloadRegistrar.registered(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        if (registration.flow() != way && registration.flow() != PayloadRegistrar.Flow.BOTH) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not travel " + way);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        try {
            StreamCodec codec = registration.codec();
            codec.encode(buf, payload);
            CustomPacketPayload read = (CustomPacketPayload) codec.decode(buf);
            if (buf.readableBytes() != 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            return read;
        } finally {
            buf.release();
        }
    }
}
