// Stand-in for FML's FMLPaths: the game's folders; the config folder is `config` under the working folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;
    private static Path root = Path.of(".");

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() { return relative.isEmpty() ? root : root.resolve(relative); }

    /** Sets the game folder (the start does). */
    public static void setGameDir(Path dir) { root = dir; }
}
