// Stand-in for Create's DivingHelmetItem: the helmet that breathes from a backtank.
package com.simibubi.create.content.equipment.armor;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class DivingHelmetItem extends Item {
    public DivingHelmetItem(Properties properties) {
        super(properties);
    }

    public static ItemStack getWornItem(LivingEntity entity) {
        ItemStack head = entity.getItemBySlot(EquipmentSlot.HEAD);
        return head.getItem() instanceof DivingHelmetItem ? head : ItemStack.EMPTY;
    }

    public static boolean isWornBy(LivingEntity entity) { return !getWornItem(entity).isEmpty(); }
}
