package net.lordedex.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lordedex.PolisMod;

/**
 * Messages by key, in the languages shipped under {@code /assets/polis/lang}. A missing language or key renders as
 * the key itself.
 */
public final class Wording {

    public static final List<String> LANGUAGES = List.of("uk_ua", "en_us");

    private static final Gson GSON = new Gson();
    /** language -> key -> pattern, loaded on first use. */
    private static final Map<String, Map<String, String>> BOOKS = new LinkedHashMap<>();

    /**
     * Opens an argument that is itself a message: its key, then its arguments, separated by {@link #NESTED_SEP}.
     */
    public static final char NESTED = '\u0001';

    /** Separates the key and arguments of a nested message. */
    public static final char NESTED_SEP = '\u0002';

    /** How deep nested messages are rendered; deeper ones are shown as plain text. */
    private static final int DEPTH_MAX = 3;

    /** Characters escaped with a backslash. */
    private static final String MARKDOWN = "\\*_~`|>[]()#-@";

    private Wording() {
    }

    /**
     * Renders a message with its arguments put in, escaped for markdown.
     */
    public static String render(String language, String key, List<String> args) {
        return render(language, key, args, true, 0);
    }

    /**
     * Renders a message with its arguments put in unescaped.
     */
    public static String renderRaw(String language, String key, List<String> args) {
        return render(language, key, args, false, 0);
    }

    private static String render(String language, String key, List<String> args, boolean escaped, int depth) {
        String pattern = book(language).get(key);
        if (pattern == null) return key; // a missing key shows as itself
        if (args.isEmpty()) return pattern;

        Object[] filled = new Object[args.size()];
        for (int i = 0; i < filled.length; i++) {
            filled[i] = argument(language, args.get(i), escaped, depth);
        }
        try {
            return String.format(pattern, filled);
        } catch (IllegalFormatException mismatched) {
            // a pattern that does not fit its arguments is shown unfilled
            PolisMod.LOGGER.warn("Polis: {} does not fit its arguments in {}", key, language);
            return pattern;
        }
    }

    /**
     * One argument, ready to put in: a nested message is rendered in the same language; anything else has the
     * markers stripped and is escaped if asked for.
     */
    private static String argument(String language, String raw, boolean escaped, int depth) {
        String piece = raw == null ? "" : raw;
        if (!piece.isEmpty() && piece.charAt(0) == NESTED && depth < DEPTH_MAX) {
            String[] words = piece.substring(1).split(String.valueOf(NESTED_SEP), -1);
            List<String> inner = List.of(words).subList(1, words.length);
            return render(language, words[0], inner, escaped, depth + 1);
        }
        String plain = piece.replace(String.valueOf(NESTED), "").replace(String.valueOf(NESTED_SEP), " ");
        return escaped ? escape(plain) : plain;
    }

    /**
     * Escapes markdown punctuation, and breaks every {@code ://} so no link forms.
     */
    public static String escape(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        StringBuilder safe = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (MARKDOWN.indexOf(ch) >= 0) safe.append('\\');
            safe.append(ch);
        }
        // With the separator broken, the scheme has no link left to open with.
        return safe.toString().replace("://", ":\u200b//");
    }

    private static synchronized Map<String, String> book(String language) {
        Map<String, String> known = BOOKS.get(language);
        if (known != null) return known;

        Map<String, String> loaded = new HashMap<>();
        String path = "/assets/polis/lang/" + language + ".json";
        try (InputStream source = Wording.class.getResourceAsStream(path)) {
            if (source == null) {
                PolisMod.LOGGER.warn("Polis: no language file at {}", path);
            } else {
                JsonObject file = GSON.fromJson(new InputStreamReader(source, StandardCharsets.UTF_8), JsonObject.class);
                for (String key : file.keySet()) {
                    loaded.put(key, file.get(key).getAsString());
                }
            }
        } catch (Throwable unreadable) {
            // an unreadable file leaves the book empty, so keys show as themselves
            PolisMod.LOGGER.warn("Polis: could not read {}", path, unreadable);
        }
        BOOKS.put(language, loaded);
        return loaded;
    }
}
