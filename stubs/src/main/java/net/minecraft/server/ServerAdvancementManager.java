// Stand-in for Minecraft's ServerAdvancementManager: the advancements of the mods' data packs (data/*/advancement/**.json), by id.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> byId = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        // Advancements are read once, when the manager is built, from each classpath data/ root,
        // whereas the game loads them from the data packs at each reload.
        load();
    }

    public AdvancementHolder get(ResourceLocation id) { return byId.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return byId.values(); }

    /** Reads every advancement file under each classpath root's data/ folder. */
    private void load() {
        try {
            Enumeration<URL> roots = getClass().getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path data = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            String rel = data.relativize(file).toString().replace('\\', '/');
                            if (rel.endsWith(".json")) try (InputStream in = Files.newInputStream(file)) { read(rel, in); }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    var jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (var entry : (Iterable<java.util.jar.JarEntry>) jar.stream()::iterator) {
                        String name = entry.getName();
                        if (name.startsWith("data/") && name.endsWith(".json")) {
                            try (InputStream in = jar.getInputStream(entry)) { read(name.substring("data/".length()), in); }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the advancements", e);
        }
    }

    /** One file at `<namespace>/advancement/<path>.json`, relative to data/. */
    private void read(String rel, InputStream in) throws IOException {
        String[] parts = rel.split("/", 3);
        if (parts.length < 3 || !parts[1].equals("advancement")) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[0], parts[2].substring(0, parts[2].length() - ".json".length()));
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
        Component title = Component.literal(id.toString());
        if (json.has("display")) {
            var shown = json.getAsJsonObject("display").get("title");
            // Only a translate key or a plain string is read as the title, while the game decodes
            // any text component.
            title = shown.isJsonObject() && shown.getAsJsonObject().has("translate")
                    ? Component.translatable(shown.getAsJsonObject().get("translate").getAsString())
                    : Component.literal(shown.getAsString());
        }
        // Only the criterion names are kept; unlike the game, triggers, conditions and
        // requirements are not read.
        Set<String> criteria = new LinkedHashSet<>(json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : Set.of());
        byId.put(id, new AdvancementHolder(id, new Advancement(parent, title, criteria)));
    }
}
