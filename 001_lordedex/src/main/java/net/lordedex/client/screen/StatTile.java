package net.lordedex.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * A stat tile: a label and a figure, and on roomier tiles a sub line or a meter under them.
 * Short tiles fall back to a compact layout with the figure fitted to the width.
 */
final class StatTile {
    /** The meter's height. */
    private static final int METER_H = 5;
    /** The height of a compact tile. */
    static final int COMPACT_H = 24;

    /**
     * One tile's worth of words. {@code meter} is NaN for the text-only form.
     */
    record Spec(String label, String figure, int colour, String sub, float meter, int meterColour) {
        /** Text-only form. */
        static Spec of(String label, String figure, int colour, String sub) {
            // NaN marks the text-only form; hasMeter reads it back.
            return new Spec(label, figure, colour, sub, Float.NaN, 0);
        }

        /** Meter form. */
        static Spec metered(String label, String figure, int colour, float share, int meterColour) {
            return new Spec(label, figure, colour, null, share, meterColour);
        }

        boolean hasMeter() {
            return !Float.isNaN(meter);
        }

        boolean hasSub() {
            // A metered spec counts as having a sub even though its sub is null.
            return hasMeter() || (sub != null && !sub.isEmpty());
        }
    }

    private StatTile() {
    }

    /** The tile's height, with or without a sub line. */
    static int height(boolean withSub) {
        // 42 px without a sub line, 54 with one.
        return 36 + (withSub ? 12 : 0) + 6;
    }

    /** Whether {@code tile} is too short for the full layout and uses the compact one. */
    static boolean compact(Rect tile) {
        // Any tile shorter than 42 px takes the compact layout.
        return tile.height() < height(false);
    }

    /** Draw a plate into {@code tile} and the tile's contents on it. */
    static void draw(Gfx g, Font font, Rect tile, Spec st) {
        draw(g, font, tile, st, 0);
    }

    /** {@link #draw(Gfx, Font, Rect, Spec)} with the tile's right edge held back. */
    static void draw(Gfx g, Font font, Rect tile, Spec st, int reserveRight) {
        Skin.plate(g, tile);
        paint(g, font, tile, st, reserveRight);
    }

    /** The tile as a raised card button that paints the same contents. */
    static CardButton button(Font font, Rect tile, Spec st, Component tip, Runnable onPress) {
        return new CardButton(tile,
                Component.literal(st.label() + " " + st.figure()),
                CardButton.Surface.RAISED,
                (g, r, f) -> paint(g, font, r.inset(-1), st, 0), onPress).tip(tip);
    }

    /** The label row at the top of the tile's content area. */
    static Rect captionRow(Rect tile, int reserveRight) {
        return inner(tile, reserveRight).withHeight(9);
    }

    /**
     * The content area: inside the 1-px edge, padded by 5, centred vertically on a compact tile,
     * with {@code reserveRight} held back on the right.
     */
    private static Rect inner(Rect tile, int reserveRight) {
        Rect card = tile.inset(1);
        // Compact content is about 19 px (label, gap, figure), centred vertically. A 30-px tile
        // has a 28-px card and 4-px vertical padding.
        Rect content = compact(tile) ? card.inset(5, Math.max(0, (card.height() - 18 - 1) / 2)) : card.inset(5, 5);
        // reserveRight never drives the width below zero.
        return content.withWidth(Math.max(0, content.width() - reserveRight));
    }

    private static void paint(Gfx g, Font font, Rect tile, Spec st, int reserveRight) {
        Rect in = inner(tile, reserveRight);

        if (compact(tile)) {
            // The label keeps a row, the figure is fitted into the rest.
            Ui.label(g, font, in.withHeight(9), st.label());
            Ui.fitted(g, font, st.figure(), in.x(), in.y() + 9 + 1, in.width(), st.colour());
            return;
        }

        Ui.Column col = new Ui.Column(in);
        Ui.label(g, font, col.row(9, 3), st.label());
        Ui.display(g, font, col.row(18), st.figure(), st.colour());

        // The sub row needs 12 px (a 3-px gap and a 9-px row) left in the column; otherwise it is
        // dropped.
        if (st.hasSub() && col.fits(12)) {
            col.gap(3);
            Rect row = col.row(9);
            if (st.hasMeter()) {
                // The meter is 5 px tall, set 2 px down in the 9-px row.
                Skin.meter(g, row.withHeight(METER_H).offset(0, 2), st.meter(), st.meterColour());
            } else {
                Ui.body(g, font, row, st.sub());
            }
        }
    }
}
