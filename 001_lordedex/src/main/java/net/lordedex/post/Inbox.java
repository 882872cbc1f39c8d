package net.lordedex.post;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A person's whole inbox. Bounded: past a size cap the oldest line is given up ({@link #dropped} counts
 * how many). Grave entries are given up last.
 *
 * <p>The inbox also dates the last glance: a line is unread when it arrived after {@link #seenAt()}.
 */
public final class Inbox {

    /**
     * How many lines an inbox keeps, oldest goes first past this.
     */
    public static final int MAX = 64;

    /** How close two lines must be in time to merge, in milliseconds (one hour). */
    public static final long FOLD_MILLIS = 60L * 60L * 1000L;

    /** The time the inbox was last looked at, the read-line runs against it. */
    private long seenAt;

    /** The kept lines, oldest first. */
    private List<Entry> entries = new ArrayList<>();

    /** How many lines have been given up. */
    private int dropped;

    /**
     * Files away a new line on top of the inbox and gives up room, grave lines keeping their place over
     * non-grave ones.
     */
    public void file(Entry entry) {
        // The new line is added before trimming. It is only given up itself when every older line
        // is grave, which it is not, so at 65 lines exactly one line goes.
        this.entries.add(entry);
        while (this.entries.size() > MAX) {
            this.entries.remove(this.evictable());
            this.dropped++;
        }
    }

    /**
     * Finds the line to give up, which is the oldest one that is not grave and the oldest of all
     * when all of the lines are grave.
     */
    private int evictable() {
        for (int index = 0; index < this.entries.size(); index++) {
            if (!this.entries.get(index).grave()) return index;
        }
        // Every line is grave, so the oldest of all goes.
        return 0;
    }

    /**
     * Finds a line within one hour that an incoming message of the same key, link and grade can fold into.
     *
     * @param key the message key of the incoming line
     * @param link the link it points along, blank for none
     * @param args its arguments word for word
     * @param grave whether the line is grave
     * @param now the time of the incoming line in milliseconds
     * @return the newest matching line, or {@code null} if the line is new
     */
    public Entry recent(String key, String link, List<String> args, boolean grave, long now) {
        // A null link is treated as NONE, the same way the Entry constructor stores it.
        String place = link == null ? Link.NONE : link;
        // The scan runs newest first, so the newest match wins.
        for (int index = this.entries.size() - 1; index >= 0; index--) {
            Entry entry = this.entries.get(index);
            // Age counts from the line's latest time, which fold moves forward, so a steady stream
            // keeps folding. A line exactly one hour old no longer folds.
            if (now - entry.at() >= FOLD_MILLIS) continue;
            if (!entry.key().equals(key) || !entry.link().equals(place)) continue;
            // Grave and non-grave lines never merge.
            if (entry.grave() != grave) continue;
            // grave lines fold only with identical arguments, other lines fold regardless of them
            if (!grave || Objects.equals(entry.args(), args)) return entry;
        }
        return null;
    }

    /**
     * Brings a line to the top of the inbox, which is where the newest lines live.
     */
    public void raise(Entry entry) {
        // Matches by identity. A line no longer held, for example one given up, is left out
        // silently.
        for (int index = 0; index < this.entries.size(); index++) {
            if (this.entries.get(index) != entry) continue;
            this.entries.remove(index);
            this.entries.add(entry);
            return;
        }
    }

    /**
     * @return whether a line is still in the inbox
     */
    public boolean holds(Entry entry) {
        for (Entry kept : this.entries) {
            if (kept == entry) return true;
        }
        return false;
    }

    /**
     * @return the kept lines oldest first
     */
    public List<Entry> entries() {
        // This is the live list. Lines added through it skip the MAX trimming in file.
        return this.entries;
    }

    /**
     * @return how many lines were given up from the inbox
     */
    public int dropped() {
        return this.dropped;
    }

    /**
     * @return the time the inbox was last looked at in milliseconds since the epoch, zero if never
     */
    public long seenAt() {
        return this.seenAt;
    }

    /**
     * Records a glance, which only moves forward.
     */
    public void seen(long at) {
        // An older glance cannot mark read lines unread again.
        this.seenAt = Math.max(this.seenAt, at);
    }

    /**
     * @return how many lines arrived after the last glance
     */
    public int unread() {
        int count = 0;
        for (Entry entry : this.entries) {
            // Strictly after, so a line at exactly seenAt counts as read.
            if (entry.at() > this.seenAt) count++;
        }
        return count;
    }
}
