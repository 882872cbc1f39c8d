package net.lordedex.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.Vanilla;
import net.lordedex.api.PolisApi;
import net.lordedex.group.Group;
import net.lordedex.market.Lot;
import net.lordedex.market.LotSale;
import net.lordedex.money.Currency;

/**
 * Player-to-player trade: items bought and sold for coin between two players.
 *
 * Players list whatever they hold and set the price; the server keeps the goods
 * until they are bought, withdrawn, collected or returned on expiry. Clients see
 * lots only by asking, through {@link #rowsFor}.
 */
public final class LotService {
    /** Most lots of other sellers sent in one answer. */
    public static final int LOTS_SENT = 96;

    /** Most stack text sent in one answer, beyond the first lot. */
    public static final int ANSWER_CHARS = 262_144;

    /** The shortest time between one read from one player and the next. */
    public static final long ASK_MILLIS = 250L;

    private final Map<UUID, Long> LAST_ASK = new HashMap<>();

    private final MinecraftServer server;
    private final PolisState state;

    private final MarketService market;

    private final Supplier<NamedArmsService> arms;
    private final Function<ServerPlayer, String> block;

    private long lastSweep;

    public LotService(MinecraftServer server, PolisState state, MarketService market, Supplier<NamedArmsService> arms, Function<ServerPlayer, String> block) {
        this.server = server;
        this.state = state;
        this.market = market;
        this.arms = arms;
        // A null block means no player is ever held.
        this.block = block == null ? p -> null : block;
    }

    // --- mutations --------------------------------------------------------

    /**
     * Lists one slot's goods for sale in the seller's own name
     * ({@link #list(ServerPlayer, String, int, long, int, UUID)} with no party).
     */
    public Result list(ServerPlayer seller, String expectedId, int slot1, long fp, int price) {
        return list(seller, expectedId, slot1, fp, price, null);
    }

    /**
     * Lists one slot's goods for sale. The item leaves the inventory into the
     * lot and is held out of the player's reach until it sells or returns. A
     * {@code party} other than the seller lists in that group's name: only a
     * player who may act for it may list there.
     */
    public Result list(ServerPlayer seller, String expectedId, int slot1, long fp, int price, UUID party) {
        if (price <= 0) return Result.fail("polis.err.positive_values");
        UUID who = party != null ? party : seller.getUUID();
        if (!speaks(seller.getUUID(), who)) return Result.fail("polis.err.not_officer");

        String name = who.equals(seller.getUUID())
                ? seller.getGameProfile().getName()
                : state.groups.get(who).name();
        Inventory inv = seller.getInventory();
        // slot1 counts from 1, so slot1 = 1 is index 0. A value of 0 or less means the held slot.
        int slot = slot1 > 0 ? slot1 - 1 : inv.selected;
        if (slot < 0 || slot >= inv.items.size()) return Result.fail("polis.err.consign_changed");
        ItemStack stack = inv.getItem(slot);
        if (stack.isEmpty()) return Result.fail("polis.err.consign_empty");
        String stackId = Inventories.idOf(stack.getItem());
        if (expectedId != null && !expectedId.isEmpty() && !expectedId.equals(stackId))
            return Result.fail("polis.err.consign_changed");
        // The count and damage fingerprint is checked only for an explicit slot. A null or empty
        // expectedId skips the id check.
        if (slot1 > 0 && fp != Lot.fingerprint(stack.getCount(), stack.getDamageValue()))
            return Result.fail("polis.err.consign_changed");
        if (Currency.isCoin(stack.getItem()))
            return Result.fail("polis.err.coin_not_goods");
        if (Inventories.isPlain(stack))
            return Result.fail("polis.err.consign_plain");
        // The cap of 16 counts the open lots of the party the lot is listed for, not of the player
        // listing it.
        if (openOf(who) >= 16)
            return Result.fail("polis.err.consign_full", 16);

        // Check that the stack survives a round trip through its stored text before taking the item.
        String text;
        try {
            text = Vanilla.stackText(stack, server.registryAccess());
        } catch (RuntimeException e) {
            return Result.fail("polis.err.consign_unreadable");
        }
        if (text.isEmpty()) return Result.fail("polis.err.consign_unreadable");
        // Each lot's text is at most 8192 chars, so ANSWER_CHARS holds at least 262144 / 8192 = 32
        // lots of the largest size.
        if (text.length() > 8192)
            return Result.fail("polis.err.consign_too_much");
        ItemStack read = Vanilla.stackOf(text, server.registryAccess());
        // The text is parsed and written again and must match. A stack that would come back
        // different is refused while it is still in the inventory.
        if (!text.equals(Vanilla.stackText(read, server.registryAccess())))
            return Result.fail("polis.err.consign_unreadable");

        // Named arms keep track of the lot that holds them.
        int serial = PolisApi.armoury().serialOf(stack);
        Lot lot = new Lot(state.nextLotId++, who, name, stackId, stack.getCount(),
                text, price, System.currentTimeMillis(), serial);
        // The slot is cleared and the lot stored only after every check has passed. A refusal
        // above never takes the item, and nextLotId advances only for real listings.
        inv.setItem(slot, ItemStack.EMPTY);
        state.lots().put(lot.id(), lot);
        if (serial > 0 && arms.get() != null)
            arms.get().inLot(serial, lot.id());
        return Result.ok("polis.msg.consign_listed", Currency.format(price));
    }

