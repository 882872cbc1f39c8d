// Stand-in for Minecraft's AbstractChestedHorse: a donkey or mule, which may carry a chest.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.SlotAccess;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractChestedHorse extends AbstractHorse {
    private boolean chest;

    protected AbstractChestedHorse(EntityType<? extends AbstractChestedHorse> type, Level level) {
        super(type, level);
    }

    /**
     * Chest slots are counted even without a chest, unlike the game, which counts them only while
     * hasChest().
     */
    @Override protected int getInventorySize() { return 1 + 3 * getInventoryColumns(); }

    public boolean hasChest() { return chest; }

    public void setChest(boolean chest) { this.chest = chest; }

    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("ChestedHorse", chest);
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        chest = tag.getBoolean("ChestedHorse");
    }

    public int getInventoryColumns() { return 5; }

    /** Slot 500 + n is the n-th chest slot, as the game numbers them. */
    public SlotAccess getSlot(int slot) {
        int at = slot - 500 + 1;
        return SlotAccess.forContainer(inventory, at);
    }
}
