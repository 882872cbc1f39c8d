package net.lordedex.law;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The score behind a sentence: which kinds of offence, at what weights and
 * caps, and how far the assessed total sits below the raw points.
 */
public final class CaseTariff {

    /** One line of the score. */
    public record Line(OffenceKind kind, int count, int weight, int points, boolean capped) {}

    /**
     * One visit, distilled for the account.
     *
     * @param from   epoch seconds
     * @param top    the visit's worst deeds
     */
    public record Visit(long id, long from, long to, String dimension, int points, List<Top> top) {}
    public record Top(OffenceKind kind, String what, int count) {}

    /** Visit cards written at most. */
    public static final int VISIT_CARDS = 16;

    /** Deeds named per visit, severity first. */
    private static final int TOP = 3;

    private final List<Line> lines;

    /** Raw points less the assessed total, never negative. */
    private final int timeOff;
    /** What was actually assessed. */
    private final int total;

    private CaseTariff(List<Line> lines, int timeOff, int total) {
        // The stored lines are an immutable copy, and a null line is rejected.
        this.lines = List.copyOf(lines);
        this.timeOff = timeOff;
        this.total = total;
    }

    public List<Line> lines() { return lines; }
    public int timeOff() { return timeOff; }
    public int total() { return total; }

    /**
     * Build the tariff from the given visits and the total that was assessed.
     *
     * <p>The caps bind per visit and sum. What the raw points exceed the
     * assessed total by is kept as time off.</p>
     */
    public static CaseTariff of(List<Offence> visits, int total) {
        final Map<OffenceKind, int[]> totals = new EnumMap<>(OffenceKind.class);
        int points = 0;

        for (final Offence visit : visits) {
            for (final Map.Entry<OffenceKind, Integer> tally : visit.tally().entrySet()) {
                final OffenceKind kind = tally.getKey();
                final int count = tally.getValue();
                // Zero and negative counts add nothing, not even a line.
                if (count <= 0) continue;

                // Multiplying in long keeps a large count times weight from wrapping before the
                // cap. For example, 1,000,000 × 5,000 is 5,000,000,000, past int range.
                final long raw = (long) count * kind.weight();
                // The cap binds per visit. For example, weight 3, cap 10 and count 5 give raw 15
                // but 10 points, and two such visits give 20 points.
                final int counted = (int) Math.min(raw, kind.capPerVisit());

                // The three slots are summed count, capped points, and a flag set if any visit hit
                // the cap.
                final int[] sum = totals.computeIfAbsent(kind, (k) -> new int[3]);
                sum[0] += count;
                sum[1] += counted; // points for this kind
                if (raw > kind.capPerVisit()) sum[2] = 1; // capped

                points += counted;
            }
        }

        final List<Line> lines = new ArrayList<>();
        for (final Map.Entry<OffenceKind, int[]> entry : totals.entrySet()) {
            final int[] sum = entry.getValue();
            // The weight shown is the kind's current weight, not one stored per visit.
            lines.add(new Line(entry.getKey(), sum[0], entry.getKey().weight(), sum[1], sum[2] == 1));
        }

        // Heaviest lines first.
        lines.sort(Comparator.comparingInt(Line::points).reversed());

        // For example, raw 120 against an assessed 90 gives 30 off. An assessed total above raw
        // gives 0.
        return new CaseTariff(lines, Math.max(0, points - total), total);
    }

    // ------------------------------------------------------------------ //
    // Persistence. `kind,count,weight,points,capped`, lines joined by `|`.
    // ------------------------------------------------------------------ //

    public String encodeLines() {
        final StringBuilder out = new StringBuilder();
        for (final Line line : lines) {
            if (out.isEmpty() == false) out.append('|');
            out.append(line.kind().name()).append(',')
                .append(line.count()).append(',')
                .append(line.weight()).append(',')
                .append(line.points()).append(',')
                .append(line.capped() ? 1 : 0);
        }
        return out.toString();
    }

