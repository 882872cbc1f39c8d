package net.lordedex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The stronghold list read from a JSON file in the world folder: one row per stronghold with
 * its number, structure, layer, sector, position and bosses. The file is only read.
 */
public final class Strongholds {

    /** The stronghold file, looked up in the world root. */
    public static final String FILE = "polis-war-map.json";

    /** One stronghold as listed in the file. */
    public record Stronghold(int number, String structure, int layer, int sector,
                             int x, int z, List<String> bosses) {
        /** The API form of this stronghold. */
        public net.lordedex.api.Stronghold api() {
            return new net.lordedex.api.Stronghold(number, structure, x, z, bosses);
        }
    }

    private Strongholds() {
    }

    /**
     * The listed strongholds, empty when the file is missing. {@link IOException} when the file
     * is not a list of strongholds.
     */
    public static List<Stronghold> load(Path worldRoot) throws IOException {
        Path sheet = worldRoot.resolve(FILE);
        // A missing file, or a path that is not a regular file, gives an empty list rather than an
        // error.
        if (!Files.isRegularFile(sheet)) {
            return List.of();
        }
        try {
            // A root that is not an object, a missing required field, or a wrong type all throw
            // RuntimeException. The catch below turns these into IOException.
            JsonObject root = JsonParser.parseString(Files.readString(sheet, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray rows = root.getAsJsonArray("strongholds");
            List<Stronghold> out = new ArrayList<>();
            // With no "strongholds" key the result is an empty list.
            if (rows != null) {
                for (JsonElement e : rows) {
                    JsonObject row = e.getAsJsonObject();
                    List<String> bosses = new ArrayList<>();
                    JsonArray b = row.getAsJsonArray("bosses");
                    // "bosses" is optional. Without it the stronghold has no bosses.
                    if (b != null) {
                        b.forEach(boss -> bosses.add(boss.getAsString()));
                    }
                    out.add(new Stronghold(row.get("n").getAsInt(), row.get("id").getAsString(),
                            row.get("layer").getAsInt(), row.get("sector").getAsInt(),
                            row.get("x").getAsInt(), row.get("z").getAsInt(), List.copyOf(bosses)));
                }
            }
            // Both the outer list and each bosses list are immutable copies.
            return List.copyOf(out);
        } catch (RuntimeException e) {
            // The cause is kept so the failing field or type can still be traced.
            throw new IOException(sheet + " is not a list of strongholds: " + e, e);
        }
    }

    /** The stronghold with the given number, or null when the list has none. */
    public static Stronghold numbered(List<Stronghold> sheet, int number) {
        // With duplicate numbers, the first one listed is returned.
        for (Stronghold s : sheet) {
            if (s.number() == number) {
                return s;
            }
        }
        return null;
    }
}
