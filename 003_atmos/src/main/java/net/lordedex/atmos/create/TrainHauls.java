package net.lordedex.atmos.create;

import com.simibubi.create.Create;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorage;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorage;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.contraptions.minecart.TrainCargoManager;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.Train;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.api.DarkZone;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.line.HaulOil;
import net.lordedex.atmos.line.HaulRule;
import net.lordedex.atmos.line.HaulTrips;
import net.lordedex.atmos.line.Hauls;

/**
 * Looks at every live, owned train on the rails and reports its {@link HaulRule.Side}, its
 * oil cargo and its gate layer to {@link Hauls}; trips of trains that no longer exist are pruned.
 */
public final class TrainHauls {
    /** One look a second. */
    private static final int EVERY_TICKS = 20;

    /** Storages that are not cargo: train fuel tanks and creative storages. */
    private static final Set<ResourceLocation> NOT_CARGO = Set.of(
            ResourceLocation.fromNamespaceAndPath("railways", "fuel_tank"),
            ResourceLocation.fromNamespaceAndPath("create", "creative_fluid_tank"),
            ResourceLocation.fromNamespaceAndPath("create", "creative_crate")
    );

    private TrainHauls() {}

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs only on every 20th server tick.
        if (server.getTickCount() % EVERY_TICKS != 0) return;
        // Until Create's railways and its train map exist, nothing is looked at and no trip is
        // pruned.
        if (Create.RAILWAYS == null || Create.RAILWAYS.trains == null) return;
        // Iterates a snapshot, so the live train map is never walked directly.
        List<Train> trains = new ArrayList<>(Create.RAILWAYS.trains.values());
        Set<UUID> running = new HashSet<>();
        for (Train train : trains) {
            // A train without an id is neither looked at nor kept.
            if (train == null || train.id == null) continue;
            // Recorded before the owner and state checks, so unowned, invalid or derailed trains
            // keep their trips. Only id-less or vanished trains are pruned.
            running.add(train.id);
            // Unowned trains are not looked at.
            if (train.owner == null) continue;
            // Neither are invalid or derailed trains, nor trains off the rail graph.
            if (train.invalid || train.derailed || train.graph == null) continue;
            look(server, train);
        }
        // Pruning is timed by wall-clock milliseconds, not game ticks.
        HaulTrips.get(server).prune(running, System.currentTimeMillis());
    }

    /** One look at one train: where each carriage stands, and what it carries. */
    private static void look(MinecraftServer server, Train train) {
        DarkZone zone = PolisApi.server();
        List<HaulRule.Spot> spots = new ArrayList<>();
        long hours = 0;
        // The shallowest layer any carriage stands at.
        int fatest = Integer.MAX_VALUE;
        String darkWorld = null;
        for (Carriage carriage : train.carriages) {
            // Each carriage is placed by its leading bogey.
            CarriageBogey bogey = carriage.leadingBogey();
            ResourceKey<Level> dimension = bogey == null ? null : bogey.getDimension();
            // The anchor is read only when both the bogey and its dimension are known.
            Vec3 at = bogey == null || dimension == null ? null : bogey.getAnchorPosition();
            long carried = cargo(carriage.storage, server.registryAccess());
            if (dimension == null || at == null || carried < 0) {
                // A carriage that cannot be read counts as an unread spot and adds no cargo.
                spots.add(new HaulRule.Spot(false, false, -1));
                continue;
            }
            // darkWorld ends as the last readable carriage's dimension, while fatest is the
            // minimum over all readable carriages.
            darkWorld = dimension.location().toString();
            // Math.floor maps -0.5 to block -1, where an int cast would give 0.
            int depth = zone.layerAt(darkWorld, (int) Math.floor(at.x), (int) Math.floor(at.z));
            spots.add(new HaulRule.Spot(true, zone.elsewhere(darkWorld), depth));
            fatest = Math.min(fatest, depth);
            hours += carried;
        }
        HaulRule.Side side = HaulRule.side(spots);
        // The gate layer for the shallowest carriage; -1 when no carriage could be read.
        int fatestLayer = darkWorld == null || fatest == Integer.MAX_VALUE ? -1 : Hauls.gateLayer(darkWorld, fatest);
        Hauls.look(server, train.id, train.owner, "", true, side, hours, fatestLayer);
    }

    /**
     * The oil carried in {@code storage}, or {@code -1} when it cannot be read. Item and fluid
     * storages both count, except those in {@link #NOT_CARGO}.
     */
    private static long cargo(TrainCargoManager storage, HolderLookup.Provider registries) {
        // A missing storage makes the carriage unreadable.
        if (storage == null) return -1L;
        try {
            long hours = 0;
            for (MountedItemStorage items : storage.getAllItemStorages().values()) {
                // Storage types in NOT_CARGO add nothing.
                if (NOT_CARGO.contains(CreateBuiltInRegistries.MOUNTED_ITEM_STORAGE_TYPE.getKey(items.type))) {
                    continue;
                }
                for (int slot = 0; slot < items.getSlots(); slot++) {
                    hours += HaulOil.of(items.getStackInSlot(slot), registries);
                }
            }
            for (MountedFluidStorage fluids : storage.getFluids().storages.values()) {
                if (NOT_CARGO.contains(CreateBuiltInRegistries.MOUNTED_FLUID_STORAGE_TYPE.getKey(fluids.type))) {
                    continue;
                }
                hours += HaulOil.ofTank(fluids);
            }
            return hours;
        } catch (IllegalStateException derelict) {
            return -1L;
        }
    }

}
