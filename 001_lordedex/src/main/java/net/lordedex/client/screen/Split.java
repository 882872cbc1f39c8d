package net.lordedex.client.screen;

/**
 * back is non-null only on a narrow, stacked page, where the detail shows below it.
 */
public record Split(Rect list, Rect detail, Rect back) {
    /**
     * Below this width the split stops putting the list and the detail side by side and shows
     * one of them at a time instead.
     */
    public static final int STACK_BELOW = 300;
    private static final int LIST_MIN = 96;
    private static final int DETAIL_MIN = 150;
    private static final Rect NOTHING = new Rect(0, 0, 0, 0);

    /** {@link #of(Rect, int, int, boolean, int)} folding at {@link #STACK_BELOW}. */
    public static Split of(Rect area, int wishPercent, int wishCap, boolean stacked) {
        return of(area, wishPercent, wishCap, stacked, STACK_BELOW);
    }

    /**
     * Lays out one page. Below {@code below} the split gives the whole area to the list, or, once
     * a record is chosen, to the detail with a Back row above it. Above it, the list takes
     * {@code wishPercent} of the width, capped at {@code wishCap}, and the detail the rest.
     */
    public static Split of(Rect area, int wishPercent, int wishCap, boolean stacked, int below) {
        // Narrow and not stacked, the list gets the whole area. Stacked, the detail starts 24 px
        // down, under an 18-px Back row.
        if (area.width() < below) {
            if (!stacked)
                return new Split(area, NOTHING, null);
            Rect back = area.withHeight(18);
            return new Split(NOTHING, area.belowTop(24), back);
        }
        int listW = listWidth(area, wishPercent, wishCap);
        // The detail starts after a 10-px gap to the right of the list.
        return new Split(area.withWidth(listW), area.rightOf(listW + 10), null);
    }

    /** Whether {@code area} folds the two into one. */
    public static boolean stacks(Rect area) {
        return area.width() < STACK_BELOW;
    }

    /**
     * The list's width on a wide area: at least {@code LIST_MIN}, and leaving the detail pane
     * {@code DETAIL_MIN} where that minimum allows, with a 10px gap between them.
     */
    static int listWidth(Rect area, int wishPercent, int wishCap) {
        int usable = Math.max(0, area.width() - 10);
        int wanted = Math.max(LIST_MIN, Math.min(wishCap, area.width() * wishPercent / 100));
        // Area 400, 35%, cap 200: wanted is 140 and the limit is max(96, 390 − 150) = 240, so the
        // list is 140. Area 300 at 50% wants 150 but is held to 140.
        return Math.max(0, Math.min(wanted, Math.max(LIST_MIN, usable - DETAIL_MIN)));
    }

    /** Whether the list has a width. */
    public boolean showsList() {
        return list.width() > 0;
    }

    /** Whether the detail rectangle has a width. */
    public boolean showsDetail() {
        return detail.width() > 0;
    }

    /** Whether the page stacked: one pane at a time, and Back to get between them. */
    public boolean stacked() {
        // Also true when the detail has no width, which is the case whenever the list alone fills
        // a narrow area.
        return back != null || !showsDetail();
    }
}
