package net.lordedex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lordedex.PolisMod;
import net.lordedex.land.Commons;
import net.lordedex.land.Veil;
import net.lordedex.market.EnergyPrice;

/**
 * The laws of the world, read once at load from {@code polis-rules.json} in the world
 * directory, written out with the defaults the first time.
 */
public final class Rules {
    private static final String FILE_NAME = "polis-rules.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Clocks clocks;
    private final boolean everyBlockChange;
    private final int minVoters;
    private final Veil veil;
    private final List<Ware> wares;
    private final Commons commons;
    private final List<EnergyPrice.Use> energyBasket;

    private static final int ENERGY_MOST = 8;

    /**
     * Gson starts from these initializers, so a key missing from the file keeps its default. A key
     * written as null sets the field to null, which is why the constructor checks each list and
     * map for null.
     */
    private static final class Saved {
        int minVoters = 3;
        Map<String, Veil.Window> veil = new LinkedHashMap<>();
        List<Ware> blackMarket = new ArrayList<>();
        Map<String, List<Commons.Rect>> commons = new LinkedHashMap<>();
        List<EnergyUse> energyBasket = EnergyUse.defaults();
        Clocks clocks = new Clocks();
        boolean everyBlockChange = false;
    }

    /** One recorded use of energy: its label, the item it is paid in, and how much per use. */
    public static final class EnergyUse {
        String label = "";
        String item = "";
        double per = 0;

        /**
         * Gson builds through this constructor, so fields absent from the JSON keep the empty or
         * zero values above.
         */
        public EnergyUse() {} // Gson

        private EnergyUse(String label, String item, double per) {
            this.label = label;
            this.item = item;
            this.per = per;
        }

        /** The uses a fresh world meters: a train running an hour, a scrubber running one. */
        static List<EnergyUse> defaults() {
            List<EnergyUse> defaults = new ArrayList<>();
            defaults.add(new EnergyUse("train_hour", "everdawn:diesel_drum", 3.6));
            defaults.add(new EnergyUse("scrubber_hour", "everdawn:diesel_drum", 0.375));
            return defaults;
        }
    }

    /** One thing sold on the black market, for a price in coins. */
    public static final class Ware {
        String item = "";
        int count = 1;
        int coins = 0;

        /**
         * A null item reads as "", which the constructor treats as unsold.
         */
        public String item() {
            return item == null ? "" : item;
        }

        /**
         * Never below 1, so a count of 0 or less in the file still sells one.
         */
        public int count() {
            return Math.max(1, count);
        }

        public int coins() {
            return Math.max(0, coins);
        }
    }

    /**
     * The timers of the rule engines. Each getter is clamped, so a typo in the file cannot
     * leave a clock outside the range the server can trust.
     */
    public static final class Clocks {
        int noticeCapHours = 72;
        int minTermMinutes = 30;
        int signatureTtlHours = 72;
        int seasonedHours = 10;
        int seasonedDays = 7;
        int activeDays = 7;
        int seatAbsentDays = 5;
        int exileFloor = 5;
        int exileActiveShare = 25;
        int derelictOnlineHours = 6;
        int derelictCapDays = 21;
        int seizeDelayHours = 24;
        int titleSettleHours = 72;
        int removalWindowDays = 3;
        int successionDays = 30;
        int homesteadDormantDays = 60;
        int orderExpiryDays = 30;
        int draftLapseDays = 30;
        int bountyReturnDays = 14;
        int flightGraceHours = 2;
        int idleMinutes = 5;
        int noteMinCoin = 4;
        int bountyMinCoin = 16;
        boolean defaultJudgment = true;
        int contestOnlineMinutes = 30;
        int abstainGraceHours = 48;
        boolean assembly = true;
        int assemblyMin = 2;
        int dormantMaxDays = 30;
        int judgeSeatPerActive = 2;
        int reaperSeatPerActive = 8;
        int reaperSeatPerRenegade = 2;
        int exileFloorMin = 2;
        // Per layer; the last entry covers every deeper layer.
        int[] driftDays = {7, 7, 10, 14, 21, 28, 28};
        int driftWeeklyCap = 200;

        public long noticeCapMillis() {
            // Kept within 1 to 720 hours, which is 30 days.
            return clamp(noticeCapHours, 1, 24 * 30) * HOUR_MILLIS;
        }

        public int minTermMinutes() {
            return (int) clamp(minTermMinutes, 1, 60 * 24 * 7);
        }

        public long signatureTtlMillis() {
            return clamp(signatureTtlHours, 1, 24 * 30) * HOUR_MILLIS;
        }

        /**
         * Seconds are derived from the hours field, while seasonedMillis below uses the separate
         * days field. The two do not share a value.
         */
        public long seasonedSeconds() {
            return clamp(seasonedHours, 0, 10_000) * 3600L;
        }

