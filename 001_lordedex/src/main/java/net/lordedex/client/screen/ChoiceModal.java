/*
 * Shows a modal of options as buttons, each with its note drawn beneath, in a window of rows that
 * scrolls when the list is longer than the window. layout picks how many rows fit on screen;
 * compose rebuilds the buttons for the rows starting at scroll and records each note's rectangle;
 * drawBody paints the notes and a range counter from those rectangles. scroll moves the window one
 * row and asks the host to rebuild, so the widgets and the recorded rectangles always come from
 * the same offset.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Pick one of a list of options, each shown with its note beneath it.
 *
 * The list scrolls rather than stretching, so a long list keeps the panel
 * at most {@code MAX_ROWS} rows tall.
 */
public final class ChoiceModal extends Modal {

    /**
     * Each row is an 18-pixel button, a 3-pixel gap, a 9-pixel note and another 3-pixel gap, 33 in
     * all.
     */
    private static final int ROW_H = 33;
    private static final int MAX_ROWS = 7;

    /** An option: its label, the value handed back when picked, and a note explaining it. */
    public record Option(String label, String value, String note) {}

    private final String titleKey;
    private final List<Option> options;
    private final Consumer<String> onPick;

    private final List<Rect> noteRows = new ArrayList<>();
    private int scroll;
    private int rowsShown = MAX_ROWS;
    private Rect counterRow;

    public ChoiceModal(String titleKey, List<Option> options, Consumer<String> onPick) {
        this.titleKey = titleKey;
        this.options = options;
        this.onPick = onPick;
    }

    @Override public String titleKey() { return titleKey; }

    @Override protected int preferredWidth() { return 260; }

    @Override protected boolean scrollsItself() { return true; }

    @Override
    protected int contentHeight() {
        // The extra 13 pixels hold the range counter, which is only added when the list scrolls.
        return visibleRows() * ROW_H + (scrolls() ? 13 : 0);
    }

    @Override
    public void layout(int screenWidth, int screenHeight) {
        // The list may not take the panel past the screen. Showing fewer rows
        // keeps the footer on screen and reachable.
        int room = screenHeight - 16 - 28 - 28 - 10 - 13;
        rowsShown = Mth.clamp(room / ROW_H, 1, Math.min(options.size(), MAX_ROWS));
        super.layout(screenWidth, screenHeight);
    }

    private int visibleRows() { return rowsShown; }
    private boolean scrolls() { return options.size() > visibleRows(); }
    private int maxScroll() { return Math.max(0, options.size() - visibleRows()); }

    @Override protected String[] footerKeys() { return new String[]{"polis.ui.cancel"}; }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        noteRows.clear();
        // A resize can show more rows and shrink maxScroll. With 10 options, scroll 5 and 7 rows
        // now shown, scroll falls back to 3.
        scroll = Mth.clamp(scroll, 0, maxScroll());

        Ui.Column c = new Ui.Column(body());
        int last = Math.min(options.size(), scroll + visibleRows());
        for (int i = scroll; i < last; i++) {
            Option option = options.get(i);
            add.accept(new PolisButton(c.row(18, 3), Component.literal(option.label()),
                    PolisButton.Style.SECONDARY, () -> answer(() -> onPick.accept(option.value()))));
            noteRows.add(c.row(9, 3));
        }
        counterRow = scrolls() ? c.row(13) : null;

        add.accept(new PolisButton(footerCells(font)[0], Component.translatable("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));
    }

    @Override
    public void scroll(double amount) {
        if (!scrolls()) return;
        // Each wheel event moves exactly one row, whatever its size, and a positive amount moves
        // toward the top.
        int moved = Mth.clamp(scroll - (int) Math.signum(amount), 0, maxScroll());
        if (moved != scroll) {
            scroll = moved;
            host.rebuild();
        }
    }

    @Override
    protected void drawBody(Gfx g, Font font, int mouseX, int mouseY) {
        for (int i = 0; i < noteRows.size(); i++) {
            // Note i belongs to option scroll + i. This holds only because every scroll change is
            // followed by a rebuild.
            Option option = options.get(scroll + i);
            if (option.note() != null && !option.note().isEmpty()) {
                Ui.text(g, font, noteRows.get(i), option.note(), 0xFF8F8A7F);
            }
        }
        if (counterRow != null) {
            // At scroll 2 with 7 rows of 12 options, the arguments are 3, 9 and 12.
            Ui.text(g, font, counterRow,
                    I18n.get("polis.ui.choice_range", scroll + 1, scroll + noteRows.size(), options.size()),
                    0xFF8F8A7F);
        }
    }
}
