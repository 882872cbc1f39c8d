/*
 * Checks what players see on joining, chatting and leaving, and what the status export counts. It
 * covers a seated judge's badge in chat and the tab list, profile times, and arrears told on
 * arrival after polis.json is edited while the world is stopped. It also counts a rift gate entity
 * and gold coins burned in lava.
 */
package net.lordedex.events;

import static net.lordedex.events.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.lordedex.net.PolisPayloads;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Joining and leaving, chat and tab names, and what the world destroys or opens, through the start. */
class SessionTest {

    @Test
    void aJudgeSpeaksAndIsListedWithTheBadge(@TempDir Path world) {
        Game game = Game.start(world);
        game.runAll("op Dev", "join Alice");
        // Before seating, the tab list shows the bare name.
        assertEquals("Alice", game.player("Alice").getTabListDisplayName().getString());
        game.run("/polis bench seat Alice");
        String said = game.run("as Alice say hello");
        assertTrue(said.contains("[broadcast] ★ Alice: hello"), said);
        // The chat line is sent again as a broadcast with the star badge, so the vanilla "<Alice>"
        // form must not appear.
        assertFalse(said.contains("<Alice>"), "the plain line is cancelled");
        second(game);
        // The tab name changes only after a second has passed, when the once-a-second rules run.
        assertEquals("★ Alice", game.player("Alice").getTabListDisplayName().getString(), "refreshed once seated");
        game.stop();
    }

    @Test
    void aProfileIsSeenAndPlayedAndLandInArrearsIsToldOnArrival(@TempDir Path world) throws Exception {
        Game game = Game.start(world);
        game.runAll("join Bob", "tp 40 64 40");
        ServerPlayer dev = game.player();
        String bob = game.player("Bob").getUUID().toString();
        // Dev stands at 40, 40, so the homestead is chunk 2, 2, reported later as land at 32, 32.
        homestead(game, dev);
        game.run("leave Bob");
        String who = ask(game, dev, "profile", bob, PolisPayloads.Profile.class).rows().get(0);
        String[] seen = who.split(";");
        // The profile row is split on ';'. Field 1 must be positive and field 2 no smaller than
        // field 1.
        assertTrue(Long.parseLong(seen[1]) > 0 && Long.parseLong(seen[2]) >= Long.parseLong(seen[1]), who);
        game.stop();

        // the homestead falls 500 behind while the world is down
        Path registry = world.resolve("polis.json");
        // The pattern accepts "debt":0 with or without a space, and replaceFirst changes only the
        // first match, here the homestead's.
        Files.writeString(registry, Files.readString(registry).replaceFirst("\"debt\": ?0", "\"debt\":500"));
        // A new Game on the same folder reloads the edited registry. The arrears are told to Dev
        // as he arrives.
        Game again = Game.start(world);
        assertTrue(told(again.player()).contains("Your land at 32, 32 is in arrears: 500i."), told(again.player()));
        again.stop();
    }

    @Test
    void aGateOpeningAndCoinsDestroyedAreCountedForTheWeek(@TempDir Path world) {
        Game game = Game.start(world);
        game.run("op Dev");
        ServerPlayer dev = game.player();
        // A type named everdawn:rift_gate is registered and one entity of it is added, which is
        // what "gates":1 counts.
        EntityType<Entity> gate = BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.parse("everdawn:rift_gate"), new EntityType<>());
        dev.serverLevel().addFreshEntity(new Entity(gate, dev.serverLevel()) {});
        game.runAll("give polis:gold_coin 3", "give minecraft:gold_ingot 1");
        simple(game, dev, "bank_mint", "minecraft:gold_ingot;1");
        assertTrue(game.run("/polis export status").contains("\"circulation\":64"));
        // the coins tossed into lava burn up
        game.runAll("tp 0.5 64 0.5", "place 0 64 2 minecraft:lava", "toss", "tick 2");
        String status = game.run("/polis export status");
        assertTrue(status.contains("\"gates\":1"), status);
        // Circulation falls from 64 to 16 while 48 is burned, so 16 + 48 = 64 and no coin is lost
        // from the count.
        assertTrue(status.contains("\"circulation\":16") && status.contains("\"burned\":48"), status);
        game.stop();
    }
}
