package net.lordedex.atmos.weather;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Quando e dove passano i fronti, senza Minecraft dentro.
 * <p>
 * I fronti di ogni settimana vengono dal seme: hanno un inizio, uno strato
 * dove nascono e uno dove muoiono, e si possono sapere in anticipo.
 */
public final class FrontRule {

    public static final long MINUTE_MILLIS = 60_000;
    public static final long HOUR_MILLIS = 3_600_000;
    public static final long WEEK_MILLIS = 7 * 24 * HOUR_MILLIS;
    private static final long WEEK_MINUTES = 7 * 24 * 60;

    /** Quanti minuti ci mette un fronte a crescere all'inizio e a spegnersi alla fine. */
    public static final int RAMP_MINUTES = 10;

    /**
     * Quanto della mezza larghezza del fronte fa da salita verso la forza
     * piena.
     */
    private static final double EDGE_SHARE = 0.25;

    /** Il segnale più forte. */
    public static final int SIGNAL_MOST = 15;

    /** La nebbia usata quando lo strato non ne ha una. */
    public static final int CLEAR_FOG = 256;

    private static final long SALT_COUNT = 0x6173_6866_7200_0001L;
    private static final long SALT_START = 0x6173_6866_7200_0002L;
    private static final long SALT_BORN = 0x6173_6866_7200_0003L;
    private static final long SALT_DIES = 0x6173_6866_7200_0004L;

    /** I parametri dei fronti. */
    public record Shape(int least, int most, int bornFrom, double hoursPerLayer, double widthShare) {

        long layerMillis() {
            // almeno un minuto per strato
            return Math.max(MINUTE_MILLIS, Math.round(hoursPerLayer * HOUR_MILLIS));
        }
    }

    /** Un fronte: quando parte, lo strato dove nasce e quello dove muore. */
    public record Front(long start, int born, int dies) {

        public long end(Shape shape) {
            // A front lasts born+1-dies layers. Born 3 and dies 1 with one hour per layer gives
            // three hours.
            return start + (born + 1L - dies) * shape.layerMillis();
        }

        /**
         * Dove sta adesso, in strati: parte da {@code born + 1} e risale di
         * uno strato ogni {@link Shape#layerMillis()}.
         */
        public double middle(Shape shape, long now) {
            // The coordinate falls from born+1 at the start to dies at the end. Born 3, 90 minutes
            // in with one-hour layers, gives 2.5.
            return born + 1.0 - (double) (now - start) / shape.layerMillis();
        }

        /** Se è attivo in quel momento. */
        public boolean lives(Shape shape, long now) {
            return now >= start && now < end(shape);
        }
    }

    private FrontRule() {
    }

    /**
     * I fronti che partono nella settimana che comincia in quel
     * millisecondo, in ordine di inizio.
     */
    public static List<Front> week(long seed, long weekStart, int depth, Shape shape) {
        long week = Math.floorDiv(weekStart, WEEK_MILLIS);
        int least = Math.max(0, Math.min(shape.least(), shape.most()));
        int most = Math.max(least, shape.most());
        // The count lies in [least, most] inclusive, so least 2 and most 5 give 2 to 5. A least
        // above most is lowered to it, and a negative least is raised to 0.
        int count = least + (int) Math.floorMod(hash(seed ^ SALT_COUNT, week, 0), most - least + 1L);

        int lowest = Math.max(1, Math.min(shape.bornFrom(), depth - 1));
        List<Front> fronts = new ArrayList<>();
        if (depth < 2) return fronts; // meno di due strati, niente fronti

        for (int i = 0; i < count; i++) {
            // The start minute falls between 0 and 10079 of the week. floorMod keeps it
            // non-negative even though hashes can be negative.
            long minute = Math.floorMod(hash(seed ^ SALT_START, week, i), WEEK_MINUTES);
            // nasce almeno allo strato lowest
            int born = lowest + (int) Math.floorMod(hash(seed ^ SALT_BORN, week, i), depth - lowest);
            // dies lies in [0, born-1], so a front spans at least two layers. For example, born 3
            // and dies 1 span three.
            int dies = (int) Math.floorMod(hash(seed ^ SALT_DIES, week, i), born);
            fronts.add(new Front(weekStart + minute * MINUTE_MILLIS, born, dies));
        }
        fronts.sort(Comparator.comparingLong(Front::start));
        return fronts;
    }

    /**
     * I fronti attivi in {@code [from, until)}.
     * <p>
     * Si parte da abbastanza settimane prima da prendere anche i fronti più
     * lunghi ancora in corso.
     */
    public static List<Front> between(long seed, long weekStart, long from, long until, int depth, Shape shape) {
        long longest = depth * shape.layerMillis();
        // No front lasts longer than depth layers, so stepping back whole weeks past that length
        // catches every front still running. A longest of 10 days starts two weeks back.
        long firstWeek = weekStart - (Math.floorDiv(longest, WEEK_MILLIS) + 1) * WEEK_MILLIS;
        List<Front> found = new ArrayList<>();
        for (long week = firstWeek; week < until; week += WEEK_MILLIS) {
            for (Front front : week(seed, week, depth, shape)) {
                if (front.start() < until && front.end(shape) > from) found.add(front);
            }
        }
        found.sort(Comparator.comparingLong(Front::start));
        return found;
    }

