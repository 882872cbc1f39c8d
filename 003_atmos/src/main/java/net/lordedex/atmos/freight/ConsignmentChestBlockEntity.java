package net.lordedex.atmos.freight;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.api.Freight;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.Hands;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosItems;

/**
 * One consignment held for one term: which goods, how many, and who bound it.
 *
 * Serial 0 means no waybill has been issued yet. The first time the chest holds the owed count of
 * plain goods, a signed waybill is issued and waits to be handed to a viewer. From then on, goods
 * taken out, or the chest opened or broken, move the waybill's custody in the ledger.
 */
public class ConsignmentChestBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOTS = 27;

    /**
     * Twenty-seven slots match the three rows of nine that createMenu opens with
     * ChestMenu.threeRows, and getContainerSize returns the same value.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    private String termId = "";
    private String itemId = "";
    private int count;
    private UUID binder;
    /**
     * Zero means no waybill has been issued, which Consignments.serial relies on by never
     * returning zero.
     */
    private long serial;
    private ItemStack waiting = ItemStack.EMPTY;
    /**
     * Insertion order decides which viewer is offered the waiting waybill first and whose name
     * comes first in an emptied notice. This set is never saved; only startOpen fills it.
     */
    private final Set<UUID> viewers = new LinkedHashSet<>();

    public ConsignmentChestBlockEntity(BlockPos pos, BlockState state) {
        super(AtmosBlocks.CONSIGNMENT_CHEST_BE.get(), pos, state);
    }

    boolean bound() {
        return !termId.isEmpty();
    }

    String termId() {
        return termId;
    }

    void bind(Freight.Consignment consignment, UUID who) {
        termId = consignment.termId();
        itemId = consignment.itemId();
        count = consignment.count();
        binder = who;
        setChanged();
    }

    /** True for the binder, or for a player the freight API still lists as a receiver of this term. */
    boolean receiver(Player player) {
        if (player.getUUID().equals(binder)) {
            return true;
        }
        Freight.Consignment still = PolisApi.freight().consignment(termId, player.getUUID());
        return still != null && still.receiver();
    }

    /** Counts only plain stacks of the bound goods, summed across slots. */
    private int counted() {
        Item wanted = goods();
        if (wanted == null) {
            return 0;
        }
        int total = 0;
        for (ItemStack stack : items) {
            if (stack.is(wanted) && PolisApi.freight().plain(stack)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private Item goods() {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Client copies and unbound chests never touch the ledger, even though setChanged runs on
        // every slot change.
        if (!(this.level instanceof ServerLevel server) || !bound()) {
            return;
        }
        Consignments book = Consignments.get(server.getServer());
        int now = counted();
        if (serial == 0) {
            // No waybill yet: issue one once the owed count is in.
            int owed = owedNow();
            // The owed amount is read from the freight API on each change. A binder with no
            // consignment still open gives zero, so no waybill is ever issued.
            if (owed > 0 && now >= owed) {
                // Count is fixed to the owed amount at issue. If 64 are owed and 70 are held,
                // count becomes 64, so taking 6 leaves 64 and moves no custody.
                count = owed;
                issue(server, book);
            }
            return;
        }
        // After issue, only a shortfall below count moves custody; adding goods never does.
        if (now < count) {
            // Goods were taken after issue: the current viewers count as the hands that took them.
            moved(book, viewers.stream().map(server::getPlayerByUUID).filter(Objects::nonNull).toList(), false);
        }
    }

    /** Advances the waybill's custody for the given hands and reports the chest if this emptied it. */
    private void moved(Consignments book, List<? extends Player> hands, boolean receiver) {
        // A serial missing from the ledger reads UNKNOWN, which afterTaken leaves as it is, so
        // nothing is written.
        int kept = book.custodyOf(serial);
        int after = WaybillSeal.afterTaken(kept, receiver);
        // Once custody has moved, later takings map to the same state and stop here, so only the
        // first one is recorded.
        if (after == kept) {
            return;
        }
        long now = System.currentTimeMillis();
        book.keep(serial, after, now);
        if (!WaybillSeal.emptied(kept, after)) {
            return;
        }
        // With no hand to name, the emptying is reported at once; otherwise it is held for the first hand.
        if (hands.isEmpty()) {
            PolisApi.records().consignmentEmptied(termId, "", count);
            return;
        }
        String names = String.join(", ", hands.stream().map(hand -> hand.getGameProfile().getName()).toList());
        // The notice is held under the first hand's UUID and is reported when binderReturned runs
        // for that player.
        book.holdEmptied(hands.get(0).getUUID(), new Consignments.Emptied(termId, names, count));
    }

    private int owedNow() {
        // With no binder nothing is owed, so an unbound or binder-less chest never issues a
        // waybill.
        Freight.Consignment still = binder == null ? null : PolisApi.freight().consignment(termId, binder);
        return still == null ? 0 : still.count();
    }

    /** Seals a new waybill for this chest and holds it until a viewer can take it. */
    private void issue(ServerLevel server, Consignments book) {
        // The serial must be set before signing because it is part of the signed payload.
        serial = book.serial();
        String dimension = server.dimension().location().toString();
        BlockPos at = getBlockPos();
        long now = System.currentTimeMillis();
        String signature = WaybillSeal.sign(book.key(),
                WaybillSeal.payload(termId, itemId, count, dimension, at.getX(), at.getY(), at.getZ(), serial, now));
        ItemStack receipt = new ItemStack(AtmosItems.WAYBILL.get());
        receipt.set(AtmosComponents.WAYBILL.get(),
                new WaybillData(termId, itemId, count, dimension, at.getX(), at.getY(), at.getZ(), serial, now, signature, false));
        // Writing ISSUED now lets a later filing find the entry instead of UNKNOWN.
        book.keep(serial, WaybillSeal.ISSUED, now);
        // The waybill is held outside the slots and saved under "Waiting" until serverTick hands
        // it to a viewer.
        waiting = receipt;
    }

    /** A waiting waybill is offered to the viewers every tick until one of them can hold it. */
    static void serverTick(Level level, BlockPos pos, BlockState state, ConsignmentChestBlockEntity chest) {
        if (chest.waiting.isEmpty() || chest.viewers.isEmpty() || !(level instanceof ServerLevel server)) {
            return;
        }
        for (UUID id : List.copyOf(chest.viewers)) {
            if (server.getPlayerByUUID(id) instanceof ServerPlayer hand && Hands.give(hand, chest.waiting) > 0) {
                chest.waiting = ItemStack.EMPTY;
                hand.displayClientMessage(Component.translatable("polis_atmos.consignment.issued", chest.termId)
                        .withStyle(ChatFormatting.GREEN), true);
                // Marks the cleared waybill for saving and re-runs the custody check against
                // count.
                chest.setChanged();
                return;
            }
        }
    }

    @Override
    public void startOpen(Player player) {
        super.startOpen(player);
        if (!(this.level instanceof ServerLevel server) || player.isSpectator()) {
            return;
        }
        viewers.add(player.getUUID());
        // Opening by a receiver counts as taking by a receiver: ISSUED becomes RECEIVED and FILED
        // becomes SPENT. Spectators return above and are never added as viewers.
        if (serial != 0 && receiver(player)) {
            moved(Consignments.get(server.getServer()), List.of(player), true);
        }
    }

    @Override
    public void stopOpen(Player player) {
        super.stopOpen(player);
        viewers.remove(player.getUUID());
    }

    /** Called when a player breaks the chest. */
    void brokenBy(Player player) {
        if (serial == 0 || !(this.level instanceof ServerLevel server)) {
            return;
        }
        // Breaking by someone other than a receiver turns ISSUED into BROKEN and FILED into
        // EMPTIED.
        moved(Consignments.get(server.getServer()), List.of(player), receiver(player));
    }

    /** Called when the chest is lost with no player to name. */
    void lost() {
        if (serial == 0 || !(this.level instanceof ServerLevel server)) {
            return;
        }
        // With no hands the emptying, if any, is reported immediately with an empty name list.
        moved(Consignments.get(server.getServer()), List.of(), false);
    }

    ItemStack waiting() {
        return waiting;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.polis_atmos.consignment_chest");
    }

    @Override
    public Component getDisplayName() {
        if (!bound()) {
            return getDefaultName();
        }
        Item wanted = goods();
        Component name = wanted == null ? Component.literal(itemId) : wanted.getDescription();
        // The shown amount is capped at count, so 70 held of 64 owed reads 64 of 64.
        return Component.translatable("polis_atmos.consignment.title", termId, Math.min(counted(), count), count, name);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> stacks) {
        items = stacks;
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return ChestMenu.threeRows(id, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list makes slots absent from the tag load as empty instead of keeping old
        // stacks.
        items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        termId = tag.getString("Term");
        itemId = tag.getString("Goods");
        count = tag.getInt("Count");
        // A missing binder loads as null, which makes owedNow zero.
        binder = tag.hasUUID("Binder") ? tag.getUUID("Binder") : null;
        serial = tag.getLong("Serial");
        waiting = tag.contains("Waiting")
                ? ItemStack.parse(registries, tag.getCompound("Waiting")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putString("Term", termId);
        tag.putString("Goods", itemId);
        tag.putInt("Count", count);
        if (binder != null) {
            tag.putUUID("Binder", binder);
        }
        tag.putLong("Serial", serial);
        if (!waiting.isEmpty()) {
            tag.put("Waiting", waiting.save(registries));
        }
    }
}