        public long seasonedMillis() {
            return clamp(seasonedDays, 0, 365) * DAY_MILLIS;
        }

        public long activeMillis() {
            return clamp(activeDays, 1, 60) * DAY_MILLIS;
        }

        public long seatAbsentMillis() {
            return clamp(seatAbsentDays, 1, 60) * DAY_MILLIS;
        }

        public int exileFloor() {
            return (int) clamp(exileFloor, 1, 1000);
        }

        public int exileActiveShare() {
            return (int) clamp(exileActiveShare, 0, 100);
        }

        public long derelictOnlineSeconds() {
            return clamp(derelictOnlineHours, 0, 24 * 7) * 3600L;
        }

        public long derelictCapMillis() {
            return clamp(derelictCapDays, 1, 90) * DAY_MILLIS;
        }

        public long seizeDelayMillis() {
            return clamp(seizeDelayHours, 0, 24 * 7) * HOUR_MILLIS;
        }

        public long titleSettleMillis() {
            return clamp(titleSettleHours, 0, 24 * 30) * HOUR_MILLIS;
        }

        public long removalWindowMillis() {
            return clamp(removalWindowDays, 0, 30) * DAY_MILLIS;
        }

        public long successionMillis() {
            return clamp(successionDays, 1, 365) * DAY_MILLIS;
        }

        public long homesteadDormantMillis() {
            // The floor is a week rather than a day.
            return clamp(homesteadDormantDays, 7, 365) * DAY_MILLIS;
        }

        public long orderExpiryMillis() {
            return clamp(orderExpiryDays, 1, 365) * DAY_MILLIS;
        }

        public long draftLapseMillis() {
            return clamp(draftLapseDays, 1, 365) * DAY_MILLIS;
        }

        public long bountyReturnMillis() {
            return clamp(bountyReturnDays, 1, 365) * DAY_MILLIS;
        }

        public long flightGraceSeconds() {
            return clamp(flightGraceHours, 0, 24 * 7) * 3600L;
        }

        public long idleMillis() {
            return clamp(idleMinutes, 1, 60) * 60_000L;
        }

        public int noteMinCoin() {
            return (int) clamp(noteMinCoin, 0, 1_000_000);
        }

        public int bountyMinCoin() {
            return (int) clamp(bountyMinCoin, 1, 1_000_000);
        }

        public boolean defaultJudgment() {
            return defaultJudgment;
        }

        public long contestOnlineSeconds() {
            return clamp(contestOnlineMinutes, 0, 60 * 24 * 7) * 60L;
        }

        public long abstainGraceMillis() {
            return clamp(abstainGraceHours, 1, 24 * 30) * HOUR_MILLIS;
        }

        public boolean assembly() {
            return assembly;
        }

        public int assemblyMin() {
            // Kept within 2 to 7, the same ceiling as minVoters.
            return (int) clamp(assemblyMin, 2, 7);
        }

        public long dormantMaxMillis() {
            return clamp(dormantMaxDays, 1, 365) * DAY_MILLIS;
        }

        public int judgeSeatPerActive() {
            return (int) clamp(judgeSeatPerActive, 1, 1000);
        }

        public int reaperSeatPerActive() {
            return (int) clamp(reaperSeatPerActive, 1, 1000);
        }

        public int reaperSeatPerRenegade() {
            return (int) clamp(reaperSeatPerRenegade, 1, 1000);
        }

        public int exileFloorMin() {
            return (int) clamp(exileFloorMin, 1, 1000);
        }

        /** The drift time of a layer; layers past the end of the list use its last entry. */
        public long driftMillis(int layer) {
            // A file written before the clock existed (or an emptied list) gets the defaults
            // rather than a crash.
            int[] days = driftDays != null && driftDays.length != 0 ? driftDays : DRIFT_DAYS;
            // A negative layer reads entry 0, and a layer past the end reads the last entry. With
            // the seven defaults, layer 10 uses index 6, which is 28 days.
            int at = Math.max(0, Math.min(layer, days.length - 1));
            return clamp(days[at], 1, 365) * DAY_MILLIS;
        }

        /** The longest drift time over the given number of layers, never less than a day. */
        public long longestDriftMillis(int layers) {
            long longest = DAY_MILLIS;
            // A layer count of 0 or less still looks at layer 0. With the defaults and layers = 3,
            // the result is max(1, 7, 7, 10) days, which is 10 days.
            for (int layer = 0; layer < Math.max(1, layers); layer++) {
                longest = Math.max(longest, driftMillis(layer));
            }
            return longest;
        }

        public int driftWeeklyCap() {
            return (int) clamp(driftWeeklyCap, 1, 10_000);
        }

