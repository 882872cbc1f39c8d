package net.lordedex.server;

import com.mojang.authlib.GameProfile;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanListEntry;
import net.lordedex.Polis;
import net.lordedex.group.Group;
import net.lordedex.land.Passage;
import net.lordedex.law.BenchRecord;
import net.lordedex.law.Case;
import net.lordedex.law.CaseState;
import net.lordedex.law.DefaultJudgment;
import net.lordedex.law.Exile;
import net.lordedex.law.Ground;
import net.lordedex.law.Hearing;
import net.lordedex.law.Mark;
import net.lordedex.law.Offence;
import net.lordedex.law.Provocation;
import net.lordedex.law.RenegadeKind;
import net.lordedex.law.Tariff;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.watch.Act;
import net.lordedex.watch.Query;
import net.lordedex.watch.WatchBook;

/**
 * The court: filing complaints, seating a panel, summons, defence, the vote,
 * verdicts, restitution, punishment, exile votes, and the decay of the record.
 */
public final class CourtService {

    /** How long a case may hear before it is heard by default; a day. */
    public static final long HEARING_MILLIS = 24 * 60 * 60 * 1000L;

    /** How long an act waits before it starts to wear off, if its holder is not seen again. */
    public static final long DECAY_WAIT_MILLIS = 14 * 24 * 60 * 60 * 1000L;

    private final PolisState state;
    private final GroupService groups;
    private final TrespassService trespass;
    private final LedgerService ledger;
    private final TollService tolls;
    private final Rules rules;
    /**
     * Null until hunts is called. While it is null, no answered marks are adopted, rulings on
     * provocation go unreported, and timed exclusion falls back to the ban list.
     */
    private RenegadeService renegades;
    /**
     * Null until watches is called. While it is null, provocation cases open with no deeds copied
     * in.
     */
    private WatchBook book;
    /**
     * Null means not yet built. It is cleared together with the panel cache.
     */
    private Set<UUID> outlawedCache;

    public CourtService(PolisState state, GroupService groups, TrespassService trespass,
                        LedgerService ledger, TollService tolls, Rules rules) {
        this.state = state;
        this.groups = groups;
        this.trespass = trespass;
        this.ledger = ledger;
        this.tolls = tolls;
        this.rules = rules;
    }

    public void hunts(RenegadeService hunt) {
        renegades = hunt;
    }

    public void watches(WatchBook book) {
        this.book = book;
    }

    // ===== PROVOCATION ======================================================

    /** Opens a provocation case for an answered mark, at most once per mark. */
    public boolean provocation(Mark mark) {
        // Any earlier case on the mark blocks a new one, whatever that case's state. A refused or
        // lapsed provocation is therefore never reopened.
        if (mark == null || mark.creditor() == null || mark.offender() == null || hasCaseFor(mark.id()))
            return false;
        Case complaint = open(Ground.PROVOCATION, mark.offender(), mark.offenderName(),
                mark.creditor(), mark.creditorName());
        complaint.markId(mark.id());
        freezeProvocation(complaint, mark);
        announce(complaint);
        return true;
    }

    /** Whether a provocation case about this mark is still pending. */
    public boolean provocationPending(long markId) {
        // Unlike hasCaseFor, only a case still pending counts here.
        for (Case complaint : state.cases.values())
            if (complaint.ground() == Ground.PROVOCATION && complaint.markId() == markId
                    && complaint.pending()) return true;
        return false;
    }

    private boolean hasCaseFor(long markId) {
        for (Case complaint : state.cases.values())
            if (complaint.ground() == Ground.PROVOCATION && complaint.markId() == markId) return true;
        return false;
    }

    /**
     * Copies into the case, from the watch book, what the mark's creditor did on the
     * holdings of the offender and his groups around the time of the mark.
     */
    private void freezeProvocation(Case complaint, Mark mark) {
        if (book == null) return;
        // A set, so the offender and each group are asked for once. Groups count by membership,
        // not by the power to bind.
        Set<UUID> holders = new LinkedHashSet<>();
        holders.add(mark.offender());
        for (Group body : state.groups.values())
            if (body.isMember(mark.offender())) holders.add(body.id());
        long from = Provocation.fromSeconds(mark.at());
        long to = Provocation.toSeconds(mark.at());
        // The creditor is matched as the acting party, in string form.
        Query asked = Query.of(holders, from, to).actor(String.valueOf(mark.creditor()));
        // The deeds reach the case only when the callback given to Polis.later runs. The change is
        // flagged after they are added.
        Polis.later(book.find(asked), found -> {
            List<String> rows = new ArrayList<>();
            for (Act act : found) rows.add(act.toDeed().row());
            complaint.deeds().addAll(Provocation.kept(rows));
            Polis.changed();
        });
    }

    /** Opens provocation cases for marks answered since the last tick. */
    private boolean adoptAnswers() {
        if (renegades == null) return false;
        boolean changed = false;
        // Uses |= rather than ||, so every answered mark is tried even after one has opened a
        // case.
        for (Mark mark : renegades.answered()) changed |= provocation(mark);
        return changed;
    }

    /** The complainant of an open provocation case files his statement. */
    public Result statement(ServerPlayer actor, long caseId, String words) {
        Case complaint = state.cases.get(caseId);
        // Only provocation cases take a statement from the complainant.
        if (complaint == null || complaint.ground() != Ground.PROVOCATION || !complaint.open())
            return Result.fail("polis.err.case_missing");
        if (!mayAnswerFor(actor, complaint.complainant()))
            return Result.fail("polis.err.case_not_yours");
        // The statement is frozen under the same rule as the defence: once any vote is cast.
        if (!mayDefend(complaint)) return Result.fail("polis.err.defence_frozen");
        complaint.statement(Naming.clean(words, MAX_DEFENCE));
        return Result.ok("polis.msg.statement_filed");
    }

    /** The quorum of seated judges. */
    public int minVoters() {
        return rules.minVoters();
    }

    /** Whether no panel can sit on this case right now. */
    private boolean benchShort(net.lordedex.law.Case complaint) {
        return !panelPossible(complaint, System.currentTimeMillis());
    }

    /**
     * The message a player is shown on filing, telling him when no panel can yet sit.
     *
     * @param bench whether any of the filed cases lacks a bench
     */
    private Result filed(boolean bench, String key, Object... args) {
        if (!bench) return Result.ok(key, args);
        var clocks = Presence.clocks();
        // With an assembly allowed, the quorum shown is the smaller of the rules' quorum and the
        // assembly minimum; 5 and 3 give 3. It is never shown below 1.
        int needed = clocks.assembly()
                ? Math.min(rules.minVoters(), clocks.assemblyMin()) : rules.minVoters();
        // The dormancy limit is shown in whole days, rounded down; 36 hours shows as 1.
        return Result.ok("polis.msg.case_filed_no_bench", Math.max(needed, 1),
                clocks.dormantMaxMillis() / 86400000L);
    }

    /** How long a withdrawn case bars the same complaint from being filed again. */
    private static final long REFILE_MILLIS = 24 * 60 * 60 * 1000L;

    /** Files trespass complaints against one party, one per holding, with its acts as evidence. */
    public Result fileTrespass(ServerPlayer actor, UUID accused) {
        // Accusing oneself is refused, as in every filing.
        if (accused == null || accused.equals(actor.getUUID()))
            return Result.fail("polis.err.case_bad_target");
        Map<UUID, List<Offence>> byHolder = new LinkedHashMap<>();
        // The actor and every group he may bind. Offences on holdings he cannot bind are not his
        // to bring.
        List<UUID> mine = holdingsOf(actor);
        for (Offence offence : state.offences.values()) {
            // A settled offence is already in a case or spent, so each offence goes into at most
            // one case until released.
            if (!offence.settled() && mine.contains(offence.holder())
                    && accused.equals(offence.offender())) {
                byHolder.computeIfAbsent(offence.holder(), k -> new ArrayList<>()).add(offence);
            }
        }
        if (byHolder.isEmpty()) return Result.fail("polis.err.case_no_evidence");

        long now = System.currentTimeMillis();
        int filed = 0, acts = 0;
        // Set when any holding was skipped for an open case. The refusal then reports that rather
        // than the cooldown: one holding open and one cooling gives case_already_open.
        boolean twice = false;
        boolean withoutBench = false;
        // Each holding is filed as its own case. A holding that is refused does not stop the
        // others.
        for (Map.Entry<UUID, List<Offence>> entry : byHolder.entrySet()) {
            UUID holder = entry.getKey();
            // One live case per ground against the same party; and a party whose
            // case was just withdrawn waits a day before bringing it again.
            if (alreadyOpen(holder, accused, Ground.TRESPASS, "")) { twice = true; continue; }
            if (cooling(holder, accused, Ground.TRESPASS, "", now)) continue;

            List<Offence> evidence = entry.getValue();
            // Names come from the first offence; every offence in this list shares the holder.
            var complaint = open(Ground.TRESPASS, holder, evidence.get(0).holderName(),
                    accused, evidence.get(0).offenderName());
            int marks = 0;
            for (Offence offence : evidence) {
                complaint.offences().add(offence.id());
                // Marked settled at filing, so the same offence cannot go into a second case while
                // this one stands.
                offence.settled(true);
                marks += offence.marks();
            }
            complaint.marks(marks);
            trespass.closeVisitOn(accused, holder);
            announce(complaint);
            // One case without a possible panel switches the whole filing message to the no-bench
            // form.
            withoutBench |= benchShort(complaint);
            filed++; acts += evidence.size();
        }
        // Nothing was filed because every holding was blocked by an open case or a cooldown.
        if (filed == 0) return refusal(twice);
        Milestones.award(actor, Milestone.COMPLAINT_FILED);
        return filed(withoutBench, "polis.msg.case_filed", filed, acts);
    }

    // ===== DEBT / PROMISE ==================================================

