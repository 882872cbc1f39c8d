package net.lordedex.reputation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// A player's standing: contracts signed, kept and broken, vouches, and time played.
public final class TrustProfile {

    private UUID player;
    private String name = "";
    private int signed;
    private int fulfilled;
    private int breached;
    private int vouchBurns;
    private transient int convictions;
    private transient int marks;
    private transient int killings;
    private transient int caught;
    private long lastSeen;
    // When the player was first seen here.
    private long firstSeen;
    // Lifetime seconds played.
    private long playedSeconds;
    // One-shot notices: each is shown only once.
    private boolean welcomed;
    private boolean lootExplained;
    private long digestAt;
    // Seconds by day, for credit measured over a short span rather than a lifetime
    // — see Played.
    private final Map<Long, Long> playedByDay = new LinkedHashMap<>();
    // Vouches, as given and received: a name against each id.
    private final Map<UUID, String> vouchers = new LinkedHashMap<>();
    private final Map<UUID, String> vouchedFor = new LinkedHashMap<>();
    // Vouches offered but not yet accepted.
    private final Map<UUID, String> vouchOffers = new LinkedHashMap<>();
    // The voucher names returned last time; not saved.
    private transient Map<UUID, String> vouchersShown;
    // Broken contracts, as moments.
    private final List<Breach> breaches = new ArrayList<>();
    // People this one has signed with.
    private final Set<UUID> keptWith = new LinkedHashSet<>();

    public TrustProfile() {}

    public TrustProfile(UUID player, String name) {
        this.player = player;
        // The name is stored as given, so a null here replaces the empty default.
        this.name = name;
    }

    public UUID player() {
        return player;
    }

    public void player(UUID player) {
        this.player = player;
    }

    public String name() {
        return name;
    }

    public void name(String name) {
        this.name = name;
    }

    public int signed() {
        return signed;
    }

    public void signed(int signed) {
        this.signed = signed;
    }

    public int fulfilled() {
        return fulfilled;
    }

    public void fulfilled(int fulfilled) {
        this.fulfilled = fulfilled;
    }

    public int breached() {
        return breached;
    }

    public void breached(int breached) {
        this.breached = breached;
    }

    public int vouchBurns() {
        return vouchBurns;
    }

    public void vouchBurns(int vouchBurns) {
        this.vouchBurns = vouchBurns;
    }

    // The counts below are transient: they are left out of the save and have to
    // be set again after loading.

    public int convictions() {
        return convictions;
    }

    public void convictions(int convictions) {
        this.convictions = convictions;
    }

    public int marks() {
        return marks;
    }

    public void marks(int marks) {
        this.marks = marks;
    }

    public int killings() {
        return killings;
    }

    public void killings(int killings) {
        this.killings = killings;
    }

    public int caught() {
        return caught;
    }

    public void caught(int caught) {
        this.caught = caught;
    }

    public long lastSeen() {
        return lastSeen;
    }

    public void lastSeen(long at) {
        // Only ever moves forward.
        this.lastSeen = Math.max(lastSeen, at);
    }

    public long firstSeen() {
        return firstSeen;
    }

    /** Sets the first arrival on a profile never seen before, and moves lastSeen forward. */
    public void arrived(long at) {
        // firstSeen is set only while both times are still zero. Once lastSeen is set, a zero
        // firstSeen stays zero.
        if (firstSeen == 0 && lastSeen == 0) firstSeen = at;
        lastSeen(at);
    }

    /** Credit a session to the lifetime total and to the day it was played on. */
    public void played(long now, long seconds) {
        // Zero or negative seconds change neither the lifetime total nor the days.
        if (seconds <= 0) return;
        playedSeconds += seconds;
        Played.add(playedByDay, now, seconds);
    }

    /** Raise the lifetime total to at least the given value, without dating it. */
    public void playedAtLeast(long seconds) {
        // Never lowers the total. These seconds go into no day, so playedWithin does not count
        // them.
        this.playedSeconds = Math.max(playedSeconds, seconds);
    }

    /** Lifetime seconds played. */
    public long playedSeconds() {
        return playedSeconds;
    }

    public long digestAt() {
        return digestAt;
    }

    public void digestAt(long at) {
        this.digestAt = at;
    }

    public boolean welcomed() {
        return welcomed;
    }

    /** True the first time only. */
    public boolean welcome() {
        if (welcomed) return false;
        welcomed = true;
        return true;
    }

    /** True the first time only. */
    public boolean explainLoot() {
        if (lootExplained) return false;
        lootExplained = true;
        return true;
    }

    /** Seconds played in the last {@code days} days, as far back as is kept. */
    public long playedWithin(long now, int days) {
        return Played.within(playedByDay, now, days);
    }

    /**
     * These getters return the live maps, so changes made through them change the profile.
     */
    public Map<UUID, String> vouchers() {
        return vouchers;
    }

    public Map<UUID, String> vouchedFor() {
        return vouchedFor;
    }

    public Map<UUID, String> vouchOffers() {
        return vouchOffers;
    }

    /** The voucher names returned at the last asking - all of them, before there was one. */
    public Map<UUID, String> vouchersShown() {
        // Until a shown map is set, this is the live vouchers map itself, not a copy.
        return vouchersShown == null ? vouchers : vouchersShown;
    }

    public void vouchersShown(Map<UUID, String> shown) {
        this.vouchersShown = shown;
    }

    /**
     * Keep the moment of a breach. Breaches more than {@link #BREACH_DAYS} days
     * older than this one are dropped, and at most {@link #BREACH_MOST} are kept,
     * the oldest going first.
     */
    public void breach(Breach breach) {
        breaches.add(breach);
        // The horizon is measured from the new breach's own time, not from now. A breach added out
        // of order therefore drops nothing newer than its own horizon.
        long horizon = breach.at() - BREACH_WINDOW_MILLIS;
        breaches.removeIf(b -> b.at() < horizon);
        while (breaches.size() > BREACH_MOST) breaches.remove(0);
    }

    /**
     * The live list: changes made through it skip the window and the cap.
     */
    public List<Breach> breaches() {
        return breaches;
    }

    /** Breaches at or after {@code since}. */
    public int breachesSince(long since) {
        int n = 0;
        // The bound is inclusive: a breach at exactly since counts.
        for (Breach b : breaches) if (b.at() >= since) n++;
        return n;
    }

    /**
     * Like breachesSince, but only breaches marked away are counted.
     */
    public int awayBreachesSince(long since) {
        int n = 0;
        for (Breach b : breaches) if (b.at() >= since && b.away()) n++;
        return n;
    }

    public Set<UUID> keptWith() {
        // The live set, returned as it is.
        return keptWith;
    }

    public static final int BREACH_DAYS = 365;
    private static final int BREACH_MOST = 64;
    /**
     * 365 days is 31,536,000,000 ms, more than an int holds. The 24L makes the product a long
     * before it overflows.
     */
    private static final long BREACH_WINDOW_MILLIS = BREACH_DAYS * 24L * 60L * 60L * 1000L;
}
