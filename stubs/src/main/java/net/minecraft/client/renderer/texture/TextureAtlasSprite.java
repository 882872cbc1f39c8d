// Stand-in for Minecraft's TextureAtlasSprite: one sprite of an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.name = null;
        this.contents = contents;
    }

    /** A sprite known by name only: its picture is missing art (no contents). */
    public TextureAtlasSprite(ResourceLocation name) {
        this.name = name;
        this.contents = null;
    }

    public SpriteContents contents() { return contents; }

    /** The sprite's name on its atlas, when it was looked up by name. */
    public ResourceLocation name() { return name; }
}
