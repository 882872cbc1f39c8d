package net.lordedex.market;

import java.util.ArrayList;
import java.util.List;

/**
 * What the market has taken from one seller over the past day.
 */
public final class FeeDay {

    /** How long a sale counts against the seller. */
    public static final long WINDOW_MILLIS = 24 * 60 * 60 * 1000L;

    /** Earned and burned coins for one minute of sales. */
    public static final class Sale {
        public long at;
        public long earned;
        public long burned;

        public Sale() {}

        Sale(long at, long earned, long burned) {
            this.at = at;
            this.earned = earned;
            this.burned = burned;
        }
    }

    /**
     * Rows are in time order as long as add is called with a non-decreasing now. Only the last row
     * is ever merged into.
     */
    private List<Sale> sales = new ArrayList<>();

    public long earned(long now) {
        long total = 0;
        // The window is half-open: a row exactly WINDOW_MILLIS old no longer counts, matching
        // forget's test.
        for (Sale s : sales) if (now - s.at < WINDOW_MILLIS) total += s.earned;
        return total;
    }

    public long burned(long now) {
        long total = 0;
        for (Sale s : sales) if (now - s.at < WINDOW_MILLIS) total += s.burned;
        return total;
    }

    /** Records a trade and sheds what the window has forgotten. */
    public void add(long now, long earned, long burned) {
        // Expired rows go first, so a stale last row is never merged into.
        forget(now);
        // Negative amounts count as zero, and a call with nothing positive stores no row.
        if (earned <= 0 && burned <= 0) return;
        if (!sales.isEmpty()) {
            Sale last = sales.get(sales.size() - 1);
            // Rows share a minute by floor(at / 60000), not by distance, so 59_999 and 60_000 land
            // in different rows. A row keeps the time of its first sale.
            if (last.at / BUCKET_MILLIS == now / BUCKET_MILLIS) {
                last.earned += Math.max(0, earned);
                last.burned += Math.max(0, burned);
                return;
            }
        }
        sales.add(new Sale(now, Math.max(0, earned), Math.max(0, burned)));
    }

    /** Sales within the same minute share one row. */
    public static final long BUCKET_MILLIS = 60 * 1000L;

    int rows() {
        return sales.size();
    }

    /** Drops what has left the window. Returns whether anything remains. */
    public boolean forget(long now) {
        sales.removeIf(s -> now - s.at >= WINDOW_MILLIS);
        return !sales.isEmpty();
    }

    /** Earned and burned within the window, as one line. */
    public String row(long now) {
        // Formatted as "earned;burned".
        return earned(now) + ";" + burned(now);
    }
}
