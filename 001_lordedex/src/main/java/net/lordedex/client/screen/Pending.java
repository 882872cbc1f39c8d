package net.lordedex.client.screen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;

/**
 * The pending state of a control under an authoritative server — button locking.
 *
 * <p>An order is a packet, and the server's answer arrives later as a fresh
 * revision or notice. Until then, or until {@link #WAIT_MILLIS} pass, the same
 * operation is not sent again, so a second packet cannot overtake the first.</p>
 */
final class Pending {
    /** How long a sent operation counts as pending at most. */
    static final long WAIT_MILLIS = 2000;

    /** A recorded mark: the revision and notice count heard at sending, and when. */
    private record Mark(long revision, long notices, long at) {}

    /**
     * Shared by every screen, so keys must be unique per operation. Entries leave only through
     * waiting().
     */
    private static final Map<String, Mark> MARKS = new HashMap<>();

    private Pending() {}

    /** Set the mark of a pending operation, overwriting any earlier one. */
    static void start(String key) {
        MARKS.put(key, new Mark(ClientState.revision(), ClientState.noticesHeard(), Util.getMillis()));
    }

    /** Whether the operation's answer is still owed. */
    static boolean waiting(String key) {
        Mark m = MARKS.get(key);
        if (m == null) return false;
        // Any new revision or notice counts as the answer, even one unrelated to this key; the
        // timeout frees the control if none comes.
        boolean live = m.revision() == ClientState.revision()
                && m.notices() == ClientState.noticesHeard()
                && Util.getMillis() - m.at() < WAIT_MILLIS;
        if (!live) MARKS.remove(key);
        return live;
    }

    /** The reason an operation is pending, as a tooltip; null when it is not. */
    static Component why(String key) {
        return waiting(key) ? Component.translatable("polis.ui.why_sending") : null;
    }

    /**
     * Send under the discipline: the call is a no-op while waiting, and the mark
     * is set before the press.
     */
    static void send(String key, Runnable action) {
        if (waiting(key)) return;
        // The mark is set before action.run(), so a repeat send made during the action already
        // sees it waiting. Example: sent at 0 ms on revision 7; a press at 1500 ms on revision 7
        // is dropped, and one at 2000 ms goes out.
        start(key);
        action.run();
    }
}
