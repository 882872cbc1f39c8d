/*
 * Runs a world whose rules put a veil window on the overworld, and checks what happens past it.
 * Cache sites give each player a separate Lootr share, while the first contact with a Lootr chest
 * is saved to polis-drift.dat. A rolled far-cache loot table is filtered by the layer the chest
 * sits in. Rift open and close commands feed the atlas, the advancement and the exported counts.
 * The helpers loot and takeAll read and empty whichever container a player has open;
 * SharedCacheTest reuses them together with VEIL.
 */
package net.lordedex.events;

import static net.lordedex.events.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dark (past the veil's window, which ends at 511): caches and drift with Lootr, the zone loot filter, rifts. */
class DarkTest {

    /**
     * The window runs from -512 to 511 on both X and Z. A chest at 601 lies past it, in the dark,
     * while one at 5 lies inside.
     */
    static final String VEIL = "{\"veil\":{\"minecraft:overworld\":{\"minX\":-512,\"maxX\":511,\"minZ\":-512,\"maxZ\":511}}}";

    /** The items in the player's open container, as `id xCount`. */
    static List<String> loot(ServerPlayer player) {
        // Only slots of the open container are read; slots that belong to the player's own
        // Inventory are skipped, so carried items never count as loot.
        List<String> items = new ArrayList<>();
        for (var slot : player.containerMenu.slots) {
            if (!(slot.container instanceof Inventory) && !slot.getItem().isEmpty())
                items.add(BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()) + " x" + slot.getItem().getCount());
        }
        return items;
    }

    /** Empties the player's open container, as taking everything out does, and closes it. */
    static void takeAll(ServerPlayer player) {
        // Clears only the container's slots, so the next open starts from an empty box and loot
        // reports only what was newly rolled.
        for (var slot : player.containerMenu.slots) if (!(slot.container instanceof Inventory)) slot.set(net.minecraft.world.item.ItemStack.EMPTY);
        player.closeContainer();
    }

    @Test
    void aCacheSiteGivesEachPlayerTheirOwnLootAndDriftMeetsLootrChests(@TempDir Path world) throws Exception {
        // Dev is made an operator for the /polis cache commands. Both players stand at 600, 600,
        // in the dark near the two chests.
        Game game = start(world, VEIL);
        game.runAll("op Dev", "join Alice", "tp 600 64 600", "as Alice tp 600 64 600", "place 601 64 601 minecraft:chest",
                "place 603 64 603 lootr:lootr_chest");
        ServerPlayer dev = game.player(), alice = game.player("Alice");
        assertTrue(game.run("/polis cache add 601 64 601").contains("Cache added at 601 64 601."));
        assertTrue(game.run("/polis cache list").contains("minecraft:overworld 601 64 601"));

        String opened = game.run("use 601 64 601");
        assertTrue(opened.contains("[bar Dev] Your own share of this cache. It refills in 24 hours."), opened);
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences always give n + 1
        // pieces. Exactly one "opened container.lootr.chest" means the use was handled once.
        assertEquals(1, opened.split("opened container.lootr.chest", -1).length - 1, "polis opened it; the click went no further");
        assertFalse(loot(dev).isEmpty());
        // Dev empties his share before Alice opens. Her loot still being present shows the shares
        // are separate, and Dev's reopen must stay empty.
        takeAll(dev);
        game.run("as Alice use 601 64 601");
        assertFalse(loot(alice).isEmpty(), "Alice's share is still whole");
        game.run("use 601 64 601");
        assertEquals(List.of(), loot(dev), "Dev's own share stays taken");

        game.run("use 603 64 603");
        game.stop();
        // Only after stop is the drift file measured. A size above 16 bytes is taken as the record
        // of the Lootr chest used at 603.
        assertTrue(Files.size(world.resolve("polis-drift.dat")) > 16, "the first meeting with a Lootr chest is in the drift book");
    }

    @Test
    void lootRolledInAChestKeepsOnlyWhatItsLayerAllows(@TempDir Path world) {
        Game game = start(world, VEIL);
        game.runAll("place 5 64 5 minecraft:chest", "tp 600 64 600", "place 601 64 601 minecraft:chest");
        ServerPlayer dev = game.player();
        List<String> safe = new ArrayList<>(), rose = new ArrayList<>();
        // Six seeds at two chests make 12 rolls of the same far table. Rolls at x 5 (inside the
        // window) go to safe, rolls at 601 go to rose.
        for (long seed = 1; seed <= 6; seed++) {
            for (BlockPos at : List.of(new BlockPos(5, 64, 5), new BlockPos(601, 64, 601))) {
                var chest = (ChestBlockEntity) dev.serverLevel().getBlockEntity(at);
                // The far table is forced onto both chests, so the only difference between the two
                // lists is where the chest stands.
                chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse("polis:dark_cache_far")));
                chest.setLootTableSeed(seed);
                game.run("use " + at.getX() + " 64 " + at.getZ());
                (at.getX() == 5 ? safe : rose).addAll(loot(dev));
                takeAll(dev);
            }
        }
        assertEquals(List.of(), safe, "answered ground keeps only the safe list, which holds nothing of the far table");
        assertFalse(rose.isEmpty());
        for (String item : rose) {
            // The pattern matches the "id xCount" form that loot builds; none of these four items
            // may survive a roll in the rose layer.
            assertFalse(item.matches("minecraft:(diamond|ender_pearl|experience_bottle|netherite_scrap) .*"), item + " belongs deeper than rose");
        }
        game.stop();
    }

    @Test
    void aClosedRiftIsInTheAtlasAndItsCrewNamesIt(@TempDir Path world) {
        Game game = start(world, VEIL);
        game.runAll("op Dev", "join Alice", "tp 600 64 600");
        // The rift is opened before it is closed, which gives the atlas one entry, numbered 1, in
        // the rose layer at Dev's spot.
        assertTrue(game.run("/polis rift opened Alpha").contains("Rift Alpha opened."));
        String closed = game.run("/polis rift closed Alpha Dev Alice");
        assertTrue(closed.contains("Alice has made the advancement [Rift Closed]"), closed);
        assertTrue(game.run("/polis atlas").contains("1 Unnamed, rift Alpha, Layer: Rose"));
        // Alice, one of the two crew named when the rift closed, may name entry 1; Dev is told of
        // it.
        assertTrue(game.run("as Alice /polis atlas name Eden").contains("[to Dev] [Polis] Alice named a place in the atlas: Eden."));
        assertTrue(game.run("/polis atlas").contains("1 Eden, rift Alpha"));
        assertTrue(game.run("/polis atlas unname 1").contains("Name removed from 1."));
        // The status export counts both events once.
        assertTrue(game.run("/polis export status").contains("\"rifts_opened\":1,\"rifts_closed\":1"));
        game.stop();
    }
}
