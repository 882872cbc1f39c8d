// Stand-in for BlueMap's BlueMapAPI: the running map (worlds, maps, web app) and its enable lifecycle.
package de.bluecolored.bluemap.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.world.level.Level;

/**
 * The stand-in game's start drives the lifecycle: {@link #enable} when the world is open,
 * {@link #writeAll} whenever the world is saved (or on ticks), {@link #disable} on stop.
 * Maps are written to {@code <world folder>/bluemap/markers/<mapId>.json}.
 */
public final class BlueMapAPI {
    private static final Logger LOGGER = LoggerFactory.getLogger("BlueMap");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final List<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile BlueMapAPI instance;

    private final Path worldFolder;
    private final Map<String, BlueMapWorld> worlds = new LinkedHashMap<>();
    private final WebApp webApp = new WebApp();

    private BlueMapAPI(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    /** The running API, or empty while BlueMap is not enabled. */
    public static Optional<BlueMapAPI> getInstance() { return Optional.ofNullable(instance); }

    /** Called on every enable; called at once if BlueMap is enabled already. */
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE_LISTENERS.add(listener);
        BlueMapAPI running = instance;
        if (running != null) fire(listener, running);
    }

    /** The world drawn of a level (by its dimension) or of a dimension id such as "minecraft:overworld". */
    public Optional<BlueMapWorld> getWorld(Object world) {
        String id = world instanceof Level level ? level.dimension().location().toString()
                : world instanceof String name ? name : null;
        return Optional.ofNullable(id == null ? null : worlds.get(id));
    }

    public WebApp getWebApp() { return webApp; }

    /**
     * Stand-in only: enables BlueMap for a world folder, with one world and one map per dimension id
     * ("minecraft:overworld" gets map "overworld", "mymod:deep" gets "mymod_deep"), then runs the
     * onEnable listeners. An enabled API is disabled first.
     */
    public static synchronized void enable(Path worldFolder, Collection<String> dimensions) {
        if (instance != null) disable();
        BlueMapAPI api = new BlueMapAPI(worldFolder);
        for (String dimension : dimensions) {
            BlueMapWorld world = api.worlds.computeIfAbsent(dimension, BlueMapWorld::new);
            if (world.getMaps().isEmpty()) world.addMap(mapId(dimension));
        }
        instance = api;
        for (Consumer<BlueMapAPI> listener : ENABLE_LISTENERS) fire(listener, api);
    }

    /** Stand-in only: writes the marker sets a last time, then BlueMap is no longer enabled. */
    public static synchronized void disable() {
        BlueMapAPI api = instance;
        if (api == null) return;
        try {
            api.write();
        } finally {
            instance = null;
        }
    }

    /** Stand-in only: writes every map's marker sets, and the hidden players, into the world folder. */
    public static synchronized void writeAll() {
        BlueMapAPI api = instance;
        if (api != null) api.write();
    }

    private void write() {
        Path folder = worldFolder.resolve("bluemap");
        for (BlueMapMap map : worlds.values().stream().flatMap(world -> world.getMaps().stream()).toList()) {
            JsonObject json = new JsonObject();
            json.addProperty("map", map.getId());
            json.addProperty("world", map.getWorld().getId());
            JsonObject sets = new JsonObject();
            map.getMarkerSets().forEach((id, set) -> sets.add(id, set.toJson()));
            json.add("markerSets", sets);
            save(folder.resolve("markers").resolve(map.getId() + ".json"), json);
        }
        JsonObject players = new JsonObject();
        JsonArray hidden = new JsonArray();
        for (UUID player : webApp.hidden()) hidden.add(player.toString());
        players.add("hidden", hidden);
        save(folder.resolve("players.json"), players);
    }

    private static void save(Path file, JsonObject json) {
        try {
            Files.createDirectories(file.getParent());
            Path part = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(part, GSON.toJson(json), StandardCharsets.UTF_8);
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("BlueMap could not write " + file, e);
        }
    }

    private static String mapId(String dimension) {
        int colon = dimension.indexOf(':');
        if (colon < 0) return dimension;
        String namespace = dimension.substring(0, colon);
        String path = dimension.substring(colon + 1).replace('/', '_');
        return namespace.equals("minecraft") ? path : namespace + "_" + path;
    }

    private static void fire(Consumer<BlueMapAPI> listener, BlueMapAPI api) {
        try {
            listener.accept(api);
        } catch (Throwable failure) {
            LOGGER.error("BlueMap: an onEnable listener failed", failure);
        }
    }
}
