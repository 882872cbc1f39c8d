/*
 * Draws a price chart for one subject's trades into a plot rectangle on every frame. draw finds
 * the price range of all trades, snaps it to a stepped grid with niceStep, and eases the shown
 * bounds toward that grid. It then lays out the field, an optional volume band and the labelled
 * rules, and maps the newest trades that fit to one anchor point each. The anchors feed the area
 * fill, the step line, the volume bars and the hover lookup, while the trend is sampled per pixel
 * column through monotoneSlopes and hermite. The eased bounds, the reveal animation and the last
 * subject persist between frames, and a subject change restarts the reveal and snaps the range.
 */
package net.lordedex.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.lordedex.money.Currency;

/**
 * A price chart. The trade line is a shape-preserving curve shown beside the
 * exchange's raw steps, completed trades animate from left to right, the
 * current price has a breathing marker, a moving-average trend is drawn as a
 * monotone cubic, and order volume sits in a bar band sharing the same time
 * axis. The y axis is a stepped axis that eases toward its new bounds while
 * trades stream in, and every event remains one hover away.
 */
public final class Chart {

    /** Below this many events no trend can be estimated and none is drawn. */
    private static final int TREND_MINIMUM = 5;
    /**
     * Upper limit on grid intervals passed to niceStep; the count actually used is the canvas
     * height divided by 20, clamped to 1..4.
     */
    private static final int GRID_LINES = 4;
    /** Minimum vertical thickness of the trend line, in pixels. */
    private static final float TREND_WEIGHT = 1.6F;
    /** A plot area at least this tall earns an order-volume band beneath price. */
    private static final int VOLUME_ROOM = 56;
    /**
     * Widest a volume bar may be, in pixels.
     */
    private static final int VOLUME_BAR = 5;

    /** One completed trade: when, clearing price, and the units that moved. */
    public record Point(long at, int value, int quantity, String buyer, String seller) {}

    /** The visible y-range eases toward the bounds of the shown trades. */
    private final Anim.Value lowShown = new Anim.Value();
    private final Anim.Value highShown = new Anim.Value();
    /**
     * While false, the next draw sets the eased bounds directly instead of easing from a stale
     * range; it is cleared whenever the subject changes.
     */
    private boolean ranged;
    /**
     * One-shot reveal, restarted on subject change; its eased progress widens the scissor from the
     * left edge.
     */
    private Anim.Once reveal = new Anim.Once(420);
    /**
     * Subject drawn last; comparing against it detects a switch to another subject.
     */
    private String subject = "";
    /** Trades drawn in the latest frame. */
    private int shown;

    /** Trades drawn in the latest {@link #draw} call. */
    public int shown() {
        return shown;
    }

