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

    private final com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
    private float[] colour = {1f, 1f, 1f, 1f};

    public com.mojang.blaze3d.vertex.PoseStack pose() { return pose; }

    public int guiWidth() { return image.getWidth(); }

    public int guiHeight() { return image.getHeight(); }

    /** The tint the next blits are drawn with. */
    public void setColor(float red, float green, float blue, float alpha) { colour = new float[] {red, green, blue, alpha}; }

    /** A rectangle of one colour (ARGB), moved by the pose. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        double[] a = pose.apply(Math.min(x0, x1), Math.min(y0, y1)), b = pose.apply(Math.max(x0, x1), Math.max(y0, y1));
        g.setColor(new Color(argb, true));
        g.fillRect((int) a[0], (int) a[1], (int) (b[0] - a[0]), (int) (b[1] - a[1]));
    }

    /** A rectangle shading from the top colour to the bottom one. */
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        double[] a = pose.apply(x0, y0), b = pose.apply(x1, y1);
        g.setPaint(new java.awt.GradientPaint((float) a[0], (float) a[1], new Color(top, true), (float) a[0], (float) b[1], new Color(bottom, true)));
        g.fillRect((int) a[0], (int) a[1], (int) (b[0] - a[0]), (int) (b[1] - a[1]));
    }

    /** Text at a point (colour RGB or ARGB); answers where the text ends. */
    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
        double[] at = pose.apply(x, y);
        int argb = (colour & 0xFF000000) == 0 ? colour | 0xFF000000 : colour;
        g.setColor(new Color(argb, true));
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
        g.drawString(text, (int) at[0], (int) at[1] + 8);
        return x + font.width(text);
    }

    public int drawString(Font font, net.minecraft.network.chat.Component text, int x, int y, int colour, boolean shadow) {
        return drawString(font, text.getString(), x, y, colour, shadow);
    }

    public int drawString(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return drawString(font, text.text(), x, y, colour, shadow);
    }

    /** A tooltip: the text on a dark box beside the pointer. */
    public void renderTooltip(Font font, net.minecraft.network.chat.Component text, int x, int y) {
        fill(x + 8, y - 12, x + 12 + font.width(text.getString()), y, 0xF0100010);
        drawString(font, text, x + 10, y - 11, 0xFFFFFF, false);
    }

    /** Part of a texture: missing art, so a blank grey box. */
    public void blit(net.minecraft.resources.ResourceLocation texture, int x, int y, int u, int v, int width, int height) { blank(x, y, width, height); }

    public void blit(net.minecraft.resources.ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
            int textureWidth, int textureHeight) {
        blank(x, y, width, height);
    }

    public void blit(int x, int y, int z, int width, int height, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            float red, float green, float blue, float alpha) {
        blank(x, y, width, height);
    }

    /** Part of a sprite, unscaled: a blank grey box the size of the part. */
    public void blitSprite(ResourceLocation sprite, int spriteWidth, int spriteHeight, int u, int v, int x, int y, int width, int height) { blank(x, y, width, height); }

    private void blank(int x, int y, int width, int height) {
        fill(x, y, x + width, y + height, new Color(Math.round(0x80 * colour[0]), Math.round(0x80 * colour[1]),
                Math.round(0x80 * colour[2]), Math.round(0xFF * colour[3])).getRGB());
    }

    private final java.util.Deque<java.awt.Shape> clips = new java.util.ArrayDeque<>();

    public void enableScissor(int x0, int y0, int x1, int y1) {
        clips.push(g.getClip() == null ? new java.awt.Rectangle(0, 0, image.getWidth(), image.getHeight()) : g.getClip());
        double[] a = pose.apply(x0, y0), b = pose.apply(x1, y1);
        g.setClip((int) a[0], (int) a[1], (int) (b[0] - a[0]), (int) (b[1] - a[1]));
    }

    public void disableScissor() { g.setClip(clips.isEmpty() ? null : clips.pop()); }

    /** An item in a slot: a grey box with the item's first letters (missing art). */
    public void renderItem(net.minecraft.world.item.ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        blank(x, y, 16, 16);
        String name = stack.getHoverName().getString();
        drawString(net.minecraft.client.Minecraft.getInstance().font, name.length() > 2 ? name.substring(0, 2) : name, x + 1, y + 4, 0xFFFFFF, false);
    }

    public void renderFakeItem(net.minecraft.world.item.ItemStack stack, int x, int y) { renderItem(stack, x, y); }
}
