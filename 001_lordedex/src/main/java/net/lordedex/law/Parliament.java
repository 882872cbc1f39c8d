package net.lordedex.law;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The council as it stands between elections: which players hold the
 * seats, when the term ends, and how many terms each has served.
 */
public final class Parliament {

    /** How many seats the council holds. */
    public static final int SEATS = 7;

    /** A term on the bench before the next election: seven days. */
    public static final long TERM_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /** The fewest voters a case ever needs. */
    public static final int MIN_VOTERS = 3;

    /** Voters a case needs: a majority of the eligible, but never fewer than {@link #MIN_VOTERS}. */
    public static int quorum(int eligible) {
        return quorum(eligible, MIN_VOTERS);
    }

    /**
     * Voters a case needs: a majority of the eligible, but never fewer
     * than the floor.
     */
    public static int quorum(int eligible, int floor) {
        // A majority is half the eligible rounded down, plus one. For example, 10 eligible need 6,
        // while 4 eligible give 3 and the floor of 3 keeps it at 3. Zero eligible still need the
        // floor.
        return Math.max(floor, eligible / 2 + 1);
    }

    /**
     * Insertion-ordered, so seats() lists members in the order they were seated.
     */
    private final Map<UUID, String> seats = new LinkedHashMap<>();
    private long termEndsAt;
    private long term;
    /** When each member took the bench, held while renewed across terms. */
    private final Map<UUID, Long> since = new LinkedHashMap<>();
    /** How many terms each inhabitant has served. Only grows. */
    private final Map<UUID, Integer> terms = new LinkedHashMap<>();
    /** The size scaled to ({@code 0} until a resize decides otherwise). */
    private int size;
    /** When it was last scaled. */
    private long sizedAt;
    /** The active count it was scaled to. */
    private int sizedActive;
    private int sizedMarked;

    /**
     * The council size: the scaled count once a resize has set one, the
     * fallback until then.
     */
    public int size(int fallback) {
        // Zero means no resize has happened yet. A resize to zero or below also falls back.
        return size > 0 ? size : fallback;
    }

    /** When the size was last scaled (ms). */
    public long sizedAt() {
        return sizedAt;
    }

    /** The active count the size was scaled to. */
    public int sizedActive() {
        return sizedActive;
    }

    /** The marked count recorded at the last scale. */
    public int sizedMarked() {
        return sizedMarked;
    }

    /**
     * Records a scale: the new seat count, the active count it answered,
     * the marked count behind it, and when. Returns whether the size moved.
     */
    public boolean resize(int seats, int active, int marked, long now) {
        // This is compared before the overwrite, so the very first resize reports a move unless it
        // sets zero.
        boolean moved = seats != size;
        this.size = seats;
        this.sizedAt = now;
        this.sizedActive = active;
        this.sizedMarked = marked;
        return moved;
    }

    /** Player to name they took office under, as a read-only view. */
    public Map<UUID, String> seats() {
        return Collections.unmodifiableMap(seats);
    }

    /** When the term ends and the next council is elected. */
    public long termEndsAt() {
        return termEndsAt;
    }

    /** Sets when the term ends. */
    public void termEndsAt(long termEndsAt) {
        this.termEndsAt = termEndsAt;
    }

    /** Which term this is. */
    public long term() {
        return term;
    }

    /** Sets the term number. */
    public void term(long term) {
        this.term = term;
    }

    /** Whether this player is on the bench. */
    public boolean seated(UUID player) {
        return seats.containsKey(player);
    }

    /**
     * Puts a player on the bench, or refreshes their name when already
     * seated. Returns whether they were newly seated.
     */
    public boolean seat(UUID player, String name, long now) {
        if (player == null) {
            return false;
        }
        if (seats.containsKey(player)) {
            // A seated player only has their name refreshed. Their term count does not grow.
            seats.put(player, name == null ? "" : name);
            // This keeps the original start, and fills one in if it was somehow missing.
            since.putIfAbsent(player, now);
            return false;
        }
        seats.put(player, name == null ? "" : name);
        since.put(player, now);
        terms.merge(player, 1, Integer::sum);
        return true;
    }

    /** Takes a player off the bench. Returns whether they were seated. */
    public boolean unseat(UUID player) {
        // The term count stays, so the player still shows in termsServed and everSeated.
        since.remove(player);
        return seats.remove(player) != null;
    }

    /**
     * Seats a whole new council and starts the term. Replaces the bench
     * outright. A member renewed from the last term keeps the time they
     * first took the bench in {@link #seatedSince}.
     */
    public void newTerm(Map<UUID, String> winners, long now) {
        Map<UUID, Long> kept = new LinkedHashMap<>();
        for (UUID player : winners.keySet()) {
            // Start times are gathered before the clear below wipes them. Only a player seated
            // right now keeps theirs.
            Long stretch = seats.containsKey(player) ? since.get(player) : null;
            kept.put(player, stretch == null ? now : stretch);
        }
        seats.clear();
        since.clear();
        for (Map.Entry<UUID, String> e : winners.entrySet()) {
            seats.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
            since.put(e.getKey(), kept.get(e.getKey()));
            // Every winner counts a term, renewed members included.
            terms.merge(e.getKey(), 1, Integer::sum);
        }
        // The term number moves once per call. termEndsAt is left for the caller to set.
        term++;
    }

    /** When this member took the bench, or 0 when they are not seated. */
    public long seatedSince(UUID player) {
        if (!seats.containsKey(player)) {
            return 0L;
        }
        // A seated player with no recorded start reads as 0.
        return since.getOrDefault(player, 0L);
    }

    /** How many terms this inhabitant has served. Zero for one who never did. */
    public int termsServed(UUID player) {
        return terms.getOrDefault(player, 0);
    }

    /** Every inhabitant who has ever served, in the order they first did. */
    public Set<UUID> everSeated() {
        Set<UUID> ever = new LinkedHashSet<>(terms.keySet());
        // Anyone seated but missing from the term counts is appended after those who have served.
        ever.addAll(seats.keySet());
        return ever;
    }
}
