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

    /** Reads the mod's startup, common and client configs from the config folder; the loader calls this (server configs wait for a world). */
    public void loadConfigs() {
        loadConfigs(net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get(), net.neoforged.fml.config.ModConfig.Type.STARTUP,
                net.neoforged.fml.config.ModConfig.Type.COMMON, net.neoforged.fml.config.ModConfig.Type.CLIENT);
    }

    private final java.util.List<net.neoforged.fml.config.ModConfig> configs = new java.util.ArrayList<>();

    /** A config in the file MODID-TYPE.toml. */
    public void registerConfig(net.neoforged.fml.config.ModConfig.Type type, net.neoforged.fml.config.IConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(net.neoforged.fml.config.ModConfig.Type type, net.neoforged.fml.config.IConfigSpec spec, String fileName) {
        configs.add(new net.neoforged.fml.config.ModConfig(type, spec, getModId(), fileName));
    }

    /** Reads this mod's configs of these types from a folder (defaults where a file or key is missing) and posts ModConfigEvent.Loading. */
    public void loadConfigs(java.nio.file.Path folder, net.neoforged.fml.config.ModConfig.Type... types) {
        for (var config : configs) {
            if (!java.util.List.of(types).contains(config.getType())) continue;
            config.getSpec().acceptConfig(readConfig(folder.resolve(config.getFileName())));
            bus.post(new net.neoforged.fml.event.config.ModConfigEvent.Loading(config));
        }
    }

    /** A config file's "key = value" lines, by section.key; none when the file is absent. */
    public static java.util.Map<String, String> readConfig(java.nio.file.Path file) {
        java.util.Map<String, String> values = new java.util.HashMap<>();
        if (!java.nio.file.Files.isRegularFile(file)) return values;
        String section = "";
        try {
            for (String line : java.nio.file.Files.readAllLines(file)) {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#")) continue;
                if (text.startsWith("[") && text.endsWith("]")) section = text.substring(1, text.length() - 1).trim() + ".";
                else if (text.contains("=")) {
                    int eq = text.indexOf('=');
                    // Only flat key = value lines: the value is the raw text after the first '=',
                    // so quotes and trailing # comments stay in it, unlike TOML parsing.
                    values.put(section + text.substring(0, eq).trim(), text.substring(eq + 1).trim());
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return values;
    }
}
