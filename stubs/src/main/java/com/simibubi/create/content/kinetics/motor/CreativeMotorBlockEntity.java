// Stand-in for Create's CreativeMotorBlockEntity: turns at the speed set on its value box (16 RPM at first) and drives
// what its shaft reaches: through shafts along their axis into each kinetic block that takes a shaft from that side,
// and on out of that block's other shaft sides. What it no longer reaches stops.
package com.simibubi.create.content.kinetics.motor;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends KineticBlockEntity {
    public static final int DEFAULT_SPEED = 16;
    public static final int MAX_SPEED = 256;
    /** The stress a creative motor can bear, per RPM: more than anything asks. */
    private static final float CAPACITY = 16384f;
    /** The farthest a drive reaches, in blocks walked. */
    private static final int REACH = 256;

    private int generatedSpeed = DEFAULT_SPEED;
    private final Set<BlockPos> driven = new HashSet<>();

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getGeneratedSpeed() { return generatedSpeed; }

    /** What the value box sets: -256..256 RPM. */
    public void setGeneratedSpeed(int rpm) {
        generatedSpeed = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, rpm));
        setChanged();
    }

    @Override public float calculateAddedStressCapacity() { return CAPACITY; }

    @Override public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;
        if (!hasNetwork()) setNetwork(worldPosition.asLong());
        speed = generatedSpeed;
        Set<BlockPos> reached = reach();
        for (BlockPos pos : reached) {
            if (level.getBlockEntity(pos) instanceof KineticBlockEntity member && member != this) {
                // Every block reached gets the motor's own speed and sign here; in Create a
                // connection can change them, as meshed cogwheels turn the other way.
                if (member.getSpeed() != speed) member.setSpeed(speed);
                if (member.getOrCreateNetwork() != getOrCreateNetwork()) member.setNetwork(worldPosition.asLong());
            }
        }
        for (BlockPos pos : driven) if (!reached.contains(pos)) stop(pos);
        driven.clear();
        driven.addAll(reached);
    }

    /** Every kinetic position the motor's shaft reaches. */
    private Set<BlockPos> reach() {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> next = new ArrayDeque<>();
        seen.add(worldPosition);
        next.add(worldPosition);
        while (!next.isEmpty() && seen.size() < REACH) {
            BlockPos at = next.poll();
            BlockState here = level.getBlockState(at);
            if (!(here.getBlock() instanceof KineticBlock kinetic)) continue;
            for (Direction face : Direction.values()) {
                if (!kinetic.hasShaftTowards(level, at, here, face)) continue;
                BlockPos beside = at.relative(face);
                BlockState there = level.getBlockState(beside);
                if (seen.contains(beside) || !(there.getBlock() instanceof KineticBlock other)
                        || !other.hasShaftTowards(level, beside, there, face.getOpposite())) continue;
                seen.add(beside);
                next.add(beside);
            }
        }
        seen.remove(worldPosition);
        return seen;
    }

    private void stop(BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof KineticBlockEntity member && member.getOrCreateNetwork() == getOrCreateNetwork()) {
            member.setSpeed(0);
            member.setNetwork(null);
        }
    }

    /** Removed or unloaded: what it drove stops. */
    @Override public void invalidate() {
        if (level != null) for (BlockPos pos : driven) stop(pos);
        driven.clear();
        super.invalidate();
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("GeneratedSpeed", generatedSpeed);
    }

    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("GeneratedSpeed")) generatedSpeed = tag.getInt("GeneratedSpeed");
    }
}
