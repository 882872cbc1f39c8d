// Stand-in for Create's MountedFluidStorageWrapper: a contraption's tanks, by where they stand.
package com.simibubi.create.api.contraption.storage.fluid;

import java.util.Map;

import net.minecraft.core.BlockPos;

public class MountedFluidStorageWrapper {
    public final Map<BlockPos, MountedFluidStorage> storages;

    public MountedFluidStorageWrapper(Map<BlockPos, MountedFluidStorage> storages) {
        this.storages = Map.copyOf(storages);
    }
}
