package net.lordedex.atmos.cast;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** The vanilla spawner and trial spawner tags for a drawn cast. */
public final class CastNbt {
    public static final String SPAWN_DATA = "SpawnData";
    public static final String SPAWN_POTENTIALS = "SpawnPotentials";

    public static final String NORMAL = "normal_config";

    public static final String OMINOUS = "ominous_config";

    public static final String TRIAL_POTENTIALS = "spawn_potentials";
    public static final String TRIAL_NEXT = "spawn_data";

    private CastNbt() {
    }

    /** The mob a spawner currently holds, or an empty string when none is set. */
    public static String heldId(CompoundTag spawner) {
        // Missing compounds and strings read as empty, so a spawner without SpawnData gives "".
        return spawner.getCompound(SPAWN_DATA).getCompound("entity").getString("id");
    }

    /** The spawner's tag with the entry as its only mob; everything else rides along. */
    public static CompoundTag spawner(CompoundTag current, Casts.Entry entry) {
        // Works on a copy; the tag passed in is left as it was.
        CompoundTag out = current.copy();
        out.put(SPAWN_DATA, spawnData(entry.id()));
        ListTag potentials = new ListTag();
        // A single entry with weight 1, so the spawner only ever makes this mob.
        potentials.add(weighted(entry.id(), 1));
        out.put(SPAWN_POTENTIALS, potentials);

        // Heavy mobs come fewer at a time and more slowly.
        if (entry.heavy()) {
            // The minimum is worked out first because the maximum is held at or above it.
            int min = CastRule.minDelay(current.getShort("MinSpawnDelay"), true);
            out.putShort("MinSpawnDelay", (short) min);
            out.putShort("MaxSpawnDelay",
                    (short) CastRule.maxDelay(current.getShort("MaxSpawnDelay"), min, true));
            out.putShort("SpawnCount",
                    (short) CastRule.spawnCount(current.getShort("SpawnCount"), true));
            out.putShort("MaxNearbyEntities",
                    (short) CastRule.maxNearby(current.getShort("MaxNearbyEntities"), true));
        }
        return out;
    }

    public static CompoundTag trial(CompoundTag current, List<Casts.Entry> cast) {
        CompoundTag out = current.copy();
        // Both the normal and ominous pools get the same list.
        for (String pool : List.of(NORMAL, OMINOUS)) {
            // An existing pool config is reused so its other keys survive; a missing one starts
            // empty.
            CompoundTag config = out.contains(pool, Tag.TAG_COMPOUND) ? out.getCompound(pool) : new CompoundTag();
            ListTag potentials = new ListTag();
            for (Casts.Entry entry : cast) {
                // Weights below 1 are raised to 1, so an entry that pick would skip still spawns
                // here.
                potentials.add(weighted(entry.id(), Math.max(1, entry.weight())));
            }
            config.put(TRIAL_POTENTIALS, potentials);
            out.put(pool, config);
        }
        // Clears the queued next spawn so it is drawn from the new potentials.
        out.remove(TRIAL_NEXT);
        return out;
    }

    private static CompoundTag weighted(String id, int weight) {
        CompoundTag entry = new CompoundTag();
        entry.putInt("weight", weight);
        entry.put("data", spawnData(id));
        return entry;
    }

    /** Spawn data for the mob that spawns only where block light is zero, whatever the sky light. */
    private static CompoundTag spawnData(String id) {
        CompoundTag entity = new CompoundTag();
        entity.putString("id", id);
        CompoundTag data = new CompoundTag();
        data.put("entity", entity);
        CompoundTag rules = new CompoundTag();
        // Block light 0..0 and sky light 0..15.
        rules.put("block_light_limit", range(0, 0));
        rules.put("sky_light_limit", range(0, 15));
        data.put("custom_spawn_rules", rules);
        return data;
    }

    private static CompoundTag range(int min, int max) {
        CompoundTag range = new CompoundTag();
        range.putInt("min_inclusive", min);
        range.putInt("max_inclusive", max);
        return range;
    }
}
