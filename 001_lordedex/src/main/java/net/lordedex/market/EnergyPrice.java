package net.lordedex.market;

import java.util.Locale;

/**
 * Converts between drum prices, coins and bars, and reads and writes tenths
 * as decimal strings.
 */
public final class EnergyPrice {

    /** The longest label an item is given. */
    public static final int LABEL_MOST = 32;

    private EnergyPrice() {}

    /** A labelled use of an item, with its amount per unit. */
    public record Use(String label, String itemId, double per) {}

    /**
     * The drum price for an item, or 0 when there is none. The mean is used
     * when present, and the median stands in only where there is not one.
     */
    public static int drumPrice(int mean, int median) {
        // A positive mean always wins, and a negative median gives 0.
        return mean > 0 ? mean : Math.max(0, median);
    }

    /**
     * Coins for an amount of an item at the given drum price, capped at the
     * largest int. Zero where there is no price or no amount.
     */
    public static int coins(double per, int price) {
        if (price <= 0 || per <= 0 || Double.isInfinite(per)) return 0;
        double value = per * price;
        // Math.round returns a long, and casting one above Integer.MAX_VALUE to int would wrap, so
        // the cap comes first. For example, 3e9 would otherwise come out negative.
        if (value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.round(value);
    }

    /**
     * Tenths of a bar a drum is worth at this many coins per bar, so fractions
     * survive integer coins. Zero when either figure is missing.
     */
    public static long barsTenths(int drumPrice, int coinsPerBar) {
        // For example, a drum at 25 coins with 10 coins per bar gives 25 tenths, shown as "2.5".
        return coinsPerBar <= 0 || drumPrice <= 0 ? 0 : Math.round(10.0 * drumPrice / coinsPerBar);
    }

    public static String tenths(long tenths) {
        long t = Math.max(0, tenths);
        // Negative input prints as "0.0". For example, 25 gives "2.5" and 7 gives "0.7".
        return String.format(Locale.ROOT, "%d.%d", t / 10, t % 10);
    }

    public static long parseTenths(String text) {
        if (text == null) return 0;
        // Only the first digit after the point is kept and it is truncated, so "2.57" gives 25.
        // "3." gives 30, while blank text, ".5" or a non-digit tenth all give 0, and a negative
        // whole part also gives 0.
        String[] parts = text.strip().split("\\.");
        if (parts.length == 0) return 0;
        try {
            long whole = Long.parseLong(parts[0]);
            long tenth = parts.length > 1 && !parts[1].isEmpty()
                    ? Long.parseLong(parts[1].substring(0, 1))
                    : 0;
            return whole < 0 ? 0 : whole * 10 + tenth;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The lowercased, charset-filtered, length-capped form of a use's label, as it
     * is stored and compared.
     */
    public static String label(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        for (char c : raw.strip().toLowerCase(Locale.ROOT).toCharArray()) {
            // The cap counts output characters, so dropped characters do not use it up. Any
            // character outside the listed sets is dropped.
            if (out.length() >= LABEL_MOST) break;
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') out.append(c);
            else if (c == ' ' || c == '-' || c == '.') out.append('_');
        }
        return out.toString();
    }
}
