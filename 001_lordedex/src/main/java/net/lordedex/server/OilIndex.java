package net.lordedex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.Items;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Throat;
import net.lordedex.market.EnergyPrice;
import net.lordedex.market.OilGoods;
import net.lordedex.market.OilPrice;
import net.lordedex.market.Trade;
import net.lordedex.money.Currency;

/**
 * The weekly oil book: every closed week is written down next to what the
 * drums were selling for, and the current figures are exported for the site.
 */
public final class OilIndex {
    /** Weeks kept in the book. */
    public static final int WEEKS_KEPT = 12;

    /** One week in millis. */
    static final long WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000L;

    /** Goods shown on the counter. */
    public static final int GOODS_MOST = 16;

    /** Days of sales shown on a week's page. */
    public static final int RECENT_DAYS = 7;

    /** How many lots a tally keeps. */
    static final int LOTS_MOST = 256;

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private OilIndex() {}

    // --- the shelves -------------------------------------------------------

    /** One week in the book. */
    public static final class Week {
        public long weekStart;
        public long drawn;
        public long cap;
        public int seeps;
        public String benchmark = "";
        public int median;
        public int volume;
        /** As "name;buckets;deliveries;deepest". */
        public List<String> haulers = new ArrayList<>();
        public long crossed;
        public int mean;
        public boolean thin;
        public int sellers;
        public long priced;
        /** The lots behind this week's median, kept only for the newest four;
         *  past that the median alone is printed. */
        public List<OilPrice.Lot> lots = new ArrayList<>();
        public long out;
        public long byTrain;
        /** The basket's other drum goods, as a line per good. */
        public List<GoodPrice> prices = new ArrayList<>();
    }

    /** One good's price as it stood at the close of a week. */
    public static final class GoodPrice {
        public String item = "";
        public int median;
        public int mean;
        public boolean thin;
        /** Full form lives for the same four weeks as the benchmark's; past that
         *  the median and the verdict remain. */
        public List<OilPrice.Lot> lots = new ArrayList<>();
    }

    private static volatile List<EnergyPrice.Use> basket = List.of();

    /** Replace the energy basket; null clears it. */
    public static void basket(List<EnergyPrice.Use> uses) {
        // Copied into an immutable list and published through the volatile field, so readers see
        // either the old basket or the whole new one.
        basket = uses == null ? List.of() : List.copyOf(uses);
    }

    // --- accumulation ------------------------------------------------------

    /** Count a drum sale into this week's tally. */
    public static void sold(PolisState state, String itemId, UUID buyer,
                            UUID seller, int quantity, int per, long now) {
        // Sales of non-drum goods or of no units leave the tally untouched.
        if (quantity <= 0 || !OilGoods.isDrum(itemId)) return;
        // Marks when the tally began covering; priced() uses it to decide whether the ledger has
        // to fill in the week.
        if (state.oilTallySince <= 0L) state.oilTallySince = now;
        OilTally t = state.oilTally.computeIfAbsent(itemId, k -> new OilTally());
        t.units += quantity;
        // Widened before multiplying, e.g. 100000 units at 50000 coins is 5,000,000,000, which
        // would overflow an int.
        t.value += (long) quantity * per;
        t.sales++;
        // Every sale is counted above; only arm's-length ones feed the price.
        if (trusted(state, buyer, seller, now)) {
            OilPrice.add(t.lots, seller.toString(), per, quantity, LOTS_MOST);
        }
    }

    /** Whether a trade between these two counts as arm's length. */
    static boolean trusted(PolisState s, UUID buyer, UUID seller, long now) {
        return Trust.armsLength(s, buyer, seller, now);
    }

