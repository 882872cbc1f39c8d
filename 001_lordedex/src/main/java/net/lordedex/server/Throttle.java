package net.lordedex.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;

/**
 * Per-player token bucket limiting how fast a player's actions are accepted. Refusals send
 * {@code polis.err.too_fast} at most once a second.
 */
public final class Throttle {

    private static final int PER_SECOND = 16;   // tokens refilled per second
    private static final long TOKEN = 1000L;    // cost of one action, in thousandths of a token
    /**
     * 16 × 1000 = 16,000 thousandths, so a full bucket allows a burst of 16 actions.
     */
    private static final long FULL = TOKEN * PER_SECOND;
    private static final long TELL_EVERY_MILLIS = 1000L;
    private static final long FORGET_AFTER_MILLIS = 60_000L;

    private static final Map<UUID, Bucket> buckets = new HashMap<>();
    private static long sweptAt;

    private Throttle() {
    }

    /** Whether one action may proceed; spends a token if so, otherwise tells the player (capped). */
    public static boolean accepts(ServerPlayer player) {
        long now = System.currentTimeMillis();
        // Sweeping runs at most once per FORGET_AFTER_MILLIS, whatever the call rate.
        sweep(now);
        // A new bucket starts full, so a first-time player gets the whole burst.
        Bucket bucket = buckets.computeIfAbsent(player.getUUID(), id -> new Bucket(now));
        bucket.fill(now);
        if (bucket.tokens >= TOKEN) {
            bucket.tokens -= TOKEN;
            return true;
        }
        // toldAt starts at 0, so a bucket's first refusal always sends the notice.
        if (now - bucket.toldAt >= TELL_EVERY_MILLIS) {
            bucket.toldAt = now;
            Net.toPlayer(player, new PolisPayloads.Notice("polis.err.too_fast", List.of(), true));
        }
        return false;
    }

    /** Drops buckets untouched for a minute; they would be full again anyway. */
    private static void sweep(long now) {
        if (now - sweptAt < FORGET_AFTER_MILLIS) {
            return;
        }
        sweptAt = now;
        Iterator<Bucket> books = buckets.values().iterator();
        while (books.hasNext()) {
            // filledAt moves on every accepts call, so only idle buckets go. Refilling from empty
            // takes 1 s, so after 60 s idle the bucket would be full.
            if (now - books.next().filledAt >= FORGET_AFTER_MILLIS) {
                books.remove();
            }
        }
    }

    private static final class Bucket {
        private long tokens = FULL;
        private long filledAt;
        private long toldAt;

        private Bucket(long now) {
            this.filledAt = now;
        }

        private void fill(long now) {
            // PER_SECOND tokens a second equals PER_SECOND thousandths a millisecond
            long gained = Math.max(0L, now - filledAt) * PER_SECOND;
            filledAt = now;
            tokens = Math.min(FULL, tokens + gained);
        }
    }
}
