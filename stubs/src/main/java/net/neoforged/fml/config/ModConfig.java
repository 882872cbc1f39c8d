// Stand-in for FML's ModConfig: one config a mod registered, its type, its spec and its file name.
package net.neoforged.fml.config;

public final class ModConfig {
    /** When a config is loaded and who shares it. */
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String fileName) {
        this(type, spec, null, fileName);
    }

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public IConfigSpec getSpec() { return spec; }

    public String getFileName() { return fileName; }

    /** The mod that registered it. */
    public String getModId() { return modId; }
}
