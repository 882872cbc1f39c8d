/*
 * Runs the chamber's server-side batch cycle each tick. While no batch is held, it measures the
 * qualifying input stacks. It then checks shaft speed, then witnessed ground or clean air on a
 * neighbouring side. Next it starts a batch: it checks output room, water and filter cost, and
 * only then drains water and moves the stacks into the working list. It then counts progress up to
 * the run length and places cleaned copies in the output. Status and progress in tenths go to
 * clients only when they change. The menu reads the state through a ContainerData view, and
 * hoppers and belts use a 14-slot handler laid over the four inventories.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.air.Masks;
import net.lordedex.atmos.contamination.Contamination;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.seal.Volumes;

/**
 * Block entity of the decontamination chamber. Takes a batch of contaminated stacks once it turns fast
 * enough and has water, filter credit, and either witnessed ground or clean air beside it, and hands the
 * cleaned stacks out when the run finishes.
 */
public class DeconChamberBlockEntity extends KineticBlockEntity implements MenuProvider {
    public static final int SLOTS = 6;
    public static final int WATER_TANK = 8_000;

    /**
     * D_* are the indices the menu reads from the ContainerData view; DATA is their count and must
     * exceed the highest index.
     */
    public static final int DATA = 8;
    public static final int D_PROGRESS = 0;
    public static final int D_TOTAL = 1;
    public static final int D_STATUS = 2;
    public static final int D_WATER = 3;
    public static final int D_LAYER = 4;
    public static final int D_TIER = 5;
    public static final int D_ITEMS = 6;
    public static final int D_WATER_NEED = 7;

    /**
     * Automation slot layout: 0-5 input, 6 filter, 7-12 output, 13 spent.
     */
    private static final int INPUT_START = 0;
    private static final int FILTER = INPUT_START + SLOTS;
    private static final int OUTPUT_START = FILTER + 1;
    private static final int SPENT = OUTPUT_START + SLOTS;
    private static final int AUTOMATION_SLOTS = SPENT + 1;

    private static final double HUNDRED = 100.0;
    private static final int TICKS_PER_SECOND = 20;
    private static final int STACK = 64;

    /**
     * Status is synced as its ordinal, so reordering the constants changes what a received value
     * means.
     */
    public enum Status {
        IDLE, RUNNING, SLOW, OPEN_AIR, NO_WATER, NO_FILTER, FULL
    }

    /**
     * The input accepts only contaminated stacks, and each slot holds at most the configured load
     * size.
     */
    private final ItemStackHandler input = new ItemStackHandler(SLOTS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return Contamination.dirty(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return AtmosConfig.deconLoadSize();
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private final ItemStackHandler filters = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return Masks.tierOf(stack) >= 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private final ItemStackHandler output = new ItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private final ItemStackHandler spent = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return AtmosItems.spentTierOf(stack) >= 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /**
     * The tank holds up to 8000 mB and accepts only water.
     */
    private final FluidTank water = new FluidTank(WATER_TANK, stack -> stack.is(Fluids.WATER)) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    /**
     * Bucket interaction from the block goes through this wrapper rather than the tank itself; the
     * tank is drained only when a batch starts.
     */
    private final IFluidHandler waterInlet = new FillOnly(water);
    private final IItemHandler automation = new Automation();

    /**
     * Copies of the batch being processed. When empty, no run is active. After a finish that
     * lacked output room, it holds the leftovers.
     */
    private final List<ItemStack> working = new ArrayList<>();

    private int progress;
    private int total;
    /**
     * credit is filter capacity already paid for but not yet used, and creditTier is the tier of
     * the filter that produced it; -1 means none.
     */
    private double credit;
    private int creditTier = -1;

    private Status status = Status.IDLE;
    /**
     * Readout of the waiting or running batch. It is refreshed by measureWaiting only while
     * working is empty, and reaches clients only through the client packet.
     */
    private int batchLayer = -1;
    private int batchTier = -1;
    private int batchItems;
    private int batchWater;

    /**
     * Last status and progress tenths sent to clients. They start at an idle chamber's values, so
     * an idle chamber sends nothing.
     */
    private Status sentStatus = Status.IDLE;
    private int sentTenths = -1;

    /** Read-only view of the chamber's state for the menu. */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case D_PROGRESS -> progress;
                case D_TOTAL -> total;
                case D_STATUS -> status.ordinal();
                case D_WATER -> water.getFluidAmount();
                case D_LAYER -> batchLayer;
                case D_TIER -> batchTier;
                case D_ITEMS -> batchItems;
                case D_WATER_NEED -> batchWater;
                default -> 0;
            };
        }

