package net.lordedex.atmos.contamination;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.lordedex.api.Carried;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.air.ExposureData;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.air.Taint;
import net.lordedex.atmos.compat.CuriosWeight;
import net.lordedex.atmos.post.Burden;
import net.lordedex.atmos.registry.AtmosAttachments;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosTags;

/** Walks a player's carried items and converts them to the dose they add to a body. */
public final class CarriedLoad {

    private static final int TICKS_PER_SECOND = 20;
    /** Converts the per-minute dose into the per-second amount added each tick pass. */
    private static final double SECONDS_PER_MINUTE = 60;

    /** What a player's carried contamination amounts to for one evaluation. */
    public record Load(double activeRate, int pocketStacks, int stacks, boolean inUse) {}

    private CarriedLoad() {}

    /** Measures the load without spoiling anything. */
    public static Load of(Player player) {
        return walk(player, AtmosConfig.contaminationActive(), false);
    }

    /** Spoils carried food, measures the load, and folds it into the body, once a second. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on the server only, once every 20 ticks. Each pass therefore stands for one second
        // of carrying.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % TICKS_PER_SECOND != 0) {
            return;
        }
        ExposureData exposure = player.getData(AtmosAttachments.EXPOSURE);
        boolean spoil = false;
        if (ExposureTicker.exposed(player)) {
            double minutes = AtmosConfig.foodMinutes(ExposureTicker.layerOf(player));
            // Each pass adds one second to the food clock. With 5 configured minutes, each pass
            // adds 1/300, and food spoils on the 300th exposed pass.
            exposure.foodSpoil = CarryRule.spoilAfter(exposure.foodSpoil, 1, minutes);
            spoil = CarryRule.spoils(exposure.foodSpoil);
        }
        // Spoiling is decided before the walk so the same walk can mark the food it finds.
        Load load = walk(player, AtmosConfig.contaminationActive(), spoil);
        if (spoil) {
            // Reset the clock so the next spoil starts fresh.
            exposure.foodSpoil = 0;
        }
        // Worn or held stacks add their active rate. Pocket stacks add the pocket rate up to the
        // cap, and the over-cap rate beyond it.
        double perMinute = CarryRule.perMinute(load.activeRate(), load.pocketStacks(),
                AtmosConfig.contaminationPocket(), AtmosConfig.contaminationPocketCap(),
                AtmosConfig.contaminationOverCap());
        if (perMinute > 0) {
            // The rate is per minute and this runs once a second. A rate of 6 per minute adds 0.1
            // on each pass.
            ExposureTicker.addDose(player, perMinute / SECONDS_PER_MINUTE);
        }
        // The bag size counts every contaminated stack, worn and held ones as well as pocket ones.
        int bag = CarryRule.bagSize(load.stacks(), AtmosConfig.contaminationPocketCap());
        if (player.getData(AtmosAttachments.BAG) != bag) {
            // Only sync on change — this runs every second.
            player.setData(AtmosAttachments.BAG, bag);
            player.syncData(AtmosAttachments.BAG);
        }
    }

    private static Load walk(Player player, double[] activeRates, boolean spoil) {
        Tally tally = new Tally(activeRates, spoil);
        Inventory inventory = player.getInventory();
        // Index by position so changed stacks can be written back to their slot.
        int pockets = inventory.items.size();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // This copy is effectively final, so the write-back lambda can capture it.
            int at = slot;
            // The selected hotbar slot and every slot past the main list (armour and offhand)
            // count as in use.
            boolean inUse = slot == inventory.selected || slot >= pockets;
            tally.visit(inventory.getItem(slot), put -> inventory.setItem(at, put), inUse, false, 0);
        }
        // The stack on the cursor is held while the inventory is open, and must count.
        tally.visit(player.containerMenu.getCarried(), put -> player.containerMenu.setCarried(put), false, false, 0);
        // Worn curios count as in use.
        CuriosWeight.worn(player, (Carried.Visit) (stack, putBack) -> tally.visit(stack, putBack, true, false, 0));
        return new Load(tally.activeRate, tally.pocketStacks, tally.stacks, tally.inUse);
    }

    /**
     * Holds the running totals for one walk. A new one is built on every walk.
     */
    private static final class Tally {
        private final double[] activeRates;
        private final boolean spoil;
        private double activeRate;
        private int pocketStacks;
        private int stacks;
        private boolean inUse;

        Tally(double[] activeRates, boolean spoil) {
            this.activeRates = activeRates;
            this.spoil = spoil;
        }

        /**
         * Recurses into container contents. Nested stacks never count as in use, and once a level
         * is sealed, every deeper level stays sealed.
         */
        void visit(ItemStack stack, Consumer<ItemStack> putBack, boolean used, boolean sealed, int depth) {
            if (stack.isEmpty()) {
                return;
            }
            int layer = Contamination.layerOf(stack);
            if (layer != ContaminationRule.NONE) {
                stacks++;
                if (used) {
                    activeRate += CarryRule.activeRate(layer, activeRates);
                    inUse = true;
                } else {
                    pocketStacks++;
                }
            }
            // Food inside a sealing container is never marked.
            if (spoil && !sealed && spoils(stack)) {
                // Write the marked stack back to where it came from.
                Taint.mark(stack);
                // With no write-back route, the marked stack is not written back to any slot.
                if (putBack != null) {
                    putBack.accept(stack);
                }
            }
            // Either an outer seal or this stack's own tag seals everything inside it.
            boolean keeps = sealed || stack.is(AtmosTags.SEALS_FOOD);
            // A changed child is written into its container, and then the container is written
            // back through its own route. A change therefore reaches the slot at every depth. If
            // either link is missing, the child has no route.
            Burden.slots(stack, depth, (held, back) -> visit(held, back == null || putBack == null ? null
                    : put -> {
                        back.accept(put);
                        putBack.accept(stack);
                    }, false, keeps, depth + 1));
        }

        /**
         * Only food that is not already tainted and not tagged as sealed can spoil.
         */
        private static boolean spoils(ItemStack stack) {
            return stack.has(DataComponents.FOOD)
                    && !stack.has(AtmosComponents.TAINTED.get())
                    && !stack.is(AtmosTags.SEALED_FOOD);
        }
    }
}