    /**
     * Treats points as oldest first: the newest trades form the visible tail, and the last one is
     * the current price.
     */
    public void draw(Gfx graphics, Font font, Rect plot, String subject, List<Point> points, long now,
                     int mouseX, int mouseY) {
        Skin.well(graphics, plot, 0xFF070707, 0xFF0C0C0B);
        // A new subject restarts the left-to-right reveal and makes the axis jump to its bounds
        // rather than ease from the previous subject's.
        if (!subject.equals(this.subject)) {
            this.subject = subject;
            reveal = new Anim.Once(420);
            ranged = false;
        }
        // With no trades, the count drawn is reset to zero and only a placeholder line is drawn.
        if (points == null || points.isEmpty()) {
            shown = 0;
            Ui.text(graphics, font, plot.inset(6, 6).withHeight(9),
                    I18n.get("polis.ui.no_trades"), 0xFF8F8A7F);
            return;
        }

        // The range covers every trade, not just the visible tail, so the axis also spans trades
        // too old to fit.
        int rawLow = Integer.MAX_VALUE;
        int rawHigh = Integer.MIN_VALUE;
        for (Point point : points) {
            rawLow = Math.min(rawLow, point.value());
            rawHigh = Math.max(rawHigh, point.value());
        }

        Rect canvas = plot.inset(2);
        // Example: a canvas 70 high gives 3 intervals; one 100 high gives 5, clamped to 4.
        int gridLines = Mth.clamp(canvas.height() / 20, 1, GRID_LINES);
        // Example: low 120, high 470, 4 intervals gives a step of 100, so gridLow is 100 and
        // gridHigh 500; the max(1, ...) keeps a flat series from passing a zero range.
        int step = niceStep(Math.max(1, rawHigh - rawLow), gridLines);
        int gridLow = Math.floorDiv(rawLow, step) * step;
        // gridHigh stays at least one step above gridLow, so a flat series at 300 with step 1
        // still gets the band 300..301.
        int gridHigh = Math.max(gridLow + step, (int) (Math.ceil((double) rawHigh / step) * step));
        if (!ranged) {
            lowShown.set(gridLow);
            highShown.set(gridHigh);
            ranged = true;
        }
        // Both bounds ease toward the grid; span is at least 1 so valueToYExact never divides by
        // zero.
        float low = lowShown.toward(gridLow, 160);
        float high = highShown.toward(gridHigh, 160);
        float span = Math.max(1F, high - low);

        // The gutter width is measured on the top label plus a 6 px gap and 2 px margin.
        String widestLabel = Currency.format(gridHigh);
        int labelWidth = font.width(widestLabel) + 6 + 2;
        Rect field = new Rect(canvas.x() + 3, canvas.y() + 4,
                canvas.width() - labelWidth - 3, canvas.height() - 8);
        // When the gutter leaves too small a field, the field takes the whole canvas, and a zero
        // labelWidth disables both the axis labels and the price tag.
        if (field.width() < 24 || field.height() < 16) {
            field = canvas.inset(1);
            labelWidth = 0;
        }
        Rect volumeBand = null;
        // A band a fifth of the field high, clamped to 9..20 px, is cut from the bottom, and the
        // price field loses that height plus a 3 px gap.
        if (canvas.height() >= VOLUME_ROOM && points.size() >= 2) {
            int band = Mth.clamp(field.height() / 5, 9, 20);
            volumeBand = field.bottom(band);
            field = field.aboveBottom(band + 3);
        }

        // A grid that is a table: numbered rules at every step, the axis itself
        // brighter. They sit behind the trend so a crossing reads through them.
        for (int value = gridLow; value <= gridHigh; value += step) {
            int y = valueToY(value, low, span, field);
            // While the bounds are easing, some rules fall outside the field and are skipped.
            if (y < field.y() - 1 || y > field.bottom()) {
                continue;
            }
            dottedRow(graphics, field.x(), y, field.right(),
                    value == gridLow ? 0xFF3A3935 : Ui.withAlpha(0xFF3A3935, 136));
            if (labelWidth > 0) {
                String label = Currency.format(value);
                graphics.text(font, label, field.right() + 6,
                        Mth.clamp(y - 4, field.y(), field.bottom() - 8), 0xFF56554F);
            }
        }

        // At most one trade per two pixels is drawn, and at least two when there are that many; a
        // field 200 wide showing 300 trades keeps the newest 100.
        int visible = Math.min(points.size(), Math.max(2, field.width() / 2));
        List<Point> tail = points.subList(points.size() - visible, points.size());
        shown = tail.size();
        // The line colour follows the net change from the first to the last visible trade: one
        // colour for up, one for down, a neutral one for flat.
        int delta = tail.get(tail.size() - 1).value() - tail.get(0).value();
        int line = delta > 0 ? 0xFFD4644F : delta < 0 ? 0xFF7CC7EF : 0xFFA6A196;
        float streaming = reveal.eased();
        int revealRight = field.x() + Math.round(field.width() * streaming);

        // Math.max keeps the clip from having negative width while the reveal is at zero.
        graphics.enableScissor(field.x(), plot.y() + 1, Math.max(field.x(), revealRight), plot.bottom() - 1);
        // One anchor per trade; these drive the area, the steps and hit-testing.
        int[] anchorX = new int[tail.size()];
        int[] anchorY = new int[tail.size()];
        for (int index = 0; index < tail.size(); index++) {
            // A lone trade sits at the right edge; otherwise anchors are spread evenly so the
            // first is at field.x() and the last at field.right() - 1, e.g. three trades over
            // width 101 land at offsets 0, 50 and 100.
            anchorX[index] = tail.size() == 1 ? field.right() - 1
                    : field.x() + Math.round((float) (field.width() - 1) * index / (tail.size() - 1));
            anchorY[index] = valueToY(tail.get(index).value(), low, span, field);
        }
        // Draw order sets layering: area, then trend, then steps, then volume bars.
        drawArea(graphics, field, anchorX, anchorY, line);
        boolean trend = drawTrend(graphics, field, tail, low, span);
        // The raw exchange-style steps, drawn above the trend.
        drawSteps(graphics, field, anchorX, anchorY, line);
        if (volumeBand != null) {
            drawVolume(graphics, volumeBand, tail, anchorX);
        }
        graphics.disableScissor();

        int lastX = anchorX[anchorX.length - 1];
        int lastY = anchorY[anchorY.length - 1];
        // The current-price marker waits until the reveal is nearly done, so it never appears
        // ahead of the streaming line.
        if (streaming > 0.98F) {
            lastPrice(graphics, font, field, lastX, lastY, line, tail.get(tail.size() - 1).value(), labelWidth > 0);
        }
        if (plot.contains(mouseX, mouseY) && streaming > 0.98F) {
            // Nearest by x distance only; on a tie the earlier trade wins.
            int nearest = 0;
            for (int index = 1; index < anchorX.length; index++) {
                if (Math.abs(anchorX[index] - mouseX) < Math.abs(anchorX[nearest] - mouseX)) {
                    nearest = index;
                }
            }
            crosshair(graphics, field, anchorX[nearest], anchorY[nearest], line);
            Point point = tail.get(nearest);
            // The second tooltip line is left out when both buyer and seller are empty.
            Component deal = point.buyer().isEmpty() && point.seller().isEmpty() ? null
                    : Component.translatable("polis.ui.chart_deal", point.buyer(), point.quantity(), point.seller());
            graphics.setTooltipForNextFrame(
                    Component.translatable("polis.ui.chart_point", Currency.format(point.value()),
                            Ui.ago(now, point.at())), deal, mouseX, mouseY);
        }
        // The legend is drawn only when a trend line was drawn, and outside the scissor.
        if (trend) {
            legend(graphics, font, field);
        }
    }

