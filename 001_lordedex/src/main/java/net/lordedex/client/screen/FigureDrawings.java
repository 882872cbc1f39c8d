/*
 * Builds the small explanatory figures a screen shows, each a FigureArt that reports its height
 * for a width, draws itself into a box, says whether it can be shown and offers legend lines.
 * Timeline draws rows of coloured segments whose timed lengths share one pixels-per-millisecond
 * scale, and four factory methods fill timelines from seal, renegade, land-tax and contract rules.
 * Layers, Goods, MintLadder, Protection and Hotbar each draw one figure straight from the band,
 * goods, currency, armour and HUD-icon data. For Timeline, Layers, Goods, MintLadder and
 * Protection, heightAt repeats the vertical steps that draw takes, so the two must be changed
 * together.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lordedex.api.CombatRules;
import net.lordedex.api.PolisApi;
import net.lordedex.api.TapRules;
import net.lordedex.client.ClientState;
import net.lordedex.client.HudIcon;
import net.lordedex.land.LayerGoods;
import net.lordedex.land.Veil;
import net.lordedex.law.RenegadeKind;
import net.lordedex.money.Currency;
import net.lordedex.server.LandService;

/** Small figures drawn as {@link FigureArt}. */
final class FigureDrawings {
    /**
     * Vertical advance in pixels for one line of text in every text column drawn here.
     */
    private static final int TEXT_LINE = 10;

    /**
     * Milliseconds in a day; span uses DAY, HOUR and MINUTE to choose a unit, and the factories
     * use them to turn rule values given in hours or minutes into milliseconds.
     */
    private static final long DAY = 86_400_000L;

    private static final long HOUR = 3_600_000L;

    private static final long MINUTE = 60_000L;

    /**
     * Never instantiated; everything is reached through the static factories and nested figure
     * classes.
     */
    private FigureDrawings() {}

    /** A stretch of a timeline; negative millis leave it open, zero gives it a fixed width. */
    record Segment(String name, String detail, long millis, int colour) {

        /**
         * An open segment is drawn as a fading bar and, being untimed, gets the fixed width in
         * Timeline.widths.
         */
        boolean open() {
            return millis < 0;
        }

        /**
         * Only positive durations are scaled; zero and negative millis both get the fixed width.
         */
        boolean timed() {
            return millis > 0;
        }
    }

    /**
     * A null heading or note wraps to no lines and adds no height; segments with a null name are
     * drawn in the bar but left out of the named list beneath it.
     */
    record Row(String heading, List<Segment> segments, String note) {}

    /**
     * Draws each row as a heading, a bar of segments, a list of the named segments with colour
     * swatches, then a note, with six pixels between rows.
     */
    static final class Timeline implements FigureArt {

        /**
         * Height in pixels of the segment bar.
         */
        private static final int BAR = 7;

        /**
         * Smallest width any segment is given, and the least width of an untimed segment.
         */
        private static final int FLOOR = 18;

        /**
         * One-pixel gap between segments; it is also the height of the lighter strip along the top
         * of each bar and part of the spacing under it.
         */
        private static final int SEAM = 1;

        /**
         * Side of the colour square drawn before each listed segment name.
         */
        private static final int SWATCH = 5;

        /**
         * Called afresh by every heightAt and draw, so the figure shows the rule values read at
         * that moment.
         */
        private final Supplier<List<Row>> rows;

        private final BooleanSupplier available;

        Timeline(Supplier<List<Row>> rows, BooleanSupplier available) {
            this.rows = rows;
            this.available = available;
        }

        /**
         * Width for untimed segments: a fifth of the figure width but at least FLOOR, so 200 gives
         * 40 and 60 gives 18.
         */
        private static int fixed(int width) {
            return Math.max(FLOOR, width / 5);
        }

