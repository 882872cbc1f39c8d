// Stand-in for Minecraft's LivingEntity: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health;
    private float maxHealth = 20f;
    private boolean climbing;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = maxHealth;
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0f, Math.min(health, maxHealth)); }

    public float getMaxHealth() { return maxHealth; }

    public boolean isDeadOrDying() { return health <= 0f; }

    @Override public boolean isAlive() { return !isRemoved() && health > 0f; }

    public boolean onClimbable() { return climbing; }

    public void setClimbing(boolean climbing) { this.climbing = climbing; }

    private net.minecraft.core.BlockPos sleepingPos;

    public java.util.Optional<net.minecraft.core.BlockPos> getSleepingPos() { return java.util.Optional.ofNullable(sleepingPos); }

    public boolean isSleeping() { return sleepingPos != null; }

    /** Lies down on the bed at pos. */
    public void startSleeping(net.minecraft.core.BlockPos pos) {
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        sleepingPos = pos;
    }

    public void stopSleeping() { sleepingPos = null; }

    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);

    /** What the entity holds or wears in a slot (a player's come from its inventory). */
    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) { equipment.put(slot, stack); }

    public net.minecraft.world.item.ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public Iterable<net.minecraft.world.item.ItemStack> getArmorSlots() {
        return java.util.List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    private final java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> effects = new java.util.LinkedHashMap<>();

    /** Puts an effect on, replacing a weaker or shorter one of the same kind. */
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect) {
        var kind = effect.getEffect().value();
        var old = effects.get(kind);
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        effects.put(kind, effect);
        return true;
    }

    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return effects.containsKey(effect.value()); }

    public boolean removeEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return effects.remove(effect.value()) != null; }

    /** One tick off every effect; the ones run out come off (the stand-in's entity tick calls this). */
    public void tickEffects() { effects.values().removeIf(effect -> !effect.tick()); }

    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes = new java.util.HashMap<>();

    /** The attribute's value holder (every living entity has every attribute in the stand-in). */
    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), a -> new net.minecraft.world.entity.ai.attributes.AttributeInstance(attribute));
    }

    private net.minecraft.world.item.ItemStack useItem = net.minecraft.world.item.ItemStack.EMPTY;
    private int useItemRemaining;

    /** Starts holding the item in hand in use, for its use duration. */
    public void startUsingItem(net.minecraft.world.InteractionHand hand) {
        var held = getItemBySlot(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        if (held.isEmpty() || isUsingItem()) return;
        useItem = held;
        useItemRemaining = held.getItem().getUseDuration(held, this);
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public net.minecraft.world.item.ItemStack getUseItem() { return useItem; }

    /** Lets go of the item in use (the item is told how long was left). */
    public void stopUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        useItem = net.minecraft.world.item.ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** One tick of the item in use: its use tick, and its finish when the time runs out (the stand-in's tick calls this). */
    public void tickUsingItem() {
        if (useItem.isEmpty()) return;
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (--useItemRemaining <= 0) {
            var used = useItem;
            useItem = net.minecraft.world.item.ItemStack.EMPTY;
            used.getItem().finishUsingItem(used, level(), this);
        }
    }
}
