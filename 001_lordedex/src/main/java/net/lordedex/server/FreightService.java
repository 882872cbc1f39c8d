package net.lordedex.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.DarkZone;
import net.lordedex.api.Freight;
import net.lordedex.api.Waybill;
import net.lordedex.group.Group;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.FreightJob;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;

/** Freight for DELIVER terms: a chest placed for an owed term, a fee posted on it, and payment to
 *  whoever files a {@linkplain Waybill waybill} for the goods. Settlement goes through the
 *  {@link LedgerService}; this class keeps the freight jobs, the listing, and the refusals.
 *
 *  <p>{@link #post} and {@link #withdraw} move the fee; {@link #placed}/{@link #gone} record the
 *  chest; {@link #filed} pays a bearer and clears the job; {@link #sweep} drops jobs whose term is
 *  gone. All state lives in the shared {@link PolisState}. */
public final class FreightService implements Freight {

    /** A coordinate withheld from the listing. */
    public static final String HIDDEN = "*";

    /** Hard ceiling on the freight listing. */
    public static final int MOST = 64;

    /** How long after a breach a freight job is kept before its fee is returned. One day. */
    static final long HONOUR_MILLIS = 86_400_000L;

    /** Passed on to hauler records and milestone awards. */
    private final MinecraftServer server;

    /** The shared book. */
    private final PolisState state;

    /** Settles terms when a waybill is filed. */
    private final LedgerService ledger;

    /** Maps a position to its layer. */
    private final DarkZone zone;

    public FreightService(MinecraftServer server, PolisState state, LedgerService ledger, DarkZone zone) {
        this.server = server;
        this.state = state;
        this.ledger = ledger;
        this.zone = zone;
    }

    // --- consignment & the item -------------------------------------------------------------

    @Override
    public Consignment consignment(String reference, UUID asker) {
        if (reference == null || asker == null) return null;
        // Stripped and upper-cased so that a reference typed as "abc/2" looks up the same contract
        // and term as "ABC/2".
        String full = reference.strip().toUpperCase(Locale.ROOT);
        int slash = full.indexOf('/');
        String id = slash < 0 ? full : full.substring(0, slash);
        Contract contract = state.contracts.get(id);
        if (contract == null || contract.state() != ContractState.ACTIVE) return null;
        List<Term> terms = contract.terms();
        if (slash >= 0) {
            // The part after the slash is a 1-based term number: "ABC/1" names term 0. A
            // non-number becomes -1 and is refused by the range check.
            int index = parseIndex(full.substring(slash + 1));
            if (index < 0 || index >= terms.size() || !owed(terms.get(index))) return null;
            return consignmentOf(contract, index, asker);
        }
        // Bare contract: the first owed DELIVER whose creditor the asker speaks for, else the first owed one.
        int first = -1;
        // The first owed term the asker speaks for as creditor wins. Otherwise the first owed term
        // found is kept as a fallback. If nothing is owed the result is null.
        for (int i = 0; i < terms.size(); i++) {
            Term term = terms.get(i);
            if (!owed(term)) continue;
            if (speaksFor(asker, term.creditor())) return consignmentOf(contract, i, asker);
            if (first < 0) first = i;
        }
        return first < 0 ? null : consignmentOf(contract, first, asker);
    }

    @Override
    public boolean plain(ItemStack stack) {
        return Inventories.isPlain(stack);
    }

    /** The consignment of one outstanding DELIVER term ({@code index} known to hold one). */
    private Consignment consignmentOf(Contract contract, int index, UUID asker) {
        Term term = contract.terms().get(index);
        return new Consignment(Waybill.termId(contract.id(), index), term.itemId(),
                term.remaining(), speaksFor(asker, term.creditor()));
    }

    /** A term still owed in goods — the unit of freight. */
    private static boolean owed(Term term) {
        return term.type() == TermType.DELIVER && term.state() == TermState.PENDING;
    }

    /** Turns a 1-based term index into a 0-based one, {@code -1} on garbage. */
    private static int parseIndex(String number) {
        try {
            return Integer.parseInt(number.strip()) - 1;
        } catch (NumberFormatException notANumber) {
            return -1;
        }
    }

    /** Does {@code person} speak for {@code party} — being the party itself, or able to bind the
     *  party's group? */
    private boolean speaksFor(UUID person, UUID party) {
        if (person == null || party == null) return false;
        if (person.equals(party)) return true;
        Group body = state.groups.get(party);
        return body != null && body.canBind(person);
    }

    // --- the chest, as told by its block entity ----------------------------------------------

