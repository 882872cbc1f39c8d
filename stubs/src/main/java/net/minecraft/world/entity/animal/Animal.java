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
}
