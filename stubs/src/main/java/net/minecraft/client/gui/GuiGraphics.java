// Stand-in for Minecraft's GuiGraphics: draws into a picture of the screen; a sprite is a blank grey box.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D g;

    public GuiGraphics(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
    }

    public BufferedImage image() { return image; }

    /** A sprite: missing art, so a blank grey placeholder. */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        g.setColor(new Color(0x80, 0x80, 0x80));
        g.fillRect(x, y, width, height);
    }
}
