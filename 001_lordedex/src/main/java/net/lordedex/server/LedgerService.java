package net.lordedex.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.lordedex.api.Outpost;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Waybill;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import net.lordedex.law.Mark;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Destination;
import net.lordedex.ledger.FreightJob;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.money.Currency;
import net.lordedex.net.PolisCodecs;
import net.lordedex.net.PolisPayloads;
import net.lordedex.net.Sealed;
import net.lordedex.post.Link;
import net.lordedex.reputation.Breach;
import net.lordedex.reputation.TrustProfile;

/**
 * Creates, amends, signs, executes and breaches Contracts.
 * <p>
 * A contract becomes <b>active</b> (and binding) only once every party has signed. Once active,
 * its terms' clocks are watched: a missed term marks the contract <b>breached</b> and records it
 * against the culprit. A {@link #sign signature} is bound to the contract's {@link Contract#print() wording}
 * and to the signature TTL of the configured clocks; a lapsed one is withdrawn.
 */
public final class LedgerService {
    /** Unambiguous alphabet (no 0/O, 1/I) for human-friendly contract ids. */
    private static final char[] ID_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final MinecraftServer server;
    private final PolisState state;
    private final GroupService groups;
    /** The land record, asked whether a pledge has fallen and who answers for a chunk; may be null. */
    private final LandService land;
    /** The public archive's version record. */
    private final ContractArchive archive = new ContractArchive();
    /** The state version the archive was last audited at. */
    private long auditedAt = -1L;

    private static final int MAX_TITLE = 64;
    private static final long HOUR_MILLIS = 3_600_000L;
    private static final int MAX_PROMISE = 160;
    private static final int MAX_TERMS = 16;
    static final int MAX_DRAFTS = 8;
    private static final int MAX_SEEP_ID = 32;
    /** How long a party may stay silent, once it has heard an ask to settle, before the contract settles. */
    public static final long SETTLE_SILENCE_MILLIS = 7L * 24L * HOUR_MILLIS;

    public LedgerService(MinecraftServer server, PolisState state, GroupService groups, LandService land) {
        this.server = server;
        this.state = state;
        this.groups = groups;
        this.land = land;
    }

    // ---------- lifecycle ----------

    /** Every party of the contract the player answers to: themselves, and every Group they belong to. */
    private List<UUID> partiesOf(Contract contract, UUID player) {
        return partiesOf(contract, player, groups.groupsOf(player));
    }

    /** {@link #partiesOf(Contract, UUID)} from an already fetched list of the player's groups. */
    private static List<UUID> partiesOf(Contract contract, UUID player, List<Group> bodies) {
        List<UUID> result = new ArrayList<>();
        if (contract.isParty(player)) result.add(player);
        for (Group group : bodies) {
            if (contract.isParty(group.id())) result.add(group.id());
        }
        return result;
    }

    /** The parties the player can bind: themselves, and the groups they may bind ({@link Group#canBind}). */
    private List<UUID> bindableBy(Contract contract, UUID player) {
        List<UUID> result = new ArrayList<>();
        if (contract.isParty(player)) result.add(player);
        for (Group group : groups.boundableBy(player)) {
            if (contract.isParty(group.id())) result.add(group.id());
        }
        return result;
    }

    /**
     * Refuses once a contract holds {@link #MAX_TERMS} terms.
     *
     * @return the refusal, or null while there is room
     */
    private static Result whenFull(Contract contract) {
        // Sixteen terms is the most a contract holds; every term adder checks this before changing
        // anything.
        if (contract.terms().size() >= MAX_TERMS) {
            return Result.fail("polis.err.contract_full", MAX_TERMS);
        }
        return null;
    }

    /**
     * The people who stand behind the parties: each group party's members who can bind it, and each
     * player party.
     *
     * @return the distinct hands behind the contract
     */
    private Set<UUID> handsBehind(Contract contract) {
        // A group party missing from the state adds nobody; a group with a single binding member
        // who is also the only player party counts as one hand, and binding is refused.
        Set<UUID> hands = new HashSet<>();
        for (UUID party : contract.parties().keySet()) {
            Group body = state.groups.get(party);
            if (body != null) {
                for (UUID member : body.roles().keySet()) {
                    if (body.canBind(member)) hands.add(member);
                }
            } else if (!contract.isGroupParty(party)) {
                hands.add(party);
            }
        }
        return hands;
    }

    /** Creates a Draft contract, with the author as the first party. */
    public Result create(ServerPlayer author, String title) {
        String named = Naming.clean(title);
        if (named.isEmpty()) return Result.fail("polis.err.title_required");
        if (named.length() > MAX_TITLE) return Result.fail("polis.err.title_long", MAX_TITLE);
        // Only drafts count toward the limit; active or closed contracts by the same author do
        // not.
        if (draftsBy(author.getUUID()) >= MAX_DRAFTS) {
            return Result.fail("polis.err.drafts_full", MAX_DRAFTS);
        }

        String id;
        do {
            id = generateId();
        } while (state.contracts.containsKey(id));

        Contract contract = new Contract(id, named, author.getUUID(), author.getGameProfile().getName(), System.currentTimeMillis());
        contract.log("polis.log.drafted", contract.nameOf(author.getUUID()));
        state.contracts.put(id, contract);
        Milestones.award(author, Milestone.CONTRACT_DRAFTED);
        return Result.ok("polis.msg.drafted", id);
    }

    /** How many Drafts the author currently holds. */
    private int draftsBy(UUID author) {
        int count = 0;
        for (Contract contract : state.contracts.values()) {
            if (contract.state() == ContractState.DRAFT && author.equals(contract.author())) {
                count++;
            }
        }
        return count;
    }

    /** Adds a named party (a player or a Group, by name or id) to a draft, who must then sign. */
    public Result invite(ServerPlayer actor, String contractId, String targetName) {
        Contract contract = requireDraft(actor, contractId);
        if (contract == null) return Result.fail("polis.err.no_draft");
        UUID byId = parseId(targetName);
        ServerPlayer target = byId != null ? server.getPlayerList().getPlayer(byId)
                : server.getPlayerList().getPlayerByName(targetName);
        Group named = byId != null ? state.groups.get(byId) : groups.byName(targetName);
        // An unknown id falls through to the no-such-party refusal below rather than being tried
        // as a name.
        if (byId != null) {
            // An id names exactly one party; a player wins over a group with the same id.
            if (target != null || named != null) return named(actor, contract, target, target == null ? named : null);
        } else if (named != null && (target != null || knownPerson(targetName))) {
            // A name worn by both a group and a person cannot say which one is meant.
            return Result.fail("polis.err.party_ambiguous");
        }
        Group group = target == null ? named : null;
        if (target == null && group == null) return Result.fail("polis.err.no_such_party", targetName);
        return named(actor, contract, target, group);
    }

