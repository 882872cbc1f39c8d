// Stand-in for Minecraft's Language: the en_us translations of every mod's assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class Language {
    private static volatile Language instance;
    private final Map<String, String> lines;

    private Language(Map<String, String> lines) {
        this.lines = lines;
    }

    /**
     * The instance is loaded once and is never swapped, whereas the game's client replaces it
     * through Language.inject when the player changes language.
     */
    public static Language getInstance() {
        Language here = instance;
        if (here == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load("en_us");
                here = instance;
            }
        }
        return here;
    }

    private static Language load(String code) {
        Map<String, String> lines = new HashMap<>();
        try {
            // The namespaces present are found through each jar's or folder's assets/ root.
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                for (String namespace : namespaces(root)) {
                    URL file = Language.class.getClassLoader().getResource("assets/" + namespace + "/lang/" + code + ".json");
                    if (file == null) continue;
                    try (InputStream in = file.openStream()) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                            lines.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return new Language(lines);
    }

    private static Iterable<String> namespaces(URL root) throws IOException {
        java.util.List<String> out = new java.util.ArrayList<>();
        if ("file".equals(root.getProtocol())) {
            try {
                var dir = java.nio.file.Path.of(root.toURI());
                try (var list = java.nio.file.Files.list(dir)) {
                    list.forEach(p -> out.add(p.getFileName().toString()));
                }
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
        } else if ("jar".equals(root.getProtocol())) {
            var connection = (java.net.JarURLConnection) root.openConnection();
            var entries = connection.getJarFile().entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("assets/") && name.endsWith("/lang/en_us.json")) {
                    out.add(name.substring("assets/".length(), name.indexOf('/', "assets/".length())));
                }
            }
        }
        return out;
    }

    public String getOrDefault(String key, String fallback) {
        String line = lines.get(key);
        if (line != null) return line;
        // A key absent from every file may still get a name built from its id:
        // "effect.minecraft.fire_resistance" gives "Fire Resistance", but a five-part key such as
        // "item.minecraft.potion.effect.water" gives the fallback.
        String vanilla = vanillaName(key);
        return vanilla != null ? vanilla : fallback;
    }

    /**
     * The game's own names (item.minecraft.gold_ingot, block.minecraft.oak_log...) are not on the classpath: the
     * stand-in names them by their id's words, as the game's en_us mostly does ("Gold Ingot", "Oak Log").
     */
    private static String vanillaName(String key) {
        String[] parts = key.split("\\.");
        if (parts.length != 3 || !parts[1].equals("minecraft")
                || !java.util.Set.of("item", "block", "entity", "effect", "biome", "enchantment").contains(parts[0])) return null;
        StringBuilder name = new StringBuilder();
        for (String word : parts[2].split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    /**
     * True for any three-part key under the listed kinds in the minecraft namespace, even an id
     * the game has no such name for, unlike the game, which knows only the keys it loaded.
     */
    public boolean has(String key) { return lines.containsKey(key) || vanillaName(key) != null; }
}