        private static final int[] DRIFT_DAYS = {7, 7, 10, 14, 21, 28, 28};

        private static final long HOUR_MILLIS = 3_600_000L;
        private static final long DAY_MILLIS = 86_400_000L;
        /**
         * This returns long so the callers multiply in long. For example, 720 hours times
         * 3_600_000 is 2_592_000_000, which would overflow an int.
         */
        private static long clamp(int value, int least, int most) {
            return Math.max(least, Math.min(most, value));
        }
    }

    public List<EnergyPrice.Use> energyBasket() {
        return energyBasket;
    }

    public Commons commons() {
        return commons;
    }

    public List<Ware> wares() {
        return wares;
    }

    private Rules(Saved saved) {
        // An explicit "clocks": null in the file falls back to every default clock.
        this.clocks = saved.clocks == null ? new Clocks() : saved.clocks;
        this.everyBlockChange = saved.everyBlockChange;
        // Kept within 1 to 7.
        this.minVoters = Math.max(1, Math.min(7, saved.minVoters));
        this.veil = Veil.of(saved.veil);
        List<Ware> sold = new ArrayList<>();
        for (Ware ware : saved.blackMarket == null ? List.<Ware>of() : saved.blackMarket) {
            // Null wares, wares with an empty item, and wares with coins of 0 or less are dropped.
            // A negative price has already been clamped to 0 by coins().
            if (ware != null && !ware.item().isEmpty() && ware.coins() > 0) sold.add(ware);
        }
        // The list is unmodifiable.
        this.wares = List.copyOf(sold);
        this.commons = Commons.of(saved.commons,
                name -> Naming.clean(name, COMMONS_NAME_MAX));
        List<EnergyPrice.Use> basket = new ArrayList<>();
        for (EnergyUse use : saved.energyBasket == null ? List.<EnergyUse>of() : saved.energyBasket) {
            // A null entry gets an empty label, so the check below skips it before use.per is
            // read.
            String label = use == null ? "" : EnergyPrice.label(use.label);
            String item = use == null || use.item == null ? "" : use.item.strip();
            // An entry is kept only if it has a label, an item without ';', and a positive per.
            // The form !(per > 0) also rejects NaN. Entries past the eighth kept one are dropped
            // whatever their content.
            if (label.isEmpty() || item.isEmpty() || item.contains(";")
                    || !(use.per > 0) || basket.size() >= ENERGY_MOST) continue;
            basket.add(new EnergyPrice.Use(label, item, use.per));
        }
        this.energyBasket = List.copyOf(basket);
    }

    private static final int COMMONS_NAME_MAX = 24;

    /** The rules with every default. */
    public static Rules defaults() {
        return new Rules(new Saved());
    }

    /**
     * Load the rules from the world directory, or write them out if they do not exist yet.
     * A malformed file is ignored with a warning rather than crashing, because a mangled
     * config line should not be able to take a server down.
     */
    public static Rules load(Path worldRoot) {
        Path file = worldRoot.resolve(FILE_NAME);
        // On the first run the defaults are both written and used. If the write fails, it is only
        // logged.
        if (!Files.exists(file)) {
            Saved fresh = new Saved();
            write(file, fresh);
            return new Rules(fresh);
        }

        try {
            Saved saved = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Saved.class);
            // Gson yields null for an empty or blank file, which then reads as all defaults.
            if (saved == null) {
                saved = new Saved();
            }
            // Write back whatever was understood, so every rule a later version learned is
            // visible in the file instead of hiding behind a missing key. A file that
            // already is that shape is left alone.
            String round = GSON.toJson(saved);
            // The file is rewritten whenever the Gson output differs from it, not only when keys
            // are missing. Unknown keys are dropped on rewrite, and any formatting other than this
            // pretty print is replaced.
            if (!round.equals(Files.readString(file, StandardCharsets.UTF_8).trim())) {
                write(file, saved);
            }
            return new Rules(saved);
        } catch (IOException | JsonParseException unreadable) {
            PolisMod.LOGGER.warn("Could not read {}, using defaults: {}", file, unreadable.toString());
            return new Rules(new Saved());
        }
    }

    private static void write(Path file, Saved saved) {
        try {
            Files.writeString(file, GSON.toJson(saved), StandardCharsets.UTF_8);
        } catch (IOException cannotWrite) {
            // Losing the chance to write the file is not worth losing the run over.
            PolisMod.LOGGER.warn("Could not write {}: {}", file, cannotWrite.toString());
        }
    }

    public Clocks clocks() {
        return clocks;
    }

    public boolean everyBlockChange() {
        return everyBlockChange;
    }

    /** Clamped to between 1 and 7. */
    public int minVoters() {
        return minVoters;
    }

    public Veil veil() {
        return veil;
    }
}
