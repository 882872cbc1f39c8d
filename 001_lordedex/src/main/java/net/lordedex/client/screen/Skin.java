package net.lordedex.client.screen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.item.ItemStack;

/**
 * The interface's chrome: windows, raised and sunken bevels, cards, slots, wells, bands, rules, etc.
 * Reusable because it asks for colours and shapes, not for any particular pane.
 */
public final class Skin {
    /**
     * Number of shadow steps, each shifted one pixel further than the last.
     */
    private static final int SHADOW_DEPTH = 2;
    private static final int BADGE_BODY = 0xFF141414;
    private static final int PAD = 6;
    private static final int TIP_HEADING_LINES = 3;
    private static final int TIP_BODY_LINES = 8;

    private Skin() {
    }

    /* ---- bevels ---- */

    /** A 1-px rectangle outline. */
    public static void frame(Gfx g, Rect r, int colour) {
        // Delegates to Gfx.outline with width and height, so the ring sits inside r.
        g.outline(r.x(), r.y(), r.width(), r.height(), colour);
    }

    /** A 1-px light top/left and dark bottom/right ring: a raised control against a dark scene. */
    public static void bevelRaised(Gfx g, Rect r, int light, int dark) {
        // Top and left go first, so the dark bottom and right edges own the corners they share
        // with them.
        g.fill(r.x(), r.y(), r.right(), r.y() + 1, light);
        g.fill(r.x(), r.y(), r.x() + 1, r.bottom(), light);
        g.fill(r.x() + 1, r.bottom() - 1, r.right(), r.bottom(), dark);
        g.fill(r.right() - 1, r.y() + 1, r.right(), r.bottom(), dark);
    }

    public static void bevelRaised(Gfx g, Rect r) {
        bevelRaised(g, r, 0xFF5E5C54, 0xFF0B0B0B);
    }

    /** The mirror image of the raised bevel: the same two colours the other way round. */
    public static void bevelSunk(Gfx g, Rect r, int light, int dark) {
        g.fill(r.x(), r.y(), r.right(), r.y() + 1, dark);
        g.fill(r.x(), r.y(), r.x() + 1, r.bottom(), dark);
        g.fill(r.x() + 1, r.bottom() - 1, r.right(), r.bottom(), light);
        g.fill(r.right() - 1, r.y() + 1, r.right(), r.bottom(), light);
    }

    public static void bevelSunk(Gfx g, Rect r) {
        bevelSunk(g, r, 0xFF3A3935, 0xFF0B0B0B);
    }

    /* ---- shadow + window ---- */

    /** A two-step soft shadow dropped under {@code r}, bottom and right only. */
    public static void shadow(Gfx g, Rect r) {
        // Both steps sit on the same 1-px row below r and the same column to its right, shifted by
        // d. Where they overlap the alphas stack, and the far pixels get only the fainter 0x38
        // step, which softens the corner.
        for (int d = SHADOW_DEPTH; d >= 1; d--) {
            int a = d == 1 ? 0x70000000 : 0x38000000;
            g.fill(r.x() + d, r.bottom(), r.right() + d, r.bottom() + 1, a);
            g.fill(r.right(), r.y() + d, r.right() + 1, r.bottom() + d, a);
        }
    }

    /** The main window plate: shadow, body gradient, outer frame, inner frame, raised inner bevel. */
    public static void window(Gfx g, Rect r) {
        // The shadow lies outside r, so it can go first. The body must come before the frames and
        // bevel or it would cover them.
        shadow(g, r);
        g.gradient(r.x(), r.y(), r.right(), r.bottom(), 0xFF141413, 0xFF0F0F0E);
        frame(g, r, 0xFF050505);
        frame(g, r.inset(1), 0xFF5E5C54);
        bevelRaised(g, r.inset(2), 0xFF3A3935, 0);
    }

    /* ---- panels ---- */

