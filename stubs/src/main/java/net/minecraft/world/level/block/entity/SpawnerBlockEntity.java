// Stand-in for Minecraft's SpawnerBlockEntity: a monster spawner and the spawner data it runs.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's, this stub sends clients no spawner data, because it has no update tag or
 * packet, and it has no tick.
 */
public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner();

    public static final BlockEntityType<SpawnerBlockEntity> TYPE = BlockEntityType.MOB_SPAWNER;

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        this(TYPE, pos, state);
    }

    public SpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BaseSpawner getSpawner() { return spawner; }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        spawner.save(tag);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        spawner.load(level, worldPosition, tag);
    }
}