        /**
         * First finds one pixels-per-millisecond scale, the smallest any row needs, so equal
         * durations get equal widths in every row and the most crowded row still fits; then sizes
         * each segment. Example, width 200 with segments of 3 h, 1 h and one open: left = 200 - 3
         * - 40 = 157, scale = 157 / 14,400,000, giving 118, 39 and 40 pixels, which with two drawn
         * seams is 199 pixels.
         */
        private static int[][] widths(List<Row> rows, int width) {
            // Starts at the largest double so the first row with timed segments sets it; rows with
            // no timed segments never lower it and never read it.
            double perMilli = Double.MAX_VALUE;
            for (Row row : rows) {
                long timed = 0;
                int left = width;
                for (Segment segment : row.segments()) {
                    // One pixel per segment is held back for seams.
                    left--;
                    if (segment.timed()) {
                        timed += segment.millis();
                    } else {
                        left -= fixed(width);
                    }
                }
                if (timed > 0) {
                    // A negative remainder is clamped to zero, which makes every timed segment
                    // fall back to FLOOR.
                    perMilli = Math.min(perMilli, (double) Math.max(0, left) / timed);
                }
            }
            int[][] widths = new int[rows.size()][];
            for (int r = 0; r < rows.size(); r++) {
                List<Segment> segments = rows.get(r).segments();
                widths[r] = new int[segments.size()];
                int used = 0;
                int widest = 0;
                for (int s = 0; s < segments.size(); s++) {
                    Segment segment = segments.get(s);
                    widths[r][s] = segment.timed()
                            ? Math.max(FLOOR, (int) Math.round(segment.millis() * perMilli)) : fixed(width);
                    used += widths[r][s] + SEAM;
                    // Strictly greater, so among equally wide segments the first keeps the title
                    // of widest.
                    if (widths[r][s] > widths[r][widest]) {
                        widest = s;
                    }
                }
                // The last segment has no seam after it, hence the subtraction; overflow from
                // rounding or FLOOR is taken only from the widest segment and never below FLOOR,
                // so a row may still end wider than the box.
                if (used - SEAM > width) {
                    widths[r][widest] = Math.max(FLOOR, widths[r][widest] - (used - SEAM - width));
                }
            }
            return widths;
        }

        /**
         * A null heading or note yields an empty list, so it takes no height and draws nothing.
         */
        private static List<String> wrap(Font font, String text, int width) {
            return text == null ? List.of() : Ui.wrap(font, text, width,
                    SWATCH + 1);
        }

        /**
         * Counts the segments with a name; each gets one line in the list under the bar.
         */
        private static int listed(Row row) {
            return (int) row.segments().stream().filter(segment -> segment.name() != null).count();
        }

        /**
         * Must follow draw's y steps exactly: heading lines, the bar, then a 2 + SEAM gap and one
         * line per named segment, then the same gap and the note lines.
         */
        private static int rowHeight(Font font, Row row, int width) {
            int height = wrap(font, row.heading(), width).size() * TEXT_LINE
                    + BAR;
            if (listed(row) > 0) {
                height += SEAM + 2 + listed(row)
                        * TEXT_LINE;
            }
            List<String> note = wrap(font, row.note(), width);
            if (!note.isEmpty()) {
                height += SEAM + 2 + note.size()
                        * TEXT_LINE;
            }
            return height;
        }

        @Override
        public int heightAt(Font font, int width) {
            List<Row> built = rows.get();
            int height = 0;
            for (Row row : built) {
                height += rowHeight(font, row, width) + 6;
            }
            return Math.max(0, height - 6);
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY) {
            // The rows and widths are rebuilt on every frame from the supplier.
            List<Row> built = rows.get();
            int[][] widths = widths(built, box.width());
            int y = box.y();
            for (int r = 0; r < built.size(); r++) {
                Row row = built.get(r);
                for (String line : wrap(font, row.heading(), box.width())) {
                    graphics.text(font, line, box.x(), y, 0xFFF2EFE6);
                    y += TEXT_LINE;
                }
                int x = box.x();
                List<Segment> segments = row.segments();
                for (int s = 0; s < segments.size(); s++) {
                    // Segments run left to right, each followed by a one-pixel seam.
                    bar(graphics, x, y, widths[r][s], segments.get(s));
                    x += widths[r][s] + SEAM;
                }
                y += BAR;
                if (listed(row) > 0) {
                    y += 2 + SEAM;
                    for (Segment segment : segments) {
                        if (segment.name() == null) {
                            continue;
                        }
                        // The swatch sits two pixels down inside the text line so it lines up with
                        // the name beside it.
                        graphics.fill(box.x(), y + 2, box.x() + SWATCH, y + 2 + SWATCH, segment.colour());
                        String said = segment.detail() == null ? segment.name()
                                : segment.name() + " — " + segment.detail();
                        Ui.fitted(graphics, font, said, box.x() + SWATCH + 3, y,
                                box.width() - SWATCH - 3, 0xFFA6A196);
                        y += TEXT_LINE;
                    }
                }
                List<String> note = wrap(font, row.note(), box.width());
                if (!note.isEmpty()) {
                    y += 2 + SEAM;
                    for (String line : note) {
                        graphics.text(font, line, box.x(), y, 0xFF8F8A7F);
                        y += TEXT_LINE;
                    }
                }
                // Matches the six-pixel gap counted in heightAt.
                y += 6;
            }
        }

