/*
 * Tests both ways of mending, judged by the game's messages and the stamp's base. kitOnto()
 * applies a kit in the field through three inventory clicks. A two-slot grid does the workshop
 * repair. rebase() rewrites only the stamp's base, keeping its grade and seed, so a piece can be
 * made to look worn down to any base. Each repair lowers the base a little. Once the base falls
 * below a limit, both kinds of repair refuse the piece.
 */
package net.lordedex.arms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.lordedex.arms.make.Make;
import net.lordedex.arms.make.MakeRegistries;
import net.minecraft.client.main.Game;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** From the start: a kit right-clicked onto gear mends it in the field; piece and kit in the grid mend it whole. */
class RepairTest {
    @TempDir
    Path world;
    private Game game;

    @BeforeEach
    void start() {
        game = Game.start(world);
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private ItemStack slot(int slot) {
        return game.player().getInventory().getItem(slot);
    }

    /** Picks up the kit in one slot, right-clicks it onto the piece in another and puts it back. */
    private String kitOnto(int kit, int piece) {
        // Clicks slot kit, right-clicks slot piece, then clicks slot kit again, and returns
        // everything the three commands printed.
        return game.runAll("slot " + kit, "slot " + piece + " right", "slot " + kit);
    }

    private void rebase(ItemStack piece, int baseMax) {
        Make make = piece.get(MakeRegistries.MAKE.get());
        // The piece must already carry a stamp, because its make is used without a null check.
        piece.set(MakeRegistries.MAKE.get(), new Make(make.grade(), make.seed(), baseMax));
    }

    @Test
    void aKitMendsInTheFieldUntilThePieceIsWornOut() {
        game.runAll("give minecraft:golden_sword", "give polis_arms:whetstone", "give polis_arms:armourer_kit");
        // The armourer kit in slot 2 does not fit a sword. The whetstone in slot 1 has nothing to
        // do on an undamaged one.
        assertTrue(kitOnto(2, 0).contains("That kit does not mend this"));
        assertTrue(kitOnto(1, 0).contains("Nothing to mend"));
        slot(0).setDamageValue(20);
        String said = kitOnto(1, 0);
        assertTrue(said.contains("Golden Sword mended: "), said);
        // 32 is the golden sword's durability, so a base below it shows the repair wore the piece.
        assertTrue(slot(0).getDamageValue() < 20 && slot(0).get(MakeRegistries.MAKE.get()).baseMax() < 32, "mended, and worn a little");
        // Damage 1 on the whetstone means one use spent.
        assertEquals(1, slot(1).getDamageValue(), "the whetstone spends a use");

        // 13 of the original 32 is still above 40%; the repair takes the base under it, and the next is refused
        rebase(slot(0), 13);
        slot(0).setDamageValue(5);
        assertTrue(kitOnto(1, 0).contains("mended"));
        slot(0).setDamageValue(1);
        assertTrue(kitOnto(1, 0).contains("Worn out: past repair"));
        // The refused repair leaves the damage as it was.
        assertEquals(1, slot(0).getDamageValue());
    }

    @Test
    void theWorkshopMendsAPieceWholeAndHandsTheKitBack() {
        // The 100 ticks let the scan stamp the chestplate before the grid repair.
        game.runAll("give minecraft:iron_chestplate", "give polis_arms:armourer_kit", "tick 100");
        slot(0).setDamageValue(120);
        // The two-slot grid: chestplate in slot 0, kit in slot 1.
        assertTrue(game.run("craft 0 1 - -").contains("Dev crafted 1 minecraft:iron_chestplate"));
        assertEquals(0, slot(0).getDamageValue(), "whole again");
        assertTrue(slot(0).get(MakeRegistries.MAKE.get()).baseMax() < 240, "the workshop takes a little of the base");
        assertEquals(8, slot(1).getDamageValue(), "the kit comes back with a workshop repair's uses spent");

        // 90 is under 40% of 240, which is 96, so the piece counts as worn out.
        rebase(slot(0), 90);
        slot(0).setDamageValue(10);
        assertTrue(game.run("craft 0 1 - -").contains("nothing is crafted from that"), "a worn-out piece is past the workshop too");
    }
}
