package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.lordedex.group.Group;
import net.lordedex.money.Account;
import net.lordedex.money.Currency;
import net.lordedex.money.Mandate;
import net.lordedex.money.Move;

/**
 * Where the coin stands: carried coin, personal accounts and group treasuries, with each movement
 * noted on the party's account and changes to circulation recorded.
 */
public final class Purse {
    private Purse() {}

    /** A party's whole balance wherever it stands, nothing for an unregistered one. */
    public static int balance(PolisState state, UUID party) {
        if (party == null) return 0;
        Group city = state.groups.get(party);
        // A group's money is its treasury. Its account only records movements.
        if (city != null) return city.treasury();
        Account account = state.accounts.get(party);
        return account == null ? 0 : account.coins();
    }

    /** How much more the party's balance can hold before the whole cap. */
    public static int room(PolisState state, UUID party) {
        // With a balance of 2147483000, room is 647.
        return Integer.MAX_VALUE - balance(state, party);
    }

    /** True when a credit of this amount lands without overflowing the whole cap. */
    public static boolean canReceive(PolisState state, UUID party, int amount) {
        if (amount <= 0) return true; // crediting nothing changes nothing
        return party != null && room(state, party) >= amount;
    }

    /** The full range of a person's hands: what they carry and what the ledger holds. */
    public static int reach(PolisState state, ServerPlayer player) {
        return Currency.balance(player) + balance(state, player.getUUID());
    }

    /**
     * Removes the amount from the player, carrying coin first, then the ledger. Checks the ledger
     * can cover the rest before taking coin, and returns the coin taken when the ledger take fails.
     */
    public static boolean spend(
            PolisState state, ServerPlayer player, int amount, String why, String other) {
        if (amount <= 0) return true; // paying zero moves nothing
        // Carried coin goes first. For 50 with 30 carried, 30 comes from coin and 20 from the
        // ledger.
        int fromPocket = Math.min(amount, Currency.balance(player));
        int rest = amount - fromPocket;
        // Checked before any coin is taken, so a refusal here leaves the player's hands untouched.
        if (rest > balance(state, player.getUUID())) return false; // the ledger cannot cover the rest
        Currency.Paid paid = Currency.Paid.NOTHING;
        if (fromPocket > 0) {
            paid = Currency.take(player, fromPocket);
            if (!paid.done()) return false; // the purse did not hold what it counted
        }
        if (rest > 0 && !take(state, player.getUUID(), rest, why, other)) {
            // Gives the carried coin back and keeps what give returns, along with the take's
            // unplaced amount, so nothing taken is lost.
            keep(state, player.getUUID(), Currency.give(player, fromPocket) + paid.unplaced());
            return false;
        }
        // Only the carried part is noted here. The ledger part was noted by take.
        if (fromPocket > 0) {
            state.account(player.getUUID())
                    .note(new Move(System.currentTimeMillis(), why, other, -fromPocket), true);
        }
        // Whatever the coin take could not place goes to the balance, or into held coin.
        keep(state, player.getUUID(), paid.unplaced());
        return true;
    }

    /** Puts money that could not be placed into the balance, or holds it as coins when it will not fit there. */
    public static void keep(PolisState state, UUID party, int unplaced) {
        if (unplaced <= 0) return;
        // Crediting the balance comes first. Held coin is only the fallback.
        if (put(state, party, unplaced, "polis.move.no_room", "")) return;
        store(state, party, unplaced);
    }

    /**
     * Holds this much money for the party as coins through the porter, going through the
     * denominations in order, and notes what was held on the account. Used when there is no
     * carrying it and no crediting it.
     */
    private static void store(PolisState state, UUID party, int amount) {
        int left = Math.max(0, amount);
        // Greedy in the map's order. With denominations worth 100 and 10 in that order, 250
        // becomes 2 and 5. Any remainder below the smallest denomination is neither held nor
        // noted.
        for (Map.Entry<Item, Integer> coin : Currency.denominations().entrySet()) {
            int many = left / coin.getValue();
            if (many <= 0) continue;
            Porter.hold(state, party, Inventories.idOf(coin.getKey()), many);
            left -= many * coin.getValue();
        }
        int stored = Math.max(0, amount) - left;
        if (stored > 0) {
            state.account(party)
                    .note(
                            new Move(
                                    System.currentTimeMillis(),
                                    "polis.move.no_room_account",
                                    "",
                                    stored),
                            true);
        }
    }