    /**
     * Each trade's span, from its anchor to the next one (or the field's right edge for the last),
     * gets a gradient from its price down to the bottom; the top alpha scales with height, e.g. a
     * point halfway up gets 41 of 82.
     */
    private void drawArea(Gfx graphics, Rect field, int[] xs, int[] ys, int line) {
        int base = Ui.withAlpha(line, 0);
        float height = Math.max(1, field.height() - 1);
        for (int index = 0; index < xs.length; index++) {
            int left = xs[index];
            int right = index + 1 < xs.length ? xs[index + 1] : field.right();
            int top = ys[index];
            // Skips spans whose anchors round to the same x, and points lying on the bottom edge.
            if (right <= left || top >= field.bottom()) {
                continue;
            }
            float height01 = 1F - ((top - field.y()) / height);
            int head = Ui.withAlpha(line, Math.round(82 * height01));
            graphics.gradient(left, top, right, field.bottom(), head, base);
        }
    }

    /**
     * For each trade: a horizontal run at its price up to the next anchor, a riser at that anchor
     * joining the two prices, and a 3x3 dot on the trade itself.
     */
    private void drawSteps(Gfx graphics, Rect field, int[] xs, int[] ys, int line) {
        int solid = Ui.withAlpha(line, 255);
        for (int index = 0; index < xs.length; index++) {
            int y = ys[index];
            int left = xs[index];
            int right = index + 1 < xs.length ? xs[index + 1] : field.right();
            graphics.fill(left, y, Math.max(left + 1, right), y + 1, solid);
            if (index + 1 < xs.length) {
                int nextY = ys[index + 1];
                graphics.fill(right, Math.min(y, nextY), right + 1, Math.max(y, nextY) + 1, solid);
            }
            graphics.fill(left - 1, y - 1, left + 2, y + 2, solid);
        }
    }

