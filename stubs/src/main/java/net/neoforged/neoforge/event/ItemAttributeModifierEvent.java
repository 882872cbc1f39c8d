// Stand-in for NeoForge's ItemAttributeModifierEvent: an item's attribute modifiers are being worked out; listeners may replace them.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final List<ItemAttributeModifiers.Entry> modifiers;

    public ItemAttributeModifierEvent(ItemStack stack, ItemAttributeModifiers defaults) {
        this.stack = stack;
        this.modifiers = new ArrayList<>(defaults.modifiers());
    }

    public ItemStack getItemStack() { return stack; }

    /** The modifiers as they stand now. */
    public List<ItemAttributeModifiers.Entry> getModifiers() { return List.copyOf(modifiers); }

    /** Adds the modifier, in place of one of the same attribute with the same id. */
    public boolean replaceModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        var entry = new ItemAttributeModifiers.Entry(attribute, modifier, slot);
        for (int i = 0; i < modifiers.size(); i++) {
            var old = modifiers.get(i);
            if (old.attribute().equals(attribute) && old.modifier().id().equals(modifier.id())) {
                modifiers.set(i, entry);
                return true;
            }
        }
        modifiers.add(entry);
        return false;
    }

    /** The modifiers the item ends with. */
    public ItemAttributeModifiers build() { return new ItemAttributeModifiers(List.copyOf(modifiers)); }
}
