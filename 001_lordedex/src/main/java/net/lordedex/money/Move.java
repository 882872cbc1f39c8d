package net.lordedex.money;

/** One change of an account's balance: when, what kind, with whom, and how
 *  much; like moves close together may be folded into one line. */
public final class Move {

    private long at;
    private String key = "";
    private String other = "";
    private int amount;
    private boolean aside;
    // How many moves this line stands for once folded; 1 for a single move.
    private int times = 1;

    public Move() {}

    public Move(long at, String key, String other, int amount) {
        // A null other becomes empty and ';' becomes ',', so the other party cannot add fields to
        // row().
        this.at = at; this.key = key; this.other = other == null ? "" : other.replace(';', ','); this.amount = amount;
    }

    public long at() { return at; }
    public String key() { return key; }
    /** The other party of the move, with ';' replaced so it fits a row. */
    public String other() { return other; }
    public int amount() { return amount; }
    public boolean aside() { return aside; }

    /** How many moves this line stands for: 1 alone, more once folded. */
    public int times() { return Math.max(1, times); }

    /** Would a later move fold into this one: same key, same other party,
     *  same aside flag, same sign, not earlier and within the window, and a
     *  sum that stays an int. */
    public boolean foldable(Move later, long windowMillis) {
        // The sum is taken in long so the overflow test cannot itself overflow. A zero amount
        // folds only with another zero, since the signs must match.
        return later != null && key.equals(later.key) && other.equals(later.other)
                && aside == later.aside
                && Long.signum(amount) == Long.signum(later.amount)
                && later.at - at < windowMillis && later.at >= at
                && Math.abs((long) amount + later.amount) <= Integer.MAX_VALUE;
    }

    /** Fold a later move into this line: amounts summed, latest stamp kept,
     *  counts added. */
    public void fold(Move later) {
        amount += later.amount;
        at = Math.max(at, later.at);
        // times() is used rather than the field, so a line loaded with 0 still counts as 1. E.g.
        // folding 3 and 1 gives 4.
        times = times() + later.times();
    }

    public void aside(boolean aside) { this.aside = aside; }

    /** The move as a row: at;key;other;amount;aside;times, aside as 1 or 0. */
    public String row() {
        return at + ";" + key + ";" + other + ";" + amount + ";" + (aside ? 1 : 0)
                + ";" + times();
    }
}