    /** The text as a UUID, or null when it is not one. */
    private static UUID parseId(String text) {
        try {
            return text == null ? null : UUID.fromString(text.strip());
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    /** Names the resolved party (a player or a Group) on the draft and tells them. */
    private Result named(ServerPlayer actor, Contract contract, ServerPlayer target, Group group) {
        UUID party = target != null ? target.getUUID() : group.id();
        String name = target != null ? target.getGameProfile().getName() : group.name();
        // Naming a party twice is refused before amend, so a duplicate invite leaves existing
        // signatures in place.
        if (contract.isParty(party)) return Result.fail("polis.err.already_party", name);

        // Adding a party changes the wording, so every existing signature is withdrawn first.
        amend(contract, actor);
        contract.parties().put(party, name);
        if (group != null) contract.groupParties().add(group.id());
        contract.log("polis.log.party_added", name);
        // The named side is told at most once per window for the same actor and party.
        if (!Herald.saidRecently(actor.getUUID(), "contract_named:" + party)) {
            if (target != null) {
                Herald.tell(party, ChatFormatting.GOLD, Link.contract(contract.id()),
                        "polis.chat.named_in", contract.id(), contract.title());
            } else {
                Herald.tell(group.id(), ChatFormatting.GOLD, Link.contract(contract.id()),
                        "polis.chat.group_named_in", group.name(), contract.id(), contract.title());
            }
        }
        return Result.ok("polis.msg.party_added", name);
    }

    /** Whether a known player (not a group) carries this name. */
    private boolean knownPerson(String name) {
        for (TrustProfile profile : state.profiles.values()) {
            if (profile.name() != null && profile.name().equalsIgnoreCase(name)
                    && !state.groups.containsKey(profile.player())) {
                return true;
            }
        }
        return false;
    }

    // ---------- terms ----------

    /** Adds a Deliver term: {@code from} must hand {@code amount} of {@code itemId} to {@code to} by the deadline. */
    public Result addDeliverTerm(ServerPlayer actor, String contractId, String fromName, String toName,
                                 String itemId, int amount, int minutes) {
        return addDeliverTerm(actor, contractId, fromName, toName, itemId, amount, minutes, 0);
    }

    /** As {@link #addDeliverTerm(ServerPlayer, String, String, String, String, int, int)}, bonding the duty at {@code deposit}. */
    public Result addDeliverTerm(ServerPlayer actor, String contractId, String fromName, String toName,
                                 String itemId, int amount, int minutes, int deposit) {
        return addDeliverTerm(actor, contractId, fromName, toName, itemId, amount, minutes, deposit, "");
    }

    /**
     * As {@link #addDeliverTerm(ServerPlayer, String, String, String, String, int, int, int)}, with
     * an optional {@code destination}: blank for none, otherwise parsed with {@link Destination#read}
     * and stored on the term in its written form.
     */
    public Result addDeliverTerm(ServerPlayer actor, String contractId, String fromName, String toName,
                                 String itemId, int amount, int minutes, int deposit, String destination) {
        // The destination is checked before the draft.
        String place = "";
        if (destination != null && !destination.isBlank()) {
            Destination wanted = Destination.read(destination);
            if (wanted == null) {
                return Result.fail("polis.err.outpost_unknown");
            }
            Destination written = written(wanted);
            if (written == null) {
                return Result.fail(wanted.pointed()
                        ? "polis.err.outpost_not_public" : "polis.err.outpost_unknown");
            }
            place = written.write();
        }
        Contract contract = requireDraft(actor, contractId);
        if (contract == null) return Result.fail("polis.err.no_draft");
        Result full = whenFull(contract);
        if (full != null) return full;

        Sides sides = sides(contract, fromName, toName);
        if (sides.refusal() != null) return sides.refusal();
        UUID from = sides.from();
        UUID to = sides.to();

        Item item = Inventories.item(itemId);
        if (item == Items.AIR) return Result.fail("polis.err.unknown_item", itemId);
        // A deposit of zero is allowed for a delivery; only a negative one is refused.
        if (amount <= 0 || minutes <= 0 || deposit < 0) return Result.fail("polis.err.positive_values");
        Result brief = tooShort(minutes);
        if (brief != null) return brief;

        amend(contract, actor);
        Term term = Term.deliver(from, to, Inventories.idOf(item), amount, minutes);
        term.deposit(deposit);
        term.text(place);
        contract.terms().add(term);
        contract.log("polis.log.term_deliver", amount, contract.nameOf(to));
        if (deposit > 0) contract.log("polis.log.term_deposit", contract.nameOf(from), Currency.format(deposit));
        return Result.ok("polis.msg.term_tracked");
    }

    /**
     * The form a destination is written in, or null when it cannot be written: a named destination
     * needs a non-blank name; a pointed one must be a public outpost.
     */
    private static Destination written(Destination wanted) {
        if (!wanted.pointed()) {
            // Names are cleaned to at most 32 characters; one that cleans to blank cannot be
            // written.
            String name = Naming.clean(wanted.name(), 32);
            return name.isBlank() ? null : Destination.named(name);
        }
        for (Outpost outpost : PolisApi.publicOutposts()) {
            if (wanted.at(outpost)) {
                String name = Naming.clean(outpost.name(), 32);
                // When the outpost's own name cleans to blank, the typed name is used instead.
                return Destination.of(outpost, name.isBlank() ? Naming.clean(wanted.name(),
                        32) : name);
            }
        }
        return null;
    }

    /** Adds a Pay term: {@code from} owes a payment of {@code amount} to {@code to}. */
    public Result addPayTerm(ServerPlayer actor, String contractId, String fromName, String toName,
                             int amount, int minutes) {
        Contract contract = requireDraft(actor, contractId);
        if (contract == null) return Result.fail("polis.err.no_draft");
        Result full = whenFull(contract);
        if (full != null) return full;

        Sides sides = sides(contract, fromName, toName);
        if (sides.refusal() != null) return sides.refusal();
        UUID from = sides.from();
        UUID to = sides.to();

        if (amount <= 0 || minutes <= 0) return Result.fail("polis.err.positive_values");
        Result brief = tooShort(minutes);
        if (brief != null) return brief;

        amend(contract, actor);
        contract.terms().add(Term.pay(from, to, amount, minutes));
        contract.log("polis.log.term_pay", amount, contract.nameOf(to));
        return Result.ok("polis.msg.term_tracked");
    }

    /**
     * Pays the first pending money term on {@code contractId} owed by a party the actor can bind.
     *
     * @return ok, or fail naming the amount when the debtor cannot cover it
     */
    public Result pay(ServerPlayer actor, String contractId) {
        Contract contract = state.contracts.get(contractId);
        if (contract == null || contract.state() != ContractState.ACTIVE) return Result.fail("polis.err.no_active");
        List<UUID> mine = bindableBy(contract, actor.getUUID());
        for (Term term : contract.terms()) {
            if (term.payable() && term.state() == TermState.PENDING && mine.contains(term.debtor())) {
                // The amount is read before settling, because settleTerm marks the term fully
                // delivered.
                int owed = term.remaining();
                Settlement settled = settleTerm(contract, term, actor);
                if (settled != Settlement.PAID) return Result.fail("polis.err.not_enough_money", Currency.format(owed));
                return Result.ok("polis.msg.paid", Currency.format(owed));
            }
        }
        return Result.fail("polis.err.owe_nothing");
    }

    /** How a money term settled: {@code PAID}, or {@code DEBTOR_SHORT} when the debtor could not cover it. */
    enum Settlement { PAID, DEBTOR_SHORT }

    /**
     * Withdraws the full outstanding amount of a money term from the debtor and credits it to the
     * creditor, ending the term {@link TermState#FULFILLED}.
     *
     * @param actor the paying player
     * @return whether the debtor covered the amount
     * @throws IllegalArgumentException when the term is not payable
     */
    Settlement settleTerm(Contract contract, Term term, ServerPlayer actor) {
        if (!term.payable()) {
            // A guard term becomes payable only once its fee falls due.
            throw new IllegalArgumentException("settleTerm settles money; a " + term.type()
                    + " term is not money until a guard's fee falls due");
        }
        int owed = term.remaining();
        // A debtor who cannot cover the full amount pays nothing and the term stays pending; no
        // partial payment is made.
        if (!withdrawFrom(actor, contract, term.debtor(), owed)) return Settlement.DEBTOR_SHORT;
        depositTo(contract, term.creditor(), owed);
        term.delivered(term.amount());
        term.state(TermState.FULFILLED);
        contract.log("polis.log.paid", contract.nameOf(term.debtor()), Currency.format(owed));
        Herald.cry(partiesOf(contract), ChatFormatting.GREEN, Link.contract(contract.id()),
                "polis.chat.paid", contract.nameOf(term.debtor()), Currency.format(owed), contract.id());
        return Settlement.PAID;
    }

    // ---------- furnished waybills ----------

    /** Settles a Deliver term whose waybill answered for the goods: the full load counts as delivered. */
    void settleByWaybill(Contract contract, Term term) {
        // Read before the term is marked fully delivered, so the log shows what this waybill
        // answered for.
        int counted = term.remaining();
        term.delivered(term.amount());
        contract.log("polis.log.waybill", counted);
        met(contract, term, contract.nameOf(term.debtor()));
    }

    /**
     * Honours a waybill issued before the contract closed, logging how many minutes early it was.
     *
     * @param issuedAt when the waybill was issued
     */
    void honourWaybill(Contract contract, Term term, long issuedAt) {
        int counted = term.remaining();
        long early = Math.max(0L, contract.closedAt() - issuedAt) / 60_000L;
        term.delivered(term.amount());
        term.state(TermState.FULFILLED);
        releaseDeposit(contract, term);
        contract.log("polis.log.waybill_honoured", counted, early);
        Herald.cry(partiesOf(contract), ChatFormatting.GOLD, Link.contract(contract.id()),
                "polis.chat.waybill_honoured", contract.id(), early);
    }

    /** Reports a waybill that was emptied, naming the hands that emptied it when they are known. */
    void waybillEmptied(Contract contract, int count, String hands) {
        boolean unseen = hands == null || hands.isEmpty();
        if (unseen) {
            contract.log("polis.log.waybill_emptied_unseen", count);
            Herald.cry(partiesOf(contract), ChatFormatting.RED, Link.contract(contract.id()),
                    "polis.chat.waybill_emptied_unseen", count, contract.id());
            return;
        }
        contract.log("polis.log.waybill_emptied", count, hands);
        Herald.cry(partiesOf(contract), ChatFormatting.RED, Link.contract(contract.id()),
                "polis.chat.waybill_emptied", count, contract.id(), hands);
    }

    /** Marks a delivery met: the term is fulfilled, its deposit returned, and the parties told. */
    private void met(Contract contract, Term term, String byName) {
        term.state(TermState.FULFILLED);
        releaseDeposit(contract, term);
        Herald.cry(partiesOf(contract), ChatFormatting.GREEN, Link.contract(contract.id()),
                "polis.chat.delivery_met", byName, contract.id());
    }

    /** Withdraws {@code amount} from the debtor's purse or treasury through the actor. */
    private boolean withdrawFrom(ServerPlayer actor, Contract contract, UUID debtor, int amount) {
        return Purse.pay(state, actor, debtor, amount, "polis.move.contract", contract.id());
    }

    /** Credits a settled amount to the creditor; what cannot be credited is kept for them. */
    private void depositTo(Contract contract, UUID creditor, int amount) {
        if (!Purse.credit(state, creditor, amount, "polis.move.contract", contract.id())) {
            Purse.keep(state, creditor, amount);
        }
    }

    /**
     * Adds a Collateral term: {@code from} pledges the named {@link Title} to {@code to}, which must
     * be a group party. If the contract breaches on {@code from}, the parcel passes to that group.
     * Only land the debtor owns outright, not a homestead, not already pledged and not in debt may
     * be pledged.
     */
    public Result addCollateralTerm(ServerPlayer actor, String contractId, String fromName,
                                    String toName, String titleKey) {
        Contract contract = requireDraft(actor, contractId);
        if (contract == null) return Result.fail("polis.err.no_draft");
        Result full = whenFull(contract);
        if (full != null) return full;

        Sides sides = sides(contract, fromName, toName);
        if (sides.refusal() != null) return sides.refusal();
        UUID from = sides.from();
        UUID to = sides.to();

        if (!contract.isGroupParty(to)) return Result.fail("polis.err.collateral_needs_body");

        Title title = state.titles.get(titleKey);
        if (title == null) return Result.fail("polis.err.land_not_yours");
        if (!title.owner().equals(from)) return Result.fail("polis.err.collateral_not_debtor");
        if (title.homestead()) return Result.fail("polis.err.collateral_homestead");
        if (title.pledged()) return Result.fail("polis.err.collateral_already");
        if (title.debt() > 0) return Result.fail("polis.err.collateral_in_arrears");

        amend(contract, actor);
        contract.terms().add(Term.collateral(from, to, titleKey));
        contract.log("polis.log.term_collateral", title.blockX(), title.blockZ());
        return Result.ok("polis.msg.collateral_added");
    }

    /**
     * Adds the contract's single Non-Aggression term: while the contract is active, a strike by one
     * party's bound member on another party's bound member breaches it (see {@link #onPlayerHarmed}).
     */
    public Result addNonAggressionTerm(ServerPlayer actor, String contractId) {
        Contract contract = requireDraft(actor, contractId);
        if (contract == null) return Result.fail("polis.err.no_draft");
        Result full = whenFull(contract);
        if (full != null) return full;

        for (Term term : contract.terms()) {
            if (term.type() == TermType.NON_AGGRESSION) {
                return Result.fail("polis.err.already_nonaggression");
            }
        }

        amend(contract, actor);
        contract.terms().add(Term.nonAggression());
        // The watched list must be rebuilt to include this contract.
        watchedAt = -1;
        contract.log("polis.log.term_peace");
        return Result.ok("polis.msg.term_nonaggression");
    }

    /**
     * Adds a Ceasefire term: for {@code minutes}, {@code from}'s bound members do no harm to
     * {@code to}'s bound members, optionally only past the wall. A positive deposit is required;
     * it is returned when the ceasefire is kept.
     */
    public Result addCeasefireTerm(ServerPlayer actor, String contractId, String fromName, String toName,
                                   int minutes, int deposit, boolean pastTheWall) {
        Contract contract = requireDraft(actor, contractId);
        if (contract == null) return Result.fail("polis.err.no_draft");
        Result full = whenFull(contract);
        if (full != null) return full;

        Sides sides = sides(contract, fromName, toName);
        if (sides.refusal() != null) return sides.refusal();
        UUID from = sides.from();
        UUID to = sides.to();

        if (minutes <= 0) return Result.fail("polis.err.positive_values");
        Result brief = tooShort(minutes);
        if (brief != null) return brief;
        // Unlike a delivery, a ceasefire must carry a deposit.
        if (deposit <= 0) return Result.fail("polis.err.term_needs_deposit");

        amend(contract, actor);
        contract.terms().add(Term.ceasefire(from, to, minutes, deposit, pastTheWall));
        contract.log(pastTheWall
                ? "polis.log.term_ceasefire_dark" : "polis.log.term_ceasefire",
                contract.nameOf(from), contract.nameOf(to));
        contract.log("polis.log.term_deposit_ceasefire", contract.nameOf(from), Currency.format(deposit));
        return Result.ok("polis.msg.term_tracked");
    }

    /**
     * Adds a Custom term: {@code from} promises {@code to} a written promise of at most
     * {@link #MAX_PROMISE} characters that the server cannot verify.
     */
    public Result addCustomTerm(ServerPlayer actor, String contractId, String fromName,
                                String toName, String text) {
        Contract contract = requireDraft(actor, contractId);
        if (contract == null) return Result.fail("polis.err.no_draft");
        Result full = whenFull(contract);
        if (full != null) return full;

        Sides sides = sides(contract, fromName, toName);
        if (sides.refusal() != null) return sides.refusal();
        UUID from = sides.from();
        UUID to = sides.to();

        String promise = Naming.clean(text, MAX_PROMISE);
        if (promise.isEmpty()) return Result.fail("polis.err.promise_required");

        amend(contract, actor);
        contract.terms().add(Term.custom(from, to, promise));
        contract.log("polis.log.term_promise", promise);
        return Result.ok("polis.msg.term_custom");
    }

    /** Normalises a typed seep id: cleaned, stripped, lowercased; empty when it is not a valid id. */
    private static String seepId(String typed) {
        String id = Naming.clean(typed == null ? "" : typed, MAX_SEEP_ID)
                .strip().toLowerCase(Locale.ROOT);
        // Anything left holding characters other than lowercase letters, digits, underscore and
        // hyphen yields empty, which callers refuse.
        return id.matches("[a-z0-9_-]+") ? id : "";
    }

    /**
     * Adds a Chart term: {@code from} promises to have {@code seepId} charted for {@code to} by the
     * deadline. A seep that is already charted is refused.
     */
    public Result addChartTerm(ServerPlayer actor, String contractId, String fromName,
                               String toName, String typedSeep, int minutes) {
        Contract contract = requireDraft(actor, contractId);
        if (contract == null) return Result.fail("polis.err.no_draft");
        Result full = whenFull(contract);
        if (full != null) return full;

        Sides sides = sides(contract, fromName, toName);
        if (sides.refusal() != null) return sides.refusal();
        UUID from = sides.from();
        UUID to = sides.to();

        String seep = seepId(typedSeep);
        if (seep.isEmpty()) return Result.fail("polis.err.seep_id");
        ChartedSeep charted = state.seeps.get(seep);
        if (charted != null) return Result.fail("polis.err.seep_charted", seep, charted.chartedBy);
        if (minutes <= 0) return Result.fail("polis.err.positive_values");
        Result brief = tooShort(minutes);
        if (brief != null) return brief;

        amend(contract, actor);
        contract.terms().add(Term.chart(from, to, seep, minutes));
        contract.log("polis.log.term_chart", seep, contract.nameOf(to));
        return Result.ok("polis.msg.term_tracked");
    }

    /**
     * Adds a Guard term over a listed seep: when a read week shows {@code from}'s side drawing at
     * least {@code buckets} from the seep, {@code fee} falls due to {@code to}; otherwise the week
     * closes quietly (see {@link #guardsRead}).
     */
    public Result addGuardTerm(ServerPlayer actor, String contractId, String fromName,
                               String toName, String typedSeep, int fee, int buckets) {
        Contract contract = requireDraft(actor, contractId);
        if (contract == null) return Result.fail("polis.err.no_draft");
        Result full = whenFull(contract);
        if (full != null) return full;

        Sides sides = sides(contract, fromName, toName);
        if (sides.refusal() != null) return sides.refusal();
        UUID from = sides.from();
        UUID to = sides.to();

        String seep = seepId(typedSeep);
        if (seep.isEmpty()) return Result.fail("polis.err.seep_id");
        // A guard is allowed only over a listed seep, unlike a chart term, which only needs the
        // seep not yet charted.
        if (PolisApi.seeps().listed().stream().noneMatch(listed -> listed.id().equals(seep))) {
            return Result.fail("polis.err.guard_unknown_seep", seep);
        }
        if (fee <= 0 || buckets <= 0) return Result.fail("polis.err.positive_values");

        amend(contract, actor);
        contract.terms().add(Term.guard(from, to, seep, fee, buckets));
        contract.log("polis.log.term_guard", contract.nameOf(to), seep,
                Currency.format(fee), buckets);
        return Result.ok("polis.msg.term_tracked");
    }

    /**
     * Adds a Seep Share term: a Custom promise from {@code from} to {@code to} that names the seep
     * it concerns.
     */
    public Result addSeepShareTerm(ServerPlayer actor, String contractId, String fromName,
                                   String toName, String typedSeep, String text) {
        String seep = seepId(typedSeep);
        if (seep.isEmpty()) return Result.fail("polis.err.seep_id");
        Result added = addCustomTerm(actor, contractId, fromName, toName, text);
        if (!added.ok()) return added;
        // The new promise records its seep.
        Contract contract = state.contracts.get(contractId);
        List<Term> terms = contract.terms();
        terms.get(terms.size() - 1).itemId(seep);
        contract.log("polis.log.term_seep_share", seep);
        return added;
    }

    // ---------- signing ----------

    /**
     * Signs a draft contract as the actor, for themselves and any Group party they can bind. Once
     * every party has signed, the contract becomes active.
     */
    public Result sign(ServerPlayer actor, String contractId) {
        return sign(actor, contractId, 0);
    }

    /**
     * As {@link #sign(ServerPlayer, String)}, but a nonzero {@code print} that no longer matches the
     * contract's wording is refused. A zero print signs whatever wording stands.
     */
    public Result sign(ServerPlayer actor, String contractId, int print) {
        Contract contract = state.contracts.get(contractId);
        if (contract == null || contract.state() != ContractState.DRAFT) {
            return Result.fail("polis.err.no_draft_id");
        }
        if (contract.terms().isEmpty()) return Result.fail("polis.err.no_terms");
        // A stale print means the wording changed after the signer read it.
        if (print != 0 && print != contract.print()) return Result.fail("polis.err.contract_changed");

        long now = System.currentTimeMillis();
        // Stale signatures are withdrawn before working out who may sign, so a party whose
        // signature just lapsed can sign again in this same call.
        lapseSignatures(contract, now);

        List<UUID> canSign = new ArrayList<>();
        for (UUID party : bindableBy(contract, actor.getUUID())) {
            if (!contract.signatures().contains(party)) canSign.add(party);
        }
        if (canSign.isEmpty()) {
            // No bindable party left unsigned means either the actor stands behind no party, or
            // every party they can bind has already signed.
            return Result.fail(partiesOf(contract, actor.getUUID()).isEmpty()
                    ? "polis.err.not_party" : "polis.err.already_signed");
        }

        // Checks that apply only when this signing would bind the contract.
        if (contract.signatures().size() + canSign.size() >= contract.parties().size()) {
            // A contract needs at least two different people behind it.
            if (handsBehind(contract).size() < 2) {
                return Result.fail("polis.err.contract_one_hand");
            }
            // Land already pledged to another contract cannot be pledged again.
            Title taken = stakedElsewhere(contract);
            if (taken != null) {
                return Result.fail("polis.err.land_pledged", taken.pledgedTo());
            }
            Result stake = stakeRefusal(contract);
            if (stake != null) {
                return stake;
            }
            // A chart term for a seep charted since drafting can no longer be met.
            for (Term term : contract.terms()) {
                ChartedSeep charted = term.type() == TermType.CHART
                        ? state.seeps.get(term.itemId()) : null;
                if (charted != null) return Result.fail("polis.err.seep_charted", term.itemId(), charted.chartedBy);
            }
        }

        // Deposits are held before any signature is recorded, so a shortfall leaves the contract
        // exactly as it was, with no new signatures.
        Result shortOf = holdDeposits(contract, actor, canSign);
        if (shortOf != null) return shortOf;

        for (UUID party : canSign) {
            contract.signatures().add(party);
            // The acting member is recorded even when signing for themselves, so a lapse can tell
            // who to notify.
            contract.signedBy().put(party, actor.getUUID());
            contract.signedAt().put(party, now);
            if (contract.isGroupParty(party)) {
                contract.log("polis.log.signed_for", contract.nameOf(party), actor.getGameProfile().getName());
            } else {
                contract.log("polis.log.signed", contract.nameOf(party));
            }
        }

        TrustProfile signer = state.profile(actor.getUUID(), actor.getGameProfile().getName());
        // Counted once per signing call, however many parties it covered.
        signer.signed(signer.signed() + 1);
        Milestones.award(actor, Milestone.CONTRACT_SIGNED);

        if (contract.fullySigned()) {
            activate(contract);
            return Result.ok("polis.msg.signed_binding");
        }
        int missing = contract.parties().size() - contract.signatures().size();
        return Result.ok("polis.msg.signed_waiting", missing);
    }

    /**
     * Withdraws signatures older than the configured signature TTL, and group signatures whose
     * signer can no longer bind the group. A signature with no recorded time counts as made now.
     * Each affected signer is told once.
     *
     * @return whether anything lapsed
     */
    private boolean lapseSignatures(Contract contract, long now) {
        long ttl = Presence.clocks().signatureTtlMillis();
        List<UUID> lapsed = new ArrayList<>();
        for (UUID party : contract.signatures()) {
            // A signature with no recorded time gets the current time stored here, so it starts
            // ageing from this pass and is kept for later passes rather than lapsing at once.
            Long at = contract.signedAt().computeIfAbsent(party, unknown -> now);
            UUID officer = contract.signedBy().get(party);
            Group body = contract.isGroupParty(party) ? state.groups.get(party) : null;
            // A group signature lapses whatever its age once the member who signed is gone or can
            // no longer bind the group; a player's own signature lapses only on age.
            boolean unbound = body != null && (officer == null || !body.canBind(officer));
            if (!unbound && ContractRule.fresh(at, ttl, now)) continue;
            lapsed.add(party);
        }
        if (lapsed.isEmpty()) return false;
        Set<UUID> told = new HashSet<>();
        for (UUID party : lapsed) {
            releaseSigned(contract, party);
            contract.signatures().remove(party);
            contract.signedAt().remove(party);
            UUID officer = contract.signedBy().remove(party);
            contract.log("polis.log.signature_lapsed", contract.nameOf(party));
            UUID signer = officer == null ? party : officer;
            // One member who signed for several parties is told once and has the signed count
            // lowered once, matching sign(), which raises it once per call however many parties it
            // covers. Example: an officer signs for two groups in one call (+1); both lapse (-1).
            if (told.add(signer)) {
                TrustProfile profile = state.profile(signer, null);
                profile.signed(Math.max(0, profile.signed() - 1));
                Herald.tell(signer, ChatFormatting.GOLD, Link.contract(contract.id()),
                        "polis.chat.signature_lapsed", contract.id(), contract.title());
            }
        }
        return true;
    }

    /**
     * Refuses binding when a pledged title is gone, no longer the debtor's, or in debt.
     *
     * @return the refusal, or null while every pledge can stand
     */
    private Result stakeRefusal(Contract contract) {
        for (Term term : contract.terms()) {
            if (term.type() != TermType.COLLATERAL) continue;
            Title staked = state.titles.get(term.itemId());
            if (staked == null || !term.debtor().equals(staked.owner())) {
                return Result.fail("polis.err.collateral_not_debtor");
            }
            if (staked.debt() > 0) return Result.fail("polis.err.collateral_in_arrears");
        }
        return null;
    }

    /** A title this contract pledges that is already pledged to a different contract, or null. */
    private Title stakedElsewhere(Contract contract) {
        for (Term term : contract.terms()) {
            if (term.type() != TermType.COLLATERAL) continue;
            Title staked = state.titles.get(term.itemId());
            if (staked != null && staked.pledged() && !contract.id().equals(staked.pledgedTo())) {
                return staked;
            }
        }
        return null;
    }

    /**
     * Makes a fully signed contract active: starts its clocks, records the members bound by each
     * group party, pledges collateral to it and announces it.
     */
    private void activate(Contract contract) {
        long now = System.currentTimeMillis();
        contract.state(ContractState.ACTIVE);
        contract.activatedAt(now);
        for (Term term : contract.terms()) {
            // Performed terms wait for their debtor before their clock runs; all other terms start
            // their clocks at activation.
            if (term.performed()) {
                startOrAwait(contract, term, now);
            } else {
                term.startClock(now);
            }
        }
        // The members of each group party at binding time are the ones bound by it.
        for (UUID party : contract.groupParties()) {
            Group body = state.groups.get(party);
            // Membership is copied at binding time: members who join later are not bound, and
            // members who leave stay bound.
            if (body != null) contract.boundMembers().put(party, new HashSet<>(body.roles().keySet()));
        }
        // Pledged land is staked to this contract and taken off sale.
        for (Term term : contract.terms()) {
            if (term.type() != TermType.COLLATERAL) continue;
            Title staked = state.titles.get(term.itemId());
            if (staked != null) {
                staked.pledgedTo(contract.id());
                // Pledged land is taken off sale by zeroing its price.
                staked.salePrice(0);
            }
        }
        contract.log("polis.log.binding");
        Herald.cry(partiesOf(contract), ChatFormatting.GOLD, Link.contract(contract.id()),
                "polis.chat.binding", contract.id(), contract.title(),
                String.join(", ", contract.parties().values()));
    }

    /**
     * Starts a performed term's clock now when its debtor is present; otherwise the clock waits
     * for the debtor to be reached, up to the notice cap.
     *
     * @param contract the contract the term belongs to
     * @param term a {@link Term#performed performed} term
     * @param now the current time
     */
    private void startOrAwait(Contract contract, Term term, long now) {
        if (Presence.here(term.debtor())) {
            term.startClock(now);
            clockStarted(contract, term);
        } else {
            // The clock waits no later than the notice cap; tendTerm starts it when the debtor is
            // reached or the cap passes.
            term.awaitNotice(now + Presence.clocks().noticeCapMillis());
            contract.log("polis.log.clock_waits", contract.nameOf(term.debtor()));
        }
    }

    /** Logs a term's clock starting and tells the debtor and creditor what is owed and how long is left. */
    private void clockStarted(Contract contract, Term term) {
        String id = contract.id();
        long minutes = term.deadlineMinutes();
        contract.log("polis.log.clock_started", contract.nameOf(term.debtor()));
        Span span = Span.of(minutes);
        String debtorKey = switch (span.unit()) {
            case MINUTES -> "polis.chat.clock_started_minutes";
            case HOURS -> "polis.chat.clock_started_hours";
            case DAYS -> "polis.chat.clock_started_days";
        };
        String creditorKey = switch (span.unit()) {
            case MINUTES -> "polis.chat.clock_started_for_minutes";
            case HOURS -> "polis.chat.clock_started_for_hours";
            case DAYS -> "polis.chat.clock_started_for_days";
        };
        Herald.tell(term.debtor(), ChatFormatting.GOLD, Link.contract(id), debtorKey,
                id, owedWords(term), contract.nameOf(term.creditor()), span.first(), span.second());
        Herald.tell(term.creditor(), ChatFormatting.GRAY, Link.contract(id), creditorKey,
                id, contract.nameOf(term.debtor()), owedWords(term), span.first(), span.second());
    }

    /** A span of minutes in its largest unit, with the remainder in the next smaller unit. */
    record Span(Span.Unit unit, long first, long second) {
        enum Unit {MINUTES, HOURS, DAYS}

        static Span of(long minutes) {
            long whole = Math.max(0, minutes);
            if (whole < 60) return new Span(Unit.MINUTES, whole, 0);
            // Example: 90 minutes gives HOURS 1 and 30.
            if (whole < 24 * 60) return new Span(Unit.HOURS, whole / 60, whole % 60);
            // Example: 2000 minutes gives DAYS 1 and 9 hours (2000 / 1440 = 1; 2000 / 60 = 33; 33
            // % 24 = 9). A negative span is treated as 0 minutes.
            return new Span(Unit.DAYS, whole / (24 * 60), (whole / 60) % 24);
        }
    }

    /** What a term owes, in words. */
    private static Component owedWords(Term term) {
        return switch (term.type()) {
            case DELIVER -> Component.literal(term.amount() + " ")
                    .append(Component.translatable(Inventories.item(term.itemId()).getDescriptionId()));
            case CHART -> net.minecraft.network.chat.Component.translatable(
                    "polis.chat.owed_chart", term.itemId());
            default -> net.minecraft.network.chat.Component.literal(Currency.format(term.amount()));
        };
    }

    // ---------- execution: deliver ----------

    /**
     * Delivers from the actor's inventory toward the first pending Deliver term owed by a party the
     * actor can bind. Up to the remaining amount is taken and passed to the creditor; when nothing
     * remains, the term is fulfilled.
     */
    public Result deliver(ServerPlayer actor, String contractId) {
        Contract contract = state.contracts.get(contractId);
        if (contract == null || contract.state() != ContractState.ACTIVE) {
            return Result.fail("polis.err.no_active");
        }
        List<UUID> mine = bindableBy(contract, actor.getUUID());
        for (Term term : contract.terms()) {
            if (term.type() != TermType.DELIVER || term.state() != TermState.PENDING) continue;
            if (!mine.contains(term.debtor())) continue;

            Item item = Inventories.item(term.itemId());
            int held = Inventories.count(actor, item);
            if (held <= 0) {
                // Only items carrying extra data are held: say so rather than reporting nothing held.
                return Inventories.holdsOnlyModified(actor, item)
                        ? Result.fail("polis.err.item_has_data")
                        : Result.fail("polis.err.nothing_held");
            }

            int moved = Inventories.take(actor, item, Math.min(held, term.remaining()));
            term.delivered(term.delivered() + moved);
            Porter.give(state, server, term.creditor(), term.itemId(), moved);
            Herald.tell(term.creditor(), ChatFormatting.GREEN, Link.contract(contract.id()),
                    "polis.chat.received", moved, contract.id());
            contract.log("polis.log.delivered", contract.nameOf(actor.getUUID()), moved);
            if (term.remaining() == 0) {
                met(contract, term, contract.nameOf(actor.getUUID()));
                Milestones.award(actor, Milestone.TERM_DELIVERED);
                return Result.ok("polis.msg.delivered_done", moved);
            }
            return Result.ok("polis.msg.delivered_partial", moved, term.remaining());
        }
        return Result.fail("polis.err.owe_nothing");
    }

    /** The creditor of a releasable term releases its debtor from it. */
    public Result releaseTerm(ServerPlayer actor, String contractId, int index) {
        Contract contract = state.contracts.get(contractId);
        if (contract == null || contract.state() != ContractState.ACTIVE) {
            return Result.fail("polis.err.no_active");
        }
        if (index < 0 || index >= contract.terms().size()) return Result.fail("polis.err.no_such_term");
        Term term = contract.terms().get(index);
        if (!releasable(term)) return Result.fail("polis.err.not_releasable");
        if (!bindableBy(contract, actor.getUUID()).contains(term.creditor())) {
            return Result.fail("polis.err.not_creditor");
        }
        term.state(TermState.RELEASED);
        releaseDeposit(contract, term);
        contract.log("polis.log.term_released", contract.nameOf(term.creditor()),
                contract.nameOf(term.debtor()));
        Herald.cry(partiesOf(contract), ChatFormatting.AQUA, Link.contract(contract.id()),
                "polis.chat.term_released", contract.nameOf(term.creditor()),
                contract.nameOf(term.debtor()), contract.id());
        return Result.ok("polis.msg.term_released");
    }

    /**
     * Whether a term may be released: pending, naming both a debtor and a creditor, and neither
     * Collateral nor Non-Aggression.
     */
    public static boolean releasable(Term term) {
        return term.state() == TermState.PENDING
                && term.debtor() != null
                && term.creditor() != null
                && term.type() != TermType.COLLATERAL
                && term.type() != TermType.NON_AGGRESSION;
    }

    // ---------- settlement ----------

    /**
     * Casts the actor's vote to settle an active contract. Once every party has voted, the contract
     * is fulfilled; until then the first vote asks the others.
     */
    public Result settle(ServerPlayer actor, String contractId) {
        Contract contract = state.contracts.get(contractId);
        // Only someone standing behind a party may vote, and disputed or refusing terms block the
        // vote.
        if (contract == null || contract.state() != ContractState.ACTIVE || partiesOf(contract, actor.getUUID()).isEmpty()) {
            return Result.fail("polis.err.no_active");
        }
        // A disputed term, or a pending one whose kind refuses settlement, blocks the vote.
        for (Term term : contract.terms()) {
            if (term.state() == TermState.DISPUTED) {
                return Result.fail("polis.err.promise_disputed");
            }
            if (term.state() != TermState.PENDING) continue;
            String refused = term.type().settleRefusal();
            if (refused != null) return Result.fail(refused);
        }
        List<UUID> voting = bindableBy(contract, actor.getUUID());
        if (voting.isEmpty()) return Result.fail("polis.err.not_party");
        // Votes form a set, so a repeat vote by the same party counts once.
        contract.settleVotes().addAll(voting);
        contract.log("polis.log.settled_by", contract.nameOf(voting.get(0)));
        if (contract.settleVotes().containsAll(contract.parties().keySet())) {
            fulfill(contract);
            for (UUID party : contract.parties().keySet()) Milestones.award(server, party, Milestone.CONTRACT_SETTLED);
            return Result.ok("polis.msg.settled");
        }
        // Only the first ask, whether by vote or by offer, is sent; later votes do not ask again.
        if (contract.settleAskedAt() == 0) {
            askToSettle(contract, contract.nameOf(voting.get(0)));
        }
        int missing = contract.parties().size() - contract.settleVotes().size();
        return Result.ok("polis.msg.settle_waiting", missing);
    }

    /**
     * Records the ask to settle and tells every party that has not voted. An empty {@code byName}
     * means the contract offered settlement itself.
     */
    private void askToSettle(Contract contract, String byName) {
        long now = System.currentTimeMillis();
        contract.settleAskedAt(now);
        // Earlier heard times are cleared so each party's silence counts from this ask, not from
        // an older one.
        contract.heardAt().clear();
        // With a silence of seven days this passes 7 to the chat message.
        long days = SETTLE_SILENCE_MILLIS / (24L * HOUR_MILLIS);
        for (UUID party : contract.parties().keySet()) {
            if (contract.settleVotes().contains(party)) continue;
            if (byName.isEmpty()) {
                Herald.tell(party, ChatFormatting.GOLD, Link.contract(contract.id()),
                        "polis.chat.settle_offered", contract.id(), contract.title(), days);
            } else {
                Herald.tell(party, ChatFormatting.GOLD, Link.contract(contract.id()),
                        "polis.chat.settle_asked", byName, contract.id(), days);
            }
        }
    }

    /**
     * Offers settlement to the parties once no term other than collateral is pending and none is
     * disputed.
     *
     * @return whether the offer went out
     */
    private boolean offerToSettle(Contract contract) {
        if (contract.settleAskedAt() > 0) return false; // already asked
        for (Term term : contract.terms()) {
            // A pending collateral term does not keep settlement from being offered; any other
            // pending term or any disputed one does.
            boolean open = term.state() == TermState.PENDING
                    && term.type() != TermType.COLLATERAL;
            if (open || term.state() == TermState.DISPUTED) return false;
        }
        contract.log("polis.log.settle_offered");
        askToSettle(contract, "");
        return true;
    }

    /**
     * Settles a contract whose non-voting parties have each stayed silent for
     * {@link #SETTLE_SILENCE_MILLIS} since they were reached with the ask. Silence counts from when
     * a party was first reached after the ask ({@link Presence#firstReachAfter}).
     *
     * @return 1 fulfilled, 0 a party newly counted as having heard, -1 nothing changed
     */
    private int settleBySilence(Contract contract, long now) {
        if (contract.settleAskedAt() <= 0) return -1; // nobody asked
        boolean heard = false;
        boolean silentEnough = true;
        for (UUID party : contract.parties().keySet()) {
            if (contract.settleVotes().contains(party)) continue;
            Long at = contract.heardAt().get(party);
            if (at == null) {
                long reached = Presence.firstReachAfter(party, contract.settleAskedAt());
                // A party is counted as heard only when this yields a positive time; until then it
                // keeps the contract from settling by silence.
                long when = ContractRule.heard(contract.settleAskedAt(),
                        reached, Presence.clocks().noticeCapMillis(), now);
                if (when > 0) {
                    contract.heardAt().put(party, when);
                    heard = true;
                    at = when;
                }
            }
            if (at == null || !ContractRule.silentLongEnough(at,
                    SETTLE_SILENCE_MILLIS, now)) {
                silentEnough = false;
            }
        }
        // Even when silence is not yet long enough, a newly recorded heard time changes the
        // contract and must be saved, hence 0 rather than -1.
        if (!silentEnough) return heard ? 0 : -1;
        for (Term term : contract.terms()) {
            // Silence cannot settle past a disputed term or a pending term whose kind refuses
            // settlement; these are the same blocks settle() applies to a vote.
            if (term.state() == TermState.DISPUTED || (term.state() == TermState.PENDING
                    && term.type().settleRefusal() != null)) {
                return heard ? 0 : -1;
            }
        }
        contract.log("polis.log.settled_by_silence");
        fulfill(contract);
        return 1;
    }

    /**
     * Casts the actor's vote to void an active contract. Once every party has voted, it is called
     * off; the first vote asks the others.
     *
     * @return ok while votes are pending, same when the actor's parties already voted, fail if not a party
     */
    public Result voteVoid(ServerPlayer actor, String contractId) {
        Contract contract = state.contracts.get(contractId);
        if (contract == null || contract.state() != ContractState.ACTIVE) {
            return Result.fail("polis.err.no_active");
        }
        List<UUID> voting = bindableBy(contract, actor.getUUID());
        if (voting.isEmpty()) return Result.fail("polis.err.not_party");
        // A repeat vote returns the waiting count as unchanged instead of asking again.
        if (contract.voidVotes().containsAll(voting)) {
            return Result.same("polis.msg.void_waiting", contract.parties().size() - contract.voidVotes().size());
        }
        // Read before the votes are added, so only the vote that opened the ballot sends the asks.
        boolean first = contract.voidVotes().isEmpty();
        contract.voidVotes().addAll(voting);
        contract.log("polis.log.void_voted", contract.nameOf(voting.get(0)));
        if (contract.voidVotes().containsAll(contract.parties().keySet())) {
            callOff(contract);
            return Result.ok("polis.msg.voided_active");
        }
        // Only the first vote asks the others.
        if (first) {
            for (UUID party : contract.parties().keySet()) {
                if (!contract.voidVotes().contains(party)) {
                    Herald.tell(party, ChatFormatting.GOLD, Link.contract(contract.id()),
                            "polis.chat.void_asked", contract.nameOf(voting.get(0)),
                            contract.id(), contract.title());
                }
            }
        }
        return Result.ok("polis.msg.void_waiting", contract.parties().size() - contract.voidVotes().size());
    }

    /**
     * Voids an active contract by agreement: collateral is released, deposits returned and pending
     * terms released. No credit is given and no breach recorded.
     */
    private void callOff(Contract contract) {
        contract.state(ContractState.VOID);
        contract.closedAt(System.currentTimeMillis());
        releaseCollateral(contract);
        for (Term term : contract.terms()) {
            // Deposits go back on every term, whatever its state.
            releaseDeposit(contract, term);
            if (term.state() == TermState.PENDING) term.state(TermState.RELEASED);
        }
        contract.log("polis.log.voided_active");
        Herald.cry(partiesOf(contract), ChatFormatting.GRAY, Link.contract(contract.id()),
                "polis.chat.voided_active", contract.id(), contract.title());
    }

    /**
     * Fulfils a contract: collateral is released, deposits returned, pending terms marked fulfilled,
     * and the parties credited ({@link #credit}).
     */
    private void fulfill(Contract contract) {
        contract.state(ContractState.FULFILLED);
        contract.closedAt(System.currentTimeMillis());
        releaseCollateral(contract);
        // Deposits are returned before pending terms are marked fulfilled, and the parties are
        // credited only after that.
        for (Term term : contract.terms()) releaseDeposit(contract, term);
        for (Term term : contract.terms()) {
            if (term.state() == TermState.PENDING) term.state(TermState.FULFILLED);
        }
        contract.log("polis.log.fulfilled");
        credit(contract);
        Herald.cry(partiesOf(contract), ChatFormatting.AQUA, Link.contract(contract.id()),
                "polis.chat.honoured", contract.id(), contract.title());
    }

    /**
     * Credits each party with a kept contract when {@link ContractRule#keepingCounts} allows it,
     * recording the other parties it dealt with at arm's length ({@link Trust#armsLength}).
     */
    private void credit(Contract contract) {
        long now = System.currentTimeMillis();
        boolean moved = movedValue(contract);
        // Never negative, even if the recorded times run backwards.
        long ran = Math.max(0, contract.closedAt() - contract.activatedAt());
        for (UUID party : contract.parties().keySet()) {
            List<UUID> with = new ArrayList<>();
            for (UUID other : contract.parties().keySet()) {
                if (other.equals(party)) continue;
                // Only parties at arm's length count toward keeping, and only they are recorded in
                // keptWith.
                if (Trust.armsLength(state, party, other, now)) with.add(other);
            }
            if (!ContractRule.keepingCounts(!with.isEmpty(), moved, ran)) continue;
            TrustProfile profile = profile(party, contract);
            profile.fulfilled(profile.fulfilled() + 1);
            profile.keptWith().addAll(with);
        }
    }

    /**
     * Whether the contract moved real value: pledged land, a deposit, or a fulfilled delivery,
     * payment or chart that delivered something.
     */
    private static boolean movedValue(Contract contract) {
        for (Term term : contract.terms()) {
            boolean met = term.state() == TermState.FULFILLED && term.delivered() > 0;
            // Pledged land or a bonded deposit counts as moved value even when nothing was
            // delivered.
            if (term.type() == TermType.COLLATERAL || term.deposit() > 0
                    || met && (term.type() == TermType.DELIVER || term.payable()
                    || term.type() == TermType.CHART)) {
                return true;
            }
        }
        return false;
    }

    // ---------- decline / void ----------

    /**
     * A party other than the author leaves a draft: every party the actor can bind is removed along
     * with its signatures, deposits and terms, and the author is told.
     */
    public Result decline(ServerPlayer actor, String contractId) {
        Contract contract = state.contracts.get(contractId);
        if (contract == null || contract.state() != ContractState.DRAFT) {
            return Result.fail("polis.err.no_draft_id");
        }
        // The author withdraws through voidDraft instead.
        if (actor.getUUID().equals(contract.author())) {
            return Result.fail("polis.err.author_cannot_decline");
        }
        List<UUID> leaving = bindableBy(contract, actor.getUUID());
        if (leaving.isEmpty()) return Result.fail("polis.err.not_party");

        amend(contract, actor);
        for (UUID party : leaving) {
            String name = contract.nameOf(party);
            contract.parties().remove(party);
            contract.groupParties().remove(party);
            releaseSigned(contract, party);
            contract.signatures().remove(party);
            contract.signedBy().remove(party);
            contract.signedAt().remove(party);
            dropTerms(contract, party);
            contract.log("polis.log.party_declined", name);
        }
        Herald.tell(contract.author(), ChatFormatting.GRAY, Link.contract(contract.id()),
                "polis.chat.contract_declined", actor.getGameProfile().getName(),
                contract.id(), contract.title());
        return Result.ok("polis.msg.declined");
    }

    /** Drops every term naming the party as debtor or creditor. */
    private static void dropTerms(Contract contract, UUID party) {
        // Terms between two remaining parties stay; any term touching the leaver goes.
        contract.terms().removeIf(term -> party.equals(term.debtor()) || party.equals(term.creditor()));
    }

    /** The author withdraws a draft. Only the author may void, and only a draft. */
    public Result voidDraft(ServerPlayer actor, String contractId) {
        Contract contract = state.contracts.get(contractId);
        if (contract == null || contract.state() != ContractState.DRAFT) {
            return Result.fail("polis.err.only_draft_void");
        }
        if (!actor.getUUID().equals(contract.author())) {
            return Result.fail("polis.err.only_author_void");
        }
        // The draft is always voided; the announcement is rate-limited per set of parties.
        tearUp(contract, contract.nameOf(actor.getUUID()),
                !Herald.saidRecently(actor.getUUID(), "draft_void:" + named(contract)));
        return Result.ok("polis.msg.void_done");
    }

    /** Withdraws a draft in the actor's name. Does nothing unless the contract is still a draft. */
    public void voidOnBehalf(Contract contract, ServerPlayer actor) {
        if (contract.state() != ContractState.DRAFT) return;
        tearUp(contract, actor.getGameProfile().getName(), true);
    }

    /**
     * Voids a draft and returns its deposits. An empty {@code byName} logs it as lapsed; it is
     * announced only when {@code announce} is set.
     */
    private void tearUp(Contract contract, String byName, boolean announce) {
        contract.state(ContractState.VOID);
        contract.closedAt(System.currentTimeMillis());
        releaseCollateral(contract);
        for (Term term : contract.terms()) releaseDeposit(contract, term);
        if (byName.isEmpty()) {
            // An empty name marks a draft torn up by the clock rather than by a person.
            contract.log("polis.log.draft_lapsed");
        } else {
            contract.log("polis.log.withdrawn", byName);
        }
        if (!announce) return;
        Herald.cry(partiesOf(contract), ChatFormatting.GRAY, Link.contract(contract.id()),
                "polis.chat.draft_withdrawn", byName, contract.id(), contract.title());
    }

    /** The contract's party ids, sorted and joined, as a key for rate-limiting announcements. */
    private static String named(Contract contract) {
        List<String> ids = new ArrayList<>();
        for (UUID party : contract.parties().keySet()) ids.add(party.toString());
        Collections.sort(ids);
        return String.join(",", ids);
    }

    // ---------- clock & breach ----------

    /**
     * Marks an active contract breached by {@code culprit}: the breach is recorded on the culprit's
     * profile, their vouchers are burned, pledged land is forfeited, deposits are settled and the
     * parties told. Does nothing unless the contract is active.
     */
    public void breach(Contract contract, Term term, UUID culprit, Component reason) {
        // Only an active contract can be breached, so a repeated breach does nothing.
        if (contract.state() != ContractState.ACTIVE) return;
        // The term and the contract are both marked before anything is paid or told, so a breach
        // reached again through a callback sees a non-active contract and returns.
        term.state(TermState.BREACHED);
        contract.state(ContractState.BREACHED);
        contract.closedAt(System.currentTimeMillis());
        contract.culprit(culprit);
        contract.log("polis.log.breached", contract.nameOf(culprit), reason.getString());

        // For a group culprit, the member who signed for it is named too.
        UUID signer = contract.isGroupParty(culprit) ? contract.signedBy().get(culprit) : null;

        TrustProfile guilty = profile(culprit, contract);
        guilty.breached(guilty.breached() + 1);
        // Computed while the term's deadline and lead are still on it, and stored with the breach
        // record.
        boolean away = awayThroughWarning(term, culprit);
        guilty.breach(new Breach(System.currentTimeMillis(), contract.id(), away, signer));
        if (signer != null) {
            contract.log("polis.log.breach_signed_by", contract.nameOf(culprit), nameOf(signer));
        }
        // Everyone who vouched for the culprit has a vouch burned.
        for (UUID voucherId : guilty.vouchers().keySet()) {
            TrustProfile voucher = state.profile(voucherId, null);
            voucher.vouchBurns(voucher.vouchBurns() + 1);
            Herald.tell(voucherId, ChatFormatting.RED, Link.contract(contract.id()),
                    "polis.chat.voucher_burned", contract.nameOf(culprit));
        }

        // Forfeiture runs first: it clears the culprit's pledges to this contract and marks those
        // terms breached, so releaseCollateral below only lifts the other debtors' pledges and
        // releases their pending collateral terms.
        forfeitCollateral(contract, culprit);

        // Deposits are returned, forfeited or held as FreightRule decides; a held one is logged.
        for (Term held : contract.terms()) {
            // Each held deposit is settled here; one the rule keeps held stays with the contract
            // and is settled again on each clock pass.
            if (settleDeposit(contract, held) == FreightRule.Deposit.HOLD) {
                contract.log("polis.log.deposit_honour", contract.nameOf(held.debtor()),
                        Currency.format(held.deposit()), 24L);
            }
        }

        releaseCollateral(contract);

        Herald.cry(partiesOf(contract), ChatFormatting.RED, Link.contract(contract.id()),
                "polis.chat.breach", contract.nameOf(culprit), contract.id(), contract.title(), reason);
        Herald.cry(java.util.List.of(), ChatFormatting.GRAY, "", "polis.chat.breach_recorded");
    }

    /**
     * Whether the culprit had not been reached since the warning lead before a deadline that has
     * already passed.
     *
     * @param term the breached term, with its deadline and lead
     * @param culprit the party in breach
     */
    private static boolean awayThroughWarning(Term term, UUID culprit) {
        // With no deadline, or one not yet passed, the culprit is not counted as away.
        if (term.deadline() <= 0 || System.currentTimeMillis() <= term.deadline()) return false;
        // Away means not reached since the warning point, the deadline minus its lead time.
        return !Presence.reachedSince(culprit, term.deadline() - term.lead());
    }

    /** A person's known profile name, or their id when none is known. */
    private String nameOf(UUID person) {
        TrustProfile known = state.profiles.get(person);
        return known != null && known.name() != null ? known.name() : String.valueOf(person);
    }

    /**
     * A broken promise: on an active contract this is a {@link #breach}; on a closed one the term is
     * only marked {@link TermState#BREACHED} and logged.
     */
    public void promiseBroken(Contract contract, Term term, UUID culprit, String words) {
        Component reason = Component.translatable("polis.reason.promise", words);
        // A closed contract keeps its state and culprit; only the term is marked and logged.
        if (contract.state() != ContractState.ACTIVE) {
            term.state(TermState.BREACHED);
            contract.log("polis.log.breached", contract.nameOf(culprit), reason.getString());
            return;
        }
        breach(contract, term, culprit, reason);
    }

    /**
     * Collects up to {@code limit} of a breached money term from the debtor, as much as the debtor
     * holds and the creditor has room for. When {@code debtor} is the term's debtor online, their
     * reach is used; otherwise their stored balance.
     *
     * @return the amount collected
     */
    int collectBreached(Contract contract, Term term, ServerPlayer debtor, int limit) {
        int owed = Math.min(limit, term.remaining());
        if (owed <= 0) return 0;
        int reach = debtor != null && debtor.getUUID().equals(term.debtor())
                ? Purse.reach(state, debtor)
                : Purse.balance(state, term.debtor());
        // Takes the least of what is owed, what the debtor can reach (never negative) and what the
        // creditor has room for. Example: owed 100, reach 60, room 40 takes 40.
        int taking = Math.min(owed, Math.min(Math.max(0, reach), Purse.room(state, term.creditor())));
        if (taking <= 0) return 0;
        // An online debtor pays through their reach; otherwise the amount comes from their stored
        // balance.
        boolean done = debtor != null && debtor.getUUID().equals(term.debtor())
                ? Purse.spend(state, debtor, taking, "polis.move.contract", contract.id())
                : Purse.take(state, term.debtor(), taking, "polis.move.contract", contract.id());
        // When the payment fails, nothing is credited and nothing is counted as delivered.
        if (!done) return 0;
        depositTo(contract, term.creditor(), taking);
        term.delivered(term.delivered() + taking);
        contract.log("polis.log.debt_collected", contract.nameOf(term.debtor()), Currency.format(taking));
        return taking;
    }

    /** The creditor forgives what remains of a breached term. */
    void forgiveBreached(Contract contract, Term contractTerm) {
        // A term already fully delivered is left alone and nothing is logged.
        if (contractTerm.remaining() <= 0) return;
        contractTerm.delivered(contractTerm.amount());
        contract.log("polis.log.debt_forgiven", contract.nameOf(contractTerm.creditor()));
    }

    /** Clears what remains of a term by adjudication, logging the amount cleared. */
    void adjudge(Contract contract, Term contractTerm) {
        if (contractTerm.remaining() <= 0) return;
        int left = contractTerm.remaining();
        contractTerm.delivered(contractTerm.amount());
        contract.log("polis.log.debt_adjudged", contract.nameOf(contractTerm.debtor()), Currency.format(left));
    }

    /**
     * Lifts this contract's pledges from its collateral titles and releases pending collateral
     * terms. Pledges to other contracts are left alone.
     */
    private void releaseCollateral(Contract contract) {
        for (Term term : contract.terms()) {
            if (term.type() != TermType.COLLATERAL) continue;
            Title staked = state.titles.get(term.itemId());
            // Pledges to other contracts are left standing.
            if (staked != null && contract.id().equals(staked.pledgedTo())) {
                staked.pledgedTo("");
                state.landChanged(staked);
            }
            if (term.state() == TermState.PENDING) term.state(TermState.RELEASED);
        }
    }

    /**
     * Forfeits every parcel the culprit pledged on this contract to the creditor group. When the
     * culprit no longer owns the parcel, or the creditor is not a group, only the pledge is lifted.
     */
    private void forfeitCollateral(Contract contract, UUID culprit) {
        for (Term term : contract.terms()) {
            if (term.type() != TermType.COLLATERAL || !culprit.equals(term.debtor())) continue;
            term.state(TermState.BREACHED);
            Title staked = state.titles.get(term.itemId());
            // A title that is gone or already pledged elsewhere is left alone, though the term is
            // still marked breached.
            if (staked == null || !contract.id().equals(staked.pledgedTo())) continue;
            Group creditor = state.groups.get(term.creditor());
            // The pledge is lifted before the ownership test, so it falls on both paths below.
            staked.pledgedTo("");
            if (!culprit.equals(staked.owner())) {
                // Not the culprit's to forfeit: only the pledge falls.
                state.landChanged(staked);
                continue;
            }
            // When the creditor is not a group, the pledge is lifted but the parcel stays with the
            // culprit.
            if (creditor != null) {
                staked.owner(creditor.id());
                staked.ownerName(creditor.name());
                staked.claimedAt(System.currentTimeMillis());
                LandService.handedOver(staked, culprit, System.currentTimeMillis());
                Herald.cry(Herald.both(culprit, creditor.id()), ChatFormatting.RED,
                        Link.plot(staked.blockX(), staked.blockZ(), staked.dimension()),
                        "polis.chat.collateral_forfeit", contract.nameOf(culprit), creditor.name(),
                        staked.blockX(), staked.blockZ());
            }
            state.landChanged(staked);
        }
    }

    /**
     * Holds the deposits owed by the signing parties, paid through the actor. Every debtor's total
     * is checked before anything is taken; should a payment still fail, the holds already taken are
     * returned.
     *
     * @return a fail Result on shortfall, or null when the signatures may proceed
     */
    private Result holdDeposits(Contract contract, ServerPlayer actor, List<UUID> signing) {
        Map<UUID, Integer> owed = new LinkedHashMap<>();
        for (Term term : contract.terms()) {
            // Deposits already held are not taken again.
            if (term.deposit() > 0 && !term.depositHeld() && signing.contains(term.debtor())) {
                owed.merge(term.debtor(), term.deposit(), Integer::sum);
            }
        }
        // Each debtor's reach is checked against the sum of all its deposits before anything
        // moves. Example: terms bonding 30 and 50 for one debtor need a reach of 80, not just 50.
        for (Map.Entry<UUID, Integer> debtor : owed.entrySet()) {
            if (Purse.reachOf(state, actor, debtor.getKey()) < debtor.getValue()) {
                return Result.fail("polis.err.deposit_short",
                        contract.nameOf(debtor.getKey()), Currency.format(debtor.getValue()));
            }
        }
        for (Term term : contract.terms()) {
            if (term.deposit() <= 0 || term.depositHeld() || !signing.contains(term.debtor())) continue;
            if (!Purse.pay(state, actor, term.debtor(), term.deposit(),
                    "polis.move.deposit_held", contract.id())) {
                // A payment failing after others succeeded returns the deposits already held in
                // this pass; releaseDeposit only touches terms still marked held, so nothing is
                // paid back twice.
                for (UUID party : signing) releaseSigned(contract, party);
                return Result.fail("polis.err.deposit_short",
                        contract.nameOf(term.debtor()), Currency.format(term.deposit()));
            }
            term.depositHeld(true);
            contract.log("polis.log.deposit_held", contract.nameOf(term.debtor()),
                    Currency.format(term.deposit()));
        }
        return null;
    }

    /** Returns the held deposits of every term the party owes. */
    private void releaseSigned(Contract contract, UUID party) {
        for (Term term : contract.terms()) {
            if (party.equals(term.debtor())) releaseDeposit(contract, term);
        }
    }

    /**
     * Settles a held deposit after a breach: a Deliver term's fate is decided by
     * {@link FreightRule#afterBreach}; any other is forfeited by the culprit and returned to others.
     *
     * @return the fate, or null when nothing was held
     */
    private FreightRule.Deposit settleDeposit(Contract contract, Term term) {
        // Null when nothing is held, so callers can tell an untouched term from one whose deposit
        // stays held.
        if (!term.depositHeld()) return null;
        boolean culprit = term.debtor().equals(contract.culprit());
        // Deliver terms leave the deposit's fate to the freight rule, which may keep it held;
        // every other kind is forfeited by the culprit and returned to everyone else at once.
        FreightRule.Deposit fate = term.type() == TermType.DELIVER
                ? FreightRule.afterBreach(culprit, contract.closedAt(), System.currentTimeMillis())
                : (culprit ? FreightRule.Deposit.FORFEIT : FreightRule.Deposit.RETURN);
        switch (fate) {
            case RETURN -> releaseDeposit(contract, term);
            case FORFEIT -> forfeitDeposit(contract, term);
            default -> {
                // still held
            }
        }
        return fate;
    }

    /** Returns a held deposit to the debtor. */
    private void releaseDeposit(Contract contract, Term term) {
        // The held flag makes releasing idempotent: whether reached through callOff, fulfill,
        // tearUp, amend, decline or a breach, a deposit is paid back at most once.
        if (!term.depositHeld()) return;
        term.depositHeld(false);
        // Credit that cannot land in the debtor's purse is kept for them instead of being lost.
        if (!Purse.credit(state, term.debtor(), term.deposit(), "polis.move.deposit_back", contract.id())) {
            Purse.keep(state, term.debtor(), term.deposit());
        }
        contract.log("polis.log.deposit_back", contract.nameOf(term.debtor()), Currency.format(term.deposit()));
    }

    /** Forfeits a held deposit to the creditor and tells them. */
    private void forfeitDeposit(Contract contract, Term term) {
        if (!term.depositHeld()) return;
        term.depositHeld(false);
        int forfeited = term.deposit();
        if (!Purse.credit(state, term.creditor(), forfeited, "polis.move.deposit_forfeit", contract.id())) {
            Purse.keep(state, term.creditor(), forfeited);
        }
        contract.log("polis.log.deposit_forfeit", contract.nameOf(term.debtor()),
                Currency.format(forfeited), contract.nameOf(term.creditor()));
        Herald.tell(term.creditor(), ChatFormatting.GOLD, Link.contract(contract.id()),
                "polis.entry.deposit_forfeit", Currency.format(forfeited), contract.id());
    }

    /** Whether the term's seep was charted in time for the creditor's side ({@link SeepRule#chartMeets}). */
    private boolean chartedFor(Contract contract, Term term) {
        return SeepRule.chartMeets(state.seeps.get(term.itemId()), term.creditor(),
                contract.activatedAt(), term.deadline(), this::sameSide);
    }

    /** Whether the person stands on the party's side. */
    private boolean sameSide(UUID person, UUID party) {
        return state.sameSide(person, party);
    }

    /** Fulfils a Chart term and tells the parties. */
    private void chartMet(Contract contract, Term term) {
        ChartedSeep seep = state.seeps.get(term.itemId());
        term.delivered(term.amount());
        term.state(TermState.FULFILLED);
        contract.log("polis.log.chart_met", term.itemId(), seep == null ? "" : seep.chartedBy);
        Herald.cry(partiesOf(contract), ChatFormatting.GREEN, Link.contract(contract.id()),
                "polis.chat.chart_met", term.itemId(), contract.id());
    }

    // ---------- ceasefire ----------

    /**
     * The first mark that breaks the ceasefire, or null: one by a member bound on the debtor's side
     * against a member bound on the creditor's side, within the term's window, and when the term
     * covers only land past the wall, in a chunk nobody answers for.
     */
    private Mark ceasefireBroken(Contract contract, Term term) {
        // Either set may be null for a player party; CeasefireRule.bound is given them as they
        // stand.
        Set<UUID> promisers = contract.boundMembers().get(term.debtor());
        Set<UUID> spared = contract.boundMembers().get(term.creditor());
        return CeasefireRule.broken(state.marks.values(),
                mark -> CeasefireRule.sideAt(mark.offender(), mark.offenderBodies(),
                        term.debtor(), this::memberOf) && CeasefireRule.bound(mark.offender(),
                        term.debtor(), promisers),
                mark -> CeasefireRule.sideAt(mark.creditor(), mark.creditorBodies(),
                        term.creditor(), this::memberOf) && CeasefireRule.bound(mark.creditor(),
                        term.creditor(), spared), contract.activatedAt(), term.deadline(),
                term.pastTheWallOnly(),
                mark -> land != null && !land.answersFor(mark.dimension(),
                        mark.chunkX(), mark.chunkZ()));
    }

    /** Whether the person is the party itself or a member of the party's group. */
    private boolean memberOf(UUID person, UUID party) {
        // A missing person or party is never a member.
        if (person == null || party == null) return false;
        if (person.equals(party)) return true;
        Group body = state.groups.get(party);
        return body != null && body.isMember(person);
    }

    /** A ceasefire's window closed unbroken: the term is fulfilled and its deposit returned. */
    private void ceasefireKept(Contract contract, Term term) {
        term.delivered(term.amount());
        term.state(TermState.FULFILLED);
        releaseDeposit(contract, term);
        contract.log("polis.log.ceasefire_kept", contract.nameOf(term.debtor()));
        Herald.cry(partiesOf(contract), ChatFormatting.GREEN, Link.contract(contract.id()),
                "polis.chat.ceasefire_kept", contract.nameOf(term.debtor()),
                contract.nameOf(term.creditor()), contract.id());
    }

    // ---------- guard duty ----------

    /**
     * Reads a finished week's draws for every pending Guard term of the active contracts covering
     * it: when the debtor's side drew at least the threshold, the fee falls due; otherwise the week
     * closes quietly.
     *
     * @return whether any contract changed
     */
    public boolean guardsRead(long weekStart, Map<String, Map<UUID, Long>> draws) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Contract contract : new ArrayList<>(state.contracts.values())) {
            if (contract.state() != ContractState.ACTIVE
                    || !GuardRule.covers(contract.activatedAt(), weekStart)) continue;
            for (Term term : contract.terms()) {
                if (term.type() != TermType.GUARD || term.state() != TermState.PENDING) continue;
                // A guard whose fee is already due runs on its clock and is not read again.
                if (term.payable()) continue;
                UUID payer = term.debtor();
                long drawn = GuardRule.drawn(draws == null ? null : draws.get(term.itemId()),
                        drawer -> memberOf(drawer, payer));
                if (GuardRule.reached(drawn, term.threshold())) {
                    guardDue(contract, term, now);
                } else {
                    guardQuiet(contract, term);
                }
                // Either outcome changes the term, so every read term counts as a change.
                changed = true;
            }
        }
        return changed;
    }

