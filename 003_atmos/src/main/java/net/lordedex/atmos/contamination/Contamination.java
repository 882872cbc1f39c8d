package net.lordedex.atmos.contamination;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosTags;

/**
 * What has been contaminated, and what carries it on.
 *
 * <p>The contaminated state is a layer stamped on the stack; it is removed by
 * {@link #clean}.
 */
public final class Contamination {

    /** Registry id of the boss loot bag item. */
    private static final ResourceLocation LOOT_BAG = ResourceLocation.fromNamespaceAndPath("multiplayerbosses",
            "lootbag");
    /** Layer of the bag being opened now: set on use, taken when its table rolls. */
    private static final ThreadLocal<Integer> OPENING = new ThreadLocal<>();

    private Contamination() {}

    public static void register() {
        // High priority lets drops be stamped before normal-priority listeners see them.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Contamination::onDrops);
        NeoForge.EVENT_BUS.addListener(Contamination::onBagJoin);
        // Lowest priority runs this after earlier listeners have had the chance to cancel the use.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Contamination::onBagUse);
        // Clears a bag opening that rolled nothing.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> OPENING.remove());
        // The carried load is evaluated from what a player holds.
        NeoForge.EVENT_BUS.addListener(CarriedLoad::onPlayerTick);
    }

    /** The layer this stack carries, or {@link ContaminationRule#NONE} if it carries none. */
    public static int layerOf(ItemStack stack) {
        Integer layer = stack.get(AtmosComponents.CONTAMINATED.get());
        // A stored layer outside 0 to 6 reads as no layer.
        return layer == null ? ContaminationRule.NONE : ContaminationRule.valid(layer);
    }

    public static boolean contaminated(ItemStack stack) {
        return layerOf(stack) != ContaminationRule.NONE;
    }

    /** Only stacks in the contaminable tag take a layer. */
    public static boolean contaminable(ItemStack stack) {
        return !stack.isEmpty() && stack.is(AtmosTags.CONTAMINABLE);
    }

    /** Marks a stack at this layer, keeping the deepest if it was already marked. */
    public static void stamp(ItemStack stack, int layer) {
        // The result is no layer only when neither layer is valid. Stacks outside the contaminable
        // tag are never stamped.
        int stamped = ContaminationRule.deeper(layerOf(stack), layer);
        if (stamped == ContaminationRule.NONE || !contaminable(stack)) {
            return;
        }
        stack.set(AtmosComponents.CONTAMINATED.get(), stamped);
    }

    /**
     * Removes both the layer and any food taint.
     */
    public static void clean(ItemStack stack) {
        stack.remove(AtmosComponents.CONTAMINATED.get());
        stack.remove(AtmosComponents.TAINTED.get());
    }

    public static boolean dirty(ItemStack stack) {
        // The && binds first. A stack is dirty if it has a layer, or if it is food that is
        // tainted. Tainted non-food is not dirty.
        return contaminated(stack) || stack.has(AtmosComponents.TAINTED.get())
                && stack.has(DataComponents.FOOD);
    }

    /** Passes an input's layer on to a crafted result. */
    public static void carry(ItemStack input, ItemStack result) {
        // An input with no layer leaves the result's own layer unchanged.
        stamp(result, layerOf(input));
    }

    /** Stamps a boss's drops with the layer where it died. */
    static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        // Client-side deaths, players and non-boss entities are skipped.
        if (dead.level().isClientSide() || dead instanceof Player
                || !dead.getType().is(Tags.EntityTypes.BOSSES)) {
            return;
        }
        int layer = ExposureTicker.layerOf(dead);
        if (layer == ContaminationRule.NONE) {
            return;
        }
        for (ItemEntity drop : event.getDrops()) {
            stamp(drop.getItem(), layer);
        }
    }

    /** Stamps a newly spawned, unowned loot bag with the layer where it lands, unless it has one. */
    static void onBagJoin(EntityJoinLevelEvent event) {
        // Entities loaded from disk and owned items are skipped, so only fresh, unowned bags are
        // stamped.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()
                || !(event.getEntity() instanceof ItemEntity item) || item.getOwner() != null) {
            return;
        }
        ItemStack bag = item.getItem();
        if (!isBag(bag) || contaminated(bag)) {
            return;
        }
        int layer = ExposureTicker.layerOf(item);
        if (layer != ContaminationRule.NONE) {
            // This sets the layer directly rather than through stamp, so the contaminable tag is
            // not required.
            bag.set(AtmosComponents.CONTAMINATED.get(), layer);
        }
    }

    /** Remembers the layer of a loot bag being opened, for its table roll. */
    static void onBagUse(PlayerInteractEvent.RightClickItem event) {
        // A cancelled use, or one by a non-server player, records nothing.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ItemStack held = event.getItemStack();
        if (isBag(held)) {
            // A clean bag records NONE, not null. Its boss roll then stays unstamped instead of
            // falling back to the origin layer.
            OPENING.set(layerOf(held));
        }
    }

    /** Returns and clears the layer of the bag being opened. */
    static Integer takeOpening() {
        // The value is per thread, and reading it clears it, so a second take returns null.
        Integer layer = OPENING.get();
        OPENING.remove();
        return layer;
    }

    private static boolean isBag(ItemStack stack) {
        // Bags are matched by registry id, not by item class.
        return !stack.isEmpty()
                && LOOT_BAG.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
