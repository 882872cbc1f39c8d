package net.lordedex.client.screen;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.util.Mth;

/**
 * A fixed-height viewport over a list of rows. Owns the bookkeeping each view would otherwise
 * repeat: the offset, the eased glide, the scrollbar, and hit-testing that already knows where the
 * rows are drawn.
 *
 * <p>Rows have one of two shapes, and the list supports both:
 *
 * <ul>
 *   <li><b>Uniform</b> — {@code new ScrollList<>(stride, height)}. Cheap, for rows of one height.
 *   <li><b>Measured</b> — a {@link java.util.function.ToIntFunction} given to {@link #bind}. The
 *       list records each row's top and height, so {@link #contentHeight} is an honest total and a
 *       row can be as tall as it needs without colliding with the next one.
 * </ul>
 */
public final class ScrollList<T> {
    private final int stride;
    private final int rowHeight;
    private Rect area = new Rect(0, 0, 0, 0);
    private List<T> items = List.of();
    private int target;
    private final Anim.Value glide = new Anim.Value();
    private int shown;
    /** Per-row geometry, valid only when {@link #measured}. */
    private int[] offsets = new int[0];
    private int[] heights = new int[0];
    private boolean measured;
    private int total;

    public ScrollList(int stride, int rowHeight) {
        // Both are floored at 1 because the uniform hit test divides by stride. The gap between
        // rows is stride minus rowHeight, so a rowHeight above the stride makes rows overlap.
        this.stride = Math.max(1, stride);
        this.rowHeight = Math.max(1, rowHeight);
    }

    /** A list whose rows all share the stride as their height. */
    public ScrollList(int stride) {
        this(stride, stride);
    }

    /** Aim the viewport at the current area and list, with uniform rows. */
    public void bind(Rect area, List<T> items) {
        bind(area, items, null);
    }

    /**
     * Bind with measured rows: {@code rowHeights} gives each row's natural height. Rows are laid out
     * back to back, each followed by the gap {@code stride - rowHeight}, so {@link #contentHeight}
     * grows with the content instead of counting uniform slots.
     */
    public void bind(Rect area, List<T> items, java.util.function.ToIntFunction<T> rowHeights) {
        this.area = area;
        this.items = items == null ? List.of() : items;
        measure(rowHeights);
        // The offset survives rebinding, so it is clamped again in case the list or the area
        // shrank.
        this.target = Mth.clamp(target, 0, maxScroll());
        // The glide only advances when bind runs; shown is the rounded eased position every draw
        // and hit test uses.
        this.shown = Math.round(glide.toward(target, 90f));
    }

    /** Fill the per-row offsets from the measured heights, and the total scroll extent. */
    private void measure(java.util.function.ToIntFunction<T> rowHeights) {
        this.measured = rowHeights != null;
        if (!measured) return;
        int n = items.size();
        // The arrays are reallocated only when the row count changes. At the same count they are
        // reused and fully overwritten.
        if (offsets.length != n) {
            offsets = new int[n];
            heights = new int[n];
        }
        int y = 0;
        int gap = stride - rowHeight;
        for (int i = 0; i < n; i++) {
            offsets[i] = y;
            heights[i] = Math.max(1, rowHeights.applyAsInt(items.get(i)));
            y += heights[i] + gap;
        }
        // The last row has no gap after it. For example stride 22 and rowHeight 20 give a gap of
        // 2, and heights 20 and 30 give offsets 0 and 22, so y ends at 54 and the total is 52.
        total = Math.max(0, y - gap);
    }

    public Rect area() {
        return area;
    }

    public int count() {
        return items.size();
    }

