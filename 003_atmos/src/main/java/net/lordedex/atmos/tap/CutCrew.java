package net.lordedex.atmos.tap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * The players working a cut: each hand with its death count at the time the
 * hand joined, and when it last struck.
 */
public final class CutCrew {

    public record Hand(UUID who, int deaths, long lastStroke) {
    }

    private final Map<UUID, Hand> hands = new HashMap<>();

    /**
     * Records a stroke. A hand that still holds the line keeps its death
     * baseline; otherwise the baseline resets to the current count.
     */
    public void stroke(UUID who, int deathsNow, long now) {
        Hand was = hands.get(who);
        // The old baseline survives only within HELD_MILLIS of the last stroke. A hand that comes
        // back later starts from its current count, so earlier deaths no longer count.
        int baseline = was != null && CutRule.held(was.lastStroke(), now)
                ? was.deaths() : deathsNow;
        hands.put(who, new Hand(who, baseline, now));
    }

    /** Someone on the crew has died since their baseline. */
    public boolean died(Function<UUID, Integer> deathsOf) {
        for (Hand hand : hands.values()) {
            Integer now = deathsOf.apply(hand.who());
            // A null count (player unknown to the lookup) is skipped, not treated as a death.
            if (now != null && now > hand.deaths()) {
                return true;
            }
        }
        return false;
    }

    /** Drops hands that no longer hold the line. */
    public void forget(long now) {
        // Uses the same window as stroke(), so a dropped hand would have lost its baseline anyway.
        hands.values().removeIf(hand -> !CutRule.held(hand.lastStroke(), now));
    }

    public void clear() {
        hands.clear();
    }

    public boolean isEmpty() {
        return hands.isEmpty();
    }

    public List<Hand> hands() {
        return new ArrayList<>(hands.values());
    }

    public void restore(Hand hand) {
        hands.put(hand.who(), hand);
    }
}
