/*
 * Readies papers and oil past the wall, near x 772 at y -60, then takes them to the home side at
 * 0,0, where each crossing files what the bearer carries. The first test prepares a meter reading,
 * a well-log extract, a dead player's journal, oil in the grease gun and an outpost sale, then
 * checks every filing message from a single crossing, along with meters on the home side and the
 * oil terminal's weekly totals. The second test builds Create Train objects by hand and
 * re-registers them in Create.RAILWAYS at new positions, so a chest aboard travels from home to
 * the seep and back.
 */
package net.lordedex.atmos.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.Create;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorage;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorageType;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.contraptions.minecart.TrainCargoManager;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import java.util.Map;
import java.util.UUID;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.OilWorld;
import net.lordedex.atmos.line.LineRegistry;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.welllog.LogRegistry;
import net.lordedex.net.PolisPayloads.SimpleAction;
import net.lordedex.net.Post;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a player carries home across the wall is filed in polis: a dead player's journal, a meter reading, a well log's
 * extract, the oil hauled (by hand or by train), an outpost's till.
 */
class CrossingsTest {

    private static void has(String said, String... lines) {
        for (String line : lines) assertTrue(said.contains(line), "no \"" + line + "\" in:\n" + said);
    }

    @Test
    void papersOilAndTillsCarriedHomeAreFiledAsTheBearerCrosses(@TempDir Path world) {
        Game game = OilWorld.start(world, "");
        // Dev's hotbar ends as grease gun in slot 0, paper in slot 1 and a name tag renamed
        // Eastline in slot 2; both players then stand past the wall.
        game.runAll("join Alice", "give polis_atmos:grease_gun", "give minecraft:paper 2", "give minecraft:name_tag",
                "anvil 2 - Eastline", "as Alice give polis:gold_coin 4", "tp 772 -60 4", "as Alice tp 772 -60 8", "tick 20");
        ServerPlayer dev = game.player(), alice = game.player("Alice");
        // Alice's deposit is sent as a bank_deposit action through her own connection, as her
        // client would send it.
        alice.connection.receive(Post.of(new SimpleAction("bank_deposit", "64")));
        game.tick(1);

        // Past the wall a named meter prints its reading on paper; the well log's keeper takes an extract.
        game.runAll("place 770 -62 4 polis_atmos:pipeline_meter", "hold 2", "use 770 -62 4",
                "pump 770 -62 4 createdieselgenerators:crude_oil 3000");
        has(game.runAll("hold 1", "use 770 -62 4"), "[to Dev] Took a reading of EASTLINE, buckets: 3.");
        // Breaking a block beside the well log gives it the one break that the filing later
        // reports as broken or blown 1.
        game.runAll("place 774 -62 4 polis_atmos:well_log", "place 775 -62 4 minecraft:stone", "break 775 -62 4");
        has(game.run("use 774 -62 4"), "[to Dev] Lines taken: 1 (0 left).");
        // With the grease gun in hand the meter fills the gun, and that oil is what counts as the
        // one bucket carried home.
        game.runAll("hold 0", "use 770 -62 4");

        // Alice dies past the wall: her journal drops where she fell, and Dev takes it up.
        for (int blow = 0; blow < 20; blow++) game.run("attack Alice");
        List<ItemEntity> dropped = new ArrayList<>();
        dev.serverLevel().getAllEntities().forEach(e -> {
            if (e instanceof ItemEntity item && item.getItem().is(AtmosItems.FIELD_JOURNAL.get())) dropped.add(item);
        });
        assertEquals(1, dropped.size(), "one journal dropped");
        game.pickUp(dev, dropped.get(0));
        game.tick(20);

        // A sale at Dev's outpost while he is away leaves its coin in the outpost's till.
        assertEquals(0, PolisApi.records().outpostCharge(alice.getUUID(), "Alice", dev.getUUID(), "Camp", 10, "sale", false));

        // A single 20-tick batch at home must carry every filing at once: journal, meter, well
        // log, extract, oil and till.
        game.run("tp 0 64 0");
        has(game.run("tick 20"), "[to Dev] [Polis] Journal of Alice filed: Rose, 0.3 km past the wall, cause a person, carried by Dev.",
                "[to Dev] [Polis] Meter EASTLINE filed, buckets in: 3.",
                "[to Dev] [Polis] Dev filed a well log at an uncharted seep", "broken or blown 1", "[to Dev] The log extract is filed.",
                "[to Dev] [Polis] Buckets of oil home: 1.", "[to Dev] [Polis] Outpost till: 10i (sales 1, musters 0).");
        // The journal and the reading are taken from the inventory, but the extract stays, marked
        // as filed.
        assertFalse(dev.getInventory().contains(s -> s.is(AtmosItems.FIELD_JOURNAL.get()) || s.is(LineRegistry.METER_READING_ITEM.get())),
                "the journal and the reading are handed in");
        assertTrue(dev.getInventory().contains(s -> s.has(LogRegistry.LOG_EXTRACT.get()) && s.get(LogRegistry.LOG_EXTRACT.get()).filed()));

        // On witnessed ground a named meter files its own reading each minute, and prints none on paper.
        game.runAll("place 4 64 4 polis_atmos:pipeline_meter", "hold 2", "use 4 64 4", "pump 4 64 4 createdieselgenerators:crude_oil 2000",
                "give minecraft:paper", "hold 1");
        has(game.runAll("use 4 64 4", "hold 8", "use 4 64 4"), "[to Dev] On this side of the wall the meter of EASTLINE reports itself.",
                "[bar Dev] Pipeline EASTLINE, buckets since the last report: 2");
        // After 1200 ticks the meter has filed its minute's report, so the count since the last
        // report drops back to 0.
        has(game.runAll("tick 1200", "use 4 64 4"), "[bar Dev] Pipeline EASTLINE, buckets since the last report: 0");

        // The oil terminal reads the line's week.
        has(game.runAll("place 2 64 2 polis_atmos:oil_terminal", "use 2 64 2"), "[to Dev] This week: 1 crossed home, 0 by train, 0 out",
                "[to Dev] Yours: buckets 1, owed 0");
        game.stop();
    }

