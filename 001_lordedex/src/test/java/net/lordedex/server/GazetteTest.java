/*
 * Starts the game on a fresh world with the --gazette flag, runs console and player commands, then
 * polls the WebGazette for what it received. Cry posts carry one keyed line with its text per
 * language, and tell posts carry a batch of such lines. The link tests read the codes the gazette
 * issues and wait, tick by tick, for each player's reply. stop shuts the game down after each
 * test.
 */
package net.lordedex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.client.main.Game;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webgazette.WebGazette;

/** The web gazette through the start: cries and personal lines reach it in the lang file's words; links by its codes. */
class GazetteTest {
    @TempDir Path world;
    Game game;

    @AfterEach
    void stop() {
        // game stays null if a test fails before starting one.
        if (game != null) game.stop();
    }

    /** The first line of a kind and key the gazette took, waiting up to ten seconds (personal lines go every five). */
    private static JsonObject line(WebGazette gazette, String path, String key) throws InterruptedException {
        // A hundred rounds of 100 ms give the ten seconds.
        for (int i = 0; i < 100; i++) {
            for (JsonObject post : gazette.received()) {
                if (!post.get("path").getAsString().equals(path)) continue;
                JsonObject body = post.getAsJsonObject("body");
                // A cry body is the line itself, while a tell body batches its lines under lines,
                // so each of those is checked by its key.
                if (path.equals("cry") && body.get("key").getAsString().equals(key)) return body;
                if (path.equals("tell")) {
                    for (JsonElement each : body.getAsJsonArray("lines")) {
                        if (each.getAsJsonObject().get("key").getAsString().equals(key)) return each.getAsJsonObject();
                    }
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so nothing is returned here; its generic return type only lets it stand as
        // the return value.
        return fail("the gazette took no " + path + " " + key + ": " + gazette.received());
    }

    private static String english(JsonObject line) {
        return line.getAsJsonObject("text").get("en_us").getAsString();
    }

    /** Ticks until the player was sent a line with this text (the link answer comes back on a later tick). */
    private void told(String name, String text) throws InterruptedException {
        Predicate<Component> it = sent -> sent.getString().equals(text);
        // At most a hundred rounds, each sleeping 50 ms and advancing one tick, so the answer has
        // time to come back.
        for (int i = 0; i < 100 && game.player(name).received().stream().noneMatch(it); i++) {
            Thread.sleep(50);
            game.run("tick 1");
        }
        assertTrue(game.player(name).received().stream().anyMatch(it), name + " was not told: " + text);
    }

    @Test
    void aCryAndABatchedTellReachTheGazetteInTheLangFilesWords() throws Exception {
        game = Game.start(world, "--gazette");
        game.runAll("op Dev", "join Alice", "/polis bench seat Alice", "/polis bench unseat Alice", "/polis grant Alice minecraft:diamond 3");
        // Dev unseated Alice, so the cry names both; the grant reaches Alice as a personal line in
        // a later batch.
        JsonObject cry = line(game.gazette(), "cry", "polis.chat.op_bench_unseated"), tell = line(game.gazette(), "tell", "polis.chat.granted");
        assertEquals("Alice was unseated from the bench by Dev.", english(cry));
        assertEquals("Granted 3 minecraft:diamond.", english(tell));
        assertEquals("Alice позбавлено місця на лаві суддів; оператор: Dev.", cry.getAsJsonObject("text").get("uk_ua").getAsString());
        assertEquals("Видано: 3 minecraft:diamond.", tell.getAsJsonObject("text").get("uk_ua").getAsString());
    }

    @Test
    void linesStillWaitingWhenTheServerStopsAreSent() throws Exception {
        game = Game.start(world, "--gazette");
        game.runAll("op Dev", "join Alice", "/polis grant Alice minecraft:diamond 3");
        // The game stops before the five-second batch is due, so the grant line arrives only if
        // stopping sends the lines still waiting.
        game.stop();
        assertEquals("Granted 3 minecraft:diamond.", english(line(game.gazette(), "tell", "polis.chat.granted")));
    }

    @Test
    void aCodeTheGazetteIssuedLinksAndAWrongOneIsRefused() throws Exception {
        game = Game.start(world, "--gazette");
        WebGazette gazette = game.gazette();
        // Dev, the player with no name given, tries a code the gazette never issued, while Alice
        // uses one issued for alice_web.
        game.runAll("join Alice", "/polis link nope", "as Alice /polis link " + gazette.codeFor("alice_web"));
        told("Dev", "The gazette refused the link.");
        told("Alice", "Linked to the gazette.");
        assertEquals("alice_web", gazette.linkedName(game.player("Alice").getUUID().toString()));
        // Dev's refused attempt linked nothing.
        assertNull(gazette.linkedName(game.player().getUUID().toString()));
        // Dev tried only moments ago, so even a code the gazette issued is turned away with a
        // wait.
        assertTrue(game.run("/polis link " + gazette.codeFor("dev_web")).contains("Wait a few seconds before linking again."));
    }

    @Test
    void withoutTheSettingTheGazetteIsOffAndRefusesLinks() throws Exception {
        // Without the flag the gazette is off, so Bob's link attempt is answered with the
        // not-set-up line.
        game = Game.start(world);
        game.runAll("op Dev", "join Bob", "/polis grant Bob minecraft:diamond 3", "as Bob /polis link 123456");
        told("Bob", "The gazette is not set up.");
    }
}
