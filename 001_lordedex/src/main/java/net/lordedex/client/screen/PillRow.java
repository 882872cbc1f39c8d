package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * A wrapping row of pills: badges laid out 3 px apart, breaking to a new line
 * whenever the next one no longer fits the width.
 */
final class PillRow {
    /** Pill height. */
    static final int ROW_H = 11;
    /** Line pitch: a pill plus its gap. */
    static final int STRIDE = ROW_H + 3;

    /** One badge: its text, its colour, and the tooltip it may offer on hover. */
    record Pill(String text, int colour, Component tip) {}

    private PillRow() {}

    /** Lay the pills out at the x/y origin inside a column budget; zero rects for an empty list. */
    static List<Rect> lay(Font font, int width, List<Pill> pills) {
        List<Rect> out = new ArrayList<>(pills.size());
        int x = 0, y = 0;
        for (Pill p : pills) {
            // A pill wider than the row is clipped to the width; a negative width gives zero-width
            // pills.
            int w = Math.min(Ui.badgeWidth(font, p.text()), Math.max(0, width));
            // The x > 0 guard keeps an over-wide pill on the current line instead of leaving an
            // empty line above it.
            if (x > 0 && x + w > width) { // wrap only when it would actually overflow
                x = 0;
                y += STRIDE;
            }
            out.add(new Rect(x, y, w, ROW_H));
            // Example: badges 20 and 30 wide in width 50. The second starts at x 23, and 23 + 30 =
            // 53 > 50, so it wraps to y 14.
            x += w + 3;
        }
        return out;
    }

    /** Painted height: 0 for nothing to paint, one line unless some badge wrapped. */
    static int height(Font font, int width, List<Pill> pills) {
        if (pills.isEmpty()) return 0;
        List<Rect> rects = lay(font, width, pills);
        // Rects come out in order, so the last one has the greatest y.
        int lastY = rects.get(rects.size() - 1).y();
        return lastY + ROW_H;
    }

    /** Paint the row and raise each pill's tooltip under the pointer. */
    static void draw(Gfx g, Font font, int x, int y, int width, List<Pill> pills) {
        List<Rect> rects = lay(font, width, pills);
        for (int i = 0; i < pills.size(); i++) {
            Pill p = pills.get(i);
            Rect r = rects.get(i);
            Rect hit = new Rect(x + r.x(), y + r.y(), r.width(), r.height());
            // The pill is painted 1 px below its hit rect; the tooltip test still uses the
            // unshifted rect.
            Skin.pill(g, font, hit.x(), hit.y() + 1, p.text(), p.colour(), r.width());
            if (p.tip() != null && g.pointerIn(hit)) {
                g.setTooltipForNextFrame(Component.literal(p.text()), p.tip(), g.pointerX(), g.pointerY());
            }
        }
    }
}