    /** Write the page for the week that just ended and reset the tally. */
    public static Week close(PolisState state, long weekStart,
                             List<Haulers.Named> haulers) {
        // Closing a week that is already in the book returns the stored page and leaves the tally
        // alone.
        for (Week w : state.oilWeeks) if (w.weekStart == weekStart) return w;

        Week w = new Week();
        w.weekStart = weekStart;

        // What the seeps drew in this week, against their caps.
        for (ChartedSeep seep : state.seeps.values()) {
            ChartedSeep.Week closed = seep.lastWeek();
            // Only seeps whose last closed week is this week are counted.
            if (closed == null || closed.weekStart != weekStart) continue;
            w.seeps++;
            w.drawn += closed.drawn;
            w.cap += seep.capOf(closed);
        }

        // The benchmark, if one is set.
        w.benchmark = OilGoods.benchmark();
        // With no benchmark set, the week's median, volume, sellers and mean stay zero.
        if (!w.benchmark.isEmpty()) price(state, w, weekStart);

        // Every other drum good the basket buys.
        for (String item : basketGoods(w.benchmark)) {
            Priced p = priced(state, item, weekStart);
            GoodPrice gp = new GoodPrice();
            gp.item = item;
            gp.median = p.median;
            gp.thin = p.thin;
            gp.lots = p.lots;
            // Mean over this week's lots and those of the three weeks before it.
            gp.mean = OilPrice.trimmedMean(span(state, item, p.lots, weekStart));
            w.prices.add(gp);
        }

        for (Haulers.Named name : haulers) {
            w.haulers.add(String.join(";", Naming.clean(name.name()),
                    String.valueOf(name.buckets()), String.valueOf(name.deliveries()),
                    String.valueOf(name.deepest())));
        }

        // The lines: what crossed the borders, and how much moved out.
        w.crossed = state.oilCrossed;
        w.byTrain = state.oilByTrain;
        // Integer division truncates, e.g. 2500 millibuckets become 2 buckets.
        w.out = state.oilOutMb / 1000; // millibuckets to buckets

        state.oilWeeks.add(w);
        // Sorted oldest first, so the trim below drops the oldest weeks even when an earlier week
        // is closed late.
        state.oilWeeks.sort(Comparator.comparingLong(x -> x.weekStart));
        while (state.oilWeeks.size() > WEEKS_KEPT) state.oilWeeks.remove(0);
        // Only four lists live; the medians printed above are the history.
        for (int i = 0; i < state.oilWeeks.size() - 4; i++) {
            // The newest four weeks keep their lots because span() reads back three weeks from the
            // next close. Clearing more would thin that mean.
            Week old = state.oilWeeks.get(i);
            old.lots = new ArrayList<>();
            for (GoodPrice g : old.prices) g.lots = new ArrayList<>();
        }

        // Only the drum tally resets here; oilCrossed, oilByTrain and oilOutMb are left as they
        // are.
        state.oilTally.clear();
        // Starting at the next week's start, the next close sees the tally as covering the whole
        // week and skips the ledger.
        state.oilTallySince = weekStart + WEEK_MILLIS;
        return w;
    }

    /** A week's benchmark price from the accumulated sales and the weeks behind it. */
    private static void price(PolisState state, Week w, long weekStart) {
        Priced p = priced(state, w.benchmark, weekStart);
        // Volume is a long, so it is clamped before being stored as an int.
        w.volume = (int) Math.min(Integer.MAX_VALUE, p.volume);
        w.median = p.median;
        w.sellers = OilPrice.sellers(p.lots);
        w.priced = OilPrice.units(p.lots);
        w.thin = p.thin;
        w.lots = p.lots;
        w.mean = OilPrice.trimmedMean(span(state, w.benchmark, w.lots, weekStart));
    }

    private record Priced(long volume, int median, boolean thin, List<OilPrice.Lot> lots) {}

    /** Median and volume for one good: the tally's lots, topped up from the
     *  trade ledger when the tally did not cover the whole week. */
    private static Priced priced(PolisState state, String itemId, long weekStart) {
        OilTally t = state.oilTally.get(itemId);
        List<OilPrice.Lot> lots = t == null ? List.of() : t.lots;
        // The tally is partial when it never started or started after the week began. Then the
        // trade ledger fills in.
        boolean partial = state.oilTallySince <= 0L || state.oilTallySince > weekStart;
        long volume = t == null ? 0 : t.units;
        int median = 0;
        if (partial) {
            long weekEnd = weekStart + WEEK_MILLIS;
            List<Trade> sold = sales(state, itemId, weekStart, weekEnd);
            long counted = 0;
            for (Trade x : sold) counted += x.quantity();
            // Max, not sum, since the tally and the ledger count the same sales.
            volume = Math.max(volume, counted);
            // The ledger median is used only when there are no arm's-length lots. Otherwise the
            // line below overrides it.
            if (lots.isEmpty()) median = Trade.medianPrice(sold);
        }
        if (!lots.isEmpty()) median = OilPrice.median(lots);
        List<OilPrice.Lot> copied = new ArrayList<>();
        // Each lot is copied, so the week's page shares no lot objects with the tally.
        for (OilPrice.Lot l : lots) copied.add(new OilPrice.Lot(l.seller, l.price, l.units));
        // Thinness is judged on the arm's-length lots only, even when the median came from the
        // ledger.
        return new Priced(volume, median, OilPrice.thin(lots), copied);
    }

