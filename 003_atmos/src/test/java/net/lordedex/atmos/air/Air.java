package net.lordedex.atmos.air;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.api.ZoneReading;

/** What the air tests do through the start: a world with the example dark zone, rooms of stone, a scrubber's room. */
final class Air {
    /** The example rules: answered ground to x=511, layer 0 from x=512, layer 1 from 1512, layer 3 from 7512. */
    static final int LAYER_0 = 900, LAYER_3 = 8000;

    private Air() {}

    /** Starts a world with the example polis-rules.json and these server config lines (login grace off unless they say). */
    static Game start(Path world, String... config) {
        try {
            Files.copy(Path.of("example/polis-rules.json"), world.resolve("polis-rules.json"));
            Files.createDirectories(world.resolve("serverconfig"));
            Files.writeString(world.resolve("serverconfig/polis_atmos-server.toml"),
                    "[dose]\nloginGraceSeconds = 0\n" + String.join("\n", config) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Game game = Game.start(world);
        game.run("op Dev");
        return game;
    }

    /** A closed shell of stone from one corner to the other, but for the cells named. */
    static void shell(Game game, BlockPos from, BlockPos to, BlockPos... gaps) {
        for (int x = from.getX(); x <= to.getX(); x++) for (int y = from.getY(); y <= to.getY(); y++) for (int z = from.getZ(); z <= to.getZ(); z++) {
            boolean side = x == from.getX() || x == to.getX() || y == from.getY() || y == to.getY() || z == from.getZ() || z == to.getZ();
            BlockPos at = new BlockPos(x, y, z);
            if (side && !java.util.List.of(gaps).contains(at)) game.run("place " + x + " " + y + " " + z + " minecraft:stone");
        }
    }

    /**
     * A 3x3x3 room at x (shell x..x+4, y 64..68, z 0..4) with a creative motor in its floor at (x+2, 64, 2) turning the
     * scrubber set on it, which gets the filters named; answers the scrubber's position.
     */
    static BlockPos room(Game game, int x, String filters) {
        shell(game, new BlockPos(x, 64, 0), new BlockPos(x + 4, 68, 4), new BlockPos(x + 2, 64, 2));
        BlockPos motor = new BlockPos(x + 2, 64, 2);
        game.run("place " + at(motor) + " create:creative_motor");
        hold(game, "polis_atmos:scrubber");
        game.run("use " + at(motor));
        hold(game, filters);
        game.run("use " + at(motor.above()));
        game.tick(40);
        return motor.above();
    }

    /** Gives the stack into the main hand (the hotbar's first slot; what was there moves further on). */
    static void hold(Game game, String stack) {
        var inventory = game.player().getInventory();
        var aside = new java.util.ArrayList<net.minecraft.world.item.ItemStack>();
        for (int slot = 0; slot < 36; slot++) {
            aside.add(inventory.getItem(slot));
            inventory.setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
        }
        game.run("give " + stack);
        for (var kept : aside) if (!kept.isEmpty()) inventory.add(kept);
    }

    static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /** The reading the player's client last got. */
    static ZoneReading reading(ServerPlayer player) {
        return net.lordedex.atmos.air.ExposureTicker.lastReading(player);
    }

    static double dose(ServerPlayer player) {
        return player.getData(net.lordedex.atmos.registry.AtmosAttachments.EXPOSURE).dose;
    }

    /** Everything the player was told, one line each. */
    static String told(ServerPlayer player) {
        StringBuilder all = new StringBuilder();
        for (Component line : player.received()) all.append(line.getString()).append('\n');
        return all.toString();
    }
}
