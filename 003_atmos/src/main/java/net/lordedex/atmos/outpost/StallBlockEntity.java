/*
 * Holds a stall's nine stock slots, one price per slot, the claiming keeper and the owning party,
 * and stores all of them in the block's NBT. The ownership checks ask PolisApi's party service
 * about the stored party, and an unclaimed stall, whose party is null, fails both of them. Prices
 * are written only through setPrice or on load, and both paths pass through CounterRule.clamp.
 * They are read through price or through the per-viewer ContainerData that the menu syncs, and
 * subclasses supply the concrete menu through menu.
 */
package net.lordedex.atmos.outpost;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.api.PolisApi;

/**
 * The stock, prices and owners shared by the counter and the cot. Owners are
 * kept by UUID, not name.
 */
public abstract class StallBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    /**
     * Nine prices at two entries each fill indices 0 to 17, and index 18 holds the manages flag,
     * which makes 19 entries in all.
     */
    public static final int DATA = 19;
    public static final int MANAGES = 18;
    private static final String KEEPER = "keeper";
    private static final String PARTY = "party";
    private static final String PRICES = "prices";
    private NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
    /** The price of each stock slot, by index. */
    private final int[] prices = new int[9];
    private UUID keeper;
    private UUID party;

    protected StallBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Makes the player the keeper, and their party (or themselves, without
        one) the owning party. */
    void claim(ServerPlayer player) {
        // Claiming again replaces both the keeper and the party, with no check on who held them
        // before.
        keeper = player.getUUID();
        var acting = PolisApi.parties().partyOf(player.getUUID());
        party = acting == null ? player.getUUID() : acting;
        setChanged();
    }

    boolean claimed() {
        return party != null;
    }

    public UUID party() {
        return party;
    }

    /** The keeper, or anyone the owning party allows to bind for it. */
    public boolean manages(Player player) {
        // A null party means the stall is unclaimed, and then no one manages it.
        return party != null
                && (player.getUUID().equals(keeper) || PolisApi.parties().mayBind(player.getUUID(), party));
    }

    public boolean ofParty(Player player) {
        return party != null && PolisApi.parties().sameSide(player.getUUID(), party);
    }

    public int price(int slot) {
        // Any slot outside 0 to 8 reads as price 0, the same as an unpriced slot.
        return slot >= 0 && slot < prices.length ? prices[slot] : 0;
    }

    /** Sets a slot's price, clamped by {@link CounterRule}; out-of-range slots
        are ignored. */
    void setPrice(int slot, int price) {
        if (slot >= 0 && slot < prices.length) {
            prices[slot] = CounterRule.clamp(price);
            setChanged();
        }
    }

    /** Each price is split over two entries, low then high; entry
        {@link #MANAGES} carries whether the viewer manages this stall. */
    ContainerData dataFor(Player viewer) {
        // The flag is computed once, here, so an open menu keeps the viewer's manager status from
        // when it was opened, even if party rules change later.
        boolean manages = manages(viewer);
        return new ContainerData() {
            @Override
            public int get(int index) {
                if (index == StallBlockEntity.MANAGES) return manages ? 1 : 0;
                // Index 18 is handled above, so the slot here runs from 0 to 8; for example, index
                // 7 is slot 3's high half and index 6 is its low half.
                int p = price(index / 2);
                return index % 2 == 0 ? CounterRule.low(p) : CounterRule.high(p);
            }

            @Override
            public void set(int index, int value) {}

            @Override
            public int getCount() {
                return DATA;
            }
        };
    }

    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    protected void setItems(NonNullList<ItemStack> stock) {
        items = stock;
    }

    @Override
    public int getContainerSize() {
        return 9;
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // canOpen comes from the base container class; when it refuses, null is returned and no
        // menu opens.
        return canOpen(player) ? menu(id, inventory, player) : null;
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // This path skips the canOpen check and uses the inventory's own player as the viewer.
        return menu(id, inventory, inventory.player);
    }

    protected abstract AbstractContainerMenu menu(int id, Inventory inventory, Player player);

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putIntArray(PRICES, prices);
        if (keeper != null) tag.putUUID(KEEPER, keeper);
        if (party != null) tag.putUUID(PARTY, party);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Starts from a fresh empty list, so slots absent from the tag load empty instead of
        // keeping earlier stock.
        items = NonNullList.withSize(9, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        // Prices missing from the saved array stay 0: a saved array of five entries sets slots 0
        // to 4 and leaves slots 5 to 8 unpriced, and entries past the ninth are dropped. Each
        // loaded price is clamped again, as setPrice would do.
        Arrays.fill(prices, 0);
        int[] saved = tag.getIntArray(PRICES);
        for (int slot = 0; slot < Math.min(saved.length, prices.length); slot++) {
            prices[slot] = CounterRule.clamp(saved[slot]);
        }
        // A missing tag loads as null, so a stall saved unclaimed stays unclaimed.
        keeper = tag.hasUUID(KEEPER) ? tag.getUUID(KEEPER) : null;
        party = tag.hasUUID(PARTY) ? tag.getUUID(PARTY) : null;
    }
}
