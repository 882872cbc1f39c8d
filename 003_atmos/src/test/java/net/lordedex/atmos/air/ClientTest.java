/*
 * Two client-side checks run through the start. The first reads the dose off the HUD, then cuts a
 * hole in a served room and expects a Leak payload whose path runs out through it. The second
 * takes a contaminated stack from a cache into the hand. It then checks the bag value on server
 * and client, the yellow corner in the hotbar, and the tooltip shown over that stack in the
 * decontamination chamber's screen.
 */
package net.lordedex.atmos.air;

import static net.lordedex.atmos.air.Air.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.contamination.Contamination;
import net.lordedex.atmos.create.DeconChamberMenu;
import net.lordedex.atmos.net.AtmosPayloads;
import net.lordedex.atmos.registry.AtmosAttachments;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the client shows of the air: the reading in polis's HUD, leak smoke asked for at a gauge, the bag, the contaminated corner and tooltip. */
class ClientTest {

    @Test
    void theHudShowsTheReadingAndAGaugeInHandAsksWhereTheAirLeaks(@TempDir Path world) {
        Game game = start(world);
        ServerPlayer dev = game.player();
        // Forty ticks give the reading time to reach the client before it is read.
        game.runAll("tp " + LAYER_3 + " 64 10", "/polis_atmos dose set Dev 45", "tick 40");
        assertEquals(3, PolisApi.reading().state(), "the reading reached the client");
        Minecraft.getInstance().shot();
        assertTrue(Minecraft.getInstance().drawnText().contains("45"), "the dose on the HUD's sulphur sign: " + Minecraft.getInstance().drawnText());

        room(game, LAYER_0, "polis_atmos:filter_pale 4");
        // The room at 900 has its shell on x 900..904, so breaking 904 66 2 opens its east wall
        // after 400 ticks of filling.
        game.runAll("place 901 66 3 polis_atmos:air_gauge", "tp 901.5 65 1.5", "tick 400", "break 904 66 2");
        Game.lookAt(dev, new net.minecraft.world.phys.Vec3(901.5, 66.5, 3.5));
        hold(game, "polis_atmos:air_gauge");
        game.tick(40);
        assertEquals(2, PolisApi.reading().state(), "leaking: on the reserve");
        // Only the most recent Leak the server sent is used, since the gauge may be asked more
        // than once in those ticks.
        var asked = dev.connection.payloads().stream().filter(AtmosPayloads.Leak.class::isInstance).map(AtmosPayloads.Leak.class::cast).toList();
        assertFalse(asked.isEmpty(), "aiming at the gauge with one in hand asks after the leak");
        long[] path = asked.get(asked.size() - 1).path();
        // Path entries are packed positions, and the last one must sit at the broken wall's x or
        // beyond.
        assertTrue(path.length > 1 && net.minecraft.core.BlockPos.of(path[path.length - 1]).getX() >= 904, "the path runs out through the hole");
        game.stop();
    }

    @Test
    void contaminatedGearShowsItsCornerItsTooltipAndTheBag(@TempDir Path world) {
        Game game = start(world);
        ServerPlayer dev = game.player();
        game.runAll("tp 600 64 600", "place 601 64 601 minecraft:chest", "/polis cache add 601 64 601", "use 601 64 601");
        int loot = 0, hand = 0;
        while (!Contamination.contaminated(dev.containerMenu.getSlot(loot).getItem())) loot++;
        while (!(dev.containerMenu.getSlot(hand).container instanceof Inventory) || dev.containerMenu.getSlot(hand).getContainerSlot() != 0) hand++;
        game.runAll("slot " + loot, "slot " + hand);
        dev.closeContainer();
        game.tick(20);
        assertEquals(1, dev.getData(AtmosAttachments.BAG), "carried: " + dev.getMainHandItem());
        assertEquals(1, Minecraft.getInstance().player.getData(AtmosAttachments.BAG), "the bag the layer draws");

        BufferedImage hud = Minecraft.getInstance().shot();
        // The hotbar's left edge is half the width less 91, and 3 pixels in lands inside the first
        // slot. For a width of 854 that is 427 − 91 + 3 = 339.
        int x = hud.getWidth() / 2 - 91 + 3, y = hud.getHeight() - 19;
        assertEquals(0xFFE2C955, hud.getRGB(x, y), "the yellow corner over the hotbar slot");
        assertEquals(0xFFE2C955, hud.getRGB(x + 3, y), "four pixels wide");
        // A stack of the same item built fresh carries no contamination, and slot 1 is drawn 20
        // pixels to the right.
        ItemStack clean = new ItemStack(dev.getMainHandItem().getItem());
        dev.getInventory().setItem(1, clean);
        assertTrue(Minecraft.getInstance().shot().getRGB(x + 20, y) != 0xFFE2C955, "no corner on a clean stack");

        // a screen with the player's inventory: the decontamination chamber's, at home
        dev.getInventory().setItem(1, ItemStack.EMPTY);
        game.runAll("tp 5.5 64 2.5", "place 5 64 3 create:creative_motor");
        ItemStack dirty = dev.getMainHandItem().copy();
        // The hand is emptied so that hold puts the chamber there. It is emptied again later so
        // that using the chamber opens its screen rather than placing the dirty stack.
        dev.getInventory().setItem(0, ItemStack.EMPTY);
        hold(game, "polis_atmos:decon_chamber");
        game.run("use 5 64 3");
        dev.getInventory().setItem(0, ItemStack.EMPTY);
        // Slot 9 is the first main-inventory slot above the hotbar, so the chamber's screen shows
        // it among the player's slots.
        dev.getInventory().setItem(9, dirty);
        game.run("use 5 65 3");
        Screen screen = Minecraft.getInstance().screen;
        var slot = dev.containerMenu.slots.stream().filter(s -> s.container instanceof Inventory && s.getContainerSlot() == 9).findFirst().orElseThrow();
        // The screen is centred, and adding 8 to a slot's corner points at the middle of its
        // 16-pixel square, where the tooltip is asked for.
        int left = (screen.width - DeconChamberMenu.WIDTH) / 2, top = (screen.height - DeconChamberMenu.HEIGHT) / 2;
        game.run("point " + (left + slot.x + 8) + " " + (top + slot.y + 8));
        Minecraft.getInstance().shot();
        String shown = String.join(" ", Minecraft.getInstance().drawnText());
        assertTrue(shown.contains("Contaminated: Rose") && shown.contains("Carrying it adds to your dose."), shown);
        game.stop();
    }
}
