// Stand-in for FML's FMLLoader: the mod files being loaded; the stand-in answers from the mods the loader built.
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class FMLLoader {
    private FMLLoader() {}

    public static LoadingModList getLoadingModList() { return new LoadingModList(); }

    /** The mod files found; a mod the stand-in only counts as present (no file) has none. */
    public static final class LoadingModList {
        public ModFileInfo getModFileById(String modId) {
            // A fresh one-mod file each call.
            return ModList.get().getModContainerById(modId).map(c -> new ModFileInfo(List.of(c.getModInfo()))).orElse(null);
        }
    }
}
