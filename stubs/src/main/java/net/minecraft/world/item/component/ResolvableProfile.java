// Stand-in for Minecraft's ResolvableProfile: the profile a player head wears.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public record ResolvableProfile(GameProfile gameProfile) {
    /**
     * This codec needs both id and name, where the game's codec allows either alone.
     */
    public static final com.mojang.serialization.Codec<ResolvableProfile> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            net.minecraft.core.UUIDUtil.CODEC.fieldOf("id").forGetter(p -> p.gameProfile().getId()),
            com.mojang.serialization.Codec.STRING.fieldOf("name").forGetter(p -> p.gameProfile().getName()))
            .apply(i, (id, name) -> new ResolvableProfile(new GameProfile(id, name))));
}