    /**
     * Buys a lot: the price leaves the buyer's balance into the seller's, and
     * the goods are handed straight into the buyer's hands. If they cannot be
     * handed over, the goods wait in the collection point. A changed price is
     * refused and needs a fresh look at the lot.
     */
    public Result buy(ServerPlayer buyer, long lotId, int seenPrice) {
        Lot lot = state.lots().get(lotId);
        if (lot == null || !lot.open()) return Result.fail("polis.err.consign_gone");
        // Someone who may act for the seller's party cannot buy that party's lots.
        if (!lot.buyableBy(buyer.getUUID()) || speaks(buyer.getUUID(), lot.seller()))
            return Result.fail("polis.err.consign_own");
        // A price changed by reprice since the buyer looked is refused, not charged.
        if (seenPrice != lot.price())
            return Result.fail("polis.err.consign_price_moved", Currency.format(lot.price()));

        // Goods that cannot be handed over now wait for collection; the number waiting is capped.
        boolean takeNow = block.apply(buyer) == null && Inventories.hands(buyer)
                && buyer.getInventory().getFreeSlot() >= 0;
        if (!takeNow && waitingFor(buyer.getUUID()) >= 32)
            return Result.fail("polis.err.consign_waiting_full", 32);

        // The seller's room for the proceeds is checked before the buyer is charged, so a full
        // seller account costs the buyer nothing.
        if (!Purse.canReceive(state, lot.seller(), lot.price() - market.feeFor(lot.seller(), lot.itemId(), lot.price())))
            return Result.fail("polis.err.account_full", lot.sellerName());
        if (!Purse.spend(state, buyer, lot.price(), "polis.move.market", lot.itemId()))
            return Result.fail("polis.err.not_enough_money", Currency.format(lot.price()));

        long now = System.currentTimeMillis();
        int fee = market.chargeFee(lot.seller(), lot.itemId(), lot.price());
        Purse.credit(state, lot.seller(), lot.price() - fee, "polis.move.market", lot.itemId());
        // The fee is paid to no one. With price 100 and fee 5, the seller gets 95.
        Purse.feeBurned(state, fee);
        // The lot is closed before delivery. If the goods are not handed over, it stays as a
        // closed lot waiting to be collected.
        lot.sold(buyer.getUUID(), buyer.getGameProfile().getName(), now);

        net.minecraft.world.item.ItemStack deed = stackOf(lot);
        net.minecraft.network.chat.Component deedName = deed.isEmpty()
                ? net.minecraft.network.chat.Component.literal(lot.itemId()) : deed.getHoverName();
        if (fee > 0)
            Herald.tell(lot.seller(), net.minecraft.ChatFormatting.GREEN, net.lordedex.post.Link.lots(), "polis.chat.lot_sold_fee",
                    deedName, lot.buyerName(), Currency.format(lot.price() - fee), Currency.format(fee));
        else
            Herald.tell(lot.seller(), net.minecraft.ChatFormatting.GREEN, net.lordedex.post.Link.lots(), "polis.chat.lot_sold",
                    deedName, lot.buyerName(), Currency.format(lot.price()));

        // Named arms record their new owner.
        if (lot.serial() > 0 && arms.get() != null)
            arms.get().sold(lot.serial(), buyer.getUUID(), buyer.getGameProfile().getName());

        // Only arm's-length deals earn milestones; the sale is recorded with that mark.
        boolean armsLength = Trust.armsLength(state, buyer.getUUID(), lot.seller(), now);
        if (armsLength) {
            Milestones.award(server, buyer.getUUID(), Milestone.BOUGHT);
            Milestones.award(server, lot.seller(), Milestone.SOLD);
        }
        // Every sale is recorded. The armsLength mark tells sales that earned milestones apart
        // from the others.
        state.lotSales().add(new LotSale(lot.itemId(), lot.price(), now, armsLength));
        LotSale.trim(state.lotSales(), lot.itemId());

        // Goods go straight to the buyer unless the buyer is held or has no room.
        boolean inHands = block.apply(buyer) == null && deliver(buyer, lot);
        Herald.tell(buyer.getUUID(), net.minecraft.ChatFormatting.GREEN, net.lordedex.post.Link.lots(),
                inHands ? "polis.chat.lot_bought" : "polis.chat.lot_bought_kept",
                deedName, lot.sellerName(), Currency.format(lot.price()));
        return Result.ok(inHands ? "polis.msg.consign_bought" : "polis.msg.consign_bought_kept");
    }