        /**
         * Closed segments are one solid block with a lighter top line. Open ones are solid for two
         * fifths, then three bands of falling alpha; the last band runs to the exact end so
         * rounding remainders land there. For width 40: solid 0–16, bands 16–24, 24–32 and 32–40.
         */
        private static void bar(Gfx graphics, int x, int y, int width, Segment segment) {
            int colour = segment.colour();
            if (!segment.open()) {
                graphics.fill(x, y, x + width, y + BAR, colour);
                graphics.fill(x, y, x + width, y + SEAM, Skin.lighten(colour, 0.25f));
                return;
            }
            int solid = (width * 2) / 5;
            graphics.fill(x, y, x + solid, y + BAR, colour);
            graphics.fill(x, y, x + solid, y + SEAM, Skin.lighten(colour, 0.25f));
            int step = Math.max(1, (width - solid) / 3);
            int[] alphas = {0xB0, 0x70, 0x38};
            for (int i = 0; i < alphas.length; i++) {
                int from = x + solid + i * step;
                int to = i == alphas.length - 1 ? x + width : from + step;
                graphics.fill(from, y, to, y + BAR, Ui.withAlpha(colour, alphas[i]));
            }
        }

        @Override
        public boolean available() {
            // Defers to the condition supplied by the factory that built this timeline.
            return available.getAsBoolean();
        }

        @Override
        public List<String> legend() {
            return List.of();
        }
    }

    /**
     * Uses whole days first, then whole hours, then whole minutes below an hour, and otherwise
     * Ui.duration. 36 h is not whole days but is whole hours, so it reads as 36 hours; 90 minutes
     * is at least an hour but not whole hours, so it skips the minutes branch and goes to
     * Ui.duration; zero reads as 0 minutes.
     */
    private static String span(long millis) {
        if (millis >= DAY && millis % DAY == 0) {
            return I18n.get("polis.ui.figure_days", millis / DAY);
        }
        if (millis >= HOUR && millis % HOUR == 0) {
            return I18n.get("polis.ui.figure_hours", millis / HOUR);
        }
        if (millis < HOUR && millis % MINUTE == 0) {
            return I18n.get("polis.ui.figure_minutes", millis / MINUTE);
        }

        return Ui.duration(millis);
    }

    /**
     * One headless row: a soft segment lasting softHours, a hard segment lasting capHours and an
     * open slack segment. The soft and hard details name softCutMinutes and cutMinutes, and the
     * note names capHours. With no tap rules the row list is empty, and the availability check
     * tests the same condition, so the figure is then hidden.
     */
    static FigureArt sealStates() {
        return new Timeline(() -> {
            TapRules rules = PolisApi.tapRules();
            if (rules == null) {
                return List.of();
            }

            return List.of(new Row(null,
                    List.of(new Segment(I18n.get("polis.ui.figure_soft",
                            span(rules.softHours() * HOUR)),
                            I18n.get("polis.ui.figure_cut", span(rules.softCutMinutes() * MINUTE)),
                            rules.softHours() * HOUR, 0xFFE0842A),
                            new Segment(I18n.get("polis.ui.figure_hard"),
                                    I18n.get("polis.ui.figure_cut", span(rules.cutMinutes() * MINUTE)),
                                    rules.capHours() * HOUR, 0xFF5ED3AE),
                            new Segment(I18n.get("polis.ui.figure_slack"),
                                    I18n.get("polis.ui.figure_by_hand"), -1, 0xFFD4644F)),
                    I18n.get("polis.ui.figure_seal_note", span(rules.capHours() * HOUR))));
        }, () -> PolisApi.tapRules() != null);
    }

    /**
     * Two rows, each holding a single unnamed timed segment: the hunt window of the first renegade
     * kind and the BLOOD lapse, with the BLOOD debt priced at the client's current index. Both
     * share one scale, so the longer duration fills width minus one pixel and the shorter is drawn
     * in proportion, at least FLOOR wide.
     */
    static FigureArt renegadeClocks() {
        return new Timeline(() -> {
            long window = RenegadeKind.first().window();
            long lapse = RenegadeKind.BLOOD.lapseMillis();
            String debt = Currency.format(RenegadeKind.BLOOD.debt(ClientState.priceIndex()));
            return List.of(new Row(I18n.get("polis.ui.figure_hunt", span(window)),
                    List.of(new Segment(null, null, window, 0xFFD4644F)),
                    I18n.get("polis.ui.figure_hunt_ends")),
                    new Row(I18n.get("polis.ui.figure_debt", debt, span(lapse)),
                            List.of(new Segment(null, null, lapse, 0xFFE0842A)),
                            I18n.get("polis.ui.figure_debt_ends")));
        }, () -> true);
    }

