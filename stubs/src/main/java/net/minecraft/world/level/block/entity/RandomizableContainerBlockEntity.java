// Stand-in for Minecraft's RandomizableContainerBlockEntity: a chest-like container that may wait on a loot table.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;
    private final NonNullList<ItemStack> items;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    public void setLootTable(ResourceKey<LootTable> table) { this.lootTable = table; }

    public long getLootTableSeed() { return lootTableSeed; }

    public void setLootTableSeed(long seed) { this.lootTableSeed = seed; }

    /** Fills the container from its loot table once, for the player who opened it, and forgets the table. */
    public void unpackLootTable(net.minecraft.world.entity.player.Player player) {
        // The player argument is ignored here, whereas Minecraft adds the player and their luck to
        // the loot context and fires its loot-generation trigger for a server player.
        if (lootTable == null || level == null || level.getServer() == null) return;
        var table = level.getServer().reloadableRegistries().getLootTable(lootTable);
        var context = new net.minecraft.world.level.storage.loot.LootContext((net.minecraft.server.level.ServerLevel) level,
                lootTable.location(), net.minecraft.util.RandomSource.create(lootTableSeed),
                java.util.Map.of(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                        net.minecraft.world.phys.Vec3.atCenterOf(worldPosition)));
        lootTable = null;
        table.fill(this, context);
        setChanged();
    }

    /** Its loot table while it waits on one, else its stacks. */
    @Override protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (lootTable == null) {
            net.minecraft.world.ContainerHelper.saveAllItems(tag, items, registries);
            return;
        }
        tag.putString("LootTable", lootTable.location().toString());
        if (lootTableSeed != 0L) tag.putLong("LootTableSeed", lootTableSeed);
    }

    @Override protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        java.util.Collections.fill(items, ItemStack.EMPTY);
        if (!tag.contains("LootTable")) {
            net.minecraft.world.ContainerHelper.loadAllItems(tag, items, registries);
            return;
        }
        lootTable = ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, net.minecraft.resources.ResourceLocation.parse(tag.getString("LootTable")));
        lootTableSeed = tag.getLong("LootTableSeed");
    }

    @Override public int getContainerSize() { return items.size(); }

    /**
     * Unlike Minecraft, reading a slot, setting one or asking isEmpty does not unpack a waiting
     * loot table first, so only unpackLootTable fills the container.
     */
    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }
}