    /** The party's balance, plus the actor's carried coin when the actor is the party. */
    public static int reachOf(PolisState state, ServerPlayer actor, UUID party) {
        // Carried coin counts only when the actor is the party itself.
        int own = (actor != null && actor.getUUID().equals(party)) ? Currency.balance(actor) : 0;
        return balance(state, party) + own;
    }

    /**
     * Takes from the actor's coin and ledger when the actor is the party, otherwise from the
     * party's recorded balance only.
     */
    public static boolean pay(
            PolisState state, ServerPlayer actor, UUID party, int amount, String why, String other) {
        if (actor != null && actor.getUUID().equals(party)) {
            return spend(state, actor, amount, why, other);
        }
        return take(state, party, amount, why, other);
    }

    /**
     * Removes the amount from the recorded balance only, coin left in a player's hands untouched.
     * Lands on the account or treasury and notes the movement. Refuses when the balance falls
     * short or the party is missing.
     */
    public static boolean take(
            PolisState state, UUID party, int amount, String why, String other) {
        if (amount <= 0) return true; // taking nothing moves nothing
        if (party == null) return false;
        Move move = new Move(System.currentTimeMillis(), why, other, -amount);
        Group city = state.groups.get(party);
        if (city != null) {
            // The account path refuses through apply. A treasury needs this check itself.
            if (city.treasury() < amount) return false;
            city.treasury(city.treasury() - amount);
            state.account(party).note(move, false);
            return true;
        }
        return state.account(party).apply(move);
    }

    /** Lifetime accepted movement volume for a party; zero when no account exists. */
    public static long moved(PolisState state, UUID party) {
        if (party == null) return 0L;
        Account account = state.accounts.get(party);
        return account == null ? 0L : account.moved();
    }

    /** Credits newly made money, which also grows circulation. */
    public static boolean mint(
            PolisState state, UUID party, int amount, String why, String other) {
        // Unlike burn, minting nothing reports false, and circulation grows only after the credit
        // lands.
        if (amount <= 0 || party == null) return false;
        if (!credit(state, party, amount, why, other)) return false;
        state.circulationMoved(amount);
        return true;
    }

    /** Takes the amount from the party's balance and out of circulation. */
    public static boolean burn(
            PolisState state, UUID party, int amount, String why, String other) {
        if (amount <= 0) return true; // burning nothing moves nothing
        // Circulation shrinks only when the take succeeded.
        if (!take(state, party, amount, why, other)) return false;
        state.circulationMoved(-amount);
        return true;
    }

    /** A burn paid as by pay, including the actor's own coin when the actor is the party. */
    public static boolean burnFrom(
            PolisState state,
            ServerPlayer actor,
            UUID party,
            int amount,
            String why,
            String other) {
        if (amount <= 0) return true;
        // Pay draws on the actor's carried coin when the actor is the party.
        if (!pay(state, actor, party, amount, why, other)) return false;
        state.circulationMoved(-amount);
        return true;
    }

    /** Records a fee already taken as money leaving circulation. */
    public static void feeBurned(PolisState state, int amount) {
        if (amount > 0) state.circulationMoved(-amount);
    }

    /** Records lost money as leaving circulation, capped at the int range. */
    public static void vanished(PolisState state, long amount) {
        // Clamped before negating: 5000000000 records as -2147483647.
        if (amount > 0L) state.circulationMoved(-(int) Math.min(Integer.MAX_VALUE, amount));
    }

    /** Puts the amount into the balance and tells the liens that it arrived. */
    public static boolean credit(
            PolisState state, UUID party, int amount, String why, String other) {
        if (!put(state, party, amount, why, other)) return false;
        // Liens hear only of money that actually landed. Refunds skip this step.
        Liens.arrived(state, party, amount);
        return true;
    }

