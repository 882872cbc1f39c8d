package net.lordedex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.lordedex.api.PipelineReading;

/**
 * Pipeline bookkeeping: files readings into named buckets held in {@link PolisState}, caps their number
 * and sweeps forgotten ones.
 */
public final class Pipelines {

    /** The most pipelines kept; the least recently filed is dropped to make room. */
    public static final int MOST = 64;

    /**
     * Millibuckets per bucket. Displays divide with truncation, so 2500 mb shows as 2 and 999 mb
     * as 0.
     */
    static final long BUCKET = 1000L;

    /** {@link PipelineReading#name} re-exposed. */
    public static String name(String typed) {
        return PipelineReading.name(typed);
    }

    // A pipeline with no filing for 28 days is forgotten at the cycle boundary.
    static final long FORGOTTEN_MILLIS = 28L * 24L * 60L * 60L * 1000L;

    private final PolisState state;
    private final LandService land;

    public Pipelines(PolisState state, LandService land) {
        this.state = state;
        this.land = land;
    }

    /** A pipeline name is open to an owner when it is new, has no keeper, or its keeper is on the owner's side. */
    public boolean open(String named, UUID reader) {
        var normalized = name(named);
        if (normalized.isEmpty() || reader == null) return false;
        var existing = state.pipelines.get(normalized);
        return existing == null || existing.keeper == null || state.sameSide(reader, existing.keeper);
    }

    /**
     * File one reading into its pipeline, creating the pipeline when needed. Answers whether the reading
     * was credited; the bearer, if any, is told about the filing.
     */
    public boolean read(PipelineReading reading) {
        var normalized = name(reading.pipeline());
        // Zero millibuckets pass and still refresh lastFiled; only negatives are refused.
        if (normalized.isEmpty() || reading.millibuckets() < 0) return false;
        // A null owner fails here, so every pipeline created below has a non-null keeper.
        if (!open(normalized, reading.owner())) return false;
        // True routes the amount to the out bucket, false to the in bucket.
        boolean out = land.answersAt(reading.dimension(), reading.x(), reading.z());
        // A reading without a bearer only counts where the land answers.
        if (reading.bearer() == null && !out) return false;
        var pipe = state.pipelines.get(normalized);
        if (pipe == null) {
            // makeRoom runs before the put, so after it the map holds at most MOST pipelines.
            makeRoom();
            pipe = new Pipeline();
            pipe.name = normalized;
            // The keeper is fixed by the first filing and never reassigned here.
            pipe.keeper = reading.owner();
            pipe.keeperName = Naming.clean(reading.ownerName());
            state.pipelines.put(normalized, pipe);
        }
        // A replayed serial credits nothing.
        if (!pipe.write(out, reading.millibuckets(), reading.serial(), System.currentTimeMillis()))
            return false;
        if (reading.bearer() != null)
            Herald.tell(reading.bearer(), ChatFormatting.GRAY, "", "polis.entry.meter_filed",
                    normalized, reading.millibuckets() / BUCKET,
                    Component.translatable(out ? "polis.ui.pipe_out" : "polis.ui.pipe_in"));
        return true;
    }

    /** Cap discipline: at MOST, drops the least recently filed pipeline. */
    private void makeRoom() {
        // Strict < keeps the first pipeline met in map iteration order when several share the
        // oldest lastFiled.
        while (state.pipelines.size() >= MOST) {
            String quietest = null;
            long oldest = Long.MAX_VALUE;
            for (var pipe : state.pipelines.values()) {
                if (pipe.lastFiled < oldest) {
                    oldest = pipe.lastFiled;
                    quietest = pipe.name;
                }
            }
            state.pipelines.remove(quietest);
        }
    }

    /** Cycle boundary: settle every bucket and sweep the forgotten. */
    public static void turn(PolisState state, long now) {
        var sweep = state.pipelines.entrySet().iterator();
        while (sweep.hasNext()) {
            var pipe = sweep.next().getValue();
            // Totals are settled even for a pipeline about to be swept.
            pipe.turn();
            // Strict >, so a pipeline filed exactly 28 days ago (2,419,200,000 ms) survives this
            // turn.
            if (now - pipe.lastFiled > FORGOTTEN_MILLIS) sweep.remove();
        }
    }

    /** Text rows {@code pipe;name;keeper;weekIn;weekOut;lastIn;lastOut} in buckets, skipping idle pipelines. */
    public static List<String> rows(PolisState state) {
        var rows = new ArrayList<String>();
        for (var pipe : state.pipelines.values()) {
            // Idle pipelines are hidden only from rows; export still lists them.
            if (pipe.weekIn == 0 && pipe.weekOut == 0 && pipe.lastIn == 0 && pipe.lastOut == 0) continue;
            rows.add(String.join(";", "pipe", pipe.name, Naming.clean(pipe.keeperName),
                    String.valueOf(pipe.weekIn / BUCKET), String.valueOf(pipe.weekOut / BUCKET),
                    String.valueOf(pipe.lastIn / BUCKET), String.valueOf(pipe.lastOut / BUCKET)));
        }
        return rows;
    }

    /** Every pipeline as a JSON object, amounts in millibuckets. */
    public static JsonArray export(PolisState state) {
        var out = new JsonArray();
        for (var pipe : state.pipelines.values()) {
            var row = new JsonObject();
            row.addProperty("name", pipe.name);
            row.addProperty("keeper", pipe.keeperName);
            // Export keeps full millibuckets, with none of the truncation rows applies.
            row.addProperty("weekInMb", pipe.weekIn);
            row.addProperty("weekOutMb", pipe.weekOut);
            row.addProperty("lastWeekInMb", pipe.lastIn);
            row.addProperty("lastWeekOutMb", pipe.lastOut);
            out.add(row);
        }
        return out;
    }

}