    /** Re-prices the seller's own open lot. */
    public Result reprice(ServerPlayer seller, long lotId, int newPrice) {
        Lot lot = state.lots().get(lotId);
        if (lot == null || !lot.open() || !speaks(seller.getUUID(), lot.seller()))
            return Result.fail("polis.err.consign_not_yours");
        if (newPrice <= 0) return Result.fail("polis.err.positive_values");
        if (newPrice == lot.price()) return Result.same("polis.msg.consign_repriced", Currency.format(newPrice));
        lot.price(newPrice);
        return Result.ok("polis.msg.consign_repriced", Currency.format(newPrice));
    }

    /** Takes the seller's own unsold lot back. A full inventory keeps the goods listed. */
    public Result withdraw(ServerPlayer seller, long lotId) {
        Lot lot = state.lots().get(lotId);
        if (lot == null || !lot.open() || !speaks(seller.getUUID(), lot.seller()))
            return Result.fail("polis.err.consign_not_yours");
        // deliver removes the record itself. On failure the lot stays open and listed.
        if (!deliver(seller, lot)) return Result.fail("polis.err.no_room");
        return Result.ok("polis.msg.consign_taken_back");
    }

    /** Takes bought goods out of the collection point. */
    public Result collect(ServerPlayer recipient, long lotId) {
        Lot lot = state.lots().get(lotId);
        // Only closed lots can be collected, and only by someone who may act for the collector.
        if (lot == null || lot.open() || !speaks(recipient.getUUID(), lot.collector()))
            return Result.fail("polis.err.consign_not_yours");
        if (!deliver(recipient, lot)) return Result.fail("polis.err.no_room");
        return Result.ok("polis.msg.consign_collected");
    }

