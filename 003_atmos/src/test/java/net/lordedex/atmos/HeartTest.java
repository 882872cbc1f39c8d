package net.lordedex.atmos;

import static net.lordedex.atmos.Dark.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import dev.shadowsoffire.gateways.GatewayObjects;
import net.lordedex.atmos.registry.AtmosItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Heart through the start: its commands, a gate won at it, charges on its valves, its stillness and its pulse. */
class HeartTest {

    @Test
    void aChargeOnTheValvesStillsTheHeartOnlyInsideAWonGatesWindow(@TempDir Path world) {
        // The Heart stands at x=700, inside the dark zone that starts at x=512.
        write(world.resolve("config/polis_atmos-heart.toml"), "[heart]\nenabled = true\ndimension = \"minecraft:overworld\"\nx = 700\ny = 64\nz = 0\n");
        // Pulses start from layer 0, every second, so one is heard within the 20 ticks below.
        Game game = start(world, "[heart]\npulseFromLayer = 0\npulseSeconds = 1\n");
        ServerPlayer dev = game.player();
        game.runAll("op Dev", "place 700 64 3 polis_atmos:valve", "place 703 64 0 polis_atmos:valve", "tp 700 65 1");
        // Both valves placed above must count as the Heart's.
        assertTrue(game.run("/polis_atmos heart register").contains("Valves registered: 2."));

        // the Heart's pulse reaches the player from its bearing (east of him)
        game.runAll("tp 680.5 65 0.5", "tick 20");
        var heard = Minecraft.getInstance().getSoundManager().played().stream()
                .filter(sound -> sound.getLocation().toString().equals("polis_atmos:pulse")).toList();
        assertFalse(heard.isEmpty());
        var last = heard.get(heard.size() - 1);
        // The player stands at x=680.5 and the Heart at x=700, 19.5 blocks east on his z line. So
        // the sound must come from over 15 blocks east and within one block of his z.
        assertTrue(last.getX() > dev.getX() + 15 && Math.abs(last.getZ() - dev.getZ()) < 1, "east: " + last.getX() + " " + last.getZ());
        game.run("tp 700 65 1");

        // outside a gate's window, or with a won gate typed by hand, a charge's valves stand again at once
        game.runAll("/polis_atmos heart won", "give polis_atmos:heart_charge", "use 701 64 1", "use 701 64 1");
        assertTrue(game.run("/polis_atmos heart status").contains("The Heart beats: valves standing 2 of 2."));

        // a gateway of the Heart's gate is won beside it: the party is paid, and a charge now breaks both valves
        game.runAll("give polis_atmos:heart_charge", "use 701 64 1", "gateway 700 65 0 everdawn:heart", "use 701 64 1");
        assertTrue(told(dev).contains("Your trophy for stilling the Heart."));
        assertEquals(1, dev.getInventory().countItem(AtmosItems.HEART_VALVE_ITEM.get()));
        // All 2000 points of the gate's experience go to the only member of the party.
        assertEquals(2000, dev.experiencePoints, "the gate's experience, all the party's");
        // 14 days from the stilling, floored to the hour: 336 h while no millisecond has passed, 335 h after
        String still = game.run("/polis_atmos heart status");
        assertTrue(still.contains("The Heart is still for 335 h more.") || still.contains("The Heart is still for 336 h more."), still);
        // The announcement waits until the party is back on the answered ground.
        assertFalse(told(dev).contains("The Heart was stilled by"), "recorded once the party is home");
        // x=0 lies in the answered ground, which ends at x=511.
        game.runAll("tp 0 65 0", "tick 20");
        assertTrue(told(dev).contains("[Polis] The Heart was stilled by Dev."));
        assertTrue(game.run("/polis_atmos probe dose Dev").contains(" 0.500"), "while still, doses come at half the rate");

        assertTrue(game.run("/polis_atmos heart restart").contains("The Heart beats again."));
        assertTrue(game.run("/polis_atmos heart status").contains("The Heart beats: valves standing 2 of 2."), "the valves are back");
        game.run("/polis_atmos heart still Dev");
        // Stilling by command pays a second trophy valve.
        assertEquals(2, dev.getInventory().countItem(AtmosItems.HEART_VALVE_ITEM.get()));
        assertTrue(game.run("/polis_atmos heart status").contains("still for"));
        game.runAll("place 705 64 0 minecraft:chest");
        assertTrue(game.run("/polis_atmos heart altar 705 64 0").contains("The altar is set at 705, 64, 0."));
        game.stop();
    }

    @Test
    void anEmptyAltarIsRefilledWithAPearlOfTheHeartsGateAtTheSeasonsCheck(@TempDir Path world) {
        write(world.resolve("config/polis_atmos-heart.toml"), "[heart]\nenabled = true\ndimension = \"minecraft:overworld\"\nx = 700\ny = 64\nz = 0\n");
        Game game = start(world, "");
        // After 399 ticks the chest must still be empty; the next tick brings the season's check.
        game.runAll("op Dev", "place 705 64 0 minecraft:chest", "/polis_atmos heart altar 705 64 0", "tick 399");
        Container altar = (Container) game.server().overworld().getBlockEntity(new BlockPos(705, 64, 0));
        assertTrue(altar.getItem(0).isEmpty());
        game.run("tick 1");
        assertEquals(ResourceLocation.parse("everdawn:heart"), altar.getItem(0).get(GatewayObjects.GATEWAY), "a gate pearl of the Heart's gate");
        game.stop();
    }
}