    static FigureArt landDebt() {
        return new Timeline(() -> {
            // The rate is at least 1, so the divisions below cannot divide by zero.
            int rate = Math.max(1, LandService.taxFor(16, 1));
            // Debt grows by one charge every half hour.
            long warned = LandService.warningDebt(1) / rate
                    * 1_800_000L;
            // Division truncates before multiplying, so a warning debt of 10 at a rate of 3 gives
            // three charges, or 5,400,000 ms (90 minutes).
            long derelict = LandService.derelictDebt(1) / rate
                    * 1_800_000L;
            // The warned segment lasts derelict minus warned; if that is zero it gets the fixed
            // width, and if negative it is drawn as open.
            return List.of(
                    new Row(null,
                            List.of(new Segment(I18n.get("polis.ui.figure_unpaid"),
                                    I18n.get("polis.ui.figure_every", span(1_800_000L)),
                                    warned, 0xFF7B786F),
                                    new Segment(I18n.get("polis.ui.figure_warned"),
                                            I18n.get("polis.ui.figure_at", span(warned)), derelict - warned,
                                            0xFFE0842A),
                                    new Segment(I18n.get("polis.ui.figure_derelict"),
                                            I18n.get("polis.ui.figure_at", span(derelict)), -1, 0xFFD4644F)),
                            I18n.get("polis.ui.figure_land_note")));
        }, () -> true);
    }

    /**
     * Two rows whose first two segments have zero millis and so get equal fixed widths; in the
     * broken row those two are unnamed, so only the breached segment is listed. The 7-day silence
     * and 6-day lapse share one scale: at width 200 the room is 200 - 3 - 80 = 117, giving 117 and
     * 100 pixels.
     */
    static FigureArt contractLife() {
        return new Timeline(() -> {
            long silence = 7 * DAY;
            long lapse = 6 * DAY;
            return List.of(
                    new Row(I18n.get("polis.ui.figure_kept"),
                            List.of(new Segment(I18n.get("polis.ui.step_drawn"), null, 0, 0xFF7B786F),
                                    new Segment(I18n.get("polis.ui.step_binding"), null, 0, 0xFF7CC7EF),
                                    new Segment(I18n.get("polis.ui.figure_declared"),
                                            I18n.get("polis.ui.figure_silence", span(silence)),
                                            silence, 0xFF5ED3AE)),
                            null),
                    new Row(I18n.get("polis.ui.figure_broken"),
                            List.of(new Segment(null, null, 0, 0xFF7B786F), new Segment(null, null, 0, 0xFF7CC7EF),
                                    new Segment(I18n.get("polis.ui.figure_breached"),
                                            I18n.get("polis.ui.figure_claims", span(lapse)),
                                            lapse, 0xFFD4644F)),
                            null));
        }, () -> true);
    }

    /** The dark bands by depth, with a marker at the player's own depth. */
    static final class Layers implements FigureArt {

        /**
         * Height in pixels of each band row.
         */
        private static final int ROW = 11;

        /**
         * Height of the strip holding the red divider between the safe row and the bands.
         */
        private static final int WALL = 5;

        /**
         * One row for the safe level above the bands, plus one per band.
         */
        private static int rows() {
            return Veil.bands() + 1;
        }

        @Override
        public int heightAt(Font font, int width) {
            return rows() * ROW + WALL;
        }

