// Stand-in for Minecraft's Attributes: the vanilla attributes the mods read and scale, with a player's base values.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    private Attributes() {}

    public static final Holder<Attribute> ARMOR = attribute("armor", 0.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = attribute("armor_toughness", 0.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = attribute("attack_damage", 1.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = attribute("movement_speed", 0.1);

    private static Holder<Attribute> attribute(String name, double base) {
        return Holder.direct(new Attribute("attribute.name.generic." + name, base));
    }
}
