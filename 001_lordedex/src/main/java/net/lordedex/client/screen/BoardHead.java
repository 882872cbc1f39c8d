package net.lordedex.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * The header band of a board: a notice on the left and an optional button
 * on the right. The notice wraps to two lines rather than being clipped.
 */
record BoardHead(Rect words, Rect button) {
    /** The band's height; boards budget a row for it. */
    static final int HEIGHT = 18;

    /** Lays the band; without a button the words get the whole line. */
    static BoardHead lay(Font font, Rect rest, String buttonLabel) {
        Rect head = rest.top(HEIGHT);
        if (buttonLabel == null) {
            return new BoardHead(head, null);
        }
        // The button takes its label's width, capped at the larger of 40 or half the band: 60 on a
        // 120-wide band.
        int width = Math.min(Ui.buttonWidth(font, buttonLabel), Math.max(40, head.width() / 2));
        Rect button = new Rect(head.right() - width, head.y(), width, HEIGHT);
        // The words stop 6 pixels before the button, and their width never goes below 0.
        return new BoardHead(new Rect(head.x(), head.y(), Math.max(0, button.x() - 6 - head.x()), HEIGHT), button);
    }

    /** The band budgeted into a row: the rest of the list under it. */
    static Rect below(Rect rest) {
        // 3 pixels of gap under the band.
        return rest.belowTop(HEIGHT + 3);
    }

    /** Writes the notice, wrapped to at most two lines. */
    void say(Gfx graphics, Font font, String text, int colour) {
        // A 3-pixel inset on the left, taken from the room as well.
        int room = Math.max(0, words.width() - 3);
        List<String> lines = Ui.wrap(font, text, room, 2);
        // A single line sits 4 pixels down; two lines start at the top, 9 pixels apart, to fit the
        // 18-pixel band.
        if (lines.size() <= 1) {
            Ui.fitted(graphics, font, text, words.x() + 3, words.y() + 4, room, colour);
            return;
        }
        for (int index = 0; index < lines.size(); index++) {
            Ui.fitted(graphics, font, lines.get(index), words.x() + 3, words.y() + index * 9, room, colour);
        }
    }
}