        /** Depth runs on a log scale, out to twice the start of the last band. */
        private static double along(int depth) {
            // log1p maps depth 0 to 0 and depth far to 1, with unit set to the start of band 1 (at
            // least 1). If band 1 starts at 100 and the last band at 800, far is 1600 and depth
            // 100 maps to log 2 / log 17, about 0.245; depths past far map above 1.
            int last = Veil.bands() - 1;
            double far = Veil.bandStart(last) * 2.0;
            double unit = Math.max(1, Veil.bandStart(1));
            return Math.log1p(depth / unit) / Math.log1p(far / unit);
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY) {
            // Measures the widest band name and the widest start figure first, so every bar starts
            // and ends in the same columns.
            int bands = Veil.bands();
            String safe = I18n.get("polis.ui.freight_safe");
            int nameWidth = font.width(safe);
            int figureWidth = 0;
            for (int band = 0; band < bands; band++) {
                nameWidth = Math.max(nameWidth,
                        font.width(I18n.get("polis.ui.dark_band_" + band)));
                figureWidth = Math.max(figureWidth,
                        font.width(HudIcon.count(Veil.bandStart(band))));
            }

            // Names may take at most two fifths of the box; longer names are fitted into that
            // width.
            nameWidth = Math.min(nameWidth, box.width() * 2 / 5);
            int barX = box.x() + nameWidth + 6;
            // The bar runs between the name column and the right-aligned figures, six pixels clear
            // of each, and is at least one pixel wide.
            int barWidth = Math.max(1, box.right() - figureWidth - 6 - barX);
            // A depth of zero or less places the player on the safe row, so no band is marked.
            int depth = Math.max(0, ClientState.darkDepth());
            boolean past = depth > 0;
            int here = past ? Veil.bandOf(depth) : -1;
            int y = box.y();

            row(graphics, font, box, y, safe, nameWidth, !past);
            // The safe row gets a flat grey bar at alpha 0x55, with the marker centred on it while
            // the player is not past the surface.
            graphics.fill(barX,
                    y + 2,
                    barX + barWidth,
                    y + ROW - 3, Ui.withAlpha(0xFF7B786F, 0x55));
            if (!past) {
                marker(graphics, barX + barWidth / 2, y + ROW / 2);
            }
            y += ROW;

            graphics.fill(box.x(), y + 1, box.right(), y + 3, 0xFFD4644F);
            y += WALL;

            for (int band = 0; band < bands; band++) {
                row(graphics, font, box, y, I18n.get("polis.ui.dark_band_" + band), nameWidth,
                        band == here);
                // Each band spans from its start to its end on the log scale; the last band runs
                // to twice its start, matching far in along, so it ends at the bar's right edge.
                int from = barX + (int) Math.round(along(Veil.bandStart(band)) * barWidth);
                int to = barX + (int) Math.round(along(band == bands - 1
                        ? Veil.bandStart(band) * 2
                        : Veil.bandEnd(band)) * barWidth);
                // Colour runs from red to dark red across the bands; the divisor is at least 1 so
                // a single band does not divide by zero.
                int colour = Skin.mix(0xFFD4644F, 0xFF3A1712, band / (float) Math.max(1, bands - 1));
                // Ends one pixel short to leave a gap between bands, but is always at least one
                // pixel wide.
                graphics.fill(from, y + 2, Math.max(from + 1, to - 1), y + ROW - 3, colour);

                String figure = HudIcon.count(Veil.bandStart(band));
                graphics.text(font, figure, box.right() - font.width(figure), y + 1, 0xFF8F8A7F);
                if (band == here) {
                    // The marker goes at the player's actual depth, on the row of the band holding
                    // it.
                    marker(graphics, barX + (int) Math.round(along(depth) * barWidth), y + ROW / 2);
                }
                y += ROW;
            }

            // The tooltip shows whenever the mouse is over any part of the figure, not only over
            // the marker.
            if (box.contains(mouseX, mouseY)) {
                graphics.offerTooltipForNextFrame(
                        Component.translatable("polis.ui.figure_you_are_here"), mouseX, mouseY);
            }
        }

        private static void row(Gfx graphics, Font font, Rect box, int y, String name, int nameWidth,
                boolean here) {
            // The player's current row gets a translucent amber wash and brighter text.
            if (here) {
                graphics.fill(box.x(), y, box.right(), y + ROW, 0x33E0842A);
            }
            Ui.fitted(graphics, font, name, box.x() + 1, y + 1, nameWidth,
                    here ? 0xFFF2EFE6 : 0xFFA6A196);
        }

        /** A small diamond marking the player's place on the bar. */
        private static void marker(Gfx graphics, int x, int middle) {
            // Four fills, 7, 5, 3 and 1 pixels wide and 1, 3, 5 and 7 tall, all centred on x and
            // middle, stack into a 7 by 7 diamond.
            for (int i = 0; i <= 3; i++) {
                graphics.fill(x - 3 + i, middle - i, x + 4 - i, middle + i + 1, 0xFFF6B45C);
            }
        }

        @Override
        public boolean available() {
            return true;
        }

        @Override
        public List<String> legend() {
            return List.of(I18n.get("polis.ui.figure_you_are_here"));
        }
    }

    /** The goods of each dark band, drawn as item icons. */
    static final class Goods implements FigureArt {

