// Stand-in for Minecraft's ClientPacketListener: the client's side of its connection.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    private final ClientAdvancements advancements = new ClientAdvancements();

    public ClientAdvancements getAdvancements() { return advancements; }
}
