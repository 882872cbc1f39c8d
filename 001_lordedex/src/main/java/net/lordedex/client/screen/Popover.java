package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * A small menu of actions anchored at a point: a title, a few lines of facts, and a list of
 * items to run.
 *
 * <p>{@link #draw} lays it out each frame; {@link #contains} and {@link #itemAt} reuse the
 * rectangles that frame left.
 */
final class Popover {

    private static final int NARROWEST = 120;
    private static final int WIDEST = 220;
    private static final int PAD = 6;
    private static final int ROW = 15;

    /** One action the popover can run. */
    record Item(Component label, Runnable run) {
    }

    private final String title;
    private final List<String> facts;
    private final List<Item> items;
    private final int atX;
    private final int atY;

    /** The plate this frame drew — kept for the hit test that follows. */
    private Rect plate;
    /** Each row drawn, aligned with {@link #items}, kept the same way. */
    private final List<Rect> rows = new ArrayList<>();
    /** Index lit from the keyboard; negative while the mouse owns the hover. */
    private int focus = -1;

    Popover(String title, List<String> facts, List<Item> items, int atX, int atY) {
        this.title = title;
        // Copies keep rows aligned with items even if the caller's lists change later.
        this.facts = List.copyOf(facts);
        this.items = List.copyOf(items);
        this.atX = atX;
        this.atY = atY;
    }

    /**
     * The popover's rectangle within {@code bounds}: as wide as its widest line allows between
     * {@link #NARROWEST} and {@link #WIDEST} (narrower only when the bounds are), as tall as its
     * body up to the bounds' height, and kept inside the bounds.
     */
    private Rect layout(Font font, Rect bounds) {
        int wide = font.width(title);
        for (String fact : facts) {
            wide = Math.max(wide, font.width(fact));
        }
        for (Item item : items) {
            wide = Math.max(wide, font.width(item.label()));
        }
        // The widest line plus padding, held between 120 and 220. A 150-wide line gives 162; a
        // 90-wide one gives 120.
        int width = Math.max(NARROWEST, Math.min(WIDEST, wide + PAD * 2));
        width = Math.min(width, bounds.width());
        int head = 15 + facts.size() * 10 + 6;
        // Two facts and three items give a head of 41 and a height of 41 + 1 + 45 + 3 = 90.
        int height = head + (items.isEmpty() ? 0 : 1 + items.size() * ROW + 3);
        height = Math.min(height, bounds.height());
        // Open down-right of the anchor; flip to the other side where the bounds have no room.
        int x = atX + width <= bounds.right() ? atX : atX - width;
        int y = atY + height <= bounds.bottom() ? atY : atY - height;
        // After the flip, clamping keeps the plate inside even when neither side had room.
        x = Math.max(bounds.x(), Math.min(x, bounds.right() - width));
        y = Math.max(bounds.y(), Math.min(y, bounds.bottom() - height));
        return new Rect(x, y, width, height);
    }

    /** Draw to fit {@code bounds}. */
    void draw(Gfx graphics, Font font, Rect bounds, int mouseX, int mouseY) {
        // Laid out every frame, so contains and itemAt reflect the last draw. Before any draw they
        // answer false and null.
        plate = layout(font, bounds);
        rows.clear();
        Skin.plate(graphics, plate);
        int inner = plate.width() - PAD * 2;
        int x = plate.x() + PAD;
        int y = plate.y() + PAD;
        Ui.fitted(graphics, font, title, x, y, inner, -856090, false);
        y += 10;
        for (String fact : facts) {
            Ui.fitted(graphics, font, fact, x, y, inner, -5856874, false);
            y += 10;
        }
        if (items.isEmpty()) {
            return;
        }
        y += 5;
        graphics.fill(plate.x() + 1, y, plate.right() - 1, y + 1, -14474464);
        y += 2;
        for (int i = 0; i < items.size(); i++) {
            Rect row = new Rect(plate.x() + 1, y, plate.width() - 2, ROW);
            if (row.bottom() > plate.bottom()) {
                // Rows dropped here are absent from rows, so itemAt can never return their items.
                break; // rows past the plate's clipped height are left out
            }
            rows.add(row);
            // Once the keyboard holds a mark, the mouse no longer lights rows; nothing shown
            // resets focus to -1.
            boolean lit = i == focus || (focus < 0 && row.contains(mouseX, mouseY));
            if (lit) {
                graphics.fill(row.x(), row.y(), row.right(), row.bottom(), 870351914);
                graphics.fill(row.x(), row.y(), row.x() + 2, row.bottom(), -2063318);
            }
            Ui.fitted(graphics, font, items.get(i).label().getString(), x, row.y() + 3 + 1,
                    inner, lit ? -609188 : -856090, false);
            y += ROW;
        }
    }

    /** Whether the drawn popover holds this point. */
    boolean contains(double x, double y) {
        return plate != null && plate.contains(x, y);
    }

    /** The item under the point, or {@code null} when none is. */
    Item itemAt(double x, double y) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(x, y)) {
                // rows is filled in item order and stops early, so each index here is a valid item
                // index.
                return items.get(i);
            }
        }
        return null;
    }

    /** Move the keyboard's mark — {@code delta} of 1 steps down, of -1 steps up, wrapping. */
    void step(int delta) {
        if (items.isEmpty()) {
            return;
        }
        // The first step chooses an end: down takes the first item, up the last. After that it
        // wraps: at 0 with delta -1 over 3 items, floorMod gives 2.
        focus = focus < 0 ? (delta > 0 ? 0 : items.size() - 1)
                : Math.floorMod(focus + delta, items.size());
    }

    /** The item the keyboard is on, or {@code null} when the mark is still the mouse's. */
    Item focused() {
        // This can name an item whose row was clipped out of the last frame.
        return focus >= 0 && focus < items.size() ? items.get(focus) : null;
    }
}
