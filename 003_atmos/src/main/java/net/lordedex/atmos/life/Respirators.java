package net.lordedex.atmos.life;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.air.Masks;
import net.lordedex.atmos.registry.AtmosAttachments;
import net.lordedex.atmos.registry.AtmosItems;

/**
 * The respirator an owner fits to an animal. A fitted respirator spares the animal the sulphur effect as
 * long as filters can be drawn from a nearby inventory.
 */
public final class Respirators {

    /**
     * A double, so the period converts to fractional seconds. For example, 30 ticks is 1.5
     * seconds, not 1.
     */
    private static final double TICKS_PER_SECOND = 20.0;

    private Respirators() {
    }

    /** Whether the animal wears a respirator; the attachment holds the seconds used on the current filter. */
    public static boolean fitted(Animal animal) {
        // The attachment's presence is what marks a respirator as fitted; its value is the seconds
        // used on the current filter.
        return animal.hasData(AtmosAttachments.BEAST_RESPIRATOR);
    }

    /**
     * Using a respirator on an animal fits it and uses up the item; shift-using shears on a fitted animal
     * takes the respirator off and drops it.
     */
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Enemies and sulphur-breathing types can never be fitted, nor have a respirator removed
        // here.
        if (!(event.getTarget() instanceof Animal animal) || !Beasts.ordinary(animal)) {
            return;
        }
        Player player = event.getEntity();
        ItemStack held = event.getItemStack();
        if (held.is(AtmosItems.BEAST_RESPIRATOR.get())) {
            // Cancelled on both sides so the vanilla interaction with the held item does not also
            // run.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            if (event.getLevel().isClientSide()) {
                return;
            }
            if (fitted(animal)) {
                player.displayClientMessage(Component.translatable("polis_atmos.respirator.already"), true);
                // The respirator is kept in hand when the animal already wears one.
                return;
            }
            // A new fitting starts its filter clock at zero seconds.
            animal.setData(AtmosAttachments.BEAST_RESPIRATOR, 0.0);
            held.consume(1, player);
            animal.level().playSound(null, animal, SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.NEUTRAL, 1.0F, 1.0F);
            player.displayClientMessage(Component.translatable("polis_atmos.respirator.fitted"), true);
        } else if (held.is(Items.SHEARS) && player.isShiftKeyDown() && fitted(animal)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            if (!event.getLevel().isClientSide()) {
                // Removing the attachment also discards the seconds used, so refitting starts from
                // zero.
                animal.removeData(AtmosAttachments.BEAST_RESPIRATOR);
                animal.spawnAtLocation(new ItemStack(AtmosItems.BEAST_RESPIRATOR.get()));
            }
        }
    }

    /** A fitted animal drops its respirator when it dies. */
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Animal animal) || animal.level().isClientSide() || !fitted(animal)) {
            return;
        }
        // The respirator drops at the animal's position along with its other drops.
        event.getDrops().add(new ItemEntity(animal.level(), animal.getX(), animal.getY(), animal.getZ(),
                new ItemStack(AtmosItems.BEAST_RESPIRATOR.get())));
    }

    /**
     * Whether a fitted respirator spares the animal this check, using up a filter when the current one
     * runs out.
     */
    static boolean spares(Animal animal, int layer, int periodTicks) {
        if (!fitted(animal)) {
            return false;
        }
        List<Container> sources = sources(animal);
        // The stack is the container's own, so shrinking it below removes the filter from that
        // inventory.
        ItemStack filter = palest(sources);
        double spent = animal.getData(AtmosAttachments.BEAST_RESPIRATOR);
        // The layer selects the filter life, and the check period is converted to seconds.
        BeastRule.Breath breath = BeastRule.breathe(spent, periodTicks / TICKS_PER_SECOND,
                AtmosConfig.filterSeconds(layer), !filter.isEmpty());
        // At most one filter is taken per check.
        if (breath.takeFilter()) {
            filter.shrink(1);
        }
        // Saved on every check; without a filter the value is unchanged.
        animal.setData(AtmosAttachments.BEAST_RESPIRATOR, breath.spent());
        return breath.spared();
    }

    /**
     * The inventories filters are drawn from: a horse's own, the controlling rider's, and the leash
     * holder's.
     */
    private static List<Container> sources(Animal animal) {
        List<Container> sources = new ArrayList<>();
        if (animal instanceof AbstractHorse horse) {
            sources.add(horse.getInventory());
        }
        // Only a player rider or leash holder counts; other riders and holders contribute nothing.
        if (animal.getControllingPassenger() instanceof ServerPlayer rider) {
            sources.add(rider.getInventory());
        }
        Entity leader = animal.getLeashHolder();
        if (leader instanceof ServerPlayer holder) {
            sources.add(holder.getInventory());
        }
        return sources;
    }

    /** The first filter found, lowest tier first, or an empty stack. */
    private static ItemStack palest(List<Container> sources) {
        // The tier loop is outermost, so a lower tier anywhere beats a higher tier in an earlier
        // source. Within one tier, the horse's inventory is searched first, then the rider's, then
        // the holder's.
        for (int tier = 0; tier < AtmosItems.FILTERS.size(); tier++) {
            for (Container source : sources) {
                for (int slot = 0; slot < source.getContainerSize(); slot++) {
                    ItemStack stack = source.getItem(slot);
                    if (Masks.tierOf(stack) == tier) {
                        return stack;
                    }
                }
            }
        }
        // An empty stack makes breathe treat the animal as having no filter.
        return ItemStack.EMPTY;
    }
}
