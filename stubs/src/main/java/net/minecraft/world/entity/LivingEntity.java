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
}
