package net.lordedex.client.screen;

import java.util.UUID;

import net.lordedex.client.Faces;

/**
 * The standard avatar: a player's face in a bordered frame, optionally with
 * an online dot, and a neutral well when the holder is unknown.
 */
public final class Avatar {
    private Avatar() {}

    /** Full square size including the one-pixel border. */
    public static int outer(int size) {
        // One pixel of border on each side: a 16-pixel face gives an 18-pixel box.
        return size + 2;
    }

    /** Draws the framed face at the given size. */
    public static void draw(Gfx graphics, UUID id, String name,
                            int x, int y, int size, boolean online) {
        // With no id, the empty well is drawn instead of a face.
        if (id == null) {
            empty(graphics, x, y, size);
            return;
        }
        Rect box = new Rect(x, y, outer(size), outer(size));
        Skin.frame(graphics, box, -16448251);
        Faces.draw(graphics, id, name, x + 1, y + 1, size);
        if (online) {
            dot(graphics, box, size);
        }
    }

    /** The neutral avatar well: the box without a face in it. */
    public static void empty(Gfx graphics, int x, int y, int size) {
        Skin.well(graphics, new Rect(x, y, outer(size), outer(size)));
    }

    private static void dot(Gfx graphics, Rect box, int size) {
        // At least 3 pixels, growing with the face: a 32-pixel face gives a 4-pixel dot.
        int dot = Math.max(3, size / 8);
        int left = box.right() - dot - 1;
        int top = box.bottom() - dot - 1;
        // A one-pixel border-coloured ring sets the dot off from the face.
        graphics.fill(left - 1, top - 1, box.right(), box.bottom(), -16448251);
        graphics.fill(left, top, left + dot, top + dot, -10562642);
    }
}
