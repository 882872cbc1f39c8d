package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.lordedex.law.Lien;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;

/**
 * Claims on a party's incoming money: registered claimants take their share
 * first, then court judgments are paid from what remains.
 */
public final class Liens {

  private Liens() {
  }

  /** Something that takes a share of freshly credited coin. **/
  @FunctionalInterface
  public interface Claimant {

    /**
     * Collect up to {@code amount} from the earner and return what was taken.
     * Whatever remains passes to the next claimant.
     */
    int collect(UUID earner, int amount, long now);
  }

  /**
   * Claimants, asked in the order they were registered.
   */
  private static final List<Claimant> CLAIMANTS = new ArrayList<>();

  /**
   * Order of registration is the order of collection, so earlier claimants are paid first.
   */
  public static void claimant(Claimant claimant) {
    if (claimant != null) {
      CLAIMANTS.add(claimant);
    }
  }

  public static void forget() {
    CLAIMANTS.clear();
    collecting = false;
  }

  /**
   * Guards against re-entry: paying a share credits money, which can arrive
   * here again.
   */
  private static boolean collecting;

  /**
   * Coin just credited to {@code party}. Each claimant takes its share, and
   * what is left pays the party's judgments.
   */
  static void arrived(PolisState state, UUID party, int amount) {
    // While collecting, a nested arrival is ignored entirely, so coin credited by paying a share
    // is never claimed again.
    if (collecting || state == null || party == null || amount <= 0) {
      return;
    }
    collecting = true;
    try {
      long now = System.currentTimeMillis();
      int left = amount;
      // Iterates a copy, so a claimant registered during collection does not disturb this pass.
      for (Claimant claimant : List.copyOf(CLAIMANTS)) {
        if (left <= 0) {
          // Returning here still runs the finally block and clears the guard; judgments get
          // nothing when claimants took it all.
          return;
        }
        // A claimant's answer is clamped to between 0 and what was offered: offered 50, reporting
        // 80 takes 50, reporting -5 takes 0.
        left -= Math.max(0, Math.min(left, claimant.collect(party, left, now)));
      }
      // what the claimants did not take goes to the judgments.
      if (left > 0) {
        judgments(state, party, left);
      }
    } finally {
      collecting = false;
    }
  }

  /** What this debtor owes in judgments alone. **/
  public static int owedBy(PolisState state, UUID party) {
    int owed = 0;
    for (Lien lien : state.liens) {
      if (party != null && party.equals(lien.debtor())) {
        owed += lien.owed();
      }
    }
    return owed;
  }

  /** What is still owed under one case. **/
  public static int owedUnder(PolisState state, long caseId) {
    int owed = 0;
    for (Lien lien : state.liens) {
      if (lien.caseId() == caseId) {
        owed += lien.owed();
      }
    }
    return owed;
  }

  /** Adjudge, file the lien and return it; null when nothing is owed or a party is missing. **/
  public static Lien adjudge(PolisState state, UUID debtor, String debtorName,
      UUID creditor, String creditorName, int owed, long caseId, long now) {
    if (owed <= 0 || debtor == null || creditor == null) {
      return null;
    }
    // Post-increment gives each lien a fresh id and advances the counter.
    Lien lien = new Lien(state.nextLienId++, debtor, debtorName,
        creditor, creditorName, owed, caseId, now);
    state.liens.add(lien);
    return lien;
  }

  /** Drops every lien under a case; true if any was removed. **/
  public static boolean release(PolisState state, long caseId) {
    return state.liens.removeIf(lien -> lien.caseId() == caseId);
  }

  /**
   * pays the debtor's open liens from what is available, split in proportion
   * to what each is owed rather than first come, first served.
   */
  private static void judgments(PolisState state, UUID debtor, int available) {
    List<Lien> mine = new ArrayList<>();
    List<Integer> asked = new ArrayList<>();
    for (Lien lien : state.liens) {
      // Only this debtor's unpaid liens take part.
      if (debtor.equals(lien.debtor()) && !lien.paid()) {
        mine.add(lien);
        asked.add(lien.owed());
      }
    }
    if (mine.isEmpty()) {
      return;
    }
    // Shares are read by index, so asked must stay in the same order as mine.
    List<Integer> shares = Lien.allocate(available, asked);
    for (int index = 0; index < mine.size(); index++) {
      Lien lien = mine.get(index);
      int share = shares.get(index);
      if (share <= 0) {
        continue;
      }
      // Checked before taking, so the debtor's coin is never removed for a creditor who cannot
      // receive it.
      if (!Purse.canReceive(state, lien.creditor(), share)) {
        // the creditor cannot receive the share now; the lien stays untouched.
        continue;
      }
      // If the take fails the creditor is not credited and the lien keeps its balance.
      if (Purse.take(state, debtor, share, "polis.move.lien", lien.creditorName())) {
        Purse.credit(state, lien.creditor(), share, "polis.move.lien_paid", lien.debtorName());
        lien.settle(share);
        if (lien.paid()) {
          Herald.tell(lien.creditor(), ChatFormatting.GREEN, Link.complaint(lien.caseId()), "polis.chat.lien_paid_off",
            lien.debtorName(), Currency.format(lien.adjudged()));
          Herald.tell(lien.debtor(), ChatFormatting.GRAY, Link.complaint(lien.caseId()), "polis.chat.lien_cleared",
            lien.creditorName(), Currency.format(lien.adjudged()));
        }
      }
    }
    // Paid liens leave the state; partly paid ones stay for the next arrival.
    state.liens.removeIf(Lien::paid);
  }
}
