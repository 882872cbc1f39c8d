// Stand-in for Minecraft's PlayerInfo: one entry of the client's tab list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() { return profile; }

    /**
     * Always the default skin, unlike the game's downloaded one.
     */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.getId()); }
}
