package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;

/**
 * Corner popups for recent announcements from {@link net.lordedex.client.ClientState#history}.
 * Each one slides in, stays for a while and slides out again.
 */
final class Toasts {

    /** How long a toast stays; errors stay longer. */
    private static final long HOLD_MILLIS = 5_000;
    private static final long HOLD_ERROR_MILLIS = 9_000;
    /** Slide-in and slide-out share one constant so the two read as the same gesture. */
    private static final long SLIDE_MILLIS = 300;
    /** At most this many toasts at once; older ones are left out. */
    private static final int MOST = 3;
    /** A long notification is cut to this many lines; the full text shows on hover. */
    private static final int LINES = 2;
    /** Toast width, narrowed on small panels by {@link #widthIn}. */
    private static final int WIDTH = 190;
    private static final int PAD = 6;
    /** Announcements shown at or before this time stay hidden. */
    private static long dismissedBefore;
    private Toasts() {}

    /** Hides every toast currently showing; newer announcements still appear. */
    static void dismiss() {
        // The cutoff only moves forward. It lands on the newest announcement now showing, so
        // anything said later still shows.
        long newest = dismissedBefore;
        for (Toast t : showing()) {
            newest = Math.max(newest, t.said().shown());

        }
        dismissedBefore = newest;
    }

    /** Toast width, keeping a margin on narrow panels. */
    private static int widthIn(Rect area) {
        // On a 100px panel the toast is 80px wide. Widths never go below zero.
        return Math.max(0, Math.min(WIDTH, area.width() - 20));
    }

    private static long holdFor(ClientState.Announcement a) {
        return a.error() ? HOLD_ERROR_MILLIS : HOLD_MILLIS;
    }

    /** Whichever toasts should be on screen now, newest-first, with slide progress. */
    static List<Toast> showing() {
        long now = Anim.now();

        List<Toast> live = new ArrayList<>();
        for (ClientState.Announcement a : ClientState.history()) {
            // history is read newest-first. The first announcement at or before the cutoff means
            // all the rest are older and hidden too.
            if (a.shown() <= dismissedBefore) break;  // newest-first: everything after is older
            long age = now - a.shown();
            long life = holdFor(a) + SLIDE_MILLIS;
            // A toast lives for its hold plus one slide. The slide-in runs inside the hold. For a
            // plain notice: it slides in over 0–300ms, slides out over 5000–5300ms, and is gone
            // after 5300ms.
            if (age < 0 || age > life) continue;

            float in = Math.min(1f, age / (float) SLIDE_MILLIS);
            float out = age <= holdFor(a) ? 0f : (age - holdFor(a)) / (float) SLIDE_MILLIS;
            live.add(new Toast(a, Anim.clamp01(in), Anim.clamp01(out)));
            // Only the newest three show. Older live announcements wait until a slot frees up or
            // they expire.
            if (live.size() >= MOST) break;
        }
        return live;
    }

    /** Height of a card whose text is wrapped to at most {@link #LINES} lines. */
    private static int heightOf(Font font, String text, int wide) {
        int lines = Math.max(1, Ui.wrap(font, text, wide - 2 * PAD, LINES).size());
        // Each line is 10px plus padding above and below. Two lines give 2*10 + 12 = 32.
        return lines * 10 + 2 * PAD;
    }

    /**
     * Draw every live toast in the corner, stacked upward from above the action row with the
     * newest at the bottom. Returns the area the stack covers at rest, or null when none show.
     */
    static Rect draw(Gfx gfx, Font font, Rect area) {
        List<Toast> live = showing();
        if (live.isEmpty()) {
            return null;
        }

        int wide = widthIn(area);
        // Bottom edge of the stack, above the action row.
        int bottom = area.bottom() - ACTS;
        int homeX = area.right() - 10 - wide;
        int y = bottom;

        for (Toast t : live) {
            String text = t.said().text();
            int h = heightOf(font, text, wide);
            // Toasts arrive newest-first and y only decreases, so the newest sits lowest. Each
            // card is 3px above the one before it.
            y -= h;
            // placed 0 puts the card at the area's right edge, fully out. placed 1 puts it at
            // homeX.
            int x = homeX + Math.round((1f - t.placed()) * (area.right() - homeX));

            drawOne(gfx, font, new Rect(x, y, wide, h), t, text);
            y -= 3;

        }

        // The covered area is measured at the resting x. It includes the 3px gap left above the
        // topmost card.
        return new Rect(homeX, y, wide, bottom - y);
    }

    private static void drawOne(Gfx gfx, Font font,
                                Rect r, Toast t, String text) {
        // Errors and plain notices get different accents.
        int accent = t.said().error() ? 0xFFD4644F : 0xFF5ED3AE;

        gfx.gradient(r.x(), r.y(), r.right(), r.bottom(),
                Ui.withAlpha(0xFF1F1F1D, 0xF0), Ui.withAlpha(0xFF0C0C0B, 0xF0));

        Skin.frame(gfx, r, Ui.withAlpha(accent, 0x99));

        gfx.fill(r.x(), r.y(), r.x() + 2, r.bottom(), accent);

        // The full wording on hover, for a message that was cut short.
        int wideText = r.width() - 2 * PAD;
        if (Ui.lineCount(font, text, wideText) > LINES && gfx.pointerIn(r)) {
            gfx.setTooltipForNextFrame(Component.literal(text), gfx.pointerX(), gfx.pointerY());
        }

        Ui.Column col = new Ui.Column(r.inset(PAD, PAD));
        for (String line : Ui.wrap(font, text, wideText, LINES)) {
            if (!col.fits(10)) break;

            Rect lr = col.row(10);
            gfx.text(font, line, lr.x(), lr.y(), accent, false);
        }
    }

    /** A toast being shown, with its slide-in and slide-out progress. */
    record Toast(ClientState.Announcement said, float in, float out) {
        /** Slide position: 1 when fully in place, eased on the way in and out. */
        float placed() {
            // Squaring eases the slide in: in = 0.5 places it at 0.25. The min lets the slide-out
            // take over once it starts.
            float appear = in * in;
            float vanish = 1f - (1f - out) * (1f - out);
            return Math.min(appear, 1f - vanish);
        }
    }

    private static final int ACTS = 76;
}