    /** An X of {@code arm} pixels each side, in one colour. */
    public static void cross(Gfx g, int cx, int cy, int arm, int colour) {
        // Each diagonal is 2 × arm + 1 pixels and the centre pixel is drawn twice. With arm 3 that
        // is two 7-px diagonals, 13 distinct pixels.
        for (int i = -arm; i <= arm; i++) {
            g.fill(cx + i, cy + i, cx + i + 1, cy + i + 1, colour);
            g.fill(cx + i, cy - i, cx + i + 1, cy - i + 1, colour);
        }
    }

    /** A raised plate: gradient body, a frame and the raised bevel. */
    public static void plate(Gfx g, Rect r, int top, int bottom, int frameColour) {
        g.gradient(r.x(), r.y(), r.right(), r.bottom(), top, bottom);
        frame(g, r, frameColour);
        bevelRaised(g, r.inset(1), 0xFF3A3935, 0xFF101010);
    }

    /** The default raised plate. */
    public static void plate(Gfx g, Rect r) {
        // Uses the four-edge raise, not the framed plate above, so the default plate has no
        // separate outer frame.
        raise(g, r, 0xFF1F1F1D, 0xFF191918);
    }

    /**
     * The plate as a control face: the same silhouette as {@link #plate(Gfx, Rect)}, its body
     * lifted by {@code hover} 0–1 and framed in gold as it rises.
     */
    public static void plate(Gfx g, Rect r, float hover) {
        raise(g, r,
                Skin.mix(0xFF1F1F1D, 0xFF1F1F1D, hover),
                Skin.mix(0xFF191918, 0xFF1E1E1C, hover));
        // Frame alpha follows hover: 0.5 gives 128. Values at or below 0.01 skip the frame
        // entirely.
        if (hover > 0.01f) frame(g, r, Ui.withAlpha(0xFFE0842A, Math.round(255 * hover)));
    }

    /** The windowed-screen panel: a raised body with a short gold mark down its top-left edge. */
    public static void windowPlate(Gfx g, Rect r) {
        raise(g, r, 0xFF141413, 0xFF0F0F0E);
        // Drawn after raise, so the 2 × 12 px mark covers the top-left edge pixels.
        g.fill(r.x(), r.y(), r.x() + 2, r.y() + 12, 0xFFE0842A);
    }

    /** A gradient body with a raised edge on all four sides. */
    private static void raise(Gfx g, Rect r, int top, int bottom) {
        // Each edge has its own colour. Bottom and right are drawn last, so they take the shared
        // corners.
        g.gradient(r.x(), r.y(), r.right(), r.bottom(), top, bottom);
        g.fill(r.x(), r.y(), r.right(), r.y() + 1, 0xFF5E5C54);
        g.fill(r.x(), r.y(), r.x() + 1, r.bottom(), 0xFF3A3935);
        g.fill(r.x(), r.bottom() - 1, r.right(), r.bottom(), 0xFF0B0B0B);
        g.fill(r.right() - 1, r.y(), r.right(), r.bottom(), 0xFF101010);
    }

    /** A sunken well for values and figures: gradient body, frame and sunk bevel. */
    public static void well(Gfx g, Rect r, int top, int bottom) {
        g.gradient(r.x(), r.y(), r.right(), r.bottom(), top, bottom);
        frame(g, r, 0xFF050505);
        bevelSunk(g, r.inset(1), 0xFF3A3935, 0xFF101010);
    }

    /** A sunken well in the default colours: dark top and left edges, lighter bottom and right. */
    public static void well(Gfx g, Rect r) {
        // Unlike the coloured well above, this has no frame or bevel: the four edges are painted
        // straight onto the body.
        g.gradient(r.x(), r.y(), r.right(), r.bottom(), 0xFF080807, 0xFF0C0C0B);
        g.fill(r.x(), r.y(), r.right(), r.y() + 1, 0xFF050505);
        g.fill(r.x(), r.y(), r.x() + 1, r.bottom(), 0xFF050505);
        g.fill(r.x(), r.bottom() - 1, r.right(), r.bottom(), 0xFF3A3935);
        g.fill(r.right() - 1, r.y(), r.right(), r.bottom(), 0xFF0B0B0B);
    }

