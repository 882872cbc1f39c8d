package net.lordedex.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.lordedex.Vanilla;

/**
 * Everything that draws — raw fills and text, sprites, scaled and scissored pieces — and the tooltips queued
 * for the end of the frame.
 */
public final class Gfx {
    private final GuiGraphics inner;
    // Where the pointer is this frame. A screen without a pointer leaves these at MIN_VALUE, which is off
    // every rectangle.
    private final int pointerX;
    private final int pointerY;

    /**
     * The queue is static, so a tip queued through one Gfx is drawn by a flush on another. Whoever
     * flushes clears it for the next frame.
     */
    private static Component tooltip;
    // The optional second line under the tooltip heading, and where the pointer was.
    private static Component tooltipBody;
    private static int tooltipX;
    private static int tooltipY;
    private static Component fallback;
    private static int fallbackX;
    private static int fallbackY;
    // A composed hover card, and an item's own tooltip. Both win over the string tooltips.
    private static HoverCard card;
    private static int cardX;
    private static int cardY;
    private static ItemStack itemTip;
    private static int itemTipX;
    private static int itemTipY;

    public static final int STRATUM = 200;

    public Gfx(GuiGraphics inner) { this(inner, Integer.MIN_VALUE, Integer.MIN_VALUE); }

    public Gfx(GuiGraphics inner, int pointerX, int pointerY) {
        this.inner = inner;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
    }

    /** Where the cursor is this frame — see the field. Without a pointer this is off every target. */
    public int pointerX() { return pointerX; }

    public int pointerY() { return pointerY; }

    /** {@link Rect#contains} with the pointer. */
    public boolean pointerIn(Rect r) { return r != null && r.contains(pointerX, pointerY); }

    /** The screen's own graphics, for callers that need something this class does not carry. */
    public GuiGraphics raw() { return inner; }

    public void fill(int x1, int y1, int x2, int y2, int color) { inner.fill(x1, y1, x2, y2, color); }

    /** Top colour to bottom. */
    public void gradient(int x1, int y1, int x2, int y2, int from, int to) {
        inner.fillGradient(x1, y1, x2, y2, from, to);
    }

    public void text(Font font, String s, int x, int y, int color) { inner.drawString(font, s, x, y, color); }

    public void text(Font font, String s, int x, int y, int color, boolean shadow) {
        inner.drawString(font, s, x, y, color, shadow);
    }

    /** Styled text that carries its own colours. */
    public void text(Font font, Component c, int x, int y, int color) { inner.drawString(font, c, x, y, color); }

    /** Text the caller has already wrapped and lays out itself. */
    public void text(Font font, FormattedCharSequence seq, int x, int y, int color) {
        inner.drawString(font, seq, x, y, color);
    }

    public void centeredText(Font font, String s, int cx, int y, int color) { inner.drawCenteredString(font, s, cx, y, color); }

    /**
     * Text at {@code scale}. Translate/scale around it rather than asking the font for a bigger size.
     * Coordinates are in the unscaled space; the caller works out its own footprint so it can centre on it.
     */
    public void bigText(Font font, String s, int x, int y, int color, int scale) {
        // Push before and pop after, so the translate and scale apply to this string only and not
        // to whatever is drawn next.
        inner.pose().pushPose();
        inner.pose().translate(x, y, 0);
        inner.pose().scale(scale, scale, 1);
        inner.drawString(font, s, 0, 0, color);
        inner.pose().popPose();
    }

    /** What {@link #bigText} will take, for whoever centres one. */
    public static int bigWidth(Font font, String s, int scale) { return font.width(s) * scale; }

    /**
     * Nine pixels per line at scale 1, so at scale 3 a line takes 27.
     */
    public static int bigHeight(int scale) { return 9 * scale; }

    public void centeredText(Font font, Component c, int cx, int y, int color) {
        inner.drawCenteredString(font, c, cx, y, color);
    }

    public void item(ItemStack stack, int x, int y) { inner.renderItem(stack, x, y); }

    /** Count, durability bar and cooldown overlay over an item. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) { inner.renderItemDecorations(font, stack, x, y); }

    public void icon(String name, int x, int y) { Vanilla.icon(inner, name, x, y); }

    /** A sprite drawn at the given alpha. */
    public void icon(String name, int x, int y, float alpha) { faded(alpha, () -> Vanilla.icon(inner, name, x, y)); }

    /** The face from a player skin. */
    public void face(ResourceLocation skin, int x, int y, int size) {
        PlayerFaceRenderer.draw(inner, skin, x, y, size);
    }

