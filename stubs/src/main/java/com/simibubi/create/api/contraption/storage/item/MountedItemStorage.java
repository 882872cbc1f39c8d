// Stand-in for Create's MountedItemStorage: an inventory carried on a contraption (a chest on a train), of a kind.
package com.simibubi.create.api.contraption.storage.item;

import net.neoforged.neoforge.items.ItemStackHandler;

public abstract class MountedItemStorage extends ItemStackHandler {
    public final MountedItemStorageType<?> type;

    protected MountedItemStorage(MountedItemStorageType<?> type, int size) {
        super(size);
        this.type = type;
    }
}
