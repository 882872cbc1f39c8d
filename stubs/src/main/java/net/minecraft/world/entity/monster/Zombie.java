// Stand-in for Minecraft's Zombie: a monster with its base attack and armour, which may spawn wearing armour and
// holding a sword, as the game rolls them at the full regional difficulty of hard.
package net.minecraft.world.entity.monster;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3.0);
        getAttribute(Attributes.ARMOR).setBaseValue(2.0);
    }

    /**
     * The mob's armour roll (15% at the full special multiplier; of the pieces the game would pick, the stand-in has
     * the iron chestplate), then the zombie's weapon roll on hard (5%; a third of those an iron sword, the rest a
     * shovel, which the stand-in leaves out).
     */
    @Override protected void populateDefaultEquipmentSlots(RandomSource random) {
        if (random.nextFloat() < 0.15F) setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        if (random.nextFloat() < 0.05F && random.nextInt(3) == 0) setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
    }
}
