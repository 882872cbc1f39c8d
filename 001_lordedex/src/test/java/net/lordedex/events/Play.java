package net.lordedex.events;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Game;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.land.Title;
import net.lordedex.net.Parcel;
import net.lordedex.net.PolisPayloads;
import net.lordedex.net.Post;
import net.lordedex.watch.Settled;

/** What the event tests do through the start: a client's parcels, the answers read back, rules beside a world. */
final class Play {
    private Play() {}

    /** Starts a world whose polis-rules.json is written first (titles settle at once unless the rules say so). */
    static Game start(Path world, String rules, String... options) {
        try {
            // The rules file is written before the start, so the world reads it as it starts.
            Files.writeString(world.resolve("polis-rules.json"), rules);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Game.start(world, options);
    }

    /** A parcel from this player's client, handled on the next tick. */
    static void send(Game game, ServerPlayer from, Parcel parcel) {
        // The parcel is only queued; the tick after it is what handles it.
        from.connection.receive(Post.of(parcel));
        game.tick(1);
    }

    /** The player claims the chunk they stand in as their homestead, as the land pane sends it. */
    static void homestead(Game game, ServerPlayer player) {
        String key = Title.key("minecraft:overworld", player.chunkPosition().x, player.chunkPosition().z);
        // The key names the overworld chunk the player stands in.
        send(game, player, new PolisPayloads.LandAction("homestead", key, "", 0, List.of()));
    }

    static void simple(Game game, ServerPlayer from, String action, String arg) {
        send(game, from, new PolisPayloads.SimpleAction(action, arg));
    }

    /** The bodies of the payloads of this kind the player got, oldest first. */
    static <P> List<P> got(ServerPlayer player, Class<P> kind) {
        List<P> bodies = new ArrayList<>();
        for (var payload : player.connection.payloads()) {
            try {
                // Bodies are read through a body() method. Payloads without one throw and are
                // skipped.
                Object body = payload.getClass().getMethod("body").invoke(payload);
                if (kind.isInstance(body)) bodies.add(kind.cast(body));
            } catch (ReflectiveOperationException notAParcel) {
                // a payload of another mod
            }
        }
        return bodies;
    }

    /** Asks a simple action once the block log has written what it was offered; runs the game until its answer of this kind arrives. */
    static <P> P ask(Game game, ServerPlayer player, String action, String arg, Class<P> kind) {
        // The test waits until the block log has settled, so the answer sees what was offered.
        Settled.await();
        // The count is taken first, so only an answer that arrives after this call is returned.
        int before = got(player, kind).size();
        player.connection.receive(Post.of(new PolisPayloads.SimpleAction(action, arg)));
        // Up to 200 rounds of one tick and 10 ms, which is at least 2 seconds of wall time, before
        // giving up.
        for (int i = 0; i < 200; i++) {
            game.tick(1);
            List<P> answers = got(player, kind);
            if (answers.size() > before) return answers.get(answers.size() - 1);
            sleep(10);
        }
        throw new AssertionError("no " + kind.getSimpleName() + " for " + action);
    }

    /** Everything the player was told, one line each. */
    static String told(ServerPlayer player) {
        StringBuilder all = new StringBuilder();
        for (Component line : player.received()) all.append(line.getString()).append('\n');
        return all.toString();
    }

    /** Lets a second of wall time pass, so the rules that run once a second run on the next tick. */
    static void second(Game game) {
        // The 50 ms past a second leaves room for the once-a-second check to come due.
        sleep(1050);
        game.tick(1);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException stop) {
            // The interrupt flag is restored rather than swallowed.
            Thread.currentThread().interrupt();
        }
    }
}
