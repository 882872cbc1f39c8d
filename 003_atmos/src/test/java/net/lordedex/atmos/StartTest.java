/*
 * Starts a game in a temporary world and checks, in order, that both mods are loaded, that the
 * atmos namespace has at least one item and one block registered, that polis reports more than
 * zero layers, and that every chat line the weather command sends is a translatable key under the
 * weather prefix.
 */
package net.lordedex.atmos;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.lordedex.api.PolisApi;
import net.minecraft.client.main.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start loads polis_atmos beside polis, polis's dark zone is installed once the world is open, and the weather answers. */
class StartTest {

    @Test
    void atmosLoadsBesidePolisAndTheWeatherAnswers(@TempDir Path world) {
        Game game = Game.start(world);
        assertTrue(ModList.get().isLoaded("polis") && ModList.get().isLoaded("polis_atmos"));
        assertTrue(BuiltInRegistries.ITEM.keySet().stream().anyMatch(id -> id.getNamespace().equals("polis_atmos")));
        assertTrue(BuiltInRegistries.BLOCK.keySet().stream().anyMatch(id -> id.getNamespace().equals("polis_atmos")));
        assertTrue(PolisApi.server().layers() > 0, "polis's dark zone is installed once the world is open");

        // The count of messages already received marks where the command's own replies begin, so
        // that earlier messages are left out of the check.
        int before = game.player().received().size();
        String said = game.run("/polis_atmos weather");
        List<Component> lines = game.player().received().subList(before, game.player().received().size());
        assertFalse(lines.isEmpty(), said);
        for (Component line : lines) {
            // Each reply must carry translatable contents rather than literal text. The binding t
            // is read only when the instanceof succeeds, and the command's returned text serves as
            // the failure message.
            assertTrue(line.getContents() instanceof TranslatableContents t && t.getKey().startsWith("polis_atmos.weather."), said);
        }
        game.stop();
    }
}
