// Stand-in for Minecraft's Packet: something the server sends down a player's connection.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