    public boolean placed(UUID binder, String termId, String dimension,
                           int x, int y, int z, boolean shown) {
        Located found = locate(termId);
        // Only someone who speaks for the creditor may record the chest for a term.
        if (found == null || !speaksFor(binder, found.term().creditor())) return false;
        // Keyed by the canonical term id from locate. Placing again reuses the existing job, so a
        // fee already posted on it survives a move.
        state.freight.computeIfAbsent(found.termId(), FreightJob::new)
                .place(dimension, x, y, z, shown);
        return true;
    }

    public boolean gone(String termId, String dimension, int x, int y, int z) {
        // Upper-cased but not stripped, so only a canonical term id finds the job.
        FreightJob job = termId == null ? null : state.freight.get(termId.toUpperCase(Locale.ROOT));
        // Only the chest at the recorded position clears the job, so breaking some other block
        // with the same term id changes nothing. The job and any posted fee stay on the board.
        if (job == null || !job.at(dimension, x, y, z)) return false;
        job.unplace();
        return true;
    }

    // --- posting ---------------------------------------------------------------------------

    public Result post(ServerPlayer actor, String contractId, int index, int fee) {
        Located found = locate(contractId, index);
        if (found == null) return Result.fail("polis.err.freight_no_delivery");
        FreightJob job = state.freight.get(found.termId());
        if (job == null || !job.placed()) return Result.fail("polis.err.freight_no_chest", found.termId());
        // One posting per job. A second one would replace the payer and fee of the first.
        if (job.fee() > 0) return Result.fail("polis.err.freight_posted", Currency.format(job.fee()));
        // The owing party pays if the actor speaks for it, else the receiving one.
        UUID payer = speaksFor(actor.getUUID(), found.term().debtor()) ? found.term().debtor()
                : speaksFor(actor.getUUID(), found.term().creditor()) ? found.term().creditor() : null;
        if (payer == null) return Result.fail("polis.err.not_party");
        // Checked after the party test, so a non-party hears "not_party" even with a bad amount.
        if (fee <= 0) return Result.fail("polis.err.bad_amount");
        // The coin is taken before the job is marked posted. A failed payment leaves the job
        // unposted.
        if (!Purse.pay(state, actor, payer, fee, "polis.move.freight_put", found.termId())) {
            return Result.fail("polis.err.no_coin");
        }
        job.post(payer, fee);
        found.contract().log("polis.log.freight_posted", found.termId(), Currency.format(fee));
        // Tell the creditor a fee is up, unless they posted it themselves.
        UUID receiver = found.term().creditor();
        if (!receiver.equals(payer)) {
            Herald.tell(receiver, ChatFormatting.GOLD, Link.contract(found.contract().id()),
                    job.shown() ? "polis.entry.freight_up_shown" : "polis.entry.freight_up_hidden",
                    found.termId(), Currency.format(fee));
        }
        return Result.ok("polis.msg.freight_posted", found.termId(), Currency.format(fee));
    }

    // --- withdrawal ------------------------------------------------------------------------

    public Result withdraw(ServerPlayer actor, String contractId, int index) {
        Located found = locate(contractId, index);
        FreightJob job = found == null ? null : state.freight.get(found.termId());
        if (job == null || job.fee() <= 0) return Result.fail("polis.err.freight_not_posted");
        // Only someone speaking for whoever paid may take the fee back.
        if (!speaksFor(actor.getUUID(), job.payer())) return Result.fail("polis.err.not_party");
        // Read before refund unposts the job, so the message can still name the amount.
        int fee = job.fee();
        refund(job);                              // coin back to its payer
        found.contract().log("polis.log.freight_withdrawn", found.termId());
        return Result.ok("polis.msg.freight_withdrawn", Currency.format(fee));
    }

    // --- arrival ---------------------------------------------------------------------------

    public int filed(UUID bearer, String bearerName, Waybill bill) {
        long now = System.currentTimeMillis();
        // A waybill can still be honoured after its contract closed BREACHED.
        // Otherwise fall through and refuse it with the precise reason.
        Located late = locate(bill.termId()) == null ? closedByBreach(bill.termId()) : null;
        if (late != null && honours(late, bill)) {
            ledger.honourWaybill(late.contract(), late.term(), bill.issuedAt());
            return paid(bearer, bearerName, bill, late, now);
        }
        String refusal = refusal(bill);
        if (refusal != null) {
            state.counted("waybills_refused", now);
            Herald.tell(bearer, ChatFormatting.RED, "", "polis.entry.waybill_refused", bill.termId(),
                    Component.translatable(refusal));
            // 1 means refused. paid returns 0.
            return 1;
        }

        Located found = locate(bill.termId());
        // A waybill issued past the term's deadline is refused, even while the contract is still active.
        if (FreightRule.issuedLate(bill.issuedAt(), found.term().deadline())) {
            state.counted("waybills_refused", now);
            Herald.tell(bearer, ChatFormatting.RED, "", "polis.entry.waybill_refused", bill.termId(),
                    Component.translatable("polis.err.waybill_late"));
            return 1;
        }

        ledger.settleByWaybill(found.contract(), found.term());
        return paid(bearer, bearerName, bill, found, now);
    }

