/*
 * When a server player dies at a layer other than -1, adds a field journal to the drops. The
 * journal records the name, layer, depth in hundreds of blocks, a cause key and the death time.
 * fileCarried later reports each carried journal to the records service and removes it from the
 * inventory.
 */
package net.lordedex.atmos.record;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosItems;

public final class Journals {

    private static final double DROP_HEIGHT = 0.5;

    private Journals() { }

    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer dead)) {
            return;
        }
        int layer = ExposureTicker.layerOf(dead);
        // No journal is dropped for deaths at layer -1.
        if (layer == -1) {
            return;
        }
        ServerLevel level = dead.serverLevel();
        // Depth comes from the server API at the player's block x and z in this dimension.
        int depth = PolisApi.server()
                .depthAt(level.dimension().location().toString(), dead.getBlockX(), dead.getBlockZ());
        ItemStack journal = new ItemStack(AtmosItems.FIELD_JOURNAL.get());
        journal.set(AtmosComponents.JOURNAL.get(), new JournalData(
                dead.getGameProfile().getName(), layer, JournalData.hundreds(depth),
                causeOf(event.getSource()), System.currentTimeMillis()));
        ItemEntity drop = new ItemEntity(level, dead.getX(), dead.getY() + DROP_HEIGHT, dead.getZ(), journal);
        // Unlimited lifetime keeps the dropped journal from despawning while it lies on the
        // ground.
        drop.setUnlimitedLifetime();
        // Added to the event's drop list so it leaves with the player's other drops.
        event.getDrops().add(drop);
    }

    static String causeOf(DamageSource source) {
        Entity by = source.getEntity();
        // Any player killer maps to one generic key. Another entity gives its type's description
        // id, and no entity at all gives the zone key.
        if (by instanceof Player) {
            return "polis.cause.person";
        }
        if (by != null) {
            return by.getType().getDescriptionId();
        }
        return "polis.cause.the_zone";
    }

    public static void fileCarried(ServerPlayer bearer) {
        Inventory inventory = bearer.getInventory();
        // Every slot index the inventory reports is scanned, not just the hotbar.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            JournalData data = inventory.getItem(slot).get(AtmosComponents.JOURNAL.get());
            if (data == null) {
                continue;
            }
            PolisApi.records().journalFiled(bearer.getUUID(), bearer.getGameProfile().getName(),
                    data.dead(), data.layer(), data.depthHundreds(), data.cause(), data.diedAt());
            // The slot is cleared after filing, so the same journal is not filed again on a later
            // call.
            inventory.setItem(slot, ItemStack.EMPTY);
        }
    }
}
