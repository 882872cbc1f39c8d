package net.lordedex.client.screen;

import net.minecraft.client.gui.Font;

/**
 * The pill that carries a price at the right end of a line.
 */
final class PricePlate {

    /** A plate's height. */
    static final int HEIGHT = 14;

    private PricePlate() {
    }

    /**
     * Where a price pill sits inside {@code line} — right-aligned, vertically centred, and capped
     * to a share of the line's width.
     */
    static Rect place(Font font, Rect line, String label) {
        // The width is capped at the larger of 40 and a third of the line. A 300-wide line caps it
        // at 100; a 90-wide line at 40.
        int width = Math.min(Ui.buttonWidth(font, label), Math.max(40, line.width() / 3));
        // The pill sits 6 pixels in from the line's right end. A 20-tall line puts it 3 pixels
        // down.
        return new Rect(line.right() - width - 6, line.y() + (line.height() - HEIGHT) / 2,
                width, HEIGHT);
    }

    /**
     * Paint a price pill in {@code tone}: tinted fill and edge. A {@code live} pill brightens
     * with {@code hover}; a pill that is not live is drawn muted with greyed text.
     */
    static void draw(Gfx graphics, Font font, Rect plate, String label, int tone,
                     boolean live, boolean hover) {
        // Fill, inner and edge alphas rise from muted to resting to hovered.
        Skin.plate(graphics, plate,
                Ui.withAlpha(tone, live ? (hover ? 0x4c : 0x2a) : 0x14),
                Ui.withAlpha(tone, live ? (hover ? 0x30 : 0x18) : 0x0c),
                Ui.withAlpha(tone, live ? (hover ? 0xaa : 0x66) : 0x33));
        // Leave three pixels of room on each side of the label.
        int room = Math.max(0, plate.width() - 6);
        // Clamping to the room makes an overlong label start 3 pixels in and be fitted, rather
        // than centred past the edge.
        int width = Math.min(font.width(label), room);
        Ui.fitted(graphics, font, label,
                plate.x() + (plate.width() - width) / 2, plate.y() + 3, room,
                !live ? -7370113 : hover ? -856090 : tone);
    }
}
