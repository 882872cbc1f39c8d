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

    private float health = 5;

    /** Damage to the lying stack (none from fire to a fire-resistant one): at nought the item is told it is destroyed, and it is gone. */
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        boolean fire = source.getMsgId().equals("lava") || source.getMsgId().equals("inFire");
        if (isRemoved() || fire && item.has(net.minecraft.core.component.DataComponents.FIRE_RESISTANT)) return false;
        health -= amount;
        if (health > 0) return true;
        item.getItem().onDestroyed(this);
        discard();
        System.out.println("[game] " + item.getCount() + " " + item.getItem() + " burned up at " + blockPosition().toShortString());
        return true;
    }

    /** One tick of the lying stack: an empty one is gone, lava burns it 4 a tick, fire 1. */
    public void tick() {
        // No movement, merging or ageing here: unlike Minecraft, where a stack vanishes after 6000
        // ticks unless its lifetime is unlimited, a stack lies until destroyed.
        if (item.isEmpty()) discard();
        else if (isInLava()) hurt(new net.minecraft.world.damagesource.DamageSource("lava", null, null), 4f);
        else if (level().getBlockState(blockPosition()).getBlock() instanceof net.minecraft.world.level.block.BaseFireBlock) {
            hurt(new net.minecraft.world.damagesource.DamageSource("inFire", null, null), 1f);
        }
    }
}
