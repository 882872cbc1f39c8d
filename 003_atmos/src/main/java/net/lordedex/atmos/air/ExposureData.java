package net.lordedex.atmos.air;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/** Per-player exposure state, saved to NBT. */
public final class ExposureData implements INBTSerializable<CompoundTag> {

    /** 0 up to {@link Exposure#MAX}. */
    public double dose;

    /** Remaining filter time in seconds. */
    public double filterSeconds;

    /** Login grace lasts until this time in milliseconds; not saved. */
    public long loginGraceUntil;

    /**
     * The bed: the dimension and position of the claimed spawn point
     * (empty dimension = no claim) and whether clean air serves it.
     */
    public String bedDimension = "";
    /**
     * BlockPos.asLong form, compared as a long in Arrivals.isBed.
     */
    public long bedPos;
    public boolean bedServed;

    /** Spoiled food amount. */
    public double foodSpoil;

    /** Copies the bed record from another instance. */
    public void keepBed(ExposureData from) {
        // Only the bed fields are copied. Dose, filter time and spoil stay as the new instance has
        // them.
        bedDimension = from.bedDimension;
        bedPos = from.bedPos;
        bedServed = from.bedServed;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        // loginGraceUntil is not written, so it reads as 0 after a load.
        CompoundTag tag = new CompoundTag();
        tag.putDouble("dose", dose);
        tag.putDouble("filterSeconds", filterSeconds);
        tag.putString("bedDimension", bedDimension);
        tag.putLong("bedPos", bedPos);
        tag.putBoolean("bedServed", bedServed);
        tag.putDouble("foodSpoil", foodSpoil);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // missing keys read as zero, false or empty
        dose = tag.getDouble("dose");
        filterSeconds = tag.getDouble("filterSeconds");
        bedDimension = tag.getString("bedDimension");
        bedPos = tag.getLong("bedPos");
        bedServed = tag.getBoolean("bedServed");
        foodSpoil = tag.getDouble("foodSpoil");
    }
}