        /**
         * Pixels between icons and between band rows.
         */
        private static final int GAP = 1;

        /**
         * The widest band name, capped at a third of the width.
         */
        private static int nameWidth(Font font, int width) {
            int widest = 0;
            for (int band = 0; band < Veil.bands(); band++) {
                widest = Math.max(widest, font.width(I18n.get("polis.ui.dark_band_" + band)));
            }

            return Math.min(widest, width / 3);
        }

        /**
         * How many 16-pixel icons fit after the names and a six-pixel gutter; GAP is added back
         * because the last icon needs no gap after it. Width 200 with 60-pixel names gives (200 -
         * 60 - 6 + 1) / 17 = 7.
         */
        private static int across(Font font, int width) {
            return Math.max(1,
                    (width - nameWidth(font, width) - 6 + GAP) / (16 + GAP));
        }

        /**
         * Ceiling division, at least one line, so a band with no goods still gets a row for its
         * name.
         */
        private static int lines(int goods, int across) {
            return Math.max(1, (goods + across - 1) / across);
        }

        @Override
        public int heightAt(Font font, int width) {
            int across = across(font, width);
            int height = 0;
            for (int band = 0; band < Veil.bands(); band++) {
                // Same row height and gap as draw, with the final gap removed.
                height += lines(LayerGoods.of(band).size(), across) * (16 + GAP) + GAP;
            }

            return Math.max(0, height - GAP);
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY) {
            int nameWidth = nameWidth(font, box.width());
            int across = across(font, box.width());
            int depth = Math.max(0, ClientState.darkDepth());
            int here = depth > 0 ? Veil.bandOf(depth) : -1;

            int y = box.y();
            for (int band = 0; band < Veil.bands(); band++) {
                List<Item> goods = LayerGoods.of(band);
                int height = lines(goods.size(), across) * (16 + GAP);
                if (band == here) {
                    graphics.fill(box.x(), y, box.right(), y + height, 0x33E0842A);
                }

                Ui.fitted(graphics, font, I18n.get("polis.ui.dark_band_" + band),
                        box.x() + 1, y + 3 + 1, nameWidth,
                        band == here ? 0xFFF2EFE6 : 0xFFA6A196);

                int left = box.x() + nameWidth + 6;
                for (int index = 0; index < goods.size(); index++) {
                    // Icons fill left to right and wrap after across icons.
                    int x = left + (index % across) * (16 + GAP);
                    int top = y + (index / across) * (16 + GAP);
                    graphics.item(new ItemStack(goods.get(index)), x, top);
                    // Tooltip hit test over the 16 by 16 icon square.
                    if (mouseX >= x && mouseX < x + 16 && mouseY >= top
                            && mouseY < top + 16) {
                        graphics.setTooltipForNextFrame(goods.get(index).getDescription(), mouseX, mouseY);
                    }
                }

                y += height + GAP;
            }
        }

        @Override
        public boolean available() {
            // Shown only when LayerGoods reports any goods.
            return LayerGoods.any();
        }

        @Override
        public List<String> legend() {
            return List.of();
        }
    }

    /** The iron ingot mint rate at each step of the standard. */
    static final class MintLadder implements FigureArt {

        /**
         * Height in pixels of each step row.
         */
        private static final int ROW = 12;

        /** The step edges, from zero up to the last finite step. */
        private static List<Long> edges() {
            // Adds an edge and only then asks for the next, so Long.MAX_VALUE, which ends the
            // walk, is never added; at most rateSteps edges are kept.
            List<Long> edges = new ArrayList<>();
            long edge = 0;
            for (int step = 0; step < Currency.rateSteps(); step++) {
                edges.add(edge);
                edge = Currency.nextStep(edge);
                if (edge == Long.MAX_VALUE) {
                    break;
                }
            }

            return edges;
        }

