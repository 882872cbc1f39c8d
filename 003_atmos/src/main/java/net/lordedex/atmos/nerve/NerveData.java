/*
 * Per-player nerve attachment stored as a single double under the key "nerve".
 */
package net.lordedex.atmos.nerve;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * The player's stored nerve, and nothing else.
 */
public final class NerveData implements INBTSerializable<CompoundTag> {

    /**
     * New players start full.
     */
    public double nerve = Nerve.MAX;

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        // The key written here must match the one deserializeNBT reads.
        tag.putDouble("nerve", nerve);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider lookup, CompoundTag tag) {
        // Full when no value was saved.
        nerve = tag.contains("nerve") ? tag.getDouble("nerve") : Nerve.MAX;
    }
}
