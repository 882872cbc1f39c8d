package net.lordedex.client.screen;

import net.minecraft.client.gui.Font;

/** Draws a row of steps in a fixed order, with the current one highlighted. */
final class Tracker {

    private static final int NODE = 7;       // node square edge
    private static final int UNDER_NODE = 3; // gap between the node and its label
    private static final int STAMP = 16;     // node row height when the last node may show a stamp icon

    private Tracker() {}

    static int height(boolean under) {
        return height(under, true);
    }

    static int height(boolean under, boolean label) {
        return height(under, label, false);
    }

    /** @param stamped whether the last node may show a stamp icon, which needs a taller row ({@code STAMP}). */
    static int height(boolean under, boolean label, boolean stamped) {
        // The node row is followed by 12px for the name and 10px more when a date sits under it.
        return nodeRow(stamped) + (label ? 12 + (under ? 10 : 0) : 0);
    }

    private static int nodeRow(boolean stamped) {
        return stamped ? STAMP : NODE;
    }

    /** Steps before {@code here} are done, {@code here} is current and drawn in {@code mark}, later ones are open. */
    static void draw(Gfx gfx, Font f, Rect area, String[] names, String[] dates,
                     int here, int mark) {
        draw(gfx, f, area, names, dates, here, mark, true);
    }

    static void draw(Gfx gfx, Font f, Rect area, String[] names, String[] dates,
                     int here, int mark, boolean labels) {
        draw(gfx, f, area, names, dates, here, mark, labels, null);
    }

    /**
     * @param core      an icon drawn on the last node once it is reached, or null for a plain square
     */
    static void draw(Gfx gfx, Font f, Rect area, String[] names, String[] dates,
                     int here, int mark, boolean labels, String core) {
        // Each step gets an equal cell with its node centred in it. The cell is at least 1px wide.
        int w = Math.max(1, area.width() / names.length);
        int nodeRow = nodeRow(core != null);

        // In a stamp row, the 7px node is centred in the 16px height: (16-7)/2 = 4px down.
        int y = area.y() + (nodeRow - NODE) / 2;
        int line = y + NODE / 2;
        int last = names.length - 1;

        // A connector runs from each node centre to the next. Segments leading out of done steps
        // are drawn lighter.
        for (int i = 0; i + 1 < names.length; i++) {
            int x0 = area.x() + w * i + w / 2;

            int x1 = area.x() + w * (i + 1) + w / 2;
            gfx.fill(x0, line, x1, line + 1, i < here ? 0xFFA6A196 : 0xFF3A3935);
        }
        boolean board = core != null;
        boolean cramped = cramped(f, names, w);
        boolean dense = dates != null && cramped(f, dates, w);

        for (int i = 0; i < names.length; i++) {
            int cx = area.x() + w * i + w / 2;
            Rect node = new Rect(cx - NODE / 2, y, NODE, NODE);
            // The stamp takes the last node's place only once that step is current. The 16px icon
            // is centred on the node at cx - 8.
            if (board && i == last && here == last) {
                gfx.icon(core, cx - 8, area.y());
            } else if (i < here) {
                gfx.fill(node.x(), node.y(), node.right(), node.bottom(), 0xFFA6A196);
            } else if (i == here) {
                gfx.fill(node.x(), node.y(), node.right(), node.bottom(), mark);

                gfx.outline(node.x() - 2, node.y() - 2, node.width() + 4, node.height() + 4,
                        Ui.withAlpha(mark, 0x66));
            } else {
                gfx.outline(node.x(), node.y(), node.width(), node.height(), 0xFF56554F);
            }

            if (!labels) continue;

            // When labels are crowded, only the current one is drawn, with the full width.
            if (!cramped || i == here)
                centred(gfx, f, names[i], cx, area.y() + nodeRow + 3, area, cramped ? area.width() : w,
                        i == here ? 0xFFF2EFE6 : 0xFF8F8A7F);

            // dates may be shorter than names. Missing or empty entries draw nothing.
            if (dates != null && i < dates.length && !dates[i].isEmpty() && (!dense || i == here))
                centred(gfx, f, dates[i], cx, area.y() + nodeRow + 3 + 9 + 1,
                        area, dense ? area.width() : w, 0xFF56554F);

        }
    }

    private static boolean cramped(Font f, String[] labels, int w) {
        for (String s : labels) if (s != null && f.width(s) > w - 3) return true;
        return false;
    }

    /** Centred on its node, clamped to the row. */

    private static void centred(Gfx gfx, Font f, String s, int cx, int y,
                                Rect area, int cell, int color) {
        int wide = Math.min(f.width(s), Math.max(0, cell - 3));
        // The label is kept inside the row, so names at the ends slide inward instead of being cut
        // at the area's edge.
        int x = Math.max(area.x(), Math.min(cx - wide / 2, area.right() - wide));
        Ui.fitted(gfx, f, s, x, y, cell - 3, color);
    }

}
