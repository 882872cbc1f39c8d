// Stand-in for Minecraft's TrialSpawnerBlockEntity: a trial spawner, whose configuration lives in its saved data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's, this stub runs no trial spawner: it only keeps the loaded tag and writes it
 * back.
 */
public class TrialSpawnerBlockEntity extends BlockEntity {
    private CompoundTag data = new CompoundTag();

    public TrialSpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.merge(data);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        data = tag.copy();
        data.remove("x");
        data.remove("y");
        data.remove("z");
        data.remove("NeoForgeData");
    }
}
