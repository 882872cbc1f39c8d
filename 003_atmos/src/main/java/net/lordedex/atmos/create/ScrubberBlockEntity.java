package net.lordedex.atmos.create;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.Hands;
import net.lordedex.atmos.air.FilterRule;
import net.lordedex.atmos.air.Masks;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.registry.AtmosTags;
import net.lordedex.atmos.seal.Rooms;
import net.lordedex.atmos.seal.ScrubberHandle;
import net.lordedex.atmos.seal.SealSettings;
import net.lordedex.atmos.seal.Volumes;

/**
 * The scrubber's block entity: the seal's anchor. While it stands in a server level it is attached
 * to {@link Volumes} as its room's scrubber, and the room it seals burns its filters (and, deep
 * enough, its fuel). Its shaft speed sets how many cells it can hold; filters of the tier its layer
 * needs keep it running; burned filters come out spent, though now and then one regenerates.
 * It drips condensate water into a second tank a pipe may draw off.
 */
public class ScrubberBlockEntity extends KineticBlockEntity implements ScrubberHandle {
    public static final int FILTER_SLOTS = 4;
    public static final int CONDENSATE_TANK = 1_000;

    private static final int TICKS_PER_SECOND = 20;
    private static final int MINUTES_PER_HOUR = 60;
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int STACK = 64;

    private final ItemStackHandler filters = new ItemStackHandler(FILTER_SLOTS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return Masks.tierOf(stack) >= 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /** Spent filters, one slot per tier. */
    private final ItemStackHandler spent = new ItemStackHandler(AtmosItems.SPENT_FILTERS.size()) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private final FluidTank fuel = new FluidTank(AtmosConfig.fuelTank(), stack -> stack.is(AtmosTags.SCRUBBER_FUEL)) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    private final FluidTank condensate = new FluidTank(CONDENSATE_TANK, stack -> stack.is(Fluids.WATER)) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    private final IFluidHandler fuelInlet = new FillOnly(fuel);
    private final IFluidHandler outlets = new Outlets();
    private final IItemHandler automation = new Automation();

    /** Filter units paid for and not yet spent. */
    private double credit;
    /** Fuel owed for filter units burned, not yet drained. */
    private double fuelOwed;
    /** Condensate carried between seconds. */
    private double dripCarried;
    private UUID keeper;
    private String havenName = "";

    private boolean attached;
    private int lastSignal = -1;
    /** The room's runway in whole minutes, as the server last reckoned it: the client's goggles read it. */
    private int runwayMinutes;

    public ScrubberBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---------- what the block reaches ----------

    public void setKeeper(UUID keeper) {
        this.keeper = keeper;
        setChanged();
    }

    public void setHavenName(String name) {
        this.havenName = name == null ? "" : name;
        setChanged();
    }

    public String havenName() {
        return havenName;
    }

    public IItemHandler filters() {
        return filters;
    }

    /** The fuel tank as a bucket or pipe sees it: it only fills. */
    public IFluidHandler fuelInlet() {
        return fuelInlet;
    }

    /** Hoppers and belts: filters in, spent filters out. */
    public IItemHandler automation() {
        return automation;
    }

    /** Pipes: fuel in (where fuel burns), condensate water out. */
    public IFluidHandler outlets() {
        return outlets;
    }

    public boolean burnsFuel() {
        return ScrubberRule.burnsFuel(layer(), AtmosConfig.fuelFromLayer());
    }

    public int fuelLeft() {
        return fuel.getFluidAmount();
    }

    /** The filter tier this scrubber's layer asks for. */
    public int needTier() {
        return FilterRule.requiredTier(layer(), AtmosConfig.filterTiers());
    }

    public int spentCount() {
        int count = 0;
        for (int slot = 0; slot < spent.getSlots(); slot++) count += spent.getStackInSlot(slot).getCount();
        return count;
    }

    /** Hands the player every filter too weak for this scrubber's layer; answers how many landed. */
    public int returnUnusable(Player player) {
        int given = 0;
        for (int slot = 0; slot < filters.getSlots(); slot++) {
            ItemStack held = filters.getStackInSlot(slot);
            if (!held.isEmpty() && FilterRule.unusableInScrubber(Masks.tierOf(held), needTier())) {
                given += hand(player, filters, slot);
            }
        }
        return given;
    }

    /** Hands the player the spent filters; answers how many landed. */
    public int returnSpent(Player player) {
        int given = 0;
        for (int slot = 0; slot < spent.getSlots(); slot++) given += hand(player, spent, slot);
        return given;
    }

    private static int hand(Player player, ItemStackHandler from, int slot) {
        ItemStack held = from.getStackInSlot(slot);
        int landed = Hands.give(player, held);
        from.setStackInSlot(slot, landed >= held.getCount() ? ItemStack.EMPTY : held.copyWithCount(held.getCount() - landed));
        return landed;
    }

    /** Spills the filters and spent filters, when the block is broken. */
    public void dropFilters() {
        if (level == null || level.isClientSide) return;
        for (ItemStackHandler held : List.of(filters, spent)) {
            for (int slot = 0; slot < held.getSlots(); slot++) {
                ItemStack stack = held.getStackInSlot(slot);
                if (!stack.isEmpty()) {
                    Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack.copy());
                    held.setStackInSlot(slot, ItemStack.EMPTY);
                }
            }
        }
    }