    /** This week's lots plus those kept from the three weeks before. */
    private static List<OilPrice.Lot> span(PolisState state, String itemId,
                                           List<OilPrice.Lot> thisWeek, long weekStart) {
        List<OilPrice.Lot> span = new ArrayList<>(thisWeek);
        // A week starting exactly three weeks back is included. The week itself is excluded by the
        // upper bound.
        long from = weekStart - 3 * WEEK_MILLIS;
        for (Week kept : state.oilWeeks) {
            if (kept.weekStart >= from && kept.weekStart < weekStart) {
                span.addAll(lotsOf(kept, itemId));
            }
        }
        return span;
    }

    /** The lots one good had in one week. */
    private static List<OilPrice.Lot> lotsOf(Week w, String itemId) {
        // Matched against that week's own benchmark, so after a benchmark change the good is found
        // among the week's other prices, or has no lots.
        if (itemId.equals(w.benchmark)) return w.lots;
        for (GoodPrice g : w.prices) if (itemId.equals(g.item)) return g.lots;
        return List.of();
    }

    /** The drum goods in the basket, other than the benchmark. */
    private static Set<String> basketGoods(String benchmark) {
        // Keeps basket order and drops goods that appear in several basket lines.
        Set<String> goods = new LinkedHashSet<>();
        for (EnergyPrice.Use use : basket) {
            if (!use.itemId().equals(benchmark) && OilGoods.isDrum(use.itemId())) {
                goods.add(use.itemId());
            }
        }
        return goods;
    }

    // --- coin reference ----------------------------------------------------

    /** The coin figures the basket costs, as the book knows them. */
    record Energy(int drumCoins, boolean thin, int coinsPerBar, long barsTenths,
                  List<EnergyLine> lines) {}

    /** One basket line with the reference price its quantity would cost. */
    record EnergyLine(String label, String itemId, double per, int coins, boolean thin) {}

    /** The basket priced against the iron bar rate in force and the latest
     *  closed week's prices. */
    static Energy energy(PolisState state) {
        // The book is sorted by start, so the last entry is the newest closed week.
        Week last = state.oilWeeks.isEmpty() ? null
                : state.oilWeeks.get(state.oilWeeks.size() - 1);
        int coinsPerBar = Currency.rateFor(Items.IRON_INGOT, state.standard());
        // With no closed week yet, every price and coin figure is zero.
        int drum = last == null ? 0 : EnergyPrice.drumPrice(last.mean, last.median);
        boolean thin = last != null && last.thin;
        List<EnergyLine> lines = new ArrayList<>();
        for (EnergyPrice.Use use : basket) {
            int per = 0;
            boolean t = false;
            if (last != null && use.itemId().equals(last.benchmark)) {
                per = drum;
                t = thin;
            } else if (last != null) {
                for (GoodPrice g : last.prices) {
                    if (use.itemId().equals(g.item)) {
                        per = EnergyPrice.drumPrice(g.mean, g.median);
                        t = g.thin;
                    }
                }
            }
            lines.add(new EnergyLine(use.label(), use.itemId(), use.per(),
                    EnergyPrice.coins(use.per(), per), t));
        }
        return new Energy(drum, thin, coinsPerBar,
                EnergyPrice.barsTenths(drum, coinsPerBar), lines);
    }

    // --- season reference ---------------------------------------------------

    /** The ceiling in force and the one that comes next. */
    record Season(long capNow, long capNext, int seeps) {}

    /** The summed weekly caps of all seeps now and next. capNext is -1 when
     *  there are no seeps or any seep has no next cap. */
    static Season season(PolisState state, long now) {
        long capNow = 0;
        long capNext = 0;
        boolean computable = !state.seeps.isEmpty();
        for (ChartedSeep seep : state.seeps.values()) {
            Throat t = SeepRegister.throat(seep, now);
            capNow += t.weeklyCap();
            // One seep with no next cap makes capNext -1, while capNow still sums every seep.
            if (t.nextWeeklyCap() < 0) computable = false;
            else capNext += t.nextWeeklyCap();
        }
        return new Season(capNow, computable ? capNext : -1L, state.seeps.size());
    }