    /** A Fritsch–Carlson monotone cubic through a trailing moving average of the prices. */
    private boolean drawTrend(Gfx graphics, Rect field, List<Point> tail, float low, float span) {
        // With fewer than five visible trades, false is returned and the legend is skipped.
        if (tail.size() < TREND_MINIMUM) {
            return false;
        }
        // The averaging window is a fifth of the trades, clamped to 2..9; 30 trades give 6, and
        // the earliest entries average over fewer values.
        int window = Mth.clamp(tail.size() / 5, 2, 9);
        float[] local = new float[tail.size()];
        for (int index = 0; index < tail.size(); index++) {
            int from = Math.max(0, index - window + 1);
            float total = 0F;
            for (int i = from; i <= index; i++) {
                total += tail.get(i).value();
            }
            local[index] = total / (index - from + 1);
        }
        float[] slopes = monotoneSlopes(local);
        int trendFill = Ui.withAlpha(0xFFF6B45C, 204);
        float previousY = Float.NaN;
        for (int x = field.x(); x < field.right(); x++) {
            // Maps the pixel column to a fractional trade index; with width 101 and 11 trades,
            // offset 50 maps to 5.0.
            float progress = (float) (tail.size() - 1) * (x - field.x()) / Math.max(1, field.width() - 1);
            float value = hermite(local, slopes, progress);
            float y = valueToYExact(value, low, span, field);
            // The first column only seeds previousY; each later column joins the previous y to the
            // current one.
            if (!Float.isNaN(previousY)) {
                column(graphics, x, previousY, y, trendFill, field);
            }
            previousY = y;
        }
        return true;
    }

    /** One bar per trade, scaled to the largest quantity and coloured by price direction. */
    private void drawVolume(Gfx graphics, Rect band, List<Point> tail, int[] x) {
        // Starting at 1 prevents a division by zero when every quantity is zero.
        int largest = 1;
        for (Point point : tail) {
            largest = Math.max(largest, point.quantity());
        }
        // Anchors are evenly spaced, so the gap between the first two stands for all of them.
        int spacing = tail.size() < 2 ? band.width() : Math.max(1, x[1] - x[0]);
        // Bars are one pixel narrower than the spacing, between 1 and VOLUME_BAR wide, which
        // leaves a gap between neighbours.
        int barWidth = Mth.clamp(spacing - 1, 1, VOLUME_BAR);
        // A separator sits inside the 3 px gap between price field and band.
        graphics.fill(band.x(), band.y() - 3 + 1, band.right(), band.y() - 3 + 2, Ui.withAlpha(0xFF3A3935, 0x88));
        for (int index = 0; index < tail.size(); index++) {
            // Example: band 20 high, quantity 3 of a largest 12 gives 5 px; at least 1 px, so
            // every trade shows.
            int height = Math.max(1, band.height() * tail.get(index).quantity() / largest);
            int left = x[index] - barWidth / 2;
            int top = band.bottom() - height;
            // The colour compares each trade with the one before it; the first bar is neutral.
            int fill = index == 0 ? 0xFFA6A196
                    : tail.get(index).value() > tail.get(index - 1).value() ? 0xFFD4644F
                    : tail.get(index).value() < tail.get(index - 1).value() ? 0xFF7CC7EF : 0xFFA6A196;
            graphics.gradient(left, top, left + barWidth, band.bottom(),
                    Ui.withAlpha(fill, 204), Ui.withAlpha(fill, 85));
        }
        graphics.fill(band.x(), band.bottom(), band.right(), band.bottom() + 1, Ui.withAlpha(0xFF3A3935, 0xAA));
    }

