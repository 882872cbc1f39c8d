package net.lordedex.arms.net;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.lordedex.arms.art.ArtService;
import net.lordedex.arms.client.ArmsClient;

/**
 * The mod's payload channel. It is registered as optional, so a peer without it is simply sent nothing.
 */
public final class ArmsNet {

    /**
     * The version both sides register the payloads under.
     */
    public static final String CHANNEL = "1";

    private ArmsNet() {}

    /** Registers the payloads on the mod bus: the technique key's requests in, the arts performed out. */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Optional, so a client without the mod can still connect; it just gets no payloads.
        PayloadRegistrar registrar = event.registrar(CHANNEL).optional();

        // The stances are a plain map of the server thread's, so requests are handled there.
        registrar.playToServer(ArmsPayloads.ArtRequest.TYPE, ArmsPayloads.ArtRequest.CODEC,
                (request, context) -> context.enqueueWork(() -> ArtService.request(context.player(), request)));

        // Queued like the server's requests, so the client handles each one on its own main
        // thread.
        registrar.playToClient(ArmsPayloads.ArtPerformed.TYPE, ArmsPayloads.ArtPerformed.CODEC,
                (performed, context) -> context.enqueueWork(() -> ArmsClient.performed(performed)));
    }

    /** Sends a payload, or quietly sends nothing to those who cannot read it. */
    public static void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The channel is optional, so a peer may lack it. Checking first avoids sending a payload
        // it cannot read.
        if (!player.connection.hasChannel(payload)) return;
        PacketDistributor.sendToPlayer(player, payload);
    }
}
