package net.lordedex.money;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One holder's money: the balance, the recent moves behind it, and the
 *  standing orders set on it. */
public final class Account {
    /** How many move lines are kept; older ones are dropped. */
    private static final int MAX_MOVES = 32;
    /**
     * Only apply changes it, and only when the result stays between 0 and Integer.MAX_VALUE.
     */
    private int coins;
    /** The recent moves of the balance, newest last. */
    private List<Move> moves = new ArrayList<>();
    /** How many moves have ever been filed, folded or not. */
    private long moved;
    /** The ceiling of each mandate, by mandate name. Absent means no order. */
    private Map<String, Integer> orders = new LinkedHashMap<>();
    /** Who set each order, by mandate name; absent when the holder set it. */
    private Map<String, UUID> orderSetBy = new LinkedHashMap<>();
    /** The longest gap between two like moves that are folded into one line. */
    public static final long FOLD_MILLIS = 60 * 60 * 1000L;

    public int coins() { return coins; }

    /** Whether adding {@code more} keeps the balance within an int. */
    private boolean canTake(int more) {
        // The test is written as MAX_VALUE - more so that it cannot overflow itself. A zero or
        // negative move always passes here.
        return more <= 0 || coins <= Integer.MAX_VALUE - more;
    }

    /** Change the balance by the move and file it, but only if the balance
     *  stays between zero and an int's ceiling. Returns whether it was booked. */
    public boolean apply(Move move) {
        // A move that would go below zero fails, e.g. a balance of 5 with a move of -6. On failure
        // nothing is filed.
        if (coins + move.amount() < 0 || !canTake(move.amount())) return false;
        coins += move.amount();
        file(move);
        return true;
    }

    /** File a move without changing the balance, marked aside or not. */
    public void note(Move move, boolean aside) {
        move.aside(aside);
        file(move);
    }

    /** Count and file one move. A recent move it folds into is moved to the
     *  end; otherwise it is added, and the oldest lines past the cap dropped. */
    private void file(Move move) {
        moved++;
        // The search runs newest first, so a move folds into the latest like line. That line is
        // moved to the end to keep newest-last order.
        for (int i = moves.size() - 1; i >= 0; i--) {
            Move kept = this.moves.get(i);
            if (kept.foldable(move, FOLD_MILLIS)) {
                kept.fold(move);
                this.moves.remove(i);
                this.moves.add(kept);
                return;
            }
        }
        // Dropping from the front removes the oldest lines, but moved still counts them.
        this.moves.add(move);
        while (this.moves.size() > MAX_MOVES) this.moves.remove(0);
    }

    /** The kept moves, newest last. */
    public List<Move> moves() { return this.moves; }

    /** How many moves have ever been filed. */
    public long moved() { return this.moved; }

    /** The ceiling ordered for {@code mandate}, or 0 if none. */
    public int order(Mandate mandate) {
        Integer ordered = orders.get(mandate.name());
        // A stored ceiling of zero or less reads as 0, the same as no order.
        return ordered == null ? 0 : Math.max(0, ordered);
    }

    /** Set the ceiling for one mandate as the holder; zero or less lifts it. */
    public void order(Mandate mandate, int ceiling) { order(mandate, ceiling, null); }

    /** Set the ceiling for one mandate and who set it ({@code null} for the
     *  holder); zero or less lifts the order and its setter. */
    public void order(Mandate mandate, int ceiling, UUID by) {
        // Older saved accounts may lack this map.
        if (orderSetBy == null) orderSetBy = new LinkedHashMap<>();
        if (ceiling <= 0) {
            orders.remove(mandate.name());
            orderSetBy.remove(mandate.name());
        } else {
            orders.put(mandate.name(), ceiling);
            // An order set by the holder clears any earlier setter, so the setter map holds only
            // orders set by others.
            if (by == null) orderSetBy.remove(mandate.name());
            else orderSetBy.put(mandate.name(), by);
        }
    }

    /** Who set the order of {@code mandate}, or {@code null} if the holder or nobody. */
    public UUID orderSetBy(Mandate mandate) {
        return orderSetBy == null ? null : orderSetBy.get(mandate.name());
    }

    /** Whether any order is set. */
    public boolean hasOrders() { return !orders.isEmpty(); }
}