    /** Counts the filing, records the haul, pays out any posted fee, tells the bearer and awards the
     *  milestone — shared by a live-term filing and an honoured post-breach one. Returns 0. */
    private int paid(UUID bearer, String bearerName, Waybill bill, Located found, long now) {
        state.counted("waybills", now);
        Haulers.filed(state, server, bearer, bearerName, bill.itemId(), bill.count(),
                zone.layerAt(bill.dimension(), bill.x(), bill.z()));
        // Removed before crediting, so neither a later filing nor sweep can hand the same fee out
        // again.
        FreightJob job = state.freight.remove(found.termId());   // delivered — the posting's coin is the bearer's
        int fee = job == null ? 0 : job.fee();
        if (fee > 0 && !Purse.credit(state, bearer, fee, "polis.move.freight_paid", found.termId())) {
            // If the credit fails, the fee is kept for the bearer rather than lost.
            Purse.keep(state, bearer, fee);                      // could not credit: keep the coin for them
        }
        Herald.tell(bearer, ChatFormatting.GREEN, Link.contract(found.contract().id()),
                fee > 0 ? "polis.entry.waybill_paid" : "polis.entry.waybill_filed", found.termId(),
                Currency.format(fee));
        Milestones.award(server, bearer, Milestone.TERM_DELIVERED);
        return 0;
    }

    /** Does this bill still honour its term after the contract has turned over ({@code late} is the
     *  breached term)? Asks {@link FreightRule#honoured} with what the bill carries and the chest's
     *  recorded position. */
    private boolean honours(Located late, Waybill bill) {
        FreightJob job = state.freight.get(late.termId());
        // Without a placed chest, the position match is always false.
        boolean known = job != null && job.placed();
        return FreightRule.honoured(bill.custody(), bill.issuedAt(), late.contract().closedAt(),
                late.term().itemId(), late.term().remaining(), bill.itemId(), bill.count(),
                known, known && job.at(bill.dimension(), bill.x(), bill.y(), bill.z()));
    }

    /** Someone drew {@code count} items against a waybill for a DELIVER term; reported to the ledger
     *  whatever the contract's state. */
    public boolean emptied(String termId, String hands, int count) {
        Located any = named(termId);
        // Any contract state is accepted, but only DELIVER terms and a positive count are
        // reported.
        if (any == null || any.term().type() != TermType.DELIVER || count <= 0) return false;
        ledger.waybillEmptied(any.contract(), count, hands);
        return true;
    }

    /** Why {@code bill} may NOT settle its term right now, or {@code null} if it may — the refusal the
     *  holder hears. The rules are {@link FreightRule#refusal}; this gathers what it needs from the
     *  live book (the term and the chest's position). */
    private String refusal(Waybill bill) {
        Located found = locate(bill.termId());
        FreightJob job = found == null ? null : state.freight.get(found.termId());
        boolean known = job != null && job.placed();
        return FreightRule.refusal(bill.custody(), found != null,
                found == null ? null : found.term().itemId(),
                found == null ? 0 : found.term().remaining(),
                bill.itemId(), bill.count(), known,
                known && job.at(bill.dimension(), bill.x(), bill.y(), bill.z()));
    }

    // --- sweeping ---------------------------------------------------------------------------

