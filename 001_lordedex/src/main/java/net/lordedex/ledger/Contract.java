package net.lordedex.ledger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One binding agreement: the terms, who they bind, who signed, and
 * the trail of what happened to it.
 */
public final class Contract {

    /**
     * print() builds from id, so id must not be null.
     */
    private String id = "";
    private String title = "";
    private UUID author;
    private final Map<UUID, String> parties = new LinkedHashMap<>();
    private final Set<UUID> groupParties = new LinkedHashSet<>();
    private final Set<UUID> signatures = new LinkedHashSet<>();
    private final Map<UUID, UUID> signedBy = new LinkedHashMap<>();
    private final Set<UUID> settleVotes = new LinkedHashSet<>();
    private final List<Term> terms = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private ContractState state = ContractState.DRAFT;
    private long createdAt;
    private long activatedAt;
    private long closedAt;
    private UUID culprit;
    private long settleAskedAt;
    /** When each named party last read the text. */
    private final Map<UUID, Long> heardAt = new LinkedHashMap<>();
    /** When each signature went down. */
    private final Map<UUID, Long> signedAt = new LinkedHashMap<>();
    /** The named parties who voted to void the contract. */
    private final Set<UUID> voidVotes = new LinkedHashSet<>();
    /**
     * The members a group's signature was bound by when it was taken,
     * for each group party.
     */
    private final Map<UUID, Set<UUID>> boundMembers = new LinkedHashMap<>();
    /** When the contract last logged an event. */
    private long touchedAt;

    /** An empty contract, for loading. */
    public Contract() {
    }

    /** A draft, opened by its one author. */
    public Contract(String id, String title, UUID author, String authorName, long createdAt) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.createdAt = createdAt;
        // The author is the first named party, and must sign too before fullySigned holds.
        parties.put(author, authorName);
    }

    /** Short id the parties sign by. */
    public String id() {
        return id;
    }

    /** Sets the id. */
    public void id(String id) {
        this.id = id;
    }

    /** The author's headline. */
    public String title() {
        return title;
    }

    /** Sets the title. */
    public void title(String title) {
        this.title = title;
    }

    /** The author. */
    public UUID author() {
        return author;
    }

    /** Sets the author. */
    public void author(UUID author) {
        this.author = author;
    }

    /** Parties to their names. */
    public Map<UUID, String> parties() {
        // This returns the live map rather than a copy, and the same goes for the other
        // collections below. Changes made through it change the contract.
        return parties;
    }

    /** The parties that bind as a group. */
    public Set<UUID> groupParties() {
        return groupParties;
    }

    /** Whether this party binds as a group. */
    public boolean isGroupParty(UUID party) {
        return groupParties.contains(party);
    }

    /** The parties who have signed. */
    public Set<UUID> signatures() {
        return signatures;
    }

    /** Signer to the party they signed for. */
    public Map<UUID, UUID> signedBy() {
        return signedBy;
    }

    /** Votes to settle now. */
    public Set<UUID> settleVotes() {
        return settleVotes;
    }

    /** The terms. */
    public List<Term> terms() {
        return terms;
    }

    /**
     * The event trail, timestamped. Past {@value #MAX_EVENTS} lines the
     * oldest after the first are dropped.
     */
    public List<String> events() {
        return events;
    }

    /** Its life so far. */
    public ContractState state() {
        return state;
    }

    /** Sets the state. */
    public void state(ContractState state) {
        this.state = state;
    }

    /** Created, in epoch millis. */
    public long createdAt() {
        return createdAt;
    }

    /** Sets the creation time. */
    public void createdAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /** Bound, in epoch millis. 0 before. */
    public long activatedAt() {
        return activatedAt;
    }

    /** Sets the activation time. */
    public void activatedAt(long activatedAt) {
        this.activatedAt = activatedAt;
    }

    /** Closed, in epoch millis. 0 while open. */
    public long closedAt() {
        return closedAt;
    }

    /** Sets the close time. */
    public void closedAt(long closedAt) {
        this.closedAt = closedAt;
    }

    /** The inhabitant a final breach names, or null. */
    public UUID culprit() {
        return culprit;
    }

    /** Names the party a final breach lands on. */
    public void culprit(UUID culprit) {
        this.culprit = culprit;
    }

    /** When a settlement was asked, or 0. */
    public long settleAskedAt() {
        return settleAskedAt;
    }

    /** Sets or clears when a settlement was asked. */
    public void settleAskedAt(long settleAskedAt) {
        this.settleAskedAt = settleAskedAt;
    }

    /** When each named party last read what bound them. */
    public Map<UUID, Long> heardAt() {
        return heardAt;
    }

    /** When each signature went down. */
    public Map<UUID, Long> signedAt() {
        return signedAt;
    }

    /** Named parties voting to void the contract. */
    public Set<UUID> voidVotes() {
        return voidVotes;
    }

    /** The group signatures' bound members, as snapshotted when signed. */
    public Map<UUID, Set<UUID>> boundMembers() {
        return boundMembers;
    }

    /** When the contract last logged an event, or its creation time before that. */
    public long touchedAt() {
        // touchedAt is 0 until the first log call.
        return touchedAt > 0 ? touchedAt : createdAt;
    }

    /**
     * A fingerprint of the agreed text: id, title, parties and every
     * term field, in order. Never zero.
     */
    public int print() {
        // Only party ids go in, not their names, signatures, state or events. Renaming a party
        // keeps the print, while any term change moves it. Different texts can still share a hash.
        StringBuilder s = new StringBuilder(id).append('|').append(title);
        for (UUID party : parties.keySet()) {
            s.append('|').append(party);
        }
        for (Term t : terms) {
            s.append('#').append(t.type()).append(',').append(t.debtor()).append(',')
                    .append(t.creditor()).append(',').append(t.itemId()).append(',')
                    .append(t.amount()).append(',').append(t.deadlineMinutes()).append(',')
                    .append(t.deposit()).append(',').append(t.threshold()).append(',')
                    .append(t.text());
        }
        int hash = s.toString().hashCode();
        // 0 is folded into 1, so a stored 0 never equals a real print.
        return hash == 0 ? 1 : hash;
    }

    /** Whether this player is a named party. */
    public boolean isParty(UUID player) {
        return parties.containsKey(player);
    }

    /** The recorded name, or {@code unknown}. */
    public String nameOf(UUID player) {
        return parties.getOrDefault(player, "unknown");
    }

    /** Whether every named party has signed. */
    public boolean fullySigned() {
        // Signatures from non-parties are ignored. A contract with no parties counts as fully
        // signed.
        return signatures.containsAll(parties.keySet());
    }

    /** Appends a timestamped event. */
    public void log(String key, Object... args) {
        StringBuilder line = new StringBuilder();
        // This reads the wall clock rather than a passed-in time. touchedAt reads it again below.
        line.append(System.currentTimeMillis()).append('|').append(key);
        for (Object arg : args) {
            line.append('|').append(arg);
        }
        events.add(line.toString());
        touchedAt = System.currentTimeMillis();
        while (events.size() > MAX_EVENTS) {
            events.remove(1); // keep the first line, drop the oldest after it
        }
    }

    private static final int MAX_EVENTS = 32;
}
