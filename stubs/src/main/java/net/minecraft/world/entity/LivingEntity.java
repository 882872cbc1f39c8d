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

    /**
     * Always 20 in this stub, unlike the game, which reads the MAX_HEALTH attribute.
     */
    public float getMaxHealth() { return maxHealth; }

    public boolean isDeadOrDying() { return health <= 0f; }

    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) { tag.putFloat("Health", health); }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
    }

    @Override public boolean isAlive() { return !isRemoved() && health > 0f; }

    public boolean onClimbable() { return climbing; }

    public void setClimbing(boolean climbing) { this.climbing = climbing; }

    /** Ticks during which new damage is refused; the stand-in keeps none, so this only serves code that clears it. */
    public int invulnerableTime;

    private LivingEntity lastHurtMob;

    /**
     * Damage through NeoForge's hooks: LivingIncomingDamageEvent may change or cancel it; then health falls, and
     * LivingDamageEvent.Post is posted, and at nought the body dies (see dying). False when no damage was dealt.
     */
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // No shield block, invulnerability ticks or effect and enchantment reduction here, unlike
        // the game's hurt.
        if (level() == null || level().isClientSide() || isRemoved() || isDeadOrDying()) return false;
        var incoming = new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(incoming).isCanceled() || incoming.getAmount() <= 0) return false;
        float dealt = getDamageAfterArmorAbsorb(source, incoming.getAmount());
        setHealth(getHealth() - dealt);
        System.out.println("[game] " + getName().getString() + " took " + dealt + " (" + getHealth() + " left)");
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, dealt));
        if (isDeadOrDying()) dying.accept(this, source);
        return true;
    }

    /** What a body at nought health goes through: LivingDeathEvent, and the death the stand-in's game plays when it runs. */
    public static volatile java.util.function.BiConsumer<LivingEntity, net.minecraft.world.damagesource.DamageSource> dying = (body, source) ->
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(body, source));

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public void setLastHurtMob(Entity target) { lastHurtMob = target instanceof LivingEntity living ? living : null; }

    @Override public boolean isPickable() { return !isRemoved(); }

    private net.minecraft.core.BlockPos sleepingPos;

    public java.util.Optional<net.minecraft.core.BlockPos> getSleepingPos() { return java.util.Optional.ofNullable(sleepingPos); }

    public boolean isSleeping() { return sleepingPos != null; }

    /** Lies down on the bed at pos. */
    public void startSleeping(net.minecraft.core.BlockPos pos) {
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        sleepingPos = pos;
    }

    public void stopSleeping() { sleepingPos = null; }

    // Effects: each lasts its duration in the level's game time; tickEffects() also counts down each one's own ticks.
    private final java.util.Map<net.minecraft.world.effect.MobEffect, Long> effectsUntil = new java.util.HashMap<>();
    private final java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> effects = new java.util.LinkedHashMap<>();

    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect) { return addEffect(effect, null); }

    /** Puts an effect on, unless a stronger one of the same kind is on; the longer of the two times holds. */
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect, Entity source) {
        // No MobEffectEvent is posted, and a weaker but longer effect is dropped rather than kept
        // hidden as the game does.
        var kind = effect.getEffect().value();
        var old = hasEffect(effect.getEffect()) ? effects.get(kind) : null;
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        effectsUntil.merge(kind, level().getGameTime() + effect.getDuration(), Math::max);
        effects.put(kind, effect);
        return true;
    }

    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        Long until = effectsUntil.get(effect.value());
        return until != null && until > level().getGameTime();
    }

    public boolean removeEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        effectsUntil.remove(effect.value());
        return effects.remove(effect.value()) != null;
    }

    /** One tick off every effect's own count; the ones run out come off. */
    public void tickEffects() {
        for (var it = effects.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (!entry.getValue().tick() || !hasEffect(entry.getValue().getEffect())) {
                effectsUntil.remove(entry.getKey());
                it.remove();
            }
        }
    }

    // Attributes: made from their default on first use (every living entity has every attribute in the stand-in).
    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes =
            new java.util.HashMap<>();

    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(
            net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), a -> new net.minecraft.world.entity.ai.attributes.AttributeInstance(attribute));
    }

    public double getAttributeValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    /** The armour the body has: its ARMOR attribute, rounded down. */
    public int getArmorValue() { return net.minecraft.util.Mth.floor(getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR)); }

    /** Damage types the game's bypasses_armor tag holds: armour takes no share of them. */
    private static final java.util.Set<String> BYPASSES_ARMOR = java.util.Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall",
            "generic", "wither", "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world",
            "generic_kill", "sonic_boom", "outside_border");

    /**
     * The damage left once armour took its share, as the game works it out with no enchantments: the armour worn wears
     * (hurtArmor), then the damage is cut by clamp(armour - damage / (2 + toughness / 4), armour / 5, 20) / 25. The
     * game calls this inside its hurt, after LivingIncomingDamageEvent; public here, so the stand-in's start can too.
     */
    public float getDamageAfterArmorAbsorb(net.minecraft.world.damagesource.DamageSource source, float damage) {
        if (BYPASSES_ARMOR.contains(source.getMsgId())) return damage;
        hurtArmor(source, damage);
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS);
        float cut = net.minecraft.util.Mth.clamp(armor - damage / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        return damage * (1.0F - cut / 25.0F);
    }

    /** The armour worn takes its wear from a hit: a body's does not, a player's does. */
    protected void hurtArmor(net.minecraft.world.damagesource.DamageSource source, float damage) {}

    /** What each slot held when the body last looked (copies), whose attribute modifiers are on the body. */
    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> lastEquipment = new java.util.EnumMap<>(EquipmentSlot.class);

    /**
     * The game's look at the equipment each tick: a slot whose stack changed (item, count, damage or data) takes the old
     * stack's attribute modifiers for that slot off the body and puts the new stack's on (ItemStack.getAttributeModifiers,
     * so ItemAttributeModifierEvent's listeners have their say).
     */
    public void detectEquipmentUpdates() {
        // No LivingEquipmentChangeEvent is posted for a changed slot, unlike NeoForge.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            var was = lastEquipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
            var now = getItemBySlot(slot);
            if (net.minecraft.world.item.ItemStack.matches(was, now)) continue;
            if (!was.isEmpty()) {
                for (var entry : was.getAttributeModifiers().modifiers()) {
                    if (entry.slot().test(slot)) getAttribute(entry.attribute()).removeModifier(entry.modifier().id());
                }
            }
            if (!now.isEmpty()) {
                for (var entry : now.getAttributeModifiers().modifiers()) {
                    if (entry.slot().test(slot)) getAttribute(entry.attribute()).addOrUpdateTransientModifier(entry.modifier());
                }
            }
            lastEquipment.put(slot, now.copy());
        }
    }

    // Equipment and the item in use.
    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);

    /** What the entity holds or wears in a slot (a player's come from its inventory). */
    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) { equipment.put(slot, stack); }

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return getItemBySlot(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        setItemSlot(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public Iterable<net.minecraft.world.item.ItemStack> getArmorSlots() {
        return java.util.List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    private net.minecraft.world.item.ItemStack useItem = net.minecraft.world.item.ItemStack.EMPTY;
    private int useItemRemaining;
    private net.minecraft.world.InteractionHand useItemHand = net.minecraft.world.InteractionHand.MAIN_HAND;

    /** Starts using (holding up) the item in the hand, for its use duration. */
    public void startUsingItem(net.minecraft.world.InteractionHand hand) {
        // No LivingEntityUseItemEvent.Start is posted, so listeners cannot cancel the use or
        // change its duration.
        var held = getItemInHand(hand);
        if (held.isEmpty() || isUsingItem()) return;
        useItem = held;
        useItemHand = hand;
        useItemRemaining = held.getItem().getUseDuration(held, this);
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public net.minecraft.world.item.ItemStack getUseItem() { return useItem; }

    /** Lets go of the item in use (the item is told how long was left). */
    public void stopUsingItem() {
        // The game's stopUsingItem only clears the use; calling releaseUsing is what its
        // releaseUsingItem does.
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        useItem = net.minecraft.world.item.ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /**
     * One tick of the item in use: its use tick, and its finish when the time runs out (the hand then holds what the finish
     * gives back); on the client the use just ends, as the server finishes it (the stand-in's client shares its stacks).
     */
    public void tickUsingItem() {
        if (useItem.isEmpty()) return;
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (--useItemRemaining <= 0) {
            var used = useItem;
            useItem = net.minecraft.world.item.ItemStack.EMPTY;
            if (level().isClientSide()) return;
            var before = used.copy();
            var result = used.getItem().finishUsingItem(used, level(), this);
            if (result != used && getItemInHand(useItemHand) == used) setItemInHand(useItemHand, result);
            // A result stack a listener sets on Finish is not put in the hand, unlike the game.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, before, 0, result));
        }
    }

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
            // Any block that is not air blocks the sight, even one with no collision shape, and
            // there is no 128-block cap, unlike the game.
            if (!level().getBlockState(net.minecraft.core.BlockPos.containing(at)).isAir()) return false;
        }
        return true;
    }
}
