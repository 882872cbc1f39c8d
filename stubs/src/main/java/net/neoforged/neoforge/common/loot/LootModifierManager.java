// Stand-in for NeoForge's LootModifierManager: the global loot modifiers listed in data/neoforge/loot_modifiers/global_loot_modifiers.json.
package net.neoforged.neoforge.common.loot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class LootModifierManager {
    private LootModifierManager() {}

    private static volatile List<IGlobalLootModifier> modifiers;

    /** Hands a roll through every listed modifier in order. */
    public static ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> loot, LootContext context) {
        for (IGlobalLootModifier modifier : modifiers()) loot = modifier.apply(loot, context);
        return loot;
    }

    private static List<IGlobalLootModifier> modifiers() {
        List<IGlobalLootModifier> here = modifiers;
        // The modifiers are read once, on first use, and kept for good, unlike NeoForge, which
        // reads them again on every data-pack reload.
        if (here == null) modifiers = here = load();
        return here;
    }

    /**
     * Reads the lists, in the mods' load order as the game stacks their data (polis's before its dependents'), and each
     * modifier's file through its registered codec; a bad file is reported and skipped.
     */
    private static List<IGlobalLootModifier> load() {
        List<IGlobalLootModifier> out = new ArrayList<>();
        ClassLoader loader = LootModifierManager.class.getClassLoader();
        try {
            // Lists are found only on the class path, so a world's data packs add none, unlike
            // NeoForge, which reads them through the server's resource manager.
            List<URL> ordered = new ArrayList<>(java.util.Collections.list(loader.getResources(LIST)));
            List<String> mods = ModList.get().getSortedMods().stream().map(ModContainer::getModId).toList();
            ordered.sort(java.util.Comparator.comparingInt(url -> {
                int at = mods.indexOf(modOf(url));
                return at < 0 ? mods.size() : at;
            }));
            for (URL each : ordered) {
                JsonObject list = read(each.openStream());
                // Every list's entries are added, and its "replace" flag is never read, unlike
                // NeoForge, where "replace": true drops the entries of lists read before it.
                for (JsonElement entry : list.getAsJsonArray("entries")) {
                    ResourceLocation id = ResourceLocation.parse(entry.getAsString());
                    InputStream in = loader.getResourceAsStream("data/" + id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json");
                    if (in == null) {
                        System.out.println("[loot] no file for global loot modifier " + id);
                        continue;
                    }
                    JsonObject file = read(in);
                    var codecs = BuiltInRegistries.byKey(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
                    MapCodec<? extends IGlobalLootModifier> codec = codecs.get(ResourceLocation.parse(file.get("type").getAsString()));
                    if (codec == null) {
                        System.out.println("[loot] unknown global loot modifier type in " + id);
                        continue;
                    }
                    codec.codec().parse(JsonOps.INSTANCE, file)
                            .resultOrPartial(error -> System.out.println("[loot] " + id + ": " + error))
                            .ifPresent(out::add);
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }

    private static final String LIST = "data/neoforge/loot_modifiers/global_loot_modifiers.json";
    private static final java.util.regex.Pattern MOD_ID = java.util.regex.Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    /** The id of the mod whose root holds a list (the first modId of the neoforge.mods.toml beside it), or "" for none. */
    private static String modOf(URL list) {
        String text = list.toString();
        try (InputStream toml = java.net.URI.create(text.substring(0, text.length() - LIST.length()) + "META-INF/neoforge.mods.toml").toURL().openStream()) {
            var found = MOD_ID.matcher(new String(toml.readAllBytes(), StandardCharsets.UTF_8));
            return found.find() ? found.group(1) : "";
        } catch (java.io.IOException | IllegalArgumentException none) {
            return "";
        }
    }

    private static JsonObject read(InputStream in) throws java.io.IOException {
        try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
