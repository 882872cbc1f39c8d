package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** A pill tab bar: a darker well holding one cell per option, the chosen one selected. Each option
 * takes an equal share of the width instead of sizing to its own text.
 *
 * <p>The same row can be used in two ways: {@link #segments} as widgets over the strip's own cells,
 * and {@link #seat} as widgets over cells the caller drew itself.
 */
final class SegmentedTabs {
    static final int INSET = 2;
    static final int SEGMENT_H = 14;
    /** The compact segment height for a dense, secondary switch. */
    static final int DENSE_H = 12;

    private final Ui.Buttons fold;
    private final String[] keys;

    private SegmentedTabs(Ui.Buttons fold, String[] keys) {
        this.fold = fold;
        this.keys = keys;
    }

    /** Tabs fitted to {@code width} at the standard segment height. */
    static SegmentedTabs of(Font font, int width, String... keys) {
        return of(font, width, SEGMENT_H, keys);
    }

    /**
     * {@link #of(Font, int, String...)} at an explicit segment height — for a dense secondary
     * switch. Geometry changes, the fit-to-width layout and click behaviour do not.
     */
    static SegmentedTabs of(Font font, int width, int segmentHeight, String... keys) {
        String[] labels = new String[keys.length];
        for (int i = 0; i < keys.length; i++) labels[i] = I18n.get(keys[i]);
        // The 4 is INSET on both sides of the well. The keys are cloned, so later writes to the
        // caller's array do not change the tab keys.
        return new SegmentedTabs(Ui.even(font, Math.max(0, width - 4), segmentHeight, labels), keys.clone());
    }

    /** The strip's height, well included — a caller that stacks another row below needs it. */
    int height() {
        // The well adds INSET above and below the folded cells.
        return fold.height() + 4;
    }

    /** How many rows the labels wrapped to at the given width. */
    int rows() {
        return fold.rowCount();
    }

    /** The strip that holds the cells — for drawing the well under them. */
    Rect strip(Rect at) {
        return at.withHeight(height());
    }

    /** The cell rectangles alone, for a caller drawing its own segments. */
    Rect[] cells(Rect at) {
        Rect well = strip(at);
        // The cells are laid out inside the well, inset by INSET on every side.
        return fold.fill(new Rect(well.x() + INSET, well.y() + INSET, Math.max(0, well.width() - INSET * 2),
                fold.height()));
    }

    /** The tabs as widgets: the first also grounds the well behind them, so it reads as one control. */
    List<PolisButton> segments(Rect at, int chosen, IntConsumer pick) {
        Rect well = strip(at);
        Rect[] cells = cells(at);
        List<PolisButton> made = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            // The loop index is copied to an effectively final local so each lambda reports its
            // own tab.
            int index = i;
            PolisButton segment = new PolisButton(
                            cells[i],
                            Component.translatable(keys[i]),
                            PolisButton.Style.SEGMENT,
                            () -> pick.accept(index))
                    .selected(i == chosen);
            // Only one segment grounds the well, so the well is drawn once for the whole strip.
            if (i == 0) segment.groundBehind(well);
            made.add(segment);
        }
        return made;
    }

    /**
     * Widgets over cells the caller drew itself — for a panel that owns its card and only leaves
     * the clicking here. The well is grounded per row, so a wrapped 2×2 closes its right end like a 1×4.
     */
    static List<PolisButton> seat(Rect[] cells, List<Component> labels, int chosen, IntConsumer pick) {
        List<PolisButton> made = new ArrayList<>();
        for (int i = 0; i < cells.length; i++) {
            Rect cell = cells[i];
            // Cells on the same row share a y, so a change of y against a neighbour marks a row
            // break.
            boolean first = i == 0 || cells[i - 1].y() != cell.y();
            boolean last = i == cells.length - 1 || cells[i + 1].y() != cell.y();
            // Only a row's outer ends are pulled in by 2 pixels, so inner segments meet edge to
            // edge. Every segment is also inset 2 pixels top and bottom, which is where the -4 on
            // the height comes from.
            int left = cell.x() + (first ? 2 : 0);
            int right = cell.right() - (last ? 2 : 0);
            int index = i;
            PolisButton segment = new PolisButton(
                            new Rect(left, cell.y() + 2, Math.max(0, right - left), Math.max(0, cell.height() - 4)),
                            labels.get(i),
                            PolisButton.Style.SEGMENT,
                            () -> pick.accept(index))
                    .selected(i == chosen);
            if (first) {
                int end = i;
                while (end + 1 < cells.length && cells[end + 1].y() == cell.y()) end++;
                segment.groundBehind(new Rect(
                        cell.x(), cell.y(), cells[end].right() - cell.x(), cell.height()));
            }
            made.add(segment);
        }
        return made;
    }
}
