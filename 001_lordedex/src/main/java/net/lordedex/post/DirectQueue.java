package net.lordedex.post;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The waiting place for direct messages. Each recipient keeps their own waiting place, and
 * {@link #drain()} empties all of them at once. The lines themselves are arbitrary payloads, so this
 * stays pure.
 *
 * <p>Three limits apply. A per-recipient cap bounds one waiting place, a per-sender count bounds how
 * many lines one sender can have waiting at once, and a cap on open waiting places bounds the whole
 * queue. When that last cap is reached only a grave line may open a new waiting place, and it does so
 * by throwing away the eldest one.
 *
 * @param <T> the line type
 */
public final class DirectQueue<T> {

    /** One line, marked so the drop rule can tell which lines may be lost first. */
    private record Line<T>(T value, boolean grave) {}

    /** One player's waiting place: the lines kept, and how many lines were let go. */
    public record Batch<T>(List<T> lines, int dropped) {}

    /** Maximum lines one waiting place holds. */
    private final int perRecipient;

    /** Maximum lines one sender can have in waiting places at once. */
    private final int perSender;

    /** Maximum waiting places open at a time. */
    private final int recipients;

    /** Waiting place per recipient name, in the order the hold started. */
    private final Map<String, Waiting<T>> waiting = new LinkedHashMap<>();

    /** Number of lines each sender has offered since the last drain. */
    private final Map<String, Integer> fromSender = new LinkedHashMap<>();

    /**
     * @param perRecipient the cap per waiting place, at least one
     * @param perSender the per-sender cap across places, at least one
     * @param recipients the cap on the number of open waiting places, at least one
     */
    public DirectQueue(int perRecipient, int perSender, int recipients) {
        // Each cap is raised to at least one. With recipients at least one, a full map always has
        // an eldest entry for the eviction below to take.
        this.perRecipient = Math.max(1, perRecipient);
        this.perSender = Math.max(1, perSender);
        this.recipients = Math.max(1, recipients);
    }

    /**
     * Holds one line from a sender for a recipient. Grave lines are kept by taking room from other
     * lines, so a flood cannot push a grave line aside in a waiting place.
     *
     * @param to the name of the recipient
     * @param from the sender, to see the per-sender cap, may be null for system lines
     * @param line the held line, ignored when absent
     * @param grave whether the line must be kept if a place is full
     * @return true if the line was accepted into the waiting place
     */
    public synchronized boolean offer(String to, String from, T line, boolean grave) {
        if (to == null || line == null) return false;
        // The sender cap is checked before a place is opened or evicted, so a capped sender never
        // costs another recipient their lines. The count only grows for accepted lines and only
        // resets in drain.
        if (from != null && fromSender.getOrDefault(from, 0) >= perSender) return false;
        Waiting<T> queue = waiting.get(to);
        if (queue == null) {
            // The map keeps insertion order, so its first key is the place opened earliest.
            // Evicting it loses its lines and its dropped count without reporting them.
            if (waiting.size() >= recipients) {
                // Only a grave line may open a new waiting place here, at the cost of the eldest one.
                if (!grave) return false;
                Iterator<String> eldest = waiting.keySet().iterator();
                waiting.remove(eldest.next());
            }
            queue = new Waiting<T>();
            waiting.put(to, queue);
        }
        // When makeRoom refuses, the refused line itself is counted in dropped, so the recipient's
        // batch still shows that something was lost.
        if (queue.lines.size() >= perRecipient && !queue.makeRoom(grave)) {
            queue.dropped++;
            return false;
        }
        queue.lines.add(new Line<T>(line, grave));
        if (from != null) fromSender.merge(from, 1, Integer::sum);
        return true;
    }

    /**
     * Takes every waiting place, keyed by recipient name, and empties the queue.
     */
    public synchronized Map<String, Batch<T>> drain() {
        // Values are copied out of the lines into plain lists, so each batch keeps arrival order
        // without the grave marks.
        Map<String, Batch<T>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Waiting<T>> each : this.waiting.entrySet()) {
            List<T> lines = new ArrayList<>();
            for (Line<T> line : each.getValue().lines) {
                lines.add(line.value);
            }
            out.put(each.getKey(), new Batch<T>(lines, each.getValue().dropped));
        }
        // Places and sender counts are cleared together, so the per-sender cap applies to one
        // drain cycle.
        this.waiting.clear();
        this.fromSender.clear();
        return out;
    }

    public synchronized boolean isEmpty() {
        return this.waiting.isEmpty();
    }

    /**
     * One waiting place.
     */
    private static final class Waiting<T> {
        private final List<Line<T>> lines = new ArrayList<>();

        /** Lines let go from this waiting place. */
        private int dropped;

        /**
         * Frees room in a full waiting place for a coming line. The oldest non-grave line goes first.
         * If every line is grave, a grave coming line takes the place of the oldest line, while a
         * non-grave coming line cannot enter and nothing is lost.
         *
         * @param grave whether the coming line is grave
         * @return true if room was made, false if the coming line cannot enter
         */
        private boolean makeRoom(boolean grave) {
            // Lines are in arrival order, so the first non-grave line found is the oldest one.
            for (Iterator<Line<T>> each = this.lines.iterator(); each.hasNext(); ) {
                if (!each.next().grave()) {
                    each.remove();
                    this.dropped++;
                    return true;
                }
            }
            // makeRoom is only called on a full place, so it is normally not empty. The check
            // keeps remove(0) from failing.
            if (!grave || this.lines.isEmpty()) return false;
            // Every line is grave: the oldest one is let go.
            this.lines.remove(0);
            this.dropped++;
            return true;
        }
    }
}
