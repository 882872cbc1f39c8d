// Stand-in for Minecraft's ReloadableServerRegistries: the data-pack loot tables, read from the mods' data/ on the classpath.
package net.minecraft.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    /** The tables the server has read. */
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> tables = new ConcurrentHashMap<>();

        /** The table under a key, or LootTable.EMPTY when no data pack has it. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            // Read on first use and cached; Minecraft loads all tables at reload.
            return tables.computeIfAbsent(key, k -> {
                String path = "data/" + k.location().getNamespace() + "/loot_table/" + k.location().getPath() + ".json";
                try (InputStream in = Holder.class.getClassLoader().getResourceAsStream(path)) {
                    if (in == null) return LootTable.EMPTY;
                    return LootTable.fromJson(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
        }
    }
}
