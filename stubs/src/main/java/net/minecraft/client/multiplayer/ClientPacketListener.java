// Stand-in for Minecraft's ClientPacketListener: the client's side of its connection.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    private final ClientAdvancements advancements = new ClientAdvancements();

    public ClientAdvancements getAdvancements() { return advancements; }

    /** Whether the server takes this payload; the stand-in's server takes every registered payload. */
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) { return true; }
}
