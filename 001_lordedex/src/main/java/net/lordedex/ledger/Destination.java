package net.lordedex.ledger;

import net.lordedex.api.Outpost;

/**
 * Where a contract hands what it owes: a plain name, or a name pointed
 * at a block in a dimension.
 */
public record Destination(String name, String dimension, int x, int y, int z,
                          boolean pointed) {

    /** The longest name a destination takes. */
    public static final int NAME_LIMIT = 32;

    private static final String SEP = "|";
    private static final int FIELDS = 5;

    /** A destination pointed at the outpost when it is open, else just the name. */
    public static Destination of(Outpost outpost, String name) {
        // outpost must not be null.
        return outpost.open()
                ? new Destination(name, outpost.dimension(),
                outpost.x(), outpost.y(), outpost.z(), true)
                : named(name);
    }

    /** A plain named destination. */
    public static Destination named(String name) {
        return new Destination(name == null ? "" : name, "", 0, 0, 0, false);
    }

    /**
     * The stored line. A plain name stays a plain name; a pointed one
     * is name, dimension and coordinates joined by {@code |}.
     */
    public String write() {
        if (!pointed) {
            // A plain name goes out bare. To read back as it was, it must not contain |. With one
            // it reads as pointed, or as null.
            return name;
        }
        return name + SEP + dimension + SEP + x + SEP + y + SEP + z;
    }

    /**
     * Decodes a stored line. A blank or malformed line is {@code null}.
     */
    public static Destination read(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        if (!text.contains(SEP)) {
            return named(text);
        }
        // A limit of -1 keeps trailing empty fields, so the count check sees them. For example,
        // "a|b|1|2|" splits into 5 and then fails to parse.
        String[] parts = text.split("\\|", -1);
        // A pointed destination needs a dimension.
        if (parts.length != FIELDS || parts[1].isBlank()) {
            return null;
        }
        try {
            return new Destination(parts[0], parts[1],
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                    Integer.parseInt(parts[4]), true);
        } catch (NumberFormatException mangled) {
            return null;
        }
    }

    /** Whether this points at the outpost's block. */
    public boolean at(Outpost outpost) {
        // NAME_LIMIT is not enforced anywhere in this record.
        return pointed && outpost != null
                && dimension.equals(outpost.dimension())
                && x == outpost.x() && y == outpost.y() && z == outpost.z();
    }
}
