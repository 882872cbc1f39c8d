// Stand-in for Minecraft's PlayerFaceRenderer: a face from a skin; skins are missing art, so a grey box of that size.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    public static void draw(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
        // Whole texture here; Minecraft crops the face and hat layers.
        graphics.blitSprite(skin, x, y, size, size);
    }
}
