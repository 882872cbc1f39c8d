// Stand-in for FML's ModContainer: one loaded mod, its info and its mod bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;
    private final IEventBus bus;

    public ModContainer(IModInfo info, IEventBus bus) {
        this.info = info;
        this.bus = bus;
    }

    public String getModId() { return info.getModId(); }

    public IModInfo getModInfo() { return info; }

    public IEventBus getEventBus() { return bus; }

    /** The configs the mod registered (ModConfigSpec files); loaded by the loader. */
    public void loadConfigs() {}
}
