package net.lordedex.watch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lordedex.law.OffenceKind;

/**
 * Folding acts into sittings and turning a sitting into a page of fused runs plus the list of chunks touched,
 * rather than raw rows.
 */
public final class Sessions {

    /** Acts from one holder doing things in one place close a session after this many quiet seconds. */
    public static final long GAP_SECONDS = 10 * 60;

    /** Acts of the same kind and the same item fuse into one run when they land this close together. */
    public static final long RUN_GAP_SECONDS = 60;

    /** A page never ships more runs than this. */
    public static final int RUNS_MAX = 300;

    private Sessions() {}

    /** One holder's uninterrupted stay in one dimension, doing things. */
    public record Session(String id, UUID holder, String actorKey, Actor actor, String dimension,
                          long from, long to, List<Act> acts) {

        public int deeds() {
            return acts.size();
        }

        public int chunks() {
            Set<Long> chunks = new LinkedHashSet<>();
            for (Act a : acts) chunks.add(a.chunk());
            return chunks.size();
        }

        /** The earliest act of the sitting. */
        public Act first() {
            return acts.get(0);
        }

        /** The visit of the first act that has one, or 0. */
        public long visit() {
            for (Act a : acts) if (a.visit() != 0) return a.visit();
            return 0;
        }

        /**
         * The points this sitting carries: the charged rows summed by kind, weighted, and capped per visit.
         */
        public int points() {
            Map<OffenceKind, Integer> charged = new EnumMap<>(OffenceKind.class);
            // Amounts are summed per kind before weighting, so the cap applies once per kind
            // across the whole sitting.
            for (Act a : acts) if (a.has(8)) charged.merge(a.kind(), a.amount(), Integer::sum);
            int total = 0;
            for (var e : charged.entrySet()) {
                // Weighting in long keeps a large count from overflowing before the cap; for
                // example 5 at weight 3 with cap 10 gives 15, capped to 10.
                long w = (long) e.getValue() * e.getKey().weight();
                total += (int) Math.min(w, e.getKey().capPerVisit());
            }
            return total;
        }

        /** The strongest severity among this sitting's acts. */
        public OffenceKind.Severity severity() {
            OffenceKind.Severity worst = OffenceKind.Severity.NONE;
            for (Act act : acts) {
                // Severity ranks by enum ordinal, so reordering Severity changes which act wins.
                if (act.kind().severity().ordinal() > worst.ordinal()) worst = act.kind().severity();
            }
            return worst;
        }

        /**
         * The fraction, in permille, of this sitting's block changes whose sequence numbers are among the
         * given restored ones.
         */
        public int restoredPermille(Set<Long> restored) {
            int changed = 0;
            int reverted = 0;
            for (Act act : acts) {
                if (!act.changedBlock()) continue;
                changed++;
                if (restored.contains(act.seq())) reverted++;
            }
            // Integer division truncates: 3 restored of 8 changed gives 375.
            return changed == 0 ? 0 : reverted * 1000 / changed;
        }

        /**
         * The few things this session did most of, as (kind, what, count), ranked by severity and then by count.
         */
        public List<Total> top(int most) {
            Map<String, Total> sum = new LinkedHashMap<>();
            for (Act a : acts) {
                String key = a.kind() + "\n" + a.what();
                Total t = sum.get(key);
                sum.put(key, new Total(a.kind(), a.what(), (t == null ? 0 : t.count()) + a.amount()));
            }
            List<Total> out = new ArrayList<>(sum.values());
            // List.sort is stable, so equal severity and count keep first-seen order.
            out.sort(Comparator.comparingInt((Total t) -> -t.kind().severity().ordinal())
                    .thenComparingInt(t -> -t.count()));
            // Returns a view backed by the sorted copy, not a fresh list.
            return out.subList(0, Math.min(most, out.size()));
        }
    }

    public record Total(OffenceKind kind, String what, int count) {}

    /** A stretch of acts of the same kind and the same thing, fused into one row. */
    public record Run(OffenceKind kind, String what, int count, long from, long to,
                      int x, int y, int z, int restored) {}

    public record Page(List<Run> runs, List<Long> chunks, int dropped) {}

