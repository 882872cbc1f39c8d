package net.lordedex.client.screen;

import net.minecraft.client.resources.language.I18n;

/**
 * Pluralization for lang strings.
 *
 * <p>A base key keeps the form that reads naturally beside any number, and a
 * suffixed form ({@code .one}, {@code .few}, {@code .many}) may carry a plural
 * category; a missing suffixed key falls back to the base.</p>
 *
 * <p>The category is decided by {@code polis.plural.rule} (a lang value):
 * {@code uk} reads Ukrainian cardinals (1 / 2-4 / many, 0 among the many);
 * anything else reads "one" for a count of exactly 1 and "many" otherwise.</p>
 */
public final class Plural {
    private Plural() {}

    /** The lang key naming the plural rule; "uk" selects the Ukrainian rule. */
    private static final String RULE = "polis.plural.rule";

    /**
     * The count's key: the base with {@code .one}/{@code .few}/{@code .many}
     * appended when that key exists, else the base itself.
     */
    public static String key(String base, Object count) {
        String form = base + "." + category(numberOf(count));
        return I18n.exists(form) ? form : base;
    }

    /** Translate the count's key with the count as its only argument. */
    public static String get(String base, Object count) {
        // The count is passed on as given, not as the number parsed from it.
        return I18n.get(key(base, count), count);
    }

    /** Translate the count's key with the given arguments. */
    public static String get(String base, Object count, Object... args) {
        // Here count only picks the form; it reaches the string only if it is also in args.
        return I18n.get(key(base, count), args);
    }

    /**
     * Plural category for the pack's language: under the "uk" rule 1 is "one",
     * 2-4 (except 12-14) is "few", else "many". Any other rule reads exactly 1
     * as "one" and all else as "many".
     */
    private static String category(long n) {
        // Negative counts take their magnitude's category: -1 reads "one". Long.MIN_VALUE stays
        // negative and reads "many".
        n = Math.abs(n);
        // The rule is looked up on every call, so it follows whichever language is loaded.
        if ("uk".equals(I18n.get(RULE))) {
            long mod10 = n % 10, mod100 = n % 100;
            // Examples: 1, 21 and 101 are "one"; 2 and 23 are "few"; 0, 5, 11 and 12-14 are
            // "many".
            if (mod10 == 1 && mod100 != 11) return "one";
            if (mod10 >= 2 && mod10 <= 4 && !(mod100 >= 12 && mod100 <= 14)) return "few";
            return "many";
        }
        return n == 1 ? "one" : "many";
    }

    private static long numberOf(Object count) {
        if (count instanceof Number n) return n.longValue();
        try {
            // Text is trimmed first, so "3 " reads 3; "3.5" or a word fails and reads 0.
            return Long.parseLong(String.valueOf(count).trim());
        } catch (NumberFormatException ignored) {
            return 0; // category() then reads "many"
        }
    }
}