    /** An inscribed band: gradient, one rule above. */
    public static void band(Gfx g, Rect r) {
        g.gradient(r.x(), r.y(), r.right(), r.bottom(), 0xFF1C1C1A, 0xFF161614);
        g.fill(r.x(), r.y(), r.right(), r.y() + 1, 0xFF3A3935);
    }

    /* ---- rules + ticks ---- */

    /** A dark rule over a 1-px lighter line: content behind it, not raised. */
    public static void rule(Gfx g, int x, int y, int x2) {
        // Two px tall: the dark line at y, the lighter one at y + 1.
        g.fill(x, y, x2, y + 1, 0xFF080808);
        g.fill(x, y + 1, x2, y + 2, 0xFF232320);
    }

    /** A vertical inset rule for separating adjacent stat groups and button rows. */
    public static void verticalRule(Gfx g, int x, int y, int bottomY) {
        g.fill(x, y, x + 1, bottomY, 0xFF080808);
        g.fill(x + 1, y, x + 2, bottomY, 0xFF232320);
    }

    /** A 2-px bright tick with a darker foot, the marker for "this is the live thing." */
    public static void tick(Gfx g, int x, int y, int h) {
        // The whole tick is h + 1 px tall, counting the foot.
        g.fill(x, y, x + 2, y + h, 0xFFF6B45C);
        g.fill(x, y + h, x + 2, y + h + 1, 0xFFE0842A);
    }

    /* ---- rows ---- */

    /**
     * A row eased into focus: its back lifted by {@code lit} and a 2-px leading tick; a faint rule
     * always runs under it.
     */
    public static void listLine(Gfx g, Rect line, float lit) {
        // The lift only appears above 0.01. Its alpha is 255 × lit, so lit 0.5 gives 128 for both
        // the gradient and the tick.
        if (lit > 0.01f) {
            g.gradient(line.x() + 1, line.y(), line.right() - 1, line.bottom(),
                    Ui.withAlpha(0xFF1F1F1D, Math.round(255 * lit)), Ui.withAlpha(0xFF191918, Math.round(255 * lit)));
            // The tick starts one pixel in, at x + 1, and is 2 px wide.
            g.fill(line.x() + 1, line.y(), line.x() + 1 + 2, line.bottom(), Ui.withAlpha(0xFFF6B45C, Math.round(255 * lit)));
        }
        // This rule is drawn whatever lit is, inset 4 px at each end, at half alpha.
        g.fill(line.x() + 3 + 1, line.bottom() - 1, line.right() - 3 - 1, line.bottom(), Ui.withAlpha(0xFF3A3935, 128));
    }

    /** A 1-px rule just above {@code y}, under a figure. */
    public static void underline(Gfx g, int x1, int x2, int y) {
        // Only the row y − 1 is filled; y itself stays clear.
        g.fill(x1, y - 1, x2, y, 0xFFF6B45C);
    }

    /* ---- the book ---- */

    /**
     * One row of the book: a bar {@code depth} of the row's width in {@code tone}, growing from the
     * right; a stripe when the row is the player's own; a wash and a frame under the pointer.
     */
    public static void bookRung(Gfx g, Rect band, float depth, int tone, boolean mine, boolean over) {
        // At least 1 px, so a zero depth still shows. Depth 0.25 on an 80-px band gives a 20-px
        // bar ending at the right edge.
        int w = Math.max(1, Math.round(band.width() * depth));
        g.gradient(band.right() - w, band.y(), band.right(), band.bottom(),
                Ui.withAlpha(tone, 0x2E), Ui.withAlpha(tone, 0x14));

        // The own-row wash comes before the pointer wash, so hovering tints over the stripe.
        if (mine) {
            g.fill(band.x(), band.y(), band.right(), band.bottom(), 0x33E0842A);
            g.fill(band.x(), band.y(), band.x() + 1, band.bottom(), 0xFFF6B45C);
        }
        if (over) {
            g.fill(band.x(), band.y(), band.right(), band.bottom(), 0x28FFFFFF);
            frame(g, band, Ui.withAlpha(0xFFF6B45C, 0x88));
        }
    }

