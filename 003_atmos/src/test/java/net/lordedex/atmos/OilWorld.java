package net.lordedex.atmos;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;

/**
 * The example world of the oil: the dark zone past x=512 and the wells of example/ (rose-1 in chunk 48,0 with taps at
 * 772,4 and 779,11, rose-2, maria-1), with a server config, started through the game's start.
 */
public final class OilWorld {
    private OilWorld() {}

    public static Game start(Path world, String serverConfig, String... options) {
        try {
            Files.createDirectories(world.resolve("config"));
            Files.copy(Path.of("example/polis-rules.json"), world.resolve("polis-rules.json"));
            Files.copy(Path.of("example/polis_atmos-wells.json"), world.resolve("config/polis_atmos-wells.json"));
            if (!serverConfig.isEmpty()) {
                Files.createDirectories(world.resolve("serverconfig"));
                Files.writeString(world.resolve("serverconfig/polis_atmos-server.toml"), serverConfig);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Game.start(world, options);
    }
}
