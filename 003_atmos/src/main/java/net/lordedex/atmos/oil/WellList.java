/*
 * Parses a JSON list of hand-placed wells for one dimension and keeps the accepted wells along
 * with a message for each refused row. For every row, parse runs fault to check required keys and
 * ranges, then refuses a repeated id and then a repeated chunk, in that order; only rows passing
 * all three become Wells. The constructor indexes the accepted wells by their packed chunk key so
 * at() finds a well in one map lookup, while byId scans the list. A missing "dimension" defaults
 * to the overworld and a missing "wells" array yields an empty list.
 */
package net.lordedex.atmos.oil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The hand-placed wells read from JSON, together with the rows that were refused and why.
 */
public final class WellList {
    private static final int CHUNK = 16;
    private static final int MIDDLE = CHUNK / 2;
    /** Most taps a well may have. */
    public static final int MOST_TAPS = 9;

    private final String dimension;
    private final List<Well> wells;
    private final Map<Long, Well> byChunk;
    private final List<String> refused;

    private WellList(String dimension, List<Well> wells, List<String> refused) {
        this.dimension = dimension;
        this.wells = Collections.unmodifiableList(wells);
        this.refused = Collections.unmodifiableList(refused);
        Map<Long, Well> chunks = new HashMap<>();
        for (Well well : wells) {
            // parse refuses a second well in a chunk, so no entry here replaces another.
            chunks.put(well.chunk(), well);
        }
        this.byChunk = chunks;
    }

    public static WellList empty() {
        return new WellList("minecraft:overworld", new ArrayList<>(), new ArrayList<>());
    }

    public static WellList parse(String json) {
        // A root that is not a JSON object throws here, and so does a row that is not an object,
        // failing the whole parse rather than refusing one row.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        String dimension = root.has("dimension")
                ? root.get("dimension").getAsString() : "minecraft:overworld";
        List<Well> wells = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        Set<Long> chunks = new LinkedHashSet<>();
        JsonArray rows = root.has("wells") ? root.getAsJsonArray("wells") : new JsonArray();
        for (JsonElement raw : rows) {
            JsonObject row = raw.getAsJsonObject();
            // "?" appears only in the refusal message of a row with no id, which fault then
            // refuses as "no id".
            String id = row.has("id") ? row.get("id").getAsString() : "?";
            String fault = fault(row);
            // The id is reserved only for a row that passed fault, so a faulty row never blocks a
            // later valid row with the same id.
            if (fault == null && !ids.add(id)) {
                fault = "a second well with this id";
            }
            Well well = fault == null ? well(row) : null;
            // A row refused for its chunk has already reserved its id above, so a later row with
            // that id is refused as a second well with this id.
            if (well != null && !chunks.add(well.chunk())) {
                fault = "a second well in this chunk";
            }
            if (fault != null) {
                refused.add(id + ": " + fault);
            } else {
                wells.add(well);
            }
        }
        return new WellList(dimension, wells, refused);
    }

    /** Why a row cannot be a well, or null if it can. */
    private static String fault(JsonObject row) {
        for (String key : new String[] {"id", "layer", "chunkX", "chunkZ", "x", "z",
                "weeklyCap", "flowPerHour", "taps", "cells"}) {
            if (!row.has(key)) {
                return "no " + key;
            }
        }
        int chunkX = row.get("chunkX").getAsInt();
        int chunkZ = row.get("chunkZ").getAsInt();
        // A well must sit on its chunk's middle column: chunkX 3 requires x = 3 * 16 + 8 = 56, and
        // chunkX -1 requires x = -8.
        if (row.get("x").getAsInt() != chunkX * CHUNK + MIDDLE
                || row.get("z").getAsInt() != chunkZ * CHUNK + MIDDLE) {
            return "not the middle of its chunk";
        }
        int taps = row.get("taps").getAsInt();
        JsonArray cells = row.getAsJsonArray("cells");
        // Taps run from 1 to MOST_TAPS and each tap needs exactly one cell, so 3 taps with 2 cells
        // is refused.
        if (taps < 1 || taps > MOST_TAPS || cells.size() != taps) {
            return taps + " taps and " + cells.size() + " cells";
        }
        for (JsonElement cell : cells) {
            JsonArray pair = cell.getAsJsonArray();
            if (pair.size() != 2 || !inChunk(pair.get(0).getAsInt()) || !inChunk(pair.get(1).getAsInt())) {
                return "a tap outside its chunk";
            }
        }
        if (row.has("wild")
                && (row.get("wild").getAsInt() < WellRule.NO_WILD || row.get("wild").getAsInt() >= taps)) {
            return "a wild throat that is not one of its taps";
        }
        int cap = row.get("weeklyCap").getAsInt();
        int flow = row.get("flowPerHour").getAsInt();
        // Both must be positive, and the cap must stay below the infinite mark.
        if (cap <= 0 || flow <= 0 || (long) cap * WellRule.MB_PER_BUCKET >= WellRule.INFINITE_MB) {
            return "a cap of " + cap + " and a flow of " + flow;
        }
        if (row.get("layer").getAsInt() < 0) {
            return "no layer";
        }
        return null;
    }

    private static boolean inChunk(int offset) {
        return offset >= 0 && offset < CHUNK;
    }

    private static Well well(JsonObject row) {
        List<int[]> cells = new ArrayList<>();
        for (JsonElement cell : row.getAsJsonArray("cells")) {
            JsonArray pair = cell.getAsJsonArray();
            cells.add(new int[] {pair.get(0).getAsInt(), pair.get(1).getAsInt()});
        }
        return new Well(row.get("id").getAsString(),
                row.get("layer").getAsInt(),
                row.get("chunkX").getAsInt(),
                row.get("chunkZ").getAsInt(),
                row.get("x").getAsInt(),
                row.get("z").getAsInt(),
                row.get("weeklyCap").getAsInt(),
                row.get("flowPerHour").getAsInt(),
                row.get("taps").getAsInt(),
                Collections.unmodifiableList(cells),
                row.has("wild") ? row.get("wild").getAsInt() : WellRule.NO_WILD);
    }

    public String dimension() {
        return dimension;
    }

    public List<Well> wells() {
        return wells;
    }

    /** Rows kept out and what was wrong with them. */
    public List<String> refused() {
        return refused;
    }

    public Well at(int chunkX, int chunkZ) {
        // Returns null when no accepted well sits in that chunk.
        return byChunk.get(Well.pack(chunkX, chunkZ));
    }

    public Well byId(String id) {
        for (Well well : wells) {
            if (well.id().equals(id)) {
                return well;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return wells.isEmpty();
    }
}
