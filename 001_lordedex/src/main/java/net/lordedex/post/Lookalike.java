package net.lordedex.post;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

/**
 * Decides whether two names read the same to a person, by folding lookalike letters onto Latin.
 */
public final class Lookalike {

    /**
     * The lookalike map, keys and values in lower case, Cyrillic and Greek letters and a few other
     * lookalikes, everything folds onto Latin.
     */
    private static final Map<Character, Character> LATIN = Map.ofEntries(
            // Cyrillic
            Map.entry('\u0430', 'a'), Map.entry('\u0435', 'e'), Map.entry('\u043e', 'o'),
            Map.entry('\u0440', 'p'), Map.entry('\u0441', 'c'), Map.entry('\u0443', 'y'),
            Map.entry('\u0445', 'x'), Map.entry('\u0456', 'i'), Map.entry('\u0458', 'j'),
            Map.entry('\u0455', 's'), Map.entry('\u0501', 'd'), Map.entry('\u04cf', 'l'),
            Map.entry('\u043a', 'k'), Map.entry('\u0432', 'b'), Map.entry('\u043d', 'h'),
            Map.entry('\u043c', 'm'), Map.entry('\u0442', 't'), Map.entry('\u0457', 'i'),
            // Greek
            Map.entry('\u03bf', 'o'), Map.entry('\u03b1', 'a'), Map.entry('\u03b5', 'e'),
            Map.entry('\u03b9', 'i'), Map.entry('\u03ba', 'k'), Map.entry('\u03bd', 'v'),
            Map.entry('\u03c1', 'p'), Map.entry('\u03c4', 't'), Map.entry('\u03c5', 'u'),
            Map.entry('\u03c7', 'x'),
            // script g and digits
            Map.entry('\u0261', 'g'), Map.entry('0', 'o'), Map.entry('1', 'l'));

    private Lookalike() {
    }

    /**
     * Folds a name into its lookalike skeleton, which is the same when two names read alike.
     *
     * @param name the name, a null one being the empty fold
     * @return the folded name
     */
    public static String fold(String name) {
        if (name == null) return "";
        // NFKC folds compatibility forms onto plain letters before lookup. Lower-casing must come
        // first because the map keys are lower case. Locale.ROOT keeps the result the same on
        // every server locale.
        String plain = Normalizer.normalize(name, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        StringBuilder folded = new StringBuilder(plain.length());
        for (int at = 0; at < plain.length(); at++) {
            char here = plain.charAt(at);
            // invisible format characters such as zero-width joiners are dropped
            if (Character.getType(here) == Character.FORMAT) continue;
            // Characters are mapped one at a time. Anything not in the map passes through
            // unchanged, so b0b and BOB both give bob.
            folded.append(LATIN.getOrDefault(here, here));
        }
        // Trimming after folding means surrounding spaces never tell two names apart. Inner spaces
        // still count.
        return folded.toString().trim();
    }

    /**
     * Whether two names have the same lookalike skeleton.
     *
     * @param one first name
     * @param other the second name
     * @return yes means they read alike
     */
    public static boolean same(String one, String other) {
        return fold(one).equals(fold(other));
    }
}
