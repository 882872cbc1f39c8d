// Stand-in for FML's ModList: the mods the stand-in game loaded; `--without MODID` leaves one out.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    /** Other mods the stand-in counts as loaded (Create, Lootr...), unless left out. */
    private final Set<String> others = new java.util.HashSet<>(Set.of("create", "ponder", "lootr", "bluemap", "hardcorerevival", "balm", "curios", "createdieselgenerators", "gateways"));

    public static ModList get() { return INSTANCE; }

    /**
     * Mods in others answer loaded but have no container, unlike FML.
     */
    public boolean isLoaded(String modId) { return containers.containsKey(modId) || others.contains(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(containers.get(modId)); }

    /** The loaded mods in load order (a mod after those it is ordered after). */
    public java.util.List<ModContainer> getSortedMods() { return java.util.List.copyOf(containers.values()); }

    /** The stand-in's loader adds each mod it builds. */
    public void add(ModContainer container) { containers.put(container.getModId(), container); }

    /** The start's `--without MODID`: the mod answers not loaded. */
    public void leaveOut(String modId) {
        others.remove(modId);
        containers.remove(modId);
    }
}
