// Stand-in for Create's MountedItemStorageType: a registered kind of item storage on a contraption.
package com.simibubi.create.api.contraption.storage.item;

public class MountedItemStorageType<T extends MountedItemStorage> {
}