        @Override
        public int heightAt(Font font, int width) {
            // One row per edge, as in draw.
            return edges().size() * ROW;
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY) {
            List<Long> edges = edges();
            // The rate at standard 0 is the full bar length, and at least 1 so the scaling below
            // cannot divide by zero.
            int full = Math.max(1, Currency.rateFor(Items.IRON_INGOT, 0));
            int labelWidth = 0;
            int rateWidth = 0;
            for (long edge : edges) {
                labelWidth = Math.max(labelWidth, font.width(from(edge)));
                rateWidth = Math.max(rateWidth, font.width(rate(edge)));
            }

            labelWidth = Math.min(labelWidth, box.width() * 2 / 5);
            int barX = box.x() + labelWidth + 6;
            int barRoom = Math.max(1, box.right() - rateWidth - 6 - barX);
            long standard = ClientState.standard();

            int y = box.y();
            for (int step = 0; step < edges.size(); step++) {
                long edge = edges.get(step);
                // The current step is the one whose range [edge, next edge) holds the standard,
                // and the last step is open upward. With edges 0, 1000 and 5000 and a standard of
                // 3000, step 1 is current.
                boolean now = standard >= edge
                        && (step + 1 >= edges.size() || standard < edges.get(step + 1));
                int paid = Currency.rateFor(Items.IRON_INGOT, edge);
                // Bar length is the step's rate as a share of the step-0 rate, at least two
                // pixels: a room of 120, full 8 and paid 2 give 30.
                int length = Math.max(2, barRoom * paid / full);

                if (now) {
                    graphics.fill(box.x(), y, box.right(), y + ROW - 1, 0x33E0842A);
                }

                Ui.fitted(graphics, font, from(edge), box.x() + 1, y + 2, labelWidth,
                        now ? 0xFFF2EFE6 : 0xFFA6A196);
                graphics.fill(barX, y + 3, barX + length, y + ROW - 3,
                        now ? 0xFFF6B45C : 0xFF5E5C54);
                graphics.text(font, rate(edge), box.right() - font.width(rate(edge)), y + 2,
                        now ? 0xFFF2EFE6 : 0xFF8F8A7F);
                y += ROW;
            }
        }

        private static String from(long edge) {
            // The edge is clamped before the cast so a large edge cannot wrap to a negative int.
            return I18n.get("polis.ui.figure_from",
                    Currency.format((int) Math.min(Integer.MAX_VALUE, edge)));
        }

        private static String rate(long edge) {
            return I18n.get("polis.ui.mint_rate",
                    Currency.format(Currency.rateFor(Items.IRON_INGOT, edge)));
        }

        @Override
        public boolean available() {
            return true;
        }

        @Override
        public List<String> legend() {
            // Names the iron ingot and explains the highlighted row as the current rate.
            return List.of(Things.nameOf("minecraft:iron_ingot") + " · "
                    + I18n.get("polis.ui.figure_mint_now"));
        }
    }

    /** Armour protection per class: the whole bar faint, the share kept when worn solid. */
    static final class Protection implements FigureArt {

        private static final int ROW = 12;

        /**
         * wornKeeps is a percentage, so kept widths divide by this.
         */
        private static final int PERCENT = 100;

        /**
         * Null when no combat rules are present; every member below checks for it.
         */
        private static CombatRules.Armour armour() {
            CombatRules rules = PolisApi.combatRules();
            return rules == null ? null : rules.armour();
        }

        @Override
        public int heightAt(Font font, int width) {
            CombatRules.Armour armour = armour();
            // One row for each class from 0 to topClass inclusive, or nothing without rules.
            return armour == null ? 0 : (armour.topClass() + 1) * ROW;
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY) {
            CombatRules.Armour armour = armour();
            if (armour == null) {
                return;
            }

            // Protection of the top class, at least 1, sets the full bar length for all classes.
            int top = Math.max(1, armour.perClass() * armour.topClass());
            int labelWidth = 0;
            int figureWidth = font.width(String.valueOf(top));
            for (int armourClass = 0; armourClass <= armour.topClass(); armourClass++) {
                labelWidth = Math.max(labelWidth, font.width(label(armourClass)));
            }

            labelWidth = Math.min(labelWidth, box.width() * 2 / 5);
            int barX = box.x() + labelWidth + 6;
            int barRoom = Math.max(1, box.right() - figureWidth - 6 - barX);

            int y = box.y();
            for (int armourClass = 0; armourClass <= armour.topClass(); armourClass++) {
                int protection = armour.perClass() * armourClass;
                // Example: room 100, perClass 4, topClass 5 gives top 20; class 3 has protection
                // 12, whole 60, and with wornKeeps 75 the bright part is 45 pixels over a faint
                // 60.
                int whole = barRoom * protection / top;
                int kept = whole * armour.wornKeeps() / PERCENT;

                Ui.fitted(graphics, font, label(armourClass), box.x() + 1, y + 2, labelWidth,
                        0xFFA6A196);
                // A zero-length row, such as class 0, gets a one-pixel grey tick so the row is not
                // blank.
                if (whole > 0) {
                    graphics.fill(barX, y + 3, barX + whole, y + ROW - 3, 0x33E0842A);
                    graphics.fill(barX, y + 3, barX + kept, y + ROW - 3, 0xFFF6B45C);
                } else {
                    graphics.fill(barX, y + 3, barX + 1, y + ROW - 3, 0xFF5E5C54);
                }

                String figure = String.valueOf(protection);
                graphics.text(font, figure, box.right() - font.width(figure), y + 2, 0xFFF2EFE6);
                y += ROW;
            }
        }

