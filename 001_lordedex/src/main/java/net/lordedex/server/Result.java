package net.lordedex.server;

import java.util.Arrays;
import java.util.List;

/**
 * Outcome of an action: success or not, whether anything changed, and a translation key plus its arguments.
 */
public record Result(boolean ok, boolean changed, String key, List<String> args) {
    public static Result ok(String key, Object... args) {
        return new Result(true, true, key, stringify(args));
    }

    /**
     * Success that changed nothing, so changed is false.
     */
    public static Result same(String key, Object... args) {
        return new Result(true, false, key, stringify(args));
    }

    public static Result fail(String key, Object... args) {
        return new Result(false, false, key, stringify(args));
    }

    /**
     * String.valueOf turns a null argument into the text "null" before the cap.
     */
    private static List<String> stringify(Object... args) {
        return Arrays.stream(args).map(Result::bounded).toList();
    }

    // Caps each argument at 256 characters.
    private static String bounded(Object value) {
        return Naming.cut(String.valueOf(value), 256);
    }
}