    /**
     * Group acts into sittings by holder, actor and dimension. Acts without a holder are skipped.
     */
    public static List<Session> fold(List<Act> acts) {
        List<Act> copy = new ArrayList<>(acts);
        // Sorting by time, then by sequence, is what lets each act compare only against the last
        // act of its sitting.
        copy.sort(Comparator.comparingLong(Act::at).thenComparingLong(Act::seq));
        Map<String, List<List<Act>>> byHolder = new LinkedHashMap<>();
        List<List<Act>> open = new ArrayList<>();
        for (Act a : copy) {
            if (a.holder() == null) continue;
            String key = a.holder() + "|" + a.actor().key() + "|" + a.dimension();
            List<List<Act>> sittings = byHolder.computeIfAbsent(key, k -> new ArrayList<>());
            List<Act> last = sittings.isEmpty() ? null : sittings.get(sittings.size() - 1);
            Act lastAct = last == null ? null : last.get(last.size() - 1);
            // A sitting closes on a quiet gap and when the calendar day turns over.
            if (lastAct == null || a.at() - lastAct.at() >= GAP_SECONDS || a.day() != lastAct.day()) {
                last = new ArrayList<>();
                sittings.add(last);
                // Sittings are collected in creation order across all keys; the final sort by end,
                // then by start, decides the output order.
                open.add(last);
            }
            last.add(a);
        }
        List<Session> out = new ArrayList<>(open.size());
        for (List<Act> group : open) {
            Act head = group.get(0);
            Act tail = group.get(group.size() - 1);
            String id = idOf(head.holder(), head.actor().key(), head.dimension(), head.at(), tail.at());
            out.add(new Session(id, head.holder(), head.actor().key(), head.actor(), head.dimension(),
                    head.at(), tail.at(), List.copyOf(group)));
        }
        out.sort(Comparator.comparingLong(Session::to).thenComparingLong(Session::from));
        return out;
    }

    /**
     * Fuse runs of the same kind and the same thing, then cap the page.
     *
     * <p>Once the page is full, acts that would start a new run are counted as dropped; acts that extend the
     * last run still fuse into it.
     */
    public static Page page(List<Act> acts, Set<Long> restored) {
        List<Run> runs = new ArrayList<>();
        Set<Long> chunks = new LinkedHashSet<>();
        int dropped = 0;
        Run open = null;
        for (Act a : acts) {
            // Chunks of dropped acts are still listed, so the chunk list covers every act on the
            // page.
            chunks.add(a.chunk());
            int mark = restored.contains(a.seq()) ? 1 : 0;
            // Only the last run can grow. The gap is measured from that run's latest act and is
            // inclusive: 60 seconds still fuses.
            if (open != null
                    && open.kind() == a.kind()
                    && open.what().equals(a.what())
                    && a.at() - open.to() <= RUN_GAP_SECONDS) {
                // A fused run keeps the position of its first act.
                open = new Run(open.kind(), open.what(), open.count() + a.amount(), open.from(), a.at(),
                        open.x(), open.y(), open.z(), open.restored() + mark);
                runs.set(runs.size() - 1, open);
                continue;
            }
            if (runs.size() >= RUNS_MAX) {
                dropped++;
                continue;
            }
            open = new Run(a.kind(), a.what(), a.amount(), a.at(), a.at(), a.x(), a.y(), a.z(), mark);
            runs.add(open);
        }
        return new Page(runs, new ArrayList<>(chunks), dropped);
    }

    /** Read a session id: who, where, and the window. {@code null} if it does not parse. */
    public static Ref read(String id) {
        String[] parts = id == null ? new String[0] : id.split("\\|");
        // idOf joins five fields with '|', so an id whose actor key or dimension contains '|' does
        // not parse back.
        if (parts.length != 5) return null;
        try {
            return new Ref(UUID.fromString(parts[0]), parts[1], parts[2],
                    Long.parseLong(parts[3]), Long.parseLong(parts[4]));
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    public record Ref(UUID holder, String actorKey, String dimension, long from, long to) {}

    /** Items put minus items taken, per actor key and per item. */
    public static Map<String, Map<String, Integer>> netByDoer(List<Act> acts) {
        Map<String, Map<String, Integer>> out = new LinkedHashMap<>();
        for (Act a : acts) {
            int sign = a.kind() == OffenceKind.ITEM_PUT ? 1
                    : a.kind() == OffenceKind.ITEM_TAKEN ? -1 : 0;
            // Acts of other kinds are skipped; a doer whose puts and takes cancel out still
            // appears, with 0.
            if (sign == 0) continue;
            out.computeIfAbsent(a.actor().key(), k -> new LinkedHashMap<>())
                    .merge(a.what(), sign * a.amount(), Integer::sum);
        }
        return out;
    }

    /**
     * The identity of a session: deterministic in the holder, the actor, the dimension and the window.
     */
    public static String idOf(UUID holder, String actorKey, String dimension, long from, long to) {
        return holder + "|" + actorKey + "|" + dimension + "|" + from + "|" + to;
    }
}
