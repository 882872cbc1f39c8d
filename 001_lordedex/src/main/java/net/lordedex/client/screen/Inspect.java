package net.lordedex.client.screen;

import java.util.HashSet;
import java.util.Set;

import net.lordedex.PolisMod;
import net.lordedex.client.Settings;

/**
 * A developer aid for layout bugs, active only while {@link Settings#inspect()}
 * is on: it logs every text that is clipped or dropped, once, and draws a
 * faint outline where a row was clipped. Off and silent otherwise.
 */
final class Inspect {

    /** Things already said once - a measure labels the cut each frame, so log
     *  the text once rather than every frame. Cleared by {@link #reset()}. */
    private static final Set<String> SAID = new HashSet<>();

    /** Where the outline goes when a label does not fit. */
    private static final int CUT = 0xCCFF3030;

    private Inspect() {
    }

    /** A measure did not have the room here; say so. */
    static void clipped(String text, int room, int needed) {
        if (!Settings.inspect()) {
            return;
        }
        // The key includes the width, so the same text cut at a different width is logged again.
        // Set.add returns false for a key already seen, which silences repeats.
        if (SAID.add("cut|" + room + "|" + text)) {
            PolisMod.LOGGER.info("[polis-inspect] cut to {}px, needs {}px: \"{}\"",
                    new Object[]{Integer.valueOf(room), Integer.valueOf(needed), text});
        }
    }

    /** A measure did not have the room here; say so, and outline it. */
    static void cut(Gfx g, Rect at, String text, int room, int needed) {
        if (!Settings.inspect()) {
            return;
        }
        clipped(text, room, needed);
        // The outline is drawn on every frame, even after the log line has stopped repeating.
        g.outline(at.x(), at.y(), at.width(), at.height(), CUT);
    }

    /** A measure ran out of room entirely - the line is gone, not cropped. */
    static void dropped(String text) {
        if (!Settings.inspect()) {
            return;
        }
        // This uses its own "drop|" prefix, so a text that was both cut and dropped logs both
        // lines.
        if (SAID.add("drop|" + text)) {
            PolisMod.LOGGER.info("[polis-inspect] dropped, no room left: \"{}\"", text);
        }
    }

    /** Forgets what was said, so the next clips are reported fresh. */
    static void reset() {
        SAID.clear();
    }
}
