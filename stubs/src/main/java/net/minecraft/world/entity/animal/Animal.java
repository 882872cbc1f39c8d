// Stand-in for Minecraft's Animal: a mob that grows up from a baby and breeds.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class Animal extends Mob {
    public static final int BABY_START_AGE = -24000;

    private int age;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** Below 0 a baby, counting up to grown. */
    public int getAge() { return age; }

    public void setAge(int age) { this.age = age; }

    public boolean isBaby() { return age < 0; }

    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.getInt("Age");
    }

    /**
     * Two animals in love make a child of this one's kind, as the game's breeding does: BabyEntitySpawnEvent may forbid
     * it; else the child, a baby, joins the level where this parent stands (its join may still be refused). Answers it, or null.
     */
    public Animal spawnChildFromBreeding(net.minecraft.server.level.ServerLevel level, Animal partner) {
        if (!(getType().create(level) instanceof Animal child)) return null;
        var birth = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent(this, partner, child, null));
        if (birth.isCanceled() || !(birth.getChild() instanceof Animal born)) return null;
        // Unlike the game, the parents' ages are not set to 6000, their love stays and no
        // experience drops.
        born.setAge(BABY_START_AGE);
        born.setPos(getX(), getY(), getZ());
        return level.addFreshEntity(born) ? born : null;
    }
}
