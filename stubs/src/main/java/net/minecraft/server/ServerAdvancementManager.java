// Stand-in for Minecraft's ServerAdvancementManager: the advancements of the mods' data packs, by id.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> byId = new LinkedHashMap<>();

    public AdvancementHolder get(ResourceLocation id) { return byId.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return byId.values(); }

    /** Adds one advancement (the stand-in's data-pack loading does this). */
    public void add(AdvancementHolder holder) { byId.put(holder.id(), holder); }
}