    /**
     * La profondità come coordinata di strato: indice dello strato più la
     * parte già attraversata ({@code [0, 1]}).
     */
    public static double layerCoordinate(int blocks, int[] starts) {
        if (starts.length == 0 || blocks <= 0) return 0;
        int layer = 0;
        while (layer + 1 < starts.length && blocks >= starts[layer + 1]) layer++;
        int from = starts[layer];
        int to;
        if (layer + 1 < starts.length) {
            to = starts[layer + 1];
        } else {
            // l'ultimo strato non ha una fine: si prende spesso quanto il
            // precedente
            int below = layer > 0 ? starts[layer - 1] : 0;
            to = from + Math.max(1, from - below);
        }
        double through = (blocks - from) / (double) Math.max(1, to - from);
        return layer + Math.max(0, Math.min(1, through));
    }

    /**
     * La forza del fronte più forte su {@code layer} adesso (0..1).
     */
    public static double strength(List<Front> fronts, Shape shape, double layer, long now) {
        double most = 0.0;
        // The floor keeps the division below finite when widthShare is zero or negative.
        double half = Math.max(1e-6, shape.widthShare() / 2.0);
        for (Front front : fronts) {
            if (!front.lives(shape, now)) continue;
            double off = Math.abs(layer - front.middle(shape, now));
            if (off >= half) continue;
            // Strength is full within three quarters of the half width from the middle, then falls
            // linearly to zero at its edge. With widthShare 2 and an offset of 0.9, edge is 0.4.
            double edge = Math.min(1.0, (half - off) / (half * EDGE_SHARE));
            // all'inizio e alla fine della sua vita la forza sale e scende
            long age = Math.min(now - front.start(), front.end(shape) - now);
            double life = Math.min(1.0, age / (RAMP_MINUTES * (double) MINUTE_MILLIS));
            // Overlapping fronts do not add up; the strongest one wins.
            most = Math.max(most, edge * life);
        }
        return most;
    }

    /**
     * Tra quanti minuti un fronte sarà su quel posto, guardando avanti fino
     * a {@code warnMinutes} e non oltre ({@code -1} se non arriva in tempo).
     */
    public static int minutesUntil(List<Front> fronts, Shape shape, double layer, long now, int warnMinutes) {
        // This checks every whole minute up to warnMinutes inclusive, which costs warnMinutes+1
        // strength evaluations.
        for (int minute = 0; minute <= Math.max(0, warnMinutes); minute++) {
            if (strength(fronts, shape, layer, now + minute * MINUTE_MILLIS) > 0.0) return minute;
        }
        return -1;
    }

    /**
     * Il segnale per {@code minutesUntil}: 15 se il fronte è sopra adesso,
     * da 14 se arriva presto fino a 1 se manca tutto il preavviso, 0 se non
     * arriva.
     */
    public static int signal(int minutesUntil, int warnMinutes) {
        if (minutesUntil < 0) return 0;
        if (minutesUntil == 0) return SIGNAL_MOST;
        if (warnMinutes <= 1) return SIGNAL_MOST - 1;
        // With a warning of 10, one minute away gives 14, five gives 8 and ten gives 1.
        double near = (warnMinutes - Math.min(minutesUntil, warnMinutes)) / (double) (warnMinutes - 1);
        return 1 + (int) Math.round(near * (SIGNAL_MOST - 2));
    }

    /**
     * Il moltiplicatore di dose alla forza del fronte: da 1 a
     * {@code factor} (mai sotto 1).
     */
    public static double doseFactor(double factor, double strength) {
        // A factor of 3 at strength 0.5 gives 2.
        return 1.0 + (Math.max(1.0, factor) - 1.0) * clamp(strength);
    }

    /**
     * La nebbia: da quella dello strato verso quella del fronte, secondo la
     * forza.
     */
    public static int fog(int layerFog, int frontFog, double strength) {
        double share = clamp(strength);
        if (share <= 0.0 || frontFog <= 0) return layerFog;
        int from = layerFog > 0 ? layerFog : CLEAR_FOG;
        // A front only brings fog nearer, never farther. Layer 200, front 40 and strength 0.5 give
        // 120.
        int to = Math.min(from, frontFog);
        return (int) Math.round(from + (to - from) * share);
    }

    /**
     * La tinta: la maggiore tra quella dello strato e quella del fronte
     * pesata per la forza.
     */
    public static int tint(int layerTint, int frontTint, double strength) {
        // The tint is never lowered. Layer 30, front 100 and strength 0.5 give 50.
        return Math.max(layerTint, (int) Math.round(frontTint * clamp(strength)));
    }

    /**
     * Possibilità per minuto che un blocco ceda, da quella all'ora alla
     * forza del fronte.
     */
    public static double crackOdds(double perHour, double strength) {
        // perHour is clamped to 1, so the odds never exceed 1/60. Rates of 0.6 and 0.5 give 0.005.
        return clamp(clamp(perHour) / 60.0 * clamp(strength));
    }

    /** {@code strength} (0..1) come percento. */
    public static int percent(double strength) {
        return (int) Math.round(clamp(strength) * 100);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static long hash(long seed, long first, long second) {
        // Each salt mixed into the seed keeps the count, start, born and dies draws apart for the
        // same week and index.
        return mix(mix(mix(seed) + first) + second);
    }
}
