package net.lordedex.client.screen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.money.Currency;

/**
 * What needs the player inside an agreement.
 *
 * <p>Pure data: a kind that sets the row's colour and sort weight, and the words to show.
 * The lookups beside it answer which pending term of a kind waits on the player, and
 * whether the agreement is ready to settle or held by a dispute.
 */
public record Duty(Duty.Kind kind, String text) {

    public enum Kind { NONE, YOURS, URGENT, CLOSED }

    private static final Duty IDLE = new Duty(Kind.NONE, "");

    /** A duty the player should meet. */
    public boolean pending() { return kind == Kind.YOURS || kind == Kind.URGENT; }

    /** Worst first for sorting: lateness, then duty, then standing, then history. */
    public int weight() {
        // URGENT sorts first and CLOSED last.
        return switch (kind) { case URGENT -> 0; case YOURS -> 1; case NONE -> 2; case CLOSED -> 3; };
    }

    public int colour() {
        return switch (kind) {
            case URGENT -> -2857905;
            case YOURS -> -609188;
            case NONE, CLOSED -> -7370113;
        };
    }

    public static Duty of(Contract contract) {
        List<UUID> mine = ClientState.standingIn(contract);
        if (mine.isEmpty()) return IDLE;                  // an outside window: read, never act
        if (contract.state() == ContractState.DRAFT) {
            for (UUID party : mine) {
                if (!contract.signatures().contains(party))
                    return new Duty(Kind.YOURS, I18n.get("polis.duty.sign"));
            }
            // Counts all unsigned parties, not only ours. Once every party has signed, the duty is
            // idle.
            int missing = contract.parties().size() - contract.signatures().size();
            return missing > 0
                    ? new Duty(Kind.NONE, Plural.get("polis.duty.awaiting_others", missing)) : IDLE;
        }
        if (contract.state() != ContractState.ACTIVE) return new Duty(Kind.CLOSED, "");

        // Clocks and obligations first: a deadline outranks living in a dispute.
        Duty owed = null;
        for (Term term : contract.terms()) {
            if (term.state() != TermState.PENDING || !mine.contains(term.debtor())) continue;
            long now = ClientState.now();
            boolean urgent = term.nearDeadline(now) || term.overdue(now);
            if (term.type() == TermType.DELIVER) {
                String text = I18n.get("polis.duty.deliver", term.remaining(),
                        ItemPickerModal.displayName(term.itemId()));
                // The first urgent term returns at once. A non-urgent duty is held only as a
                // fallback, so a later urgent term still wins.
                if (urgent) return new Duty(Kind.URGENT, text);
                owed = owed != null ? owed : new Duty(Kind.YOURS, text);
            } else if (term.payable()) {
                String text = I18n.get("polis.duty.pay", Currency.format(term.remaining()));
                if (urgent) return new Duty(Kind.URGENT, text);
                owed = owed != null ? owed : new Duty(Kind.YOURS, text);
            }
        }
        if (owed != null) return owed;

        // Any disputed term shows as a status.
        for (Term term : contract.terms())
            if (term.state() == TermState.DISPUTED) return new Duty(Kind.NONE, I18n.get("polis.duty.disputed"));

        // Settled only when every one of our parties has voted. One missing vote keeps the settle
        // duty.
        boolean settled = true;
        for (UUID party : mine) if (!contract.settleVotes().contains(party)) { settled = false; break; }
        if (!settled && readyToSettle(contract)) {
            // Once settling was asked, name the time left: a week from when our parties heard.
            long heard = heardBy(contract, mine);
            // Both the ask and a hearing are needed to name a deadline. Otherwise the plain settle
            // duty shows.
            if (contract.settleAskedAt() > 0 && heard > 0) {
                // 604800000 ms is seven days. If heard five days ago, two days remain. Past the
                // week, the time left is clamped to zero.
                long left = heard + 604800000L - ClientState.now();
                return new Duty(Kind.YOURS, I18n.get("polis.duty.settle_by",
                        Ui.duration(Math.max(0, left))));
            }
            return new Duty(Kind.YOURS, I18n.get("polis.duty.settle"));
        }
        return new Duty(Kind.NONE, I18n.get("polis.duty.waiting"));
    }

    // The earliest hearing among our parties; the settle deadline reckons from it.
    private static long heardBy(Contract c, List<UUID> mine) {
        long first = 0;
        for (UUID party : mine) {
            Long at = c.heardAt().get(party);
            // Zero means none found yet. Null or non-positive hearings are ignored.
            if (at != null && at > 0 && (first == 0 || at < first)) first = at;
        }
        return first;
    }

    /** Whether a pending term of this kind waits on the player inside this contract. */
    public static boolean owes(Contract contract, TermType kind) {
        return firstOwed(contract, kind) != null;
    }

    /** The first pending obligation of this kind in the contract, or null. */
    public static Term firstOwed(Contract contract, TermType kind) {
        // A null or non-active contract owes nothing.
        if (contract == null || contract.state() != ContractState.ACTIVE) return null;
        List<UUID> mine = ClientState.standingIn(contract);
        for (Term term : contract.terms()) {
            // PAY matches any payable term, not only terms of type PAY.
            boolean match = kind == TermType.PAY ? term.payable() : term.type() == kind;
            if (match && term.state() == TermState.PENDING && mine.contains(term.debtor())) return term;
        }
        return null;
    }

    // Only a pending term whose type refuses settlement blocks it, and so does a dispute.
    public static boolean readyToSettle(Contract contract) {
        for (Term term : contract.terms())
            if (term.state() == TermState.PENDING && term.type().settleRefusal() != null) return false;
        return !disputed(contract);
    }

    /** A disputed term blocks settlement. */
    public static boolean disputed(Contract contract) {
        for (Term term : contract.terms()) if (term.state() == TermState.DISPUTED) return true;
        return false;
    }
}
