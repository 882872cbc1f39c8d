package net.lordedex.api;

/**
 * A calm spell: how many days it has held, and the span of time it covers
 * (an `until` of zero or less means no calm).
 */
public record Calm(int days, long since, long until) {
    /** True while the calm holds at the given time. */
    public boolean at(long now) {
        // The span is since inclusive and until exclusive: since 100 and until 200 holds from 100
        // through 199.
        return until > 0L && since <= now && now < until;
    }
}
