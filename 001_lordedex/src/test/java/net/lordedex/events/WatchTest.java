/*
 * Plays scripted sessions in a running game world and checks that the block-log watch records each
 * act on claimed ground. Each test starts a world in a temporary directory with
 * clocks.titleSettleHours at zero in the config and has the first player claim ground from 40, 64,
 * 40. A second player, a beast or nature then acts there. The test reads back the holder's
 * sessions through the log requests and matches their runs, and each test stops the game at its
 * end.
 */
package net.lordedex.events;

import static net.lordedex.events.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.lordedex.net.PolisPayloads;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The block-log watch: each act the game posts on held ground is in the holder's log, read as the log pane reads it. */
class WatchTest {

    /**
     * Looks the id up in the block registry and takes the block's default state, so the bed can be
     * both set and named in its multi-place event.
     */
    private static BlockState block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState();
    }

    /** The runs of the holder's logged session of this doer, as `KIND;what;sign;count`. */
    private static String session(Game game, ServerPlayer holder, String doer) {
        // Two requests are needed: the session list gives rows whose first field is the session
        // id, and only with that id can the runs be asked for.
        var page = ask(game, holder, "log_sessions", "", PolisPayloads.LogSessions.class);
        // Wrapping the doer in semicolons matches a whole field, so ";Alice;" cannot match a
        // longer name. If no row matches, orElseThrow fails the test. Doers may be player names,
        // entity ids or sources such as "#piston".
        String id = page.sessions().stream().filter(row -> row.contains(";" + doer + ";")).findFirst().orElseThrow().split(";")[0];
        // Runs are joined one per line, so contains finds a run anywhere while startsWith checks
        // only the first.
        return String.join("\n", ask(game, holder, "log_session", id, PolisPayloads.LogSession.class).runs());
    }

    @Test
    void everyActOnClosedGroundReachesTheLog(@TempDir Path world) {
        Game game = start(world, "{\"clocks\":{\"titleSettleHours\":0}}");
        game.run("join Alice");
        ServerPlayer dev = game.player(), alice = game.player("Alice");
        ServerLevel level = dev.serverLevel();
        game.run("tp 40 64 40");
        homestead(game, dev);
        // The charter_close action is given Dev's own UUID; every act below is expected in the log
        // of this closed ground.
        simple(game, dev, "charter_close", dev.getUUID().toString());
        // Dev lays out every target before Alice arrives, so these placings fall in Dev's
        // sessions, not hers: stone for the crystal blast, farmland to trample, a log to strip,
        // dirt for the enderman, stone for the piston, the chest, and the stones Alice lands on
        // and breaks.
        game.runAll("place 33 64 33 minecraft:stone", "place 38 64 33 minecraft:farmland", "place 35 64 35 minecraft:oak_log",
                "place 36 64 36 minecraft:dirt", "place 37 64 37 minecraft:stone", "place 42 64 42 minecraft:chest",
                "place 44 64 44 minecraft:stone", "place 45 64 45 minecraft:stone");
        ((ChestBlockEntity) level.getBlockEntity(new BlockPos(42, 64, 42))).setItem(0, new ItemStack(Items.DIAMOND, 2));

        // The two ticks after she lands let her entry be seen, logged as ENTRY;;0;1. She then
        // breaks the stone at 45 and places dirt at 46.
        game.runAll("as Alice tp 44.5 65 44.5", "tick 2", "as Alice break 45 64 45", "as Alice place 46 64 46 minecraft:dirt");
        BlockPos foot = new BlockPos(47, 64, 45), head = foot.relative(Direction.SOUTH);
        // The snapshots are taken before setBlock, so they hold the prior states. One event
        // carrying both halves gives the expected bed run its count of 2.
        List<BlockSnapshot> bed = List.of(BlockSnapshot.create(level, foot), BlockSnapshot.create(level, head));
        level.setBlock(foot, block("minecraft:red_bed"), 3);
        level.setBlock(head, block("minecraft:red_bed"), 3);
        // Posted straight on the NeoForge bus with Alice as the placer.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(bed, block("minecraft:red_bed"), alice));
        // a crystal Alice strikes blows up: the blast is hers
        EndCrystal crystal = new EndCrystal(EntityType.END_CRYSTAL, level);
        // The crystal sits over the stone Dev placed at 33, 64, 33, which the radius-1 blast below
        // removes.
        crystal.setPos(33.5, 64, 33.5);
        level.addFreshEntity(crystal);
        game.attack(alice, crystal);
        // The crystal blast is expected as BLOCK_EXPLODED for the stone, and the stripped log as
        // BLOCK_CHANGED with sign 0. Three apples are dropped and picked up, giving count 3 on
        // both item runs.
        game.runAll("explode 33.5 64 33.5 1", "as Alice trample 38 64 33", "as Alice strip 35 64 35", "as Alice give minecraft:apple 3",
                "as Alice toss", "as Alice pickup");
        Boat boat = new Boat(EntityType.BOAT, level);
        boat.setPos(40, 64, 41);
        level.addFreshEntity(boat);
        alice.startRiding(boat);
        ItemFrame frame = new ItemFrame(EntityType.ITEM_FRAME, level);
        frame.setPos(41, 65, 41);
        frame.setItem(new ItemStack(Items.DIAMOND));
        level.addFreshEntity(frame);
        game.interact(alice, frame);
        // The test empties the frame itself and lets a tick pass before Alice strikes it. The
        // interaction is expected as FRAME_ITEM_TAKEN and the strike as DECOR_BROKEN.
        frame.setItem(ItemStack.EMPTY);
        game.tick(1);
        game.attack(alice, frame);
        // Striking a player must add no run naming minecraft:player, checked after the loop.
        game.run("as Alice attack Dev");
        // Opening the chest and clearing slot 0 of her open menu takes the two diamonds put there
        // earlier, expected as CONTAINER_OPENED and ITEM_TAKEN with count 2.
        game.run("as Alice use 42 64 42");
        alice.containerMenu.slots.get(0).set(ItemStack.EMPTY);
        alice.closeContainer();
        // a bucket poured from the hand onto the stone below (the bucket's own work stands in the test)
        game.run("as Alice give minecraft:water_bucket");
        alice.getInventory().selected = 2; // past the stone her break dropped and the apples, both picked up
        // A pitch of 90 aims her straight down; the water block at 44, 65, 44 is then set
        // directly.
        alice.setXRot(90);
        game.run("as Alice useitem");
        level.setBlock(new BlockPos(44, 65, 44), Blocks.WATER.defaultBlockState(), 3);
        // nature and beasts
        Monster enderman = new Monster(EntityType.ENDERMAN, level) {};
        enderman.setPos(36, 64, 36);
        level.addFreshEntity(enderman);
        // Grief, piston and flow are each logged under their own doer, the enderman's id,
        // "#piston" and "#flow", and checked by session after the list.
        game.runAll("grief minecraft:enderman 36 64 36", "piston 37 64 36 south", "flow 39 64 39 minecraft:stone", "tick 2");

        String alices = session(game, dev, "Alice");
        // Each expected run is matched with a trailing semicolon so the count ends where written:
        // "ITEM_TAKEN;minecraft:diamond;-1;2" would not pass on a count of 21.
        for (String act : List.of("ENTRY;;0;1", "BLOCK_BROKEN;minecraft:stone;-1;1", "BLOCK_PLACED;minecraft:dirt;1;1",
                "BLOCK_PLACED;minecraft:red_bed;1;2", "BLOCK_EXPLODED;minecraft:stone;-1;1", "FARMLAND_TRAMPLED;minecraft:farmland;-1;1",
                "BLOCK_CHANGED;minecraft:oak_log;0;1", "ITEM_DROPPED;minecraft:apple;1;3", "ITEM_PICKED;minecraft:apple;-1;3",
                "MOUNTED;minecraft:boat;0;1", "FRAME_ITEM_TAKEN;minecraft:diamond;-1;1", "DECOR_BROKEN;minecraft:item_frame;-1;1",
                "CONTAINER_OPENED;minecraft:chest;0;1", "ITEM_TAKEN;minecraft:diamond;-1;2", "FLUID_POURED;minecraft:water_bucket;-1;1")) {
            assertTrue(alices.contains(act + ";"), act + " in\n" + alices);
        }
        assertFalse(alices.contains("minecraft:player"), "a blow at a player breaks no decoration:\n" + alices);
        assertTrue(session(game, dev, "minecraft:enderman").startsWith("BLOCK_BROKEN;minecraft:dirt;-1;1;"));
        assertTrue(session(game, dev, "#piston").startsWith("BLOCK_MOVED;minecraft:stone;0;1;"));
        assertTrue(session(game, dev, "#flow").startsWith("FLOWED_OVER;minecraft:stone;0;1;"));
        game.stop();
    }

    @Test
    void aStrangerWhoStrikesACrystalOnHeldGroundAnswersForItsBlast(@TempDir Path world) {
        // The extra arguments after the config go to start. The blast must still be traced to Bob,
        // who struck the crystal.
        Game game = start(world, "{\"clocks\":{\"titleSettleHours\":0}}", "--name", "Ines");
        game.runAll("join Bob", "tp 40 64 40");
        homestead(game, game.player());
        // Bob summons and strikes the crystal, then a radius-3 blast at its spot breaks the stone
        // one block below.
        game.runAll("place 36 64 36 minecraft:stone", "as Bob summon minecraft:end_crystal 36 65 36", "as Bob attack 36 65 36", "explode 36 65 36 3");
        String bobs = session(game, game.player(), "Bob");
        assertTrue(bobs.startsWith("BLOCK_EXPLODED;minecraft:stone;-1;1;"), bobs);
        game.stop();
    }

    @Test
    void aBreakAnotherModCancelsInsideTheClaimIsNotLogged(@TempDir Path world) {
        Game game = start(world, "{\"clocks\":{\"titleSettleHours\":0}}");
        game.run("join Alice");
        ServerPlayer dev = game.player();
        game.run("tp 40 64 40");
        homestead(game, dev);
        game.runAll("place 41 64 41 minecraft:stone", "as Alice tp 40 64 40");
        // a claim-protection mod refuses strangers' breaks here
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> {
            // Cancels every break in Dev's level by anyone other than Dev, in place of the other
            // mod's claim guard.
            if (event.getLevel() == dev.serverLevel() && event.getPlayer() != dev) event.setCanceled(true);
        });
        assertTrue(game.run("as Alice break 41 64 41").contains("the block at 41, 64, 41 stays"));
        // block_history takes the dimension and x, y, z joined by semicolons and returns one row
        // per logged act at that block.
        var history = ask(game, dev, "block_history", "minecraft:overworld;41;64;41", PolisPayloads.BlockHistory.class);
        // A single row shows that the cancelled break reached no log.
        assertEquals(1, history.rows().size(), "only Dev's placing: " + history.rows());
        assertTrue(history.rows().get(0).contains(";Dev;PLAYER;minecraft:player;;BLOCK_PLACED;"));
        game.stop();
    }
}
