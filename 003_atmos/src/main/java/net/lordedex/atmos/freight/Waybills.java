package net.lordedex.atmos.freight;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.registry.AtmosComponents;

/**
 * Files carried waybills, and reports what was held for a player when they return.
 */
public final class Waybills {
    private Waybills() {
    }

    /**
     * Files every waybill in the bearer's inventory that has not been refused, signed or not.
     * A settled waybill is used up; any other answer marks it refused and tells the bearer.
     */
    public static void fileCarried(ServerPlayer bearer) {
        Consignments book = Consignments.get(bearer.server);
        Inventory inventory = bearer.getInventory();
        // Covers every inventory slot, not only the hotbar.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            WaybillData data = stack.get(AtmosComponents.WAYBILL.get());
            if (data == null || data.refused()) {
                continue;
            }
            // Unsigned waybills are still reported, with BROKEN custody.
            boolean sealed = WaybillSeal.sealed(book.key(), data.payload(), data.signature());
            int custody = WaybillSeal.custody(sealed, book.custodyOf(data.serial()));
            int answer = PolisApi.records().waybillFiled(bearer.getUUID(), bearer.getGameProfile().getName(), data.bill(custody));
            long now = System.currentTimeMillis();
            if (sealed) {
                // Custody is read again after waybillFiled returns. Only sealed waybills update
                // the ledger, so an unsigned one never changes an entry.
                book.keep(data.serial(), WaybillSeal.afterFiling(book.custodyOf(data.serial()), answer == 0), now);
            }
            // An answer of zero means settled. Only one item of the stack is used per call.
            if (answer == 0) {
                stack.shrink(1);
                inventory.setChanged();
            } else {
                // Replacing the component marks the whole stack refused.
                stack.set(AtmosComponents.WAYBILL.get(), data.refuse());
                inventory.setChanged();
                bearer.displayClientMessage(Component.translatable("polis_atmos.waybill.refused")
                        .withStyle(ChatFormatting.RED), false);
            }
        }
    }

    /** Reports the placements and emptied notices held for this player. */
    public static void binderReturned(ServerPlayer binder) {
        Consignments book = Consignments.get(binder.server);
        // Notices are removed from the ledger before they are reported, so each is reported once.
        for (Consignments.Placement placement : book.takeWaiting(binder.getUUID())) {
            PolisApi.records().consignmentPlaced(binder.getUUID(), placement.termId(), placement.dimension(),
                    placement.pos().getX(), placement.pos().getY(), placement.pos().getZ(), placement.shown());
        }
        for (Consignments.Emptied what : book.takeEmptied(binder.getUUID())) {
            PolisApi.records().consignmentEmptied(what.termId(), what.hands(), what.count());
        }
    }
}
