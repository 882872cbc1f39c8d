package net.lordedex.api;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * What a freight host answers: which consignment a reference names, and
 * whether a stack counts as a plain item.
 */
public interface Freight {
    /** The consignment a reference names for the asker, or null. */
    Consignment consignment(String reference, UUID asker);

    /** Whether a stack counts as a plain item. */
    boolean plain(ItemStack stack);

    /** @param termId the consignment's id @param itemId the payload item's id @param count the payload count @param receiver whether the asker is the receiver */
    record Consignment(String termId, String itemId, int count, boolean receiver) {}
}