        // Writes are ignored; every value comes from the chamber's own fields.
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA;
        }
    };

    public DeconChamberBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStackHandler input() {
        return input;
    }

    public ItemStackHandler filters() {
        return filters;
    }

    public ItemStackHandler output() {
        return output;
    }

    public ItemStackHandler spent() {
        return spent;
    }

    public IItemHandler automation() {
        return automation;
    }

    public IFluidHandler waterInlet() {
        return waterInlet;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.polis_atmos.decon_chamber");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new DeconChamberMenu(id, inventory, this, data);
    }

    @Override
    public void tick() {
        super.tick();
        // Skips the client, virtual instances and a block entity that no longer occupies its
        // position.
        if (!(level instanceof ServerLevel server) || isVirtual()
                || server.getBlockEntity(worldPosition) != this) {
            return;
        }
        status = step(server);
        // Progress in tenths; for example, 45 of 100 ticks gives 4, and no active run gives -1.
        int tenths = total <= 0 ? -1 : progress * 10 / total;
        // Sending only on a change caps progress packets at about eleven per run, plus status
        // changes.
        if (status != sentStatus || tenths != sentTenths) {
            sentStatus = status;
            sentTenths = tenths;
            sendData();
        }
    }

    /** One tick of the chamber. Returns the resulting status. */
    private Status step(ServerLevel server) {
        // Measuring only while idle keeps the readout on the running batch during a run.
        if (working.isEmpty()) {
            measureWaiting();
        }
        // Speed is checked before anything else, so an overstressed or slow chamber reports SLOW
        // even when it has no water or filters.
        if (!DeconRule.turns(getSpeed(), AtmosConfig.deconMinSpeed(), isOverStressed())) {
            return Status.SLOW;
        }
        boolean witnessed = witnessed(server);
        // Clean air is evaluated only when the ground is not witnessed, which avoids the neighbour
        // scan in the common case.
        if (!DeconRule.mayRun(witnessed, !witnessed && cleanAir(server))) {
            return Status.OPEN_AIR;
        }
        // The start uses the measurement taken earlier in this same tick.
        if (working.isEmpty()) {
            return start(witnessed);
        }
        // The start tick leaves progress at 0, and each later tick adds one. finish runs on the
        // tick after progress reaches total.
        if (progress < total) {
            progress++;
            return Status.RUNNING;
        }
        return finish();
    }

    /** Measures the contaminated stacks waiting in the input, for the readout and the next batch. */
    private void measureWaiting() {
        // layer is the highest load layer, stacks counts loading slots, and items sums their
        // counts. For example, slots of layer 1 with 8 items and layer 3 with 4 items give layer
        // 3, stacks 2 and items 12.
        int layer = -1;
        int stacks = 0;
        int items = 0;
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack waiting = input.getStackInSlot(slot);
            int load = loadLayer(waiting);
            if (load != -1) {
                layer = Math.max(layer, load);
                stacks++;
                items += waiting.getCount();
            }
        }
        batchLayer = layer;
        batchItems = items;
        // The required filter tier follows the highest layer in the batch; the water need comes
        // from the stack count and the configured mB.
        batchTier = layer == -1 ? -1 : DeconRule.filterTier(layer, AtmosConfig.filterTiers());
        batchWater = DeconRule.batchWater(stacks, AtmosConfig.deconWaterMb());
    }

    /** The contamination layer a stack loads the chamber with, or -1 when it loads nothing. */
    private static int loadLayer(ItemStack stack) {
        if (stack.isEmpty()) {
            return -1;
        }
        // Whether a stack carries the tainted component feeds into its load layer along with its
        // contamination layer.
        return DeconRule.loadLayer(Contamination.layerOf(stack), stack.has(AtmosComponents.TAINTED.get()));
    }

    /**
     * Checks run in a fixed order: output room, water, then filters. Water is drained and input
     * cleared only after all of them pass, so a failed start changes nothing.
     */
    private Status start(boolean witnessed) {
        if (batchLayer == -1) {
            return Status.IDLE;
        }
        List<ItemStack> batch = new ArrayList<>();
        for (int slot = 0; slot < SLOTS; slot++) {
            if (loadLayer(input.getStackInSlot(slot)) != -1) {
                batch.add(input.getStackInSlot(slot).copy());
            }
        }
        // Room is checked using cleaned copies, since those are what land in the output.
        if (!fits(batch)) {
            return Status.FULL;
        }
        if (water.getFluidAmount() < batchWater) {
            return Status.NO_WATER;
        }
        // Cost depends on the number of stacks and on whether the ground is unwitnessed, which
        // applies the field filter factor.
        double cost = DeconRule.batchFilters(batch.size(), !witnessed,
                AtmosConfig.deconLoadsPerFilter(), AtmosConfig.deconFieldFilterFactor());
        if (!burn(batchTier, cost)) {
            return Status.NO_FILTER;
        }
        water.drain(batchWater, IFluidHandler.FluidAction.EXECUTE);
        for (int slot = 0; slot < SLOTS; slot++) {
            if (loadLayer(input.getStackInSlot(slot)) != -1) {
                // Only slots that loaded are emptied; stacks with no load layer stay in the input.
                input.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
        working.addAll(batch);
        progress = 0;
        total = DeconRule.ticks(batchLayer, AtmosConfig.deconSeconds());
        setChanged();
        return Status.RUNNING;
    }

    /** Whether every cleaned stack of the batch would land, before anything is taken from it. */
    private boolean fits(List<ItemStack> batch) {
        // The trial handler copies the output, so the simulated inserts fill it for real. Later
        // batch stacks therefore see the room used by earlier ones, while the real output stays
        // untouched.
        ItemStackHandler trial = new ItemStackHandler(SLOTS);
        for (int slot = 0; slot < SLOTS; slot++) {
            trial.setStackInSlot(slot, output.getStackInSlot(slot).copy());
        }
        for (ItemStack load : batch) {
            ItemStack clean = load.copy();
            Contamination.clean(clean);
            if (!ItemHandlerHelper.insertItemStacked(trial, clean, false).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private Status finish() {
        // Stacks that do not fit stay in working and the method returns FULL. Progress is left
        // equal to total, so each following tick retries finish until the output has room.
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack load : working) {
            ItemStack clean = load.copy();
            Contamination.clean(clean);
            ItemStack rest = ItemHandlerHelper.insertItemStacked(output, clean, false);
            if (!rest.isEmpty()) {
                left.add(rest);
            }
        }
        working.clear();
        working.addAll(left);
        if (!left.isEmpty()) {
            return Status.FULL;
        }
        progress = 0;
        total = 0;
        setChanged();
        return Status.IDLE;
    }

    /** Pays a batch's filter cost from leftover credit or fresh filters; changes nothing and returns false when it cannot. */
    private boolean burn(int tier, double cost) {
        // Credit counts only if it came from a filter of at least the required tier; lower-tier
        // credit is discarded. When no fresh filters are needed, the cost comes from credit: 0.75
        // at tier 2 paying 0.25 for tier 1 leaves 0.5, and creditTier stays 2.
        int take = DeconRule.filtersToTake(cost, credit, creditTier, tier);
        double usable = creditTier >= tier ? credit : 0.0;
        if (take == 0) {
            credit = usable - cost;
            creditTier = Math.max(creditTier, tier);
            return true;
        }
        ItemStack filter = filters.getStackInSlot(0);
        int have = Masks.tierOf(filter);
        // Fails when the installed filter is below the required tier, when there are fewer filters
        // than needed, or when the spent slot cannot take that many spent filters of the same
        // tier. This is simulated before anything is extracted.
        if (have < tier || filter.getCount() < take
                || !spent.insertItem(0, new ItemStack(AtmosItems.SPENT_FILTERS.get(have).get(), take), true)
                        .isEmpty()) {
            return false;
        }
        filters.extractItem(0, take, false);
        spent.insertItem(0, new ItemStack(AtmosItems.SPENT_FILTERS.get(have).get(), take), false);
        // For example, usable 0.25 plus 1 fresh filter minus a cost of 0.5 leaves 0.75. creditTier
        // becomes the installed filter's tier, which can be higher than the tier required.
        credit = usable + take - cost;
        creditTier = have;
        return true;
    }

    private boolean witnessed(ServerLevel server) {
        // Witnessing is looked up by the dimension id string and the block's X/Z column.
        return PolisApi.server().witnessed(server.dimension().location().toString(),
                worldPosition.getX(), worldPosition.getZ());
    }

    private boolean cleanAir(ServerLevel server) {
        // Clean air counts when any of the six neighbouring positions is served.
        for (Direction side : Direction.values()) {
            if (Volumes.served(server, worldPosition.relative(side))) {
                return true;
            }
        }
        return false;
    }

    /** Spills everything the chamber holds into the world, called when the block is removed. */
    public void dropContents() {
        for (int slot = 0; slot < SLOTS; slot++) {
            drop(input.getStackInSlot(slot));
            drop(output.getStackInSlot(slot));
        }
        working.forEach(this::drop);
        drop(filters.getStackInSlot(0));
        drop(spent.getStackInSlot(0));
        working.clear();
    }

    private void drop(ItemStack stack) {
        // Does nothing on the client or without a level, so only the server spawns item entities.
        if (level == null || level.isClientSide || stack.isEmpty()) {
            return;
        }
        Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                stack.copy());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Input", input.serializeNBT(registries));
        tag.put("Filters", filters.serializeNBT(registries));
        tag.put("Output", output.serializeNBT(registries));
        tag.put("Spent", spent.serializeNBT(registries));
        tag.put("Water", water.writeToNBT(registries, new CompoundTag()));
        ListTag batch = new ListTag();
        for (ItemStack load : working) {
            batch.add(load.save(registries));
        }
        tag.put("Batch", batch);
        tag.putInt("Progress", progress);
        tag.putInt("Total", total);
        tag.putDouble("Credit", credit);
        tag.putInt("CreditTier", creditTier);
        // Status and batch readouts go only into client packets; the server recomputes them each
        // tick rather than saving them.
        if (clientPacket) {
            tag.putInt("Status", sentStatus.ordinal());
            tag.putInt("BatchLayer", batchLayer);
            tag.putInt("BatchTier", batchTier);
            tag.putInt("BatchItems", batchItems);
            tag.putInt("BatchWater", batchWater);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        readInto(input, registries, tag, "Input");
        readInto(filters, registries, tag, "Filters");
        readInto(output, registries, tag, "Output");
        readInto(spent, registries, tag, "Spent");
        // The tank is emptied first, so a tag without Water leaves it empty instead of keeping the
        // old fluid.
        water.setFluid(FluidStack.EMPTY);
        if (tag.contains("Water")) {
            water.readFromNBT(registries, tag.getCompound("Water"));
        }
        working.clear();
        // 10 is the NBT compound tag type, so only compound entries are read; empty stacks are
        // skipped.
        for (Tag load : tag.getList("Batch", 10)) {
            ItemStack stack = ItemStack.parseOptional(registries, (CompoundTag) load);
            if (!stack.isEmpty()) {
                working.add(stack);
            }
        }
        progress = tag.getInt("Progress");
        total = tag.getInt("Total");
        credit = tag.getDouble("Credit");
        // A missing CreditTier reads as -1, meaning no credit tier.
        creditTier = tag.contains("CreditTier") ? tag.getInt("CreditTier") : -1;
        if (clientPacket) {
            status = statusOf(tag.getInt("Status"));
            batchLayer = tag.getInt("BatchLayer");
            batchTier = tag.getInt("BatchTier");
            batchItems = tag.getInt("BatchItems");
            batchWater = tag.getInt("BatchWater");
        }
    }

    /** Copies a saved inventory into a handler, dropping whatever the saved one held beyond its slots. */
    private void readInto(ItemStackHandler target, HolderLookup.Provider registries,
            CompoundTag tag, String key) {
        // The temporary handler takes its slot count from the saved tag, so a saved inventory
        // larger than the target can be detected.
        ItemStackHandler saved = new ItemStackHandler();
        if (tag.contains(key)) {
            saved.deserializeNBT(registries, tag.getCompound(key));
        }
        for (int slot = 0; slot < target.getSlots(); slot++) {
            target.setStackInSlot(slot, slot < saved.getSlots() ? saved.getStackInSlot(slot) : ItemStack.EMPTY);
        }
        // Saved slots beyond the target's size are spilled into the world rather than lost.
        for (int slot = target.getSlots(); slot < saved.getSlots(); slot++) {
            drop(saved.getStackInSlot(slot));
        }
    }

    /** The chamber's logic state from the synced ordinal, idle rather than a crash on a bad packet. */
    public static Status statusOf(int ordinal) {
        // An out-of-range ordinal maps to IDLE.
        return ordinal >= 0 && ordinal < Status.values().length ? Status.values()[ordinal] : Status.IDLE;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.decon.title"),
                ChatFormatting.GRAY);
        GoggleLines.add(tooltip, DeconStatus.line(status, progress, total, batchLayer, batchTier, batchItems,
                batchWater), DeconStatus.colour(status));
        GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.decon.water", water.getFluidAmount(),
                WATER_TANK), ChatFormatting.GRAY);
        return true;
    }

    /** Whole seconds left in the run, for the readout. */
    public static int secondsLeft(int progress, int total) {
        // Rounds up to whole seconds; for example, 25 ticks left gives (25 + 19) / 20 = 2. The max
        // keeps the result at 0 when progress exceeds total.
        return Math.max(0, (total - progress + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND);
    }

    /** Percent of the run done, zero when no run is active. */
    public static int percent(int progress, int total) {
        // For example, 45 of 60 ticks gives 75.
        return total <= 0 ? 0 : (int) Math.round(HUNDRED * progress / total);
    }

    /** Slot plumbing for hoppers and belts: dirty gear and filters in, clean gear and spent filters out. */
    private final class Automation implements IItemHandler {
        @Override
        public int getSlots() {
            return AUTOMATION_SLOTS;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Maps the flat slot index to its inventory: below 6 is input, 6 is the filter, 13 is
            // spent, and 7 to 12 are output.
            if (slot < FILTER) {
                return input.getStackInSlot(slot - INPUT_START);
            }
            if (slot == FILTER) {
                return filters.getStackInSlot(0);
            }
            return slot == SPENT ? spent.getStackInSlot(0) : output.getStackInSlot(slot - OUTPUT_START);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot < FILTER) {
                return input.insertItem(slot - INPUT_START, stack, simulate);
            }
            // Output and spent slots refuse insertion by returning the stack unchanged.
            return slot == FILTER ? filters.insertItem(0, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot == SPENT) {
                return spent.extractItem(0, amount, simulate);
            }
            // Input and filter slots (below 7) give nothing, so automation cannot pull dirty gear
            // or fresh filters back out.
            return slot < OUTPUT_START ? ItemStack.EMPTY
                    : output.extractItem(slot - OUTPUT_START, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Input slots follow the configured load size; every other slot allows 64.
            return slot < FILTER ? AtmosConfig.deconLoadSize() : STACK;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (slot < FILTER) {
                return input.isItemValid(slot - INPUT_START, stack);
            }
            // Only input and filter slots report items as valid; output and spent always report
            // false.
            return slot == FILTER && filters.isItemValid(0, stack);
        }
    }
}
