package net.lordedex.server;

import net.lordedex.post.Lookalike;

/**
 * Cleaning of names for the record.
 *
 * <p>Cleaning strips section-sign colour codes and a bare section sign too,
 * turns {@code ;} and {@code |} into commas, control characters into spaces,
 * and drops format characters.
 */
public final class Naming {
    private Naming() {
    }

    /** A name exactly as the record stores it: plain, trimmed, no colour codes. */
    public static String clean(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(raw.length());
        for (int at = 0; at < raw.length(); at++) {
            char here = raw.charAt(at);
            // The section sign is always dropped. A valid code after it is skipped too, but any
            // other character is kept: "§cBob" gives "Bob", while "§zBob" gives "zBob".
            if (here == '\u00a7') {
                if (at + 1 < raw.length() && isCode(raw.charAt(at + 1))) {
                    at++;
                }
            } else if (here == ';' || here == '|') {
                // A cleaned name therefore never contains ';' or '|'.
                text.append(',');
            } else if (Character.isISOControl(here)) {
                text.append(' ');
            } else if (Character.getType(here) != Character.FORMAT) {
                text.append(here);
            }
        }
        // Trimming comes last, so spaces left by control characters at either end are removed.
        return text.toString().trim();
    }

    /** The cleaned name with lookalike characters folded together. */
    public static String fold(String name) {
        return Lookalike.fold(clean(name));
    }

    /** True when two names fold to the same text. */
    public static boolean same(String one, String other) {
        return fold(one).equals(fold(other));
    }

    /** Whether the character after a section sign is a formatting code, in either case. */
    private static boolean isCode(char after) {
        char lower = Character.toLowerCase(after);
        // The accepted codes are 0-9, a-f, k-o and r, in either case.
        return (lower >= '0' && lower <= '9') || (lower >= 'a' && lower <= 'f')
                || (lower >= 'k' && lower <= 'o') || lower == 'r';
    }

    /**
     * As {@link #clean}, but cut to {@code max} characters and trimmed again.
     * Cutting never splits a surrogate pair.
     */
    public static String clean(String raw, int max) {
        // This trims again because the cut can leave a space at the end.
        return cut(clean(raw), max).trim();
    }

    /**
     * Cut to {@code max} characters, keeping a surrogate pair whole.
     */
    public static String cut(String text, int max) {
        // A max of zero or less gives an empty string.
        if (max <= 0) {
            return "";
        }
        if (text.length() <= max) {
            return text;
        }
        // A high surrogate at max - 1 would be cut from its pair, so the cut stops one character
        // short. For example, "ab😀c" cut to 3 gives "ab", which is 2 characters.
        return text.substring(0, Character.isHighSurrogate(text.charAt(max - 1)) ? max - 1 : max);
    }
}
