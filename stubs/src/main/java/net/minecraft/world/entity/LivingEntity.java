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

    /** Ticks during which new damage is refused; the stand-in keeps none, so this only serves code that clears it. */
    public int invulnerableTime;

    private LivingEntity lastHurtMob;

    /**
     * Damage through NeoForge's hooks: LivingIncomingDamageEvent may change or cancel it; then health falls, and
     * LivingDamageEvent.Post and, at nought, LivingDeathEvent are posted. False when no damage was dealt.
     */
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (level() == null || level().isClientSide() || isRemoved() || isDeadOrDying()) return false;
        var incoming = new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(incoming).isCanceled() || incoming.getAmount() <= 0) return false;
        float dealt = incoming.getAmount();
        setHealth(getHealth() - dealt);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, dealt));
        if (isDeadOrDying()) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source));
        return true;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public void setLastHurtMob(Entity target) { lastHurtMob = target instanceof LivingEntity living ? living : null; }

    @Override public boolean isPickable() { return !isRemoved(); }

    // Effects: each lasts its duration in the level's game time.
    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, Long> effectsUntil = new java.util.HashMap<>();

    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect, Entity source) {
        effectsUntil.merge(effect.getEffect(), level().getGameTime() + effect.getDuration(), Math::max);
        return true;
    }

    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        Long until = effectsUntil.get(effect);
        return until != null && until > level().getGameTime();
    }

    // Attributes: made from their default on first use.
    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>,
            net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes = new java.util.HashMap<>();

    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(
            net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance::new);
    }

    public double getAttributeValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    // Equipment and the item in use.
    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) { return net.minecraft.world.item.ItemStack.EMPTY; }

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return getItemBySlot(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    private net.minecraft.world.item.ItemStack useItem = net.minecraft.world.item.ItemStack.EMPTY;

    /** Starts using (holding up) the item in the hand. */
    public void startUsingItem(net.minecraft.world.InteractionHand hand) { useItem = getItemInHand(hand); }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public net.minecraft.world.item.ItemStack getUseItem() { return useItem; }

    public void stopUsingItem() { useItem = net.minecraft.world.item.ItemStack.EMPTY; }

    /** Holding up a shield. */
    public boolean isBlocking() { return isUsingItem() && useItem.getItem() instanceof net.minecraft.world.item.ShieldItem; }

    /** Nothing solid between the two bodies' eyes, stepping along the line a tenth of a block at a time. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        var from = getEyePosition();
        var to = other.getEyePosition();
        double length = from.distanceTo(to);
        for (double t = 0; t < length; t += 0.1) {
            var at = from.add(to.subtract(from).scale(t / length));
            if (!level().getBlockState(net.minecraft.core.BlockPos.containing(at)).isAir()) return false;
        }
        return true;
    }
}
