package net.lordedex.law;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Register of named weapons: issued and forged records, who has held them,
 * when they were said, lost, kept or voided.
 */
public final class NamedArms {

    /** What a sighting said, for the line to speak. */
    public enum Said { NOTHING, ISSUED, OUT, HOLDER, FOUND, FORGED, COMMISSION, LOST }

    /** The most records a book keeps before dead and forged ones are trimmed. */
    public static final int KEPT = 512;
    /** The most holders one arm is remembered to have had. */
    public static final int HANDS_KEPT = 32;
    /** The most unsaid hands kept against one record. */
    public static final int UNSAID_KEPT = 8;
    /** The least pause between sayings. */
    public static final long SAY_GAP_MILLIS = 600_000L;
    /** How long a loss stays quiet before it is told. */
    public static final long QUIET_MILLIS = 3_600_000L;
    /** One hour; dark hands are shown rounded down to it. */
    public static final long HOUR_MILLIS = 3_600_000L;

    /** The mutable side of the book: records plus the per-trigger spent
     *  ledger. */
    public static final class Book {
        /** The next number this book hands out. */
        private int next = 1;
        /**
         * Rows stay in the order they were added: trim drops the earliest dead or forged row, and
         * shown reads from the end for newest first.
         */
        private List<NamedArm> rows = new ArrayList<>();
        /** key(trigger, weapon, part) -> the serial of the record that spent it. */
        private Map<String, Integer> spent = new LinkedHashMap<>();

        /** Rises whenever the book is written. */
        private transient int moves;

        public int moves() { return moves; }

        void moved() { moves++; }

        public List<NamedArm> rows() {
            // Both accessors replace a null field, so callers never see null.
            if (rows == null) rows = new ArrayList<>();
            return rows;
        }

        Map<String, Integer> spent() {
            if (spent == null) spent = new LinkedHashMap<>();
            return spent;
        }

        int take() {
            // Serials start at 1 even if next was left below it, because 0 means "none" (no copy,
            // no stamp) and a sighting with serial 0 or less is unmarked.
            if (next < 1) next = 1;
            return next++;
        }
    }

    /** One result of a sighting: the record, its stamp, whether it was forged
     *  and what it said. */
    public record Seen(NamedArm row, int stamp, boolean forged, Said said) {}

    /** The sighting pass's results: {@code perSight} is aligned with the
     *  input list; {@code lines} is what speaks — any back lines before the
     *  sighting's own result. */
    public record Pass(List<Seen> perSight, List<Seen> lines) {}

    /** One sighting of a weapon held by someone. */
    public record Sight(String weapon, int serial, UUID who, String name,
                        boolean witnessed, boolean wornOut, int layer) {}

    private NamedArms() {
    }

    /**
     * For example, key("commission", "blade", 0) gives "commission|blade#0".
     */
    static String key(String trigger, String weapon, int part) {
        return trigger + "|" + weapon + "#" + part;
    }

    public static boolean armed(Book book, String trigger, String weapon, int part) {
        return !book.spent().containsKey(key(trigger, weapon, part));
    }

    /** Whether the commission trigger for this weapon is still armed. */
    public static boolean commissionOpen(Book book, String weapon) {
        return armed(book, "commission", weapon, 0);
    }

    /** The event text for a kill of this description. */
    public static String killEvent(String descriptionKey) {
        return "kill|" + descriptionKey;
    }

    public static String riftEvent(int layer) {
        return "rift|" + layer;
    }

    public static String commissionEvent(String smith) {
        return "commission|" + (smith == null ? "" : smith);
    }

    /** Name an armed weapon: one record per part still armed, each spending
     *  its part. {@code witnessed} marks the made records as said. */
    public static List<NamedArm> issue(Book book, String trigger, String weapon,
                                       int parts, String event, String operator,
                                       long now, int layer, boolean witnessed) {
        List<NamedArm> made = new ArrayList<>();
        // With one part or fewer only part 0 is used. With parts = 3 the parts are 1, 2 and 3, and
        // part 0 is never issued.
        int first = parts <= 1 ? 0 : 1;
        int last = parts <= 1 ? 0 : parts;
        for (int part = first; part <= last; part++) {
            // A part already spent makes nothing, so issuing twice returns an empty list the
            // second time.
            if (!armed(book, trigger, weapon, part)) continue;
            NamedArm row = new NamedArm(book.take(), weapon, part, trigger, event, now, layer);
            row.operator(operator);
            row.said(witnessed);
            book.spent().put(key(trigger, weapon, part), row.serial());
            book.rows().add(row);
            book.moved();
            made.add(row);
        }
        trim(book);
        return made;
    }

