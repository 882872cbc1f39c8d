// Stand-in for Minecraft's GuiGraphics: paints into a java.awt picture of the screen through the pose (translate, scale): fills, gradients, text (6 px per character) and scissors; a texture or sprite is a blank grey box when its file is on the classpath (the game's own, minecraft:, counted as there), else the missing-texture checker, logged once; an item a grey 16x16 box.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public class GuiGraphics {
    /** The colour art found is drawn in (its pixels are not painted). */
    public static final int MISSING_ART = 0xFF808080;
    /** The art files drawn and found on no classpath, each logged once. */
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Shape> scissors = new ArrayDeque<>();
    private final List<String> drawn = new ArrayList<>();
    private final List<Placed> placed = new ArrayList<>();
    private final float[] tint = {1f, 1f, 1f, 1f};
    private static java.awt.Font glyphs;
    private static boolean noGlyphs;

    public GuiGraphics(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setComposite(AlphaComposite.SrcOver);
    }

    public BufferedImage image() { return image; }

    /** Every string drawn on this surface, in drawing order. */
    public List<String> drawnText() { return drawn; }

    /** A string drawn, with the middle of its box in screen pixels (through the pose) and whether it was inside the scissor box. */
    public record Placed(String text, int x, int y, boolean shown) {}

    /** Every string drawn on this surface with where it went, in drawing order. */
    public List<Placed> placedText() { return placed; }

    private void place(String text, int x, int y, int width) {
        Matrix4f m = pose.last().pose();
        float cx = x + width / 2f, cy = y + 4f;
        int sx = Math.round(m.m00() * cx + m.m10() * cy + m.m30()), sy = Math.round(m.m01() * cx + m.m11() * cy + m.m31());
        placed.add(new Placed(text, sx, sy, containsPointInScissor(sx, sy)));
    }

    public PoseStack pose() { return pose; }

    public int guiWidth() { return image.getWidth(); }

    public int guiHeight() { return image.getHeight(); }

    /** Multiplies the colour of everything drawn after, until set back to white. */
    public void setColor(float red, float green, float blue, float alpha) {
        tint[0] = red;
        tint[1] = green;
        tint[2] = blue;
        tint[3] = alpha;
    }

    // ---- painting through the pose

    private void transform() {
        Matrix4f m = pose.last().pose();
        g.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
    }

    private Color colour(int argb) {
        int a = Math.round((argb >>> 24) * tint[3]);
        int r = Math.round((argb >> 16 & 0xFF) * tint[0]);
        int gr = Math.round((argb >> 8 & 0xFF) * tint[1]);
        int b = Math.round((argb & 0xFF) * tint[2]);
        return new Color(r, gr, b, Math.max(0, Math.min(255, a)));
    }

    public void fill(int x1, int y1, int x2, int y2, int colour) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        if ((colour >>> 24) == 0 || x1 == x2 || y1 == y2) return;
        transform();
        g.setPaint(colour(colour));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** A fill that fades from {@code from} at the top to {@code to} at the bottom. */
    public void fillGradient(int x1, int y1, int x2, int y2, int from, int to) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        if (x1 == x2 || y1 == y2) return;
        transform();
        g.setPaint(new GradientPaint(0, y1, colour(from), 0, y2, colour(to)));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** Art the stand-in does not paint: a blank grey box. */
    private void placeholder(int x, int y, int width, int height) {
        fill(x, y, x + width, y + height, MISSING_ART);
    }

    /** A texture's file, or else the missing-texture checker (magenta and black), its name logged once. */
    private void art(ResourceLocation file, int x, int y, int width, int height) {
        if (file.getNamespace().equals("minecraft") || ResourceManager.CLASSPATH.getResource(file).isPresent()) {
            placeholder(x, y, width, height);
            return;
        }
        if (MISSING.add(file.toString())) org.slf4j.LoggerFactory.getLogger(GuiGraphics.class).warn("Missing texture {}", file);
        fill(x, y, x + width, y + height, 0xFF000000);
        fill(x, y, x + width / 2, y + height / 2, 0xFFFF00FF);
        fill(x + width / 2, y + height / 2, x + width, y + height, 0xFFFF00FF);
    }

    /** The art files drawn so far that are on no classpath. */
    public static Set<String> missingArt() { return MISSING; }

    /** A sprite's file: {@code ns:path} is {@code ns:textures/gui/sprites/path.png}. */
    private static ResourceLocation spriteFile(ResourceLocation sprite) {
        return ResourceLocation.fromNamespaceAndPath(sprite.getNamespace(), "textures/gui/sprites/" + sprite.getPath() + ".png");
    }

    /** A sprite: a blank grey placeholder. */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        art(spriteFile(sprite), x, y, width, height);
    }

    /**
     * Part of a texture ({@code u,v} and {@code uWidth x vHeight} of a {@code texWidth x texHeight} texture) stretched over
     * the box. A texture the client made itself (a DynamicTexture) shows its pixels; any other a blank grey placeholder.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
            int texWidth, int texHeight) {
        DynamicTexture made = Minecraft.getInstance().getTextureManager().dynamic(texture);
        if (made == null || made.getPixels() == null) {
            art(texture, x, y, width, height);
            return;
        }
        NativeImage pixels = made.getPixels();
        double sx = pixels.getWidth() / (double) texWidth, sy = pixels.getHeight() / (double) texHeight;
        int u0 = (int) Math.round(u * sx), v0 = (int) Math.round(v * sy);
        int u1 = (int) Math.round((u + uWidth) * sx), v1 = (int) Math.round((v + vHeight) * sy);
        u0 = Math.max(0, u0);
        v0 = Math.max(0, v0);
        u1 = Math.min(pixels.getWidth(), u1);
        v1 = Math.min(pixels.getHeight(), v1);
        if (u1 <= u0 || v1 <= v0) return;
        transform();
        g.drawImage(pixels.toBufferedImage().getSubimage(u0, v0, u1 - u0, v1 - v0), x, y, width, height, null);
    }

    // ---- text

    /** Text colours with no alpha at all are drawn opaque, as the game does. */
    private static int opaque(int colour) {
        return (colour & 0xFC000000) == 0 ? colour | 0xFF000000 : colour;
    }

    /** The shadow's colour: a quarter as bright. */
    private static int shadowOf(int colour) {
        return colour & 0xFF000000 | (colour >> 16 & 0xFF) / 4 << 16 | (colour >> 8 & 0xFF) / 4 << 8 | (colour & 0xFF) / 4;
    }

    public int drawString(Font font, String text, int x, int y, int colour) { return drawString(font, text, x, y, colour, true); }

    /** Draws the text; answers where the next character would go. */
    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
        if (text == null) return 0;
        drawn.add(text);
        place(text, x, y, font.width(text));
        colour = opaque(colour);
        if (shadow) glyphs(text, x + 1, y + 1, shadowOf(colour));
        glyphs(text, x, y, colour);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int colour) { return drawString(font, text, x, y, colour, true); }

    /** Styled text: each part in its own colour where it has one. */
    public int drawString(Font font, Component text, int x, int y, int colour, boolean shadow) {
        if (text == null) return 0;
        drawn.add(text.getString());
        place(text.getString(), x, y, font.width(text));
        int at = x;
        for (Run run : runs(text, null)) {
            int c = opaque(run.colour == null ? colour : colour & 0xFF000000 | run.colour.getValue());
            if (shadow) glyphs(run.text, at + 1, y + 1, shadowOf(c));
            glyphs(run.text, at, y, c);
            at += font.width(run.text);
        }
        return at + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int colour) {
        return drawString(font, text.text(), x, y, colour, true);
    }

    public void drawCenteredString(Font font, String text, int centreX, int y, int colour) {
        drawString(font, text, centreX - font.width(text) / 2, y, colour);
    }

    public void drawCenteredString(Font font, Component text, int centreX, int y, int colour) {
        drawString(font, text, centreX - font.width(text) / 2, y, colour);
    }

    private record Run(String text, TextColor colour) {}

    private static List<Run> runs(Component text, TextColor inherited) {
        List<Run> out = new ArrayList<>();
        TextColor own = text.getStyle().getColor() != null ? text.getStyle().getColor() : inherited;
        out.add(new Run(text.getContents().text(), own));
        for (Component sibling : text.getSiblings()) out.addAll(runs(sibling, own));
        return out;
    }

    /** Paints each character in its 6 x 9 cell: a glyph where the machine has a font, else a block. */
    private void glyphs(String text, int x, int y, int colour) {
        if ((colour >>> 24) == 0) return;
        transform();
        g.setPaint(colour(colour));
        java.awt.Font face = face();
        if (face != null) g.setFont(face);
        int at = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (Character.isLowSurrogate(c)) continue;
            if (!Character.isWhitespace(c)) {
                if (face != null) g.drawString(String.valueOf(c), at, y + 7);
                else g.fillRect(at, y + 1, 5, 7);
            }
            at += Font.CHAR_WIDTH;
        }
    }

    private static synchronized java.awt.Font face() {
        if (glyphs == null && !noGlyphs) {
            try {
                glyphs = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
                new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(glyphs).charWidth('W');
            } catch (Throwable noFonts) {
                glyphs = null;
                noGlyphs = true;
            }
        }
        return glyphs;
    }

    // ---- scissors

    /** Clips what is drawn after to the box (in screen pixels), within any box already set. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle box = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        Shape outer = scissors.peekLast();
        Rectangle clip = outer == null ? box : box.intersection(outer.getBounds());
        if (clip.isEmpty()) clip = new Rectangle(clip.x, clip.y, 0, 0);
        scissors.addLast(clip);
        clip();
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
        clip();
    }

    /** Whether a point is inside the scissor box in force (anywhere, with none). */
    public boolean containsPointInScissor(int x, int y) {
        Shape clip = scissors.peekLast();
        return clip == null || clip.contains(x, y);
    }

    private void clip() {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peekLast());
    }

    // ---- items

    /** An item: its art is missing, so a grey 16 x 16 box. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        placeholder(x, y, 16, 16);
    }

    /** The count (when not one), the wear bar, then the mods' decorators (RegisterItemDecorationsEvent) over an item. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        if (stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
        }
        if (stack.isDamageableItem() && stack.getDamageValue() > 0) {
            float left = 1f - stack.getDamageValue() / (float) stack.getMaxDamage();
            int bar = Math.round(13 * left);
            int hue = Color.HSBtoRGB(left / 3f, 1f, 1f);
            fill(x + 2, y + 13, x + 15, y + 15, 0xFF000000);
            fill(x + 2, y + 13, x + 2 + bar, y + 14, 0xFF000000 | hue);
        }
        // The item cooldown overlay the game draws over a slot is left out here.
        for (var decorator : net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent.of(stack.getItem())) decorator.render(this, font, stack, x, y);
    }

    /** An item's tooltip: its name, the item's own lines and those ItemTooltipEvent's listeners add. */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        // Only the name and the item's own lines reach the event here, always with
        // TooltipFlag.NORMAL; the game's list also holds lines such as enchantments and
        // attributes, and uses the advanced flag when advanced tooltips are on.
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, Minecraft.getInstance().player, lines, TooltipFlag.NORMAL));
        // No RenderTooltipEvent is posted here, unlike NeoForge, whose listeners can move,
        // recolour or cancel the tooltip.
        renderComponentTooltip(font, lines, x, y);
    }

    /** A tooltip box of lines beside the point, kept on the screen. */
    private void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.width(line));
        int height = lines.size() == 1 ? 8 : 8 + 2 + (lines.size() - 1) * 10;
        int left = x + 12, top = y - 12;
        if (left + width > guiWidth()) left = Math.max(4, x - 16 - width);
        if (top + height + 6 > guiHeight()) top = guiHeight() - height - 6;
        fill(left - 3, top - 4, left + width + 3, top + height + 4, 0xF0100010);
        fill(left - 4, top - 3, left + width + 4, top + height + 3, 0xF0100010);
        fillGradient(left - 3, top - 3, left + width + 3, top + height + 3, 0x505000FF, 0x5028007F);
        fill(left - 2, top - 2, left + width + 2, top + height + 2, 0xF0100010);
        int at = top;
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), left, at, 0xFFFFFFFF, true);
            at += i == 0 ? 12 : 10;
        }
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return drawString(font, text.text(), x, y, colour, shadow);
    }

    /** A one-line tooltip beside the point. */
    public void renderTooltip(Font font, Component text, int x, int y) { renderComponentTooltip(font, List.of(text), x, y); }

    /** Part of a 256 x 256 texture, unscaled. */
    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        blit(texture, x, y, width, height, u, v, width, height, 256, 256);
    }

    /** An atlas sprite: missing art, so a blank grey placeholder. */
    public void blit(int x, int y, int z, int width, int height, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            float red, float green, float blue, float alpha) {
        // The colour arguments and z are ignored here; the game tints the sprite by the colour.
        placeholder(x, y, width, height);
    }

    /** Part of a sprite, unscaled: a blank grey placeholder the size of the part. */
    public void blitSprite(ResourceLocation sprite, int spriteWidth, int spriteHeight, int u, int v, int x, int y, int width, int height) {
        // Here the part's u, v and the sprite's size are ignored; the game draws only that region
        // of the sprite.
        art(spriteFile(sprite), x, y, width, height);
    }

    /** An item drawn as on a screen's slot, without its entity's effects. */
    public void renderFakeItem(ItemStack stack, int x, int y) { renderItem(stack, x, y); }
}