    /* ---- interactables easing toward focus ---- */

    /**
     * One tile, one value {@code hover} 0..1: body and frame blend from the resting colours toward
     * the raised ones, then the rail shows selection or eases out with hover.
     */
    public static void card(Gfx g, Rect r, float hover, boolean selected, int railColour) {
        // Selection pulls the hover blend 70% further toward the raised colours.
        int top = Skin.mix(0xFF1F1F1D, 0xFF1F1F1D, hover);
        int bottom = Skin.mix(0xFF191918, 0xFF1E1E1C, hover);
        if (selected) {
            top = Skin.mix(top, 0xFF1F1F1D, 0.70f);
            bottom = Skin.mix(bottom, 0xFF1E1E1C, 0.70f);
        }
        g.gradient(r.x(), r.y(), r.right(), r.bottom(), top, bottom);
        frame(g, r, selected ? Skin.mix(0xFF5E5C54, railColour, 0.45f) : Skin.mix(0xFF3A3935, 0xFF5E5C54, hover));
        bevelRaised(g, r.inset(1), 0xFF3A3935, 0xFF101010);

        // Selection is 2px at full colour and full height. Hover is the same rail at 1px and
        // lower alpha, growing from the middle.
        if (selected) {
            g.fill(r.x(), r.y(), r.x() + 2, r.bottom(), railColour);
            g.fill(r.x() + 2, r.y(), r.x() + 3, r.bottom(), Ui.withAlpha(railColour, 0x30));
        } else if (hover > 0.01f) {
            // The rail grows from the centre. On a 40-px tile an eased value of 0.5 gives h = 20,
            // starting 10 px down.
            int h = Math.round(r.height() * Anim.easeOut(hover));
            int y = r.y() + (r.height() - h) / 2;
            g.fill(r.x(), y, r.x() + 1, y + h, Ui.withAlpha(railColour, 0x88));
        }
    }

    /* ---- slots ---- */

    /**
     * An item slot: a solid dark body, a frame and a sunk bevel; on hover the frame blends toward
     * the bright accent.
     */
    public static void slot(Gfx g, Rect r, float hover) {
        g.fill(r.x(), r.y(), r.right(), r.bottom(), Skin.mix(0xFF070707, 0xFF111110, hover));
        frame(g, r, 0xFF050505);
        bevelSunk(g, r.inset(1), 0xFF3A3935, 0x66000000);
        if (hover > 0.01f) frame(g, r, Skin.mix(0xFF050505, 0xFFF6B45C, hover));
    }

    /** An item slot with the stack centred. */
    public static void slot(Gfx g, Rect r, ItemStack stack, float hover) {
        slot(g, r, hover);
        if (stack != null && !stack.isEmpty()) {
            // Centres a 16-px item. A 20-px slot puts it 2 px in from each side.
            g.item(stack, r.x() + (r.width() - 16) / 2, r.y() + (r.height() - 16) / 2);
        }
    }

    /* ---- scrollbar ---- */

    /**
     * A scrollbar for {@code content} pixels scrolled by {@code anchor}. Draws nothing when the
     * content fits or the track is shorter than 12px.
     */
    public static void scrollbar(Gfx g, Rect track, int content, int anchor, boolean engaged) {
        // This returns before the track fill, so a scrollbar that is not needed leaves no trace.
        if (content <= track.height() || track.height() < 12) return;
        g.fill(track.x(), track.y(), track.right(), track.bottom(), 0xFF080808);
        int travel = Math.max(0, content - track.height());
        // The thumb is proportional: a 100-px track over 400 px of content gives 25 px. It is
        // never under 12 px.
        int thumb = Math.max(12, track.height() * track.height() / content);
        int span = track.height() - thumb;
        // anchor is clamped to the travel, so overscroll cannot push the grip off the track. With
        // anchor 150, travel 300 and span 75, the offset is round(37.5) = 38.
        int offset = travel == 0 ? 0 : Math.round(span * Anim.clamp01((float) anchor / travel));

        Rect grip = new Rect(track.x(), track.y() + offset, track.width(), thumb);
        g.fill(grip.x(), grip.y(), grip.right(), grip.bottom(), engaged ? 0xFF5E5C54 : 0xFF3A3935);
        g.fill(grip.x(), grip.y(), grip.right(), grip.y() + 1, 0xFF5E5C54);
        g.fill(grip.x(), grip.bottom() - 1, grip.right(), grip.bottom(), 0xFF0B0B0B);
    }

