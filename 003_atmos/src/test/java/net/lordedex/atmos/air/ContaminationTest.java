/*
 * Two scenarios follow contaminated goods through the game. In the first, loot rolled in a cache
 * past the wall is contaminated, moved into the hotbar, doses its carrier in open air, and is
 * washed in a decontamination chamber. The chamber is driven by a creative motor and given water
 * and a filter. In the second, cows and fish are taken inside a served room and outside it, and
 * only the ones from outside carry the TAINTED component. Eating one then adds dose at home. A
 * private helper joins the chamber's goggle lines into text for matching.
 */
package net.lordedex.atmos.air;

import static net.lordedex.atmos.air.Air.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.atmos.contamination.Contamination;
import net.lordedex.atmos.create.DeconChamberBlockEntity;
import net.lordedex.atmos.registry.AtmosAttachments;
import net.lordedex.atmos.registry.AtmosComponents;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What comes out of the dark carries it: loot is contaminated and doses whoever carries it; food gathered in foul air is tainted; the chamber washes them. */
class ContaminationTest {

    @Test
    void lootPastTheWallIsContaminatedDosesItsCarrierAndTheChamberWashesIt(@TempDir Path world) {
        Game game = start(world);
        ServerPlayer dev = game.player();
        // Registering the chest as a cache makes opening it roll loot into the chest's slots,
        // which come first in the open menu.
        game.runAll("tp 600 64 600", "place 601 64 601 minecraft:chest", "/polis cache add 601 64 601", "use 601 64 601");
        List<Integer> dirty = new ArrayList<>();
        // The chest's 27 slots are scanned for contaminable stacks, and each one must be marked as
        // coming from layer 0.
        for (int slot = 0; slot < 27; slot++) {
            ItemStack rolled = dev.containerMenu.getSlot(slot).getItem();
            if (!rolled.isEmpty() && rolled.is(net.lordedex.atmos.registry.AtmosTags.CONTAMINABLE)) {
                assertEquals(0, Contamination.layerOf(rolled), "the layer it came out of: " + rolled);
                dirty.add(slot);
            }
        }
        assertFalse(dirty.isEmpty(), "the cache rolls contaminable goods");
        int hand = 0;
        while (!(dev.containerMenu.getSlot(hand).container instanceof Inventory) || dev.containerMenu.getSlot(hand).getContainerSlot() != 0) hand++;
        // The first click picks up the first dirty stack, and the second puts it down in inventory
        // slot 0, the item in hand.
        game.runAll("slot " + dirty.get(0), "slot " + hand);
        dev.closeContainer();
        ItemStack carried = dev.getInventory().getItem(0);
        assertTrue(Contamination.contaminated(carried));

        // carried in hand in open layer-0 air: its three eighths a minute, and one and a half for a stack in use; a bag shows
        game.runAll("tp 950 64 30", "/polis_atmos dose set Dev 0", "tick 1200");
        assertEquals(0.375 + 1.5, dose(dev), 0.05);
        // One contaminated stack is carried, and the BAG attachment reads 1.
        assertEquals(1, dev.getData(AtmosAttachments.BAG));

        // the chamber at home, turning fast enough, with water and a filter, washes it
        game.runAll("place 5 64 31 create:creative_motor", "scroll 5 64 31 64");
        // The load is taken out of slot 0 so the hand is free for the chamber, the water and the
        // filter. Its count is kept to compare with the washed output.
        ItemStack load = dev.getInventory().getItem(0);
        dev.getInventory().setItem(0, ItemStack.EMPTY);
        int items = load.getCount();
        hold(game, "polis_atmos:decon_chamber");
        game.run("use 5 64 31");
        BlockPos chamber = new BlockPos(5, 65, 31);
        hold(game, "minecraft:water_bucket");
        game.run("use 5 65 31");
        hold(game, "polis_atmos:filter_pale");
        game.run("use 5 65 31");
        dev.getInventory().setItem(0, load);
        // Using the chamber with the load back in hand puts it into the chamber.
        game.run("use 5 65 31");
        game.tick(5);
        // The goggle text is read straight from the block entity, and it should already name the
        // cleaning job after five ticks.
        assertTrue(goggles(game, chamber).contains("Cleaning Rose contamination"), goggles(game, chamber));
        dev.getInventory().setItem(0, ItemStack.EMPTY);
        // With an empty hand, using the chamber opens its screen. One tick lets the screen open
        // before the shot captures the drawn text.
        game.runAll("use 5 65 31", "tick 1");
        Minecraft.getInstance().shot();
        String screen = String.join(" ", Minecraft.getInstance().drawnText());
        assertTrue(screen.contains("Decontamination Chamber") && screen.contains("Cleaning Rose contamination (items: " + items + ")"), screen);
        dev.closeContainer();
        // Two hundred ticks, ten seconds at twenty ticks a second, are given for the wash to
        // finish.
        game.tick(10 * 20);
        ItemStack washed = ((DeconChamberBlockEntity) dev.serverLevel().getBlockEntity(chamber)).output().getStackInSlot(0);
        // The whole stack comes out of the chamber's first output slot, and it is no longer
        // contaminated.
        assertEquals(items, washed.getCount());
        assertFalse(Contamination.contaminated(washed), "washed");
        game.stop();
    }

