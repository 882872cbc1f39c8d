package net.lordedex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.money.Currency;
import net.lordedex.money.Mandate;

/**
 * The bank: deposits, withdrawals, minting and transfers, plus the standing orders
 * ({@link Mandate}) that let an account pay what comes due without its holder.
 */
public final class BankService {

    private final MinecraftServer server;
    private final PolisState state;
    private final LedgerService ledger;
    private final TollService tolls;
    private final LandService land;

    public BankService(MinecraftServer server, PolisState state, LedgerService ledger, TollService tolls, LandService land) {
        this.server = server;
        this.state = state;
        this.ledger = ledger;
        this.tolls = tolls;
        this.land = land;
    }

    /**
     * Saves standing orders from a spec of {@code key=value} pairs separated by {@code ;}.
     * A {@code for=groupId} pair sets them on that group's account instead, if the player
     * may bind the group; only mandates meant for bodies are then taken.
     */
    public Result mandates(ServerPlayer player, String spec) {
        UUID holder = player.getUUID();
        Group body = null;
        // A first pass finds any for= pair before orders are applied, so its place in the spec
        // does not matter. When several for= pairs are given, the last valid one wins.
        for (String pair : spec.split(";")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && "for".equals(parts[0].trim())) {
                body = bodyIn(parts[1]);
                // A bad or unbindable group id fails the whole call before any order is touched.
                if (body == null || !body.canBind(player.getUUID())) return Result.fail("polis.err.not_officer");
                holder = body.id();
            }
        }
        net.lordedex.money.Account account = state.accounts.get(holder);
        boolean moved = false;
        for (String pair : spec.split(";")) {
            String[] parts = pair.split("=", 2);
            // Pairs without "=", or whose key is no mandate, are skipped.
            Mandate mandate = parts.length < 2 ? null : Mandate.of(parts[0].trim());
            if (mandate == null) continue;
            if (body != null && !mandate.forBody()) continue;
            // A negative or unreadable ceiling becomes 0, which clears the order.
            int ceiling = ceilingIn(parts[1]);
            // An unchanged ceiling is skipped, so resending the same spec reports "same" and
            // awards nothing. A 0 on an account that does not exist yet creates nothing.
            if (ceiling == (account == null ? 0 : account.order(mandate))) continue;
            // The account is created only once an order actually changes.
            if (account == null) account = state.account(holder);
            // A group order records who set it, so ceilingOf can drop it once that person may no
            // longer bind the group.
            account.order(mandate, ceiling, body == null ? null : player.getUUID());
            moved = true;
        }
        if (moved) Milestones.award(player, Milestone.MANDATE_SET);
        return moved ? Result.ok("polis.msg.orders_saved") : Result.same("polis.msg.orders_saved");
    }

    private Group bodyIn(String raw) {
        try {
            return state.groups.get(UUID.fromString(raw.trim()));
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    /**
     * The standing orders of every group the person may bind, one row each:
     * {@code "for;groupId;MANDATE;ceiling;setterName"}.
     */
    public List<String> bodyOrders(UUID person) {
        List<String> rows = new ArrayList<>();
        for (Group body : state.groups.values()) {
            if (!body.canBind(person)) continue;
            net.lordedex.money.Account account = state.accounts.get(body.id());
            for (Mandate mandate : Mandate.values()) {
                // ceilingOf may drop a stale order here and notify the officers. A positive
                // ceiling implies the account exists, so the orderSetBy call below is reached only
                // with one.
                int ceiling = account != null && mandate.forBody() ? ceilingOf(body.id(), mandate) : 0;
                if (ceiling <= 0) continue;
                UUID setter = account.orderSetBy(mandate);
                rows.add("for;" + body.id() + ";" + mandate.name() + ";" + ceiling + ";" + Naming.clean(setter == null ? "" : nameOf(setter)));
            }
        }
        return rows;
    }

    private static int ceilingIn(String raw) {
        try {
            // " 40 " gives 40, "-5" gives 0, and "abc" or a value past the int range gives 0.
            return Math.max(0, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    /**
     * Carries out the standing orders: contract terms near their deadline, unpaid tolls
     * and city upkeep. Returns whether anything was paid.
     */
    public boolean follow(long now) {
        // Skip the sweeps entirely when no account has any order.
        if (!anyOrders()) return false;
        // Terms pay first, then tolls, then upkeep. Each sweep reads balances afresh, so earlier
        // sweeps spend first. Because |= does not short-circuit, every sweep runs.
        boolean moved = sweepTerms(now);
        moved |= sweepTolls();
        moved |= sweepUpkeep();
        return moved;
    }

    /** Whether any account has a standing order. */
    private boolean anyOrders() {
        for (net.lordedex.money.Account account : state.accounts.values()) if (account.hasOrders()) return true;
        return false;
    }

    /**
     * The ceiling the party's order allows for this mandate. An order on a group's
     * account is dropped, with notice to its officers, once it is not a body mandate or
     * whoever set it may no longer bind the group.
     */
    private int ceilingOf(UUID party, Mandate mandate) {
        net.lordedex.money.Account account = party == null ? null : state.accounts.get(party);
        if (account == null) return 0;
        int ceiling = account.order(mandate);
        // Only a party that is also a group is checked for a stale order.
        net.lordedex.group.Group body = ceiling > 0 ? state.groups.get(party) : null;
        if (body != null) {
            UUID setter = account.orderSetBy(mandate);
            if (!mandate.forBody() || setter == null || !body.canBind(setter)) {
                account.order(mandate, 0);
                net.lordedex.server.Herald.tellOfficers(body.id(), net.minecraft.ChatFormatting.GOLD, net.lordedex.post.Link.group(body.id()), "polis.chat.order_dropped", body.name());
                return 0;
            }
        }
        return ceiling;
    }

    /** Pays pending contract terms near their deadline when the debtor's term order covers them. */
    private boolean sweepTerms(long now) {
        boolean paid = false;
        // The loop works on a snapshot, so changes to the contract map during settlement cannot
        // break the iteration.
        for (Contract contract : new ArrayList<>(state.contracts.values())) {
            if (contract.state() != ContractState.ACTIVE) continue;
            for (Term term : contract.terms()) {
                if (!term.payable()) continue;
                if (term.state() != TermState.PENDING) continue;
                if (!term.nearDeadline(now)) continue;
                int ceiling = ceilingOf(term.debtor(), Mandate.TERM);
                int owed = term.remaining();
                // An order pays a term whole or not at all. When more is owed than the ceiling
                // allows, nothing is paid.
                if (ceiling <= 0 || owed > ceiling) continue;
                if (owed > Purse.balance(state, term.debtor())) continue; // it cannot be honoured today
                // The notice goes out only when the term is reported as PAID.
                if (ledger.settleTerm(contract, term, null) == LedgerService.Settlement.PAID) {
                    paid = true;
                    Herald.tell(term.debtor(), net.minecraft.ChatFormatting.GOLD, net.lordedex.post.Link.contract(contract.id()), Mandate.TERM.noticeKey(), contract.id(), Currency.format(owed));
                }
            }
        }
        return paid;
    }

    /** Pays outstanding tolls when the payer's toll order covers them. */
    private boolean sweepTolls() {
        boolean paid = false;
        for (net.lordedex.land.Passage debt : new ArrayList<>(state.passages.values())) {
            if (debt.settled() || debt.owed() <= 0) continue;
            int ceiling = ceilingOf(debt.payer(), Mandate.TOLL);
            if (ceiling <= 0 || debt.owed() > ceiling) continue;
            // The balance is checked first, so a toll is paid in full or left alone.
            if (debt.owed() > net.lordedex.server.Purse.balance(state, debt.payer())) continue;
            int took = tolls.collect(debt, null, debt.owed());
            // If nothing was collected, no notice is sent.
            if (took <= 0) continue;
            paid = true;
            Herald.tell(debt.payer(), net.minecraft.ChatFormatting.AQUA,
                net.lordedex.post.Link.toll(debt.id()),
                Mandate.TOLL.noticeKey(), debt.holderName(), Currency.format(took));
            Herald.chat(debt.holder(), net.minecraft.ChatFormatting.AQUA, "polis.chat.toll_earned",
                debt.payerName(), Currency.format(took));
        }
        return paid;
    }

    /**
     * The city's debt right after each member last paid towards it, keyed
     * {@code member|city}, so a member pays again only once the debt has grown.
     */
    private final Map<String, Integer> backed = new HashMap<>();

    /**
     * Carries out upkeep orders: members with an upkeep order pay what the city's
     * treasury does not cover of its debt, up to their ceiling, and the debt is settled.
     */
    private boolean sweepUpkeep() {
        boolean paid = false;
        for (Group city : new ArrayList<>(state.groups.values())) {
            if (!anyUpkeepOrder(city)) continue;
            int owed = land.debtOf(city.id());
            if (owed <= 0) {
                // Once the debt is cleared, every member's marker for this city is dropped, so a
                // later debt may draw on them again.
                backed.keySet().removeIf(key -> key.endsWith("|" + city.id()));
                continue;
            }
            for (UUID member : new ArrayList<>(city.roles().keySet())) {
                // Read again at every member, so payments stop the moment the debt is met.
                int wanted = owed - city.treasury();
                // While the treasury covers the debt, no member pays.
                if (wanted <= 0) break;
                String key = member + "|" + city.id();
                Integer left = backed.get(key);
                // ceilingOf runs before the skip below, so a stale order is still dropped for a
                // member who is skipped.
                int ceiling = ceilingOf(member, Mandate.UPKEEP);
                // For example, if this member last left the debt at 30 and it is still 30, they
                // are skipped. If the debt has grown to 50, they pay again.
                if (left != null && owed <= left) continue;
                if (ceiling <= 0) continue;
                // With a ceiling of 100, 60 wanted and a balance of 40, the member gives 40.
                int giving = Math.min(Math.min(ceiling, wanted), Purse.balance(state, member));
                if (giving <= 0 || !Purse.transfer(state, member, city.id(), giving, nameOf(member), city.name())) continue;
                // The member's coin goes into the treasury, and settleDebt then clears the debt
                // from there. The amount cleared is what the notice reports.
                int cleared = land.settleDebt(city.id());
                // The debt is read again so the next member is asked only for what remains.
                owed = land.debtOf(city.id());
                backed.put(key, owed);
                paid = true;
                Herald.tell(member, net.minecraft.ChatFormatting.GOLD, net.lordedex.post.Link.group(city.id()), Mandate.UPKEEP.noticeKey(), city.name(), Currency.format(cleared));
                if (owed <= 0) break;
            }
        }
        return paid;
    }

    /** Whether any member of the city has an upkeep order. */
    private boolean anyUpkeepOrder(Group city) {
        for (UUID member : city.roles().keySet()) if (ceilingOf(member, Mandate.UPKEEP) > 0) return true;
        return false;
    }

    /**
     * An unknown party, or one without a name, gives "".
     */
    private String nameOf(UUID party) {
        net.lordedex.reputation.TrustProfile profile = state.profiles.get(party);
        return profile == null || profile.name() == null ? "" : profile.name();
    }

    public Result deposit(ServerPlayer player, int amount) {
        if (amount <= 0) return Result.fail("polis.err.positive_values");
        // Creative players could deposit endless coin.
        if (player.getAbilities().instabuild) return Result.fail("polis.err.creative_coin");
        if (!Purse.deposit(state, player, amount)) return Result.fail("polis.err.not_enough_money", Currency.format(amount));
        Milestones.award(player, Milestone.COIN_DEPOSITED);
        return Result.ok("polis.msg.deposited".equals("") ? "" : "polis.msg.bank_deposited", Currency.format(amount));
    }

    /**
     * The foundry: metal from the player's inventory is taken in and coined at the
     * current rate, which falls as the coin in circulation per head rises.
     */
    public Result mint(ServerPlayer player, String itemId, int bars) {
        if (bars <= 0) return Result.fail("polis.err.positive_values");
        net.minecraft.world.item.Item metal = Inventories.item(itemId);
        if (Currency.rateFor(metal, state.standard()) <= 0) return Result.fail("polis.err.not_minted");
        // The player is paid for at most the bars they actually hold.
        int have = Math.min(bars, Inventories.count(player, metal));
        if (have <= 0) return Result.fail("polis.err.no_metal");
        // Quote before taking: if the account cannot hold the issue, nothing is coined.
        long paid = quote(metal, have);
        // The quote is a long and may exceed the int an account can move, so it is capped.
        int sum = (int) Math.min(Integer.MAX_VALUE, paid);
        if (!Purse.canReceive(state, player.getUUID(), sum)) return Result.fail("polis.err.account_full_you");
        int taken = Inventories.take(player, metal, have);
        if (taken <= 0) return Result.fail("polis.err.no_metal");
        // When fewer bars were taken than counted, they are quoted again at the actual count.
        if (taken != have) { paid = quote(metal, taken); sum = (int) Math.min(Integer.MAX_VALUE, paid); }
        if (!Purse.mint(state, player.getUUID(), sum, "polis.move.minted", String.valueOf(taken))) {
            Porter.giveHere(state, server, player.getUUID(), Inventories.idOf(metal), taken); // hand the metal back
            return Result.fail("polis.err.account_full_you");
        }
        state.counted("minted", System.currentTimeMillis(), sum);
        Milestones.award(player, Milestone.COIN_MINTED);
        // taken is positive here. The per-bar figure shown is at least 1.
        return Result.ok("polis.msg.minted", taken, Currency.format(sum), Currency.format(Math.max(1, sum / taken)));
    }

    /** What {@code bars} of metal pay, walking up the rate steps as coin per head grows. */
    private long quote(net.minecraft.world.item.Item metal, int bars) {
        // At least one head, so the divisions below never divide by zero.
        long heads = Math.max(1, state.people());
        long coin = Math.max(0, state.circulation());
        long paid = 0;
        int left = bars;
        while (left > 0) {
            int rate = Currency.rateFor(metal, coin / heads);
            // A step with no rate ends the quote, and the bars left add nothing.
            if (rate <= 0) break;
            // Take up to the next step's edge in one pass, so many bars need only a few steps.
            long edge = Currency.nextStep(coin / heads);
            // room is how much coin fits before the per-head figure reaches the next edge. With 10
            // heads, 950 coin and an edge of 100, room is 50.
            long room = edge == Long.MAX_VALUE ? Long.MAX_VALUE : edge * heads - coin;
            // At a rate of 20 with 5 bars, 100 is more than the room of 50, so 2 bars go this
            // step. The max(1, …) means at least one bar goes even when room is below one bar's
            // worth, so the loop always advances.
            int slice = room >= (long) left * rate ? left : (int) Math.max(1, Math.min(left, room / rate));
            paid += (long) slice * rate;
            coin += (long) slice * rate;
            left -= slice;
        }
        return paid;
    }

    public Result withdraw(ServerPlayer player, int amount) {
        if (amount <= 0) return Result.fail("polis.err.positive_values");
        if (!Inventories.hands(player)) return Result.fail("polis.err.not_now");
        if (!Purse.withdraw(state, player, amount)) {
            return Result.fail("polis.err.account_short", Currency.format(Purse.balance(state, player.getUUID())));
        }
        Milestones.award(player, Milestone.COIN_WITHDRAWN);
        return Result.ok("polis.msg.bank_withdrawn", Currency.format(amount));
    }

    public Result send(ServerPlayer player, String targetName, int amount) {
        if (amount <= 0) return Result.fail("polis.err.positive_values");
        // The target may be a person or a group.
        Found found = findParty(targetName);
        if (found.ambiguous()) return Result.fail("polis.err.name_ambiguous", targetName);
        UUID target = found.party();
        if (target == null) return Result.fail("polis.err.unknown_party", targetName);
        if (target.equals(player.getUUID())) return Result.fail("polis.err.send_to_self");
        // Nothing leaves a purse the receiving account could not take.
        if (!Purse.canReceive(state, target, amount)) return Result.fail("polis.err.account_full", targetName);
        String from = player.getGameProfile().getName();
        // A failed transfer here means the sender's purse was short.
        if (!Purse.transfer(state, player.getUUID(), target, amount, from, targetName)) {
            return Result.fail("polis.err.account_short", Currency.format(Purse.balance(state, player.getUUID())));
        }
        // Large payments arrive as a linked notice, small ones as plain chat.
        if (amount >= Presence.clocks().noteMinCoin() * Currency.index(state.standard())) {
            Herald.tell(target, net.minecraft.ChatFormatting.GOLD, net.lordedex.post.Link.bank(), "polis.chat.money_received", from, Currency.format(amount));
        } else {
            Herald.chat(target, net.minecraft.ChatFormatting.GOLD, "polis.chat.money_received", from, Currency.format(amount));
        }
        Milestones.award(player, Milestone.COIN_SENT);
        return Result.ok("polis.msg.bank_sent", Currency.format(amount), targetName);
    }

    /**
     * What a name resolves to: a group and a person are both addressed by name.
     *
     * @param ambiguous the name matches both a group and a person
     */
    record Found(UUID party, boolean ambiguous) {
        static final Found NOBODY = new Found(null, false);
        static final Found TWO = new Found(null, true);
    }

    /**
     * Looks the name up among groups and people; a name matching both is ambiguous
     * rather than guessed, since money sent to the wrong one cannot be taken back.
     */
    Found findParty(String name) {
        // A null or blank name resolves to nobody.
        String wanted = name == null ? "" : name.trim();
        if (wanted.isEmpty()) return Found.NOBODY;
        UUID body = null;
        for (Group group : state.groups.values()) {
            // The first group whose name matches is taken.
            if (Naming.same(group.name(), wanted)) { body = group.id(); break; }
        }
        // An online player by that name first, otherwise the most recently seen profile.
        UUID person = null;
        // Without a server, only stored profiles are searched.
        net.minecraft.server.level.ServerPlayer online = server == null ? null : server.getPlayerList().getPlayerByName(wanted);
        if (online != null) person = online.getUUID();
        else {
            // Among profiles sharing the name, the one seen most recently wins. Starting at
            // Long.MIN_VALUE lets any seen time beat it.
            long newest = Long.MIN_VALUE;
            for (net.lordedex.reputation.TrustProfile profile : state.profiles.values()) {
                if (profile.name() != null && Naming.same(profile.name(), wanted) && profile.lastSeen() > newest) {
                    newest = profile.lastSeen();
                    person = profile.player();
                }
            }
        }
        if (body != null && person != null) return Found.TWO;
        return new Found(body != null ? body : person, false);
    }
}
