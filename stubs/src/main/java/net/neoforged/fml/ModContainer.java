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
    public void loadConfigs() { loadConfigs(net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get(), net.neoforged.fml.config.ModConfig.Type.COMMON, net.neoforged.fml.config.ModConfig.Type.CLIENT, net.neoforged.fml.config.ModConfig.Type.STARTUP); }

    private final java.util.List<net.neoforged.fml.config.ModConfig> configs = new java.util.ArrayList<>();

    public void registerConfig(net.neoforged.fml.config.ModConfig.Type type, net.neoforged.neoforge.common.ModConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(net.neoforged.fml.config.ModConfig.Type type, net.neoforged.neoforge.common.ModConfigSpec spec, String fileName) {
        configs.add(new net.neoforged.fml.config.ModConfig(type, spec, getModId(), fileName));
    }

    /** Reads this mod's configs of these types from a folder (defaults where a file or key is missing) and posts ModConfigEvent.Loading. */
    public void loadConfigs(java.nio.file.Path folder, net.neoforged.fml.config.ModConfig.Type... types) {
        for (var config : configs) {
            if (!java.util.List.of(types).contains(config.getType())) continue;
            config.getSpec().load(folder.resolve(config.getFileName()));
            bus.post(new net.neoforged.fml.event.config.ModConfigEvent.Loading(config));
        }
    }
}