    /**
     * Files debt complaints against one party for the unpaid tolls he owes to the
     * holdings the claimant stands for, one case per holding.
     */
    public Result fileDebt(ServerPlayer actor, UUID accused) {
        if (accused == null || accused.equals(actor.getUUID()))
            return Result.fail("polis.err.case_bad_target");
        Map<UUID, List<Passage>> byHolder = new LinkedHashMap<>();
        // Only tolls owed to holdings the actor may bind are gathered.
        for (Passage debt : tolls.owedBy(accused, holdingsOf(actor))) {
            byHolder.computeIfAbsent(debt.holder(), k -> new ArrayList<>()).add(debt);
        }
        if (byHolder.isEmpty()) return Result.fail("polis.err.case_no_debt");

        long now = System.currentTimeMillis();
        int filed = 0, amount = 0;
        boolean twice = false;
        boolean withoutBench = false;
        for (Map.Entry<UUID, List<Passage>> entry : byHolder.entrySet()) {
            UUID holder = entry.getKey();
            // Toll-debt cases carry an empty subject, so they never collide with a contract-debt
            // case against the same party, which carries the contract id.
            if (alreadyOpen(holder, accused, Ground.DEBT, "")) { twice = true; continue; }
            if (cooling(holder, accused, Ground.DEBT, "", now)) continue;

            List<Passage> owing = entry.getValue();
            int owed = 0;
            var complaint = open(Ground.DEBT, holder, owing.get(0).holderName(),
                    accused, owing.get(0).payerName());
            for (Passage debt : owing) {
                complaint.passages().add(debt.id());
                owed += debt.owed();
            }
            complaint.claimed(owed);
            // Marks follow the total owed at filing. At the verdict they are recomputed from what
            // stays unpaid.
            complaint.marks(net.lordedex.law.Tariff.marksForDebt(owed));
            announce(complaint);
            withoutBench |= benchShort(complaint);
            filed++; amount += owed;
        }
        if (filed == 0) return refusal(twice);
        Milestones.award(actor, Milestone.COMPLAINT_FILED);
        return filed(withoutBench, "polis.msg.case_debt_filed", filed, Currency.format(amount));
    }

    /** Brings the unpaid remainder of a breached contract term before the bench. */
    public Result fileContractDebt(ServerPlayer actor, String contractId, int index) {
        Contract contract = state.contracts.get(contractId);
        if (contract == null || index < 0 || index >= contract.terms().size())
            return Result.fail("polis.err.contract_debt_gone");
        Term term = contract.terms().get(index);
        long now = System.currentTimeMillis();
        // The window runs from the later of the breach and the last decision on this contract, so
        // each decided case opens a fresh six days.
        if (!collectible(contract, term, now, lastDecisionOn(contract.id())))
            return Result.fail("polis.err.contract_debt_gone");
        if (!mayAnswerFor(actor, term.creditor()))
            return Result.fail("polis.err.not_owed_to_you");
        // Refuses the case where the actor binds the creditor but is himself the debtor, such as a
        // member owing his own group.
        if (term.debtor().equals(actor.getUUID()))
            return Result.fail("polis.err.case_bad_target");

        // The subject is the contract id, not the term, so only one open debt case stands per
        // contract and pair, whatever the term index.
        if (alreadyOpen(term.creditor(), term.debtor(), Ground.DEBT, contract.id()))
            return Result.fail("polis.err.case_already_open");
        if (cooling(term.creditor(), term.debtor(), Ground.DEBT, contract.id(), now))
            return Result.fail("polis.err.case_cooldown", REFILE_MILLIS / (60 * 60 * 1000L));

        var complaint = open(Ground.DEBT, term.creditor(), contract.nameOf(term.creditor()),
                term.debtor(), contract.nameOf(term.debtor()));
        complaint.subject(contract.id());
        complaint.termIndex(index);
        // This is the remainder at filing. The verdict overwrites it with what stays unpaid.
        complaint.claimed(term.remaining());
        complaint.marks(net.lordedex.law.Tariff.marksForDebt(term.remaining()));
        contract.log("polis.log.debt_claimed",
                contract.nameOf(term.creditor()), Currency.format(term.remaining()));
        announce(complaint);
        Milestones.award(actor, Milestone.COMPLAINT_FILED);
        return filed(benchShort(complaint), "polis.msg.case_debt_filed", 1,
                Currency.format(term.remaining()));
    }

    /**
     * May this promise be disputed? While the contract is active, once it is due;
     * after a breach, only against the culprit and within {@link #LAPSE_MILLIS}.
     */
    public static boolean disputable(net.lordedex.ledger.Contract contract, net.lordedex.ledger.Term term, long now) {
        // A lastDecision of zero counts the window from the contract's closing alone.
        return disputable(contract, term, now, 0L);
    }

    /** As above, with the breach window counted from the last decision on the contract where that is later. */
    public static boolean disputable(net.lordedex.ledger.Contract contract, net.lordedex.ledger.Term term,
                                     long now, long lastDecision) {
        // Only a pending, answerable term qualifies. A term already DISPUTED by a standing case
        // does not, which stops a second promise case on it.
        if (contract == null || term == null || !term.answerable()
                || term.state() != net.lordedex.ledger.TermState.PENDING) return false;
        if (contract.state() == net.lordedex.ledger.ContractState.ACTIVE) return due(term, now);
        // Example: closed at day 0 and last decided at day 4, the window runs until day 10.
        return contract.state() == net.lordedex.ledger.ContractState.BREACHED
                && term.debtor().equals(contract.culprit())
                && now - windowFrom(contract, lastDecision) < LAPSE_MILLIS;
    }

    /** Whether the term is due: it has no deadline, or its deadline has passed. */
    public static boolean due(net.lordedex.ledger.Term term, long now) {
        if (term.deadlineMinutes() <= 0) return true; // no deadline on it at all
        // A term with deadline minutes but no deadline timestamp set is not yet due.
        return term.deadline() > 0L && now >= term.deadline();
    }

    /** Where the window for a breached contract begins: the later of its closing and the last decision on it. */
    public static long windowFrom(net.lordedex.ledger.Contract contract, long lastDecision) {
        return Math.max(contract.closedAt(), lastDecision);
    }

    /** When the last closed case on this contract was decided, or zero. */
    public long lastDecisionOn(String contractId) {
        long last = 0;
        for (net.lordedex.law.Case complaint : state.cases.values()) {
            // Every case on the contract that is no longer open counts by its decidedAt, whatever
            // the outcome. Withdrawal and lapse set it too.
            if (complaint.open() || contractId == null || !contractId.equals(complaint.subject())) continue;
            last = Math.max(last, complaint.decidedAt());
        }
        return last;
    }

    /** Whether the unpaid remainder of a term may be collected through the court. */
    public static boolean collectible(net.lordedex.ledger.Contract contract, net.lordedex.ledger.Term term, long now) {
        return collectible(contract, term, now, 0L);
    }

    /** Whether an instalment may be collected against the agreement's culprit. */
    public static boolean collectible(net.lordedex.ledger.Contract contract, net.lordedex.ledger.Term term,
                                      long now, long lastDecision) {
        // A term with nothing remaining has nothing to collect, whatever its state.
        if (contract == null || term == null || !term.payable() || term.remaining() <= 0)
            return false;
        if (term.state() != net.lordedex.ledger.TermState.PENDING
                && term.state() != net.lordedex.ledger.TermState.BREACHED) return false;
        // Unlike disputable, an active contract never qualifies. Collection needs a breach, and
        // only against the culprit.
        if (contract.state() != net.lordedex.ledger.ContractState.BREACHED
                || !term.debtor().equals(contract.culprit())) return false;
        // Only within one lapse period of the breach or of the latest decision.
        return now - windowFrom(contract, lastDecision) < LAPSE_MILLIS;
    }

    /** Brings a promise before the bench, once it has actually come due. */
    public Result filePromise(ServerPlayer actor, String contractId, int index) {
        Contract contract = state.contracts.get(contractId);
        if (contract == null) return Result.fail("polis.err.no_active");
        if (index < 0 || index >= contract.terms().size())
            return Result.fail("polis.err.promise_gone");
        Term term = contract.terms().get(index);
        long now = System.currentTimeMillis();
        // Checked before disputable, so a promise not yet due gets its own message rather than
        // promise_gone.
        if (contract.state() == ContractState.ACTIVE && term.answerable()
                && term.state() == TermState.PENDING && !due(term, now))
            return Result.fail("polis.err.promise_not_due");
        if (!disputable(contract, term, now, lastDecisionOn(contract.id())))
            return Result.fail("polis.err.promise_gone");
        if (!mayAnswerFor(actor, term.creditor()))
            return Result.fail("polis.err.not_promised_to");
        // A term without a debtor cannot be brought.
        if (term.debtor() == null || term.debtor().equals(actor.getUUID()))
            return Result.fail("polis.err.case_bad_target");

        if (alreadyOpen(term.creditor(), term.debtor(), Ground.PROMISE, contract.id()))
            return Result.fail("polis.err.case_already_open");
        if (cooling(term.creditor(), term.debtor(), Ground.PROMISE, contract.id(), System.currentTimeMillis()))
            return Result.fail("polis.err.case_cooldown", REFILE_MILLIS / (60 * 60 * 1000L));

        var complaint = open(Ground.PROMISE, term.creditor(), contract.nameOf(term.creditor()),
                term.debtor(), contract.nameOf(term.debtor()));
        complaint.subject(contract.id());
        complaint.termIndex(index);
        complaint.promise(term.text());
        term.state(TermState.DISPUTED); // held as disputed while the case stands
        // Any pending request to settle is cleared once the promise is in dispute.
        contract.settleAskedAt(0L);
        contract.log("polis.log.disputed", contract.nameOf(term.creditor()), term.text());
        announce(complaint);
        Milestones.award(actor, Milestone.COMPLAINT_FILED);
        return filed(benchShort(complaint), "polis.msg.case_promise_filed",
                contract.nameOf(term.debtor()));
    }

    /** Why nothing was filed: a case already standing, or else the cooldown after a withdrawal. */
    private Result refusal(boolean open) {
        return open ? Result.fail("polis.err.case_already_open")
                    : Result.fail("polis.err.case_cooldown", REFILE_MILLIS / (60 * 60 * 1000L));
    }

    /** Is there already a live case for this ground between these two parties? */
    private boolean alreadyOpen(UUID holder, UUID accused, Ground ground,
                                String subject) {
        // Only this direction counts. A case the accused brought against the holder does not block
        // this one.
        for (var c : state.cases.values())
            if (c.pending() && c.ground() == ground
                    && accused.equals(c.accused())
                    && holder.equals(c.complainant())
                    && subject.equals(c.subject())) return true;
        return false;
    }

