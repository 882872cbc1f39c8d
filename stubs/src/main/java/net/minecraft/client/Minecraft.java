// Stand-in for Minecraft's client: the local player's game, its HUD, skins and connection.
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.SkinManager;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public class Minecraft {
    private static Minecraft instance = new Minecraft();
    public final Gui gui = new Gui();
    private final SkinManager skinManager = new SkinManager();
    private final MinecraftSessionService sessionService = new MinecraftSessionService();
    private ClientPacketListener connection;

    public static Minecraft getInstance() { return instance; }

    public SkinManager getSkinManager() { return skinManager; }

    public MinecraftSessionService getMinecraftSessionService() { return sessionService; }

    /** The connection to the server, or null before joining a world. */
    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    /** The open screen, or null when the player is in the world with no menu open. */
    public net.minecraft.client.gui.screens.Screen screen;
}
