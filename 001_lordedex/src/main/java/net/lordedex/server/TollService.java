package net.lordedex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.land.Passage;
import net.lordedex.land.Tenure;
import net.lordedex.land.Title;
import net.lordedex.land.Ways;
import net.lordedex.money.Currency;

/**
 * Charges the passage toll to the person walking, crediting the holder of the land they are
 * crossing. Each chunk entered banks its fare against the holder, and the tab settles every minute
 * and whenever the journey ends. A shortfall does not block passage; it becomes an open
 * {@link Passage} owed to the holder, which the payer may pay down later.
 */
public final class TollService {

    /** A gap this long between a player's border crossings reads as their walk being over. */
    private static final long JOURNEY_GAP_MILLIS = 10_000L;
    /** How long a walker's running toll sits unpaid before it settles, in milliseconds. */
    private static final long SETTLE_EVERY_MILLIS = 60_000L;
    /** How many passage records are kept before settled ones are pruned. */
    private static final int MAX_RECORDS = 2000;

    /** The settle interval in whole seconds. */
    public static long settleEverySeconds() {
        // 60_000 ms divided by 1000 gives 60 seconds; the division truncates, so the interval must
        // stay a whole number of seconds to be reported exactly.
        return SETTLE_EVERY_MILLIS / 1000L;
    }

    /** One journey's running charge toward a single holder. */
    private static final class Tab {
        String holderName = "";
        int chunks;
        int owed;
        /** The whole fare of this journey; unlike {@code owed} it is not reset when the tab settles. */
        int run;
        long lastAt;
        /**
         * The settle clock starts when the tab opens, so a new tab first settles a full interval
         * after its first chunk rather than at once.
         */
        long settledAt;
        /**
         * Title keys already charged on this journey; a chunk re-entered before the journey ends
         * costs nothing more.
         */
        final Set<String> paidFor = new HashSet<>();

        Tab(long now) {
            settledAt = now;
        }
    }

    private final PolisState state;
    private final LandService land;
    private final TrespassService trespass;
    private final EnclosureService enclosures;

    /** Unsettled journeys per walker, keyed by the holder of the land they crossed. */
    private final Map<UUID, Map<UUID, Tab>> tabs = new HashMap<>();
    /** When each walker's journey began, passed to the fare calculation. */
    private final Map<UUID, Long> journeyStart = new HashMap<>();

    /** The running fare summed over every holder the walker crosses for. */
    private int running(UUID player) {
        Map<UUID, Tab> mine = tabs.get(player);
        if (mine == null) return 0;
        int run = 0;
        for (Tab tab : mine.values()) run += tab.run;
        return run;
    }

    /**
     * The walker's running toll when it has changed since last reported, or {@code -1} when it has
     * not.
     */
    public int meterFor(UUID player) {
        int run = running(player);
        Integer last = told.get(player);
        // With nothing told yet, a zero run is not reported. After a walk ends and the tabs clear,
        // the last figure told is still nonzero, so 0 is reported exactly once.
        if (last == null ? run == 0 : last == run) return -1;
        told.put(player, run);
        return run;
    }

    /** The meter as each walker was last told it, so an unmoved figure is sent once, not every step. */
    private final Map<UUID, Integer> told = new HashMap<>();

    /** The live open debt per (payer, holder) pair, so journeys against one holder accumulate. */
    private final Map<UUID, Map<UUID, Long>> openDebts = new HashMap<>();

    public TollService(PolisState state, LandService land, TrespassService trespass,
                       EnclosureService enclosures) {
        this.state = state;
        this.land = land;
        this.trespass = trespass;
        this.enclosures = enclosures;
        // Index the debts still open in the saved state.
        for (Passage passage : state.passages.values()) {
            if (!passage.settled()) {
                openDebts.computeIfAbsent(passage.payer(), id -> new HashMap<>())
                        .put(passage.holder(), passage.id());
            }
        }
    }

