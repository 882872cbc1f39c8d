// Stand-in for Create's SmartBlockEntity: a block entity with behaviours, a tick and a slower "lazy" tick, saved through write/read.
package com.simibubi.create.foundation.blockEntity;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    private final List<BlockEntityBehaviour> behaviours = new ArrayList<>();
    private boolean initialized;
    private int lazyTickRate = 10;
    private int lazyTickCounter;

    protected SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    public void setLazyTickRate(int ticks) {
        this.lazyTickRate = ticks;
        this.lazyTickCounter = ticks;
    }

    /** Each tick: the behaviours, and every lazyTickRate ticks the lazy tick. */
    public void tick() {
        if (!initialized) {
            initialized = true;
            // Behaviours are added on the first tick here; Create adds them in the constructor, so
            // they exist before any tick or read.
            addBehaviours(behaviours);
        }
        if (lazyTickCounter-- <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
        behaviours.forEach(BlockEntityBehaviour::tick);
    }

    public void lazyTick() {
        behaviours.forEach(BlockEntityBehaviour::lazyTick);
    }

    /** Saved data (clientPacket false) or the update sent to clients (true). */
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {}

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {}

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { write(tag, registries, false); }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { read(tag, registries, false); }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    /** Marks the data changed and tells the clients (the stand-in's clients read the level directly). */
    public void sendData() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /** True for a copy drawn in a schematic or a Ponder scene rather than standing in a level. */
    public boolean isVirtual() { return false; }

    /** The block entity is going (removed or unloaded). */
    public void invalidate() {}

    @Override public void setRemoved() {
        super.setRemoved();
        invalidate();
    }

    @Override public void onChunkUnloaded() {
        super.onChunkUnloaded();
        invalidate();
    }
}