    /** Take a record back: drop it, its spend, and its number if it was the
     *  last one handed out. */
    public static void retract(Book book, NamedArm row) {
        book.rows().remove(row);
        String key = key(row.trigger(), row.weapon(), row.part());
        Integer spentBy = book.spent().get(key);
        // The spend is dropped only if this record made it; a spend by a later record stays.
        if (spentBy != null && spentBy == row.serial()) book.spent().remove(key);
        // Only the last number handed out is reused; retracting an earlier serial leaves a gap.
        if (row.serial() == book.next - 1) book.next--;
    }

    public static NamedArm find(Book book, int serial) {
        for (NamedArm row : book.rows()) {
            if (row.serial() == serial) return row;
        }
        return null;
    }

    /**
     * The sighting pass: one sighting is chosen to speak for each record
     * sighted more than once, back lines are delivered to witnessed holders,
     * and every sighting is resolved in order.
     */
    public static Pass seen(Book book, List<Sight> sights, long now, Predicate<String> commissioned) {
        List<Seen> perSight = new ArrayList<>();
        List<Seen> lines = new ArrayList<>();
        // The sight that speaks for each record: the first, unless a later one
        // is by the last known holder and the kept one is not.
        Map<Integer, Integer> blade = new HashMap<>();
        for (int i = 0; i < sights.size(); i++) {
            Sight sight = sights.get(i);
            NamedArm row = sight.serial() > 0 ? find(book, sight.serial()) : null;
            // Sightings of records in a lot never speak; one() forges a copy for them.
            if (row == null || row.lot() > 0L) continue;
            Integer kept = blade.get(sight.serial());
            UUID known = lastKnown(row);
            // A later sighting takes over only if it is by the last known holder and the kept one
            // is not. Among several by that holder, the first of them wins.
            if (kept == null || (known != null && known.equals(sight.who())
                    && !known.equals(sights.get(kept).who()))) {
                blade.put(sight.serial(), i);
            }
        }
        for (int i = 0; i < sights.size(); i++) {
            Sight sight = sights.get(i);
            // A witnessed holder's unsaid hands are written before this sighting resolves, so
            // their back lines come first in lines.
            if (sight.witnessed()) lines.addAll(back(book, sight.who(), now));
            Seen out = one(book, sight, i, blade, now, commissioned);
            perSight.add(out);
            if (out.said() != Said.NOTHING) lines.add(out);
        }
        trim(book);
        return new Pass(perSight, lines);
    }

