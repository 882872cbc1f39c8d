package net.lordedex.law;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One offending visit: who entered whose land, where, and what they did
 *  there. */
public final class Offence {

    private long id;
    /** The offender. */
    private UUID offender;
    /**
     * Names and dimension default to empty strings, not null.
     */
    private String offenderName = "";
    private UUID holder;
    private String holderName = "";
    private String dimension = "";
    private int chunkX;
    private int chunkZ;
    private long enteredAt;
    private long leftAt;
    private int deepestChunks;
    private int deepestTrespassed;
    /** Amounts per kind; each kind's cap applies to its total when marks are
     *  read. */
    private final Map<OffenceKind, Integer> tally = new EnumMap<>(OffenceKind.class);

    /** The itemized acts, up to {@link #MAX_ACTS}. */
    private final List<Act> acts = new ArrayList<>();
    /** Acts not kept, past the cap. */
    private int actsDropped;
    /** Whether this visit has been reckoned. */
    private boolean settled;
    private boolean presentBefore;
    /** Marks forgiven; subtracted from the raw total. */
    private int forgiven;
    private long decayFrom;

    public Offence() {
    }

    public boolean presentBefore() { return presentBefore; }
    public void presentBefore(boolean value) { presentBefore = value; }

    public Offence(long id, UUID offender, String offenderName,
                   UUID holder, String holderName, String dimension, long enteredAt) {
        this.id = id;
        this.offender = offender;
        this.offenderName = offenderName;
        this.holder = holder;
        this.holderName = holderName;
        this.dimension = dimension;
        this.enteredAt = enteredAt;
        // leftAt starts at enteredAt, so minutes() is 0 until leaving is recorded.
        this.leftAt = enteredAt;
    }

    /** Adds to the tally without keeping an act. */
    public void record(OffenceKind kind, int amount) {
        // Amounts add up per kind. A kind is present once recorded, even with amount 0, which is
        // what entered() tests.
        tally.merge(kind, amount, Integer::sum);
    }

    /** Adds to the tally and keeps the act; past the cap it is only counted
     *  as dropped. */
    public void record(OffenceKind kind, int amount, long at, int x, int y, int z, String what) {
        record(kind, amount);
        // The tally still grows past MAX_ACTS (200). Only the itemized act is dropped and counted.
        if (acts.size() >= MAX_ACTS) { actsDropped++; return; }
        acts.add(new Act(at, kind, x, y, z, what, amount));
    }

    /** Whether this visit holds an ENTRY. */
    public boolean entered() { return tally.containsKey(OffenceKind.ENTRY); }

    /** The kept acts. */
    public List<Act> acts() { return acts; }
    public int actsDropped() { return actsDropped; }

    /** The raw total less what was forgiven, never below 0. */
    public int marks() { return Math.max(0, rawMarks() - forgiven); }

    /** Each kind's amount times its weight, capped per visit, summed. */
    public int rawMarks() {
        int marks = 0;
        for (Map.Entry<OffenceKind, Integer> entry : tally.entrySet()) {
            OffenceKind kind = entry.getKey();
            // The cap applies to each kind's total, not to each act. For example, BLOCK_BROKEN 15
            // times gives 15 × 3 = 45, capped to 30.
            marks += Math.min(entry.getValue() * kind.weight(), kind.capPerVisit());
        }
        return marks;
    }

    /** Marks forgiven. */
    public int forgiven() { return forgiven; }
    public void forgiven(int forgiven) { this.forgiven = forgiven; }

    public long decayFrom() { return decayFrom; }
    public void decayFrom(long decayFrom) { this.decayFrom = decayFrom; }

    /** The amounts per kind. */
    public Map<OffenceKind, Integer> tally() { return tally; }

    // ── Accessors ──────────────────────────────────────────────────────────
    public long id() { return id; }
    public void id(long value) { id = value; }
    public UUID offender() { return offender; }
    public void offender(UUID value) { offender = value; }
    public String offenderName() { return offenderName; }
    public void offenderName(String value) { offenderName = value; }
    public UUID holder() { return holder; }
    public void holder(UUID value) { holder = value; }
    public String holderName() { return holderName; }
    public void holderName(String value) { holderName = value; }
    public String dimension() { return dimension; }
    public void dimension(String value) { dimension = value; }
    public int chunkX() { return chunkX; }
    public void chunkX(int value) { chunkX = value; }
    public int chunkZ() { return chunkZ; }
    public void chunkZ(int value) { chunkZ = value; }
    public long enteredAt() { return enteredAt; }
    public void enteredAt(long value) { enteredAt = value; }
    public long leftAt() { return leftAt; }
    public void leftAt(long value) { leftAt = value; }

    public int deepestChunks() { return deepestChunks; }
    public void deepestChunks(int value) { deepestChunks = value; }
    public int deepestTrespassed() { return deepestTrespassed; }
    public void deepestTrespassed(int value) { deepestTrespassed = value; }
    /** Whether this visit has been reckoned. */
    public boolean settled() { return settled; }
    public void settled(boolean value) { settled = value; }

    /** Whole minutes from entering to leaving, never below 0. */
    public long minutes() { return Math.max(0, (leftAt - enteredAt) / 60_000L); }

    private static final int MAX_ACTS = 200;

    /** One itemized act. */
    public static final class Act {
        private long at;
        private OffenceKind kind;
        private int x;
        private int y;
        private int z;
        private String what = "";
        private int amount = 1;

        public Act() {
        }

        public Act(long at, OffenceKind kind, int x, int y, int z, String what, int amount) {
            this.at = at;
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            // A null description becomes an empty string. what() repeats the guard for acts built
            // by the empty constructor.
            this.what = what == null ? "" : what;
            this.amount = amount;
        }

        public long at() { return at; }
        public OffenceKind kind() { return kind; }
        public int x() { return x; }
        public int y() { return y; }
        public int z() { return z; }
        public String what() { return what == null ? "" : what; }
        /** How many this act stands for; at least 1. */
        public int amount() { return Math.max(1, amount); }
    }
}
