package net.lordedex.atmos.heart;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.compat.CreatePackage;
import net.lordedex.atmos.compat.CuriosWeight;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosItems;

/**
 * Ages the heart charges a player carries: in the inventory, on the cursor, in Curios slots,
 * and nested inside container items.
 */
public final class HeartCharges {
    /** Maximum container nesting depth searched for charges. */
    public static final int DEPTH = 4;

    private HeartCharges() {}

    /** Ages every charge the player carries, by whole seconds. */
    public static void breathe(ServerPlayer player, double exposureSeconds) {
        // Rounded to whole seconds per call, so an interval under half a second ages nothing and
        // the fraction is lost.
        int delta = (int) Math.round(exposureSeconds);
        Inventory inv = player.getInventory();
        // Main inventory, offhand and armour are each walked, so a charge worn or held in either
        // hand still ages.
        for (List<ItemStack> slots : List.of(inv.items, inv.offhand, inv.armor)) {
            for (ItemStack stack : slots) age(stack, delta);
        }
        // Also the stack held on the cursor and anything worn in Curios slots.
        age(player.containerMenu.getCarried(), delta);
        CuriosWeight.worn(player, worn -> age(worn, delta));
    }

    /**
     * Ages one stack by the given seconds, including charges nested in container items.
     * Returns whether anything changed.
     */
    public static boolean age(ItemStack stack, int seconds) {
        return age(stack, seconds, 0);
    }

    private static boolean age(ItemStack stack, int seconds, int depth) {
        // Zero or negative seconds never touch a stack or its contents.
        if (stack.isEmpty() || seconds <= 0) return false;
        // A charge is aged before the depth check, so charges sitting four containers deep still
        // age even though containers at that depth are not opened.
        if (stack.is(AtmosItems.HEART_CHARGE.get())) {
            int was = HeartChargeItem.exposure(stack);
            int now = ChargeLife.aged(was, seconds, AtmosConfig.heartChargeSeconds());
            // An unchanged value is not written back, so capped charges stop altering their stack.
            if (now == was) return false;
            stack.set(AtmosComponents.CHARGE_EXPOSURE.get(), now);
            return true;
        }
        // Vanilla container contents first, then Create's package contents.
        DataComponentType<ItemContainerContents> component =
                DataComponents.CONTAINER;
        ItemContainerContents contents = stack.get(component);
        // Vanilla container contents take precedence. Create's package contents are read only when
        // the stack has none.
        if (contents == null) {
            contents = CreatePackage.held(stack);
            component = CreatePackage.component();
        }
        // Depth counts from 0 at the carried stack, so containers at depths 0 to 3 are opened and
        // deeper ones are left alone.
        if (contents == null || depth >= DEPTH) return false;
        NonNullList<ItemStack> held = NonNullList.withSize(contents.getSlots(), ItemStack.EMPTY);
        // Contents are copied out and written back as a new component, not mutated in place.
        contents.copyInto(held);
        boolean touched = false;
        for (ItemStack inside : held) touched |= age(inside, seconds, depth + 1);
        // The contents are written back to whichever component they were read from, and only when
        // a charge inside actually changed.
        if (touched) stack.set(component, ItemContainerContents.fromItems(held));
        return touched;
    }
}
