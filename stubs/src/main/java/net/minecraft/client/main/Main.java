// Stand-in for Minecraft's client Main: starts the stand-in game on a world folder and reads console lines until `stop`.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

public final class Main {
    private Main() {}

    /** `main WORLD [--name NAME] [--without MODID]...`; then one console line at a time. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: Main WORLD_FOLDER [--name NAME] [--without MODID]...");
            System.exit(2);
        }
        Game game = Game.start(Path.of(args[0]), Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                game.run(line);
            } catch (RuntimeException failed) {
                System.out.println("[game] " + failed);
            }
            if (line.trim().equals("stop")) break;
        }
        game.stop();
    }
}