    /** Book any held crossings and settle the walker's tabs that are due. */
    public boolean follow(ServerPlayer player, long now) {
        // Held crossings are booked first so that they count toward this settle pass and toward
        // the walk's freshness.
        catchUp(player);
        return settleStale(player, now);
    }

    /** Record a chunk entered and bank its toll against its holder. */
    public void entered(ServerPlayer player, String dimension, int chunkX, int chunkZ, long now) {
        book(player, dimension, chunkX, chunkZ, now, false);
    }

    /**
     * A chunk crossed while its corridor data was not yet known, set aside to be booked later.
     *
     * @param dimension the world the chunk stands in.
     * @param chunkX the chunk grid x coordinate.
     * @param chunkZ the chunk grid z coordinate.
     * @param at when the crossing happened.
     */
    private record Waiting(String dimension, int chunkX, int chunkZ, long at) {}

    /** Chunks crossed before their corridor data was known, booked in order on catch-up. */
    private final Map<UUID, List<Waiting>> waiting = new HashMap<>();
    private static final int WAITING_MAX = 256;

    private void book(ServerPlayer player, String dimension, int chunkX, int chunkZ,
                      long now, boolean mayCompute) {
        Title title = land.heldAt(dimension, chunkX, chunkZ);
        int toll = Ways.tollOf(title);
        if (toll <= 0) return;                              // nothing to charge here

        // Walkers exempt from this holder's toll pass free.
        if (trespass.ridesFree(player.getUUID(), title.owner())) return;

        // Whether the chunk lies on the walker's corridor out; null while not yet known.
        Boolean wayOut = enclosures.corridorKnown(player.getUUID(), dimension, chunkX, chunkZ);
        // Only catch-up passes true, so an ordinary step never computes a corridor.
        if (wayOut == null && mayCompute) {
            // Only while catching up may the corridor be computed.
            wayOut = enclosures.onCorridor(player.getUUID(), dimension, chunkX, chunkZ);
        }
        if (wayOut == null) {
            // Corridor data is not known yet; hold the crossing to book later.
            List<Waiting> mine = waiting.computeIfAbsent(player.getUUID(), id -> new ArrayList<>());
            // Past 256 held crossings, further ones are dropped and never charged.
            if (mine.size() < WAITING_MAX) mine.add(new Waiting(dimension, chunkX, chunkZ, now));
            return;
        }
        Map<UUID, Tab> mine = tabs.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
        // An empty tab map means no journey is under way, so this chunk starts one; settleStale
        // empties the map when a walk ends.
        if (mine.isEmpty()) journeyStart.put(player.getUUID(), now);
        // The fare is adjusted before the corridor cap, so the cap of 1 applies to the adjusted
        // fare.
        toll = Tenure.fareFor(title, toll, journeyStart.getOrDefault(player.getUUID(), now));
        if (wayOut) {
            // A corridor chunk costs at most 1.
            toll = Math.min(toll, 1);
        }
        Tab tab = mine.computeIfAbsent(title.owner(), holder -> new Tab(now));
        // A repeat chunk still refreshes lastAt, keeping the walk alive, but the fare computed
        // above is discarded.
        if (!tab.paidFor.add(title.key())) {
            tab.lastAt = now;
            return;                                         // this journey already paid for this chunk
        }
        tab.holderName = title.ownerName();
        tab.chunks++;
        tab.owed += toll;
        tab.run += toll;
        tab.lastAt = now;
    }

    /** Book the crossings held while their corridor data was unknown. */
    private void catchUp(ServerPlayer player) {
        // The list is removed before replay, so a crossing that is still unresolved goes into a
        // fresh list and not the one being iterated.
        List<Waiting> mine = waiting.remove(player.getUUID());
        if (mine == null) return;
        for (Waiting held : mine) {
            book(player, held.dimension(), held.chunkX(), held.chunkZ(), held.at(), true);
        }
    }