    private static Seen one(Book book, Sight sight, int index, Map<Integer, Integer> blade,
                            long now, Predicate<String> commissioned) {
        // An unmarked weapon is commissioned first, because commission returns null once the rail
        // is spent. It falls back to a forged copy; copyOf is 0 when no live genuine record
        // exists.
        if (sight.serial() <= 0) {
            // An unmarked weapon: commissioned if the rail is open, else
            // forged as a copy of the live genuine one.
            if (commissioned.test(sight.weapon())) {
                Seen made = commission(book, sight, now);
                if (made != null) return made;
            }
            NamedArm first = liveGenuine(book, sight.weapon());
            return forge(book, sight, first == null ? 0 : first.serial(), now);
        }
        NamedArm row = find(book, sight.serial());
        Integer kept = blade.get(sight.serial());
        // A record not found, in a lot, or spoken for by another sighting is
        // forged.
        if (row == null || row.lot() > 0L || (kept != null && kept != index)) {
            return forge(book, sight, sight.serial(), now);
        }
        if (row.state() == NamedArm.State.VOID) return new Seen(row, 0, false, Said.NOTHING);
        if (row.state() == NamedArm.State.LOST) {
            // A lost record comes back to hand unless it wore out.
            if ("worn_out".equals(row.lostHow()) || sight.wornOut()) {
                return new Seen(row, 0, false, Said.NOTHING);
            }
            // Forged records carry an empty trigger, so they return as FORGED and spend nothing.
            row.state(row.trigger().isEmpty() ? NamedArm.State.FORGED : NamedArm.State.LOOSE);
            book.moved();
            if (!row.trigger().isEmpty()) {
                // putIfAbsent leaves the spend with any record that took the trigger while this
                // one was lost.
                book.spent().putIfAbsent(key(row.trigger(), row.weapon(), row.part()), row.serial());
            }
            // Read before hold, which marks the record said on its first witnessed holder.
            boolean wasSaid = row.said();
            Said out = hold(book, row, sight, now);
            return new Seen(row, 0, false, out == Said.NOTHING
                    ? Said.NOTHING : (wasSaid ? Said.FOUND : out));
        }
        if (sight.wornOut()) {
            // LOST is spoken only when the loss was told at once, that is, when the record was
            // said and the sighting witnessed.
            NamedArm gone = lost(book, row.serial(), "worn_out", now, sight.witnessed());
            return new Seen(row, 0, false, gone != null && gone.lostSaid() ? Said.LOST : Said.NOTHING);
        }
        return new Seen(row, 0, false, hold(book, row, sight, now));
    }

    /** The first live genuine record of this weapon, or null. */
    public static NamedArm liveGenuine(Book book, String weapon) {
        for (NamedArm row : book.rows()) {
            if (row.weapon().equals(weapon) && row.genuine() && row.live()) return row;
        }
        return null;
    }

    /** Whether this record may be spoken of again: at most once per gap.
     *  When it may, it is marked said now. */
    public static boolean sayNow(NamedArm row, long now) {
        // For example, said at 1,000,000 ms: a call at 1,500,000 returns false, and one at
        // 1,600,000 returns true and moves saidAt.
        if (now - row.saidAt() < SAY_GAP_MILLIS) return false;
        row.saidAt(now);
        return true;
    }

    /** Issue the commission for this weapon if it is still open, held by the
     *  smith; null if it is spent. */
    public static Seen commission(Book book, Sight smith, long now) {
        if (!commissionOpen(book, smith.weapon())) return null;
        // get(0) cannot fail here: commissionOpen checked part 0, and one part issues only part 0.
        NamedArm row = issue(book, "commission", smith.weapon(), 1,
                commissionEvent(smith.name()), null, now, smith.layer(), false).get(0);
        // Held by the smith before it may speak.
        hold(book, row, smith, now);
        Said said = Said.NOTHING;
        if (smith.witnessed()) {
            row.said(true);
            row.saidAt(now);
            said = Said.COMMISSION;
        }
        return new Seen(row, row.serial(), false, said);
    }

    /** The newest unsaid hand if it came after the current holder, else the
     *  holder. */
    private static UUID lastKnown(NamedArm row) {
        List<NamedArm.Hand> pending = row.unsaid();
        if (!pending.isEmpty() && pending.get(pending.size() - 1).at() > row.heldAt()) {
            return pending.get(pending.size() - 1).who();
        }
        return row.holder();
    }

    private static Seen forge(Book book, Sight sight, int copyOf, long now) {
        // Forged records use part 0 with an empty trigger and event, so rearm never touches them.
        // Their stamp is their own serial.
        NamedArm row = new NamedArm(book.take(), sight.weapon(), 0, "", "", now, sight.layer());
        row.copyOf(copyOf);
        row.state(NamedArm.State.FORGED);
        book.rows().add(row);
        book.moved();
        // First hand.
        hold(book, row, sight, now);
        Said said = Said.NOTHING;
        if (sight.witnessed()) {
            row.said(true);
            row.saidAt(now);
            said = Said.FORGED;
        }
        return new Seen(row, row.serial(), true, said);
    }

