// Stand-in for Create's MountedFluidStorage: a tank carried on a contraption, of a kind.
package com.simibubi.create.api.contraption.storage.fluid;

import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public abstract class MountedFluidStorage implements IFluidHandler {
    public final MountedFluidStorageType<?> type;

    protected MountedFluidStorage(MountedFluidStorageType<?> type) {
        this.type = type;
    }
}