    /* ---- meters ---- */

    /**
     * A meter: a well, then a fill that gradients lighter to darker in the supplied hue with a 1-px
     * light cap on top.
     */
    public static void meter(Gfx g, Rect r, float fraction, int hue) {
        well(g, r, 0xFF080807, 0xFF0C0C0B);
        // The fill stays inside the well's 1-px edge. A 50-px meter at 0.5 fills 24 px.
        int inner = r.width() - 2;
        int fill = Math.round(inner * Anim.clamp01(fraction));
        // Nothing is drawn for an empty or negative fraction, not even the cap.
        if (fill <= 0) return;

        Rect lit = new Rect(r.x() + 1, r.y() + 1, fill, r.height() - 2);
        g.gradient(lit.x(), lit.y(), lit.right(), lit.bottom(), lighten(hue, 0.25f), darken(hue, 0.35f));
        g.fill(lit.x(), lit.y(), lit.right(), lit.y() + 1, lighten(hue, 0.50f));
    }

    /* ---- badges ---- */

    /**
     * A badge: a dark body with the supplied {@code hue} as a 1-px seam on its left edge, and the
     * text drawn in {@code hue} with no shadow. Returns the badge's width.
     */
    public static int pill(Gfx g, Font font, int x, int y, String text, int hue) {
        // MAX_VALUE means the text is never clipped.
        return pill(g, font, x, y, text, hue, Integer.MAX_VALUE);
    }

    /** {@link #pill(Gfx, Font, int, int, String, int)} within a given width: a narrow cell clips the text. */
    public static int pill(Gfx g, Font font, int x, int y, String text, int hue, int maxWidth) {
        // When clipping, 6 px are held back for the badge edges, the same 6 subtracted from w for
        // offerWhole.
        String shown = Ui.badgeWidth(font, text) <= maxWidth
                ? text
                : Ui.clip(font, text, Math.max(0, maxWidth - 6));
        int w = Ui.badgeWidth(font, shown);
        // The badge is 11 px tall and starts 1 px above y, so the text lands at y + 1.
        Rect r = new Rect(x, y - 1, w, 11);
        g.fill(r.x(), r.y(), r.right(), r.bottom(), BADGE_BODY);
        g.fill(r.x(), r.y(), r.x() + 1, r.bottom(), hue);
        g.text(font, shown, r.x() + 4, r.y() + 2, hue, false);
        // Offered with the full text, not the clipped one.
        Ui.offerWhole(g, font, r, text, w - 6);
        return w;
    }

    /* ---- smaller pieces of chrome ---- */

    /** The focus ring around a control, at {@code strength} 0..1. */
    public static void focusRing(Gfx g, Rect r, float strength) {
        if (strength <= 0.01f) return;
        // Clamped so a strength above 1 still gives alpha 255.
        int alpha = Math.round(255 * Anim.clamp01(strength));
        frame(g, r, Ui.withAlpha(0xFFF6B45C, alpha));
    }

    /* ---- free-floating ---- */

    /** {@link #tooltip(Gfx, Font, String, String, int, int)} with no body line. */
    public static void tooltip(Gfx g, Font font, String caption, int mouseX, int mouseY) {
        tooltip(g, font, caption, null, mouseX, mouseY);
    }

