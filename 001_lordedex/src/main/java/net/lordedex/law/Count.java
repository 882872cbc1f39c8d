package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The standings, as a pure decision.
 */
public final class Count {

    private Count() {}

    /**
     * Who stands, and in what order.
     *
     * <p>By backers, most first; {@code seed} breaks ties, so the order does not
     * depend on arrival. The last fallback is {@code UUID} order.</p>
     */
    public static List<UUID> order(Map<UUID, Integer> backers, long seed) {
        final List<UUID> order = new ArrayList<>(backers.keySet());
        order.sort((oneId, otherId) -> {
            // Compares other to one, so more backers sort first.
            final int byBackers = Integer.compare(
                backers.getOrDefault(otherId, 0),
                backers.getOrDefault(oneId, 0));
            if (byBackers != 0) return byBackers;

            // The same seed and the same candidates always give the same order, whatever the map's
            // iteration order. A new seed reshuffles only the ties.
            final int bySeed = Long.compare(draw(seed, oneId), draw(seed, otherId));
            return bySeed != 0 ? bySeed : oneId.compareTo(otherId);
        });
        return order;
    }

    /**
     * The tie-break's value for one candidate under a seed.
     */
    public static long draw(long seed, UUID who) {
        // Rotating the low half keeps an id whose two halves are equal from cancelling to zero.
        long value = seed * 0x9e3779b97f4a7c15L
            ^ who.getMostSignificantBits()
            ^ Long.rotateLeft(who.getLeastSignificantBits(), 31);

        // splitmix64's finalizer.
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        // Multiplication wraps in long arithmetic. The result can be any long, including a
        // negative one, and order compares it signed.
        return value ^ (value >>> 31);
    }
}