    private void legend(Gfx graphics, Font font, Rect field) {
        String label = I18n.get("polis.ui.chart_trend");
        int width = font.width(label);
        int x = field.right() - width - 12;
        int y = field.y();
        // The legend is dropped when it would come within 20 px of the field's left edge.
        if (x < field.x() + 20) {
            return;
        }
        graphics.fill(x - 10, y + 4, x - 2, y + 5, Ui.withAlpha(0xFFF6B45C, 204));
        graphics.text(font, label, x, y, 0xFF56554F, false);
    }

    private void lastPrice(Gfx graphics, Font font, Rect field, int x, int y, int line, int value, boolean labelGutter) {
        // pulse swings between 0 and 1 along a sine of Anim.now(), so the outer halo's alpha
        // breathes between 26 and 60.
        float pulse = 0.5F + 0.5F * (float) Math.sin((double) Anim.now() / 700.0);
        graphics.fill(x - 3, y - 3, x + 4, y + 4, Ui.withAlpha(line, Math.round(26 + 34 * pulse)));
        graphics.fill(x - 2, y - 2, x + 3, y + 3, Ui.withAlpha(line, 102));
        graphics.fill(x - 1, y - 1, x + 2, y + 2, Ui.withAlpha(line, 255));
        // Without a label gutter only the marker is drawn, and no price tag.
        if (!labelGutter) {
            return;
        }
        String label = Currency.format(value);
        // The tag sits in the gutter beside the last point, clamped to the field's height.
        Rect tag = new Rect(field.right() + 2, Mth.clamp(y - 5, field.y(), field.bottom() - 11),
                font.width(label) + 6, 11);
        graphics.fill(tag.x(), tag.y(), tag.right(), tag.bottom(), 0xFF0A0A09);
        graphics.gradient(tag.x(), tag.y(), tag.right(), tag.bottom(),
                Ui.withAlpha(line, 102), Ui.withAlpha(line, 58));
        Skin.frame(graphics, tag, Ui.withAlpha(line, 153));
        graphics.text(font, label, tag.x() + 3, tag.y() + 2, line, false);
    }

    private void crosshair(Gfx graphics, Rect field, int x, int y, int line) {
        // A dotted vertical across the field, one pixel in every two.
        for (int dy = field.y(); dy < field.bottom(); dy += 2) {
            graphics.fill(x, dy, x + 1, dy + 1, Ui.withAlpha(0xFFA6A196, 102));
        }
        graphics.fill(x - 2, y - 2, x + 3, y + 3, Ui.withAlpha(0xFFF2EFE6, 64));
        graphics.fill(x - 1, y - 1, x + 2, y + 2, Ui.withAlpha(line, 255));
    }

    /**
     * A translucent, one-pixel-wide column whose central span follows the real
     * y interval. It allocates no geometry and keeps a fast nearly vertical line
     * from breaking into isolated rounded cells.
     */
    private void column(Gfx graphics, int x, float startY, float endY, int color, Rect clip) {
        // Example: 10.2 to 10.4 is widened to 9.5..11.1, giving row 9 coverage 0.5, row 10
        // coverage 1 and row 11 coverage 0.1.
        float low = Math.min(startY, endY);
        float high = Math.max(startY, endY);
        if (high - low < TREND_WEIGHT) {
            float mid = (low + high) / 2F;
            low = mid - TREND_WEIGHT / 2F;
            high = mid + TREND_WEIGHT / 2F;
        }
        int first = Mth.floor(low);
        int last = Mth.ceil(high) - 1;
        // The colour's own alpha is scaled by each row's fractional coverage, which antialiases
        // the ends.
        int alpha = (color >>> 24) & 0xFF;
        for (int y = first; y <= last; y++) {
            // Rows outside the clip rectangle are skipped.
            if (y < clip.y() || y >= clip.bottom()) {
                continue;
            }
            float coverage = Math.min(y + 1F, high) - Math.max(y, low);
            if (coverage <= 0F) {
                continue;
            }
            graphics.fill(x, y, x + 1, y + 1, Ui.withAlpha(color, Math.round(alpha * Anim.clamp01(coverage))));
        }
    }

    private void dottedRow(Gfx graphics, int left, int y, int right, int color) {
        // Lights one pixel in every three.
        for (int x = left; x < right; x += 3) {
            graphics.fill(x, y, Math.min(x + 1, right), y + 1, color);
        }
    }