    /** Hands a lot's stored goods to the recipient and drops the record. Keeps it if nothing could take it. */
    private boolean deliver(ServerPlayer recipient, Lot lot) {
        if (!Inventories.hands(recipient)) return false;

        ItemStack stack = stackOf(lot);
        // Stored text that no longer parses gives an empty stack. The lot is then kept instead of
        // being dropped.
        if (stack.isEmpty()) return false;
        Inventory inv = recipient.getInventory();
        int free = inv.getFreeSlot();
        if (free < 0) return false;
        inv.setItem(free, stack);
        // The record is removed only after the item is placed, so the goods are never lost between
        // the two.
        state.lots().remove(lot.id());

        if (lot.serial() > 0 && arms.get() != null)
            arms.get().outOfLot(lot.serial());
        return true;
    }

    /** Parses the lot's stored form fresh each time instead of holding a live item. */
    private ItemStack stackOf(Lot lot) {
        return Vanilla.stackOf(lot.stack(), server.registryAccess());
    }

    // --- expiry -----------------------------------------------------------

    /**
     * Returns open lots whose seller is away and whose speakers were all last
     * seen longer ago than the order expiry window. Runs at most once a minute.
     */
    public boolean expire(long now) {
        // lastSweep starts at 0, so the first call always sweeps.
        if (now - lastSweep < 60_000L) return false;
        lastSweep = now;
        long window = Presence.clocks().orderExpiryMillis();
        boolean changed = false;
        // The loop runs over a copy, so changes to the lots map during the sweep do not disturb
        // it.
        for (Lot lot : new ArrayList<>(state.lots().values())) {
            if (!lot.open() || Presence.here(lot.seller())) continue;
            long seen = 0L;
            for (UUID speaker : Presence.speakersFor(lot.seller()))
                seen = Math.max(seen, Presence.lastSeen(speaker));
            // seen is the latest time any speaker was seen. A lot returns only when all of them
            // have been away for the whole window. With no speakers, or none ever seen, seen stays
            // 0 and the lot is kept.
            if (seen <= 0L || now - seen < window) continue;
            lot.returned();
            changed = true;
            ItemStack stack = stackOf(lot);
            Herald.tell(lot.seller(), net.minecraft.ChatFormatting.GRAY, net.lordedex.post.Link.lots(), "polis.chat.lot_expired",
                    stack.isEmpty() ? net.minecraft.network.chat.Component.literal(lot.itemId()) : stack.getHoverName(),
                    window / 86_400_000L);
        }
        return changed;
    }

    /**
     * Whether this person may act in that party's name: the party itself, or
     * someone the party's group lets bind it.
     */
    private boolean speaks(UUID who, UUID who2) {
        // A null on either side never grants the right to act.
        if (who == null || who2 == null) return false;
        if (who.equals(who2)) return true;
        Group group = state.groups.get(who2);
        return group != null && group.canBind(who);
    }

    // --- queries ----------------------------------------------------------

    /** Goods bought and waiting in the collection point for this person. */
    public int waitingFor(UUID who) {
        int n = 0;
        for (Lot l : state.lots().values()) if (l.waitsFor(who)) n++;
        return n;
    }

    /** Open lots of one seller. */
    private int openOf(UUID who) {
        int n = 0;
        for (Lot l : state.lots().values()) if (l.open() && who.equals(l.seller())) n++;
        return n;
    }

    /** Whether this player may read again yet, recording the time when it may. */
    public boolean mayAsk(UUID who, long now) {
        Long last = LAST_ASK.get(who);
        // A refused ask does not update the time, so retrying early does not lengthen the wait.
        if (last != null && now - last < ASK_MILLIS) return false;
        LAST_ASK.put(who, now);
        // The map is pruned only past 4096 entries, and then only entries older than a minute are
        // dropped.
        if (LAST_ASK.size() > 4096) LAST_ASK.values().removeIf(t -> now - t > 60_000L);
        return true;
    }

