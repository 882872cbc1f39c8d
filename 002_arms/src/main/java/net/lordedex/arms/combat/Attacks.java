package net.lordedex.arms.combat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.arms.make.Gear;
import net.lordedex.arms.rule.DamageRule;
import net.lordedex.arms.rule.Tuning;

/** What a held item is as a weapon: its arm by the arms' item tags, or a gun by {@link Gear}. */
public final class Attacks {

    /** Short blades. */
    public static final TagKey<Item> DAGGERS = tag("daggers");
    /** Swords. */
    public static final TagKey<Item> SWORDS = tag("swords");
    /** Axes, maces, tridents and the other heavy arms. */
    public static final TagKey<Item> HEAVY = tag("heavy");

    /** A held weapon: its arm, its penetration and the spread of its damage roll in percent. */
    public record Weapon(DamageRule.Arm kind, int pen, int spread) {
    }

    /** The weapon the stack is, with the tuning's numbers for its arm; null when it is no weapon. */
    public static Weapon weaponOf(ItemStack stack, Tuning tuning) {
        DamageRule.Arm arm = armOf(stack);
        // Tuning is asked only for a real arm; no arm gives no weapon.
        return arm == null ? null : new Weapon(arm, tuning.penOf(arm), tuning.rollOf(arm));
    }

    private static DamageRule.Arm armOf(ItemStack stack) {
        // An empty hand is no weapon.
        if (stack.isEmpty()) {
            return null;
        }
        // The order settles items in several tags: dagger wins over sword, and sword wins over
        // heavy.
        if (stack.is(DAGGERS)) {
            return DamageRule.Arm.DAGGER;
        }
        if (stack.is(SWORDS)) {
            return DamageRule.Arm.SWORD;
        }
        if (stack.is(HEAVY)) {
            return DamageRule.Arm.HEAVY;
        }
        // Only an untagged item falls through to Gear, and only a gun there counts as an arm.
        return Gear.of(stack) == Gear.Kind.GUN ? DamageRule.Arm.GUN : null;
    }

    private static TagKey<Item> tag(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("polis_arms", name));
    }

    private Attacks() {
    }
}