    /** A Create train, as the stand-in has one: its owner, and a carriage whose bogey stands at a point with a chest aboard. */
    private static Train train(UUID id, UUID owner, double x, double z, MountedItemStorage chest) {
        var bogey = new CarriageBogey(Level.OVERWORLD, new Vec3(x, 64, z));
        var cargo = new TrainCargoManager(Map.of(BlockPos.ZERO, chest), Map.of());
        return new Train(id, owner, new TrackGraph(), List.of(new Carriage(bogey, cargo)));
    }

    @Test
    void oilATrainBringsHomeIsCountedByTrain(@TempDir Path world) {
        Game game = OilWorld.start(world, "");
        game.runAll("give polis_atmos:grease_gun", "tp 772 -60 4", "place 770 -62 4 polis_atmos:pipeline_meter",
                "pump 770 -62 4 createdieselgenerators:crude_oil 1000");
        UUID id = UUID.randomUUID(), owner = game.player().getUUID();
        // The storage type is registered under create:simple before any chest of that type is
        // built.
        MountedItemStorageType<?> chests = new MountedItemStorageType<>();
        CreateBuiltInRegistries.MOUNTED_ITEM_STORAGE_TYPE.register(ResourceLocation.fromNamespaceAndPath("create", "simple"), chests);
        MountedItemStorage chest = new MountedItemStorage(chests, 9) { };
        // Each put replaces the train under the same id; that is how it moves from home to the
        // seep and, once loaded, back home between ticks.
        Create.RAILWAYS.trains.put(id, train(id, owner, 0, 0, chest));
        game.tick(20);
        Create.RAILWAYS.trains.put(id, train(id, owner, 776, 8, chest));
        game.tick(20);
        game.run("use 770 -62 4");
        // The grease gun's oil moves into the chest and the player's slot 0 is cleared, so only
        // the train can carry it home.
        chest.setStackInSlot(0, game.player().getMainHandItem().copy());
        game.player().getInventory().setItem(0, ItemStack.EMPTY);
        game.tick(20);
        Create.RAILWAYS.trains.put(id, train(id, owner, 0, 0, chest));
        has(game.run("tick 20"), "[to Dev] [Polis] Buckets of oil home by train: 1.");
        has(game.runAll("tp 2 64 0", "place 2 64 2 polis_atmos:oil_terminal", "use 2 64 2"), "[to Dev] This week: 1 crossed home, 1 by train, 0 out");
        // Create.RAILWAYS is static, so clearing it keeps this train from showing up in later
        // tests.
        Create.RAILWAYS.trains.clear();
        game.stop();
    }
}
