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

    /** Its saddle (and chest) slots that hold something, by slot. */
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        var items = new net.minecraft.nbt.ListTag();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).isEmpty()) continue;
            var item = (net.minecraft.nbt.CompoundTag) inventory.getItem(slot).save(registryAccess());
            item.putByte("Slot", (byte) slot);
            items.add(item);
        }
        tag.put("Items", items);
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        for (var saved : tag.getList("Items", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            var item = (net.minecraft.nbt.CompoundTag) saved;
            inventory.setItem(item.getByte("Slot") & 255, net.minecraft.world.item.ItemStack.parseOptional(registryAccess(), item));
        }
    }
}
