package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One named weapon and its history: who held it first, every hand it
 * passed through, and how it was lost or kept.
 */
public final class NamedArm {

    private int serial;
    private String weapon;
    private int part;
    private String trigger;
    private String event;

    private long issuedAt;
    private int layer;

    /** The operator's name, or {@code null} when none was recorded. */
    private String operator;

    /** The serial this one was copied from; zero when none. */
    private int copyOf;

    /** Where the weapon stands. */
    public enum State {
        LOOSE,
        HELD,
        /** Gone: no longer live. */
        LOST,
        /** Gone: no longer live. */
        VOID,
        /** A forgery: never genuine, though still live. */
        FORGED
    }

    /**
     * A new arm starts loose.
     */
    private State state = State.LOOSE;

    /** One hand that held the weapon, and when. */
    public static final class Hand {
        private UUID who;
        private String name;
        private long at;
        private boolean dark;

        public Hand() {}

        public Hand(UUID who, String name, long at, boolean dark) {
            this.who = who;
            this.name = name;
            this.at = at;
            this.dark = dark;
        }

        public UUID who() { return who; }
        /**
         * A null name reads as empty here, while who stays null.
         */
        public String name() { return name == null ? "" : name; }
        public long at() { return at; }
        public boolean dark() { return dark; }
    }

    private boolean said;

    private UUID firstHolder;
    private String firstHolderName;
    private long firstHeldAt;
    private UUID holder;
    private String holderName;
    private long heldAt;
    private List<Hand> hands = new ArrayList<>();
    /** Hands not yet said. */
    private List<Hand> unsaid = new ArrayList<>();

    private String lostHow;
    private long lostAt;

    /** Whether the loss was said. */
    private boolean lostSaid;
    private long saidAt;

    private long lot;

    /** Who kept it, and when. */
    private UUID keptBy;
    private String keptByName;
    private long keptAt;

    public NamedArm() {}

    /**
     * Package-private, so armed records with history are built only within this package. The
     * public no-arg constructor leaves strings null, and the accessors read them as empty.
     */
    NamedArm(int serial, String weapon, int part, String trigger, String event,
             long issuedAt, int layer) {
        this.serial = serial;
        this.weapon = weapon;
        this.part = part;
        this.trigger = trigger;
        this.event = event;
        this.issuedAt = issuedAt;
        this.layer = layer;
    }

    public int serial() { return serial; }
    public String weapon() { return weapon == null ? "" : weapon; }
    public int part() { return part; }
    public String trigger() { return trigger == null ? "" : trigger; }
    public String event() { return event == null ? "" : event; }

    /**
     * Unlike the other string accessors, this returns null rather than empty when none is
     * recorded.
     */
    public String operator() { return operator; }
    public int copyOf() { return copyOf; }

    public State state() { return state; }

    /** Genuine when not forged and it has a trigger. */
    public boolean genuine() { return state != State.FORGED && !trigger().isEmpty(); }

    /** Whether it is still in play: loose, held or forged. */
    public boolean live() {
        // LOST and VOID are the only states that are not live. A new state is not live unless it
        // is added here.
        return state == State.LOOSE || state == State.HELD || state == State.FORGED;
    }

    public long issuedAt() { return issuedAt; }
    public int layer() { return layer; }
    public boolean said() { return said; }
    public UUID firstHolder() { return firstHolder; }
    /**
     * Only the name is mapped to empty; firstHolder may still be null.
     */
    public String firstHolderName() { return firstHolderName == null ? "" : firstHolderName; }
    public long firstHeldAt() { return firstHeldAt; }
    public UUID holder() { return holder; }
    public String holderName() { return holderName == null ? "" : holderName; }
    public long heldAt() { return heldAt; }
    /**
     * Returns the live list when set, so callers can change it. When unset it returns an immutable
     * empty list, which rejects additions.
     */
    public List<Hand> hands() { return hands == null ? List.of() : hands; }
    /** Mutable; created on first use. */
    public List<Hand> unsaid() { if (unsaid == null) unsaid = new ArrayList<>(); return unsaid; }
    /** How it was lost, or empty while it has not been. */
    public String lostHow() { return lostHow == null ? "" : lostHow; }
    public long lostAt() { return lostAt; }
    public boolean lostSaid() { return lostSaid; }
    public long saidAt() { return saidAt; }

    public long lot() { return lot; }

    /**
     * Setters are package-private, so only code in this package changes an arm.
     */
    void lot(long v) { this.lot = v; }
    public UUID keptBy() { return keptBy; }
    public String keptByName() { return keptByName == null ? "" : keptByName; }
    public long keptAt() { return keptAt; }

    /** Mutable; created on first use. */
    List<Hand> handsForWriting() { if (hands == null) hands = new ArrayList<>(); return hands; }

    void operator(String v) { this.operator = v; }

    void copyOf(int v) { this.copyOf = v; }
    void state(State v) { this.state = v; }
    void said(boolean v) { this.said = v; }
    void saidAt(long v) { this.saidAt = v; }
    /**
     * Sets only the first holder; the current holder and the hands are left as they are.
     */
    void first(UUID who, String name, long at) {
        this.firstHolder = who; this.firstHolderName = name; this.firstHeldAt = at;
    }
    void holder(UUID who, String name, long at) {
        this.holder = who; this.holderName = name; this.heldAt = at;
    }
    /**
     * Records the loss without changing state, which is set apart through state.
     */
    void lost(String how, long at, boolean said) {
        this.lostHow = how; this.lostAt = at; this.lostSaid = said;
    }

    /**
     * Records the keeper without changing state or holder.
     */
    void kept(UUID who, String name, long at) {
        this.keptBy = who; this.keptByName = name; this.keptAt = at;
    }

    void lostSaid(boolean v) { this.lostSaid = v; }
}
