package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Layout arithmetic shared by every page. It measures text, carves regions, and truncates with an ellipsis rather
 * than letting a string spill across a column.
 *
 * <ul>
 *   <li>Sizing a panel around a row of buttons: take the buttons' widths and {@link #even} height.
 *   <li>Filling a row with buttons: {@link #buttonWidth} for each, then {@link #share}.
 *   <li>A row that has to wrap: {@link #buttons}, which places them and says what they cost.
 * </ul>
 */
public final class Ui {

    /** Separate two controls that are not one group. */
    public static final int XS = 3;
    /** Separate controls within a group. */
    public static final int SM = 6;
    /** Inset every surface from its edge. */
    public static final int MD = 10;
    /** The height of a slot and of a list row's first line. */
    public static final int LG = 16;
    /** Give a prominent number room to breathe. */
    public static final int XL = 24;

    /** The line height of a unit of text. */
    public static final int LINE = 9;
    /** The height of a form field's box. */
    public static final int FIELD_H = LG;
    /** A labelled field: the box, a line for its label, and a small gap. */
    public static final int FIELD_BLOCK = FIELD_H + LINE + XS;
    /** The height of a button. */
    public static final int BUTTON_H = 18;
    /** The distance between panes, cards and legend keys. */
    public static final int GAP = SM;
    /** Inset of a surface from its border: a pane, a card, a form. */
    public static final int PAD = MD;
    /** Every scrollbar's width. */
    public static final int SCROLLBAR_W = XS;
    /** The cap on the floor a squeezed cell keeps in {@link #share}. */
    public static final int MIN_CELL = 40;
    /** The most rows a set of buttons may wrap onto. */
    public static final int MAX_BUTTON_ROWS = 3;

    /** Pixels per second the sliding text moves. */
    private static final double SLIDE_SPEED = 30;
    /** The halt at each end, where the start of the text is what is meant to be read. */
    private static final double SLIDE_HOLD = 900;
    /** The row height a display needs before its text is drawn at {@link #DISPLAY_SCALE}. */
    public static final int DISPLAY_H = 18;
    public static final int DISPLAY_SCALE = 2;

    private Ui() {
    }

    /** A vertical cursor walking down a band. Rows are claimed in order; {@link #rest} hands back what is left. */
    public static final class Column {
        private final Rect area;
        private int cursor;

        public Column(final Rect area) {
            this.area = area;
            this.cursor = area.y();
        }

        /** The next row, {@code height} tall. */
        public Rect row(final int height) {
            // Rows are not clamped to the area and can run past its bottom. Only rest() and
            // remaining() clamp at zero.
            final Rect result = new Rect(area.x(), cursor, area.width(), height);
            cursor += height;
            return result;
        }

        /** The next row, {@code height} tall, with {@code gap} of empty space after it. */
        public Rect row(final int height, final int gap) {
            final Rect result = row(height);
            cursor += gap;
            return result;
        }

        /** Skip blank space where no control fits. */
        public void gap(final int pixels) { cursor += pixels; }

        /** Everything from here to the bottom of the pane, for a list to own. */
        public Rect rest() { return new Rect(area.x(), cursor, area.width(), Math.max(0, area.bottom() - cursor)); }

        /** What is left without claiming it, for deciding whether the next thing fits. */
        public int remaining() { return Math.max(0, area.bottom() - cursor); }

        public boolean fits(final int height) { return remaining() >= height; }

        public int cursor() { return cursor; }

        public int width() { return area.width(); }
    }

    /** A horizontal cursor for splitting one line into cells that do not overlap. */
    public static final class Row {
        private final Rect area;
        private int left;
        private int right;
        private final int gap;

        public Row(final Rect area, final int gap) {
            this.area = area;
            this.left = area.x();
            this.right = area.right();
            this.gap = gap;
        }

        /** The next cell from the left. Clamped to what remains, so a label too wide cuts short instead of overlapping. */
        public Rect cell(final int width) {
            // A negative width counts as zero, and the cell never exceeds what is left. The gap is
            // still added, so left can pass right, and available() clamps that to zero.
            final int taken = Math.min(Math.max(0, width), available());
            final Rect result = new Rect(left, area.y(), taken, area.height());
            left += taken + gap;
            return result;
        }

        /** The next cell from the right. */
        public Rect fromRight(final int width) {
            final int taken = Math.min(Math.max(0, width), available());
            // Claiming from the right shrinks the same free span that cell() shrinks from the
            // left, so the two never overlap.
            right -= taken;
            final Rect result = new Rect(right, area.y(), taken, area.height());
            right -= gap;
            return result;
        }

        /** Whatever is still unclaimed, for the cell that should absorb the slack. */
        public Rect rest() { return new Rect(left, area.y(), Math.max(0, right - left), area.height()); }

        public int available() { return Math.max(0, right - left); }
    }

    /** How long ago, in words, measured against the server's clock. */
    public static String ago(final long serverNow, final long then) {
        // Timestamps are in milliseconds. A time ahead of the server clock clamps to zero and
        // reads as now, and each unit floors, so 119 seconds is 1 minute.
        final long seconds = Math.max(0, (serverNow - then) / 1000);
        if (seconds < 60) {
            return I18n.get("polis.time.now");
        }
        final long minutes = seconds / 60;
        if (minutes < 60) {
            return I18n.get("polis.time.minutes", minutes);
        }
        final long hours = minutes / 60;
        if (hours < 24) {
            return I18n.get("polis.time.hours", hours);
        }
        return I18n.get("polis.time.days", hours / 24);
    }

    /** Turns a span of milliseconds into words, in its two largest units. */
    public static String duration(final long millis) {
        final long seconds = Math.max(0, millis / 1000);
        if (seconds < 60) {
            return I18n.get("polis.time.span_seconds", seconds);
        }
        final long minutes = seconds / 60;
        if (minutes < 60) {
            return I18n.get("polis.time.span_minutes", minutes);
        }
        final long hours = minutes / 60;
        if (hours < 24) {
            // Spans under an hour show one unit. From an hour up they show two, so 3,725,000 ms is
            // 1 hour 2 minutes.
            return I18n.get("polis.time.span_hours", hours, minutes % 60);
        }
        return I18n.get("polis.time.span_days", hours / 24, hours % 24);
    }

    /**
     * Divide a width between preferred widths in proportion to them, so nothing overflows when the preferences add
     * up to more than the space. When they fit, the spare room is spread evenly across them.
     */
    public static int[] share(final int available, final int gap, final int... preferred) {
        if (preferred.length == 0) {
            return preferred.clone();
        }
        int wanted = gap * (preferred.length - 1);
        for (final int width : preferred) {
            wanted += width;
        }
        if (wanted <= available) {
            final int[] grown = preferred.clone();
            // When everything fits, the spare room is split evenly. Integer division drops the
            // remainder: available 101, gap 6 and preferred 30 and 30 leave 35 spare, so each gets
            // 17 and 1 pixel stays unused.
            final int each = (available - wanted) / grown.length;
            for (int i = 0; i < grown.length; i++) {
                grown[i] += each;
            }
            return grown;
        }
        // The gaps come out first, so only the cells shrink. This is clamped at zero when the gaps
        // alone exceed the line.
        final int room = Math.max(0, available - gap * (preferred.length - 1));
        int sum = 0;
        for (final int width : preferred) {
            sum += width;
        }
        final int[] shared = new int[preferred.length];
        int given = 0;
        for (int i = 0; i < preferred.length; i++) {
            // A squeezed cell keeps its preferred width less 8, at least 1 and at most MIN_CELL.
            // For example, 100 keeps 40 and 20 keeps 12.
            final int floor = Math.min(MIN_CELL, Math.max(1, preferred[i] - 8));
            // Each cell gets a share in proportion to its preference, raised to its floor. The
            // max(1, sum) keeps a row of zero widths from dividing by zero.
            shared[i] = Math.max(floor, preferred[i] * room / Math.max(1, sum));
            given += shared[i];
        }
        // The floors can push the total past the room, as with room 60 and preferred 100 and 20:
        // 50 and 12 make 62. The preferences are then dropped and every cell gets an equal room /
        // n, 30 each.
        if (given > room) {
            final int each = room / preferred.length;
            for (int i = 0; i < preferred.length; i++) {
                shared[i] = each;
            }
        }
        return shared;
    }

    /** The widths a row asked for, left alone when it fits and narrowed when it does not. */
    private static int[] narrow(final int available, final int gap, final int[] preferred) {
        int wanted = gap * Math.max(0, preferred.length - 1);
        for (final int width : preferred) {
            wanted += width;
        }
        // Unlike share(), a row that fits is returned at exactly its preferred widths, not grown.
        return wanted <= available ? preferred.clone() : share(available, gap, preferred);
    }

    /** The search box is the one control sized against the whole line: everything else divides what is left. */
    public static int searchWidth(final int available) {
        // A quarter of the line, held between 46 and 120. For example, 300 gives 75 and 600 gives
        // 120.
        return Math.min(120, Math.max(46, available / 4));
    }

    /** What a button with this label measures: the text plus padding and frame. */
    public static int buttonWidth(final Font font, final String label) {
        // The label width plus 16 for padding and frame.
        return font.width(label) + 16;
    }

    /**
     * Buttons placed and accounted for: where each one is, and how much the whole set needs.
     */
    public static final class Buttons {
        private final int[][] rows;
        private final int[] widths;
        private final int rowHeight;

        private Buttons(final int[][] rows, final int[] widths, final int rowHeight) {
            this.rows = rows;
            this.widths = widths;
            this.rowHeight = rowHeight;
        }

        public int rowCount() { return rows.length; }

        /** What the wrapped set costs downwards. */
        public int height() { return rows.length * rowHeight + (rows.length - 1) * XS; }

        /** Place each button at its preferred width, narrowing rather than protruding. */
        public Rect[] into(final Rect block) { return place(block, false); }

        /** Place the set across the whole line, the last button in each row taking the remainder. */
        public Rect[] fill(final Rect block) { return place(block, true); }

        private Rect[] place(final Rect block, final boolean fill) {
            final Rect[] cells = new Rect[widths.length];
            for (int r = 0; r < rows.length; r++) {
                // Rows step by rowHeight plus XS, which is the same stride height() charges.
                final Rect line = new Rect(block.x(), block.y() + r * (rowHeight + XS), block.width(), rowHeight);
                final int[] index = rows[r];
                int[] given = new int[index.length];
                for (int i = 0; i < index.length; i++) {
                    given[i] = widths[index[i]];
                }
                // Filling grows cells into spare room, while placing leaves fitting widths alone.
                // Both narrow an overflowing row.
                given = fill ? share(line.width(), SM, given) : narrow(line.width(), SM, given);
                final Row cursor = new Row(line, SM);
                for (int i = 0; i < index.length; i++) {
                    // The last button in a filled row takes everything left, so the pixels share()
                    // drops to rounding go to it.
                    cells[index[i]] = fill && i == index.length - 1 ? cursor.rest() : cursor.cell(given[i]);
                }
            }
            return cells;
        }
    }

    /**
     * Wrap by counting: a row is full when the next button would take it past the line. Falls back to
     * {@link #even} when a label would not be readable.
     */
    public static Buttons buttons(final Font font, final int width, final int rowHeight, final String... labels) {
        final int[] widths = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            widths[i] = buttonWidth(font, labels[i]);
        }
        final List<int[]> rows = new ArrayList<>();
        final List<Integer> current = new ArrayList<>();
        int used = 0;
        for (int i = 0; i < widths.length; i++) {
            // The first button on a row is always taken, even when it is wider than the line, so
            // no row is ever empty.
            final int withIt = current.isEmpty() ? widths[i] : used + SM + widths[i];
            // A new row opens only while fewer than MAX_BUTTON_ROWS are in use. Once at the cap,
            // every remaining button joins the last row even if it overflows, and readable() then
            // decides whether to fall back.
            if (!current.isEmpty() && withIt > width && rows.size() + 1 < MAX_BUTTON_ROWS) {
                rows.add(drain(current));
                used = widths[i];
            } else {
                used = withIt;
            }
            current.add(i);
        }
        rows.add(drain(current));
        final int[][] split = rows.toArray(new int[0][]);
        return readable(font, labels, widths, split, width) ? new Buttons(split, widths, rowHeight) : even(font, width, rowHeight, labels);
    }

    private static int[] drain(final List<Integer> from) {
        final int[] taken = new int[from.size()];
        for (int i = 0; i < taken.length; i++) {
            taken[i] = from.get(i);
        }
        from.clear();
        return taken;
    }

    /**
     * Wrap to the fewest evenly split rows that leave every label readable, up to {@link #MAX_BUTTON_ROWS}.
     */
    public static Buttons even(final Font font, final int width, final int rowHeight, final String... labels) {
        final int[] widths = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            widths[i] = buttonWidth(font, labels[i]);
        }
        // Rows never outnumber buttons. With no labels this still tries one row, which comes out
        // empty.
        final int most = Math.min(MAX_BUTTON_ROWS, Math.max(1, labels.length));
        for (int rows = 1; rows <= most; rows++) {
            final int[][] split = evenly(labels.length, rows);
            if (readable(font, labels, widths, split, width)) {
                return new Buttons(split, widths, rowHeight);
            }
        }
        // No split left every label readable, so the most rows allowed is used anyway.
        int[][] split = evenly(labels.length, most);
        return new Buttons(split, widths, rowHeight);
    }

    private static int[][] evenly(final int count, final int rows) {
        final int[][] split = new int[rows][];
        int taken = 0;
        for (int row = 0; row < rows; row++) {
            // Earlier rows take the remainder, so 5 buttons in 2 rows split as 3 and 2.
            final int size = count / rows + (row < count % rows ? 1 : 0);
            split[row] = new int[size];
            for (int i = 0; i < size; i++) {
                split[row][i] = taken++;
            }
        }
        return split;
    }

    private static boolean readable(final Font font, final String[] labels, final int[] widths, final int[][] split, final int width) {
        for (final int[] row : split) {
            if (row.length == 0) {
                continue;
            }
            final int[] asked = new int[row.length];
            for (int i = 0; i < row.length; i++) {
                asked[i] = widths[row[i]];
            }
            final int[] given = share(width, SM, asked);
            for (int i = 0; i < row.length; i++) {
                // This checks against the widths share() would give, which are the fill widths. A
                // cell narrower than its label fails the whole split.
                if (PolisButton.roomFor(given[i]) < font.width(labels[row[i]])) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Widths for toolbar controls sharing what the line leaves after the search box. */
    public static int[] toolbarWidths(final int available, final int... wanted) {
        return share(Math.max(0, available - searchWidth(available) - SM), SM, wanted);
    }

    /** Fill a panel surface. */
    public static void surface(final Gfx graphics, final Rect rect, final int fill) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), fill);
    }

    public static void border(final Gfx graphics, final Rect rect, final int colour) {
        graphics.outline(rect.x(), rect.y(), rect.width(), rect.height(), colour);
    }

    /**
     * The rule that separates regions which are not the same kind of thing.
     */
    public static void divider(final Gfx graphics, final int x1, final int y, final int x2) {
        Skin.rule(graphics, x1, y, x2);
    }

    /**
     * Separate two columns sharing a row.
     */
    public static void verticalDivider(final Gfx graphics, final int x, final int y1, final int y2) {
        Skin.verticalRule(graphics, x, y1, y2);
    }

    /** A pane title that belongs to the pane. */
    public static void title(final Gfx graphics, final Font font, final Rect row, final String text) {
        write(graphics, font, row, text, -856090);
    }

    /** Whether the text is wider than {@code maxWidth}, and so will be shortened. */
    public static boolean cut(final Font font, final String text, final int maxWidth) {
        // Null or empty text never counts as cut, so it offers no tooltip.
        return text != null && !text.isEmpty() && font.width(text) > maxWidth;
    }

    /** When the text had to be clipped, offer the whole of it as a tooltip under the pointer. */
    static void offerWhole(final Gfx graphics, final Font font, final Rect row, final String text, final int maxWidth) {
        if (!cut(font, text, maxWidth)) {
            return;
        }
        Inspect.cut(graphics, row, text, maxWidth, font.width(text));
        if (graphics.pointerIn(row)) {
            graphics.offerTooltipForNextFrame(Component.literal(text),
                    graphics.pointerX(), graphics.pointerY());
        }
    }

    /** Text clipped to {@code maxWidth} at a point, with the whole offered on hover. */
    public static void fitted(final Gfx graphics, final Font font, final String text, final int x, final int y,
                              final int maxWidth, final int colour) {
        fitted(graphics, font, text, x, y, maxWidth, colour, true);
    }

    public static void fitted(final Gfx graphics, final Font font, final String text, final int x, final int y,
                              final int maxWidth, final int colour, final boolean shadow) {
        if (text == null || maxWidth <= 0) {
            return;
        }
        graphics.text(font, clip(font, text, maxWidth), x, y, colour, shadow);
        // The hover area starts a pixel above the text and is LINE + 1 tall, covering the drawn
        // glyphs.
        offerWhole(graphics, font, new Rect(x, y - 1, maxWidth, LINE + 1), text, maxWidth);
    }

    /**
     * Draw a string that is wider than what contains it by sliding the text back and forth, pausing at each end.
     */
    public static void sliding(final Gfx graphics, final Font font, final String text, final int x, final int y,
                               final int maxWidth, final int colour) {
        final int overflow = font.width(text) - maxWidth;
        if (overflow <= 0) {
            graphics.text(font, text, x, y, colour);
            return;
        }
        // Travel time in milliseconds at SLIDE_SPEED pixels per second. An overflow of 60 gives
        // 2000 ms, so a full cycle, with a hold at each end and a slide each way, is (2000 + 900)
        // * 2 = 5800 ms.
        final double travel = overflow * 1000 / SLIDE_SPEED;
        final double cycle = (travel + SLIDE_HOLD) * 2;
        final double at = Util.getMillis() % cycle;
        final double shift;
        if (at < SLIDE_HOLD) {
            shift = 0;
        } else if (at < SLIDE_HOLD + travel) {
            shift = (at - SLIDE_HOLD) / travel;
        } else if (at < SLIDE_HOLD * 2 + travel) {
            shift = 1;
        } else {
            shift = 1 - (at - SLIDE_HOLD * 2 - travel) / travel;
        }
        // The scissor limits the slid text to maxWidth and one text line. It must be disabled
        // after drawing, or every later draw is clipped too.
        graphics.enableScissor(x, y - 1, x + maxWidth, y + LINE);
        graphics.text(font, text, x - (int) Math.round(overflow * shift), y, colour);
        graphics.disableScissor();
    }

    /** A pane's section, smaller than its title, marked with a drawn tick. */
    public static void heading(final Gfx graphics, final Font font, final Rect row, final String text) {
        Skin.tick(graphics, row.x(), row.y() + 1, LINE - 2);
        graphics.text(font, clip(font, text, row.width() - SM), row.x() + SM, row.y() + 1, -856090);
        offerWhole(graphics, font, row, text, row.width() - SM);
    }

    /**
     * One value drawn large when the row has the room for it, otherwise drawn at normal size, clipped and centred
     * vertically.
     */
    public static void display(final Gfx graphics, final Font font, final Rect row, final String text, final int colour) {
        if (text == null || text.isEmpty() || row.width() <= 0) {
            return;
        }
        // Large text needs both the width at DISPLAY_SCALE and a row at least DISPLAY_H tall.
        // Otherwise the text is drawn at normal size, centred by (height - LINE) / 2.
        if (Gfx.bigWidth(font, text, DISPLAY_SCALE) > row.width() || row.height() < DISPLAY_H) {
            fitted(graphics, font, text, row.x(), row.y() + Math.max(0, (row.height() - LINE) / 2), row.width(), colour);
            return;
        }
        graphics.bigText(font, text, row.x(), row.y(), colour, DISPLAY_SCALE);
    }

    public static void label(final Gfx graphics, final Font font, final Rect row, final String text) {
        write(graphics, font, row, text, -7370113);
    }

    /** Body copy, for the sentences that are read rather than scanned. */
    public static void body(final Gfx graphics, final Font font, final Rect row, final String text) {
        write(graphics, font, row, text, -5856874);
    }

    public static void number(final Gfx graphics, final Font font, final Rect row, final String text, final int colour) {
        write(graphics, font, row, text, colour);
    }

    /** A number drawn flush against the right edge of its cell. */
    public static void numberRight(final Gfx graphics, final Font font, final Rect row, final String text, final int colour) {
        final String shown = clip(font, text, row.width());
        graphics.text(font, shown, row.right() - font.width(shown), row.y(), colour);
        offerWhole(graphics, font, row, text, row.width());
    }

    /** One statistic: its label on the first line, the value on the line below. */
    public static void stat(final Gfx graphics, final Font font, final Rect cell, final String labelText, final String value, final int colour) {
        label(graphics, font, cell.withHeight(LINE), labelText);
        number(graphics, font, cell.belowTop(LINE + 1).withHeight(LINE), value, colour);
    }

    /** A pill carrying a word, in the given colour. */
    public static int badge(final Gfx graphics, final Font font, final int x, final int y, final String text, final int colour) {
        return Skin.pill(graphics, font, x, y, text, colour);
    }

    /** The width a {@link #badge} will claim, so a caller can reserve it from a column. */
    public static int badgeWidth(final Font font, final String text) {
        return font.width(text) + 6;
    }

    /** ARGB with its alpha replaced. */
    public static int withAlpha(final int colour, final int alpha) {
        // Alpha is expected in 0 to 255. For example, withAlpha(0xFF112233, 0x80) gives
        // 0x80112233.
        return (colour & 0x00FFFFFF) | (alpha << 24);
    }

    private static void write(final Gfx graphics, final Font font, final Rect row, final String text, final int colour) {
        graphics.text(font, clip(font, text, row.width()), row.x(), row.y(), colour);
        offerWhole(graphics, font, row, text, row.width());
    }

    /** Shorten text with an ellipsis until it fits {@code maxWidth}; empty for null text or no width. */
    public static String clip(final Font font, final String text, final int maxWidth) {
        if (text == null || maxWidth <= 0) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        Inspect.clipped(text, maxWidth, font.width(text));
        String cut = text;
        // Characters are dropped one at a time until the text plus the ellipsis fits. If nothing
        // fits, the result is the ellipsis alone, even when that is wider than maxWidth.
        while (!cut.isEmpty() && font.width(cut + "...") > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "...";
    }

    /**
     * Fit a paragraph to a width and a number of lines, by the word.
     *
     * @param maxLines the most lines to give; the last takes the ellipsis if the copy runs past them.
     */
    public static List<String> wrap(final Font font, final String value, final int maxWidth, final int maxLines) {
        final List<String> lines = new ArrayList<>();
        if (value == null || value.isEmpty() || maxWidth <= 0 || maxLines <= 0) {
            return lines;
        }
        final StringBuilder line = new StringBuilder();
        boolean truncated = false;
        for (final String word : words(font, value, maxWidth)) {
            final String candidate = line.length() == 0 ? word : line + " " + word;
            // A word always goes onto an empty line. words() has already cut words to maxWidth, so
            // only a piece that could not be cut will overflow.
            if (font.width(candidate) <= maxWidth || line.length() == 0) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            lines.add(line.toString());
            line.setLength(0);
            line.append(word);
            // Once maxLines are full, the word that did not fit is kept in line and appended to
            // the last line below.
            if (lines.size() >= maxLines) {
                truncated = true;
                break;
            }
        }
        if (!truncated && line.length() > 0) {
            lines.add(line.toString());
        }
        if (truncated && !lines.isEmpty()) {
            final int last = lines.size() - 1;
            // The last line plus the next word is too wide by construction, so clip() always ends
            // it with an ellipsis that shows the copy went on.
            lines.set(last, clip(font, lines.get(last) + " " + line, maxWidth));
        }
        return lines;
    }

    /** A word wider than a cell kept whole is a word that paints across its neighbour, so it is cut to what fits. */
    private static List<String> words(final Font font, final String value, final int maxWidth) {
        final List<String> words = new ArrayList<>();
        // Leading whitespace yields an empty first token, which the isEmpty check below drops.
        for (final String word : value.split("\\s+")) {
            String rest = word;
            while (font.width(rest) > maxWidth) {
                final String piece = font.plainSubstrByWidth(rest, maxWidth);
                // An empty piece means not even one character fits. The rest is kept whole so the
                // loop cannot spin forever.
                if (piece.isEmpty()) {
                    break;
                }
                words.add(piece);
                rest = rest.substring(piece.length());
            }
            if (!rest.isEmpty()) {
                words.add(rest);
            }
        }
        return words;
    }

    /** How many lines {@link #wrap} would give with no line limit. */
    public static int lineCount(final Font font, final String value, final int maxWidth) {
        // With no practical line limit, wrap() never truncates, so this counts every line.
        return wrap(font, value, maxWidth, Integer.MAX_VALUE).size();
    }

    /** Wrap {@code value} into {@code column} and draw what fits, claiming each line as it goes. */
    public static void paragraph(final Gfx graphics, final Font font, final Column column,
                                  final String value, final int colour, final int maxLines) {
        for (final String line : wrap(font, value, column.width(), maxLines)) {
            // Each line needs LINE + 1. Lines that no longer fit in the column are not drawn.
            if (!column.fits(LINE + 1)) {
                Inspect.dropped(value);
                return;
            }
            text(graphics, font, column.row(LINE + 1), line, colour);
        }
    }

    /** A line of clipped text in the given colour. */
    public static void text(final Gfx graphics, final Font font, final Rect row, final String value, final int colour) {
        write(graphics, font, row, value, colour);
    }
}
