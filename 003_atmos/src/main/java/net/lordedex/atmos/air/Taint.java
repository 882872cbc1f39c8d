package net.lordedex.atmos.air;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.life.Growth;
import net.lordedex.atmos.registry.AtmosComponents;

/**
 * Marks food gathered where the air is not clean, and doses whoever eats it.
 */
public final class Taint {

    private Taint() {
    }

    /** Every fished drop is marked when the hook is not in clean air. */
    public static void onFished(ItemFishedEvent event) {
        // Only server players count, and the hook's position decides, not the player's.
        if (!(event.getEntity() instanceof ServerPlayer)
                || Growth.cleanAir(event.getHookEntity().level(), event.getHookEntity().blockPosition())) {
            return;
        }
        for (ItemStack stack : event.getDrops()) {
            mark(stack);
        }
    }

    /** Drops of non-player mobs dying in a layer without clean air are marked. */
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        // Client-side deaths and player deaths are skipped. Outside a layer nothing is marked.
        if (dead.level().isClientSide() || dead instanceof Player
                || ExposureTicker.layerOf(dead) == -1
                || Growth.cleanAir(dead.level(), dead.blockPosition())) {
            return;
        }
        for (ItemEntity drop : event.getDrops()) {
            mark(drop.getItem());
        }
    }

    /** Eating tainted food adds the configured dose. */
    public static void onFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack eaten = event.getItem();
        if (eaten.has(AtmosComponents.TAINTED.get()) && eaten.has(DataComponents.FOOD)) {
            // Outside a layer, layer 0's taint is used. The dose goes through addDose, which
            // passes on the exemption.
            ExposureTicker.addDose(player, AtmosConfig.taint(Math.max(0, ExposureTicker.layerOf(player))));
        }
    }

    /** Carries the taint from an input to its result. */
    public static void carry(ItemStack input, ItemStack result) {
        // The result is marked only if it is food.
        if (input.has(AtmosComponents.TAINTED.get())) {
            mark(result);
        }
    }

    /** Only food is marked. */
    public static void mark(ItemStack stack) {
        // Non-food stacks are left as they are, so eating checks both marks.
        if (stack.has(DataComponents.FOOD)) {
            stack.set(AtmosComponents.TAINTED.get(), net.minecraft.util.Unit.INSTANCE);
        }
    }
}
