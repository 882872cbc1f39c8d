package net.lordedex.server;

import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Pure arithmetic for bonds and draws. Nothing here knows a Minecraft class.
 */
public final class GuardRule {

    /** One day, in minutes. */
    public static final int PAY_MINUTES = 24 * 60;

    /** Grace past a bond's two-week term before it counts as unread. */
    static final long UNREAD_MILLIS = 2L * 24 * 60 * 60 * 1000;

    /** Millibuckets in one bucket. */
    private static final long MB_PER_BUCKET = 1000;

    private GuardRule() {
    }

    /**
     * Does a bond dated {@code boundAt} cover {@code weekStart} at all: the week
     * must start within one week of the binding.
     */
    public static boolean covers(long boundAt, long weekStart) {
        // A boundAt of 0 or less never covers anything; the window runs from boundAt, inclusive,
        // to 7 days later, exclusive.
        return boundAt > 0 && weekStart >= boundAt && weekStart < boundAt + 7L * 24 * 60 * 60 * 1000;
    }

    /** What the payer's side has drawn, summing the non-negative draws of its parties. */
    public static long drawn(Map<UUID, Long> draws, Predicate<UUID> payersSide) {
        if (draws == null) {
            return 0;
        }
        long sum = 0;
        for (var party : draws.entrySet()) {
            // Null keys and values are skipped, and negative draws count as 0.
            if (party.getKey() == null || party.getValue() == null) {
                continue;
            }
            if (payersSide.test(party.getKey())) {
                sum += Math.max(0L, party.getValue());
            }
        }
        return sum;
    }

    /** Has a drain reached the given number of buckets. */
    public static boolean reached(long drawnMb, int buckets) {
        // A negative bucket count is treated as 0, so any drain reaches it. Three buckets needs
        // 3000 mB.
        return drawnMb >= Math.max(0, buckets) * MB_PER_BUCKET;
    }

    /** Whether a bond is past its two-week term plus the unread grace. */
    public static boolean unread(long boundAt, long now) {
        // Strictly more than 16 days after binding: the 14-day term plus the 2-day grace.
        return boundAt > 0 && now > boundAt + 14L * 24 * 60 * 60 * 1000 + UNREAD_MILLIS;
    }
}