    @Test
    void foodHuntedOrFishedInFoulAirIsTaintedAndEatingItDoses(@TempDir Path world) {
        Game game = start(world);
        ServerPlayer dev = game.player();
        room(game, LAYER_0, "polis_atmos:filter_pale 4");
        // One cow stands inside the served room at x 902.5 and the other outside it at x 910.5.
        game.runAll("summon minecraft:cow 902.5 65 3.5", "summon minecraft:cow 910.5 64 3.5");
        // Twenty rounds of blows at each cow's block are enough to kill both.
        for (int blow = 0; blow < 20; blow++) game.runAll("attack 902 65 3", "attack 910 64 3");
        // The box spans both cows' positions so both beef drops are found.
        List<ItemEntity> beef = dev.serverLevel().getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(890, 60, -10, 920, 70, 20),
                drop -> drop.getItem().is(net.minecraft.world.item.Items.BEEF));
        assertEquals(2, beef.size(), "both cows drop beef");
        for (ItemEntity drop : beef) {
            // A drop beyond x 905 came from the cow outside, so it alone must be tainted.
            boolean foul = drop.getX() > 905;
            assertEquals(foul, drop.getItem().has(AtmosComponents.TAINTED.get()), (foul ? "open air taints" : "served air keeps clean") + ": " + drop.getItem());
        }
        // One cast is made in water inside the room at x 903 and one in open water at x 912.
        game.runAll("fish 903 65 3", "fish 912 63 3");
        List<ItemStack> fish = new ArrayList<>();
        for (ItemStack held : dev.getInventory().items) if (held.is(net.minecraft.world.item.Items.COD) || held.is(net.minecraft.world.item.Items.SALMON)) fish.add(held);
        assertEquals(2, fish.stream().mapToInt(ItemStack::getCount).sum(), "two casts, two fish");
        assertEquals(1, fish.stream().filter(caught -> caught.has(AtmosComponents.TAINTED.get())).mapToInt(ItemStack::getCount).sum(),
                "the fish from open water is tainted, the one from the served room is not");
        // The tainted beef is the drop from the cow outside, beyond x 905.
        ItemEntity tainted = beef.get(0).getX() > 905 ? beef.get(0) : beef.get(1);
        game.runAll("tp 910.5 64 3.5", "/polis_atmos dose set Dev 0");
        // Slot 0 is emptied so the picked-up beef lands in the main hand.
        dev.getInventory().setItem(0, ItemStack.EMPTY);
        game.pickUp(dev, tainted);
        assertTrue(dev.getMainHandItem().has(AtmosComponents.TAINTED.get()));
        int meals = dev.getMainHandItem().getCount();
        // 32 ticks is Minecraft's eating time, so one piece is eaten.
        game.runAll("tp 5 64 30", "useitem", "tick 32");
        // The dose was set to 0 before the meal, so the whole 4 comes from one tainted meal eaten
        // at home.
        assertEquals(4, dose(dev), 0.05, "a tainted meal at home");
        assertEquals(meals - 1, dev.getInventory().getItem(0).getCount(), "one eaten");
        game.stop();
    }

    /** What goggles show over the chamber. */
    private static String goggles(Game game, BlockPos chamber) {
        // The block entity at the given position is cast straight to DeconChamberBlockEntity, so
        // calling this for any other block throws. Each line ends with a newline, so a check can
        // match within one line.
        var lines = new ArrayList<net.minecraft.network.chat.Component>();
        ((DeconChamberBlockEntity) game.player().serverLevel().getBlockEntity(chamber)).addToGoggleTooltip(lines, false);
        StringBuilder shown = new StringBuilder();
        for (var line : lines) shown.append(line.getString()).append('\n');
        return shown.toString();
    }
}
