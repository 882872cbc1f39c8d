package net.lordedex.atmos.create;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The depot board's arithmetic, kept off Minecraft.
 *
 * <p>A kinetic network answers {@code calculateStress()} (what turning costs) and
 * {@code calculateCapacity()} (what turning gives) in one comparable unit, so "how much of the
 * source is the shaft using" is one division. Air is a room's runway; fuel is burner burn time.
 * What is left here is the decisions a wrench leaves to the reader, written down in one place.
 */
public final class DepotRule {

    /** how many of the net's biggest appetites get a line — enough to see what is eating it, not a ledger. */
    public static final int NAMED_CONSUMERS = 4;

    private static final int TICKS_PER_SECOND = 20;
    private static final double PERCENT = 100.0;

    private DepotRule() {}

    /**
     * Seconds until the dryest burner in the room goes out — the minimum, not the average.
     * -1 when there is nothing burning.
     */
    public static int fuelSeconds(List<Integer> burnTicks) {
        // MAX_VALUE survives only for an empty list, and then -1 is returned instead.
        int dryest = Integer.MAX_VALUE;
        // A negative burn time counts as 0 rather than lowering the minimum.
        for (int ticks : burnTicks) dryest = Math.min(dryest, Math.max(0, ticks));
        // Ticks become seconds by truncation: burn ticks [400, 1210] give 400 / 20 = 20 seconds.
        return burnTicks.isEmpty() ? -1 : dryest / TICKS_PER_SECOND;
    }

    /** what one piece of machinery is hanging off the net — {@code key} is the block's description id. */
    public record Consumer(String key, float load) {}

    /**
     * The net's appetites by kind, biggest first. Five saws print as one line, and anything past
     * {@link #NAMED_CONSUMERS} kinds falls into a single {@code ""}-keyed remainder.
     */
    public static List<Consumer> consumers(List<Consumer> members) {
        Map<String, Float> byKind = new LinkedHashMap<>();
        for (Consumer member : members) {
            // Members with zero or negative load are dropped. Equal keys are summed, so five saws
            // become one kind.
            if (member.load() > 0) byKind.merge(member.key(), member.load(), Float::sum);
        }
        List<Consumer> kinds = new ArrayList<>();
        byKind.forEach((key, load) -> kinds.add(new Consumer(key, load)));
        // Biggest load comes first, with ties broken by key, so the same net always yields the
        // same order. The board's equals check relies on that.
        kinds.sort(Comparator.comparingDouble(Consumer::load).reversed().thenComparing(Consumer::key));
        // With four kinds or fewer, the list is returned as-is with no remainder entry.
        if (kinds.size() <= NAMED_CONSUMERS) return kinds;
        float rest = 0;
        for (Consumer kind : kinds.subList(NAMED_CONSUMERS, kinds.size())) rest += kind.load();
        List<Consumer> named = new ArrayList<>(kinds.subList(0, NAMED_CONSUMERS));
        // With six kinds, the top four are named and the fifth and sixth are summed under "".
        named.add(new Consumer("", rest));
        return named;
    }

    /** load over capacity, in whole percent — the shaft's own "this much of the source". */
    public static int share(float load, float capacity) {
        if (capacity <= 0 || load <= 0) return 0;
        // For example, load 64 against capacity 256 gives 25.
        return (int) Math.round(load * PERCENT / capacity);
    }

    /**
     * The percentage as words. A small load against a big capacity rounds to 0, and a 0 printed
     * next to an appetite reads like there is no appetite at all, so this says "<1" instead.
     */
    public static String shareWords(float load, float capacity) {
        int share = share(load, capacity);
        // Load 1 against capacity 512 is 0.195, which rounds to 0 and so reads "<1".
        return share == 0 && load > 0 && capacity > 0 ? "<1" : Integer.toString(share);
    }
}
