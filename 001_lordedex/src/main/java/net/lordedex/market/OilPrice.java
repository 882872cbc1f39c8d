package net.lordedex.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works out a drum price from sellers' offers: a median by units, and a
 * trimmed mean in which no single seller counts for more than a share of the
 * book.
 */
public final class OilPrice {

    /** The share of the book cut from each end. */
    public static final double TRIM_SHARE = 0.20;

    /** How much of the book one seller may count for in the trimmed mean. */
    public static final double SELLER_CAP = 1.0 / 3.0;

    /** Fewer sellers than this make the book thin. */
    public static final int THIN_SELLERS = 3;

    /** Fewer units than this make the book thin. */
    public static final long THIN_UNITS = 32;

    public static final int MEAN_WEEKS = 4;

    private OilPrice() {}

    /** One seller's offer at one price. */
    public static final class Lot {
        public String seller = "";
        public int price;
        public long units;

        public Lot() {}

        public Lot(String seller, int price, long units) {
            this.seller = seller == null ? "" : seller;
            this.price = price;
            this.units = units;
        }
    }

    /**
     * Adds one seller's offer at one price, merging it into an existing offer
     * by the same seller at that price. New rows stop once there are
     * {@code max} of them.
     */
    public static void add(List<Lot> into, String seller, int price, long units, int max) {
        // Offers with no units or no price are never stored.
        if (units <= 0 || price <= 0) return;
        String who = seller == null ? "" : seller;
        for (Lot lot : into) {
            // A null seller is stored as "", so offers without a seller merge with each other.
            if (lot.price == price && lot.seller.equals(who)) {
                lot.units += units;
                return;
            }
        }
        // Once full, a new seller-and-price pair is silently dropped while merges into existing
        // rows still go through.
        if (into.size() < max) into.add(new Lot(who, price, units));
    }

    public static long units(List<Lot> lots) {
        long total = 0;
        for (Lot lot : lots) total += Math.max(0, lot.units);
        return total;
    }

    /** How many different sellers have units on offer. */
    public static int sellers(List<Lot> lots) {
        Set<String> who = new HashSet<>();
        // Only offers with units count, and "" counts as one seller.
        for (Lot l : lots) if (l.units > 0) who.add(l.seller);
        return who.size();
    }

    /** Whether too few sellers or too few units stand behind the book. */
    public static boolean thin(List<Lot> lots) {
        return sellers(lots) < THIN_SELLERS || units(lots) < THIN_UNITS;
    }

    /** The price at which half the offered units are reached, or 0 when nothing is offered. */
    public static int median(List<Lot> lots) {
        List<Lot> ladder = sorted(lots);
        long total = units(ladder);
        if (total <= 0) return 0;
        // half is total / 2 rounded up. For example, 1 unit at 10, 2 at 20 and 1 at 30 give half
        // 2, reached at 20.
        long half = (total + 1) / 2;
        long seen = 0;
        for (Lot lot : ladder) {
            seen += Math.max(0, lot.units);
            if (seen >= half) return lot.price;
        }
        return ladder.get(ladder.size() - 1).price;
    }

    /**
     * The unit-weighted mean price after cutting {@link #TRIM_SHARE} from each
     * end, with each seller's weight scaled down to at most {@link #SELLER_CAP}
     * of the book. Returns 0 when nothing is offered.
     */
    public static int trimmedMean(List<Lot> lots) {
        List<Lot> ladder = sorted(lots);
        long total = units(ladder);
        if (total <= 0) return 0;

        // Scale down every offer of a seller who holds more than the cap.
        Map<String, Long> belief = new HashMap<>();
        for (Lot lot : ladder) belief.merge(lot.seller, Math.max(0, lot.units), Long::sum);
        // For example, with 90 units the cap is 30, so a seller holding 60 has every offer halved.
        // Weights then no longer add up to total.
        double cap = total * SELLER_CAP;

        double[] weight = new double[ladder.size()];
        double trusted = 0;
        for (int i = 0; i < ladder.size(); i++) {
            Lot lot = ladder.get(i);
            // Every seller on the ladder was merged above, so this never unboxes null.
            long owns = belief.get(lot.seller);
            double believed = Math.max(0, lot.units) * (owns > cap ? cap / owns : 1.0);
            weight[i] = believed;
            trusted += believed;
        }

        // The trim works on capped weight, not raw units. For example, a trusted weight of 100
        // keeps the slice from 20 to 80.
        double low = trusted * TRIM_SHARE;
        double high = trusted - low;
        double sumPrice = 0, units = 0;
        double at = 0;
        for (int i = 0; i < ladder.size(); i++) {
            double mid = at + weight[i];
            // Each offer spans at to mid on the ladder, and only its overlap with low to high is
            // counted.
            double take = Math.max(0, Math.min(mid, high) - Math.max(at, low));
            sumPrice += take * ladder.get(i).price;
            units += take;
            at = mid;
        }
        return units <= 0 ? 0 : (int) Math.round(sumPrice / units);
    }

    /** The offers with units and a price, cheapest first. */
    private static List<Lot> sorted(List<Lot> lots) {
        List<Lot> ladder = new ArrayList<>();
        for (Lot lot : lots) if (lot.units > 0 && lot.price > 0) ladder.add(lot);
        // List.sort is stable, so equal prices keep their input order.
        ladder.sort(Comparator.comparingInt(l -> l.price));
        return ladder;
    }

}