    /** Runs {@code draw} at {@code alpha}. */
    private void faded(float alpha, Runnable draw) {
        // At full alpha the draw runs untouched and no blend state is changed. At zero or below
        // nothing is drawn at all.
        if (alpha >= 1f) { draw.run(); return; }
        if (alpha <= 0f) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Colour goes back to opaque and blending is turned off afterwards, or every later draw in
        // the frame would inherit the fade.
        inner.setColor(1f, 1f, 1f, alpha);
        draw.run();
        inner.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /**
     * Runs {@code draw} in a translated, scaled frame, with coordinates local to {@code (x, y)}; the pose is
     * popped in one place.
     */
    public void scaled(int x, int y, int scale, Runnable draw) {
        inner.pose().pushPose();
        inner.pose().translate(x, y, 0);
        inner.pose().scale(scale, scale, 1);
        draw.run();
        inner.pose().popPose();
    }

    /** A one-pixel outline around the rectangle. */
    public void outline(int x, int y, int width, int height, int color) {
        // Top row, bottom row, left column, right column, with the corners painted twice. With x
        // 10 and width 20 the right column is the strip from 29 to 30.
        inner.fill(x, y, x + width, y + 1, color);
        inner.fill(x, y + height - 1, x + width, y + height, color);
        inner.fill(x, y, x + 1, y + height, color);
        inner.fill(x + width - 1, y, x + width, y + height, color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) { inner.enableScissor(x1, y1, x2, y2); }

    public void disableScissor() { inner.disableScissor(); }

    /** Moves everything drawn after this up in depth, so it lands above what was drawn before. */
    public void nextStratum() { inner.pose().translate(0, 0, 200); }

    /** Queues a strong tooltip for this frame; {@link #flushTooltip} draws whatever arrives last. */
    public void setTooltipForNextFrame(Component text, int x, int y) {
        // A plain tip has no body, so any body queued earlier this frame is cleared along with it.
        setTooltipForNextFrame(text, null, x, y);
    }

    /**
     * Queues a tip with a second line under the first. The two are set together, so a body never draws under
     * someone else's heading.
     */
    public void setTooltipForNextFrame(Component text, Component body, int x, int y) {
        tooltip = text;
        tooltipBody = body;
        tooltipX = x;
        tooltipY = y;
    }

    /** Queues a tooltip that loses to a strong one queued the same frame — whatever order the widgets drew in. */
    public void offerTooltipForNextFrame(Component text, int x, int y) {
        fallback = text;
        fallbackX = x;
        fallbackY = y;
    }

    /** Queues a card. It wins over both string tooltips and loses only to an item. */
    void setCardForNextFrame(HoverCard incoming, int x, int y) {
        card = incoming;
        cardX = x;
        cardY = y;
    }

    /** Queues an item's own tooltip, which wins over everything else queued this frame. */
    public void setItemTooltipForNextFrame(ItemStack stack, int x, int y) {
        itemTip = stack;
        itemTipX = x;
        itemTipY = y;
    }

    /**
     * Draws the queued tip and clears the queue. An item beats a card beats a string: only one tooltip is
     * ever drawn.
     */
    public void flushTooltip(Font font) {
        // The item slot is read and cleared first, so it never survives into the next frame even
        // when the stack is empty. An empty stack falls through to the card.
        ItemStack item = itemTip;
        itemTip = null;
        if (item != null && !item.isEmpty()) {
            // The losing tips are cleared too, so they cannot resurface next frame once the winner
            // is gone.
            card = null;
            tooltip = null;
            tooltipBody = null;
            fallback = null;
            // The depth shift is never popped, so flush only after everything else in the frame
            // has drawn.
            nextStratum();
            inner.renderTooltip(font, item, itemTipX, itemTipY);
            return;
        }
        // A composed card preempts strings but never an item.
        HoverCard composed = card;
        card = null;
        if (composed != null) {
            tooltip = null;
            tooltipBody = null;
            fallback = null;
            nextStratum();
            composed.draw(this, font, cardX, cardY);
            return;
        }
        // A strong tip beats the fallback. The body goes only with the strong heading it was
        // queued beside.
        Component text = this.tooltip != null ? this.tooltip : this.fallback;
        Component body = this.tooltip != null ? this.tooltipBody : null;
        int x = this.tooltip != null ? tooltipX : fallbackX;
        int y = this.tooltip != null ? tooltipY : fallbackY;
        this.tooltip = null;
        this.tooltipBody = null;
        this.fallback = null;
        // Nothing queued means no depth shift and nothing drawn.
        if (text == null) return;
        nextStratum();
        Skin.tooltip(this, font, text.getString(), body == null ? null : body.getString(), x, y);
    }
}
