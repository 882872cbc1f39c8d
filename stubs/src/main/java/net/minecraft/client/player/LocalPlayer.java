// Stand-in for Minecraft's LocalPlayer: the client's own player; its messages are printed.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }

    @Override public boolean isLocalPlayer() { return true; }

    @Override public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[client bar] " : "[client] ") + message.getString());
    }
}
