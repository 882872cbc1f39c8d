package net.lordedex.atmos.outpost;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Records;
import net.lordedex.atmos.Hands;
import net.lordedex.atmos.record.Outposts;

/**
 * The service counter's stock. Priced slots are sold to outsiders for coin, paid to the owning party
 * (at once on witnessed ground, into the outpost's till past the wall); unpriced slots take what
 * outsiders leave. Each sale and gift is counted to the outpost whose room the counter stands in.
 */
public final class ServiceCounterBlockEntity extends StallBlockEntity {

    /** All slots, offered to every face. */
    private static final int[] EVERY_SLOT = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    public ServiceCounterBlockEntity(BlockPos pos, BlockState state) {
        super(OutpostRegistry.SERVICE_COUNTER_BE.get(), pos, state);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.polis_atmos.service_counter");
    }

    @Override
    protected AbstractContainerMenu menu(int id, Inventory inventory, Player player) {
        return StallMenu.of(id, inventory, this, player, false);
    }

    /** Sells one, or the whole slot, from a priced slot to the buyer. */
    void buy(ServerPlayer buyer, int slot, boolean all) {
        // Client calls and slot numbers outside the container are ignored.
        if (!(level instanceof ServerLevel server) || slot < 0 || slot >= getContainerSize()) return;
        ItemStack stocked = getItem(slot);
        int price = price(slot);
        // Unpriced slots are not for sale, and a counter with no party never sells.
        if (stocked.isEmpty() || price <= 0 || party() == null) return;
        int quantity = CounterRule.quantity(all, stocked.getCount(), roomFor(buyer, stocked));
        int cost = CounterRule.cost(price, quantity);
        // A zero quantity or a negative cost ends the sale before any charge is made.
        if (quantity <= 0 || cost < 0) return;
        Outposts.Place place = Outposts.get(server.getServer()).placeAt(server, worldPosition);
        // Inside an outpost room the place decides whether the ground is witnessed. Elsewhere the
        // server checks the counter's x and z.
        boolean witnessed = place != null ? place.witnessed()
                : PolisApi.server().witnessed(server.dimension().location().toString(), worldPosition.getX(), worldPosition.getZ());
        int paid = PolisApi.records().outpostCharge(buyer.getUUID(), buyer.getGameProfile().getName(), party(),
                place == null ? "" : place.name(), cost, Records.CHARGE_SALE, witnessed);
        // Goods move only on CHARGE_PAID. Running short of coin gets its own message.
        if (paid != Records.CHARGE_PAID) {
            buyer.displayClientMessage(Component.translatable(paid == Records.CHARGE_SHORT
                    ? "polis_atmos.counter.no_coin" : "polis_atmos.counter.refused")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Items are removed only after payment. Whatever Hands.give could not place is dropped at
        // the buyer, so 10 sold with 7 landed drops 3.
        ItemStack sold = removeItem(slot, quantity);
        int landed = Hands.give(buyer, sold);
        if (landed < sold.getCount()) buyer.drop(sold.copyWithCount(sold.getCount() - landed), false);
        // The sale is counted only when the counter stands in an outpost room.
        if (place != null) Outposts.get(server.getServer()).traded(place.key(), 0, quantity, 0);
        setChanged();
    }

    /** Counts what an outsider left in the unpriced slots to the outpost. */
    void donated(int given) {
        // Nothing given, or a negative count, is not recorded.
        if (given <= 0 || !(level instanceof ServerLevel server)) return;
        Outposts book = Outposts.get(server.getServer());
        Outposts.Place place = book.placeAt(server, worldPosition);
        if (place != null) book.traded(place.key(), 0, 0, given);
    }

    /** How many of the stack the player's inventory could take. */
    private static int roomFor(Player player, ItemStack stack) {
        int room = 0;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.items.size(); i++) {
            ItemStack here = inventory.items.get(i);
            if (here.isEmpty()) room += stack.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(here, stack)) room += Math.max(0, here.getMaxStackSize() - here.getCount());
        }
        return room;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Every face sees all nine slots, so the container must hold at least nine.
        return EVERY_SLOT;
    }

    /** Hoppers may stock the counter... */
    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return true;
    }

    /** ...but take nothing from it: goods leave by sale. */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }
}
