package net.lordedex.atmos.line;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Trips in progress, keyed by carrier, saved with the overworld so they survive restarts.
 */
public final class HaulTrips extends SavedData {

    /**
     * Saved trips are stored under this name in the overworld's data storage.
     */
    private static final String FILE = "polis_atmos_line_trips";

    /** How long a train trip may go unseen before it is dropped. */
    static final long MISSING_MILLIS = 60_000L;

    /** The trips under way, keyed by carrier. */
    private final Map<UUID, HaulRule.Trip> trips = new LinkedHashMap<>();

    /** When each missing train carrier was first noticed missing. */
    private final Map<UUID, Long> missing = new HashMap<>();

    public static HaulTrips get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HaulTrips::new, HaulTrips::load),
                FILE
        );
    }

    /**
     * The trip for a carrier, created if absent, with its owner and train flag updated.
     */
    public HaulRule.Trip trip(UUID carrier, UUID owner, boolean train) {
        // Owner and train are overwritten on every call, not only on creation. Nothing is marked
        // dirty here; callers use moved().
        HaulRule.Trip trip = trips.computeIfAbsent(carrier, c -> new HaulRule.Trip(owner, train));
        trip.owner = owner;
        trip.train = train;
        return trip;
    }

    /** The trips have been altered and want writing down. */
    public void moved() {
        setDirty();
    }

    /** Drops a carrier's trip. */
    public void forget(UUID carrier) {
        if (trips.remove(carrier) != null) {
            setDirty();
        }
    }

    /**
     * Drops train trips whose carrier has not been among the running ones for
     * {@link #MISSING_MILLIS}.
     */
    public void prune(Set<UUID> trains, long now) {
        Iterator<Map.Entry<UUID, HaulRule.Trip>> it = trips.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, HaulRule.Trip> entry = it.next();

            if (!entry.getValue().train) {
                continue;
            }

            // A running train is not missing.
            if (trains.contains(entry.getKey())) {
                missing.remove(entry.getKey());
                continue;
            }

            // The first miss stores now. For example, first missed at 10000, the trip is dropped
            // at the first prune at or after 70000.
            long since = missing.computeIfAbsent(entry.getKey(), c -> now);
            if (now - since >= MISSING_MILLIS) {
                // Removing through the iterator avoids a ConcurrentModificationException mid-walk.
                it.remove();
                missing.remove(entry.getKey());
                setDirty();
            }
        }
    }

    // Persistence.

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        for (Map.Entry<UUID, HaulRule.Trip> entry : trips.entrySet()) {
            HaulRule.Trip trip = entry.getValue();
            // Trips with no side yet, or no owner, are not written and so do not survive a
            // restart.
            if (trip.side == null || trip.owner == null) {
                continue;
            }

            CompoundTag one = new CompoundTag();
            one.putUUID("owner", trip.owner);
            one.putBoolean("train", trip.train);
            one.putString("side", trip.side.name());
            one.putLong("start", trip.startMb);
            one.putLong("peak", trip.peakMb);
            one.putInt("deepest", trip.deepest);
            // Keyed by the carrier's UUID string, which load parses back.
            all.put(entry.getKey().toString(), one);
        }

        tag.put("trips", all);
        return tag;
    }

    private static HaulTrips load(CompoundTag tag, HolderLookup.Provider registries) {
        HaulTrips book = new HaulTrips();
        CompoundTag all = tag.getCompound("trips");

        for (String key : all.getAllKeys()) {
            CompoundTag one = all.getCompound(key);

            HaulRule.Side side = side(one.getString("side"));

            // Skip entries without an owner or a known side.
            if (!one.hasUUID("owner") || side == null || side == HaulRule.Side.UNKNOWN) {
                continue;
            }

            UUID carrier;
            try {
                // A malformed key skips that one entry instead of failing the whole load.
                carrier = UUID.fromString(key);
            } catch (IllegalArgumentException notAnId) {
                continue;
            }

            HaulRule.Trip trip = new HaulRule.Trip(one.getUUID("owner"), one.getBoolean("train"));
            trip.side = side;
            trip.startMb = one.getLong("start");
            trip.peakMb = one.getLong("peak");
            // Entries saved without a depth load as -1.
            trip.deepest = one.contains("deepest") ? one.getInt("deepest") : -1;
            book.trips.put(carrier, trip);
        }

        return book;
    }

    private static HaulRule.Side side(String name) {
        for (HaulRule.Side side : HaulRule.Side.values()) {
            if (side.name().equals(name)) {
                return side;
            }
        }
        // An unrecognised name gives null, which load skips.
        return null;
    }
}