    /** A week closed without the fee falling due. */
    private void guardQuiet(Contract contract, Term term) {
        term.state(TermState.FULFILLED);
        contract.log("polis.log.guard_quiet", term.itemId(), term.threshold());
        for (UUID party : partiesOf(contract)) {
            Herald.tell(party, ChatFormatting.GRAY, Link.contract(contract.id()),
                    "polis.chat.guard_quiet", term.itemId(), contract.id());
        }
    }

    /** The fee fell due: the term becomes payable and its clock starts or waits for the debtor. */
    private void guardDue(Contract contract, Term term, long now) {
        term.feeDue(1440);
        startOrAwait(contract, term, now);
        contract.log("polis.log.guard_due", term.itemId(), term.threshold(),
                contract.nameOf(term.debtor()), Currency.format(term.amount()));
        for (UUID party : partiesOf(contract)) {
            Herald.tell(party, ChatFormatting.GOLD, Link.contract(contract.id()),
                    "polis.chat.guard_due", contract.nameOf(term.debtor()),
                    Currency.format(term.amount()), contract.nameOf(term.creditor()),
                    term.itemId(), contract.id());
        }
    }

    /** A week nobody read closes the term quietly. */
    private void guardUnread(Contract contract, Term term) {
        term.state(TermState.FULFILLED);
        contract.log("polis.log.guard_unread", term.itemId());
        for (UUID party : partiesOf(contract)) {
            Herald.tell(party, ChatFormatting.GRAY, Link.contract(contract.id()),
                    "polis.chat.guard_unread", term.itemId(), contract.id());
        }
    }

