package net.lordedex.client.screen;

/**
 * An immutable rectangle, with the helpers the screens use to cut layouts.
 * No method clamps: a cut larger than the rectangle gives negative sizes.
 */
public record Rect(int x, int y, int width, int height) {

    public int right() { return x + width; }

    public int bottom() { return y + height; }

    public int centerX() { return x + width / 2; }

    // ---- insets: shrink on every side ----

    /** The same box moved in from every edge. */
    public Rect inset(int margin) {
        return new Rect(x + margin, y + margin, width - margin * 2, height - margin * 2);
    }

    /** Moved in by a horizontal and a vertical margin. */
    public Rect inset(int horizontal, int vertical) {
        return new Rect(x + horizontal, y + vertical,
                width - horizontal * 2, height - vertical * 2);
    }

    // ---- cuts: keep a band, give back the rest ----

    /** The top band of the given height, at the full width. */
    public Rect top(int h) {
        return new Rect(x, y, width, h);
    }

    /** Everything below a band cut from the top — the body under a header. */
    public Rect belowTop(int h) {
        return new Rect(x, y + h, width, height - h);
    }

    /** The bottom band of the given height, at the full width. */
    public Rect bottom(int h) {
        return new Rect(x, y + height - h, width, h);
    }

    /** Everything above a band cut from the bottom — the body above a footer. */
    public Rect aboveBottom(int h) {
        return new Rect(x, y, width, height - h);
    }

    /** The left strip of the given width, at the full height. */
    public Rect left(int w) {
        return new Rect(x, y, w, height);
    }

    /** Everything right of a strip cut from the left — the pane beside a rail. */
    public Rect rightOf(int w) {
        return new Rect(x + w, y, width - w, height);
    }

    // ---- columns: divide the width, keep the height ----

    /** Two columns with a gap: the second takes the slack of an odd width. */
    public Rect[] columns(int gap) {
        // Width 100 with gap 5 gives 47 and 48.
        int w = (width - gap) / 2;
        return new Rect[]{
                new Rect(x, y, w, height),
                new Rect(x + w + gap, y, width - w - gap, height)};
    }

    /** N columns with a gap between, the last one taking the slack. */
    public Rect[] columns(int count, int gap) {
        // Count must be at least 1; zero divides by zero.
        var out = new Rect[count];
        int usable = width - gap * (count - 1);
        int each = usable / count;
        for (int index = 0; index < count; index++) {
            int left = x + index * (each + gap);
            // Width 100, 3 columns, gap 4: usable 92, each 30. Lefts at 0, 34 and 68, and the last
            // is 32 wide.
            int w = index == count - 1 ? right() - left : each;
            out[index] = new Rect(left, y, w, height);
        }
        return out;
    }

    // ---- edits: same origin, one side changed ----

    /** The same corner and width, at an exact height. */
    public Rect withHeight(int h) {
        return new Rect(x, y, width, h);
    }

    /** The same corner and height, at an exact width. */
    public Rect withWidth(int w) {
        return new Rect(x, y, w, height);
    }

    /** The same box slid by a delta. */
    public Rect offset(int dx, int dy) {
        return new Rect(x + dx, y + dy, width, height);
    }

    /** Point-in-rectangle, edges inclusive on the near side only. */
    public boolean contains(double px, double py) {
        // Half-open, so two rectangles sharing an edge never both claim a point on it.
        return px >= x && px < right()
                && py >= y && py < bottom();
    }
}