    private static int valueToY(float value, float low, float span, Rect field) {
        return Math.round(valueToYExact(value, low, span, field));
    }

    private static float valueToYExact(float value, float low, float span, Rect field) {
        float fraction = Anim.clamp01((value - low) / span);
        // Value low maps to bottom() - 1 and low + span to the top row; values outside the span
        // are clamped to those edges.
        return field.bottom() - 1 - fraction * (field.height() - 1);
    }

    /** A step of 1, 2, 5 or 10 × 10ⁿ. */
    private static int niceStep(int range, int wanted) {
        // Divides the range into the wanted intervals, then takes the power of ten at or below the
        // result; the 1e-6 floor keeps log10 away from zero.
        double raw = (double) range / Math.max(1, wanted);
        double base = Math.pow(10D, Math.floor(Math.log10(Math.max(1.0e-6D, raw))));
        double normalised = raw / base;
        // Rounds the mantissa up to 1, 2, 5 or 10; e.g. 87.5 has base 10 and mantissa 8.75, which
        // snaps to 10, so the step is 100.
        double snapped = normalised <= 1D ? 1D : normalised <= 2D ? 2D
                : normalised <= 5D ? 5D : 10D;
        // Steps are at least 1 because prices are whole numbers.
        return Math.max(1, (int) Math.round(snapped * base));
    }

    /** Fritsch–Carlson slopes, which keep the curve monotone between points so it invents no overshoot. */
    private static float[] monotoneSlopes(float[] values) {
        int count = values.length;
        float[] slopes = new float[count];
        // Fewer than two values give all-zero slopes.
        if (count < 2) {
            return slopes;
        }
        float[] delta = new float[count - 1];
        for (int index = 0; index < count - 1; index++) {
            delta[index] = values[index + 1] - values[index];
        }
        // The end slopes are one-sided secants; interior slopes average the neighbouring secants
        // and become zero at a local peak, dip or flat run.
        slopes[0] = delta[0];
        slopes[count - 1] = delta[count - 2];
        for (int index = 1; index < count - 1; index++) {
            slopes[index] = delta[index - 1] * delta[index] <= 0F ? 0F : (delta[index - 1] + delta[index]) / 2F;
        }
        for (int index = 0; index < count - 1; index++) {
            // A flat interval forces both of its end slopes to zero, so the curve stays flat
            // there.
            if (delta[index] == 0F) {
                slopes[index] = 0F;
                slopes[index + 1] = 0F;
                continue;
            }
            float alpha = slopes[index] / delta[index];
            float beta = slopes[index + 1] / delta[index];
            float radius = alpha * alpha + beta * beta;
            // Slope pairs outside the radius-3 circle are pulled back onto it, which prevents
            // overshoot; e.g. values 0, 1, 5 give slopes 1, 2.5 and 4, which already fit.
            if (radius > 9F) {
                float scale = 3F / (float) Math.sqrt(radius);
                slopes[index] = scale * alpha * delta[index];
                slopes[index + 1] = scale * beta * delta[index];
            }
        }
        return slopes;
    }

    private static float hermite(float[] values, float[] slopes, float progress) {
        int last = values.length - 1;
        // An empty array yields 0 and a single value yields a constant.
        if (last <= 0) {
            return values.length == 0 ? 0F : values[0];
        }
        // The index is clamped so progress equal to the last index uses the final interval with t
        // = 1, which returns the last value exactly.
        int index = Mth.clamp((int) Math.floor(progress), 0, last - 1);
        float t = Anim.clamp01(progress - index);
        float t2 = t * t;
        float t3 = t2 * t;
        float h00 = 2F * t3 - 3F * t2 + 1F;
        float h10 = t3 - 2F * t2 + t;
        float h01 = -2F * t3 + 3F * t2;
        float h11 = t3 - t2;
        return h00 * values[index] + h10 * slopes[index]
                + h01 * values[index + 1] + h11 * slopes[index + 1];
    }
}
