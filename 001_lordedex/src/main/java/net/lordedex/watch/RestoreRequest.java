package net.lordedex.watch;

import net.lordedex.law.OffenceKind;

/**
 * The parameters of one restore: the session, time span, area, group and
 * filters. {@link #read} refuses a bad session reference, an invalid area or
 * an inverted span or box.
 */
public record RestoreRequest(String sessionId, long from, long to,
                             String area, String group,
                             boolean penaltyOnly, boolean chargedOnly) {

    /** The block limit for one restore. */
    public static final int MAX_BLOCKS = 4096;

    /** "sessionId;from;to;area;group;penaltyOnly;chargedOnly", flags as 1 or 0. */
    public String encode() {
        // A field that contains ';' would split apart and not read back.
        return sessionId + ";" + from + ";" + to + ";" + area + ";" + group
                + ";" + (penaltyOnly ? "1" : "0") + ";" + (chargedOnly ? "1" : "0");
    }

    /** Parses the {@link #encode} form; null when anything is invalid. */
    public static RestoreRequest read(String text) {
        // The -1 limit keeps trailing empty fields, so an empty area or group still counts toward
        // the seven.
        String[] f = text == null ? new String[0] : text.split(";", -1);
        if (f.length != 7 || Sessions.read(f[0]) == null
                || !flag(f[5]) || !flag(f[6])) return null;
        try {
            var ref = Sessions.read(f[0]);
            if (ref.from() < 0 || ref.to() < ref.from() || ref.actorKey().isEmpty() || ref.dimension().isEmpty()) return null;
            long from = Long.parseLong(f[1]);
            long to = Long.parseLong(f[2]);
            if (from < 0 || to < from || !validArea(f[3])) return null;
            // An unknown group throws IllegalArgumentException, as do bad numbers
            // (NumberFormatException); both end as null below.
            if (!f[4].isEmpty()) OffenceKind.Group.valueOf(f[4]);
            return new RestoreRequest(f[0], from, to, f[3], f[4],
                    "1".equals(f[5]), "1".equals(f[6]));
        } catch (IllegalArgumentException parsed) {
            return null;
        }
    }

    /** Does the act fall inside this span, area, group and filters? */
    public boolean matches(Act act) {
        if (act.at() < from || act.at() > to) return false;
        if (!group.isEmpty() && !act.kind().group().name().equals(group)) return false;
        if (penaltyOnly && act.kind().severity() == OffenceKind.Severity.NONE) return false;
        if (chargedOnly && !act.has(8)) return false;
        return containsPosition(act);
    }

    /** Whether the act lies inside the request's area. */
    public boolean containsPosition(Act act) {
        if (area.isEmpty()) return true;
        // The area is checked only by read(); a directly built request with a malformed area can
        // throw here.
        String[] f = area.split(":");
        if (f[0].equals("block")) {
            return act.x() == Integer.parseInt(f[1])
                    && act.y() == Integer.parseInt(f[2])
                    && act.z() == Integer.parseInt(f[3]);
        }
        // Any area that is not a block is read as "box:minCX:minCZ:maxCX:maxCZ", inclusive.
        return act.chunkX() >= Integer.parseInt(f[1])
                && act.chunkZ() >= Integer.parseInt(f[2])
                && act.chunkX() <= Integer.parseInt(f[3])
                && act.chunkZ() <= Integer.parseInt(f[4]);
    }

    private static boolean flag(String text) {
        return text.equals("0") || text.equals("1");
    }

    private static boolean validArea(String area) {
        if (area.isEmpty()) return true;
        // The -1 limit makes "block:1:2:" fail on the empty number rather than slip past the
        // length check.
        String[] f = area.split(":", -1);
        if (!(f.length == 4 && f[0].equals("block")) && !(f.length == 5 && f[0].equals("box"))) return false;
        for (int i = 1; i < f.length; i++) Integer.parseInt(f[i]);
        // Only a box must not be inverted; a block has no order to check.
        return f.length != 5 || (Integer.parseInt(f[1]) <= Integer.parseInt(f[3])
                && Integer.parseInt(f[2]) <= Integer.parseInt(f[4]));
    }
}
