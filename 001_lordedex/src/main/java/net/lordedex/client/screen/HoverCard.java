/*
 * Builds a popup card by chained calls: a static factory takes the heading, and row, face, badge
 * and text each store their part and return the same card. Drawing is deferred: offer hands the
 * card to the graphics object for the next frame, where draw measures everything against a width
 * limit chosen from the window's layout. draw then shrinks the card to its widest line, clamps it
 * into the window, and paints the frame, face, heading, badge, rows and paragraph from top to
 * bottom. A null heading, badge or paragraph becomes an empty string, and an empty badge is not
 * drawn.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/**
 * A popup card: an optional face, a heading that wraps to at most two lines, an optional badge,
 * label-value rows, and a short paragraph. Sized to its contents and clamped into the window
 */
final class HoverCard {

    /**
     * Never null, because the constructor replaces null with an empty string, so wrapping and
     * measuring need no null check.
     */
    private final String heading;
    /**
     * Drawn in the order added, one 10-pixel line each.
     */
    private final List<Row> rows = new ArrayList<>();
    private String body = "";
    /**
     * When null, no avatar is drawn and the heading starts at the left padding instead of beside
     * the face.
     */
    private UUID face;
    private String faceName;
    private String badge = "";
    private int badgeColour = 0xFFA6A196;

    private record Row(String label, String value, int colour) {
    }

    /**
     * Width limits of the card, and the most lines the paragraph may take
     */
    private static final int MAX_WIDTH = 220;
    /**
     * Compact layouts allow a wider card; draw also caps either limit at the window width less a
     * margin, but never below 80.
     */
    private static final int MAX_WIDTH_COMPACT = 260;
    private static final int BODY_LINES = 6;
    static final int FACE = 24;

    private HoverCard(String heading) {
        this.heading = heading == null ? "" : heading;
    }

    static HoverCard of(String heading) {
        return new HoverCard(heading);
    }

    HoverCard row(String label, String value, int colour) {
        rows.add(new Row(label, value, colour));
        return this;
    }

    HoverCard face(UUID player, String name) {
        this.face = player;
        this.faceName = name;
        return this;
    }

    HoverCard badge(String word, int colour) {
        this.badge = word == null ? "" : word;
        this.badgeColour = colour;
        return this;
    }

    /**
     * A short paragraph shown under the rows
     */
    HoverCard text(String paragraph) {
        this.body = paragraph == null ? "" : paragraph;
        return this;
    }

    /**
     * Hands this card to {@code graphics} to be drawn at the given point in the next frame
     */
    void offer(Gfx graphics, int mouseX, int mouseY) {
        graphics.setCardForNextFrame(this, mouseX, mouseY);
    }

