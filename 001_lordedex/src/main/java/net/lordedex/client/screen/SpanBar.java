package net.lordedex.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * Marks plotted along a sunken bar by the time they cover, with the whole span captioned at the
 * right when there is room for it.
 */
final class SpanBar {
    static final int HEIGHT = 13;

    /** One span of time, in seconds, and the colour it is drawn in. */
    record Mark(long from, long to, int colour) {
    }

    private SpanBar() {
    }

    /** Plot the {@code marks} across {@code row}, scaled so all of them fit on the bar. */
    static void draw(Gfx g, Font font, Rect row, List<Mark> marks) {
        if (row == null || marks.isEmpty())
            return;
        Skin.well(g, row);

        // start and end are both seeded from the first mark, then widened over all marks.
        long start = marks.get(0).from();
        long end = start;
        for (Mark m : marks) {
            start = Math.min(start, m.from());
            end = Math.max(end, m.to());
        }
        // A whole minute at least, so marks close together still spread out.
        long span = Math.max(60L, end - start);

        // The caption is shown only when it takes less than half the row.
        String caption = Ui.duration(Math.max(0, end - start) * 1000L);
        int captionWidth = font.width(caption);
        boolean showSpan = captionWidth + 8 < row.width() / 2;

        int barX = row.x() + 2;
        int barW = Math.max(1, row.width() - 4 - (showSpan ? captionWidth + 8 : 0));

        for (Mark m : marks) {
            // Positions scale into barW − 1. With barW 101 and span 60, a mark 30 s in lands at
            // barX + 50. Each mark is at least 1 px wide.
            int x1 = barX + (int) ((m.from() - start) * (barW - 1) / span);
            int x2 = barX + (int) ((m.to() - start) * (barW - 1) / span);
            g.fill(x1, row.y() + 2, Math.max(x1 + 1, x2 + 1), row.bottom() - 2, m.colour());
        }

        if (showSpan)
            g.text(font, caption, row.right() - captionWidth - 4, row.y() + 2, 0xFF8F8A7F);
    }
}
