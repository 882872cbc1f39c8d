package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A debt a defendant was found to owe but could not pay at once,
 * recorded against them and worked down by settlements.
 *
 * <p>{@link #adjudged()} keeps the amount first found; {@link #owed()}
 * is what is still left.
 */
public final class Lien {

    private long id;
    private UUID debtor;
    private String debtorName = "";
    private UUID creditor;
    private String creditorName = "";
    private int owed;
    private int adjudged;
    private long caseId;
    private long at;

    /**
     * Leaves both identities null, the names empty and the amounts zero.
     */
    public Lien() {}

    public Lien(long id, UUID debtor, String debtorName, UUID creditor, String creditorName,
                int owed, long caseId, long at) {
        this.id = id;
        this.debtor = debtor;
        this.debtorName = debtorName == null ? "" : debtorName;
        this.creditor = creditor;
        this.creditorName = creditorName == null ? "" : creditorName;
        // A negative amount is floored to zero, which leaves the lien paid from the start.
        this.owed = Math.max(0, owed);
        // The amount as found, kept while settlements work owed down.
        this.adjudged = this.owed;
        this.caseId = caseId;
        this.at = at;
    }

    public long id() { return id; }
    public UUID debtor() { return debtor; }
    public String debtorName() { return debtorName; }
    public UUID creditor() { return creditor; }
    public String creditorName() { return creditorName; }
    public int owed() { return owed; }
    /** The amount of the debt as found. */
    public int adjudged() { return adjudged; }
    public long caseId() { return caseId; }
    public long at() { return at; }

    /** Reduce the debt by what a settlement just paid; returns the taken amount. */
    public int settle(int coins) {
        // Negative coins take nothing, and more than is owed takes only the rest. With 30 owed and
        // 50 offered, 30 is taken and owed drops to 0. adjudged never changes.
        int taken = Math.min(Math.max(0, coins), owed);
        owed -= taken;
        return taken;
    }

    public boolean paid() { return owed <= 0; }

    /**
     * Divide a settlement of {@code arrived} coin among debts in the
     * order of {@code owed}: each takes what it is owed up to the amount
     * left. The shares sum to {@code min(arrived, total owed)}.
     */
    public static List<Integer> allocate(int arrived, List<Integer> owed) {
        List<Integer> shares = new ArrayList<>(owed.size());
        int left = Math.max(0, arrived);
        for (int asked : owed) {
            // Arriving 50 against [30, 40, 10] gives shares [30, 20, 0]. There is one share per
            // entry, in the same order, and a negative entry shares zero.
            int share = Math.min(left, Math.max(0, asked));
            shares.add(share);
            left -= share;
        }
        return shares;
    }

}
