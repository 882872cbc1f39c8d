// Stand-in for Minecraft's OverlayTexture: the hurt-flash overlay; NO_OVERLAY for none.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}

    public static final int NO_OVERLAY = 655360;
}