    // ---------- clock ----------

    /**
     * One pass of the clock: drafts lapse or lose stale signatures, breached contracts settle held
     * deposits, and active contracts settle by silence, tend their terms and offer settlement.
     *
     * @return whether any contract changed
     */
    public boolean checkDeadlines() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Contract contract : new ArrayList<>(state.contracts.values())) {
            if (contract.state() == ContractState.DRAFT) {
                changed |= tendDraft(contract, now);
                continue;
            }
            if (contract.state() == ContractState.BREACHED) {
                // Held deposits are settled once they are no longer held.
                for (Term term : contract.terms()) {
                    FreightRule.Deposit fate = settleDeposit(contract, term);
                    if (fate != null && fate != FreightRule.Deposit.HOLD) changed = true;
                }
                continue;
            }
            if (contract.state() != ContractState.ACTIVE) continue;

            int silence = settleBySilence(contract, now);
            // A contract settled by silence is no longer active, so its terms are not tended and
            // no settlement is offered on this pass.
            if (silence == 1) { changed = true; continue; }
            changed |= silence == 0;
            changed |= tendActive(contract, now);
            // Tending may have breached the contract, so settlement is offered only if it is still
            // active.
            if (contract.state() == ContractState.ACTIVE) changed |= offerToSettle(contract);
        }
        return changed;
    }

    /**
     * Tears up a draft untouched for the configured lapse time; otherwise lapses stale signatures.
     *
     * @return whether the draft changed
     */
    private boolean tendDraft(Contract contract, long now) {
        // A draft lapses by the time since it was last touched, not since it was created.
        if (now - contract.touchedAt() >= Presence.clocks().draftLapseMillis()) {
            tearUp(contract, "", false);
            return true;
        }
        // With no signatures, only the lapse time can change a draft.
        return contract.signatures().isEmpty() ? false : lapseSignatures(contract, now);
    }

    /** Tends each term in order while the contract stays active. */
    private boolean tendActive(Contract contract, long now) {
        boolean changed = false;
        for (Term term : contract.terms()) {
            // Once one term breaches the contract, the remaining terms are left untouched.
            if (contract.state() != ContractState.ACTIVE) break;
            changed |= tendTerm(contract, term, now);
        }
        return changed;
    }

    /** Tends one pending term: its own checks by kind, then the warning and the deadline. */
    private boolean tendTerm(Contract contract, Term term, long now) {
        if (term.state() != TermState.PENDING) return false;
        if (term.type() == TermType.CEASEFIRE) {
            Mark killing = ceasefireBroken(contract, term);
            if (killing != null) {
                breach(contract, term, term.debtor(), Component.translatable(
                        "polis.reason.ceasefire_broken",
                        killing.offenderName(), killing.creditorName()));
                return true;
            }
            // The window closed and no breaking mark was found above.
            if (term.overdue(now)) { // the window closed unbroken
                ceasefireKept(contract, term);
                return true;
            }
            return false;
        }
        if (term.type() == TermType.COLLATERAL) {
            // A pledge breaches when the pledged parcel has fallen.
            Title staked = state.titles.get(term.itemId());
            if (staked != null && contract.id().equals(staked.pledgedTo())
                    && land != null && land.pledgeFallen(staked)) {
                breach(contract, term, term.debtor(), Component.translatable(
                        "polis.reason.collateral_derelict", staked.blockX(), staked.blockZ()));
                return true;
            }
            return false;
        }
        // A guard whose fee has not fallen due runs no clock; an unread week closes it.
        if (term.type() == TermType.GUARD && !term.payable()) {
            if (GuardRule.unread(contract.activatedAt(), now)) {
                guardUnread(contract, term);
                return true;
            }
            return false;
        }
        // Terms that are not performed, such as custom promises, have no clock to tend here.
        if (!term.performed()) return false;

        // A waiting clock starts once the debtor is reached, or at the notice cap.
        if (term.awaiting()) {
            long reached = Presence.firstReachAfter(term.debtor(), contract.activatedAt());
            // A non-positive start means the clock keeps waiting.
            long start = ContractRule.clockStart(reached, term.noticeBy(), now);
            if (start <= 0) return false;
            term.startClock(start);
            clockStarted(contract, term);
            return true;
        }

        boolean changed = warn(contract, term, now);
        // A chart is decided before the deadline is tested, so a seep charted in time still meets
        // the term on the pass where the deadline has just gone by.
        if (term.type() == TermType.CHART && chartDecided(contract, term)) {
            return true;
        }
        if (!term.overdue(now)) return changed;

        if (term.type() == TermType.CHART) {
            breach(contract, term, term.debtor(), Component.translatable(
                    "polis.reason.not_charted", term.itemId()));
        } else if (term.type() == TermType.DELIVER) {
            // A placed freight chest may still deliver the goods.
            if (FreightRule.awaitingPaper(chestStands(contract, term), term.deadline(), now)) {
                return changed;
            }
            breach(contract, term, term.debtor(), Component.translatable(
                    "polis.reason.deadline", term.remaining(), term.amount()));
        } else if (term.payable()) {
            breach(contract, term, term.debtor(), Component.translatable(
                    "polis.reason.unpaid", Currency.format(term.remaining())));
        } else {
            return changed;
        }
        return true;
    }

    /**
     * Warns the debtor as the deadline nears. An absent debtor is not warned again within the
     * repeat window; the term is marked warned only when the warning was read.
     *
     * @return whether the warning was read
     */
    private boolean warn(Contract contract, Term term, long now) {
        if (!term.closing(now)) return false;
        boolean here = Presence.here(term.debtor());
        // The warning key includes the term's index, so two terms on the same contract are
        // rate-limited separately.
        String subject = "due_soon:" + contract.id() + ":" + contract.terms().indexOf(term);
        if (!here && Herald.saidRecently(term.debtor(), subject)) return false;
        boolean read = Herald.remind(term.debtor(), ChatFormatting.GOLD,
                Link.contract(contract.id()), "polis.chat.due_soon", minutesLeft(term, now), contract.id());
        // A warning that was not read leaves the term unwarned, so it can be tried again on a
        // later pass.
        if (read) term.warned(true);
        return read;
    }

    /**
     * Decides a Chart term where it can be: met when the seep is charted for the creditor or the
     * creditor's side holds a report. A chart made after binding by the debtor's own side breaches
     * the term; one made by anyone else releases it.
     *
     * @return whether the term was decided
     */
    private boolean chartDecided(Contract contract, Term term) {
        if (chartedFor(contract, term) || buyerHoldsReport(term)) {
            chartMet(contract, term);
            return true;
        }
        ChartedSeep seep = state.seeps.get(term.itemId());
        // A seep charted before binding, or not charted at all, leaves the term to its deadline.
        if (seep == null || seep.chartedAt < contract.activatedAt()) return false;
        // A chart by the debtor's own side after binding breaches; a chart by someone else, or
        // with no charting player recorded, releases the term.
        if (seep.chartedById != null && sameSide(seep.chartedById, term.debtor())) {
            breach(contract, term, term.debtor(), Component.translatable(
                    "polis.reason.not_charted", term.itemId()));
        } else {
            term.state(TermState.RELEASED);
            contract.log("polis.log.chart_overtaken", term.itemId(), seep.chartedBy);
            Herald.cry(partiesOf(contract), ChatFormatting.AQUA, Link.contract(contract.id()),
                    "polis.chat.chart_overtaken", term.itemId(), contract.id());
        }
        return true;
    }

    /** Whether an online player speaking for the creditor holds a report of the term's seep. */
    private boolean buyerHoldsReport(Term term) {
        for (UUID person : Presence.speakersFor(term.creditor())) {
            ServerPlayer holder = server.getPlayerList().getPlayer(person);
            if (holder != null && PolisApi.seeps().holdsReport(holder, term.itemId())) return true;
        }
        return false;
    }

    /** Whether a freight chest for this term has been placed. */
    private boolean chestStands(Contract contract, Term term) {
        // The freight job is keyed by the term's index, which stays stable because terms are
        // removed only while a contract is a draft.
        FreightJob job = state.freight.get(Waybill.termId(contract.id(), contract.terms().indexOf(term)));
        return job != null && job.placed();
    }

    private static int minutesLeft(Term term, long now) {
        // Never below one. Example: 30 seconds left gives 1; an overdue deadline also gives 1.
        return (int) Math.max(1, (term.deadline() - now) / 60_000);
    }

    // ---------- non-aggression breach ----------

    /**
     * Called when one player harms another. In each active contract with a Non-Aggression term that
     * binds both, a party of the attacker's that the victim is not bound to breaches the first
     * pending Non-Aggression term. A strike answering one the victim opened breaches nothing.
     *
     * @param attacker the player who struck
     * @param victim the player struck
     * @return whether any contract changed
     */
    public boolean onPlayerHarmed(UUID attacker, UUID victim) {
        long now = System.currentTimeMillis();
        // Whether the victim opened the feud is read before this strike is recorded, so the
        // current strike cannot count as the victim's own opening.
        boolean answering = feud.opened(victim, attacker, now);
        // The strike is recorded even when no contract is watched, so a later strike back can be
        // recognised as an answer.
        feud.struck(attacker, victim, now);
        List<Contract> watched = watched();
        if (watched.isEmpty() || answering) return false;
        boolean changed = false;
        List<Group> attackerBodies = groups.groupsOf(attacker);
        List<Group> victimBodies = groups.groupsOf(victim);
        for (Contract contract : watched) {
            if (contract.state() != ContractState.ACTIVE) continue;
            List<UUID> attackerParties = boundParties(contract, attacker, attackerBodies);
            List<UUID> victimParties = boundParties(contract, victim, victimBodies);
            if (attackerParties.isEmpty() || victimParties.isEmpty()) continue;
            // A party both stand behind is not hostile to itself.
            UUID guilty = null;
            for (UUID party : attackerParties) {
                // The first party of the attacker's that the victim does not also stand behind is
                // held to blame; when every attacker party is shared, nobody is.
                if (!victimParties.contains(party)) { guilty = party; break; }
            }
            if (guilty == null) continue;
            String victimName = victimName(victim, contract, victimParties);
            for (Term term : contract.terms()) {
                if (term.type() == TermType.NON_AGGRESSION && term.state() == TermState.PENDING) {
                    breach(contract, term, guilty, Component.translatable("polis.reason.struck_by",
                            playerName(attacker, contract), victimName));
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    /** Who struck whom recently, so an answering strike can be told apart. */
    private final Feud feud = new Feud();

    /**
     * The person's parties on the contract that actually bind them ({@link CeasefireRule#bound}).
     *
     * @param contract the contract
     * @param person the player
     * @param bodies the player's groups
     */
    private static List<UUID> boundParties(Contract contract, UUID person, List<Group> bodies) {
        List<UUID> parties = partiesOf(contract, person, bodies);
        // Parties whose bound members do not include the person are dropped.
        parties.removeIf(party -> !CeasefireRule.bound(person, party,
                contract.boundMembers().get(party)));
        return parties;
    }

    /** The player's name: online name, else their name on the contract, else their profile name. */
    private String playerName(UUID person, Contract contract) {
        ServerPlayer online = server.getPlayerList().getPlayer(person);
        if (online != null) return online.getGameProfile().getName();
        return contract.isParty(person)
                ? contract.nameOf(person) : nameOf(person);
    }

    /** How long a closed contract stays public in the archive. */
    private static final long ARCHIVE_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * Serialized contract bytes per archive page; a single larger contract still ships alone on its
     * own page.
     */
    private static final int PAGE_BYTES = 256 * 1024;

    /** The contracts carrying a Non-Aggression term, rebuilt only when the state's version moves. */
    private List<Contract> watched() {
        // The list is rebuilt only when the state version moves or watchedAt has been reset to -1,
        // as addNonAggressionTerm does.
        if (watchedAt != state.version) {
            List<Contract> found = new ArrayList<>();
            for (Contract contract : state.contracts.values()) {
                for (Term term : contract.terms()) {
                    if (term.type() == TermType.NON_AGGRESSION) {
                        found.add(contract);
                        break;
                    }
                }
            }
            watchedList = List.copyOf(found);
            watchedAt = state.version;
        }
        return watchedList;
    }

    private List<Contract> watchedList = List.of();
    private long watchedAt = -1;

    /** The victim's online name, or the name of their first bound party on the contract. */
    private String victimName(UUID victim, Contract contract, List<UUID> victimParties) {
        ServerPlayer online = server.getPlayerList().getPlayer(victim);
        if (online != null) return online.getGameProfile().getName();
        // The caller only reaches here with at least one victim party, so index 0 is present.
        return contract.nameOf(victimParties.get(0));
    }

    /**
     * Whether a contract belongs in the public archive: never a draft, always an active contract,
     * and a closed one for {@link #ARCHIVE_MILLIS} after it closed.
     *
     * @param contract the contract
     * @param now the current time
     */
    static boolean isPublic(Contract contract, long now) {
        if (contract.state() == ContractState.DRAFT) {
            return false;
        }
        // A contract that is neither draft nor active stays public for 30 days from closing, or
        // from creation if it never recorded a close.
        return contract.state() == ContractState.ACTIVE
                || now - closedOf(contract) < ARCHIVE_MILLIS;
    }

    /** Shows the archive the current public contracts, once per state version. */
    public void auditArchive() {
        // Rows are serialised at most once per state version; repeated calls with no change do
        // nothing.
        if (auditedAt == state.version) return;
        auditedAt = state.version;
        long now = System.currentTimeMillis();
        Map<String, byte[]> rows = new LinkedHashMap<>();
        for (Contract contract : state.contracts.values()) {
            if (isPublic(contract, now)) rows.put(contract.id(), Sealed.bytes(contract, PolisCodecs::writeContract));
        }
        archive.observe(rows);
    }

    /** Whether the archive has drifted from the contracts that are public now. */
    public boolean archiveAged() {
        long now = System.currentTimeMillis();
        return archive.drifted(state.contracts.keySet(), id -> {
            Contract contract = state.contracts.get(id);
            return contract != null && isPublic(contract, now);
        });
    }

    /** The archive's current version. */
    public long archiveVersion() {
        return archive.version();
    }

    /** Forgets removals recorded up to {@code oldest}. */
    public void forgetArchiveGoneUpTo(long oldest) {
        archive.forgetGoneUpTo(oldest);
    }

    /** The contracts the archive holds right now. */
    public List<Contract> archived() {
        List<Contract> held = new ArrayList<>();
        // Asking for changes since -1 lists every id the archive holds.
        for (String id : archive.since(-1).changed()) {
            Contract contract = state.contracts.get(id);
            if (contract != null) held.add(contract);
        }
        return held;
    }

    /**
     * The archive's changes since {@code since}, split into pages of at most {@link #PAGE_BYTES}
     * (a single larger contract gets a page of its own). Removed ids ride the first page; the last
     * page is marked final.
     */
    public List<PolisPayloads.ContractBook> contractBook(long since) {
        ContractArchive.Delta delta = archive.since(since);
        List<PolisPayloads.ContractBook> pages = new ArrayList<>();
        List<Contract> page = new ArrayList<>();
        int bytes = 0;
        for (String id : delta.changed()) {
            Contract contract = state.contracts.get(id);
            if (contract == null) continue;
            int size = Sealed.bytes(contract, PolisCodecs::writeContract).length;
            // A page is closed only when it already holds something and this contract would push
            // it past the limit. Example: 200 KiB on the page plus a 100 KiB contract starts a new
            // page; a 300 KiB contract on an empty page still goes onto it alone.
            if (!page.isEmpty() && bytes + size > PAGE_BYTES) {
                // Only the first page can be marked whole, and the removed ids travel only on the
                // first page.
                pages.add(new PolisPayloads.ContractBook(delta.version(),
                        delta.whole() && pages.isEmpty(), List.copyOf(page),
                        pages.isEmpty() ? delta.gone() : List.of(), false));
                page.clear();
                bytes = 0;
            }
            page.add(contract);
            bytes += size;
        }
        // A final page is always added, even an empty one, so a delta with no changed contracts
        // still delivers its removed ids and its version.
        pages.add(new PolisPayloads.ContractBook(delta.version(),
                delta.whole() && pages.isEmpty(), List.copyOf(page),
                pages.isEmpty() ? delta.gone() : List.of(), true));
        return pages;
    }

    /** The player's own contracts that the archive does not hold. */
    public List<Contract> ownOutsideArchive(UUID player) {
        List<Contract> own = new ArrayList<>();
        List<Group> bodies = groups.groupsOf(player);
        for (Contract contract : state.contracts.values()) {
            // Contracts the archive already holds are skipped, so a client gets each contract one
            // way only.
            if (archive.holds(contract.id())) continue;
            if (!partiesOf(contract, player, bodies).isEmpty()) own.add(contract);
        }
        return own;
    }

    /** When the contract closed, or when it was created if it has not closed. */
    private static long closedOf(Contract contract) {
        // A contract that never closed is aged from its creation.
        return contract.closedAt() > 0 ? contract.closedAt() : contract.createdAt();
    }

    // ---------- helpers ----------

    private TrustProfile profile(UUID player, Contract contract) {
        return state.profile(player, contract.nameOf(player));
    }

    /**
     * Amending a signed draft withdraws every signature and returns held deposits, so nobody stays
     * bound to wording they did not sign. Each signer's signed count drops, and signers other than
     * the actor are told.
     */
    private void amend(Contract contract, ServerPlayer actor) {
        // An unsigned draft is changed without a log entry or any message.
        if (contract.signatures().isEmpty()) return;
        // Signers are collected from signedBy before it is cleared; a member who signed for
        // several parties appears once and loses one from the signed count.
        Set<UUID> signers = new HashSet<>(contract.signedBy().values());
        // Deposits held for every signed party go back before the signatures are cleared.
        for (UUID party : contract.signatures()) releaseSigned(contract, party);
        contract.signatures().clear();
        contract.signedBy().clear();
        contract.signedAt().clear();
        for (UUID signer : signers) {
            TrustProfile profile = state.profile(signer, null);
            profile.signed(Math.max(0, profile.signed() - 1));
        }
        contract.log("polis.log.amended", contract.nameOf(actor.getUUID()));
        for (UUID signer : signers) {
            if (!signer.equals(actor.getUUID())) {
                Herald.tell(signer, ChatFormatting.GOLD, Link.contract(contract.id()),
                        "polis.chat.amended", contract.id(), contract.title());
            }
        }
    }

    /**
     * Removes the term at {@code index} from a draft the actor can bind a party of. Like every edit
     * of a draft, it withdraws the signatures first ({@link #amend}).
     */
    public Result removeTerm(ServerPlayer actor, String contractId, int index) {
        Contract contract = requireDraft(actor, contractId);
        if (contract == null) return Result.fail("polis.err.no_draft");
        if (index < 0 || index >= contract.terms().size()) return Result.fail("polis.err.no_such_term");
        amend(contract, actor);
        // Later terms shift down one index, so a client's stored indices go stale after removal.
        contract.terms().remove(index); // later terms shift down
        contract.log("polis.log.term_removed", contract.nameOf(actor.getUUID()));
        return Result.ok("polis.msg.term_removed");
    }

    /** The draft, when the actor can bind one of its parties; otherwise null. */
    private Contract requireDraft(ServerPlayer actor, String contractId) {
        Contract contract = state.contracts.get(contractId);
        if (contract == null || contract.state() != ContractState.DRAFT
                || bindableBy(contract, actor.getUUID()).isEmpty()) {
            return null;
        }
        return contract;
    }

    /**
     * Resolves a typed party: a UUID that is a party of the contract, or else the one party whose
     * name matches case-insensitively. Null when nothing or more than one party matches.
     */
    private static UUID findParty(Contract contract, String name) {
        if (name == null || name.isBlank()) return null;
        try {
            UUID id = UUID.fromString(name.strip());
            // A valid UUID that is not a party returns null without falling back to a name match.
            return contract.isParty(id) ? id : null;
        } catch (IllegalArgumentException notAnId) {
            // not an id: match by name below
        }
        UUID sole = null;
        for (Map.Entry<UUID, String> entry : contract.parties().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name.strip())) {
                // Two parties sharing the name resolve to neither.
                if (sole != null) return null; // two parties share the name
                sole = entry.getKey();
            }
        }
        return sole;
    }

    /** Whether more than one party carries the typed name. */
    private static boolean ambiguous(Contract contract, String name) {
        int count = 0;
        for (String party : contract.parties().values()) {
            if (name != null && party.equalsIgnoreCase(name.strip())) count++;
        }
        return count > 1;
    }

    private record Sides(UUID from, UUID to, Result refusal) {}

    /** Resolves a term's two typed parties, refusing when either is ambiguous, missing, or both are the same. */
    private static Sides sides(Contract contract, String fromName, String toName) {
        // Ambiguity is tested first, because findParty also returns null for a shared name and
        // would otherwise report the party as missing.
        if (ambiguous(contract, fromName) || ambiguous(contract, toName)) {
            return new Sides(null, null, Result.fail("polis.err.party_ambiguous"));
        }
        UUID from = findParty(contract, fromName);
        UUID to = findParty(contract, toName);
        if (from == null || to == null) {
            return new Sides(null, null, Result.fail("polis.err.parties_required"));
        }
        if (from.equals(to)) {
            return new Sides(null, null, Result.fail("polis.err.two_sides"));
        }
        return new Sides(from, to, null);
    }

    /**
     * Refuses a term shorter than the configured minimum term length.
     *
     * @param minutes the term's length in minutes
     * @return the refusal, or null when the length is allowed
     */
    private static Result tooShort(int minutes) {
        int least = Presence.clocks().minTermMinutes();
        return minutes < least ? Result.fail("polis.err.term_too_short", least) : null;
    }

    /** Party ids of a contract, as a list. */
    private static List<UUID> partiesOf(Contract contract) {
        return new ArrayList<>(contract.parties().keySet());
    }

    /** Generates a random {@code C-XXXX} contract id. */
    private String generateId() {
        StringBuilder builder = new StringBuilder("C-");
        for (int i = 0; i < 4; i++) {
            // Drawn from SecureRandom, so ids are not predictable from earlier ones.
            builder.append(ID_ALPHABET[RANDOM.nextInt(ID_ALPHABET.length)]);
        }
        return builder.toString();
    }
}
