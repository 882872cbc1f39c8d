// Stand-in for Minecraft's DynamicTexture: a texture the client paints in memory; GuiGraphics.blit shows its pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    public NativeImage getPixels() { return pixels; }

    /** Sends the pixels to the GPU: the stand-in draws straight from memory, so nothing to do. */
    public void upload() {}

    /**
     * Ignored here; the game sets the texture's filtering.
     */
    public void setFilter(boolean blur, boolean mipmap) {}

    @Override public void close() { pixels = null; }
}
