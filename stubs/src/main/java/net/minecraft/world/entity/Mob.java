// Stand-in for Minecraft's Mob: a living creature with a mind, which may be on a leash.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity implements Leashable {
    private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public boolean isLeashed() { return leashHolder != null; }

    public Entity getLeashHolder() { return leashHolder; }

    public void setLeashedTo(Entity holder) { this.leashHolder = holder; }

    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);

    @Override public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) { equipment.put(slot, stack); }

    /** The gear it holds and wears, by slot. */
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        var worn = new net.minecraft.nbt.CompoundTag();
        equipment.forEach((slot, stack) -> { if (!stack.isEmpty()) worn.put(slot.getName(), stack.save(registryAccess())); });
        tag.put("Equipment", worn);
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        var worn = tag.getCompound("Equipment");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (worn.contains(slot.getName())) setItemSlot(slot, net.minecraft.world.item.ItemStack.parseOptional(registryAccess(), worn.getCompound(slot.getName())));
        }
    }

    /** A freshly spawned mob is fitted out, before it joins its level (the difficulty and group data are left out). */
    public void finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level, MobSpawnType reason) {
        populateDefaultEquipmentSlots(getRandom());
    }

    /** The gear a mob of this kind spawns with: none for a plain mob. */
    protected void populateDefaultEquipmentSlots(net.minecraft.util.RandomSource random) {}
}
