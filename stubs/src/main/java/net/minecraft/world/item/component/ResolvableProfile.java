// Stand-in for Minecraft's ResolvableProfile: the profile a player head wears.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public record ResolvableProfile(GameProfile gameProfile) {
}