     /** Was a case on this ground between these two parties withdrawn within the last day? */
     private boolean cooling(UUID holder, UUID accused, Ground ground, String subject,
                             long now) {
         for (var entry : state.cases.values()) {
             // Only withdrawal starts the cooldown. A lapsed, acquitted or voided case does not
             // bar refiling.
             if (entry.state() == CaseState.WITHDRAWN
                     && entry.ground() == ground
                     && accused.equals(entry.accused())
                     && holder.equals(entry.complainant())
                     && subject.equals(entry.subject())
                     && now - entry.decidedAt() < REFILE_MILLIS) return true;
         }
         return false;
     }

    /** Opens a case and files it. */
    private Case open(Ground ground, UUID holder, String claimant,
                                UUID offender, String accused) {
        long now = System.currentTimeMillis();
        var complaint = new Case(state.nextCaseId++, holder, claimant,
                offender, accused, now);
        complaint.ground(ground);
        // Already here? Then the case reaches him at once; otherwise once he is next seen.
        long reached = Presence.here(offender) ? now : 0L;
        complaint.reachedAt(reached);
        // When the accused is not here, reachedAt is zero. reach() recomputes the hearing end once
        // he is seen.
        complaint.hearingEndsAt(net.lordedex.law.Hearing.endsAt(now, reached));
        // The record as it stands at filing.
        complaint.priors(priorsOf(offender));
        state.cases.put(complaint.id(), complaint);
        // Trimmed after the put: the new case counts toward the limit, but it is pending and so is
        // never dropped.
        trimArchive();
        return complaint;
    }

    // ===== THE ARCHIVE ======================================================

    /** The most cases the court keeps on file before closed ones are dropped. */
    private static final int MAX_CASES = 512;

    /** Drops closed cases once the archive holds more than {@link #MAX_CASES}, the least needed first. */
    private void trimArchive() {
        if (state.cases.size() <= MAX_CASES) return;
        long now = System.currentTimeMillis();
        List<net.lordedex.law.Case> spent = new ArrayList<>();
        // Graded, so the archive shortens itself only as far as it must:
        //   0 — no conviction, no conviction still on the record, nothing still owed;
        //   1 — old convictions too, so long as nothing is still owed;
        //   2 — any closed case, once the archive holds more than four times the limit.
        for (int grade = 0; grade < 3 && state.cases.size() - spent.size() > MAX_CASES; grade++) {
            for (var complaint : state.cases.values()) {
                if (state.cases.size() - spent.size() <= MAX_CASES) break;
                if (complaint.pending() || spent.contains(complaint)) continue;
                // A conviction counts while it is under thirty days past recordFrom, the same
                // window priorsOf uses.
                boolean counts = complaint.state() == CaseState.CONVICTED
                        && now - complaint.recordFrom() < 30 * 24 * 60 * 60 * 1000L;
                // A closed case with a lien still owed under it survives grades 0 and 1.
                boolean owes = Liens.owedUnder(state, complaint.id()) > 0;
                boolean drop = switch (grade) {
                    case 0 -> !counts && !owes
                            && complaint.state() != CaseState.CONVICTED;
                    case 1 -> !counts && !owes;
                    default -> state.cases.size() - spent.size() > MAX_CASES * 4;
                };
                if (drop) spent.add(complaint);
            }
        }
        // Offences still held as evidence by a pending case are kept.
        java.util.Set<Long> beforeABench = frozenByOpenCases();
        for (var complaint : spent) {
            // A lapsed case has released its offences for refiling, so they stay.
            if (complaint.state() != CaseState.LAPSED) {
                for (long l : complaint.offences()) {
                    // An offence still held by a pending case survives, even when this dropped
                    // case lists it too.
                    if (!beforeABench.contains(l)) state.offences.remove(l);
                }
            }
            state.cases.remove(complaint.id());
        }
        // Bumped so the priors and bench-record caches recount without the dropped cases.
        verdicts++;
    }

    /** The offences held as evidence by pending cases. */
    private java.util.Set<Long> frozenByOpenCases() {
        java.util.Set<Long> held = new java.util.LinkedHashSet<>();
        for (var complaint : state.cases.values()) {
            if (complaint.pending()) held.addAll(complaint.offences());
        }
        return held;
    }

    /** Tells both parties a complaint was filed, notifies the accused, and summons the panel. */
    private void announce(net.lordedex.law.Case complaint) {
        Herald.cry(
                Herald.both(complaint.complainant(), complaint.accused()),
                net.minecraft.ChatFormatting.GOLD, Link.complaint(complaint.id()),
                complaint.ground() == net.lordedex.law.Ground.PROVOCATION
                        ? "polis.chat.provocation_filed" : "polis.chat.case_filed",
                complaint.complainantName(), complaint.accusedName());
        // A case that reached the accused at filing serves its hearing notice now. Otherwise the
        // officers are told it awaits him, with 24 hours shown.
        if (complaint.reachedAt() > 0L) {
            boolean read = Herald.remindOfficers(complaint.accused(),
                    net.minecraft.ChatFormatting.GOLD, Link.complaint(complaint.id()),
                    "polis.remind.case_hearing", complaint.complainantName(),
                    hoursLeft(complaint.hearingEndsAt()));
            served(complaint, read);
        } else {
            Herald.remindOfficers(complaint.accused(),
                    net.minecraft.ChatFormatting.GOLD, Link.complaint(complaint.id()),
                    "polis.remind.case_awaiting", complaint.complainantName(), 24L);
        }
        // The panel is summoned last, after the parties are told.
        summon(complaint);
    }

    /** Whole hours left until a time, rounded up, and never less than one. */
    private static long hoursLeft(long until) {
        long left = until - System.currentTimeMillis();
        // Ceiling division: 1 ms gives 1, 90 minutes gives 2, and a time already past gives 1.
        return Math.max(1, (left + 3_599_999L) / 3_600_000L);
    }

    /**
     * Starts the hearing clock of every open case whose accused has been seen since
     * it was filed, and serves notice in the world on those now online.
     */
    private boolean reach(long now) {
        boolean changed = false;
        for (var complaint : state.cases.values()) {
            if (!complaint.open()) continue;
            if (complaint.reachedAt() > 0L) {
                // Reached already; notice may still have to be served in the world.
                if (!complaint.servedInWorld() && !isBody(complaint.accused())
                        && Presence.online(complaint.accused())) {
                    served(complaint, Herald.remindOfficers(complaint.accused(),
                            net.minecraft.ChatFormatting.GOLD, Link.complaint(complaint.id()),
                            "polis.remind.case_hearing", complaint.complainantName(), hoursLeft(complaint.hearingEndsAt())));
                    changed |= complaint.servedInWorld();
                }
                continue;
            }
            // Zero or less means the accused has not been seen since the hearing clock started.
            long seen = Presence.firstReachAfter(complaint.accused(), complaint.clockFrom());
            if (seen <= 0L) continue;
            // Clamped to now, so a reach time is never ahead of the tick.
            complaint.reachedAt(Math.min(seen, now));
            // The hearing end is recomputed from the reach time, replacing the one set while the
            // case was unreached.
            complaint.hearingEndsAt(net.lordedex.law.Hearing.endsAt(complaint.clockFrom(), complaint.reachedAt()));
            boolean read = Herald.remindOfficers(complaint.accused(),
                    net.minecraft.ChatFormatting.GOLD, Link.complaint(complaint.id()),
                    "polis.remind.case_hearing", complaint.complainantName(), hoursLeft(complaint.hearingEndsAt()));
            served(complaint, read);
            changed = true;
        }
        return changed;
    }

    /**
     * Records that an online accused read the notice in the world, and how much he
     * had played by then.
     */
    private void served(net.lordedex.law.Case complaint, boolean delivered) {
        // Only a notice delivered to an online person counts. The first service is kept; only wake
        // resets it.
        if (!delivered || complaint.servedInWorld() || isBody(complaint.accused())
                || !Presence.online(complaint.accused())) return;
        complaint.servedInWorld(true);
        // Play time at service is the baseline for the default-judgment test, which weighs play
        // since then against contestOnlineSeconds.
        complaint.playedAtService(playedSeconds(complaint.accused()));
    }

    /** Play time of a person, from his trust profile. */
    private long playedSeconds(UUID accused) {
        var profile = accused == null ? null : state.profiles.get(accused);
        return profile == null ? 0L : profile.playedSeconds();
    }

    /** Whether an open case has yet to reach its accused. */
    public boolean awaitingAccused(net.lordedex.law.Case complaint) {
        return complaint.open() && complaint.reachedAt() <= 0L;
    }

    public boolean arrived(long now) {
        boolean changed = reach(now);
        // callBench is evaluated first, so it runs even when reach changed something. Newly
        // reached cases are summoned in the same call.
        return callBench(now) || changed;
    }

    // ===== PANEL MEMBERSHIP: ELIGIBILITY =====================================

    /**
     * Summons everyone on this case's panel who has not yet read a summons; those
     * offline and already notified are not notified again.
     */
    private void summon(Case complaint) {
        long now = System.currentTimeMillis();
        for (UUID judge : eligible(complaint, now)) {
            // A read summons is never repeated. An unread one is repeated only while the judge is
            // online; an offline judge already notified is skipped.
            if (complaint.summoned().contains(judge)
                    || !Presence.online(judge) && complaint.notified().contains(judge)) continue;
            boolean read = Herald.remind(judge, ChatFormatting.GOLD, Link.complaint(complaint.id()),
                    state.parliament.seated(judge) ? "polis.chat.case_summons" : "polis.chat.case_summons_assembly",
                    complaint.complainantName(), complaint.accusedName());
            // summoned holds those who read the summons, notified those told while it went unread.
            // Only summoned judges later count as abstaining.
            if (read) complaint.summoned().add(judge);
            else complaint.notified().add(judge);
        }
    }

    /** Summons newcomers to the panels of open cases. */
    private boolean callBench(long now) {
        boolean changed = false;
        for (Case complaint : state.cases.values()) {
            if (!complaint.open()) continue;
            // Change is detected from the combined size of the two sets, which summon only grows.
            int called = complaint.summoned().size() + complaint.notified().size();
            summon(complaint);
            changed |= complaint.summoned().size() + complaint.notified().size() != called;
        }
        return changed;
    }

    public boolean partyTo(Case complaint, UUID player) {
        return belongsTo(player, complaint.complainant()) || belongsTo(player, complaint.accused());
    }

    /** Whether the player is the party, or a member of the group that is. */
    public boolean belongsTo(UUID player, UUID party) {
        if (player == null || party == null) return false;
        Group body = state.groups.get(party);
        // Membership is enough here; speaksFor requires the power to bind.
        return player.equals(party) || body != null && body.isMember(player);
    }

