// Stand-in for Minecraft's BlockEntity: the data a block keeps at its position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    private CompoundTag persistentData;
    private boolean changed;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { this.blockState = state; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean hasLevel() { return level != null; }

    /** NeoForge's extra data, saved with the block entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /**
     * Only a flag here; Minecraft also marks the chunk for saving and updates neighbouring
     * comparators.
     */
    public void setChanged() { changed = true; }

    /** True once setChanged was called since the last look (for the stand-in's saving). */
    public boolean takeChanged() {
        boolean was = changed;
        changed = false;
        return was;
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    /** The block entity's data, with NeoForge's extra data under NeoForgeData, its kind's id and its position. */
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) tag.putString("id", id.toString());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
    }

    /** Carries this block entity's data on an item, as a block picked with its contents does. */
    public void saveToItem(ItemStack stack, HolderLookup.Provider registries) {
        // Writes the kind's id and position too and copies no components; Minecraft stores only
        // the custom data, then the components.
        stack.set(BLOCK_ENTITY_DATA, saveWithFullMetadata(registries));
    }

    /** Takes back the data an item carries from {@link #saveToItem}. */
    public void applyComponentsFromItemStack(ItemStack stack) {
        CompoundTag data = stack.get(BLOCK_ENTITY_DATA);
        // Loads carried block entity data here too; Minecraft loads that when the block item is
        // placed.
        if (data != null) loadWithComponents(data, level == null ? net.minecraft.core.RegistryAccess.EMPTY : level.registryAccess());
        applyImplicitComponents(new DataComponentInput() {
            @Override public <T> T get(net.minecraft.core.component.DataComponentType<T> type) { return stack.get(type); }
        });
    }

    private static final net.minecraft.core.component.DataComponentType<CompoundTag> BLOCK_ENTITY_DATA =
            new net.minecraft.core.component.DataComponentType<>("minecraft:block_entity_data");

    /** The data without the position. */
    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        return tag;
    }

    /** The data a client is sent about this block entity; none by default. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() { return null; }

    private boolean removed;

    public boolean isRemoved() { return removed; }

    /** The block entity left the level (its block was broken or replaced). */
    public void setRemoved() { removed = true; }

    public void clearRemoved() { removed = false; }

    /** NeoForge's hook: the block entity has been added to a loaded level. */
    public void onLoad() {}

    /** NeoForge's hook: the chunk holding it is being unloaded. */
    public void onChunkUnloaded() {}

    /** Data kept on the item the block drops (its implicit components). */
    protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) {}

    /** Reads the item data the block was placed from. */
    protected void applyImplicitComponents(DataComponentInput input) {}

    /** Takes the item-data keys out of a tag written for an item. */
    public void removeComponentsFromTag(CompoundTag tag) {}

    /** The item data of this block entity, for the stack it drops. */
    public final net.minecraft.core.component.DataComponentMap collectComponents() {
        var builder = net.minecraft.core.component.DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    /** Where a block entity reads the item data it was placed from. */
    public interface DataComponentInput {
        <T> T get(net.minecraft.core.component.DataComponentType<T> type);

        default <T> T getOrDefault(net.minecraft.core.component.DataComponentType<? extends T> type, T fallback) {
            @SuppressWarnings("unchecked") T value = (T) get((net.minecraft.core.component.DataComponentType<Object>) type);
            return value != null ? value : fallback;
        }
    }
}
