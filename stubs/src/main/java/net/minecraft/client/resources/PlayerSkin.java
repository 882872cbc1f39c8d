// Stand-in for Minecraft's PlayerSkin: the texture a player wears.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {

    /** The two player model shapes. */
    public enum Model { SLIM, WIDE }
}