    /** Whether the player is the party, or may bind the group that is. */
    public boolean speaksFor(UUID player, UUID party) {
        if (player == null || party == null) return false;
        Group body = state.groups.get(party);
        return player.equals(party) || body != null && body.canBind(player);
    }

    /** Whether this person may not sit on the case: a party, on a party's side, or recused. */
    public boolean conflicted(Case complaint, UUID judge) {
        // A null judge is treated as conflicted, so it never sits.
        if (judge == null) return true;
        return partyTo(complaint, judge) || state.sameSide(judge, complaint.complainant())
                || state.sameSide(judge, complaint.accused()) || complaint.recused().containsKey(judge);
    }

    /**
     * The panel for a case: active seated judges without a conflict. When they fall
     * short of the quorum and the rules allow an assembly, seasoned active residents
     * known before the case was filed, and not outlawed, are added, and the floor is
     * taken from {@link Hearing#assemblyFloor}.
     */
    private Panel panelOf(Case complaint, long now) {
        // Panels are cached per case for one wall-clock second and one state version. A change to
        // either rebuilds them all, together with the outlaw set.
        long second = now / 1000L;
        if (eligibleAt != state.version || eligibleSecond != second) {
            eligibleAt = state.version;
            eligibleSecond = second;
            eligibleCache.clear();
            outlawedCache = null;
        }
        Panel known = eligibleCache.get(complaint.id());
        if (known != null) return known;
        List<UUID> judges = new ArrayList<>();
        for (UUID judge : state.parliament.seats().keySet())
            if (!conflicted(complaint, judge) && Presence.active(judge, now)) judges.add(judge);
        Panel panel = new Panel(judges, rules.minVoters(), false);
        Rules.Clocks clocks = Presence.clocks();
        // An assembly is drawn only when the seated judges fall short and the rules allow it.
        // Otherwise the seated panel stands, even if short.
        if (judges.size() < rules.minVoters() && clocks.assembly()) {
            List<UUID> pool = new ArrayList<>(judges);
            Set<UUID> outlawed = outlawed(now);
            for (Map.Entry<UUID, TrustProfile> entry : state.profiles.entrySet()) {
                UUID person = entry.getKey();
                TrustProfile profile = entry.getValue();
                // Only people first seen before the case was filed qualify, so newcomers cannot
                // join a panel for a case already open.
                if (!pool.contains(person) && !isBody(person) && !outlawed.contains(person) && profile != null
                        && profile.firstSeen() > 0L && profile.firstSeen() < complaint.filedAt()
                        && !conflicted(complaint, person) && Presence.active(person, now)
                        && Trust.seasoned(state, person, now)) {
                    pool.add(person);
                }
            }
            // The panel is marked as an assembly even when it draws no one beyond the seated
            // judges.
            panel = new Panel(pool, Hearing.assemblyFloor(rules.minVoters(), pool.size(), clocks.assemblyMin()), true);
        }
        eligibleCache.put(complaint.id(), panel);
        return panel;
    }

    /** Who may vote on a case, how many must, and whether they were drawn from the assembly. */
    private record Panel(List<java.util.UUID> members, int floor, boolean assembly) {

        /**
         * Example: three members meet a floor of 3; two do not.
         */
        boolean possible() { return members.size() >= floor; }
    }

    /** Everyone under a live outlawry, cached alongside the panels. */
    private java.util.Set<UUID> outlawed(long now) {
        // Built once per cache period from live outlaw marks. A person with several marks appears
        // once.
        if (outlawedCache == null) {
            outlawedCache = new HashSet<>();
            for (var mark : state.marks.values())
                if (mark.offender() != null && mark.kind() == net.lordedex.law.RenegadeKind.OUTLAW
                        && mark.live(now)) outlawedCache.add(mark.offender());
        }
        return outlawedCache;
    }

    private java.util.List<java.util.UUID> eligible(net.lordedex.law.Case complaint, long now) {
        return panelOf(complaint, now).members();
    }

    private java.util.List<java.util.UUID> eligible(net.lordedex.law.Case complaint) {
        return eligible(complaint, System.currentTimeMillis());
    }

    /** Whether enough may sit on this case to reach its floor. */
    private boolean panelPossible(Case complaint, long now) {
        return panelOf(complaint, now).possible();
    }

    /** How many votes this case's panel is held to. */
    public int floorFor(Case complaint) {
        return panelOf(complaint, System.currentTimeMillis()).floor();
    }

    /** Whether the case sits on an assembly panel; for a closed case, whether it did. */
    public boolean assembly(Case complaint) {
        // A closed case answers from the mode stored at its verdict, not from the bench as it
        // stands today.
        if (!complaint.pending()) return complaint.panelMode();
        return panelOf(complaint, System.currentTimeMillis()).assembly();
    }

    /** Forgets the cached panels, for the bench has moved. */
    private void benchMoved() {
        eligibleCache.clear();
        outlawedCache = null;
    }

    /** Panels per case, recomputed once a second or when the state changes. */
    private final Map<Long, Panel> eligibleCache = new LinkedHashMap<>();
    private long eligibleAt = -1L;
    private long eligibleSecond = -1L;

    /** The share shown when an exile vote opens. */
    public static final int EXILE_SHARE = 70;
    /** How long an exile vote stays open after conviction. */
    public static final long EXILE_WINDOW_MILLIS = 7 * 24 * 60 * 60 * 1000L;
    /** Coins of unpaid fine that add one minute of exclusion. */
    public static final int COINS_PER_MINUTE = 8;
    /** Longest statement, defence or exile answer kept. */
    private static final int MAX_DEFENCE = 180;

    public boolean mayJudge(net.lordedex.law.Case complaint, UUID reader) {
        return complaint.open() && reader != null
                && eligible(complaint).contains(reader);
    }

    // ===== CHALLENGE: A JUDGE RECUSES HIMSELF =================================

    /** Whether a seated judge or panel member may still step aside from this case. */
    public boolean mayRecuse(net.lordedex.law.Case complaint, UUID reader) {
        // A judge who has voted can no longer recuse, and a recusal cannot be repeated.
        return complaint.open() && reader != null
                && (state.parliament.seated(reader) || eligible(complaint).contains(reader))
                && !complaint.recused().containsKey(reader)
                && !complaint.votes().containsKey(reader);
    }

