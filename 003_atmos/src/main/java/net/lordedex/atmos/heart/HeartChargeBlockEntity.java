/*
 * Tracks how long a placed heart charge has sat in open air. The count rises one second per server
 * second while ExposureTicker reports open air at its position, and stops at the configured life.
 * The count moves between block and item through the charge exposure data component, and is kept
 * in saved block data under the Exposure key.
 */
package net.lordedex.atmos.heart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.registry.AtmosComponents;

/** A placed charge; its only stored state is the seconds it has been exposed to open air. */
public class HeartChargeBlockEntity extends BlockEntity {
    private static final String EXPOSURE = "Exposure";

    /**
     * Never above the configured heart charge life, since every increase goes through
     * ChargeLife.aged.
     */
    private int exposure; // seconds spent in the air

    public HeartChargeBlockEntity(BlockPos pos, BlockState state) {
        super(AtmosBlocks.HEART_CHARGE_BE.get(), pos, state);
    }

    int exposure() {
        return exposure;
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, HeartChargeBlockEntity be) {
        // Runs once every 20 game ticks, that is once a second, and only on the server, so each
        // step of 1 is one second.
        if (level.getGameTime() % 20L != 0L || !(level instanceof ServerLevel sl)) return;

        if (ExposureTicker.openAirAt(sl, pos)) {
            int aged = ChargeLife.aged(be.exposure, 1, AtmosConfig.heartChargeSeconds());
            // setChanged runs only when the value moves, so a charge already at its cap does not
            // mark its chunk dirty every second.
            if (aged != be.exposure) {
                be.exposure = aged;
                be.setChanged();
            }
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        // A placed stack without the component starts at 0.
        exposure = input.getOrDefault(AtmosComponents.CHARGE_EXPOSURE.get(), 0);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // A never-exposed charge leaves the component off its item rather than writing 0.
        if (exposure > 0) components.set(AtmosComponents.CHARGE_EXPOSURE.get(), exposure);
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        // The raw Exposure key is dropped here because exposure travels on the item as the
        // component instead.
        tag.remove(EXPOSURE);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getInt gives 0 for a missing key, so data without Exposure loads as unexposed.
        exposure = tag.getInt(EXPOSURE);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(EXPOSURE, exposure);
    }
}
