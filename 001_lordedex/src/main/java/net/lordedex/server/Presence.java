package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.lordedex.group.Group;
import net.lordedex.reputation.TrustProfile;

/** A read of who is present, who is away and who is ready to speak. */
public final class Presence {
    private static MinecraftServer server;
    private static PolisState state;
    private static Rules rules = Rules.defaults();

    private Presence() {}

    /**
     * A null rule set falls back to the defaults, so clocks() always has rules to read.
     */
    public static void install(MinecraftServer running, PolisState registry, Rules worldRules) {
        server = running;
        state = registry;
        rules = worldRules == null ? Rules.defaults() : worldRules;
    }

    /**
     * After this, nobody counts as online, lastSeen gives zero for everyone and speakersFor
     * returns the party itself.
     */
    public static void forget() {
        server = null;
        state = null;
        rules = Rules.defaults();
    }

    public static Rules.Clocks clocks() {
        return rules.clocks();
    }

    /** True when the person is connected to the world. */
    public static boolean online(UUID person) {
        // False for everyone until install has supplied a server.
        return person != null && server != null && server.getPlayerList().getPlayer(person) != null;
    }

    /** True when any speaker for the party is online now. */
    public static boolean here(UUID party) {
        for (UUID person : speakersFor(party)) if (online(person)) return true;
        return false;
    }

    /** True when a speaker for the party was seen at or after the given time. */
    public static boolean reachedSince(UUID party, long since) {
        return firstReachAfter(party, since) > 0;
    }

    /**
     * The latest moment at or after the given time that a speaker for the party was seen, now when
     * one is present, or zero when none was seen since then.
     */
    public static long firstReachAfter(UUID party, long since) {
        // Presence wins outright: the current time is returned whatever the given time.
        if (here(party)) return System.currentTimeMillis();
        long best = 0L;
        for (UUID person : speakersFor(party)) {
            long seen = lastSeen(person);
            // Seen at the given time counts. With the given time at 1000 and speakers last seen at
            // 900 and 1500, the answer is 1500. Never-seen speakers (zero) never beat the starting
            // zero.
            if (seen >= since && seen > best) best = seen;
        }
        return best;
    }

    /** The last time the person was seen, as a Unix millisecond, or zero when never seen. */
    public static long lastSeen(UUID person) {
        if (online(person)) return System.currentTimeMillis();
        if (state == null || person == null) return 0L;
        TrustProfile profile = state.profiles.get(person);
        return profile == null ? 0L : profile.lastSeen();
    }

    /** True when the person was seen within the active window ending at the given time. */
    public static boolean active(UUID person, long now) {
        long seen = lastSeen(person);
        // Never seen is never active. The window end is inclusive: with a 600000 window, someone
        // seen at 1000 is still active at 601000.
        return seen > 0 && now - seen <= clocks().activeMillis();
    }

    /**
     * How long the party has been away, in milliseconds. Zero when present now, Long.MAX_VALUE
     * when no speaker was ever seen.
     */
    public static long awayFor(UUID party, long now) {
        if (here(party)) return 0L;
        long nearest = 0L;
        for (UUID person : speakersFor(party)) nearest = Math.max(nearest, lastSeen(person));
        // No speaker with a recorded sighting, including a group with no binders, reads as away
        // forever.
        if (nearest <= 0) return Long.MAX_VALUE;
        // Clamped so a sighting later than the given time reads as present, not negative.
        return Math.max(0L, now - nearest);
    }

    /**
     * Whom a channel speaks to. The party itself when it is not a group, otherwise the group
     * members who can bind it.
     */
    public static List<UUID> speakersFor(UUID party) {
        if (party == null) return List.of();
        Group body = state == null ? null : state.groups.get(party);
        // A party that is not a group, or any party while no state is installed, speaks for
        // itself.
        if (body == null) return List.of(party);
        List<UUID> binders = new ArrayList<>();
        // A group whose members cannot bind yields an empty list, so it is never here and never
        // reached.
        for (UUID member : body.roles().keySet())
            if (body.canBind(member)) binders.add(member);
        return binders;
    }
}
