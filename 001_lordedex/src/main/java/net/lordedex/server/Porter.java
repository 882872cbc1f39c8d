package net.lordedex.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.lordedex.goods.Store;

/**
 * Moves goods between {@link PolisState}'s deposit stores and players' inventories. Goods that
 * cannot be handed over at once are held in the party's store until drawn.
 */
public final class Porter {

    private Porter() {}

    /**
     * Static, so shared by every state in the process. forget() clears it together with the
     * custody check.
     */
    private static final Set<UUID> moved = new LinkedHashSet<>();
    private static java.util.function.Function<ServerPlayer, String> custody =
        player -> null;

    /** Parties whose stores changed since this was last asked; the list is cleared by asking. */
    public static List<UUID> settled() {
        // An empty answer is an immutable List.of(). Otherwise parties come in first-change order,
        // each once however often its store moved.
        if (moved.isEmpty()) return List.of();
        List<UUID> parties = new ArrayList<>(moved);
        moved.clear();
        return parties;
    }

    /** Forget the changed parties and reset the custody check to refuse nothing. */
    public static void forget() {
        moved.clear();
        custody = player -> null;
    }

    /**
     * Install the check asked before handing goods to a standing player. Returning a reason
     * holds the goods in the store instead; {@code null} restores the check that refuses nothing.
     */
    public static void custody(java.util.function.Function<ServerPlayer, String> standing) {
        // Never left null, so the apply call in give needs no null check.
        custody = standing == null ? player -> null : standing;
    }

    /**
     * Deliver {@code itemId} x {@code amount} to {@code party}. An unknown item, or a player the
     * custody check refuses, has the goods held in the store; otherwise {@link #giveHere} does
     * the rest.
     */
    public static void give(PolisState state, MinecraftServer server, UUID party, String itemId, int amount) {
        // Zero or negative amounts do nothing at all.
        if (amount <= 0) return;
        if (Inventories.item(itemId) == Items.AIR) {
            hold(state, party, itemId, amount);
            return;
        }
        // An offline party is not checked for custody, and giveHere then holds everything.
        ServerPlayer standing = server == null ? null : server.getPlayerList().getPlayer(party);
        if (standing != null && custody.apply(standing) != null) {
            hold(state, party, itemId, amount);
            Herald.chat(party, ChatFormatting.GOLD, "polis.chat.store_held_past_wall", amount);
            return;
        }
        giveHere(state, server, party, itemId, amount);
    }

    /**
     * As {@link #give}, without asking the custody check. If the party is online and
     * {@link Inventories#hands} allows it, as much as fits goes straight into their inventory
     * and the rest is held; otherwise everything is held.
     */
    public static void giveHere(PolisState state, MinecraftServer server, UUID party, String itemId, int amount) {
        if (amount <= 0) return;
        Item item = Inventories.item(itemId);
        if (item == Items.AIR) {
            hold(state, party, itemId, amount);
            return;
        }
        ServerPlayer standing = server == null ? null : server.getPlayerList().getPlayer(party);
        // Only goods that do not fit are held and recorded in moved, so a delivery that fits
        // completely marks nothing. When hands refuses, everything is held with no chat message.
        if (standing != null && Inventories.hands(standing)) {
            int left = Inventories.fit(standing, item, amount);
            if (left <= 0) return;
            hold(state, party, itemId, left);
            Herald.chat(party, ChatFormatting.GOLD, "polis.chat.store_took", left);
            return;
        }
        hold(state, party, itemId, amount);
    }

    /** Put goods on deposit in {@code party}'s store, asking nothing. */
    public static void hold(PolisState state, UUID party, String itemId, int amount) {
        if (amount <= 0) return;
        state.store(party).add(itemId, amount);
        moved.add(party);
    }

    /** Whether {@code player} may draw from {@code party}'s deposit store - their own, or a
     *  group they can bind. */
    public static boolean mayDraw(PolisState state, ServerPlayer player, UUID party) {
        if (party.equals(player.getUUID())) return true;
        net.lordedex.group.Group body = state.groups.get(party);
        return body != null && body.canBind(player.getUUID());
    }

    /** Every deposit store {@code player} may draw from, themselves first, then every group
     *  they can bind. */
    public static List<UUID> drawable(PolisState state, ServerPlayer player) {
        List<UUID> parties = new ArrayList<>();
        // The player's own id is always first, even when they have no store.
        parties.add(player.getUUID());
        for (net.lordedex.group.Group body : state.groups.values()) {
            if (body.canBind(player.getUUID())) parties.add(body.id());
        }
        return parties;
    }

    /**
     * Move up to {@code amount} of {@code itemId} from {@code party}'s deposit store into
     * {@code player}'s inventory, taking from the store only what fit. Returns the amount
     * actually moved; an empty store is dropped afterwards.
     */
    public static int withdraw(PolisState state, ServerPlayer player, UUID party, String itemId, int amount) {
        if (!mayDraw(state, player, party)) return 0;
        Store store = state.stores.get(party);
        if (store == null) return 0;
        Item item = Inventories.item(itemId);
        if (item == Items.AIR) return 0;
        // A negative request becomes zero, and a request above the holding is cut to it.
        int wanted = Math.min(Math.max(0, amount), store.count(itemId));
        if (wanted <= 0) return 0;
        // The store is debited only by what actually fit. With 64 held and 100 asked, wanted is
        // 64; if 20 do not fit, 44 are taken and returned.
        int left = Inventories.fit(player, item, wanted);
        int arrived = wanted - left;
        if (arrived <= 0) return 0;
        store.take(itemId, arrived);
        moved.add(party);
        forgetIfEmpty(state, party);
        return arrived;
    }

    /**
     * {@link #withdraw} every kind of good in {@code party}'s deposit store. Returns how much
     * was moved; anything that did not fit stays put.
     */
    public static int withdrawAll(PolisState state, ServerPlayer player, UUID party) {
        Store store = state.stores.get(party);
        if (store == null) return 0;
        int arrived = 0;
        for (String itemId : store.kinds()) {
            arrived += withdraw(state, player, party, itemId, store.count(itemId));
        }
        return arrived;
    }

    /** The total held in every store {@code player} may draw from. */
    public static int waiting(PolisState state, ServerPlayer player) {
        int total = 0;
        for (UUID party : drawable(state, player)) {
            total += held(state, party);
        }
        return total;
    }

    /** The total on deposit for {@code party}, zero when there is no store. */
    public static int held(PolisState state, UUID party) {
        Store store = state.stores.get(party);
        return store == null ? 0 : store.total();
    }

    /**
     * Every store row {@code player} may draw, as {@code owner;row} - owner empty for their own
     * deposits, the group's id otherwise.
     */
    public static List<String> contents(PolisState state, ServerPlayer player) {
        List<String> rows = new ArrayList<>();
        for (UUID party : drawable(state, player)) {
            Store store = state.stores.get(party);
            if (store == null) continue;
            // Rows read as owner;row, with an empty owner for the player's own store, so the owner
            // ends at the first semicolon.
            String owner = party.equals(player.getUUID()) ? "" : party.toString();
            for (String row : store.rows()) {
                rows.add(owner + ";" + row);
            }
        }
        return rows;
    }

    private static void forgetIfEmpty(PolisState state, UUID party) {
        Store store = state.stores.get(party);
        if (store != null && store.isEmpty()) state.stores.remove(party);
    }
}
