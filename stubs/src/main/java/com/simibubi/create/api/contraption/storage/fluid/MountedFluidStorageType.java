// Stand-in for Create's MountedFluidStorageType: a registered kind of fluid storage on a contraption.
package com.simibubi.create.api.contraption.storage.fluid;

public class MountedFluidStorageType<T extends MountedFluidStorage> {
}
