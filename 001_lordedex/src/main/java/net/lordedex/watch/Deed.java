package net.lordedex.watch;

import java.util.UUID;

import net.lordedex.law.OffenceKind;

/**
 * One witnessed thing as a holder reads it back: when, who, where, and whose place.
 *
 * <p>What remains of the synchronous seam's name for it. {@link Act} is the full shape;
 * this survives as the shape a file on disk can be read back into.</p>
 */
public record Deed(long at, UUID who, String whoName, UUID holder, OffenceKind kind, int x, int y, int z, String what, int amount) {

    /** Every field a row carries — what {@link #read} accepts, and what a torn line lacks. */
    private static final int FIELDS = 10;

    /** One row, as the file keeps it. */
    public String row() {
        // Fields are written as they are, joined by ';'. read expects exactly these ten fields in
        // this order.
        return at + ";" + who + ";" + whoName + ";" + holder + ";" + kind.name()
                + ";" + x + ";" + y + ";" + z + ";" + what + ";" + amount;
    }

    /** The row read back, or null when the line is short or unreadable. */
    public static Deed read(String row) {
        String[] parts = row.split(";");
        // A torn line has fewer than ten fields. Fields past the tenth are ignored.
        if (parts.length < FIELDS) return null;
        try {
            return new Deed(
                Long.parseLong(parts[0]),
                UUID.fromString(parts[1]),
                parts[2],
                UUID.fromString(parts[3]),
                OffenceKind.valueOf(parts[4]),
                Integer.parseInt(parts[5]),
                Integer.parseInt(parts[6]),
                Integer.parseInt(parts[7]),
                parts[8],
                Integer.parseInt(parts[9]));
        } catch (IllegalArgumentException unreadable) {
            return null;
        }
    }
}
