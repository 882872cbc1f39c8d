// Stand-in for Create's KineticBlockEntity: a kinetic block's speed and its place on a stress network.
package com.simibubi.create.content.kinetics.base;

import java.util.List;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    protected float speed;
    protected Long network;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public boolean hasNetwork() { return network != null; }

    /** Joins (or, with null, leaves) a network. */
    public void setNetwork(Long id) {
        if (network != null) KineticNetwork.of(network).remove(this);
        network = id;
        if (id != null) KineticNetwork.of(id).add(this);
    }

    public KineticNetwork getOrCreateNetwork() { return network == null ? null : KineticNetwork.of(network); }

    /** Stress per RPM this block puts on its network. */
    public float calculateStressApplied() { return (float) BlockStressValues.getImpact(getBlockState().getBlock()); }

    /** Capacity per RPM this block gives its network (a source's). */
    public float calculateAddedStressCapacity() { return (float) BlockStressValues.getCapacity(getBlockState().getBlock()); }

    /** More stress on the network than its sources give. */
    public boolean isOverStressed() {
        KineticNetwork net = getOrCreateNetwork();
        return net != null && net.calculateStress() > net.calculateCapacity();
    }

    @Override public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        float impact = calculateStressApplied() * Math.abs(speed);
        if (impact == 0) return false;
        // A literal English line here; Create's goggle line is translated.
        tooltip.add(Component.literal("    Stress impact: " + impact + " su"));
        return true;
    }

    @Override public void invalidate() {
        if (network != null) KineticNetwork.of(network).remove(this);
        super.invalidate();
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Speed", speed);
        if (network != null) tag.putLong("Network", network);
    }

    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        speed = tag.getFloat("Speed");
        network = tag.contains("Network") ? tag.getLong("Network") : null;
        // loaded from the world: it takes its place on its network again
        if (!clientPacket && network != null) KineticNetwork.of(network).add(this);
    }

    /** Swaps the block state under a kinetic block entity while keeping the block entity and its data. */
    public static void switchToBlockState(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide) return;
        BlockEntity kept = level.getBlockEntity(pos);
        BlockState old = level.getBlockState(pos);
        if (old == state) return;
        // The block entity keeps its network and speed here whatever the new state; Create
        // detaches it from its network when the new state is not kinetically equivalent.
        level.setBlock(pos, state, 3);
        if (kept != null && level.getBlockEntity(pos) != kept) {
            kept.setBlockState(state);
            level.setBlockEntity(kept);
        }
    }
}