    /** The comparator reading: whole hours of runway, up to fifteen. */
    public int runwaySignal() {
        if (!(level instanceof ServerLevel server)) return 0;
        return ScrubberRule.runwaySignal(runwayOf(Volumes.rooms(server), worldPosition.asLong()));
    }

    /** Seconds of clean air the room anchored at {@code room} has left: stock, burn rate and reserve. */
    public static double runwayOf(Rooms rooms, long room) {
        Rooms.Supply supply = rooms.supplyOf(room);
        return ScrubberRule.runwaySeconds(supply.stock(), supply.perSecond(), supply.reserve(), supply.steady());
    }

    /** "Air for ..." over a runway in minutes. */
    public static Component runwayLine(int minutes) {
        return Component.translatable("polis_atmos.goggles.scrubber.runway", runwayWords(minutes));
    }

    /** A runway in minutes as words: minutes under the hour, else hours and minutes. */
    public static Component runwayWords(int minutes) {
        int whole = Math.max(0, minutes);
        if (whole < MINUTES_PER_HOUR) {
            return Component.translatable("polis_atmos.goggles.scrubber.minutes", whole);
        }
        return Component.translatable("polis_atmos.goggles.scrubber.hours", whole / MINUTES_PER_HOUR, whole % MINUTES_PER_HOUR);
    }

    // ---------- the seal's handle ----------

    @Override
    public int capacity() {
        return ScrubberRule.capacity(SealSettings.loaded().blocksPerRpm(), getSpeed(), isOverStressed(),
                frozen(), AtmosConfig.frostShare());
    }

    @Override
    public boolean running() {
        return ScrubberRule.running(capacity(), credit, goodFilterSlot() >= 0, fuelled());
    }

    private boolean fuelled() {
        return ScrubberRule.fuelled(burnsFuel(), fuel.getFluidAmount(), fuelOwed);
    }

    /** Spends filter units: credit first, then whole filters from the lowest fitting tier, and their fuel. */
    @Override
    public void burn(double units) {
        if (units <= 0) return;
        ScrubberRule.Burn paid = ScrubberRule.burn(credit, units, usableFilters());
        for (int i = 0; i < paid.whole(); i++) spendOne();
        credit = paid.credit();
        if (burnsFuel()) {
            ScrubberRule.FuelBurn drained = ScrubberRule.fuelBurn(fuelOwed, units, AtmosConfig.fuelPerFilter(),
                    fuel.getFluidAmount());
            if (drained.drain() > 0) fuel.drain(drained.drain(), IFluidHandler.FluidAction.EXECUTE);
            fuelOwed = drained.owed();
        }
        setChanged();
    }

    /** Takes one filter from the best slot: it comes out spent, unless it regenerates. */
    private void spendOne() {
        int slot = goodFilterSlot();
        if (slot < 0) return;
        int tier = Masks.tierOf(filters.getStackInSlot(slot));
        if (level != null && level.random.nextDouble() < ScrubberRule.REGENERATE_CHANCE) return;
        filters.extractItem(slot, 1, false);
        int spentTier = Math.max(0, Math.min(AtmosItems.SPENT_FILTERS.size() - 1, tier));
        spent.insertItem(spentTier, new ItemStack(AtmosItems.SPENT_FILTERS.get(spentTier).get()), false);
    }

    /** The filters in stock, as far as the fuel covers them, plus the credit left. */
    @Override
    public double stock() {
        double filtersHeld = credit + usableFilters();
        double covered = ScrubberRule.fuelFilters(fuel.getFluidAmount() - fuelOwed, AtmosConfig.fuelPerFilter(), burnsFuel());
        return Math.min(filtersHeld, covered);
    }

    @Override
    public int layer() {
        if (level == null) return -1;
        return PolisApi.server().layerAt(level.dimension().location().toString(),
                worldPosition.getX(), worldPosition.getZ());
    }

    @Override
    public boolean frozen() {
        return ScrubberRule.frozen(layer(), AtmosConfig.frostFromLayer(), heated());
    }

    @Override
    public UUID keeper() {
        return keeper;
    }

