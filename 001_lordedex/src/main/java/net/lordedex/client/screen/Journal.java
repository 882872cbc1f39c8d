package net.lordedex.client.screen;

import net.minecraft.client.resources.language.I18n;

/**
 * Story lines, as the journal shows them. A line is a translation key with its
 * arguments, so the journal looks each key up now, in the reader's language -
 * and {@link #kindOf classifies} it, because a wall of white text reads as a
 * wall of equal importance.
 */
final class Journal {
    /**
     * The colours are ARGB with full alpha. MOVED and CLOSED share a colour and differ only in
     * meaning.
     */
    enum Kind {
        SETUP(0xFF7B786F),
        TERM(0xFF7CC7EF),
        SIGNED(0xFFF6B45C),
        MOVED(0xFF5ED3AE),
        CLOSED(0xFF5ED3AE),
        BROKEN(0xFFD4644F);

        private final int colour;
        Kind(int colour) {
            this.colour = colour;
        }
        /** The colour a line of this kind is drawn in. */
        int colour() {
            return colour;
        }
    }

    /** Stored moment first (0 = a line without a stored moment). */
    record Event(long at, String text, Kind kind) {}

    private Journal() {
    }

    static Event read(String line) {
        // The pipe is escaped because split takes a regex. Trailing empty fields are dropped.
        String[] parts = line.split("\\|");
        // "at|key|args..." is the timed form; otherwise the key comes first.
        long at = 0;
        int keyAt = 0;
        // A timed line needs a digits-only first field and at least one more field. "12|polis.x"
        // gives at=12 with key polis.x; a lone digit run stays untimed. An empty first field also
        // passes allMatch, then fails to parse, so keyAt stays 0.
        if (parts.length > 1 && parts[0].chars().allMatch(Character::isDigit)) {
            try {
                at = Long.parseLong(parts[0]);
                keyAt = 1;
            } catch (NumberFormatException overflow) {
                // a digit run too long to be a moment - a line, not a time
                at = 0;
            }
        }
        String key = parts.length > keyAt ? parts[keyAt] : line;
        if (!key.startsWith("polis.")) {
            // not a key: the line is shown as written
            return new Event(at, line, Kind.SETUP);
        }
        // Every field after the key is passed as a String format argument, in order.
        Object[] args = new Object[Math.max(0, parts.length - keyAt - 1)];
        System.arraycopy(parts, keyAt + 1, args, 0, args.length);
        return new Event(at, I18n.get(key, args), kindOf(key));
    }

    /** By meaning, not by wording: the last segment of the key decides. */
    private static Kind kindOf(String key) {
        // Keys here start with "polis.", so a dot is always present and step is the text after the
        // last dot.
        String step = key.substring(key.lastIndexOf('.') + 1);
        if (step.startsWith("term_")) {
            return Kind.TERM;
        }
        return switch (step) {
            case "signed", "signed_for", "binding" -> Kind.SIGNED;
            case "paid", "delivered", "settled_by", "debt_collected" -> Kind.MOVED;
            case "fulfilled", "settled_by_silence", "voided_active" -> Kind.CLOSED;
            case "breached", "withdrawn", "draft_lapsed", "signature_lapsed" -> Kind.BROKEN;
            default -> Kind.SETUP;
        };
    }
}