    /** The priced basket as JSON. */
    static JsonObject energyJson(PolisState state) {
        Energy e = energy(state);
        JsonObject home = new JsonObject();
        home.addProperty("benchmark", OilGoods.benchmark());
        home.addProperty("drumCoins", e.drumCoins());
        home.addProperty("thin", e.thin());
        home.addProperty("ironCoinsPerBar", e.coinsPerBar());
        // Tenths become a decimal, e.g. 25 is 2.5 bars.
        home.addProperty("barsPerDrum", e.barsTenths() / 10.0);
        JsonArray basket = new JsonArray();
        for (EnergyLine l : e.lines()) {
            JsonObject row = new JsonObject();
            row.addProperty("label", l.label());
            row.addProperty("item", l.itemId());
            row.addProperty("per", l.per());
            row.addProperty("coins", l.coins());
            row.addProperty("thin", l.thin());
            basket.add(row);
        }
        home.add("basket", basket);
        return home;
    }

    // --- the twin ----------------------------------------------------------

    /**
     * The index as the site reads it, one string per line:
     *
     * {@code bench;<item>}
     * {@code week;<start>;<drawn>;<cap>;<seeps>;<median>;<volume>;<crossed>;
     *   <mean>;<thin 1/0>;<out>;<byTrain>}
     * {@code good;<item>;<last>;<volume>;<sales>;<sinceVolume>;<sinceSales>}
     * {@code line;<crossed>;<out>;<byTrain>}
     * followed by the pipeline rows, then
     * {@code turn;<millis that the week ends>}
     * {@code season;<capNow>;<capNext>;<seeps>}
     * {@code energy;<label>;<coins>;<thin 1/0>}
     * {@code mint;<barsTenths>;<coinsPerBar>;<drumCoins>;<thin 1/0>}
     */
    public static List<String> rows(PolisState state, long now) {
        List<String> out = new ArrayList<>();
        out.add("bench;" + OilGoods.benchmark());
        for (Week w : state.oilWeeks) {
            out.add(String.join(";", "week", String.valueOf(w.weekStart),
                    String.valueOf(w.drawn), String.valueOf(w.cap),
                    String.valueOf(w.seeps), String.valueOf(w.median),
                    String.valueOf(w.volume), String.valueOf(w.crossed),
                    String.valueOf(w.mean), w.thin ? "1" : "0",
                    String.valueOf(w.out), String.valueOf(w.byTrain)));
        }
        for (Good g : goods(state, now)) {
            out.add(String.join(";", "good", g.itemId(), String.valueOf(g.last()),
                    String.valueOf(g.volume()), String.valueOf(g.sales()),
                    String.valueOf(g.sinceVolume()), String.valueOf(g.sinceSales())));
        }
        // This week's lines, live, not as they stood at last close.
        out.add(String.join(";", "line", String.valueOf(state.oilCrossed),
                String.valueOf(state.oilOutMb / 1000), String.valueOf(state.oilByTrain)));
        out.addAll(Pipelines.rows(state));
        long turn = nextTurn(now);
        // The turn row is left out when the week start is unknown.
        if (turn > 0) out.add("turn;" + turn);
        Season season = season(state, now);
        out.add(String.join(";", "season", String.valueOf(season.capNow()),
                String.valueOf(season.capNext()), String.valueOf(season.seeps())));
        Energy energy = energy(state);
        for (EnergyLine e : energy.lines()) {
            out.add(String.join(";", "energy", e.label(),
                    String.valueOf(e.coins()), e.thin() ? "1" : "0"));
        }
        out.add(String.join(";", "mint", EnergyPrice.tenths(energy.barsTenths()),
                String.valueOf(energy.coinsPerBar()), String.valueOf(energy.drumCoins()),
                energy.thin() ? "1" : "0"));
        return out;
    }

    /** Millis at which the current week ends; -1 when the week start is unknown. */
    static long nextTurn(long now) {
        long start = PolisApi.seeps().weekStart(now);
        return start < 0 ? -1L : start + WEEK_MILLIS;
    }

    /** One good's running page. {@code volume}/{@code sales} cover the last
     *  seven days of trades; {@code sinceVolume}/{@code sinceSales} are the
     *  tally since the turn. */
    record Good(String itemId, int last, int volume, int sales,
                long sinceVolume, int sinceSales) {}

