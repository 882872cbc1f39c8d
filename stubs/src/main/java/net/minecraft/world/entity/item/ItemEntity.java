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

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }

    private net.minecraft.world.entity.Entity owner;

    public net.minecraft.world.entity.Entity getOwner() { return owner; }

    public void setOwner(net.minecraft.world.entity.Entity owner) { this.owner = owner; }

    private boolean unlimitedLifetime;

    public void setUnlimitedLifetime() { unlimitedLifetime = true; }

    public boolean hasUnlimitedLifetime() { return unlimitedLifetime; }
}
