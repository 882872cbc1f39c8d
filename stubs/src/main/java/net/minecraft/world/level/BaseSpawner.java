// Stand-in for Minecraft's BaseSpawner: what a monster spawner spawns, kept as its saved data.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class BaseSpawner {
    private CompoundTag data = new CompoundTag();

    public CompoundTag save(CompoundTag into) { return into.merge(data); }

    public void load(Level level, BlockPos pos, CompoundTag tag) {
        data = new CompoundTag();
        for (String key : tag.getAllKeys()) {
            if (!key.equals("x") && !key.equals("y") && !key.equals("z") && !key.equals("NeoForgeData")) data.put(key, tag.get(key).copy());
        }
    }
}
