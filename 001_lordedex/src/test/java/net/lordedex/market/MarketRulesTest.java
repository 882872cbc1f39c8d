/*
 * Checks the market's pricing and bookkeeping as direct calls: unit-weighted median prices, a
 * lot's fair-sale summary, trimming of trade history per item and in total, and the seller's
 * rolling fee day in minute rows.
 */
package net.lordedex.market;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Price medians, the trade history's trimming and the seller's fee day. */
class MarketRulesTest {

    private static Trade trade(int quantity, int price, boolean fair) {
        return new Trade("minecraft:iron_ingot", quantity, price, "b", "s", 0L).fair(fair);
    }

    @Test
    void aTradeMedianWeighsUnitsALotMedianCountsOnlyFairSales() {
        // Quantities weigh the median: of seven units five sell at 50, so the middle unit is
        // priced 50.
        assertEquals(50, Trade.medianPrice(List.of(trade(1, 10, true), trade(5, 50, true), trade(1, 20, true))));
        assertEquals(10, Trade.medianPrice(List.of(trade(1, 20, true), trade(1, 10, true))), "the lower of two");
        // A trade of zero units gives a median of 0.
        assertEquals(0, Trade.medianPrice(List.of(trade(0, 99, true))));

        List<LotSale> sales = List.of(new LotSale("a", 30, 1, true), new LotSale("a", 10, 2, true),
            new LotSale("a", 1, 3, false), new LotSale("b", 5, 4, true));
        // Lot a has two fair sales, at 30 and 10, and the unfair one is left out; 10 is the lower
        // of the two.
        assertEquals("2;10", LotSale.summary(sales, "a"));
        assertEquals("0;0", LotSale.summary(sales, "c"));
    }

    @Test
    void trimmingKeepsTheNewestFairAndUnfairTradesOfAnItemApartThenCapsTheWhole() {
        Trade f1 = trade(1, 1, true), u1 = trade(1, 1, false), f2 = trade(1, 2, true), u2 = trade(1, 2, false),
            f3 = trade(1, 3, true);
        Trade gold = new Trade("minecraft:gold_ingot", 1, 1, "b", "s", 0L);
        List<Trade> trades = new ArrayList<>(List.of(f1, u1, gold, f2, u2, f3));
        // Keeps the newest two fair and newest one unfair iron trades, so f1 and u1 go; gold is
        // untouched and four remain within the total of four.
        Trade.trim(trades, "minecraft:iron_ingot", 2, 1, 4);
        assertEquals(List.of(gold, f2, u2, f3), trades);
        Trade.trim(trades, "minecraft:iron_ingot", 2, 1, 3);
        assertEquals(List.of(f2, u2, f3), trades, "past the total the oldest goes, whatever its item");
    }

    @Test
    void aFeeDaySumsTheLast24HoursInMinuteRows() {
        FeeDay day = new FeeDay();
        day.add(0L, 10, 1);
        // The adds at 0 and 30,000 share a minute row of 15;1; those at 61,000 and 62,000 share
        // the next.
        day.add(30_000L, 5, 0);
        day.add(61_000L, 7, 2);
        day.add(62_000L, 0, 0);
        assertEquals(2, day.rows(), "one row per minute; an empty sale adds none");
        // Read at 61,000, both minutes are summed: 22;3.
        assertEquals("22;3", day.row(61_000L));
        assertEquals("7;2", day.row(FeeDay.WINDOW_MILLIS), "the first minute has left the window");
        assertFalse(day.forget(FeeDay.WINDOW_MILLIS + 61_000L));
    }
}