    void draw(Gfx graphics, Font font, int mouseX, int mouseY) {
        int screenWidth = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledWidth();
        int screenHeight = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight();
        // Example: a compact window 200 wide gives min(260, max(80, 184)) = 184, while a window 60
        // wide still gives 80.
        int maxWidth = Layout.of(screenWidth) == Layout.COMPACT
                ? Math.min(MAX_WIDTH_COMPACT, Math.max(80, screenWidth - 16))
                : Math.min(MAX_WIDTH, Math.max(80, screenWidth - 24));
        int innerWidth = maxWidth - 6 - 6;
        // Horizontal room kept for the face: the avatar's outer size plus a 6-pixel gap, or
        // nothing without a face.
        int head = face == null ? 0 : net.lordedex.client.screen.Avatar.outer(FACE) + 6;
        boolean badged = !badge.isEmpty();

        List<String> headLines = Ui.wrap(font, heading, innerWidth - head, 2);
        List<String> bodyLines = Ui.wrap(font, body, innerWidth, BODY_LINES);
        int textWidth = 0;
        for (String line : headLines) {
            textWidth = Math.max(textWidth, head + font.width(line));
        }
        if (badged) {
            textWidth = Math.max(textWidth, head + Ui.badgeWidth(font, badge));
        }
        for (String line : bodyLines) {
            textWidth = Math.max(textWidth, font.width(line));
        }
        for (Row row : rows) {
            // A row counts at most innerWidth, because a long row is clipped when drawn rather
            // than widening the card.
            textWidth = Math.max(textWidth, Math.min(innerWidth,
                    font.width(row.label) + 10 + font.width(row.value)));
        }
        // Widest measured content plus 6 pixels of padding on each side, never wider than
        // maxWidth.
        int width = Math.min(maxWidth, textWidth + 6 + 6);
        // Each heading line takes 10 pixels, and a badge adds 12 below them.
        int headHeight = headLines.size() * 10 + (badged ? 12 : 0);
        int contentHeight = face == null ? headHeight : Math.max(net.lordedex.client.screen.Avatar.outer(FACE), headHeight);
        // The 7 pixels cover the top and bottom padding; rows and paragraph each add a 3-pixel gap
        // before their lines only when present.
        int height = 7 + contentHeight
                + (rows.isEmpty() ? 0 : 3 + rows.size() * 10)
                + (bodyLines.isEmpty() ? 0 : 3 + bodyLines.size() * 10);
        // The card sits 10 pixels below and right of the pointer and is pulled back to keep 4
        // pixels from the right and bottom edges; when the card is larger than the window, the
        // left and top margin of 4 wins.
        int x = Math.max(4, Math.min(mouseX + 10, screenWidth - width - 4));
        int y = Math.max(4, Math.min(mouseY + 10, screenHeight - height - 4));
        Rect r = new Rect(x, y, width, height);

        Skin.shadow(graphics, r);
        graphics.gradient(r.x(), r.y(), r.right(), r.bottom(), 0xFF1F1F1D, 0xFF0C0C0B);
        Skin.frame(graphics, r, 0xFF050505);
        Skin.frame(graphics, r.inset(1), 0xFF5E5C54);
        // an accent stripe down the popup's left edge
        graphics.fill(r.x() + 1, r.y() + 1, r.x() + 2, r.bottom() - 1, 0xFFF6B45C);

        int innerLeft = r.x() + 6;
        int contentWidth = r.width() - 6 - 6;
        int y0 = r.y() + 3 + 1;
        int headTop = y0;
        if (face != null) {
            net.lordedex.client.screen.Avatar.draw(graphics, face, faceName, innerLeft, headTop, FACE, false);
        }
        int headX = innerLeft + head;
        // the heading and badge are centred vertically beside the face
        int headY = headTop + Math.max(0, (contentHeight - headHeight) / 2);
        for (String line : headLines) {
            graphics.text(font, line, headX, headY, 0xFFF2EFE6);
            headY += 10;
        }
        if (badged) {
            // The badge may run from the heading's left edge to the right padding.
            Skin.pill(graphics, font, headX, headY + 2, badge, badgeColour, r.right() - 6 - headX);
        }

        // Rows begin under the taller of the face and the heading block, as contentHeight already
        // holds.
        y = headTop + contentHeight;
        if (!rows.isEmpty()) {
            y += 3;
            for (Row row : rows) {
                // the value keeps the right edge; the label is clipped into the space that remains
                String value = Ui.clip(font, row.value, contentWidth);
                int valueWidth = font.width(value);
                graphics.text(font, value, r.right() - 6 - valueWidth, y, row.colour);
                // Keeps a 6-pixel gap before the value; never negative, so a value that fills the
                // row leaves no room for the label.
                int available = Math.max(0, contentWidth - valueWidth - 6);
                graphics.text(font, Ui.clip(font, row.label, available),
                        innerLeft, y, 0xFF8F8A7F);
                y += 10;
            }
        }
        if (!bodyLines.isEmpty()) {
            y += 3;
            for (String line : bodyLines) {
                graphics.text(font, line, innerLeft, y, 0xFFA6A196);
                y += 10;
            }
        }
    }
}
