// Stand-in for Create's TrainCargoManager: a carriage's mounted inventories and tanks.
package com.simibubi.create.content.contraptions.minecart;

import java.util.Map;

import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorage;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageWrapper;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorage;

import net.minecraft.core.BlockPos;

public class TrainCargoManager {
    private final Map<BlockPos, MountedItemStorage> items;
    private final MountedFluidStorageWrapper fluids;

    public TrainCargoManager(Map<BlockPos, MountedItemStorage> items, Map<BlockPos, MountedFluidStorage> fluids) {
        this.items = Map.copyOf(items);
        this.fluids = new MountedFluidStorageWrapper(fluids);
    }

    public Map<BlockPos, MountedItemStorage> getAllItemStorages() { return items; }

    public MountedFluidStorageWrapper getFluids() { return fluids; }
}