    /** Settle the tabs that are due, and settle and close them all once the walk is over. */
    private boolean settleStale(ServerPlayer player, long now) {
        Map<UUID, Tab> mine = tabs.get(player.getUUID());
        if (mine == null || mine.isEmpty()) return false;
        long freshest = 0L;
        for (Tab tab : mine.values()) freshest = Math.max(freshest, tab.lastAt);
        // The walk is over when even the most recently touched tab is idle for 10 s. For example,
        // a last crossing at 100_000 ms is over at now = 110_000 ms.
        boolean over = now - freshest >= JOURNEY_GAP_MILLIS;
        boolean changed = false;
        for (var entry : mine.entrySet()) {
            Tab tab = entry.getValue();
            // Each holder's tab keeps its own minute clock, but once the walk is over every tab
            // settles whatever its clock says.
            if (over || now - tab.settledAt >= SETTLE_EVERY_MILLIS) {
                tab.settledAt = now;
                changed |= settle(player, entry.getKey(), tab, now);
            }
        }
        if (over) {
            // The tabs are cleared only after they settle, so nothing banked is lost when the
            // journey closes.
            mine.clear();
            journeyStart.remove(player.getUUID());
        }
        return changed;
    }

    /** Settle and close every journey of this walker. */
    public boolean settleAll(ServerPlayer player) {
        if (player == null) return false;
        // Held crossings are booked before the tabs are removed, so they are charged rather than
        // dropped.
        catchUp(player);
        Map<UUID, Tab> mine = tabs.remove(player.getUUID());
        journeyStart.remove(player.getUUID());
        told.remove(player.getUUID());
        if (mine == null) return false;
        // This path uses the wall clock rather than a caller's now.
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (var entry : mine.entrySet()) {
            changed |= settle(player, entry.getKey(), entry.getValue(), now);
        }
        return changed;
    }

    /** Take what the purse will bear of a tab, land it, and book any shortfall as an open debt. */
    private boolean settle(ServerPlayer player, UUID holder, Tab tab, long now) {
        int chunks = tab.chunks;
        int fresh = tab.owed;
        // Counters are reset before the zero check, so an empty tab still comes away cleared.
        tab.chunks = 0;
        tab.owed = 0;
        if (fresh <= 0) return false;

        Passage debt = openDebt(player.getUUID(), holder);
        int owedBefore = debt == null ? 0 : debt.owed();
        // The old debt joins the bill so that payment clears it first. With 5 owed before, a fare
        // of 3 and 6 payable, 5 clears the debt, 1 goes to the fare, and the shortfall is 2.
        int wanted = fresh + owedBefore;
        // Only coin that actually lands may count as paid. The credit side is capped by the
        // holder's headroom, so what the walker hands over is capped to match.
        int paid = Math.min(wanted, Math.min(Purse.reach(state, player), Purse.room(state, holder)));
        // A failed spend turns the whole amount into debt; no credit is made.
        if (paid > 0 && !Purse.spend(state, player, paid, "polis.move.toll_paid", tab.holderName)) paid = 0;
        if (paid > 0) {
            Purse.credit(state, holder, paid, "polis.move.toll_earned", player.getGameProfile().getName());
            Milestones.award(player, Milestone.TOLL_PAID);
            Milestones.award(player.server, holder, Milestone.TOLL_EARNED);
            Herald.chat(holder, ChatFormatting.AQUA, "polis.chat.toll_earned",
                    player.getGameProfile().getName(), Currency.format(paid));
        }

        // What was paid goes to the open debt before it touches anything new.
        int debtPaid = Math.min(paid, owedBefore);
        if (debt != null) {
            debt.pay(debtPaid, now);
            if (debt.settled()) {
                Map<UUID, Long> byHolder = openDebts.get(player.getUUID());
                if (byHolder != null) byHolder.remove(holder);
            }
        }
        // Only the part of the payment beyond the old debt counts against this fare.
        int shortfall = fresh - (paid - debtPaid);
        if (shortfall <= 0) return true;

        // The rest the walker could not pay becomes, or lands on, the open debt.
        if (debt == null || debt.settled()) {
            debt = new Passage(state.nextPassageId++, player.getUUID(), player.getGameProfile().getName(),
                    holder, tab.holderName, now);
            state.passages.put(debt.id(), debt);
            openDebts.computeIfAbsent(player.getUUID(), id -> new HashMap<>())
                    .put(holder, debt.id());
            // The new passage is already indexed as open, so pruning cannot drop it.
            prune();
        }
        // The tab's full chunk count is recorded, including the chunks whose fare was paid.
        debt.add(chunks, shortfall, now);
        Herald.chat(player.getUUID(), ChatFormatting.GOLD, "polis.chat.toll_owed",
                tab.holderName, Currency.format(debt.owed()));
        Herald.chat(holder, ChatFormatting.GOLD, "polis.chat.toll_unpaid",
                player.getGameProfile().getName(), Currency.format(shortfall));
        return true;
    }

