// Stand-in for Minecraft's AbstractHorse: a rideable animal with a saddle inventory.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected SimpleContainer inventory = new SimpleContainer(getInventorySize());

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    protected int getInventorySize() { return 1; }

    public SimpleContainer getInventory() { return inventory; }
}
