package net.lordedex.law;

import java.util.List;
import java.util.UUID;

/**
 * A mark against an offender: what they owe the creditor, the bounty on
 * them, and the hot window and lapse clock that bound the hunt.
 */
public final class Mark {

    private long id;
    private UUID offender;
    private String offenderName = "";
    private UUID creditor;
    private String creditorName = "";
    private RenegadeKind kind = RenegadeKind.BLOOD;
    private long hotUntil;
    private long lapseAt;
    private long at;
    private int owed;
    private int bounty;
    private String dimension = "";
    private int chunkX;
    private int chunkZ;
    private int rung;
    private boolean hunted;
    private boolean caught;
    private boolean outlasted;
    private java.util.List<UUID> offenderBodies;
    private java.util.List<UUID> creditorBodies;
    /**
     * Whether the mark is frozen. A frozen mark's lapse clock is held and
     * does not run again on {@link #resume}, only on {@link #thaw}.
     */
    private boolean frozen;
    /** What the held lapse clock had left to run. */
    private long lapseLeft;
    /** When the mark was frozen. */
    private long frozenAt;

    /** How long after it was laid a mark no longer live may be archived. */
    public static final long ARCHIVE_MILLIS = 30L * 24 * 60 * 60_000L;

    /** The provocation window: ten minutes. */
    public static final long PROVOCATION_MILLIS = 10L * 60_000L;

    /** The defence window: seven days. */
    public static final long DEFENCE_MILLIS = 7L * 24 * 60 * 60_000L;

    public Mark() {}