    /** Open debts with any of these parties as payer or holder, newest first, as semicolon-separated rows. */
    public List<String> debtRows(List<UUID> parties) {
        List<Passage> open = new ArrayList<>();
        for (Passage passage : state.passages.values()) {
            if (passage.settled() || passage.owed() <= 0) continue;
            if (parties.contains(passage.payer()) || parties.contains(passage.holder())) open.add(passage);
        }
        // Newest first, by the time each debt last changed.
        open.sort((a, b) -> Long.compare(b.lastAt(), a.lastAt()));
        List<String> rows = new ArrayList<>();
        for (Passage passage : open) {
            rows.add(passage.id() + ";" + passage.payer() + ";" + passage.payerName() + ";"
                    + passage.holder() + ";" + passage.holderName() + ";" + passage.owed()
                    + ";" + passage.chunks() + ";" + passage.lastAt());
        }
        return rows;
    }

    /** The payer's open debts to these holders, newest first. */
    public List<Passage> owedBy(UUID payer, List<UUID> holders) {
        List<Passage> open = new ArrayList<>();
        for (Passage passage : state.passages.values()) {
            if (passage.settled() || passage.owed() <= 0) continue;
            if (!payer.equals(passage.payer())) continue;
            if (holders.contains(passage.holder())) open.add(passage);
        }
        open.sort((a, b) -> Long.compare(b.lastAt(), a.lastAt()));
        return open;
    }

    /** Write one debt off outright, settled to zero with nothing carried. */
    void forgive(Passage debt) {
        // The debt is closed by paying its full amount on the record; no coin moves.
        debt.pay(debt.owed(), System.currentTimeMillis());
        Map<UUID, Long> byHolder = openDebts.get(debt.payer());
        if (byHolder != null) byHolder.remove(debt.holder());
    }

    /**
     * Write off every open debt owed <em>to</em> this holder.
     *
     * @return the debts written off.
     */
    public List<Passage> forgiveOwedTo(UUID holder) {
        List<Passage> written = new ArrayList<>();
        for (Passage debt : state.passages.values()) {
            if (debt.settled() || debt.owed() <= 0 || !holder.equals(debt.holder())) continue;
            written.add(debt);
        }
        // Debts are gathered first and written off in a second pass.
        for (Passage debt : written) forgive(debt);
        return written;
    }

    /** Pay one open debt from the walker's own purse. */
    public Result payDebt(ServerPlayer player, long passageId) {
        Passage debt = state.passages.get(passageId);
        if (debt == null || debt.settled() || debt.owed() <= 0) {
            return Result.fail("polis.err.debt_gone");
        }
        if (!player.getUUID().equals(debt.payer())) return Result.fail("polis.err.not_your_debt");
        // May take less than is owed, which leaves the debt open but smaller.
        int paid = collect(debt, player, debt.owed());
        if (paid <= 0) return Result.fail("polis.err.no_coin");
        Herald.chat(debt.holder(), ChatFormatting.AQUA, "polis.chat.toll_earned",
                player.getGameProfile().getName(), Currency.format(paid));
        return debt.settled()
                ? Result.ok("polis.msg.debt_cleared", debt.holderName())
                : Result.ok("polis.msg.debt_part_paid", Currency.format(paid), Currency.format(debt.owed()));
    }

