// Stand-in for Lootr's chest block entity: a chest whose loot each player opens a copy of.
package noobanidus.mods.lootr.common.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import noobanidus.mods.lootr.common.api.LootrAPI;
import noobanidus.mods.lootr.common.api.data.blockentity.ILootrBlockEntity;

/**
 * This stub extends RandomizableContainerBlockEntity with 27 slots, unlike Lootr, whose chest
 * block entity extends the vanilla ChestBlockEntity.
 */
public class LootrChestBlockEntity extends RandomizableContainerBlockEntity implements ILootrBlockEntity {
    public static final BlockEntityType<LootrChestBlockEntity> TYPE = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lootr", "lootr_chest"), new BlockEntityType<>(LootrChestBlockEntity::new));
    private UUID id = UUID.randomUUID();

    public LootrChestBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state, 27);
    }

    @Override public BlockPos getInfoPos() { return worldPosition; }

    @Override public ResourceKey<Level> getInfoDimension() { return level == null ? Level.OVERWORLD : level.dimension(); }

    @Override public UUID getInfoUUID() { return id; }

    /** Its id, by which its players' copies are kept, with its loot table. */
    @Override protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("LootrId", id);
    }

    @Override protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("LootrId")) id = tag.getUUID("LootrId");
    }

    @Override public void setLootTableInternal(ResourceKey<LootTable> table, long seed) {
        setLootTable(table);
        setLootTableSeed(seed);
    }

    @Override public void performUpdate() { setChanged(); }

    /** Every player's copy is dropped, so the next opening rolls afresh. */
    @Override public void performRefresh() { LootrAPI.getData(this).clearAll(); }

    @Override public void performClose() {}
}