    /** Puts an amount back without telling the liens, keeping it when the balance has no room. */
    public static void refund(
            PolisState state, UUID party, int amount, String why, String other) {
        if (amount <= 0 || party == null) return;
        // A refund never fails silently. It falls back to held coin.
        if (!put(state, party, amount, why, other)) keep(state, party, amount);
    }

    /** Credits the amount, keeping it when the balance has no room. */
    public static void creditOrKeep(
            PolisState state, UUID party, int amount, String why, String other) {
        if (amount <= 0 || party == null) return;
        if (!credit(state, party, amount, why, other)) keep(state, party, amount);
    }

    /** The shared credit body: adds to the treasury or account and notes the movement. */
    private static boolean put(
            PolisState state, UUID party, int amount, String why, String other) {
        if (amount <= 0 || party == null) return false; // crediting nothing moves nothing
        // The same room check guards every credit, so no balance passes Integer.MAX_VALUE.
        if (!canReceive(state, party, amount)) return false;
        Move move = new Move(System.currentTimeMillis(), why, other, amount);
        Group city = state.groups.get(party);
        if (city != null) {
            city.treasury(city.treasury() + amount);
            state.account(party).note(move, false);
            return true;
        }
        return state.account(party).apply(move);
    }

    /**
     * Moves an amount between two parties and notes both sides, nothing when either side cannot
     * hold it or cannot cover it. The note names the counterparty by these names.
     */
    public static boolean transfer(
            PolisState state,
            UUID from,
            UUID to,
            int amount,
            String fromName,
            String toName) {
        // Sending to oneself is refused outright.
        if (amount <= 0 || from == null || to == null || from.equals(to)) return false;
        // The receiver's room is checked before the take, so the credit that follows has room. Its
        // result is not rechecked.
        if (!canReceive(state, to, amount)) return false; // refused before anything left
        if (!take(state, from, amount, "polis.move.sent", toName)) return false;
        credit(state, to, amount, "polis.move.received", fromName);
        return true;
    }

    /** Moves the amount from the player's coin into the ledger. */
    public static boolean deposit(PolisState state, ServerPlayer player, int amount) {
        if (amount <= 0) return false;
        // Room is checked before coin leaves the player, so a deposit never takes coin it cannot
        // credit.
        if (!canReceive(state, player.getUUID(), amount)) return false;
        Currency.Paid paid = Currency.take(player, amount);
        if (!paid.done()) return false;
        credit(state, player.getUUID(), amount, "polis.move.deposit", "");
        keep(state, player.getUUID(), paid.unplaced());
        return true;
    }

    /** Moves the amount from the ledger into the player's coin. */
    public static boolean withdraw(PolisState state, ServerPlayer player, int amount) {
        if (amount > 0
                && take(state, player.getUUID(), amount, "polis.move.withdraw", "")) {
            // Coin the player cannot carry goes back to the balance or into held coin.
            keep(state, player.getUUID(), Currency.give(player, amount));
            return true;
        }
        return false;
    }

    /** The party's standing orders, each kind and its ceiling. */
    public static List<String> orders(PolisState state, UUID party) {
        Account account = state.accounts.get(party);
        List<String> rows = new ArrayList<>();
        if (account == null) return rows;
        for (Mandate mandate : Mandate.values()) {
            int ceiling = account.order(mandate);
            // Rows read "NAME;ceiling". Mandates with no positive ceiling are left out.
            if (ceiling > 0) rows.add(mandate.name() + ";" + ceiling);
        }
        return rows;
    }

    /** The party's statement, newest movement first, each row an encoded move from Move.row(). */
    public static List<String> statement(PolisState state, UUID party) {
        Account account = state.accounts.get(party);
        List<String> rows = new ArrayList<>();
        if (account == null) return rows;
        // Inserting at the front turns the oldest-first record into newest first.
        for (Move move : account.moves()) rows.add(0, move.row()); // recorded oldest first
        return rows;
    }
}
