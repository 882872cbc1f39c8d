// Stand-in for Encumbered's EncumberedDataMaps: an item's weight in grams, from the weights data map (data/encumbered/data_maps/item/weights.json), a default for an item it does not list.
package com.khofonyx.encumbered.datamaps;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class EncumberedDataMaps {
    private EncumberedDataMaps() {}

    /** The grams an item the data map does not list weighs. */
    public static final double DEFAULT = 250;
    private static final Map<ResourceLocation, Double> WEIGHTS = read("data/encumbered/data_maps/item/weights.json");

    public static double getWeight(Holder<Item> item) { return WEIGHTS.getOrDefault(BuiltInRegistries.ITEM.getKey(item.value()), DEFAULT); }

    /** The data map's values, by item id. */
    private static Map<ResourceLocation, Double> read(String path) {
        Map<ResourceLocation, Double> weights = new HashMap<>();
        try (InputStream in = EncumberedDataMaps.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return weights;
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("values")
                    .entrySet().forEach(entry -> weights.put(ResourceLocation.parse(entry.getKey()), entry.getValue().getAsDouble()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return weights;
    }
}