    /** Up to {@link #GOODS_MOST} drums, in the order OilGoods lists them. */
    private static List<Good> goods(PolisState state, long now) {
        List<Good> out = new ArrayList<>();
        for (String itemId : OilGoods.drums()) {
            // Goods past GOODS_MOST are dropped, in the order OilGoods lists them.
            if (out.size() >= GOODS_MOST) break;
            int last = 0;
            long newest = Long.MIN_VALUE;
            for (Trade t : state.trades) {
                // With >= a later ledger entry wins a timestamp tie. With no trades, last stays 0.
                if (t.itemId().equals(itemId) && t.timestamp() >= newest) {
                    newest = t.timestamp();
                    last = t.pricePerUnit();
                }
            }
            // What the market bought lately, read back from the trade ledger.
            List<Trade> recent = sales(state, itemId, now - RECENT_DAYS * DAY_MILLIS, now + 1);
            int recentVolume = 0;
            for (Trade t : recent) recentVolume += t.quantity();
            OilTally t = state.oilTally.get(itemId);
            out.add(new Good(itemId, last, recentVolume, recent.size(),
                    t == null ? 0 : t.units, t == null ? 0 : t.sales));
        }
        return out;
    }

    /**
     * Half-open range: from is included and to is excluded.
     */
    private static List<Trade> sales(PolisState state, String itemId, long from, long to) {
        List<Trade> out = new ArrayList<>();
        for (Trade t : state.trades) {
            if (t.itemId().equals(itemId) && t.timestamp() >= from && t.timestamp() < to) {
                out.add(t);
            }
        }
        return out;
    }

    // --- the open door -----------------------------------------------------

    /** Build the index struct for the launcher/site twin. Derived, not stored. */
    public static JsonObject export(PolisState state, long now) {
        JsonObject index = new JsonObject();
        index.addProperty("benchmark", OilGoods.benchmark());

        JsonArray weeks = new JsonArray();
        for (Week w : state.oilWeeks) {
            JsonObject row = new JsonObject();
            row.addProperty("weekStart", w.weekStart);
            row.addProperty("drawn", w.drawn);
            row.addProperty("weeklyCap", w.cap);
            row.addProperty("seeps", w.seeps);
            row.addProperty("benchmark", w.benchmark);
            row.addProperty("median", w.median);
            row.addProperty("volume", w.volume);
            row.addProperty("crossed", w.crossed);
            JsonArray named = new JsonArray();
            for (String h : w.haulers) {
                String[] f = h.split(";");
                // Hauler rows with fewer than four fields are skipped.
                if (f.length < 4) continue;
                JsonObject o = new JsonObject();
                o.addProperty("name", f[0]);
                o.addProperty("buckets", Long.parseLong(f[1]));
                o.addProperty("deliveries", Integer.parseInt(f[2]));
                o.addProperty("deepest", Integer.parseInt(f[3]));
                named.add(o);
            }
            row.add("haulers", named);
            row.addProperty("mean4w", w.mean);
            row.addProperty("thin", w.thin);
            row.addProperty("sellers", w.sellers);
            row.addProperty("pricedUnits", w.priced);
            row.addProperty("out", w.out);
            row.addProperty("byTrain", w.byTrain);
            weeks.add(row);
        }
        index.add("weeks", weeks);

        JsonArray goods = new JsonArray();
        for (Good g : goods(state, now)) {
            JsonObject row = new JsonObject();
            row.addProperty("item", g.itemId());
            row.addProperty("last", g.last());
            row.addProperty("weekVolume", g.volume());
            row.addProperty("weekSales", g.sales());
            row.addProperty("sinceTurnVolume", g.sinceVolume());
            row.addProperty("sinceTurnSales", g.sinceSales());
            goods.add(row);
        }
        index.add("goods", goods);

        index.addProperty("crossedThisWeek", state.oilCrossed);
        index.add("pipelines", Pipelines.export(state));
        index.addProperty("outThisWeek", state.oilOutMb / 1000);
        index.addProperty("byTrainThisWeek", state.oilByTrain);

        long turn = nextTurn(now);
        // An unknown turn, -1, is written as 0, while capNext keeps its -1.
        index.addProperty("nextTurn", Math.max(0L, turn));
        Season season = season(state, now);
        index.addProperty("weeklyCapNow", season.capNow());
        index.addProperty("weeklyCapNextSeason", season.capNext());

        index.add("energy", energyJson(state));

        return index;
    }
}