    /** The row at {@code index}, or null when it is outside the list. */
    public T at(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** The row under the pointer, or null. */
    public T pick(double mx, double my) {
        return at(indexAt(mx, my));
    }

    public int contentHeight() {
        if (measured) return total;
        // Every row but the last takes a full stride. For example 3 rows at stride 22 and height
        // 20 give 2*22+20 = 64.
        return items.isEmpty() ? 0 : (items.size() - 1) * stride + rowHeight;
    }

    public int maxScroll() {
        return Math.max(0, contentHeight() - area.height());
    }

    public boolean overflows() {
        return maxScroll() > 0;
    }

    /** The rendered (eased) rectangle of row {@code index}. */
    public Rect rowAt(int index) {
        // An index outside the measured rows falls back to the uniform formula rather than
        // failing.
        if (measured && index >= 0 && index < offsets.length)
            return new Rect(area.x(), area.y() - shown + offsets[index], area.width(), heights[index]);
        return new Rect(area.x(), area.y() - shown + index * stride, area.width(), rowHeight);
    }

    /** Whether the row overlaps the viewport at all — partially scrolled rows still take clicks. */
    public boolean showing(Rect row) {
        return row.bottom() > area.y() && row.y() < area.bottom();
    }

    /**
     * The row's slot at rest — what a reveal should judge against. A row's eased position lags a
     * freshly-landed scroll, and judging "is it in view" from that lag can see a row that is
     * already home as offscreen.
     */
    public Rect rowAtTarget(int index) {
        if (measured && index >= 0 && index < offsets.length)
            return new Rect(area.x(), area.y() - target + offsets[index], area.width(), heights[index]);
        return new Rect(area.x(), area.y() - target + index * stride, area.width(), rowHeight);
    }

    /** Whether the row sits wholly inside the viewport. */
    public boolean inside(Rect row) {
        return row.y() >= area.y() && row.bottom() <= area.bottom();
    }

    /** The index under the pointer, or -1. */
    public int indexAt(double mx, double my) {
        if (!area.contains(mx, my)) return -1;
        // The pointer is converted into content coordinates with the eased offset, so hits match
        // where rows are drawn.
        int y = (int) my - area.y() + shown;
        if (measured) {
            for (int i = 0; i < offsets.length; i++) {
                // A row's hit span runs to the next row's top, so the gap below a row still picks
                // that row. The last row ends at its own height.
                int end = i + 1 < offsets.length ? offsets[i + 1] : offsets[i] + heights[i];
                if (y >= offsets[i] && y < end) return i;
            }
            return -1;
        }
        // Uniform rows give the gap to the row above in the same way.
        int i = y / stride;
        return i >= 0 && i < items.size() ? i : -1;
    }

    /** Scroll by wheel notches. Returns whether the offset moved. */
    public boolean scrollBy(double notches) {
        // A notch is one row stride.
        int next = Mth.clamp(target - (int) Math.round(notches * stride), 0, maxScroll());
        // At either end the clamp leaves the target unchanged, and this reports no movement.
        if (next == target) return false;
        target = next;
        return true;
    }

    /** Scroll the minimum distance needed to show a row in full. */
    public void reveal(int index) {
        if (index < 0 || index >= items.size() || area.height() <= 0) return;
        // Judge against the row's rest slot, not its eased slot: the eased `shown` lags the target,
        // so judging against the glide could read the row as off-screen and scroll it a second time.
        int top = measured && index < offsets.length ? offsets[index] : index * stride;
        int bottom = top + (measured && index < heights.length ? heights[index] : rowHeight);
        if (top < target) {
            target = top; // off the top: scroll up to it
        } else if (bottom > target + area.height()) {
            target = bottom - area.height(); // off the bottom: scroll down to it
        }
        // A row taller than the viewport is aligned by whichever edge was out of view, then
        // clamped to the scroll range.
        target = Mth.clamp(target, 0, maxScroll());
    }

    public void reset() {
        target = 0;
        shown = 0;
        // The glide is snapped as well, so the next bind does not ease back from the old offset.
        glide.set(0);
    }

    /** The scrollbar, at the viewport's right edge. */
    public void drawBar(Gfx g, int mx, int my) {
        // The bar is 3 pixels wide and is positioned from the eased offset, so it moves with the
        // rows.
        Skin.scrollbar(
                g, new Rect(area.right() - 3, area.y(), 3, area.height()), contentHeight(), shown, area.contains(mx, my));
    }
}
