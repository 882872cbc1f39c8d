// Stand-in for Minecraft's Registry: ids to values, both ways, with holders and data-pack tags.
package net.minecraft.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new ConcurrentHashMap<>();
    private final ResourceLocation defaultId;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Adds a value under an id; the value's holder is bound to its key. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        byId.put(id, value);
        holderOf(value).bind(ResourceKey.create(key, id));
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return registry.register(id, value);
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return registry.register(ResourceLocation.parse(id), value);
    }

    /** The holder a value is (or will be) registered under. */
    public synchronized Holder.Reference<T> holderOf(T value) {
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
    }

    /** Makes a vanilla entry the game would have, when a data pack or command names one the stand-in lacks. */
    private java.util.function.Function<ResourceLocation, T> vanilla;

    public void vanilla(java.util.function.Function<ResourceLocation, T> make) { this.vanilla = make; }

    private T known(ResourceLocation id) {
        T value = byId.get(id);
        // The game's get never adds entries, but here a miss on a minecraft id registers what the
        // vanilla function makes, so the id stays in byId from then on.
        if (value == null && vanilla != null && ResourceLocation.DEFAULT_NAMESPACE.equals(id.getNamespace())) {
            value = register(id, vanilla.apply(id));
        }
        return value;
    }

    /** The value under an id, the registry's default (or null) when absent. */
    public T get(ResourceLocation id) {
        T value = id == null ? null : known(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public T get(ResourceKey<T> id) { return get(id.location()); }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(id == null ? null : known(id)); }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return getOptional(id).map(this::holderOf);
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return getHolder(id.location()); }

    public Holder<T> wrapAsHolder(T value) { return holderOf(value); }

    /** The id of a value, the default id (or null) when it is not registered. */
    public ResourceLocation getKey(T value) {
        var holder = holders.get(value);
        if (holder != null && holder.unwrapKey().isPresent()) return holder.key().location();
        return defaultId;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        var holder = holders.get(value);
        return holder == null ? Optional.empty() : holder.unwrapKey();
    }

    public boolean containsKey(ResourceLocation id) { return id != null && known(id) != null; }

    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        byId.forEach((id, v) -> entries.put(ResourceKey.create(key, id), v));
        return entries.entrySet();
    }

    /** The registry as the parsers look ids up in it. */
    public Registry<T> asLookup() { return this; }

    public Stream<T> stream() { return new ArrayList<>(byId.values()).stream(); }

    public int size() { return byId.size(); }

    @Override public Iterator<T> iterator() { return new ArrayList<>(byId.values()).iterator(); }

    /** The holders of every value in a tag. */
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        for (T value : members(tag)) out.add(holderOf(value));
        return out;
    }

    public Stream<TagKey<T>> getTagNames() { return tags.keySet().stream(); }

    boolean tagged(TagKey<T> tag, T value) { return members(tag).contains(value); }

    /** The values of a tag, read once from the mods' data packs on the classpath. */
    public Set<T> members(TagKey<T> tag) {
        // A tag is read from classpath JSON the first time it is asked for and then cached for
        // good, while the game binds tags from loaded data packs and rebinds them on reload.
        Set<T> found = tags.get(tag);
        if (found != null) return found;
        found = Collections.newSetFromMap(new IdentityHashMap<>());
        collect(tag.location(), found, new HashSet<>());
        tags.put(tag, found);
        return found;
    }

    private void collect(ResourceLocation tag, Set<T> into, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        String folder = "tags/" + key.location().getPath();
        String path = "data/" + tag.getNamespace() + "/" + folder + "/" + tag.getPath() + ".json";
        try {
            var urls = Registry.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) into.clear();
                    for (JsonElement entry : json.getAsJsonArray("values")) {
                        String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                        if (id.startsWith("#")) collect(ResourceLocation.parse(id.substring(1)), into, seen);
                        else {
                            T value = known(ResourceLocation.parse(id));
                            // An id that names nothing is dropped quietly here, while the game
                            // fails the whole tag when a required entry is missing.
                            if (value != null) into.add(value);
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A tag's members as a named set, when the data packs list any. */
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        Set<T> found = members(tag);
        if (found.isEmpty()) return Optional.empty();
        List<Holder<T>> holders = new ArrayList<>();
        for (T value : found) holders.add(holderOf(value));
        return Optional.of(new HolderSet.Named<>(tag, holders));
    }
}
