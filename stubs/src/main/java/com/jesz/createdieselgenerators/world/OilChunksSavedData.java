// Stand-in for Create Diesel Generators' OilChunksSavedData: the oil left under each chunk of a level, kept with the level's data.
package com.jesz.createdieselgenerators.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public class OilChunksSavedData extends SavedData {
    private final Map<Long, Integer> oil = new HashMap<>();

    private static OilChunksSavedData of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(OilChunksSavedData::new, OilChunksSavedData::load), "oil_chunks");
    }

    /** Millibuckets under the chunk; none where nothing was ever put. */
    public static int getChunkOilAmount(ServerLevel level, ChunkPos chunk) { return of(level).oil.getOrDefault(chunk.toLong(), 0); }

    public static void setChunkOilAmount(ServerLevel level, ChunkPos chunk, int amount) {
        OilChunksSavedData data = of(level);
        data.oil.put(chunk.toLong(), amount);
        data.setDirty();
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag chunks = new ListTag();
        oil.forEach((chunk, amount) -> {
            CompoundTag one = new CompoundTag();
            one.putLong("chunk", chunk);
            one.putInt("amount", amount);
            chunks.add(one);
        });
        tag.put("chunks", chunks);
        return tag;
    }

    private static OilChunksSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        OilChunksSavedData data = new OilChunksSavedData();
        for (Tag raw : tag.getList("chunks", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) raw;
            data.oil.put(one.getLong("chunk"), one.getInt("amount"));
        }
        return data;
    }
}
