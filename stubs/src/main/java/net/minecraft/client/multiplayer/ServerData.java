// Stand-in for Minecraft's ServerData: a multiplayer server's entry (the stand-in plays single player, so there is none).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
