// Stand-in for Minecraft's RecipeManager: the data packs' recipes (data/NS/recipe/PATH.json on the classpath), each read
// through the codec of the serializer its "type" names in the recipe serializer registry; a type with no serializer is skipped.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private static final String FOLDER = "recipe";
    private final Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();
    private boolean loaded;

    /** The first recipe of the type that matches the input. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes()) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        recipes();
        return Optional.ofNullable(byId.get(id));
    }

    /** The recipes, read when first asked for (after the serializers are registered). */
    private synchronized Iterable<RecipeHolder<?>> recipes() {
        if (!loaded) {
            loaded = true;
            for (Map.Entry<ResourceLocation, String> file : files().entrySet()) read(file.getKey(), file.getValue());
        }
        return new ArrayList<>(byId.values());
    }

    private void read(ResourceLocation id, String text) {
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        ResourceLocation type = ResourceLocation.tryParse(json.has("type") ? json.get("type").getAsString() : "");
        RecipeSerializer<?> serializer = type == null ? null : BuiltInRegistries.byKey(Registries.RECIPE_SERIALIZER).get(type);
        // A recipe whose type is missing or has no registered serializer is dropped without any
        // message, whereas the game logs a parsing error for it.
        if (serializer == null) return;
        Map<String, JsonElement> entries = JsonOps.INSTANCE.getMap(json).result().orElseThrow();
        serializer.codec().decode(JsonOps.INSTANCE, entries)
                .resultOrPartial(error -> System.out.println("[recipes] " + id + " refused: " + error))
                .ifPresent(recipe -> byId.put(id, new RecipeHolder<>(id, recipe)));
    }

    /** Every data/NS/recipe/PATH.json on the classpath, by id NS:PATH. */
    private static Map<ResourceLocation, String> files() {
        Map<ResourceLocation, String> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = RecipeManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    var jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (var entry : jar.stream().toList()) {
                        String name = entry.getName();
                        if (!name.startsWith("data/")) continue;
                        ResourceLocation id = idOf(name.substring("data/".length()));
                        if (id != null) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                found.putIfAbsent(id, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                } else {
                    Path dir = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            ResourceLocation id = idOf(dir.relativize(file).toString().replace('\\', '/'));
                            if (id != null) found.putIfAbsent(id, Files.readString(file, StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** NS:PATH for "NS/recipe/PATH.json", else null. */
    private static ResourceLocation idOf(String path) {
        int slash = path.indexOf('/');
        if (slash < 0 || !path.endsWith(".json") || !path.startsWith(FOLDER + "/", slash + 1)) return null;
        String rest = path.substring(slash + 1 + FOLDER.length() + 1, path.length() - ".json".length());
        return ResourceLocation.tryBuild(path.substring(0, slash), rest);
    }
}