        private static String label(int armourClass) {
            return I18n.get("polis.ui.figure_class", armourClass);
        }

        @Override
        public boolean available() {
            return armour() != null;
        }

        @Override
        public List<String> legend() {
            CombatRules.Armour armour = armour();
            return armour == null ? List.of()
                    : List.of(I18n.get("polis.ui.figure_protection_worn", armour.wornKeeps()));
        }
    }

    /** The HUD signs on either side of a mock hotbar, with the office sign above. */
    static final class Hotbar implements FigureArt {

        /**
         * Signs drawn left of the mock hotbar, captioned as the player's own.
         */
        private static final HudIcon[] YOU = { HudIcon.RENEGADE, HudIcon.TIMER };

        /**
         * Signs drawn right of the mock hotbar, captioned as the land's.
         */
        private static final HudIcon[] LAND = { HudIcon.OWN, HudIcon.DARK_ZONE };

        /**
         * Sign drawn faintly in the top-left corner with the offices caption.
         */
        private static final HudIcon OFFICE = HudIcon.JUDGE;

        private static final int SIGN = 16;

        @Override
        public int heightAt(Font font, int width) {
            // Room for three sign heights: the office sign, the hotbar row and the captions below
            // it.
            return SIGN * 3;
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY) {
            // Each sign takes SIGN + 1 pixels, and 12 more cover the gaps on both sides of the
            // bar.
            int signs = (YOU.length + LAND.length) * (SIGN + 1);
            // Nine slots share what is left, each 8 to 16 pixels square. Width 200 gives (200 - 68
            // - 12) / 9 = 13, a 117-pixel bar, and a whole run of 197 centred one pixel in.
            int slot = Math.max(8, Math.min(16, (box.width() - signs - 12) / 9));
            int bar = slot * 9;
            int total = signs + 12 + bar;
            int x = box.x() + Math.max(0, (box.width() - total) / 2);
            int top = box.y();
            int row = top + SIGN + 3;

            // The office sign is drawn at 0.6 alpha.
            sign(graphics, OFFICE, box.x(), top, 0.6f, mouseX, mouseY);
            Ui.fitted(graphics, font, I18n.get("polis.ui.figure_offices"), box.x() + SIGN + 3,
                    top + 3 + 1, box.width() / 2, 0xFF8F8A7F);

            int left = x;
            for (HudIcon icon : YOU) {
                sign(graphics, icon, x, row, 1.0f, mouseX, mouseY);
                x += SIGN + 1;
            }

            x += 5;
            for (int i = 0; i < 9; i++) {
                // Slots smaller than a sign are centred on the sign row.
                Skin.slot(graphics, new Rect(x + i * slot, row + (SIGN - slot) / 2, slot, slot), 0f);
            }

            x += bar + 6;
            int right = x;
            for (HudIcon icon : LAND) {
                sign(graphics, icon, x, row, 1.0f, mouseX, mouseY);
                x += SIGN + 1;
            }

            int under = row + SIGN + 3;
            // The left caption may run up to where the right signs start.
            Ui.fitted(graphics, font, I18n.get("polis.ui.figure_you"), left, under, right - left - 3,
                    0xFFA6A196);
            String land = I18n.get("polis.ui.figure_the_land");
            // The land caption ends at the last land sign, but never starts left of the first one.
            int landX = Math.max(right, x - 1 - font.width(land));
            Ui.fitted(graphics, font, land, landX, under, box.right() - landX, 0xFFA6A196);
        }

        private static void sign(Gfx graphics, HudIcon icon, int x, int y, float alpha, int mouseX,
                int mouseY) {
            icon.draw(graphics, x, y, alpha);
            if (mouseX >= x && mouseX < x + SIGN && mouseY >= y && mouseY < y + SIGN) {
                // Hovering a sign shows its meaning, translated when the tooltip is offered.
                graphics.setTooltipForNextFrame(Component.literal(I18n.get(icon.meaning())), mouseX, mouseY);
            }
        }

        @Override
        public boolean available() {
            return true;
        }

        @Override
        public List<String> legend() {
            return List.of();
        }
    }

}
