/*
 * Keeps the latest outpost list parsed from semicolon-separated rows. accept replaces it, forget
 * empties it and current reads it. parse needs at least ten fields per row and skips short or
 * unparsable rows. The result is an immutable list.
 */
package net.lordedex.atmos.record;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lordedex.api.Outpost;

public final class OutpostRows {

    static final int FIELDS = 10;

    /**
     * volatile, so a reader on another thread sees a whole new list once it is assigned.
     */
    private static volatile List<Outpost> current = List.of();

    private OutpostRows() { }

    public static void accept(List<String> rows) {
        current = parse(rows);
    }

    static List<Outpost> parse(List<String> rows) {
        List<Outpost> parsed = new ArrayList<>();
        for (String row : rows) {
            // A limit of -1 keeps trailing empty fields, so a row with an empty name or a trailing
            // empty field still yields ten parts.
            String[] parts = row.split(";", -1);
            // Rows with more than ten parts are accepted and the extras are ignored.
            if (parts.length < FIELDS) {
                continue;
            }
            // NumberFormatException is an IllegalArgumentException, as is a bad UUID, so both land
            // in the catch below.
            try {
                parsed.add(new Outpost(
                        parts[0],
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]),
                        parts[4],
                        UUID.fromString(parts[5]),
                        Outpost.stateOf(Integer.parseInt(parts[6])),
                        Outpost.runwayOf(Integer.parseInt(parts[7])),
                        Long.parseLong(parts[8]),
                        "1".equals(parts[9])));
            } catch (IllegalArgumentException malformed) {
                // a malformed row is skipped
            }
        }
        // Copied to an unmodifiable list, so callers of current() cannot change the shared list.
        return List.copyOf(parsed);
    }

    public static List<Outpost> current() {
        return current;
    }

    public static void forget() {
        current = List.of();
    }
}
