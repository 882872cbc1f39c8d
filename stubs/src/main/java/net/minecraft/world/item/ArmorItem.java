// Stand-in for Minecraft's ArmorItem: an item worn as armour, giving armour and toughness where it is worn.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class ArmorItem extends Item {
    public ArmorItem(Properties properties) {
        super(properties);
    }

    /** A piece's modifiers, as the game names them (`armor.chestplate`...): its armour and toughness in its slot. */
    public static ItemAttributeModifiers createAttributes(String piece, EquipmentSlotGroup slot, double armor, double toughness) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + piece);
        return new ItemAttributeModifiers(List.of(
                new ItemAttributeModifiers.Entry(Attributes.ARMOR, new AttributeModifier(id, armor, AttributeModifier.Operation.ADD_VALUE), slot),
                new ItemAttributeModifiers.Entry(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, toughness, AttributeModifier.Operation.ADD_VALUE), slot)));
    }
}
