/*
 * Runs one game past the wall at layer 3 through three stages of breathing: bare, masked on pale
 * filters, and then on a charged backtank. Between stages the dose is reset with the dose command,
 * and the state and dose are read through Air's helpers. The two private helpers look items up by
 * id, one for the first matching stack and one for the total count.
 */
package net.lordedex.atmos.air;

import static net.lordedex.atmos.air.Air.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.simibubi.create.content.equipment.armor.BacktankUtil;

import net.minecraft.client.main.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.lordedex.atmos.registry.AtmosItems;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Breathing past the wall: open air climbs by the layer, a mask slows it and burns its filters, a charged backtank breathes first. */
class BreathTest {

    @Test
    void openAirClimbsAMaskSlowsItOnItsFiltersAndABacktankBreathesFirst(@TempDir Path world) {
        // With a filter life of half a minute, a 1200-tick minute at 20 ticks a second burns
        // exactly two filters, so of the three given, one is left.
        Game game = start(world, "[masks]", "filterMinutes = 0.5");
        ServerPlayer dev = game.player();
        game.runAll("tp " + LAYER_3 + " 64 20", "tick 1200");
        assertEquals(3, reading(dev).state(), "open air");
        assertEquals(3.0, dose(dev), 0.1, "layer 3 climbs three a minute");

        game.run("/polis_atmos dose set Dev 0");
        hold(game, "create:copper_diving_helmet");
        // The helmet is moved from slot 0 to slot 39 before the filters are given, so it is worn
        // as the mask and the filters don't land in the hand.
        game.runAll("slot 0", "slot 39", "give polis_atmos:filter_pale 3", "tick 1200");
        assertEquals(4, reading(dev).state(), "a mask on a filter");
        // Three a minute through a filter that lets three quarters pass gives 3 × 0.75 = 2.25.
        assertEquals(2.25, dose(dev), 0.1, "a pale filter lets three quarters through");
        assertEquals(1, count(dev.getInventory(), "polis_atmos:filter_pale"), "one filter each half minute");

        // a backtank charged on a motor at full speed, broken back into its item with the air
        game.runAll("tp 5 64 20", "place 5 64 21 create:creative_motor", "scroll 5 64 21 256");
        hold(game, "create:copper_backtank");
        // The tank charges on the turning motor for 200 ticks and is then broken and picked up, so
        // its air goes with the item.
        game.runAll("use 5 64 21", "tick 200", "break 5 65 21", "pickup");
        int air = BacktankUtil.getAir(stack(dev.getInventory(), "create:copper_backtank"));
        assertEquals(900, air, "filled");
        game.runAll("/polis_atmos dose set Dev 0", "tp " + LAYER_3 + " 64 20", "tick 1200");
        assertEquals(5, reading(dev).state(), "on the tank");
        assertEquals(0, dose(dev), 0.01);
        assertEquals(1, count(dev.getInventory(), "polis_atmos:filter_pale"), "the tank spares the filter");
        // 1200 ticks are 60 seconds, so the air goes from 900 to 840, with a tolerance of one.
        assertEquals(air - 60, BacktankUtil.getAir(stack(dev.getInventory(), "create:copper_backtank")), 1, "a second of air a second");
        game.stop();
    }

    /**
     * Scanning up to getContainerSize also covers the armour and offhand slots, so a worn tank is
     * found. EMPTY comes back when no slot matches.
     */
    private static net.minecraft.world.item.ItemStack stack(Inventory inventory, String id) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (BuiltInRegistries.ITEM.getKey(inventory.getItem(slot).getItem()).equals(ResourceLocation.parse(id))) return inventory.getItem(slot);
        }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /**
     * countItem sums the stack sizes across the whole inventory.
     */
    private static int count(Inventory inventory, String id) {
        return inventory.countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
    }
}