    /**
     * A free-floating tooltip beside the pointer: the wrapped caption, then the optional
     * {@code details} in a muted colour, kept inside the screen.
     */
    public static void tooltip(Gfx g, Font font, String caption, String details, int mouseX, int mouseY) {
        // A null or empty caption draws nothing, even when details are given.
        if (caption == null || caption.isEmpty()) return;
        var mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        // Compact layouts allow a wider tooltip.
        int capWidth = Layout.of(sw) == Layout.COMPACT ? Math.min(260, Math.max(80, sw - 16)) : Math.min(220, Math.max(80, sw - 24));
        boolean captionOnly = details == null || details.isEmpty();

        // Wrap long captions instead of running past the screen edge.
        List<String> head = Ui.wrap(font, caption, capWidth, captionOnly ? TIP_BODY_LINES : TIP_HEADING_LINES);
        List<String> tail = captionOnly ? List.<String>of() : Ui.wrap(font, details, capWidth, TIP_BODY_LINES);
        if (head.isEmpty()) return;

        int textWidth = 0;
        for (String l : head) textWidth = Math.max(textWidth, font.width(l));
        for (String l : tail) textWidth = Math.max(textWidth, font.width(l));
        int w = textWidth + 2 * PAD;
        int lines = head.size() + tail.size();
        // Lines are 10 px, plus 7 px of padding, plus a 3-px gap when details follow. Two caption
        // lines and one detail line give 30 + 7 + 3 = 40.
        int h = lines * 10 + 6 + 1 + (tail.isEmpty() ? 0 : 3);

        // Keep the box on screen.
        int x = Math.max(4, Math.min(mouseX + 10, sw - w - 4));
        int y = Math.max(4, Math.min(mouseY + 10, sh - h - 4));
        Rect r = new Rect(x, y, w, h);

        shadow(g, r);
        g.gradient(r.x(), r.y(), r.right(), r.bottom(), 0xFF1F1F1D, 0xFF0C0C0B);
        frame(g, r, 0xFF050505);
        frame(g, r.inset(1), 0xFF5E5C54);
        // The accent stripe sits just inside the inner frame on the left.
        g.fill(r.x() + 1, r.y() + 1, r.x() + 2, r.bottom() - 1, 0xFFF6B45C);

        int tx = r.x() + PAD;
        int ty = r.y() + 3 + 1;
        for (String l : head) {
            g.text(font, l, tx, ty, 0xFFF2EFE6);
            ty += 10;
        }
        if (!tail.isEmpty()) {
            // The same 3-px gap counted into h.
            ty += 3;
            for (String l : tail) {
                g.text(font, l, tx, ty, 0xFFA6A196);
                ty += 10;
            }
        }
    }

    /* ---- colour math ---- */

    /** Lerp two packed ARGB colours channel by channel. {@code t} clamps to [0,1]. */
    public static int mix(int a, int b, float t) {
        float f = Anim.clamp01(t);
        // The >>> keeps the alpha byte unsigned; the other channels are masked.
        int aa = Anim.lerp(a >>> 24 & 0xFF, b >>> 24 & 0xFF, f);
        int ar = Anim.lerp(a >> 16 & 0xFF, b >> 16 & 0xFF, f);
        int ag = Anim.lerp(a >> 8 & 0xFF, b >> 8 & 0xFF, f);
        int ab = Anim.lerp(a & 0xFF, b & 0xFF, f);
        return aa << 24 | ar << 16 | ag << 8 | ab;
    }

    /** Move a colour toward white by {@code t}. Preserves alpha. */
    public static int lighten(int rgb, float t) {
        // The target is white with the source's own alpha, so only RGB moves.
        return mix(rgb, rgb & 0xFF000000 | 0x00FFFFFF, t);
    }

    /** Move a colour toward black by {@code t}. Preserves alpha. */
    public static int darken(int rgb, float t) {
        // The target is black with the source's own alpha.
        return mix(rgb, rgb & 0xFF000000, t);
    }
}