    public Mark(long id, UUID offender, String offenderName, UUID creditor, String creditorName,
                RenegadeKind kind, int owed, int bounty, long at, long hotWindow,
                String dimension, int chunkX, int chunkZ, int rung, boolean hunted) {
        this.rung = rung;
        this.hunted = hunted;
        this.id = id;
        this.offender = offender;
        this.offenderName = offenderName == null ? "" : offenderName;
        this.creditor = creditor;
        this.creditorName = creditorName == null ? "" : creditorName;
        this.kind = kind;
        this.owed = owed;
        this.bounty = bounty;
        this.at = at;
        // A kind with no positive lapse leaves lapseAt at zero, which standing reads as never
        // lapsing.
        this.lapseAt = kind.lapseMillis() <= 0L ? 0L : at + kind.lapseMillis();
        // A window of zero or less leaves the mark never hot.
        this.hotUntil = hotWindow <= 0L ? 0L : at + hotWindow;
        this.dimension = dimension == null ? "" : dimension;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public long id() { return id; }
    public UUID offender() { return offender; }
    public String offenderName() { return offenderName; }
    public UUID creditor() { return creditor; }
    public String creditorName() { return creditorName; }
    /**
     * Falls back to BLOOD when kind is null.
     */
    public RenegadeKind kind() { return kind == null ? RenegadeKind.BLOOD : kind; }
    public int owed() { return owed; }
    public int bounty() { return bounty; }
    public long at() { return at; }
    public long lapseAt() { return lapseAt; }
    public long hotUntil() { return hotUntil; }

    /** Whether the hot window is held or still running. */
    public boolean hot(long worldMillis) {
        // A held window counts as hot for as long as it is held, whatever the time.
        return hotLeft > 0L || hotUntil > 0L && worldMillis < hotUntil;
    }

    /** Whether the hot window, or the lapse clock of a mark not frozen, is held. */
    public boolean paused() {
        // A frozen mark's held lapse is not a pause; it waits for thaw rather than resume.
        return hotLeft > 0L || (lapseLeft > 0L && !frozen);
    }

    /**
     * Hold the hot window and the lapse clock while the offender is
     * away. Returns whether either was running.
     */
    public boolean pause(long worldMillis) {
        boolean moved = false;
        // Hot until 10,000 and paused at 4,000 holds 6,000. Resumed at 20,000, the mark is hot
        // until 26,000. hotUntil is zero while the window is held.
        if (hotUntil > worldMillis) {
            hotLeft = hotUntil - worldMillis;
            hotUntil = 0L;
            moved = true;
        }
        // lapseAt is zero while held, and standing reads zero as not lapsed, so a paused mark that
        // owes stays standing. On a frozen mark lapseAt is already zero, and nothing moves.
        if (lapseAt > worldMillis) {
            lapseLeft = lapseAt - worldMillis;
            lapseAt = 0L;
            moved = true;
        }
        return moved;
    }

    /**
     * Run the held window, and the held lapse clock unless frozen, again
     * from now. Returns whether either moved.
     */
    public boolean resume(long worldMillis) {
        boolean moved = false;
        if (hotLeft > 0L) {
            hotUntil = worldMillis + hotLeft;
            hotLeft = 0L;
            moved = true;
        }
        // A frozen mark keeps its lapse held; only thaw restarts it.
        if (lapseLeft > 0L && !frozen) {
            lapseAt = worldMillis + lapseLeft;
            lapseLeft = 0L;
            moved = true;
        }
        return moved;
    }

    /** What the hot window had left to run, kept across a pause. */
    private long hotLeft;

    /** Whether the mark is frozen. */
    public boolean frozen() { return frozen; }

    /** When the mark was frozen. */
    public long frozenAt() { return frozenAt; }

    /** Freeze the mark and hold its lapse clock; returns false if it was already frozen. */
    public boolean freeze(long worldMillis) {
        if (frozen) return false;
        frozen = true;
        frozenAt = worldMillis;
        // A lapse already held by a pause stays in lapseLeft unchanged.
        if (lapseAt > worldMillis) {
            lapseLeft = lapseAt - worldMillis;
            lapseAt = 0L;
        }
        return true;
    }

    /** Let the mark run again, restarting a held lapse clock when {@code lapseHeld}. */
    public void thaw(long worldMillis, boolean lapseHeld) {
        frozen = false;
        // When lapseHeld is false, the remainder stays in lapseLeft, and a later resume restarts
        // it because frozen is now false.
        if (lapseHeld && lapseLeft > 0L) {
            lapseAt = worldMillis + lapseLeft;
            lapseLeft = 0L;
        }
    }

    /**
     * The offender was caught: the heat ends now, held or running, while
     * the charge stays.
     */
    public void caught(long worldMillis) {
        // A window already over keeps its old end, and a window never set stays zero.
        if (hotUntil > worldMillis) hotUntil = worldMillis;
        hotLeft = 0L;
        caught = true;
    }

    public int rung() { return rung; }

    public boolean hunted() { return hunted; }

    /** Mark the offender as hunted. */
    public void watched() {
        this.hunted = true;
    }

    /** Whether this mark's offender was caught. */
    public boolean wasCaught() {
        return caught;
    }

    /**
     * Whether this mark has just been outlasted: hunted, never caught, and
     * its hot window over. Answers true only once.
     */
    public boolean outlastedNow(long worldMillis) {
        // hotUntil of zero or less rules out a mark that was never hot, so only a running window
        // that ran out is outlasted.
        if (outlasted || caught || !hunted || hot(worldMillis) || hotUntil <= 0L) return false;
        this.outlasted = true;
        return true;
    }

    public boolean outlasted() {
        return outlasted;
    }

    /** The dimension the mark was laid in. */
    public String dimension() {
        return dimension;
    }

    /**
     * Record the bodies on each side when the mark was laid; a
     * {@code null} list stays {@code null}.
     */
    public void sides(java.util.List<UUID> offenderBodies, java.util.List<UUID> creditorBodies) {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's lists do not
        // reach the mark. It throws on a null element.
        this.offenderBodies = offenderBodies == null ? null : java.util.List.copyOf(offenderBodies);
        this.creditorBodies = creditorBodies == null ? null : java.util.List.copyOf(creditorBodies);
    }

    public java.util.List<UUID> offenderBodies() { return offenderBodies; }
    public java.util.List<UUID> creditorBodies() { return creditorBodies; }

    public int chunkX() { return chunkX; }
    public int chunkZ() { return chunkZ; }

    /**
     * Whether this mark still carries a charge: something is owed and the
     * lapse clock has not run out.
     */
    public boolean standing(long worldMillis) {
        // A lapseAt of zero means the mark never lapses, or that its lapse is held.
        return owed > 0
                && (lapseAt <= 0L || worldMillis < lapseAt);
    }

    /** Whether this mark names {@code victim} as the creditor and is still {@link #live}. */
    public boolean wrongs(UUID victim, long worldMillis) {
        return victim != null && victim.equals(creditor) && live(worldMillis);
    }

    /** Whether this mark is {@link #standing} or {@link #hot}. */
    public boolean live(long worldMillis) {
        return standing(worldMillis) || hot(worldMillis);
    }

    /**
     * Whether this mark is no longer live and was laid more than
     * {@link #ARCHIVE_MILLIS} ago.
     */
    public boolean archived(long worldMillis) {
        // The mark must be more than thirty days old; exactly thirty days does not archive it.
        return !live(worldMillis) && worldMillis - at > ARCHIVE_MILLIS;
    }

    /**
     * Take what is owed out of {@code coins}.
     *
     * @return the change left over
     */
    public int settle(int coins) {
        // With 30 owed and 50 coins, owed drops to 0 and 20 is returned as change.
        int taken = Math.min(coins, owed);
        this.owed -= taken;
        return coins - taken;
    }
}
