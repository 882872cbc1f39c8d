package net.lordedex.atmos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** What the atmos tests set up through the start: a world with the dark zone past x=512, its configs, rooms of walls. */
final class Dark {
    /** The answered ground ends at x=511; layers 0 to 3 start at x=512, 1511, 3511, 7511. */
    static final String RULES = "{\"veil\":{\"minecraft:overworld\":{\"minX\":-512,\"maxX\":511}}}";

    private Dark() {}

    /** Starts a world with the dark zone and these polis_atmos server config lines (TOML, sections and keys). */
    static Game start(Path world, String serverConfig, String... options) {
        // Both files are written before the start, so the world reads them as it loads.
        write(world.resolve("polis-rules.json"), RULES);
        write(world.resolve("serverconfig/polis_atmos-server.toml"), serverConfig);
        return Game.start(world, options);
    }

    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Changes a closed world's saved data (data/NAME.dat) as passing time would. */
    static void rewrite(Path world, String name, java.util.function.Consumer<CompoundTag> change) {
        // The world must be closed, or the running server may write over this change.
        Path saved = world.resolve("data/" + name + ".dat");
        try {
            CompoundTag root;
            try (var in = new DataInputStream(Files.newInputStream(saved))) {
                root = NbtIo.read(in);
            }
            // Only the compound under "data" is handed over. The change lands in root, which is
            // written back whole.
            change.accept(root.getCompound("data"));
            // This is opened only after the input is closed, since it truncates the same file.
            try (var out = new DataOutputStream(Files.newOutputStream(saved))) {
                NbtIo.write(root, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A hollow box of a block: w by w across, h high, its low corner at x y z. */
    static void box(Game game, int x, int y, int z, int w, int h, Block wall) {
        BlockState state = wall.defaultBlockState();
        // Only cells on one of the six faces are set; the inside is left as it was. For example,
        // w=6 and h=5 leave a 4 by 3 by 4 hollow.
        for (int dx = 0; dx < w; dx++) for (int dy = 0; dy < h; dy++) for (int dz = 0; dz < w; dz++) {
            if (dx == 0 || dx == w - 1 || dy == 0 || dy == h - 1 || dz == 0 || dz == w - 1) {
                // UPDATE_ALL so neighbours and clients see each wall block.
                game.server().overworld().setBlock(new BlockPos(x + dx, y + dy, z + dz), state, Block.UPDATE_ALL);
            }
        }
    }

    /** A box with a turning scrubber by its low corner, holding filters of a tier: served once filled. */
    static void servedRoom(Game game, int x, int y, int z, int w, int h, Block wall, int tier) {
        box(game, x, y, z, w, h, wall);
        // The scrubber sits one in from the low corner on every axis: inside the walls, on the
        // floor. This needs w and h of at least 3.
        String at = (x + 1) + " " + (y + 1) + " " + (z + 1);
        // Tier indexes pale, yellow and black, so it must be 0 to 2. The 40 ticks give the room
        // time to fill.
        game.runAll("place " + at + " polis_atmos:scrubber", "spin " + at + " 64",
                "give polis_atmos:filter_" + new String[] {"pale", "yellow", "black"}[tier] + " 16", "use " + at, "tick 40");
    }

    /** Everything the player was told, one line each. */
    static String told(ServerPlayer player) {
        StringBuilder all = new StringBuilder();
        // Lines are joined with newlines, so contains checks can match any single message.
        for (Component line : player.received()) all.append(line.getString()).append('\n');
        return all.toString();
    }
}