    /**
     * The lot board for one reader: lots waiting for the reader to collect,
     * the reader's own open lots newest first, then, if an item is named,
     * other sellers' open lots of it cheapest first.
     *
     * <p>Lots are packed in that order up to {@code ANSWER_CHARS} of stack
     * text, always taking at least one, with at most {@code LOTS_SENT} of other
     * sellers' lots. The index has one line per item on sale and is never cut.
     */
    public Answer rowsFor(UUID who, String want) {
        List<Lot> waiting = new ArrayList<>();
        List<Lot> mine = new ArrayList<>();
        List<Lot> listed = new ArrayList<>();
        // The TreeMap keeps the index sorted by item id.
        Map<String, int[]> traded = new TreeMap<>();
        Map<String, Long> last = new HashMap<>();
        for (Lot l : state.lots().values()) {
            // The waiting test must come before the open test. A closed lot that waits for someone
            // else is skipped, and closed lots never reach the index.
            if (!l.open() && speaks(who, l.collector())) { waiting.add(l); continue; }
            if (!l.open()) continue;
            // {count, least price} per item.
            int[] kind = traded.computeIfAbsent(l.itemId(),
                    k -> new int[]{0, Integer.MAX_VALUE});
            kind[0]++;
            kind[1] = Math.min(kind[1], l.price());
            last.merge(l.itemId(), l.listedAt(), Math::max);
            if (speaks(who, l.seller())) mine.add(l);
            else if (want != null && want.equals(l.itemId())) listed.add(l);
        }
        mine.sort(Comparator.comparingLong(Lot::listedAt).reversed());
        // Among lots with the same price, the older listing comes first.
        listed.sort(Comparator.<Lot>comparingInt(Lot::price).thenComparingLong(Lot::listedAt));

        // Per item: count, least price, newest listing, then the sales summary.
        List<String> index = new ArrayList<>();
        for (Map.Entry<String, int[]> e : traded.entrySet())
            index.add(e.getKey() + ";" + e.getValue()[0] + ";" + e.getValue()[1]
                    + ";" + last.getOrDefault(e.getKey(), 0L)
                    + ";" + LotSale.summary(state.lotSales(), e.getKey()));

        List<Lot> chosen = new ArrayList<>();
        long chars = 0;
        int count = 0;
        List<Lot> order = new ArrayList<>(waiting);
        order.addAll(mine);
        // Lots from index first on are other sellers' lots. Only those count toward LOTS_SENT, so
        // waiting and own lots are never dropped by that cap.
        int first = order.size();
        order.addAll(listed);
        for (int i = 0; i < order.size(); i++) {
            Lot lot = order.get(i);
            boolean own = i >= first;
            // The first lot is always taken, even past ANSWER_CHARS, so a reader with one very
            // large lot still sees it. Packing stops at the first lot that does not fit: a smaller
            // lot later in the order is not tried, so the order is kept.
            if (!chosen.isEmpty() && chars + lot.stack().length() > ANSWER_CHARS) break;
            if (own && count >= LOTS_SENT) break;
            chosen.add(lot);
            chars += lot.stack().length();
            if (own) count++;
        }

        List<String> rows = new ArrayList<>();
        List<String> stacks = new ArrayList<>();
        for (Lot lot : chosen) {
            // Each row is id;open (1 or 0);price;seller;seller name;listedAt;item;count, and its
            // stack text sits at the same position in stacks.
            rows.add(lot.id() + ";" + (lot.open() ? 1 : 0) + ";" + lot.price() + ";" + lot.seller()
                    + ";" + lot.sellerName() + ";" + lot.listedAt() + ";" + lot.itemId() + ";" + lot.count());
            stacks.add(lot.stack());
        }
        return new Answer(rows, stacks, index);
    }

    /**
     * An answer to {@link #rowsFor}: the chosen lot rows with their stack text,
     * and the whole board's index - per item, the count, the least it costs,
     * the newest listing and the sales summary.
     */
    public record Answer(List<String> rows, List<String> stacks, List<String> index) {}
}