    /**
     * Record who holds the arm, clearing any keeper. An unwitnessed sighting
     * waits in the unsaid list, and only when the hand changes; a witnessed
     * one is written to the register and says OUT the first time, HOLDER
     * after.
     */
    private static Said hold(Book book, NamedArm row, Sight sight, long now) {
        UUID who = sight.who();
        // Any sighting, witnessed or not, ends a keeping.
        if (row.keptAt() > 0L) {
            row.kept(null, null, 0L);
            book.moved();
        }
        if (!sight.witnessed()) {
            List<NamedArm.Hand> pending = row.unsaid();
            // Compared with the newest pending hand, or with the holder when none is pending, so
            // repeat sightings of the same hand add nothing.
            UUID existing = pending.isEmpty() ? row.holder() : pending.get(pending.size() - 1).who();
            if (who.equals(existing)) return Said.NOTHING;
            NamedArm.Hand account = new NamedArm.Hand(who, sight.name(), now, true);
            pending.add(account);
            book.moved();
            while (pending.size() > UNSAID_KEPT) pending.remove(0);
            return Said.NOTHING;
        }
        // LOOSE becomes HELD even when the holder is unchanged.
        if (row.state() == NamedArm.State.LOOSE) {
            row.state(NamedArm.State.HELD);
            book.moved();
        }
        if (who.equals(row.holder())) return Said.NOTHING;
        write(row, new NamedArm.Hand(who, sight.name(), now, false));
        book.moved();
        if (!row.said()) {
            row.said(true);
            row.saidAt(now);
            return Said.OUT;
        }
        return Said.HOLDER;
    }

    /** Write a hand into the register in time order, capped. The holder is
     *  whoever was seen latest, not whoever was written last. */
    private static void write(NamedArm row, NamedArm.Hand hand) {
        List<NamedArm.Hand> register = row.handsForWriting();
        // Inserted where it falls in time.
        int at = register.size();
        while (at > 0 && register.get(at - 1).at() > hand.at()) at--;
        NamedArm.Hand before = at > 0 ? register.get(at - 1) : null;
        // The same holder right before is not written again.
        if (before == null || !hand.who().equals(before.who())) {
            register.add(at, hand);
        }
        while (register.size() > HANDS_KEPT) register.remove(0);
        if (row.firstHolder() == null) row.first(hand.who(), hand.name(), hand.at());
        // An older hand written late, as from back(), joins the register but does not displace a
        // newer holder.
        if (hand.at() >= row.heldAt()) row.holder(hand.who(), hand.name(), hand.at());
    }

    /** Put a record in a lot; null if it is not found or the lot is not
     *  positive. */
    public static NamedArm inLot(Book book, int serial, long contents) {
        NamedArm row = find(book, serial);
        // A lot of 0 means "in none", so only positive contents are accepted.
        if (row == null || contents <= 0L) return null;
        row.lot(contents);
        book.moved();
        return row;
    }

    /** Take a record out of its lot; null if it is not found or in none. */
    public static NamedArm outOfLot(Book book, int serial) {
        NamedArm row = find(book, serial);
        if (row == null || row.lot() == 0L) return null;
        row.lot(0L);
        book.moved();
        return row;
    }

    /** A live record sold: held by the buyer, witnessed. */
    public static Seen sold(Book book, int serial, UUID buyer, String name, long now) {
        NamedArm row = find(book, serial);
        if (row == null || buyer == null || !row.live()) return null;
        Sight sight = new Sight(row.weapon(), serial, buyer, name, true, false,
                row.layer());
        Said said = hold(book, row, sight, now);
        return new Seen(row, 0, false, said);
    }

    /** Someone is back in sight: their unsaid hands are written in order,
     *  and records never said are said out. */
    public static List<Seen> back(Book book, UUID who, long now) {
        List<Seen> lines = new ArrayList<>();
        for (NamedArm row : book.rows()) {
            List<NamedArm.Hand> pending = row.unsaid();
            boolean theirs = false;
            // Iterates over a copy so hands can be removed from pending. They are written oldest
            // first.
            for (NamedArm.Hand hand : List.copyOf(pending)) {
                if (!hand.who().equals(who)) continue;
                pending.remove(hand);
                write(row, hand);
                book.moved();
                theirs = true;
            }
            if (!theirs) continue;
            if (row.state() == NamedArm.State.LOOSE) row.state(NamedArm.State.HELD);
            if (!row.said()) {
                row.said(true);
                row.saidAt(now);
                // The forged flag follows the record's state, because back lines have no stamp.
                lines.add(new Seen(row, 0, row.state() == NamedArm.State.FORGED, Said.OUT));
            }
        }
        return lines;
    }