    /**
     * Move coin from the payer toward one debt, to its holder, closing or thinning it.
     *
     * @param debt the open passage being settled.
     * @param payer the online payer, or null to draw from the payer's stored balance.
     * @param limit the most to take this time, or {@link Passage#owed()} for all.
     * @return the coin actually moved.
     */
    int collect(Passage debt, ServerPlayer payer, int limit) {
        int wanted = Math.min(debt.owed(), limit);
        // An offline payer is drawn from the stored balance through take rather than spend.
        int paid = Math.min(wanted, payer != null ? Purse.reach(state, payer) : Purse.balance(state, debt.payer()));
        // Bounded by what the holder can take in, so the spend below never takes coin the holder
        // could not receive.
        paid = Math.min(paid, Purse.room(state, debt.holder()));
        if (paid <= 0) return 0;
        boolean took = payer != null
                ? Purse.spend(state, payer, paid, "polis.move.toll_paid", debt.holderName())
                : Purse.take(state, debt.payer(), paid, "polis.move.toll_paid", debt.holderName());
        // Nothing is credited unless the coin actually left the payer.
        if (!took) return 0;
        Purse.credit(state, debt.holder(), paid, "polis.move.toll_earned", debt.payerName());
        debt.pay(paid, System.currentTimeMillis());
        if (debt.settled()) {
            Map<UUID, Long> byHolder = openDebts.get(debt.payer());
            if (byHolder != null) byHolder.remove(debt.holder());
        }
        return paid;
    }

    /** How long a debt may go untouched before it lapses, in milliseconds. */
    private static final long LAPSE_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private long lastLapse;

    /**
     * Expire long-unpaid debts: written off, never charged again, and their holder told.
     *
     * @param now the current instant.
     * @return true when at least one debt lapsed.
     */
    public boolean lapse(long now) {
        // Runs at most once a minute. lastLapse starts at 0, so the first call always runs.
        if (now - lastLapse < SETTLE_EVERY_MILLIS) return false;
        lastLapse = now;
        List<Passage> lapsed = new ArrayList<>();
        for (Passage passage : state.passages.values()) {
            if (passage.settled() || passage.owed() <= 0) continue;
            // Lapses only when idle strictly longer than 30 days.
            if (now - passage.lastAt() > LAPSE_MILLIS) lapsed.add(passage);
        }
        for (Passage debt : lapsed) {
            // Written off before being flagged as lapsed.
            forgive(debt);
            debt.lapsed(true);
            // Tell the holder the debt lapsed.
            Herald.tell(debt.holder(), ChatFormatting.GRAY, "", "polis.chat.toll_lapsed",
                    debt.payerName());
        }
        return !lapsed.isEmpty();
    }

    private Passage openDebt(UUID payer, UUID holder) {
        Map<UUID, Long> byHolder = openDebts.get(payer);
        Long id = byHolder == null ? null : byHolder.get(holder);
        return id == null ? null : state.passages.get(id);
    }

    /** Whether a passage is still indexed as an open debt. */
    private boolean isOpenDebt(long passageId) {
        // A linear scan over every payer's index; prune calls it once per passage.
        for (Map<UUID, Long> byHolder : openDebts.values()) {
            if (byHolder.containsValue(passageId)) return true;
        }
        return false;
    }

    /** Drop settled records once there are more than {@link #MAX_RECORDS}. */
    private void prune() {
        if (state.passages.size() <= MAX_RECORDS) return;
        // Only debts that are both settled AND no longer open may be dropped; pruning an open
        // debt would orphan it.
        List<Long> spendable = new ArrayList<>();
        for (Passage passage : state.passages.values()) {
            if (passage.settled() && !isOpenDebt(passage.id())) spendable.add(passage.id());
        }
        // With 2003 records, up to 3 settled ones are dropped, in the order the map yields them.
        // If fewer are settled, the store stays above the cap.
        int excess = state.passages.size() - MAX_RECORDS;
        for (int i = 0; i < excess && i < spendable.size(); i++) {
            state.passages.remove(spendable.get(i));
        }
    }
}
