package net.lordedex.watch;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lordedex.law.OffenceKind;

/**
 * Rows of text read back into typed records: one shape to write and one to read, instead of a row
 * re-split at every use.
 */
public final class LogRows {

    private LogRows() {}

    /** One of a stay's leading offences: {@code sign,kind,what,count}. */
    public record Top(int sign, OffenceKind kind, String what, int count) {}

    /** A stay: an actor's time at one place, with what was done there. */
    public record Stay(String id, String actorKey, String actorName, String actorKind, String actorType,
                       String behalfName, String relation, UUID holder, String holderName, String dimension,
                       long from, long to, int deeds, int chunks, int anchorX, int anchorZ, long visit, int points,
                       OffenceKind.Severity severity, int restoredPermille, List<Top> top) {

        /** The player behind the stay, or null when the actor is not a player. */
        public UUID person() {
            if (!"PLAYER".equals(actorKind)) {
                return null;
            }
            // A player key that is not a UUID gives null.
            return LogRows.uuid(actorKey);
        }

        public boolean restored() {
            // Any restored share counts here; whollyRestored needs the full 1000 per mille.
            return restoredPermille > 0;
        }

        public boolean whollyRestored() {
            return restoredPermille >= 1000;
        }
    }

    public static Stay stay(String row) {
        // The limit -1 keeps trailing empty fields, so a row ending in empty fields still has its
        // full count. A null row reads as no fields.
        String[] f = row == null ? new String[0] : row.split(";", -1);
        // Twenty fields are required; the twenty-first, the leading offences, may be absent.
        if (f.length < 20) {
            return null;
        }
        try {
            // NumberFormatException is an IllegalArgumentException, so a bad number or an unknown
            // enum name both make the row null. A bad holder becomes null instead.
            OffenceKind.Severity severity = OffenceKind.Severity.valueOf(f[18]);
            return new Stay(f[0], f[1], f[2], f[3], f[4], f[5], f[6], uuid(f[7]), f[8], f[9],
                    Long.parseLong(f[10]), Long.parseLong(f[11]), Integer.parseInt(f[12]), Integer.parseInt(f[13]),
                    Integer.parseInt(f[14]), Integer.parseInt(f[15]), Long.parseLong(f[16]), Integer.parseInt(f[17]),
                    severity, Integer.parseInt(f[19]), tops(f.length > 20 ? f[20] : ""));
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** A stay's leading offences, {@code |}-separated; entries that do not read are skipped. */
    static List<Top> tops(String field) {
        List<Top> tops = new ArrayList<>();
        if (field != null && !field.isEmpty()) {
            // split takes a regex, hence the escaped bar.
            for (String entry : field.split("\\|")) {
                int first = entry.indexOf(',');
                int second = first < 0 ? -1 : entry.indexOf(',', first + 1);
                // The count follows the last comma, so what may hold commas. For "s,k,a,b,4", what
                // is "a,b" and count is 4.
                int last = entry.lastIndexOf(',');
                // Needs three distinct commas; anything fewer skips the entry.
                if (first >= 0 && second >= 0 && last > second) {
                    try {
                        tops.add(new Top(Integer.parseInt(entry.substring(0, first)),
                                OffenceKind.valueOf(entry.substring(first + 1, second)),
                                entry.substring(second + 1, last), Integer.parseInt(entry.substring(last + 1))));
                    } catch (IllegalArgumentException bad) {
                        // skip the entry
                    }
                }
            }
        }
        return tops;
    }

    /** A run of same-offence acts: {@code kind;what;sign;count;from;to;x;y;z;restored}. */
    public record Run(OffenceKind kind, String what, int sign, int count, long from, long to,
                      int x, int y, int z, boolean restored) {
    }

    public static Run run(String row) {
        String[] f = row == null ? new String[0] : row.split(";", -1);
        // The restored flag is optional. When it is absent, or anything but "true" ignoring case,
        // it reads false.
        if (f.length < 9) {
            return null;
        }
        try {
            return new Run(OffenceKind.valueOf(f[0]), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    Long.parseLong(f[4]), Long.parseLong(f[5]),
                    Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]),
                    f.length > 9 && Boolean.parseBoolean(f[9]));
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /**
     * Folds act rows, {@code millis;kind;x;y;z[;what[;amount]]}, into runs of the same kind and subject.
     * Rows that do not read are skipped.
     *
     * @param acts       oldest first
     * @param gapSeconds longest, in seconds, between two acts still counted as one run
     * @return runs in the order of the acts, each holding its first act's place
     */
    public static List<Run> foldEvidence(List<String> acts, long gapSeconds) {
        List<Run> out = new ArrayList<>();
        OffenceKind kind = null;
        String what = "";
        int count = 0;
        long from = 0;
        long last = 0;
        int x = 0;
        int y = 0;
        int z = 0;
        for (String row : acts) {
            String[] f = row.split(";", -1);
            if (f.length < 5) {
                continue;
            }
            long at;
            OffenceKind next;
            int ax;
            int ay;
            int az;
            String subject = f.length >= 6 ? f[5] : "";
            int amount = 1;
            try {
                // Millis are truncated to seconds, the unit of gapSeconds.
                at = Long.parseLong(f[0]) / 1000;
                next = OffenceKind.valueOf(f[1]);
                ax = Integer.parseInt(f[2]);
                ay = Integer.parseInt(f[3]);
                az = Integer.parseInt(f[4]);
                if (f.length >= 7 && !f[6].isEmpty()) {
                    // An empty amount counts 1, and zero or negative amounts are raised to 1.
                    amount = Math.max(1, Integer.parseInt(f[6]));
                }
            } catch (IllegalArgumentException bad) {
                continue;
            }
            // The gap is measured from the previous act of the run, not its first. With a gap of
            // 60, acts at 0, 50 and 100 make one run of 3 from 0 to 100. Acts out of order give a
            // negative gap and always join.
            if (kind == next && what.equals(subject) && at - last <= gapSeconds) {
                count += amount;
                last = at;
                continue;
            }
            // The first row leaves nothing to flush.
            if (kind != null) {
                // Folded runs always start unrestored and take their sign from the kind.
                out.add(new Run(kind, what, kind.sign(), count, from, last, x, y, z, false));
            }
            kind = next;
            what = subject;
            count = amount;
            from = last = at;
            x = ax;
            y = ay;
            z = az;
        }
        if (kind != null) {
            out.add(new Run(kind, what, kind.sign(), count, from, last, x, y, z, false));
        }
        return out;
    }

    /** A day's bar: {@code count,severity}; a bar that fails to read reads as nothing. */
    public record Bar(int count, OffenceKind.Severity severity) {}

    public static Bar bar(String row) {
        String[] f = row == null ? new String[0] : row.split(",", -1);
        try {
            // A row with fewer than two fields throws ArrayIndexOutOfBoundsException, also caught,
            // so it reads as a zero bar.
            return new Bar(Integer.parseInt(f[0]), OffenceKind.Severity.valueOf(f[1]));
        } catch (RuntimeException bad) {
            return new Bar(0, OffenceKind.Severity.NONE);
        }
    }

    /** A heat cell: {@code chunkX,chunkZ,count,severity}. */
    public record Heat(int chunkX, int chunkZ, int count, OffenceKind.Severity severity) {}

    public static Heat heat(String row) {
        String[] f = row == null ? new String[0] : row.split(",", -1);
        if (f.length < 4) {
            return null;
        }
        try {
            return new Heat(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    OffenceKind.Severity.valueOf(f[3]));
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** One contact with a place. */
    public record Touch(long at, String actorKey, String actorName, String actorKind, OffenceKind kind,
                        String what, int amount, String actorType, String behalfName) {
    }

    /**
     * A touch row, {@code at;actorKey;actorName;actorKind;actorType;behalfName;kind;what;amount}, or null if
     * it does not read.
     */
    public static Touch touch(String row) {
        String[] f = row == null ? new String[0] : row.split(";", -1);
        if (f.length < 9) {
            return null;
        }
        try {
            // Row and record orders differ: type and behalf sit at fields 4 and 5 but come last in
            // the record.
            return new Touch(Long.parseLong(f[0]), f[1], f[2], f[3],
                    OffenceKind.valueOf(f[6]), f[7], Integer.parseInt(f[8]), f[4], f[5]);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** An actor's net carry: {@code actorKey;actorName;item;count}. */
    public record Net(String actorKey, String actorName, String item, int count) {}

    public static Net net(String row) {
        String[] f = row == null ? new String[0] : row.split(";", -1);
        if (f.length < 4) {
            return null;
        }
        try {
            return new Net(f[0], f[1], f[2], Integer.parseInt(f[3]));
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    /**
     * A question, as text.
     *
     * @param cursor where this page starts
     */
    public record Question(String scope, String dimension, long from, long to, String actorKey, String relation,
                           String group, boolean penaltyOnly, boolean chargedOnly, String area, int cursor) {

        /** The question as one {@code ;}-separated row; a {@code ;} inside a field becomes {@code ,}. */
        public String encode() {
            // The dates and cursor are numbers and need no cleaning. A null field and an empty one
            // encode alike, and the ; to , swap cannot be undone.
            return clean(scope) + ";" + clean(dimension) + ";" + from + ";" + to + ";" + clean(actorKey) + ";"
                    + clean(relation) + ";" + clean(group) + ";" + (penaltyOnly ? "1" : "0") + ";"
                    + (chargedOnly ? "1" : "0") + ";" + clean(area) + ";" + cursor;
        }

        public Question page(int next) {
            return new Question(scope, dimension, from, to, actorKey, relation, group, penaltyOnly, chargedOnly,
                    area, next);
        }

        private static String clean(String value) {
            return value == null ? "" : value.replace(';', ',');
        }
    }

    public static String box(int x0, int z0, int x1, int z1) {
        // Corners are ordered, so box(5, 9, 1, 2) and box(1, 2, 5, 9) both give box:1:2:5:9.
        return "box:" + Math.min(x0, x1) + ":" + Math.min(z0, z1) + ":" + Math.max(x0, x1) + ":"
                + Math.max(z0, z1);
    }

    public static String block(int x, int y, int z) {
        return "block:" + x + ":" + y + ":" + z;
    }

    private static UUID uuid(String text) {
        try {
            // Empty or malformed text gives null rather than an exception.
            return text == null || text.isEmpty() ? null : UUID.fromString(text);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }
}
