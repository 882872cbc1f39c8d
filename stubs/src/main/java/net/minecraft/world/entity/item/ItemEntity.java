// Stand-in for Minecraft's ItemEntity: a stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    /** An empty one, as its kind makes it before its data is loaded. */
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.item = ItemStack.EMPTY;
    }

    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
        if (unlimitedLifetime) tag.putBoolean("UnlimitedLifetime", true);
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
        unlimitedLifetime = tag.getBoolean("UnlimitedLifetime");
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }

    private net.minecraft.world.entity.Entity owner;

    public net.minecraft.world.entity.Entity getOwner() { return owner; }

    public void setOwner(net.minecraft.world.entity.Entity owner) { this.owner = owner; }

    private boolean unlimitedLifetime;

    public void setUnlimitedLifetime() { unlimitedLifetime = true; }

    public boolean hasUnlimitedLifetime() { return unlimitedLifetime; }
}
