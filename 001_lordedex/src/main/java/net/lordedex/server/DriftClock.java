/*
 * Keeps an effective clock that stands still during a calm window. observe is fed the window's
 * bounds and the wall time and reports whether anything changed; now subtracts time folded from
 * past windows and the elapsed part of the current one.
 */
package net.lordedex.server;

/** Maps wall time onto effective time during a calm window. */
public final class DriftClock {

    private long folded;
    private long from;
    private long until;
    /**
     * Window starts are clamped to the first observed wall time, so calm before then is never
     * folded.
     */
    private long begun;

    public boolean observe(long since, long end, long wall) {
        boolean moved = false;
        if (begun == 0) {
            begun = wall;
            moved = true;
        }
        long start = Math.max(since, begun);
        boolean calm = end > 0 && start < end;
        if (from > 0 && (!calm || start != from)) {
            // From 1000 and until 5000, closed at wall 3000, fold 2000.
            folded += Math.max(0, Math.min(until, wall) - from);
            from = 0;
            until = 0;
            moved = true;
        }
        if (calm && from == 0 && start < wall + 1) {
            from = start;
            until = end;
            moved = true;
        } else if (calm && from == start && until != end) {
            until = end;
            moved = true;
        }
        return moved;
    }

    public long now(long wall) {
        // With from 1000, until 5000 and wall 3000, held is 2000 and now is 1000.
        long held = from > 0 && wall > from ? Math.min(wall, until) - from : 0;
        return wall - folded - held;
    }

    public boolean calm(long wall) {
        return from > 0 && from <= wall && wall < until;
    }

    /** The wall-clock instant a calm window ends, or zero outside one. */
    public long calmEnds(long wall) {
        return calm(wall) ? until : 0;
    }
}