    /** Who is kept off this case, by conflict or by recusal. */
    public String recusedNames(net.lordedex.law.Case complaint) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Seated judges who are conflicted, including those who recused...
        for (var entry : state.parliament.seats().entrySet())
            if (conflicted(complaint, entry.getKey())) names.add(entry.getValue());
        // ...and those off the seats who recused themselves.
        for (var entry : complaint.recused().entrySet())
            if (!state.parliament.seated(entry.getKey())) names.add(entry.getValue());
        return String.join(", ", names);
    }

    public Result recuse(ServerPlayer actor, long caseId) {
        var complaint = state.cases.get(caseId);
        if (complaint == null || !complaint.open()) return Result.fail("polis.err.case_missing");
        // Only seated judges or members of the panel may recuse.
        if (!state.parliament.seated(actor.getUUID()) && !eligible(complaint).contains(actor.getUUID()))
            return Result.fail("polis.err.not_seated");
        if (!mayRecuse(complaint, actor.getUUID()))
            return Result.fail("polis.err.cannot_recuse");
        String name = actor.getGameProfile().getName();
        complaint.recused().put(actor.getUUID(), name);
        benchMoved(); // the cached panel no longer stands
        Herald.tell(complaint.complainant(),
                net.minecraft.ChatFormatting.GRAY, Link.complaint(complaint.id()),
                "polis.chat.judge_recused", name, complaint.complainantName(), complaint.accusedName());
        Herald.tell(complaint.accused(),
                net.minecraft.ChatFormatting.GRAY, Link.complaint(complaint.id()),
                "polis.chat.judge_recused", name, complaint.complainantName(), complaint.accusedName());
        return Result.ok("polis.msg.recused");
    }

    /** How many open cases still await this judge's vote. */
    public int waitingOn(UUID judge) {
        int waiting = 0;
        for (var complaint : state.cases.values())
            if (complaint.open() && !complaint.votes().containsKey(judge)
                    && eligible(complaint).contains(judge)) waiting++;
        return waiting;
    }

    /** How many may sit on this case. */
    public int eligibleCount(net.lordedex.law.Case complaint) {
        return eligible(complaint).size();
    }

    /** The panel, named. */
    public String eligibleNames(net.lordedex.law.Case complaint) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (UUID id : eligible(complaint)) {
            // The seat name comes first, then the profile name. An empty entry keeps the count
            // when neither exists.
            String name = state.parliament.seats().get(id);
            if (name == null) {
                var profile = state.profiles.get(id);
                name = profile == null ? "" : profile.name();
            }
            names.add(name);
        }
        return String.join(", ", names);
    }

    public int votesFor(net.lordedex.law.Case complaint) {
        // Only votes from the current panel count. A vote by someone since dropped from it is
        // ignored.
        return complaint.votesFor(eligible(complaint));
    }

    public int votesAgainst(net.lordedex.law.Case complaint) {
        return complaint.votesAgainst(eligible(complaint));
    }

    /** The claimant drops a pending case. */
    public Result withdraw(ServerPlayer actor, long caseId) {
        var complaint = state.cases.get(caseId);
        if (complaint == null || !complaint.pending()) return Result.fail("polis.err.case_missing");
        if (!mayAnswerFor(actor, complaint.complainant()))
            return Result.fail("polis.err.case_not_yours");
        // A provocation case answers a mark and cannot be withdrawn.
        if (complaint.ground() == net.lordedex.law.Ground.PROVOCATION)
            return Result.fail("polis.err.answer_not_withdrawn");
        // Withdrawal does not free offences for refiling; they stay settled. A disputed promise
        // does return to pending.
        release(complaint, false);
        complaint.state(CaseState.WITHDRAWN);
        complaint.decidedAt(System.currentTimeMillis()); // starts the refiling cooldown
        Herald.cry(
                Herald.both(complaint.complainant(), complaint.accused()),
                net.minecraft.ChatFormatting.GRAY, Link.complaint(complaint.id()),
                "polis.chat.case_withdrawn", complaint.complainantName(), complaint.accusedName(),
                actor.getGameProfile().getName());
        return Result.ok("polis.msg.case_withdrawn");
    }

    // ===== THE VOTE ===========================================================

    /** A judge rules on a case that has reached them. */
    public Result judge(ServerPlayer actor, long caseId, boolean guilty) {
        var complaint = state.cases.get(caseId);
        if (complaint == null || !complaint.open()) return Result.fail("polis.err.case_missing");
        // Parties are refused first, with the same message a conflicted seated judge gets.
        if (partyTo(complaint, actor.getUUID()))
            return Result.fail("polis.err.judge_is_party");
        if (complaint.votes().containsKey(actor.getUUID()))
            return Result.fail("polis.err.already_voted");
        if (!mayJudge(complaint, actor.getUUID())) {
            // A seated judge off the panel is conflicted; anyone else is told whether
            // the panel is an assembly or seated judges only.
            if (state.parliament.seated(actor.getUUID())) return Result.fail("polis.err.judge_is_party");
            return Result.fail(panelOf(complaint, System.currentTimeMillis()).assembly()
                    ? "polis.err.not_on_panel" : "polis.err.not_seated");
        }

        complaint.votes().put(actor.getUUID(), guilty);
        complaint.voterNames().put(actor.getUUID(), actor.getGameProfile().getName());
        // The first vote moves the case to VOTING and freezes the defence and any statement.
        complaint.state(CaseState.VOTING);
        Milestones.award(actor, Milestone.VOTE_RECORDED);

        // The verdict comes as soon as the hearing can rule.
        if (!ripe(complaint, System.currentTimeMillis()))
            return Result.ok("polis.msg.vote_recorded",
                    answeredCount(complaint), eligible(complaint).size());
        // The case is ripe on this vote, so the verdict is given at once, using this server for
        // enforcement.
        return conclude(actor.level().getServer(), complaint);
    }

    // ===== THE PROCEEDINGS AND THE DEFAULT JUDGMENT =========================

    /** Whether the votes cast so far, or the hearing clock, let the case be decided. */
    private boolean ripe(Case complaint, long now) {
        Panel panel = panelOf(complaint, now);
        List<UUID> judges = panel.members();
        return Hearing.ripe(answeredCount(complaint), judges.size(), panel.floor(), complaint.votesFor(judges),
                complaint.votesAgainst(judges), now, complaint.hearingEndsAt(), abstained(complaint, judges, now),
                panel.assembly()) != Hearing.Finding.WAIT;
    }

    /** Summoned judges who have not voted, counted only once the hearing and its grace are over. */
    private int abstained(Case complaint, List<UUID> judges, long now) {
        // Before the hearing end plus its grace, silence counts for nothing. After that, only
        // judges who read a summons and did not vote count.
        if (now < complaint.hearingEndsAt() + Presence.clocks().abstainGraceMillis()) return 0;
        int silent = 0;
        for (UUID judge : judges)
            if (complaint.summoned().contains(judge) && !complaint.votes().containsKey(judge)) silent++;
        return silent;
    }

    /** Whether the accused's silence now decides the case against him. */
    public boolean byDefaultNow(Case complaint, long now) {
        if (!silenceCouldAnswer(complaint, now)) return false;
        // roadDebt covers every debt ground here; silenceCouldAnswer has already limited debt to
        // tolls.
        boolean roadDebt = complaint.ground() == Ground.DEBT;
        return DefaultJudgment.applies(new DefaultJudgment.Facts(true, complaint.ground(), roadDebt, !roadDebt, true,
                complaint.servedInWorld(), playedSeconds(complaint.accused()) - complaint.playedAtService(),
                Presence.clocks().contestOnlineSeconds(), complaint.contested(), answered(complaint),
                complaint.votesAgainst(eligible(complaint, now)) > 0, now >= complaint.hearingEndsAt()));
    }

    /**
     * Whether this case could be decided by default at all: default judgment is on,
     * the complainant has standing, and the ground is toll debt or trespass with a
     * hand-made deed among its offences.
     */
    public boolean silenceCouldAnswer(Case complaint, long now) {
        if (!complaint.open() || !Presence.clocks().defaultJudgment()) return false;
        // A group complainant always has standing; a person must be seasoned.
        boolean standing = isBody(complaint.complainant()) || Trust.seasoned(state, complaint.complainant(), now);
        if (!standing) return false;
        if (complaint.ground() == Ground.DEBT)
            return !complaint.passages().isEmpty() && complaint.subject().isEmpty();
        if (complaint.ground() != Ground.TRESPASS) return false;
        for (long offenceId : complaint.offences()) {
            Offence offence = state.offences.get(offenceId);
            // One hand-made deed among the offences is enough.
            if (offence != null && DefaultJudgment.handDeed(offence.tally())) return true;
        }
        return false;
    }

    /** When a dormant case lapses, or zero for a case that is not dormant. */
    public long dormantEndsAt(Case complaint) {
        return complaint.state() == CaseState.DORMANT
                ? complaint.dormantSince() + Presence.clocks().dormantMaxMillis() : 0L;
    }

    /** Whether the accused has filed a defence. */
    private static boolean answered(Case complaint) {
        // defenceSaid stays true even if the defence text later becomes empty.
        return complaint.defenceSaid() || !complaint.defence().isEmpty();
    }

    /** Whether this reader may contest the case for the accused. */
    public boolean mayContest(net.lordedex.law.Case complaint, UUID reader) {
        // Only trespass and debt cases can be contested, and only before any defence is filed.
        return complaint.open() && reader != null && speaksFor(reader, complaint.accused())
                && !complaint.contested() && !answered(complaint)
                && (complaint.ground() == net.lordedex.law.Ground.TRESPASS
                        || complaint.ground() == net.lordedex.law.Ground.DEBT);
    }

    /** The accused marks an open case as contested. */
    public Result contest(ServerPlayer actor, long caseId) {
        var complaint = state.cases.get(caseId);
        if (complaint == null || !complaint.open()) return Result.fail("polis.err.case_missing");
        if (!mayAnswerFor(actor, complaint.accused()))
            return Result.fail("polis.err.not_accused");
        // Contesting twice changes nothing and reports the same state.
        if (complaint.contested()) return Result.same("polis.msg.case_contested");

        complaint.contested(true);
        Herald.tell(complaint.complainant(),
                net.minecraft.ChatFormatting.GOLD, Link.complaint(complaint.id()),
                "polis.chat.case_contested", complaint.accusedName());
        return Result.ok("polis.msg.case_contested");
    }

    /** How many of the panel have voted. */
    public int answeredCount(net.lordedex.law.Case complaint) {
        int answered = 0;
        for (UUID judge : eligible(complaint)) if (complaint.votes().containsKey(judge)) answered++;
        return answered;
    }

    /** How long an open case may run before it lapses or goes dormant; also how long a breach stays actionable. */
    public static final long LAPSE_MILLIS = 6 * 24 * 60 * 60 * 1000L;

    // ===== THE VERDICT ======================================================

    private Result conclude(MinecraftServer server, Case complaint) {
        return conclude(server, complaint, false);
    }

    /** Closes the case: acquits unless convicted by majority or by default, then applies the ground's remedy. */
    private Result conclude(MinecraftServer server, Case complaint, boolean byDefault) {
        // Panel mode, decision time and whether the accused answered are fixed before the outcome,
        // so acquittals carry them too.
        complaint.panelMode(panelOf(complaint, System.currentTimeMillis()).assembly());
        complaint.byDefault(byDefault);
        // decidedAt also restarts the breach window used by disputable and collectible.
        complaint.decidedAt(System.currentTimeMillis());
        complaint.unanswered(!complaint.defenceSaid() && complaint.defence().isEmpty());
        List<UUID> judges = eligible(complaint);
        // A tie acquits: 2 for and 2 against is an acquittal. A conviction by default skips the
        // count.
        if (!byDefault && complaint.votesFor(judges) <= complaint.votesAgainst(judges)) return acquit(complaint);
        // The record is read while this case is still undecided, so it never counts itself.
        int record = priorsOf(complaint.accused());
        complaint.state(CaseState.CONVICTED);
        // Bumps the record caches so this conviction counts from now on.
        verdicts++;
        return switch (complaint.ground()) {
            case TRESPASS -> punish(server, complaint, complaint.marks(), record);
            case DEBT -> collectDebt(server, complaint, record);
            case PROMISE -> upholdPromise(complaint);
            // A held provocation only reports to the renegade service; no sentence follows here.
            case PROVOCATION -> rule(complaint, true);
        };
    }

    /** Reports the ruling on a provocation to the renegade service. */
    private Result rule(Case complaint, boolean held) {
        if (renegades != null) renegades.ruled(complaint.markId(), held, System.currentTimeMillis());
        return Result.ok(held ? "polis.msg.provocation_held" : "polis.msg.provocation_refused", complaint.accusedName());
    }

    /** Acquits: drops the evidence, forgives the debts, or restores the promise. */
    private Result acquit(Case complaint) {
        complaint.state(CaseState.ACQUITTED);
        switch (complaint.ground()) {
            case TRESPASS:
                // Acquittal deletes the offences outright, so they cannot be refiled.
                for (long offenceId : complaint.offences()) state.offences.remove(offenceId);
                break;
            case DEBT: {
                Contract contract = state.contracts.get(complaint.subject());
                Term term = termOf(complaint);
                // A contract debt is forgiven on the ledger, and every unsettled toll in the case
                // is forgiven too. Nothing is collected.
                if (contract != null && term != null) ledger.forgiveBreached(contract, term);
                for (long passageId : complaint.passages()) {
                    Passage debt = state.passages.get(passageId);
                    if (debt != null && !debt.settled()) tolls.forgive(debt);
                }
                break;
            }
            case PROMISE: {
                Term term = termOf(complaint);
                // Only a term still disputed returns to pending. A term whose state changed
                // meanwhile is left as it is.
                if (term != null && term.state() == TermState.DISPUTED) term.state(TermState.PENDING);
                break;
            }
            case PROVOCATION:
                return rule(complaint, false);
            default:
                break;
        }
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.GREEN,
                Link.complaint(complaint.id()), "polis.chat.acquitted", complaint.accusedName());
        return Result.ok("polis.msg.acquitted", complaint.accusedName());
    }

    /** Sentences by the tariff and enforces it; groups are not banned, and a default never seeks exile. */
    private Result punish(MinecraftServer server, Case complaint, int marks, int record) {
        complaint.marks(marks);
        // The record at the verdict replaces the one stored at filing.
        complaint.priors(record);
        Tariff.Sentence sentence = complaint.sentence();
        complaint.fine(sentence.fine());
        complaint.banMinutes(sentence.banMinutes());
        complaint.permanentSought(sentence.permanentEligible());
        if (isBody(complaint.accused())) {
            // Groups take fines but no exclusion and no exile.
            complaint.banMinutes(0);
            complaint.permanentSought(false);
        }
        // A conviction by default never opens an exile vote.
        if (complaint.byDefault()) complaint.permanentSought(false);
        // enforce may lengthen the exclusion from the unpaid fine. The message below reads
        // banMinutes afterwards, so it shows the final length.
        enforce(server, complaint, sentence);
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.RED,
                Link.complaint(complaint.id()),
                complaint.byDefault() ? "polis.chat.convicted_default" : "polis.chat.convicted",
                complaint.accusedName(), sentence.fine(), complaint.banMinutes());
        if (complaint.permanentSought()) {
            // The number of votes needed is counted now. closeExile counts it again at closing,
            // and the two may differ.
            Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.DARK_RED,
                    Link.complaint(complaint.id()), "polis.chat.exile_opened", complaint.accusedName(),
                    EXILE_WINDOW_MILLIS / 86400000L, exileNeeded(System.currentTimeMillis()), EXILE_SHARE);
        }
        return Result.ok("polis.msg.convicted", complaint.accusedName());
    }

    /**
     * Collects what the debtor can pay; whatever stays unpaid becomes a lien and is
     * punished by the debt tariff.
     */
    private Result collectDebt(MinecraftServer server, Case complaint, int record) {
        // Null when the debtor is offline or there is no server.
        ServerPlayer debtor = server == null ? null : server.getPlayerList().getPlayer(complaint.accused());
        int recovered = 0;
        int unpaid = 0;
        Contract contract = state.contracts.get(complaint.subject());
        Term term = termOf(complaint);
        if (contract != null && term != null) {
            // The amount sought is the term's remaining at the verdict, not the amount claimed at
            // filing.
            recovered = ledger.collectBreached(contract, term, debtor, term.remaining());
            // Read after collection, so it is whatever the term still reports as remaining.
            unpaid = term.remaining();
        }
        for (long passageId : complaint.passages()) {
            Passage debt = state.passages.get(passageId);
            if (debt != null && !debt.settled()) {
                recovered += tolls.collect(debt, debtor, debt.owed());
                // Likewise read after collection.
                unpaid += debt.owed();
            }
        }
        // claimed now holds the unpaid remainder.
        complaint.claimed(unpaid);
        if (recovered > 0) {
            Herald.tell(complaint.complainant(), ChatFormatting.AQUA, Link.complaint(complaint.id()),
                    contract != null ? "polis.chat.contract_debt_recovered" : "polis.chat.debt_recovered",
                    complaint.accusedName(), Currency.format(recovered), complaint.subject());
        }
        // Fully paid: the case is settled with no marks, no punishment and no lien.
        if (unpaid <= 0) return settled(complaint);
        if (contract != null && term != null) ledger.adjudge(contract, term);
        // The remainder moves from the tolls into the lien below.
        for (long passageId : complaint.passages()) {
            Passage debt = state.passages.get(passageId);
            if (debt != null && !debt.settled() && debt.owed() > 0) tolls.forgive(debt);
        }
        // The lien carries the case id, which keeps this case in the archive until its graded trim
        // while anything is owed.
        Liens.adjudge(state, complaint.accused(), complaint.accusedName(), complaint.complainant(),
                complaint.complainantName(), unpaid, complaint.id(), complaint.decidedAt());
        // Marks come from the unpaid remainder; if nothing was recovered, that is the whole claim.
        return punish(server, complaint, Tariff.marksForDebt(unpaid), record);
    }

    /** The debt was paid in full at the verdict; no punishment follows. */
    private Result settled(Case complaint) {
        complaint.state(CaseState.SETTLED);
        complaint.marks(0);
        complaint.fine(0);
        complaint.banMinutes(0);
        complaint.permanentSought(false);
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.GREEN,
                Link.complaint(complaint.id()), "polis.chat.case_settled", complaint.accusedName(),
                complaint.complainantName());
        return Result.ok("polis.msg.case_settled", complaint.accusedName());
    }

    private Result upholdPromise(Case complaint) {
        Contract contract = state.contracts.get(complaint.subject());
        Term term = termOf(complaint);
        if (contract != null && term != null)
            ledger.promiseBroken(contract, term, complaint.accused(), complaint.promise());
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.RED,
                Link.complaint(complaint.id()), "polis.chat.promise_broken", complaint.accusedName(),
                complaint.complainantName());
        return Result.ok("polis.msg.convicted", complaint.accusedName());
    }

    /** Frees what a closed-without-verdict case held: its offences if refilable, its disputed promise. */
    private void release(Case complaint, boolean refilable) {
        // Only trespass and promise cases hold anything to free.
        switch (complaint.ground()) {
            case TRESPASS:
                for (long offenceId : complaint.offences()) {
                    Offence offence = state.offences.get(offenceId);
                    // Offences are unsettled only when refilable; otherwise they stay as they are.
                    if (offence != null && refilable) offence.settled(false);
                }
                break;
            case PROMISE: {
                Term term = termOf(complaint);
                if (term != null && term.state() == TermState.DISPUTED) term.state(TermState.PENDING);
                break;
            }
            default:
                break;
        }
    }

    private Term termOf(Case complaint) {
        Contract contract = state.contracts.get(complaint.subject());
        // A missing contract or an index out of range gives null, and every caller then skips the
        // ledger step.
        if (contract != null && complaint.termIndex() >= 0 && complaint.termIndex() < contract.terms().size())
            return contract.terms().get(complaint.termIndex());
        return null;
    }

    /**
     * Takes the fine, up to what the complainant's purse can hold, as restitution;
     * the unpaid part is added to the exclusion, capped at a week.
     */
    private void enforce(MinecraftServer server, Case complaint, Tariff.Sentence sentence) {
        // && binds tighter than ||: this returns without a server, or when there is neither fine
        // nor exclusion.
        if (server == null || sentence.fine() <= 0 && sentence.banMinutes() <= 0) return;
        // Restitution goes to the complainant, so no more is taken than his purse has room for.
        int reachable = Math.min(sentence.fine(), Purse.room(state, complaint.complainant()));
        int paid = recover(server, complaint.accused(), reachable);
        if (reachable < sentence.fine()) {
            Herald.tell(complaint.complainant(), ChatFormatting.RED, Link.complaint(complaint.id()),
                    "polis.chat.fine_unreceived", Currency.format(sentence.fine() - reachable));
        }
        // Counts as full only when the whole sentenced fine was paid, not just the reachable part.
        boolean whole = paid >= sentence.fine();
        if (paid > 0) {
            Purse.credit(state, complaint.complainant(), paid, "polis.move.restitution", complaint.accusedName());
            Herald.tell(complaint.complainant(), ChatFormatting.AQUA, Link.complaint(complaint.id()),
                    whole ? "polis.chat.restitution_full" : "polis.chat.restitution", complaint.accusedName(),
                    Currency.format(paid));
        }
        // The case keeps what was paid, not the sentenced fine.
        complaint.fine(paid);
        if (isBody(complaint.accused())) return;
        // The whole unpaid fine adds minutes, including any part the complainant could not
        // receive. Example: 100 sentenced, 20 paid, 60 base minutes gives 60 + 80/8 = 70. Capped
        // at 10,080 minutes, one week.
        int minutes = Math.min(7 * 24 * 60,
                complaint.banMinutes() + Math.max(0, sentence.fine() - paid) / COINS_PER_MINUTE);
        complaint.banMinutes(minutes);
        if (minutes <= 0) return;
        exclude(server, complaint, minutes, false);
    }

    /** Takes up to this amount from the party, online or not; returns what was taken. */
    private int recover(MinecraftServer server, UUID party, int amount) {
        if (amount <= 0 || party == null) return 0;
        ServerPlayer convict = server == null ? null : server.getPlayerList().getPlayer(party);
        int reach = convict != null ? Purse.reach(state, convict) : Purse.balance(state, party);
        // A negative reach takes nothing.
        int taking = Math.min(amount, Math.max(0, reach));
        if (taking <= 0) return 0;
        boolean done = convict != null ? Purse.spend(state, convict, taking, "polis.move.fine", "")
                : Purse.take(state, party, taking, "polis.move.fine", "");
        // A spend or take that fails yields zero, not the amount attempted.
        return done ? taking : 0;
    }

    /**
     * Excludes a convicted person: outlawed for a time when the renegade service is
     * present, otherwise banned, forever for exile; an existing longer ban stands.
     */
    private void exclude(MinecraftServer server, Case complaint, int minutes, boolean forever) {
        // Groups and people without a trust profile are never excluded.
        if (complaint.accused() == null || isBody(complaint.accused())
                || !state.profiles.containsKey(complaint.accused())) return;
        // Timed exclusion becomes outlawry while the renegade service is set. Exile always goes to
        // the ban list.
        if (!forever && renegades != null) {
            unseat(complaint.accused());
            // A group complainant is not named as the wronged party.
            UUID wronged = isBody(complaint.complainant()) ? null : complaint.complainant();
            renegades.outlaw(complaint.accused(), complaint.accusedName(), minutes, wronged,
                    wronged == null ? "" : complaint.complainantName(), System.currentTimeMillis());
            return;
        }
        GameProfile profile = new GameProfile(complaint.accused(), complaint.accusedName());
        // A null expiry makes the ban permanent.
        Date until = forever ? null : Date.from(Instant.now().plus(Duration.ofMinutes(minutes)));
        UserBanListEntry standing = server.getPlayerList().getBans().get(profile);
        // An existing ban that lasts at least as long stands, and its expiry is what the
        // disconnected player is told.
        if (outlasts(standing, until)) {
            until = standing.getExpires();
        } else {
            server.getPlayerList().getBans()
                    .add(new UserBanListEntry(profile, Date.from(Instant.now()), "Polis", until, "polis"));
        }
        unseat(complaint.accused());
        ServerPlayer convict = server.getPlayerList().getPlayer(complaint.accused());
        if (convict != null) {
            convict.connection.disconnect(until == null ? Component.translatable("polis.ban.exiled")
                    : Component.translatable("polis.ban.timed", minutesUntil(until)));
        }
    }

    /** Removes a convict from parliament, and from the election with the ballots cast for him. */
    private void unseat(UUID convict) {
        state.parliament.unseat(convict);
        // Ballots are removed only when he was a candidate.
        if (state.election.candidates().remove(convict) != null)
            state.election.ballots().values().removeIf(convict::equals);
    }

    private static int minutesUntil(Date until) {
        long left = until.getTime() - System.currentTimeMillis();
        // Rounded up to at least 1 and capped to int; 61 seconds left shows 2.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, (left + 59_999L) / 60_000L));
    }

    /** Whether a standing ban lasts at least as long as the new one would. */
    private static boolean outlasts(UserBanListEntry standing, Date until) {
        if (standing == null) return false;
        // A permanent standing ban outlasts everything. A timed one never outlasts a new permanent
        // ban, and an equal expiry counts as outlasting.
        return standing.getExpires() == null || until != null && !standing.getExpires().before(until);
    }

    // ===== EXILE ============================================================

    public Result exileVote(ServerPlayer actor, long caseId, boolean yes) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null || complaint.state() != CaseState.CONVICTED || !complaint.permanentSought()
                || complaint.exiled() || !exileOpen(complaint, System.currentTimeMillis()))
            return Result.fail("polis.err.no_exile_vote");
        if (conflicted(complaint, actor.getUUID())) return Result.fail("polis.err.judge_is_party");
        if (!Trust.seasoned(state, actor.getUUID(), System.currentTimeMillis()))
            return Trust.notYetAVoice(state, actor.getUUID());
        // A later vote by the same person replaces the earlier one.
        complaint.exileVotes().put(actor.getUUID(), yes);
        return Result.ok("polis.msg.exile_vote");
    }

    private boolean exileOpen(Case complaint, long now) {
        // Open for seven days from recordFrom, and shut once closeExile has run on the case.
        return !complaint.exileClosed() && now - complaint.recordFrom() < EXILE_WINDOW_MILLIS;
    }

    public boolean mayVoteExile(Case complaint, UUID reader, long now) {
        return reader != null && complaint.state() == CaseState.CONVICTED && complaint.permanentSought()
                && !complaint.exiled() && exileOpen(complaint, now) && !conflicted(complaint, reader)
                && Trust.seasoned(state, reader, now);
    }

    /** The convict answers an open exile vote. */
    public Result answerExile(ServerPlayer actor, long caseId, String words) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null || complaint.state() != CaseState.CONVICTED || !complaint.permanentSought()
                || complaint.exiled() || !exileOpen(complaint, System.currentTimeMillis()))
            return Result.fail("polis.err.no_exile_vote");
        if (!mayAnswerFor(actor, complaint.accused())) return Result.fail("polis.err.not_accused");
        complaint.exileAnswer(Naming.clean(words, MAX_DEFENCE));
        return Result.ok("polis.msg.exile_answered");
    }

    private int activePeople(long now) {
        int active = 0;
        for (UUID person : state.profiles.keySet())
            if (!isBody(person) && Presence.active(person, now)) active++;
        return active;
    }

    /** How many votes for exile are needed, given how many people are active. */
    public int exileNeeded(long now) {
        Rules.Clocks clocks = Presence.clocks();
        return Exile.needed(clocks.exileFloorMin(), clocks.exileFloor(), clocks.exileActiveShare(), activePeople(now));
    }

    /** Closes exile votes whose window has passed and exiles where the vote carried. */
    private boolean closeExile(MinecraftServer server, long now) {
        boolean changed = false;
        for (Case complaint : state.cases.values()) {
            // Only convicted, exile-sought cases whose window has passed are closed, each one
            // once.
            if (complaint.exileClosed() || !complaint.permanentSought() || complaint.state() != CaseState.CONVICTED
                    || exileOpen(complaint, now)) continue;
            complaint.exileClosed(true);
            changed = true;
            int cast = complaint.exileVotes().size();
            int forExile = complaint.exileFor();
            // exiled guards against a second ban; groups are never exiled.
            if (!complaint.exiled() && !isBody(complaint.accused())
                    && Exile.carried(cast, forExile, exileNeeded(now))) {
                complaint.exiled(true);
                // forever sends exile to the ban list, never to outlawry.
                exclude(server, complaint, 0, true);
                Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.DARK_RED,
                        Link.complaint(complaint.id()), "polis.chat.exiled", complaint.accusedName(), forExile,
                        cast);
            }
        }
        return changed;
    }

    public boolean exileSought(Case complaint) {
        // A convicted case answers from its stored flag, which groups and defaults clear. Any
        // other case answers from what its sentence would allow.
        return complaint.state() == CaseState.CONVICTED ? complaint.permanentSought()
                : complaint.sentence().permanentEligible();
    }

    /** Votes for exile, hidden while the vote is open. */
    public int exileForShown(Case complaint) {
        // Zero while the vote is open keeps the tally hidden.
        return exileOpen(complaint, System.currentTimeMillis()) ? 0 : complaint.exileFor();
    }

    /** Votes cast on exile, hidden while the vote is open. */
    public int exileCastShown(Case complaint) {
        return exileOpen(complaint, System.currentTimeMillis()) ? 0 : complaint.exileVotes().size();
    }

    public long exileEndsAt(Case complaint) {
        // Zero once the vote is closed.
        return complaint.exileClosed() ? 0L : complaint.recordFrom() + EXILE_WINDOW_MILLIS;
    }

    /** Advances every case; returns whether anything changed. */
    public boolean tick(net.minecraft.server.MinecraftServer server, long now) {
        // New provocation cases are adopted first so they can be reached in this tick. Reaching
        // comes before deciding so hearing ends are current, and deciding comes before lapsing so
        // a ripe case is ruled on rather than lapsed. Every step runs whatever the earlier ones
        // returned.
        boolean changed = adoptAnswers();
        changed = reach(now) || changed;
        changed = decide(server, now) || changed;
        changed = closeExile(server, now) || changed;
        changed = callBench(now) || changed;
        changed = lapseStale(now) || changed;
        return wake(now) || changed;
    }

    /** Rules on every ripe case, and by default where silence decides. */
    private boolean decide(net.minecraft.server.MinecraftServer server, long now) {
        boolean changed = false;
        // Iterates a copy, so changes to the case map while concluding cannot disturb the loop.
        for (var entry : new java.util.ArrayList<>(state.cases.values())) {
            if (entry.open() && ripe(entry, now)) {
                conclude(server, entry);
                changed = true;
                // A case ruled on is no longer open and must not also be tried by default.
                continue;
            }
            if (byDefaultNow(entry, now)) {
                conclude(server, entry, true);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Lapses dormant cases past their limit, and lapses or shelves open cases that
     * have run longer than {@link #LAPSE_MILLIS}.
     */
    private boolean lapseStale(long now) {
        boolean changed = false;
        long dormantMax = Presence.clocks().dormantMaxMillis();
        for (var complaint : state.cases.values()) {
            if (complaint.state() == CaseState.DORMANT) {
                // Strictly more than the limit; exactly at it, the case stays dormant.
                if (now - complaint.dormantSince() > dormantMax) {
                    lapse(complaint, now);
                    changed = true;
                }
                continue;
            }
            // Only open cases are aged here, counted from clockFrom.
            if (!complaint.open() || now - complaint.clockFrom() <= LAPSE_MILLIS) continue;
            if (sleeps(complaint, now)) sleep(complaint, now);
            else lapse(complaint, now);
            changed = true;
        }
        return changed;
    }

    /**
     * A case goes dormant instead of lapsing when no panel can sit and the
     * accused's silence could not decide it.
     */
    private boolean sleeps(Case complaint, long now) {
        // When a panel can sit, a stale case lapses.
        if (panelPossible(complaint, now)) return false;
        boolean silenceCannotAnswer = complaint.ground() != Ground.TRESPASS
                && complaint.ground() != Ground.DEBT;
        // Dormancy keeps a case that silence could not have decided. A reached, unanswered,
        // uncontested trespass or debt case lapses instead.
        return complaint.contested() || answered(complaint)
                || complaint.reachedAt() <= 0L // never reached, so never defaulted upon
                || silenceCannotAnswer;
    }

    /** Shelves a case until a panel can sit. */
    private void sleep(Case complaint, long now) {
        complaint.state(CaseState.DORMANT);
        complaint.dormantSince(now);
        long days = Presence.clocks().dormantMaxMillis() / 86400000L;
        Herald.tell(complaint.complainant(), net.minecraft.ChatFormatting.GRAY,
                Link.complaint(complaint.id()), "polis.chat.case_dormant",
                complaint.complainantName(), complaint.accusedName(), days);
        Herald.tell(complaint.accused(), net.minecraft.ChatFormatting.GRAY,
                Link.complaint(complaint.id()), "polis.chat.case_dormant",
                complaint.complainantName(), complaint.accusedName(), days);
    }

    /** Closes a case without verdict and frees its evidence for refiling. */
    private void lapse(Case complaint, long now) {
        complaint.state(CaseState.LAPSED);
        // decidedAt is set, so a lapse counts as a decision for the contract breach window.
        complaint.decidedAt(now);
        // Lapse frees offences for refiling, unlike withdrawal.
        release(complaint, true);
        Herald.cry(
                Herald.both(complaint.complainant(), complaint.accused()),
                net.minecraft.ChatFormatting.GRAY, Link.complaint(complaint.id()),
                "polis.chat.case_lapsed", complaint.complainantName(), complaint.accusedName());
    }

    /** Wakes every dormant case that can now seat a panel. */
    private boolean wake(long now) {
        boolean changed = false;
        for (var complaint : state.cases.values()) {
            if (complaint.state() != CaseState.DORMANT || !panelPossible(complaint, now)) continue;
            // Live again, with a fresh hearing counted from now.
            complaint.state(CaseState.FILED);
            complaint.wokeAt(now);
            complaint.dormantSince(0L);
            // Service and summons start over.
            complaint.servedInWorld(false);
            complaint.playedAtService(0L);
            complaint.summoned().clear();
            complaint.notified().clear();
            // The accused is reached at once only if here; otherwise reach() picks him up when he
            // is next seen.
            long reached = Presence.here(complaint.accused()) ? now : 0L;
            complaint.reachedAt(reached);
            complaint.hearingEndsAt(net.lordedex.law.Hearing.endsAt(now, reached));
            Herald.tell(complaint.complainant(), net.minecraft.ChatFormatting.GOLD,
                    Link.complaint(complaint.id()), "polis.chat.case_woke",
                    complaint.complainantName(), complaint.accusedName());
            Herald.tell(complaint.accused(), net.minecraft.ChatFormatting.GOLD,
                    Link.complaint(complaint.id()), "polis.chat.case_woke",
                    complaint.complainantName(), complaint.accusedName());
            if (reached > 0L) {
                boolean read = Herald.remindOfficers(complaint.accused(),
                        net.minecraft.ChatFormatting.GOLD, Link.complaint(complaint.id()),
                        "polis.remind.case_hearing", complaint.complainantName(), hoursLeft(complaint.hearingEndsAt()));
                served(complaint, read);
            }
            // Summonses go out afresh, since both sets were cleared above.
            summon(complaint);
            changed = true;
        }
        return changed;
    }

    // ===== CLOSING ARGUMENT BY THE ACCUSED ==================================

    /** The accused files or replaces his defence; the first one is announced to the complainant and the panel. */
    public Result defend(ServerPlayer actor, long caseId, String words) {
        var complaint = state.cases.get(caseId);
        if (complaint == null || !complaint.open()) return Result.fail("polis.err.case_missing");
        if (!mayAnswerFor(actor, complaint.accused()))
            return Result.fail("polis.err.not_accused");
        if (!mayDefend(complaint)) return Result.fail("polis.err.defence_frozen");
        // A later defence replaces the text quietly; only the first is announced.
        complaint.defence(Naming.clean(words, MAX_DEFENCE));
        if (complaint.defenceSaid()) return Result.ok("polis.msg.defence_filed");
        complaint.defenceSaid(true);
        Milestones.award(actor,
                Milestone.DEFENCE_FILED);

        Herald.tell(complaint.complainant(),
                net.minecraft.ChatFormatting.GOLD, Link.complaint(complaint.id()),
                "polis.chat.case_answered", complaint.accusedName());
        for (UUID judge : eligible(complaint))
            Herald.tell(judge, net.minecraft.ChatFormatting.GRAY,
                    Link.complaint(complaint.id()),
                    "polis.chat.case_answered", complaint.accusedName());
        return Result.ok("polis.msg.defence_filed");
    }

    /** Statements are frozen once any vote is cast. */
    public boolean mayDefend(net.lordedex.law.Case complaint) {
        // Any vote freezes it, even one from a judge no longer on the panel.
        return complaint.open() && complaint.votes().isEmpty();
    }

    // ===== THE FORGIVENESS OF THE RECORD ==================

    private long decayStartedAt;

    /** Length of one decay step; each whole step forgives one mark. */
    public static final long DECAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Forgives one mark on every unsettled, decaying offence for each whole day since
     * the last reckoning, and drops offences with no marks left.
     */
    public boolean decay(long now) {
        boolean changed = startDecay(now);
        // The first reckoning only sets the baseline and forgives nothing.
        if (state.lastDecayAt == 0L) {
            state.lastDecayAt = now;
            return true;
        }
        long days = (now - state.lastDecayAt) / DECAY_MILLIS;
        if (days <= 0L) return changed;
        long from = state.lastDecayAt;
        // Advanced by whole days only, so part of a day carries over. Example: last at day 0 and
        // now at day 2.5 forgives 2 and leaves the clock at day 2.
        state.lastDecayAt += days * DECAY_MILLIS;
        List<Long> spent = new ArrayList<>();
        for (Offence offence : state.offences.values()) {
            // Settled offences, and those whose decay has not started, are skipped.
            if (offence.settled() || offence.decayFrom() <= 0L) continue;
            // An offence whose decay began inside this span counts only whole days since it began.
            // Example: a span from day 0 to day 2 with decay from day 0.5 gives 1.
            long counted = Math.min(days, (state.lastDecayAt - Math.max(from, offence.decayFrom())) / DECAY_MILLIS);
            if (counted <= 0L) continue;
            // Clamped before the cast to int.
            offence.forgiven(offence.forgiven() + (int) Math.min(counted, Integer.MAX_VALUE));
            // Dropped once marks() reports none left.
            if (offence.marks() <= 0) spent.add(offence.id());
        }
        for (long id : spent) state.offences.remove(id);
        return true;
    }

    /**
     * At most once a minute, sets when undecided offences start to decay: when the
     * holder is first seen after the offender left, or {@link #DECAY_WAIT_MILLIS}
     * after the offender left or entered.
     */
    private boolean startDecay(long now) {
        // Runs at most once a minute. The field starts at zero, so the first call runs.
        if (now - decayStartedAt < 60_000L) return false;
        decayStartedAt = now;
        boolean changed = false;
        for (Offence offence : state.offences.values()) {
            if (offence.settled() || offence.decayFrom() > 0L) continue;
            long ended = offence.leftAt();
            long from = 0L;
            if (ended > 0L) {
                long seen = Presence.firstReachAfter(offence.holder(), ended);
                // If the holder was seen after the offender left, decay starts then. If not, it
                // starts 14 days after leaving, but only once those days are past. Example: left
                // on day 1, holder unseen, now day 20: decay starts on day 15.
                from = seen > 0L ? seen : now - ended >= DECAY_WAIT_MILLIS ? ended + DECAY_WAIT_MILLIS : 0L;
            } else if (offence.enteredAt() > 0L && now - offence.enteredAt() >= DECAY_WAIT_MILLIS) {
                from = offence.enteredAt() + DECAY_WAIT_MILLIS;
            }
            if (from > 0L) {
                // Clamped so decay never starts in the future.
                offence.decayFrom(Math.min(from, now));
                changed = true;
            }
        }
        return changed;
    }

    // ===== THE RECORD =======================================================

    /** Recorded convictions of this person within the last thirty days. */
    public int priorsOf(UUID player) {
        countPriors();
        return player == null ? 0 : priorsCache.getOrDefault(player, 0);
    }

    private void countPriors() {
        // Recounted when the state version or the verdict counter moves.
        if (priorsAt == state.version && priorsFrom == verdicts) return;
        priorsAt = state.version;
        priorsFrom = verdicts;
        priorsCache.clear();
        long now = System.currentTimeMillis();
        for (Case complaint : state.cases.values()) {
            // Only grounds marked recorded count, and only convictions under thirty days old.
            if (complaint.state() == CaseState.CONVICTED && complaint.accused() != null && complaint.ground().recorded()
                    && now - complaint.recordFrom() < 30 * 24 * 60 * 60 * 1000L) {
                priorsCache.merge(complaint.accused(), 1, Integer::sum);
            }
        }
    }

    /** The record of cases this judge has sat on. */
    public BenchRecord heardBy(UUID judge) {
        if (judge == null) return BenchRecord.NONE;
        // The case count is part of the key, because filing a case does not bump verdicts.
        if (heardAt != state.version || heardFrom != verdicts || heardCases != state.cases.size()) {
            heardAt = state.version;
            heardFrom = verdicts;
            heardCases = state.cases.size();
            heardCache = BenchRecord.all(state.cases.values());
        }
        return heardCache.getOrDefault(judge, BenchRecord.NONE);
    }

    private Map<UUID, BenchRecord> heardCache = Map.of();
    private long heardAt = -1L;
    private long heardFrom = -1L;
    private int heardCases = -1;
    private final Map<UUID, Integer> priorsCache = new LinkedHashMap<>();
    private long priorsAt = -1L;
    private long priorsFrom = -1L;
    /** Bumped whenever cases are convicted, voided or dropped; keys the record caches. */
    private long verdicts;

    /** Offences held by cases withdrawn thirty days ago or more. */
    public Set<Long> releasedEvidence(long now) {
        Set<Long> spent = new LinkedHashSet<>();
        for (Case complaint : state.cases.values()) {
            // Only withdrawn cases release here, thirty days after withdrawal; lapsed cases freed
            // theirs when they lapsed.
            if (complaint.state() == CaseState.WITHDRAWN && complaint.decidedAt() > 0L
                    && now - complaint.decidedAt() >= 30 * 24 * 60 * 60 * 1000L) {
                spent.addAll(complaint.offences());
            }
        }
        return spent;
    }

    /** An operator voids a case, releasing its evidence and liens. */
    public boolean voidCase(long caseId, String operator) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null || complaint.state() == CaseState.VOIDED) return false;
        // A pending case gives back its offences and its disputed promise. A closed case keeps
        // whatever its verdict did.
        if (complaint.pending()) release(complaint, true);
        complaint.state(CaseState.VOIDED);
        // An existing decision time is kept.
        if (complaint.decidedAt() <= 0L) complaint.decidedAt(System.currentTimeMillis());
        // Liens under the case are released whatever its state.
        Liens.release(state, complaint.id());
        verdicts++;
        // The voided case may have shaped panels or priors, so both are recounted.
        benchMoved();
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.GRAY,
                Link.complaint(complaint.id()), "polis.chat.case_voided", complaint.id(),
                complaint.complainantName(), complaint.accusedName(), operator);
        return true;
    }

    /** An operator lifts an exile and its ban. */
    public boolean liftExile(MinecraftServer server, long caseId, String operator) {
        Case complaint = state.cases.get(caseId);
        if (complaint == null || !complaint.exiled() || complaint.exileLifted()) return false;
        if (server != null && complaint.accused() != null)
            server.getPlayerList().getBans().remove(new GameProfile(complaint.accused(), complaint.accusedName()));
        complaint.exileLifted(true);
        Herald.cry(Herald.both(complaint.complainant(), complaint.accused()), ChatFormatting.GOLD,
                Link.complaint(complaint.id()), "polis.chat.exile_lifted", complaint.accusedName(), operator);
        return true;
    }

    /** Whether the party is a group rather than a person. */
    private boolean isBody(UUID party) {
        // A party is a group exactly when its id is a key of the group map.
        return party != null && state.groups.containsKey(party);
    }

    /** The actor and every group he may bind. */
    private List<UUID> holdingsOf(ServerPlayer actor) {
        List<UUID> mine = new ArrayList<>();
        mine.add(actor.getUUID());
        // Only groups he may bind count as his holdings.
        for (Group group : groups.groupsOf(actor.getUUID()))
            if (group.canBind(actor.getUUID())) mine.add(group.id());
        return mine;
    }

    private boolean mayAnswerFor(ServerPlayer actor, UUID holder) {
        return speaksFor(actor.getUUID(), holder);
    }
}
