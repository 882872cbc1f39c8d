// Stand-in for FML's ModFileInfo: one mod file and the mods in it.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModFileInfo {
    private final List<IModInfo> mods;

    public ModFileInfo(List<IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public List<IModInfo> getMods() { return mods; }
}
