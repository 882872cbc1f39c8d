// Stand-in for Minecraft's SpriteContents: a sprite's picture and size.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SpriteContents {
    private final NativeImage image;

    public SpriteContents(NativeImage image) {
        this.image = image;
    }

    public NativeImage getOriginalImage() { return image; }

    public int width() { return image.getWidth(); }

    public int height() { return image.getHeight(); }
}