    /** A neighbour tagged as scrubber heat, or a blaze burner at least kindled. */
    private boolean heated() {
        if (level == null) return false;
        for (Direction side : Direction.values()) {
            BlockState beside = level.getBlockState(worldPosition.relative(side));
            if (beside.is(AtmosTags.Blocks.SCRUBBER_HEAT)) return true;
            for (Property<?> property : beside.getProperties()) {
                if (property.getName().equals("blaze") && ScrubberRule.blazeWarms(valueName(beside, property))) return true;
            }
        }
        return false;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** Whole filters of a fitting tier in stock. */
    private int usableFilters() {
        int count = 0;
        for (int slot = 0; slot < filters.getSlots(); slot++) {
            ItemStack held = filters.getStackInSlot(slot);
            if (FilterRule.fitsScrubber(Masks.tierOf(held), needTier())) count += held.getCount();
        }
        return count;
    }

    private int goodFilterSlot() {
        int[] tiers = new int[filters.getSlots()];
        for (int slot = 0; slot < tiers.length; slot++) {
            ItemStack held = filters.getStackInSlot(slot);
            tiers[slot] = held.isEmpty() ? -1 : Masks.tierOf(held);
        }
        return ScrubberRule.filterSlot(tiers, needTier());
    }

    // ---------- life in the level ----------

    @Override
    public void tick() {
        super.tick();
        if (!(level instanceof ServerLevel server) || isVirtual() || server.getBlockEntity(worldPosition) != this) return;
        if (!attached) {
            Volumes.attach(server, worldPosition, this);
            attached = true;
        }
        if (server.getGameTime() % TICKS_PER_SECOND != 0) return;
        ScrubberRule.Drip drip = ScrubberRule.drip(dripCarried, AtmosConfig.condensateMbPerHour(), condensate.getSpace(), running());
        if (drip.fill() > 0) condensate.fill(new FluidStack(Fluids.WATER, drip.fill()), IFluidHandler.FluidAction.EXECUTE);
        dripCarried = drip.carried();
        double runway = runwayOf(Volumes.rooms(server), worldPosition.asLong());
        int signal = ScrubberRule.runwaySignal(runway);
        if (signal != lastSignal) {
            lastSignal = signal;
            server.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
        int minutes = (int) (runway / SECONDS_PER_MINUTE);
        if (minutes != runwayMinutes) {
            runwayMinutes = minutes;
            sendData();
        }
    }

    @Override
    public void invalidate() {
        if (attached && level instanceof ServerLevel server) {
            Volumes.detach(server, worldPosition);
        }
        attached = false;
        super.invalidate();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        GoggleLines.add(tooltip, runwayLine(runwayMinutes), running() ? ChatFormatting.GREEN : ChatFormatting.RED);
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Filters", filters.serializeNBT(registries));
        tag.put("Spent", spent.serializeNBT(registries));
        tag.put("Fuel", fuel.writeToNBT(registries, new CompoundTag()));
        tag.put("Condensate", condensate.writeToNBT(registries, new CompoundTag()));
        tag.putDouble("Credit", credit);
        tag.putDouble("FuelOwed", fuelOwed);
        tag.putDouble("Drip", dripCarried);
        if (keeper != null) tag.putUUID("Keeper", keeper);
        if (!havenName.isEmpty()) tag.putString("Haven", havenName);
        if (clientPacket) tag.putInt("Runway", runwayMinutes);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("Filters")) filters.deserializeNBT(registries, tag.getCompound("Filters"));
        if (tag.contains("Spent")) spent.deserializeNBT(registries, tag.getCompound("Spent"));
        fuel.setFluid(FluidStack.EMPTY);
        if (tag.contains("Fuel")) fuel.readFromNBT(registries, tag.getCompound("Fuel"));
        condensate.setFluid(FluidStack.EMPTY);
        if (tag.contains("Condensate")) condensate.readFromNBT(registries, tag.getCompound("Condensate"));
        credit = tag.getDouble("Credit");
        fuelOwed = tag.getDouble("FuelOwed");
        dripCarried = tag.getDouble("Drip");
        keeper = tag.hasUUID("Keeper") ? tag.getUUID("Keeper") : null;
        havenName = tag.getString("Haven");
        if (clientPacket) runwayMinutes = tag.getInt("Runway");
    }

    /** Pipes: tank 0 is the fuel (fills only), tank 1 the condensate (drains only). */
    private final class Outlets implements IFluidHandler {
        @Override
        public int getTanks() {
            return 2;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return tank == 0 ? fuel.getFluid() : condensate.getFluid();
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? fuel.getCapacity() : condensate.getCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return tank == 0 && fuel.isFluidValid(stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return burnsFuel() ? fuel.fill(resource, action) : 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return condensate.drain(resource, action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return condensate.drain(maxDrain, action);
        }
    }

    /** Hoppers and belts: filter slots take filters, the spent slots give spent filters. */
    private final class Automation implements IItemHandler {
        @Override
        public int getSlots() {
            return FILTER_SLOTS + spent.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return slot < FILTER_SLOTS ? filters.getStackInSlot(slot) : spent.getStackInSlot(slot - FILTER_SLOTS);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot >= FILTER_SLOTS || !FilterRule.fitsScrubber(Masks.tierOf(stack), needTier())) return stack;
            return filters.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot < FILTER_SLOTS ? ItemStack.EMPTY : spent.extractItem(slot - FILTER_SLOTS, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return STACK;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot < FILTER_SLOTS && FilterRule.fitsScrubber(Masks.tierOf(stack), needTier());
        }
    }
}
