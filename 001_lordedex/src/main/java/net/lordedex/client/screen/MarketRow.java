package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lordedex.client.ClientState;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;

/** One tradable good, as the market folds the book into a table of. */
public record MarketRow(
        String itemId, String name,
        int bestAsk, int bestBid,
        int askVolume, int bidVolume,
        int lastPrice, int delta, int trades) {

    /** Nobody is offering, so the row carries no price -- never a stale 0c read as a free good. */
    public boolean noOffer() { return bestAsk <= 0; }

    /** The price a row is judged by: the cheapest to buy, then the last struck, then the best bid. */
    public int headlinePrice() { return bestAsk > 0 ? bestAsk : lastPrice > 0 ? lastPrice : bestBid; }

    /** The folded table is cached against the snapshot revision and the query: building it walks every synced order. */
    public static List<MarketRow> of(String query) {
        String needle = query == null ? "" : query;
        long revision = ClientState.revision();
        // The table is rebuilt only when the snapshot revision or the raw query changes; every
        // caller in between gets the same list.
        if (revision != foldedAt || !needle.equals(foldedFor)) {
            folded = build(needle);
            foldedAt = revision;
            foldedFor = needle;
        }
        return folded;
    }

    private static List<MarketRow> folded = List.of();
    /**
     * -1 and null make the first call build, unless the revision is itself -1.
     */
    private static long foldedAt = -1;
    private static String foldedFor = null;

    /**
     * Folds the synced book into a row per good: asks and bids, the last
     * price and its delta and the trades struck. A row has an ask, a bid or
     * both -- but goods with a quote survive with both empty, so the table
     * can say no one sells them rather than pretend they never existed.
     */
    public static List<MarketRow> build(String query) {
        // Insertion order is kept, so ties in the sort stay in first-seen order: sellers' goods,
        // then buyers', then quoted.
        Map<String, List<Order>> asks = new LinkedHashMap<>();
        Map<String, List<Order>> bids = new LinkedHashMap<>();
        for (Order order : ClientState.orders()) {
            var side = order.side() == OrderSide.SELL ? asks : bids;
            side.computeIfAbsent(order.itemId(), k -> new ArrayList<>()).add(order);
        }
        // A row for every good someone offers, someone wants, or that has a
        // quote -- the quotes keep a silent but traded good on the table.
        List<String> ids = new ArrayList<>(asks.keySet());
        for (String id : bids.keySet()) if (!ids.contains(id)) ids.add(id);
        for (ClientState.Quote warm : ClientState.quotes())
            if (!ids.contains(warm.itemId())) ids.add(warm.itemId());

        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<MarketRow> rows = new ArrayList<>();
        for (String id : ids) {
            String name = ItemPickerModal.displayName(id);
            // A good matches on its display name or its id, both compared in lower case.
            if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)
                    && !id.toLowerCase(Locale.ROOT).contains(needle)) continue;
            rows.add(of(id, name, asks.get(id), bids.get(id), ClientState.quote(id)));
        }
        // Goods on offer first, the rest after; within each, the most traded first.
        rows.sort((a, b) -> a.noOffer() != b.noOffer() ? a.noOffer() ? 1 : -1 : Integer.compare(b.trades(), a.trades()));
        return rows;
    }

    private static MarketRow of(String id, String name, List<Order> sellers,
                                List<Order> buyers, ClientState.Quote quote) {
        // The best ask is the lowest seller price; the best bid the highest buyer price.
        int bestAsk = 0, askVolume = 0, bestBid = 0, bidVolume = 0;
        // A list is null when no order of that side exists for the good.
        if (sellers != null) for (Order order : sellers) {
            askVolume += order.remaining();
            // 0 means no ask seen yet; asks at 12, 9 and 15 give a best ask of 9.
            if (bestAsk == 0 || order.pricePerUnit() < bestAsk) bestAsk = order.pricePerUnit();
        }
        if (buyers != null) for (Order order : buyers) {
            bidVolume += order.remaining();
            // Starting at 0 lets max pick the highest bid; with no buyers the bid stays 0.
            bestBid = Math.max(bestBid, order.pricePerUnit());
        }
        // Without a quote, last price, delta and trades are all 0.
        return new MarketRow(id, name, bestAsk, bestBid, askVolume, bidVolume,
                quote == null ? 0 : quote.last(), quote == null ? 0 : quote.since(),
                quote == null ? 0 : quote.sales());
    }
}
