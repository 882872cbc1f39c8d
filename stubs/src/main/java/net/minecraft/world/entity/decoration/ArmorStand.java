// Stand-in for Minecraft's ArmorStand: a stand wearing items in its equipment slots.
package net.minecraft.world.entity.decoration;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private final Map<EquipmentSlot, ItemStack> worn = new EnumMap<>(EquipmentSlot.class);

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return worn.getOrDefault(slot, ItemStack.EMPTY); }

    /**
     * Stores the stack as given in any slot, without the equip handling that Minecraft's own stand
     * performs.
     */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { worn.put(slot, stack); }
}