    /**
     * Read a stored tariff.
     *
     * <p>A line that no longer parses is skipped, and a time off that will not
     * parse reads as zero. Returns {@code null} when nothing could be read.</p>
     */
    public static CaseTariff read(String lines, String timeOff, int total) {
        // Null or empty input yields null, never an empty tariff.
        if (lines == null || lines.isEmpty()) return null;

        final List<Line> read = new ArrayList<>();
        for (final String part : lines.split("\\|")) {
            final String[] fields = part.split(",");
            // Fields past the fifth are ignored.
            if (fields.length < 5) continue;
            try {
                read.add(new Line(
                    OffenceKind.valueOf(fields[0]),
                    Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]),
                    Integer.parseInt(fields[3]),
                    "1".equals(fields[4])));
            } catch (final IllegalArgumentException notOurRow) {
                // Unknown kind or bad number: the line is skipped.
            }
        }
        int timeOffMinutes;
        try {
            timeOffMinutes = Integer.parseInt(timeOff == null ? "0" : timeOff.trim());
        } catch (final NumberFormatException notAnInt) {
            timeOffMinutes = 0; // shown as nothing off, rather than refused
        }
        // A negative time off is raised to zero. The total is taken as given.
        return read.isEmpty() ? null : new CaseTariff(read, Math.max(0, timeOffMinutes), total);
    }

    // ------------------------------------------------------------------ //
    // Visit cards. `id,from,to,dimension,points,kind*what*count+...`,
    // cards joined by `|`. Epoch seconds, not millis.
    // ------------------------------------------------------------------ //

    public static String encodeVisits(List<Offence> visits) {
        final StringBuilder out = new StringBuilder();
        int written = 0;

        for (final Offence visit : visits) {
            // Only the first VISIT_CARDS visits are written, and later visits are dropped.
            if (written++ >= VISIT_CARDS) break;
            if (out.isEmpty() == false) out.append('|');

            // Millis become seconds by truncating division, so sub-second times are lost.
            out.append(visit.id()).append(',')
                .append(visit.enteredAt() / 1000L).append(',')
                .append(visit.leftAt() / 1000L).append(',')
                .append(plain(visit.dimension())).append(',')
                .append(visit.marks()).append(',');

            // With no deeds the card ends in a bare comma, which reads back as an empty sixth
            // field.
            final List<Top> top = topOf(visit);
            for (int i = 0; i < top.size(); i++) {
                if (i > 0) out.append('+');
                out.append(top.get(i).kind().name()).append('*')
                    .append(plain(top.get(i).what())).append('*')
                    .append(top.get(i).count());
            }
        }

        return out.toString();
    }

    /** A visit's deeds, folded per kind and target, most severe first, then by count. */
    static List<Top> topOf(Offence visit) {
        final Map<String, Top> folded = new LinkedHashMap<>();
        for (final Offence.Act act : visit.acts()) {
            // Null kinds and kinds that are not deeds are left out.
            if (act.kind() == null || act.kind().isDeed() == false) continue;
            final String key = act.kind().name() + "*" + act.what();
            final Top was = folded.get(key);
            folded.put(key, new Top(act.kind(), act.what(), (was == null ? 0 : was.count()) + act.amount()));
        }

        final List<Top> tops = new ArrayList<>(folded.values());
        // Higher severity ordinal comes first, then higher count. Full ties keep first-seen order
        // because the sort is stable.
        tops.sort(Comparator
            .comparingInt((Top t) -> t.kind().severity().ordinal()).reversed()
            .thenComparing(Comparator.comparingInt(Top::count).reversed()));
        // At most TOP entries, as a view of the sorted list.
        return tops.subList(0, Math.min(TOP, tops.size()));
    }

    /** The stored visit cards read back, in stored order. */
    public static List<Visit> visits(String stored) {
        final List<Visit> out = new ArrayList<>();
        if (stored == null || stored.isEmpty()) return out;

        for (final String part : stored.split("\\|")) {
            // A positive limit keeps a trailing empty field, so a card with no deeds still yields
            // six fields.
            final String[] fields = part.split(",", 6);
            if (fields.length < 5) continue;
            try {
                final List<Top> top = new ArrayList<>();
                if (fields.length == 6 && fields[5].isEmpty() == false) {
                    for (final String entry : fields[5].split("\\+")) {
                        // Parts of a deed are split on '*', which plain removed from the stored
                        // text when it was written.
                        final String[] bit = entry.split("\\*");
                        if (bit.length != 3) continue;
                        try {
                            top.add(new Top(OffenceKind.valueOf(bit[0]), bit[1], Integer.parseInt(bit[2])));
                        } catch (final IllegalArgumentException notOurKind) {
                            // skipped: unknown kind or bad count
                        }
                    }
                }
                out.add(new Visit(
                    Long.parseLong(fields[0]), Long.parseLong(fields[1]),
                    Long.parseLong(fields[2]), fields[3],
                    Integer.parseInt(fields[4]), top));
            } catch (final NumberFormatException corrupt) {
                // Skipped, not fatal: one bad card does not lose the rest.
            }
        }
        return out;
    }

    /** Drops anything from a '#' on and replaces the separators this format uses. */
    private static String plain(String figure) {
        if (figure == null) return "";
        final int tag = figure.indexOf('#');
        final String id = tag < 0 ? figure : figure.substring(0, tag);
        // Replaces ';', '|', ',', '*' and '+' with '_'. For example, "a,b#x" becomes "a_b".
        return id.replaceAll("[;|,*+]", "_");
    }
}