    /** Mark a live record lost and rearm its trigger; null if it is not
     *  found or not live. */
    public static NamedArm lost(Book book, int serial, String how,
                                long now, boolean witnessed) {
        NamedArm row = find(book, serial);
        if (row == null || !row.live()) return null;
        row.state(NamedArm.State.LOST);
        // The loss is told at once only for a said record seen witnessed. Otherwise quiet() tells
        // it after QUIET_MILLIS.
        row.lost(how, now, row.said() && witnessed);
        // Rearming lets the trigger issue a new record while this one is lost.
        rearm(book, row);
        book.moved();
        return row;
    }

    /** Mark a live, said record kept by someone; false if it is not, or if
     *  they keep it already. */
    public static boolean kept(Book book, int serial, UUID by, String byName, long now) {
        NamedArm row = find(book, serial);
        if (row == null || !row.live() || !row.said()
                || (row.keptAt() > 0L && by.equals(row.keptBy()))) return false;
        row.kept(by, byName, now);
        book.moved();
        return true;
    }

    /** Lost records whose quiet hour has passed untold: marked told and
     *  returned, once. */
    public static List<NamedArm> quiet(Book book, long now) {
        List<NamedArm> due = new ArrayList<>();
        for (NamedArm row : book.rows()) {
            // For example, lost at 0: the record is due at 3,600,000 ms. Setting lostSaid keeps it
            // from being returned again.
            if (row.state() == NamedArm.State.LOST && row.said() && !row.lostSaid()
                    && now - row.lostAt() >= QUIET_MILLIS) {
                row.lostSaid(true);
                book.moved();
                due.add(row);
            }
        }
        return due;
    }

    /** Void a record. */
    public static NamedArm voided(Book book, int serial) {
        NamedArm row = find(book, serial);
        if (row == null || row.state() == NamedArm.State.VOID) return null;
        // A lost record was already rearmed when it was lost.
        boolean wasLost = row.state() == NamedArm.State.LOST;
        row.state(NamedArm.State.VOID);
        // A record voided from any other state releases its trigger here.
        if (!wasLost) rearm(book, row);
        book.moved();
        return row;
    }

    /**
     * Release the trigger spent by this record, if the record still holds
     * it.
     */
    private static void rearm(Book book, NamedArm row) {
        if (row.trigger().isEmpty()) return;
        String key = key(row.trigger(), row.weapon(), row.part());
        Integer spentBy = book.spent().get(key);
        // A trigger already respent by another record stays spent.
        if (spentBy != null && spentBy == row.serial()) book.spent().remove(key);
    }

    /** Said records, newest first, at most {@code limit}. */
    public static List<NamedArm> shown(Book book, int limit) {
        List<NamedArm> out = new ArrayList<>();
        List<NamedArm> rows = book.rows();
        // A limit of 0 or less returns an empty list.
        for (int i = rows.size() - 1; i >= 0 && out.size() < limit; i--) {
            if (rows.get(i).said()) out.add(rows.get(i));
        }
        return out;
    }

    /** When a hand is shown: a dark entry as the hour it fell in, a lit one
     *  as its own time. */
    public static long shownAt(NamedArm.Hand hand) {
        // floorMod rounds negative times down as well. 7,200,500 shows as 7,200,000, and -1 shows
        // as -3,600,000.
        return hand.dark() ? hand.at() - Math.floorMod(hand.at(), HOUR_MILLIS) : hand.at();
    }

    private static void trim(Book book) {
        List<NamedArm> rows = book.rows();
        // Each pass removes the earliest dead or forged row. If only live genuine rows remain, the
        // book is left above KEPT.
        while (rows.size() > KEPT) {
            NamedArm gone = null;
            for (NamedArm row : rows) {
                // Only dead or forged records make room.
                if (!row.live() || row.state() == NamedArm.State.FORGED) {
                    gone = row;
                    break;
                }
            }
            if (gone == null) return;
            rows.remove(gone);
        }
    }
}
