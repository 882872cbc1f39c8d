// Stand-in for Create's BacktankBlockEntity: a placed backtank, filled with air while a shaft turns it (faster at higher
// speed, as Create fills it), up to its capacity; it keeps the air its item carried.
package com.simibubi.create.content.equipment.armor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BacktankBlockEntity extends KineticBlockEntity {
    /** Seconds of air a backtank holds (Create's airInBacktank). */
    public static final int MAX_AIR = 900;

    protected int airLevel;
    private int airLevelTimer;

    public BacktankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getAirLevel() { return airLevel; }

    @Override public void tick() {
        super.tick();
        if (level == null || level.isClientSide || getSpeed() == 0 || airLevel >= MAX_AIR) return;
        if (airLevelTimer > 0) {
            airLevelTimer--;
            return;
        }
        float abs = Math.abs(getSpeed());
        airLevel = Math.min(MAX_AIR, airLevel + Math.max(1, Math.min(5, ((int) abs - 100) / 20)));
        airLevelTimer = Math.max(0, Math.min(20, (int) (128f - abs / 5f) - 108));
        setChanged();
    }

    @Override protected void applyImplicitComponents(DataComponentInput input) {
        airLevel = input.getOrDefault(BacktankUtil.BACKTANK_AIR, 0);
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Air", airLevel);
    }

    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        airLevel = tag.getInt("Air");
    }
}
