package net.lordedex.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Where the world files what happened: journals, outposts, consignments,
 * waybills, seeps, carried oil, pipelines and named arms. The defaults file
 * nothing and answer the empty result.
 */
public interface Records {

    /** Cause key for a person. */
    String CAUSE_PERSON = "polis.cause.person";

    /** Cause key for the zone. */
    String CAUSE_ZONE = "polis.cause.the_zone";

    String OUTPOST_COLD = "cold";

    String OUTPOST_SERVED = "served";

    String OUTPOST_DERELICT = "derelict";

    String OUTPOST_OPEN = "open";

    String OUTPOST_PRIVATE = "private";

    String OUTPOST_GONE = "gone";

    /** outpostCharge result: paid. */
    int CHARGE_PAID = 0;

    /** outpostCharge result: not enough to pay. */
    int CHARGE_SHORT = 1;

    /** outpostCharge result: refused. */
    int CHARGE_REFUSED = 2;

    /** outpostCharge kind: a sale. */
    String CHARGE_SALE = "sale";

    /** outpostCharge kind: a muster. */
    String CHARGE_MUSTER = "muster";

    /** a depth given in hundreds, divided by ten and written to one decimal place */
    static String km(int depthHundreds) {
        // Locale.ROOT keeps the decimal point a dot whatever the server locale. For example, 123
        // gives "12.3" and -5 gives "-0.5".
        return String.format(java.util.Locale.ROOT, "%.1f", depthHundreds / 10.0);
    }

    /**
     * This has no default, so every Records implementation must take journal filings itself.
     */
    void journalFiled(UUID bearer, String bearerName, String seepId, int stepsLost, int nerveLost,
            String kind, long census);

    /** An outpost was set up at the given place. */
    default void outpostArmed(UUID keeper, UUID party, String name, String dimension, int x, int y,
            int z, int layer, boolean open) {}

    /** A piece of news for an outpost. */
    default void outpostNews(UUID party, String name, String news, long at) {}

    /** The week's guests for an outpost, filed as a week with only guests counted. */
    default void outpostWeek(UUID party, String name, int guests, long weekStart) {
        // The arguments are reordered here: weekStart comes before the week. The other counts are
        // zero, served and open are false, and layer is -1.
        outpostWeek(party, name, weekStart, new OutpostWeek(guests, 0, 0, 0));
    }

    /** One outpost's account for one week. */
    default void outpostWeek(UUID party, String name, long weekStart, OutpostWeek week) {}

    /** One week's account for one outpost. */
    record OutpostWeek(int guests,
            int musters,
            int sales,
            int donated,
            int filters,
            int fuelMb,
            boolean served,
            boolean open,
            /** -1 when no layer is known */
            int layer,
            int depth) {

        /**
         * Filters and fuel are zero, served and open are false, layer -1 marks no layer known, and
         * depth is 0.
         */
        public OutpostWeek(int guests, int musters, int sales, int donated) {
            this(guests, musters, sales, donated, 0, 0, false, false, -1, 0);
        }

        /** whether anything at all was counted this week */
        public boolean any() {
            // Layer, depth and open never count here. Being served alone makes a week count even
            // with nothing drawn.
            return guests > 0 || musters > 0 || sales > 0 || donated > 0 || filters > 0 || fuelMb > 0 || served;
        }
    }

    /** The outpost week starting at the given moment has closed. */
    default void outpostWeekTurned(long closedWeekStart) {}

    /** Asks to charge a payer at an outpost; answers one of the CHARGE_ results. */
    default int outpostCharge(UUID payer, String payerName, UUID party, String outpost, int coins, String kind,
            boolean witnessed) {
        // With only the defaults, every charge is refused, so nothing is ever paid.
        return CHARGE_REFUSED;
    }

    default void outpostTillsHome(UUID member) {}

    default boolean siteReportFiled(UUID bearer, String bearerName, SiteReport report) {
        return false;
    }

    default void outpostMustered(UUID person) {}

    /**
     * This has no default, like journalFiled. Implementations must handle it.
     */
    void heartStilled(List<UUID> drawn, long coldAt);

    void consignmentPlaced(UUID placer, String placerName, String dimension, int x, int y, int z, boolean tracked);

    void consignmentGone(String dimension, String reason, int x, int y, int z);

    void consignmentEmptied(String id, String finderName, int count);

    int waybillFiled(UUID bearer, String bearerName, Waybill claim);

    default boolean charted(String seepId) {
        return false;
    }

    /** One seep's account for one settled week. */
    default void seepWeek(Seep seep, SeepWeek week) {}

    /** What each holder drew from a seep in one week, in millibuckets. */
    default void seepDraws(String seepId, long weekStart, Map<UUID, Long> drawnMb) {}

    default void seepWeeksClosed(long weekStart) {}

    default void oilCarriedOut(UUID carrier, String carrierName, long millibuckets, boolean byTrain) {}

    default void oilCarriedHome(UUID carrier, String carrierName, long returnedMb, long gainedMb, boolean byTrain,
            int deepest) {}

    default LineWeek lineWeek(UUID reader) {
        // The default answers the NONE value rather than null.
        return LineWeek.NONE;
    }

    default boolean pipelineOpen(String pipeline, UUID owner) {
        return false;
    }

    default boolean pipelineRead(PipelineReading reading) {
        return false;
    }

    default boolean wellLogFiled(UUID bearer, String bearerName, WellLog log) {
        return false;
    }

    default List<ArmSighting.Stamp> namedArmsSeen(List<ArmSighting> sightings) {
        // Unlike the other defaults, this answers null rather than an empty list, so callers must
        // check for null.
        return null;
    }

    default void namedArmLost(int serial, String how, String dimension, int x, int z) {}

    default void namedArmKept(int serial, UUID by, String byName, String dimension, int x, int z) {}

    default boolean namedArmCommissionOpen(String weapon) {
        return false;
    }

    default int namedArmCommissioned(String weapon, UUID smith, String smithName, String dimension, int x, int z) {
        // The default answers 0 when nothing is commissioned.
        return 0;
    }
}
