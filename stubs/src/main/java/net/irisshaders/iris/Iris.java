// Stand-in for Iris's main class: the shader pack in use, from config/iris.properties (enableShaders=true, shaderPack=NAME).
package net.irisshaders.iris;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class Iris {
    private Iris() {}

    /** The pack's name, or null when shaders are off or none is chosen. */
    public static String getCurrentPackName() {
        Path file = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("iris.properties");
        if (!Files.isRegularFile(file)) return null;
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            settings.load(in);
        } catch (IOException unreadable) {
            return null;
        }
        String pack = settings.getProperty("shaderPack", "").trim();
        return "true".equals(settings.getProperty("enableShaders")) && !pack.isEmpty() ? pack : null;
    }
}