    public boolean sweep() {
        boolean moved = false;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, FreightJob>> it = state.freight.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FreightJob> entry = it.next();
            // A job on a live term is kept whether or not a fee is posted.
            if (locate(entry.getKey()) != null) continue;          // the term still lives
            Located late = closedByBreach(entry.getKey());
            // The window runs from the contract's closedAt in milliseconds. A contract closed at T
            // keeps its job until T + 86,400,000.
            if (late != null && now - late.contract().closedAt() < HONOUR_MILLIS) {
                // A breached term's job is kept for the honour window, while a waybill may still be filed.
                continue;
            }
            // The refund is paid before the entry is removed. Jobs with no fee are removed too.
            refund(entry.getValue());
            it.remove();
            moved = true;
        }
        return moved;
    }

    /** Return any fee to its payer and take the job off the board. */
    private void refund(FreightJob job) {
        // With no payer recorded, nothing is credited, but the job is still unposted.
        if (job.fee() > 0 && job.payer() != null) {
            if (!Purse.credit(state, job.payer(), job.fee(), "polis.move.freight_back", job.termId())) {
                Purse.keep(state, job.payer(), job.fee());        // could not credit: keep the coin for them
            }
            Herald.tell(job.payer(), ChatFormatting.GRAY, "", "polis.entry.freight_back",
                    job.termId(), Currency.format(job.fee()));
            job.unpost();
        } else {
            job.unpost();
        }
    }

    // --- broadcast --------------------------------------------------------------------------

    public List<String> rows(UUID reader) {
        List<String> rows = new ArrayList<>();
        for (FreightJob job : state.freight.values()) {
            Located found = locate(job.termId());
            // The listing shows only jobs with a chest, a fee and a live, owed term.
            if (found == null || job.fee() <= 0 || !job.placed()) continue;   // need a chest, coin, a live term
            Contract contract = found.contract();
            Term term = found.term();
            // "1" marks a row whose fee the reader speaks for, which is what lets them withdraw
            // it.
            boolean mine = reader != null && speaksFor(reader, job.payer());
            // Fields are joined with ';'. The term number is back to 1-based, and free text goes
            // through Naming.clean.
            rows.add(String.join(";", contract.id(), String.valueOf(found.index() + 1),
                    Naming.clean(contract.title()), term.itemId(),
                    String.valueOf(term.remaining()), String.valueOf(job.fee()),
                    String.valueOf(zone.layerAt(job.dimension(), job.x(), job.z())),
                    job.dimension(), where(job, job.x()), where(job, job.y()), where(job, job.z()),
                    Naming.clean(contract.nameOf(term.creditor())), mine ? "1" : "0"));
            // The cap is 64 rows. Which jobs make the cut follows the iteration order of
            // state.freight.
            if (rows.size() >= MOST) break;
        }
        return rows;
    }

    /** A job's coordinate, withheld ({@value #HIDDEN}) when the chest was not placed shown. */
    private static String where(FreightJob job, int coordinate) {
        return job.shown() ? String.valueOf(coordinate) : HIDDEN;
    }

    // --- resolution helpers ---------------------------------------------------------------

    /** A resolved DELIVER term: where it lives and the waybill that names it. */
    private record Located(Contract contract, Term term, int index, String termId) {}

    /** Resolves {@code "<CONTRACT>/<N>"} to a live, owed DELIVER term, or {@code null}. */
    private Located locate(String termId) {
        if (termId == null) return null;
        String full = termId.strip().toUpperCase(Locale.ROOT);
        int slash = full.indexOf('/');
        return slash < 0 ? null
                : locate(full.substring(0, slash), parseIndex(full.substring(slash + 1)));
    }

    /** Resolves {@code "<CONTRACT>/<N>"} to the term it names REGARDLESS of contract state.
     *  {@link #locate} stays ACTIVE-gated; this serves breached terms and draws. */
    private Located named(String termId) {
        // A null id becomes "", which has no slash and so resolves to null.
        String full = termId == null ? "" : termId.strip().toUpperCase(Locale.ROOT);
        int slash = full.indexOf('/');
        Contract contract = slash < 0 ? null : state.contracts.get(full.substring(0, slash));
        int index = slash < 0 ? -1 : parseIndex(full.substring(slash + 1));
        // No type or state check is made here. Callers test the term type themselves.
        return (contract == null || index < 0 || index >= contract.terms().size()) ? null
                : new Located(contract, contract.terms().get(index), index,
                        Waybill.termId(contract.id(), index));
    }

    /** The DELIVER term that {@code termId} names, only when its contract has closed BREACHED and
     *  the term is PENDING or BREACHED, or {@code null}. A fulfilled contract never qualifies. */
    private Located closedByBreach(String termId) {
        Located any = named(termId);
        // A breached contract with no recorded closedAt (0 or less) is never honoured, since the
        // honour window has nothing to count from.
        if (any == null || any.contract().state() != ContractState.BREACHED
                || any.contract().closedAt() <= 0 || any.term().type() != TermType.DELIVER) return null;
        TermState was = any.term().state();
        return (was == TermState.PENDING || was == TermState.BREACHED) ? any : null;
    }

    /** Resolves a contract + 0-based term index to a live, owed DELIVER term, or {@code null}. */
    private Located locate(String contractId, int index) {
        // Unlike the string form, this lookup uses contractId as given, without stripping or
        // upper-casing.
        Contract contract = contractId == null ? null : state.contracts.get(contractId);
        if (contract == null || contract.state() != ContractState.ACTIVE
                || index < 0 || index >= contract.terms().size()) return null;
        Term term = contract.terms().get(index);
        return owed(term) ? new Located(contract, term, index, Waybill.termId(contract.id(), index))
                : null;
    }
}
