/*
 * Keeps player groups in the shared PolisState: founding them for coin, inviting and admitting
 * members, changing roles, handing ownership on by offer or by succession after a long absence,
 * dissolving them, and moving coin in and out of their treasury. Each command looks the group up
 * by id and checks the actor's standing. It returns Result.fail with a message key at the first
 * failed check; otherwise it changes state, speaks through Herald and returns Result.ok. The
 * ledger and toll services are set after construction, and disband skips voiding drafts and
 * forgiving tolls while either is unset. successionPass is meant to be called repeatedly with the
 * current time.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.money.Currency;

public final class GroupService {

    /**
     * Upper bound on a group name's length after cleaning; found rejects names from 0 up to this
     * many characters wrong, so the valid range is 1 to 24.
     */
    public static final int MAX_NAME = 24;
    /** Founding cost per step of the current currency standard's index. */
    public static final int FOUND_COST = 64;
    /**
     * Counts only groups a player owns, not those where they are an officer; found, transfer,
     * takeOver and succeed all check against it.
     */
    private static final int MAX_OWNED = 4;
    /**
     * Cap on pending invitations held by one group at once; invite refuses a new one when the map
     * already has this many.
     */
    private static final int MAX_INVITED = 64;

    private final MinecraftServer server;
    /**
     * Every group, profile, contract, passage, title, case and version counter read or changed
     * here lives in this shared state.
     */
    private final PolisState state;
    /**
     * Null until ledger() is called; voidDraftsNaming does nothing while it stays null.
     */
    private LedgerService ledger;
    /**
     * Null until tolls() is called; forgiveOwedToIt does nothing while it stays null.
     */
    private TollService tolls;
    /**
     * Time of the last succession pass that ran; starting at 0 lets the first call with a normal
     * clock value go through.
     */
    private long lastSuccessionPass;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the width of the warning window before succession
     * opens.
     */
    private static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    public void ledger(LedgerService contracts) {
        ledger = contracts;
    }

    public void tolls(TollService roads) {
        tolls = roads;
    }

    /** Founding a group costs coin, scaled by the index of the currency standard. */
    public static int foundCost(int currencyIndex) {
        // Example: a standard with index 3 costs 64 × 3 = 192 to found a group.
        return FOUND_COST * currencyIndex;
    }

    public GroupService(MinecraftServer server, PolisState state) {
        this.server = server;
        this.state = state;
    }

    public Result found(ServerPlayer founder, String rawName) {
        // Every later check and the stored name use the cleaned form, not what the player typed.
        String name = Naming.clean(rawName);
        // The failure carries the bounds 1 and MAX_NAME so the message can show the allowed range.
        if (name.isEmpty() || name.length() > MAX_NAME) {
            return Result.fail("polis.err.group_name", 1, MAX_NAME);
        }
        // Name clashes are judged with Naming.same, the same comparison byName and personNamed
        // use.
        if (byName(name) != null) {
            return Result.fail("polis.err.group_exists", name);
        }
        // A group may not share its name with a known player.
        if (personNamed(name)) {
            return Result.fail("polis.err.group_name_taken", name);
        }
        // Checked before any coin is taken, so a player already at the limit loses nothing.
        if (owned(founder.getUUID()) >= MAX_OWNED) {
            return Result.fail("polis.err.group_limit", MAX_OWNED);
        }
        // The price follows whatever currency standard the state holds at the moment of founding.
        int cost = foundCost(Currency.index(state.standard()));
        // Coin is burned before the group is created; if the founder cannot pay, no group is
        // stored and the failure shows their balance against the cost.
        if (!Purse.burn(state, founder.getUUID(), cost, "polis.move.found", name)) {
            return Result.fail("polis.err.found_short",
                    Currency.format(Purse.balance(state, founder.getUUID())), Currency.format(cost));
        }
        // A fresh random id keys the group; the creation time stored here later sets the earliest
        // start of the succession clock.
        var identity = new net.lordedex.group.Group(UUID.randomUUID(), name, founder.getUUID(),
                founder.getGameProfile().getName(), System.currentTimeMillis());
        state.groups.put(identity.id(), identity);
        Herald.cry(java.util.List.of(), net.minecraft.ChatFormatting.GOLD, "",
                "polis.chat.group_founded", founder.getGameProfile().getName(), name);
        net.lordedex.server.Milestones.award(founder, net.lordedex.server.Milestone.GROUP_FOUNDED);
        return Result.ok("polis.msg.group_founded", name, Currency.format(cost));
    }

    /**
     * Scans every known profile; profiles with no recorded name are skipped rather than compared.
     */
    private boolean personNamed(String name) {
        for (var profile : state.profiles.values()) {
            if (profile.name() != null && Naming.same(profile.name(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan over all groups, matching only the owner field.
     */
    private int owned(UUID player) {
        int count = 0;
        for (var group : state.groups.values()) {
            if (player.equals(group.owner())) {
                count++;
            }
        }
        return count;
    }

    /** An owner or an officer can invite. */
    public Result invite(ServerPlayer actor, UUID groupId, String targetName) {
        // canBind gates invitations; a missing group and an actor without that standing give the
        // same failure.
        var group = state.groups.get(groupId);
        if (group == null || !group.canBind(actor.getUUID())) {
            return Result.fail("polis.err.group_not_officer");
        }
        // The target is looked up by exact online player name, so offline players cannot be
        // invited.
        ServerPlayer target = server.getPlayerList().getPlayerByName(targetName);
        if (target == null) {
            return Result.fail("polis.err.not_online", targetName);
        }
        if (group.isMember(target.getUUID())) {
            return Result.fail("polis.err.group_already_member", targetName);
        }
        if (group.isInvited(target.getUUID())) {
            return Result.fail("polis.err.group_already_invited", targetName);
        }
        // Compared against the group's current pending invitations, before the new one is added.
        if (group.invited().size() >= MAX_INVITED) {
            return Result.fail("polis.err.group_invites_full", MAX_INVITED);
        }
        // The name is stored with the invitation so remove can later withdraw it by name through
        // findInvited.
        group.invite(target.getUUID(), target.getGameProfile().getName());
        // The invitation is recorded either way; only the chat notice is held back when Herald
        // reports the same actor-and-target pair was announced recently.
        if (!Herald.saidRecently(actor.getUUID(), "group_invite:" + target.getUUID())) {
            Herald.chat(target.getUUID(), net.minecraft.ChatFormatting.GOLD,
                    "polis.chat.group_invited", group.name());
        }
        return Result.ok("polis.msg.group_invited", targetName);
    }

    public Result accept(ServerPlayer actor, UUID groupId) {
        var group = state.groups.get(groupId);
        // Only a player holding a pending invitation to this group may join.
        if (group == null || !group.isInvited(actor.getUUID())) {
            return Result.fail("polis.err.group_not_invited");
        }
        group.add(actor.getUUID(), actor.getGameProfile().getName(), GroupRole.MEMBER);
        // Joining counts as a membership change, so the shared membership version moves on.
        state.membershipVersion++;
        Herald.tell(actor.getUUID(), net.minecraft.ChatFormatting.GOLD, net.lordedex.post.Link.group(group.id()),
                "polis.chat.group_joined", group.name());
        Herald.tellOfficers(group.id(), net.minecraft.ChatFormatting.GRAY, net.lordedex.post.Link.group(group.id()),
                "polis.chat.group_accepted", actor.getGameProfile().getName(), group.name());
        net.lordedex.server.Milestones.award(actor, net.lordedex.server.Milestone.GROUP_JOINED);
        return Result.ok("polis.msg.group_joined", group.name());
    }

    public Result decline(ServerPlayer actor, UUID groupId) {
        var group = state.groups.get(groupId);
        if (group == null || !group.isInvited(actor.getUUID())) {
            return Result.fail("polis.err.group_not_invited");
        }
        // Declining only drops the invitation; the member list is untouched.
        group.uninvite(actor.getUUID());
        return Result.ok("polis.msg.group_declined", group.name());
    }

    /** Groups the player has been invited into, as "id;name" rows. */
    public List<String> invitationsFor(UUID player) {
        // One row per group holding an invitation for the player, e.g. "<group id>;Traders", with
        // the id and name split by a semicolon.
        List<String> rows = new ArrayList<>();
        for (var group : state.groups.values()) {
            if (group.isInvited(player)) {
                rows.add(group.id() + ";" + group.name());
            }
        }
        return rows;
    }

    /** Only the owner moves anyone up or down. */
    public Result promote(ServerPlayer actor, UUID groupId, String targetName) {
        var group = state.groups.get(groupId);
        // Only the owner passes; officers cannot change roles.
        if (group == null || !actor.getUUID().equals(group.owner())) {
            return Result.fail("polis.err.group_not_owner");
        }
        UUID target = findMember(group, targetName);
        if (target == null) {
            return Result.fail("polis.err.group_not_member", targetName);
        }
        // Roles flip: MEMBER becomes OFFICER and OFFICER becomes MEMBER, while the owner's role
        // cannot be touched here.
        GroupRole current = group.roleOf(target);
        if (current == GroupRole.OWNER) {
            return Result.fail("polis.err.group_owner_fixed");
        }
        // An officer comes down to a plain member; anyone lower goes up.
        GroupRole next = current == GroupRole.OFFICER ? GroupRole.MEMBER : GroupRole.OFFICER;
        // The role map is written directly, and the message keys follow the direction of the
        // change.
        group.roles().put(target, next);
        Herald.tell(target, net.minecraft.ChatFormatting.GOLD, net.lordedex.post.Link.group(group.id()),
                next == GroupRole.OFFICER ? "polis.chat.group_promoted" : "polis.chat.group_demoted",
                group.name());
        return Result.ok(next == GroupRole.OFFICER ? "polis.msg.group_promoted" : "polis.msg.group_demoted", targetName);
    }

    public Result remove(ServerPlayer actor, UUID groupId, String targetName) {
        var group = state.groups.get(groupId);
        // Officers and the owner may remove people, subject to the officer rule further down.
        if (group == null || !group.canBind(actor.getUUID())) {
            return Result.fail("polis.err.group_not_officer");
        }
        // If no current member has that name, the call falls back to withdrawing a pending
        // invitation under it.
        UUID target = findMember(group, targetName);
        if (target == null) {
            // A pending invitation under that name is withdrawn instead.
            UUID asked = findInvited(group, targetName);
            if (asked == null) {
                return Result.fail("polis.err.group_not_member", targetName);
            }
            group.uninvite(asked);
            return Result.ok("polis.msg.group_invite_withdrawn", targetName);
        }
        // The owner cannot be removed; ownership must be handed on or the group disbanded.
        if (target.equals(group.owner())) {
            return Result.fail("polis.err.group_owner_fixed");
        }
        // An officer can let anyone go, but an officer cannot dismiss a fellow officer.
        if (group.roleOf(target) == GroupRole.OFFICER && !actor.getUUID().equals(group.owner())) {
            return Result.fail("polis.err.group_not_owner");
        }
        // Removal happens before the notice, and the membership version moves on just as it does
        // for leave.
        group.remove(target);
        state.membershipVersion++;
        // The removed player is told unless the same actor-and-target notice was sent recently.
        if (!Herald.saidRecently(actor.getUUID(), "group_remove:" + target)) {
            Herald.tell(target, net.minecraft.ChatFormatting.RED, "", "polis.chat.group_removed", group.name());
        }
        return Result.ok("polis.msg.group_member_removed", targetName);
    }

    public Result leave(ServerPlayer actor, UUID groupId) {
        var group = state.groups.get(groupId);
        // The failure message names the actor, since they are the one not in the group.
        if (group == null || !group.isMember(actor.getUUID())) {
            return Result.fail("polis.err.group_not_member", actor.getGameProfile().getName());
        }
        // An owner cannot simply leave; they must first hand ownership on or disband.
        if (actor.getUUID().equals(group.owner())) {
            return Result.fail("polis.err.group_owner_leave");
        }
        group.remove(actor.getUUID());
        state.membershipVersion++;
        Herald.tellOfficers(group.id(), net.minecraft.ChatFormatting.GRAY, net.lordedex.post.Link.group(group.id()),
                "polis.chat.group_departed", actor.getGameProfile().getName(), group.name());
        return Result.ok("polis.msg.group_left", group.name());
    }

    /**
     * Dissolution ends continuity, so nothing may still depend on it.
     *
     * Active contracts, unpaid tolls, land, open accusations, coin and goods
     * all block its removal.
     */
    public Result disband(ServerPlayer actor, UUID groupId) {
        // Only the owner may disband; every blocking check below runs before anything is changed,
        // so a refusal leaves the group whole.
        var group = state.groups.get(groupId);
        if (group == null || !actor.getUUID().equals(group.owner())) {
            return Result.fail("polis.err.group_not_owner");
        }
        // Only ACTIVE contracts block; DRAFT contracts are voided further down instead.
        if (hasLiveObligations(groupId)) {
            return Result.fail("polis.err.group_bound");
        }
        if (owesForRoads(groupId)) {
            return Result.fail("polis.err.group_owes");
        }
        if (holdsGround(groupId)) {
            return Result.fail("polis.err.group_holds_land");
        }
        if (accusingSomeone(groupId)) {
            return Result.fail("polis.err.group_accusing");
        }
        // Any positive coin balance blocks dissolution; the message shows the amount that must
        // first be drawn out.
        if (Purse.balance(state, groupId) > 0) {
            return Result.fail("polis.err.group_holds_coin", Currency.format(Purse.balance(state, groupId)));
        }
        if (Porter.held(state, groupId) > 0) {
            return Result.fail("polis.err.group_holds_goods", Porter.held(state, groupId));
        }
        // A draft is not an obligation, so drafts naming the group are voided rather than blocking.
        voidDraftsNaming(actor, groupId);
        // Tolls owed to the group are forgiven after drafts are voided and before the group leaves
        // the map.
        forgiveOwedToIt(group);
        // From here on lookups by id fail, but the local group object keeps its roles for the
        // closing announcement.
        state.groups.remove(groupId);
        // The charter version moves on only when a charter for this group actually existed and was
        // removed.
        if (state.charters.remove(groupId) != null) {
            state.charterVersion++;
        }
        // Settled offences stand; unsettled ones go with the group.
        state.offences.values().removeIf(offence ->
                groupId.equals(offence.holder()) && !offence.settled());
        // Recipients are copied from the group's role map, so former members, officers and owner
        // all hear of it.
        Herald.cry(new ArrayList<>(group.roles().keySet()), net.minecraft.ChatFormatting.GRAY,
                "", "polis.chat.group_disbanded", group.name());
        return Result.ok("polis.msg.group_disbanded", group.name());
    }

    /** Whether the group still owes unsettled tolls. */
    private boolean owesForRoads(UUID groupId) {
        // A passage blocks only when it is unsettled, names the group as payer and still has more
        // than zero owed.
        for (var passage : state.passages.values()) {
            if (!passage.settled() && groupId.equals(passage.payer()) && passage.owed() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Forgives tolls owed to the group and tells each payer once. */
    private void forgiveOwedToIt(Group group) {
        // With no toll service set, nothing is forgiven and nobody is told.
        if (tolls == null) {
            return;
        }
        // The set keeps each payer once in first-seen order, so a payer with several forgiven
        // passages gets a single message.
        java.util.Set<UUID> told = new java.util.LinkedHashSet<>();
        for (var written : tolls.forgiveOwedTo(group.id())) {
            told.add(written.payer());
        }
        for (UUID payer : told) {
            Herald.chat(payer, net.minecraft.ChatFormatting.GRAY,
                    "polis.chat.toll_forgiven", group.name());
        }
    }

    /** Voids every draft contract naming the group, on the actor's behalf. */
    private void voidDraftsNaming(ServerPlayer actor, UUID groupId) {
        // With no ledger set, drafts naming the group are left as they are.
        if (ledger == null) {
            return;
        }
        // The loop runs over a copy so voidOnBehalf can change state.contracts without upsetting
        // the iteration.
        for (var contract : new ArrayList<>(state.contracts.values())) {
            if (contract.state() == net.lordedex.ledger.ContractState.DRAFT && contract.isParty(groupId)) {
                ledger.voidOnBehalf(contract, actor);
            }
        }
    }

    /** The owner names an heir; the group changes hands only when the heir accepts. */
    public Result transfer(ServerPlayer actor, UUID groupId, String targetName) {
        var group = state.groups.get(groupId);
        // Only the owner may name an heir.
        if (group == null || !actor.getUUID().equals(group.owner())) {
            return Result.fail("polis.err.group_not_owner");
        }
        UUID target = findMember(group, targetName);
        if (target == null) {
            return Result.fail("polis.err.group_not_member", targetName);
        }
        // Naming oneself is refused even though the owner is also a member.
        if (target.equals(group.owner())) {
            return Result.fail("polis.err.group_owner_fixed");
        }
        // The heir's ownership limit is checked when they are named and checked again in takeOver.
        if (owned(target) >= MAX_OWNED) {
            return Result.fail("polis.err.group_limit_them", targetName, MAX_OWNED);
        }
        // Only the pending heir is recorded; owner and roles stay as they are until takeOver.
        group.heir(target);
        state.membershipVersion++;
        Herald.chat(target, net.minecraft.ChatFormatting.GOLD,
                "polis.chat.group_offered", group.name(), group.ownerName());
        // The reply uses the member's stored name when there is one, otherwise the name as typed.
        return Result.ok("polis.msg.group_offered", group.name(),
                group.memberNames().getOrDefault(target, targetName));
    }

    public Result withdrawOffer(ServerPlayer actor, UUID groupId) {
        var group = state.groups.get(groupId);
        if (group == null || !actor.getUUID().equals(group.owner())) {
            return Result.fail("polis.err.group_not_owner");
        }
        // Nothing to withdraw when no heir is pending.
        if (group.heir() == null) {
            return Result.fail("polis.err.group_no_offer");
        }
        group.heir(null);
        state.membershipVersion++;
        return Result.ok("polis.msg.group_offer_withdrawn", group.name());
    }

    public Result takeOver(ServerPlayer actor, UUID groupId) {
        var group = state.groups.get(groupId);
        // The heir must still be a member, so someone removed after the offer cannot take the
        // group.
        if (group == null || !actor.getUUID().equals(group.heir()) || !group.isMember(actor.getUUID())) {
            return Result.fail("polis.err.group_no_offer");
        }
        // Checked again at acceptance because the heir may have gained groups since the offer.
        if (owned(actor.getUUID()) >= MAX_OWNED) {
            return Result.fail("polis.err.group_limit", MAX_OWNED);
        }
        handOver(group, actor.getUUID(), "polis.chat.group_transferred");
        return Result.ok("polis.msg.group_transferred", group.name(), group.ownerName());
    }

    /**
     * The named successor takes an absent owner's group, but only once
     * {@link #successionOpensAt} has passed.
     */
    public Result succeed(ServerPlayer actor, UUID groupId) {
        var group = state.groups.get(groupId);
        // Succession is open only to the named successor, which is a separate field from the heir
        // of a transfer offer.
        if (group == null || !actor.getUUID().equals(group.successor())) {
            return Result.fail("polis.err.group_not_successor");
        }
        // Example: with opens at 1,000,000 and now at 999,999 the request fails; at 1,000,000 or
        // later it goes on.
        long now = System.currentTimeMillis();
        long opens = successionOpensAt(group, now);
        // 0 means the owner is online or no successor is named.
        if (opens <= 0 || now < opens) {
            return Result.fail("polis.err.group_owner_here");
        }
        // The successor's ownership limit applies just as it does for a founder.
        if (owned(actor.getUUID()) >= MAX_OWNED) {
            return Result.fail("polis.err.group_limit", MAX_OWNED);
        }
        handOver(group, actor.getUUID(), "polis.chat.group_succeeded");
        return Result.ok("polis.msg.group_transferred", group.name(), group.ownerName());
    }

    /** The one place ownership actually moves, so offer and succeed cannot diverge. */
    private void handOver(Group group, UUID next, String said) {
        // The outgoing owner stays in the group as an officer rather than being dropped.
        UUID previous = group.owner();
        if (previous != null) {
            group.roles().put(previous, GroupRole.OFFICER);
        }
        group.roles().put(next, GroupRole.OWNER);
        group.owner(next);
        // The new owner's name comes from memberNames; if absent, the previous owner name is kept.
        group.ownerName(group.memberNames().getOrDefault(next, group.ownerName()));
        // Clearing the heir cancels any pending transfer offer, whichever path caused the
        // handover.
        group.heir(null);
        // A new owner gets a new slate — an old warning is not about them.
        group.successionWarned(0);
        // Ownership changes count as membership changes for the shared version counter.
        state.membershipVersion++;
        // Recipients are read from the roles map after the update, so they include both the new
        // and the old owner.
        Herald.cry(new ArrayList<>(group.roles().keySet()),
                net.minecraft.ChatFormatting.GOLD, net.lordedex.post.Link.group(group.id()),
                said, group.name(), group.ownerName());
    }

    /**
     * When the successor may take over, or 0 while the owner is online or no
     * successor is named. Measured from the later of the owner's last sighting
     * and the group's founding.
     */
    public long successionOpensAt(Group group, long now) {
        // A group lacking either an owner or a successor never opens to succession.
        if (group.owner() == null || group.successor() == null) {
            return 0;
        }
        // An online owner holds the clock at 0, so a successor cannot act while they are present.
        if (Presence.online(group.owner())) {
            return 0;
        }
        // Example: owner last seen at 1,000 and group founded at 5,000 gives 5,000 plus the
        // configured succession span, so a young group cannot be taken at once.
        long seen = Math.max(Presence.lastSeen(group.owner()), group.createdAt());
        return seen + Presence.clocks().successionMillis();
    }

    /**
     * Warn absent owners in the last week before their successor may take over.
     * Runs at most once a minute; returns whether any group was changed.
     */
    public boolean successionPass(long now) {
        // Example: last pass at 100,000 and now at 150,000 is only 50,000 ms apart, so the call
        // returns false at once.
        if (now - lastSuccessionPass < 60_000L) {
            return false;
        }
        // Stamped before the loop, so a pass that changes nothing still counts toward the
        // one-minute spacing.
        lastSuccessionPass = now;
        boolean changed = false;
        for (Group group : state.groups.values()) {
            long opens = successionOpensAt(group, now);
            // Only groups inside the last week before opening get through, i.e. opens −
            // WEEK_MILLIS ≤ now.
            if (opens <= 0 || now < opens - WEEK_MILLIS) {
                continue;
            }
            // Once succession is open, warnings stop; the successor may act through succeed.
            if (now >= opens) {
                continue;
            }
            // Once per absence: a returned owner resets the clock, and the next
            // absence that warrants a warning is not the same absence.
            if (group.successionWarned() >= Presence.lastSeen(group.owner())) {
                // A warning stamped later than the owner's last sighting means this absence has
                // already been warned.
                continue;
            }
            // Days left are rounded down with a floor of 1: 3.5 days left shows 3, and 10 hours
            // left shows 1 rather than 0.
            Herald.remind(group.owner(), net.minecraft.ChatFormatting.GOLD,
                    net.lordedex.post.Link.group(group.id()), "polis.chat.group_succession_soon",
                    group.name(), String.valueOf(Math.max(1L, (opens - now) / (24L * 60 * 60 * 1000))));
            // The warning time is stored so later passes during the same absence skip this group.
            group.successionWarned(now);
            changed = true;
        }
        return changed;
    }

    /** Whether the group owns any land title. */
    private boolean holdsGround(UUID groupId) {
        for (var title : state.titles.values()) {
            if (groupId.equals(title.owner())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the group is the complainant in an open case. */
    private boolean accusingSomeone(UUID groupId) {
        for (var complaint : state.cases.values()) {
            if (complaint.open() && groupId.equals(complaint.complainant())) {
                return true;
            }
        }
        return false;
    }

    /** Any live contract naming the group is an undertaking that would be left dangling. */
    private boolean hasLiveObligations(UUID groupId) {
        for (var contract : state.contracts.values()) {
            if (contract.state() == net.lordedex.ledger.ContractState.ACTIVE && contract.isParty(groupId)) {
                return true;
            }
        }
        return false;
    }

    /** Any member may put money in. */
    public Result deposit(ServerPlayer actor, UUID groupId, int coins) {
        var group = state.groups.get(groupId);
        // Any member may deposit, but people outside the group may not.
        if (group == null || !group.isMember(actor.getUUID())) {
            return Result.fail("polis.err.group_not_member", actor.getGameProfile().getName());
        }
        // Zero and negative amounts are refused before any coin moves.
        if (coins <= 0) {
            return Result.fail("polis.err.positive_values");
        }
        // Check the receiver before spending, so a capped account fails
        // before the sender parts with coin.
        if (!Purse.canReceive(state, groupId, coins)) {
            return Result.fail("polis.err.account_full", group.name());
        }
        // Coin leaves the actor only after the receiving check passed; the group is credited just
        // after.
        if (!Purse.spend(state, actor, coins, "polis.move.sent", group.name())) {
            return Result.fail("polis.err.not_enough_money", net.lordedex.money.Currency.format(coins));
        }
        Purse.credit(state, groupId, coins, "polis.move.received", actor.getGameProfile().getName());
        net.lordedex.server.Milestones.award(actor, net.lordedex.server.Milestone.TREASURY_FUNDED);
        return Result.ok("polis.msg.deposited", net.lordedex.money.Currency.format(coins), group.name());
    }

    /** Only an owner or an officer may take money out of the treasury. */
    public Result withdraw(ServerPlayer actor, UUID groupId, int coins) {
        var group = state.groups.get(groupId);
        // Withdrawal needs canBind standing, unlike deposit.
        if (group == null || !group.canBind(actor.getUUID())) {
            return Result.fail("polis.err.group_not_officer");
        }
        if (coins <= 0) {
            return Result.fail("polis.err.positive_values");
        }
        // The treasury before the draw is kept so the notice can judge what share was taken.
        int before = group.treasury();
        // On failure the message shows the treasury as it stands after the refused transfer.
        if (!Purse.transfer(state, groupId, actor.getUUID(), coins, group.name(),
                actor.getGameProfile().getName())) {
            return Result.fail("polis.err.treasury_short", group.name(),
                    net.lordedex.money.Currency.format(group.treasury()));
        }
        // The notice is decided only after coin has moved.
        noticeWithdrawal(actor, group, coins, before);
        return Result.ok("polis.msg.withdrawn", net.lordedex.money.Currency.format(coins), group.name());
    }

    /**
     * Trivial withdrawals go unannounced; others are told to the officers, and a
     * large one, or one taking at least half of what was there, to the whole group.
     */
    private static final int TRIVIAL_COIN = 16;
    /**
     * Base threshold for announcing a withdrawal to the whole group, scaled by the currency index
     * like the others.
     */
    private static final int LARGE_COIN = 1024;

    /**
     * Thresholds scale by the standard's index. With index 2: under 32 stays silent; 2,048 or more
     * is large; so is a draw of at least 512 taking half of what was there. && binds tighter than
     * ||, so the half rule needs both parts. Example with 1,000 before: drawing 600 (1,200 ≥ 1,000
     * and 600 ≥ 512) goes to the whole group, while drawing 400 (800 < 1,000) goes only to
     * officers.
     */
    private void noticeWithdrawal(ServerPlayer actor, Group group, int coins, int before) {
        int perCoin = net.lordedex.money.Currency.index(state.standard());
        if (coins < TRIVIAL_COIN * perCoin) {
            return;
        }
        String who = actor.getGameProfile().getName();
        boolean large = coins >= LARGE_COIN * perCoin || coins * 2 >= before
                && coins >= 256 * perCoin;
        if (large) {
            Herald.cry(java.util.List.of(group.id()), net.minecraft.ChatFormatting.GOLD,
                    net.lordedex.post.Link.group(group.id()), "polis.chat.treasury_withdrawn",
                    who, net.lordedex.money.Currency.format(coins), group.name());
        } else {
            Herald.tellOfficers(group.id(), net.minecraft.ChatFormatting.GOLD,
                    net.lordedex.post.Link.group(group.id()), "polis.chat.treasury_withdrawn",
                    who, net.lordedex.money.Currency.format(coins), group.name());
        }
    }

    /**
     * Announces goods drawn from a store on behalf of {@code party} when that is
     * a group. The goods have already moved, so this only speaks: small draws
     * stay quiet, middling ones go to the officers, large ones to the whole group.
     */
    private static final int TRIVIAL_GOODS = 64;
    /**
     * Goods thresholds are fixed counts, unlike the coin thresholds, which scale with the currency
     * index.
     */
    private static final int LARGE_GOODS = 1024;

    /**
     * A null party or an id that is not a group yields silence. Example: 63 items is quiet, 64 to
     * 1,023 reach the officers, and 1,024 or more reach the whole group.
     */
    public void drewFromStore(ServerPlayer actor, UUID party, int items) {
        var group = party == null ? null : state.groups.get(party);
        if (group == null || items < TRIVIAL_GOODS) {
            return;
        }
        String who = actor.getGameProfile().getName();
        if (items >= LARGE_GOODS) {
            Herald.cry(java.util.List.of(group.id()), net.minecraft.ChatFormatting.GOLD,
                    net.lordedex.post.Link.group(group.id()), "polis.chat.store_drawn",
                    who, String.valueOf(items), group.name());
        } else {
            Herald.tellOfficers(group.id(), net.minecraft.ChatFormatting.GOLD,
                    net.lordedex.post.Link.group(group.id()), "polis.chat.store_drawn",
                    who, String.valueOf(items), group.name());
        }
    }

    /**
     * Returns the first group matching by Naming.same in map iteration order, or null when none
     * matches.
     */
    public Group byName(String name) {
        for (var group : state.groups.values()) {
            if (Naming.same(group.name(), name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Includes every group where the player is a member, whatever their role.
     */
    public List<Group> groupsOf(UUID player) {
        List<Group> result = new ArrayList<>();
        for (var group : state.groups.values()) {
            if (group.isMember(player)) {
                result.add(group);
            }
        }
        return result;
    }

    /** Groups this player may bind. */
    public List<Group> boundableBy(UUID player) {
        // Lists groups where canBind holds for the player, the same test that gates invite, remove
        // and withdraw.
        List<Group> result = new ArrayList<>();
        for (var group : state.groups.values()) {
            if (group.canBind(player)) {
                result.add(group);
            }
        }
        return result;
    }

    /** Every group, whether or not the viewer is in one. */
    public List<Group> all() {
        // A new list, so callers may change it without touching the state map.
        return new ArrayList<>(state.groups.values());
    }

    /**
     * Matches the name stored with each invitation ignoring case; the first match wins and null
     * means no such invitation.
     */
    private UUID findInvited(Group group, String name) {
        for (var entry : group.invited().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Names are matched ignoring case, and the isMember check skips memberNames entries whose
     * player is not currently a member.
     */
    private UUID findMember(Group group, String name) {
        for (var entry : group.memberNames().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name) && group.isMember(entry.getKey())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
