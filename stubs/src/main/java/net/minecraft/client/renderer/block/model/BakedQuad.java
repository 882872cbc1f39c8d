// Stand-in for Minecraft's BakedQuad: one face of a block model, with its sprite and tint index.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class BakedQuad {
    private final TextureAtlasSprite sprite;
    private final int tintIndex;

    public BakedQuad(TextureAtlasSprite sprite, int tintIndex) {
        this.sprite = sprite;
        this.tintIndex = tintIndex;
    }

    public TextureAtlasSprite getSprite() { return sprite; }

    public int getTintIndex() { return tintIndex; }
}
