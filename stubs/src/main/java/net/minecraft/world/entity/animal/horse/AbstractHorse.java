// Stand-in for Minecraft's AbstractHorse: a rideable animal with a saddle inventory.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected SimpleContainer inventory = new SimpleContainer(getInventorySize());

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    protected int getInventorySize() { return 1; }

    public SimpleContainer getInventory() { return inventory; }

    /** Whether the given container is not this horse's own inventory. */
    public boolean hasInventoryChanged(net.minecraft.world.Container container) { return inventory != container; }

    /** Who tamed it; nothing tames a horse in the stand-in. */
    public java.util.UUID getOwnerUUID() { return null; }

    /** Its saddle (and chest) slots that hold something, by slot. */
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        net.minecraft.world.ContainerHelper.saveAllItems(tag, inventory.getItems(), registryAccess());
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        net.minecraft.world.ContainerHelper.loadAllItems(tag, inventory.getItems(), registryAccess());
    }
}
