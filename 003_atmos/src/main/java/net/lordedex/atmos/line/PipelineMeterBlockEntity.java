package net.lordedex.atmos.line;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.lordedex.api.PipelineReading;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.Hands;
import net.lordedex.atmos.registry.AtmosTags;

/**
 * Counts the heavy fluid that fills through it.
 */
public final class PipelineMeterBlockEntity extends BlockEntity {

    /** Tank capacity in millibuckets. */
    static final int CAPACITY = 8_000;

    /** How often, in ticks, it reports to the ledger by itself. */
    static final int REPORT_TICKS = 1_200;

    /**
     * Millibuckets per bucket, used only to show whole buckets.
     */
    private static final long BUCKET = 1_000L;

    private static final String PIPELINE = "pipeline";
    private static final String OWNER = "owner";
    private static final String OWNER_NAME = "owner_name";
    private static final String UNREAD = "unread";
    private static final String TANK = "tank";
    private static final String AXIS_SETTLED = "axis_settled";

    /** The named pipeline, or empty for an unnamed register. */
    private String pipeline = "";
    private UUID owner;
    private String ownerName = "";

    /**
     * Heavy fluid, in millibuckets, that has crossed since the last reading. It
     * grows when the tank fills through {@link #tank()} and nowhere else.
     */
    private long unread;
    private int ticks;
    private boolean axisSettled = true;

    /**
     * The tank is the only way unread grows.
     */
    private final FluidTank tank = new FluidTank(CAPACITY) {
        @Override
        public int fill(FluidStack resource,
                        IFluidHandler.FluidAction action) {
            // Only what the tank actually took counts, and only for heavy fluids on an executed
            // fill. Offering 3_000 mb with 1_000 mb free adds 1_000; simulated fills add nothing.
            int filled = super.fill(resource, action);
            if (action.execute() && filled > 0 && resource.is(AtmosTags.HEAVY_FLUIDS)) {
                PipelineMeterBlockEntity.this.unread += filled;
            }
            return filled;
        }

        @Override
        protected void onContentsChanged() {
            // Any change of contents marks the entity for saving.
            PipelineMeterBlockEntity.this.setChanged();
        }
    };

    public PipelineMeterBlockEntity(BlockPos pos, BlockState state) {
        super(LineRegistry.PIPELINE_METER_BE.get(), pos, state);
    }

    FluidTank tank() {
        return tank;
    }

    /**
     * Name the pipeline that now owns this register.
     */
    void bind(String pipeline, ServerPlayer owner) {
        this.pipeline = pipeline;
        this.owner = owner.getUUID();
        this.ownerName = owner.getGameProfile().getName();
        this.setChanged();
    }

    /**
     * Whether this register stands where the server does not witness it.
     */
    boolean pastTheWall() {
        // False on the client or when the level is not a ServerLevel.
        return level instanceof ServerLevel server
                && !PolisApi.server().witnessed(dimension(server),
                worldPosition.getX(),
                worldPosition.getZ());
    }

    /**
     * What the register will say to the next person who clicks it.
     */
    Component status() {
        if (pipeline.isEmpty()) {
            return Component.translatable("polis_atmos.meter.status_unnamed")
                    .withStyle(ChatFormatting.GRAY);
        }
        return Component.translatable(pastTheWall()
                        ? "polis_atmos.meter.status_dark"
                        : "polis_atmos.meter.status",
                        pipeline, unread / BUCKET)
                .withStyle(ChatFormatting.GRAY);
    }

    /**
     * Print the unread amount onto a reading sheet for the reader to carry away.
     */
    void takeReading(ServerPlayer reader, ItemStack paper) {
        // The owner can be null after loading a tag without one, even if a pipeline name is set.
        if (pipeline.isEmpty() || owner == null) {
            reader.displayClientMessage(
                    Component.translatable("polis_atmos.meter.unnamed")
                            .withStyle(ChatFormatting.GRAY),
                    false);
            return;
        }

        // Checked in order: unnamed, witnessed, nothing unread. Only an unwitnessed register with
        // a positive count prints a sheet.
        if (!pastTheWall()) {
            // A witnessed register reports by itself, so no paper is printed.
            reader.displayClientMessage(
                    Component.translatable("polis_atmos.meter.reports_itself", pipeline)
                            .withStyle(ChatFormatting.GRAY),
                    false);
            return;
        }
        if (unread <= 0L) {
            reader.displayClientMessage(
                    Component.translatable("polis_atmos.meter.nothing", pipeline)
                            .withStyle(ChatFormatting.GRAY),
                    false);
            return;
        }

        ServerLevel server = (ServerLevel) level;
        ItemStack sheet = new ItemStack(LineRegistry.METER_READING_ITEM.get());
        sheet.set(LineRegistry.METER_READING.get(), new MeterReadingData(
                pipeline,
                owner,
                ownerName,
                dimension(server),
                worldPosition.getX(),
                worldPosition.getY(),
                worldPosition.getZ(),
                unread,
                serial(),
                System.currentTimeMillis(),
                false));

        // The sheet is given before the blank paper is used and the counter cleared. With no room,
        // nothing changes and unread is kept.
        int given = Hands.give(reader, sheet);
        if (given <= 0) {
            reader.displayClientMessage(
                    Component.translatable("polis_atmos.meter.no_room")
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }

        paper.shrink(1);
        // The message must read unread before the reset below.
        reader.displayClientMessage(
                Component.translatable("polis_atmos.meter.taken_reading",
                                pipeline, unread / BUCKET)
                        .withStyle(ChatFormatting.GREEN),
                false);

        // The paper carries the reading now; reset the counter so the same
        // amount is not reported twice.
        this.unread = 0L;
        this.setChanged();
    }

    static void serverTick(Level level,
                           BlockPos pos,
                           BlockState state,
                           PipelineMeterBlockEntity meter) {
        if (!meter.axisSettled) {
            meter.settleAxis(level, pos, state);
        }

        // Counts up to REPORT_TICKS (1_200 ticks, one minute at 20 ticks per second). The counter
        // is not saved, so it starts again at 0 after loading.
        if (++meter.ticks < REPORT_TICKS) {
            return;
        }
        meter.ticks = 0;

        // The counter restarts even when nothing is filed. An unwitnessed register waits for paper
        // instead.
        if (meter.pipeline.isEmpty() || meter.owner == null
                || meter.unread <= 0L
                || meter.pastTheWall()
                || !(level instanceof ServerLevel server)) {
            return;
        }

        // A witnessed register files its own reading, with no bearer and no serial.
        PolisApi.records().pipelineRead(new PipelineReading(
                meter.pipeline,
                meter.owner,
                meter.ownerName,
                null,
                "",
                dimension(server),
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                meter.unread,
                0L,
                System.currentTimeMillis()));
        // Cleared whether or not the ledger accepted the reading.
        meter.unread = 0L;
        meter.setChanged();
    }

    /**
     * Runs each tick until every neighbour is loaded, then only once.
     */
    private void settleAxis(Level level, BlockPos pos, BlockState base) {
        // Unloaded neighbours pass off as air, so wait until every neighbour
        // is loaded before deciding.
        for (Direction side : Direction.values()) {
            if (!level.isLoaded(pos.relative(side))) {
                return;
            }
        }
        // Marked settled even when the axis ends up unchanged, so it is not checked again.
        this.axisSettled = true;
        this.setChanged();

        // Only a vertical register is turned to lie along the adjoining line.
        if (base.getValue(PipelineMeterBlock.AXIS) != Direction.Axis.Y) {
            return;
        }
        Direction.Axis along = LineAxis.of(PipelineMeterBlock.lineSides(level, pos));
        if (along == null || along == Direction.Axis.Y) {
            // No line to lie along, or it runs vertically: leave the axis.
            return;
        }
        // The new state has to be set before capabilities are invalidated, so they resolve against
        // it.
        level.setBlockAndUpdate(pos, base.setValue(PipelineMeterBlock.AXIS, along));

        // The fluid capability was resolved against the old state.
        level.invalidateCapabilities(pos);
    }

    /**
     * A random, non-zero serial for a new reading.
     */
    private static long serial() {
        // Zero is reserved for readings the register files itself, so a sheet's serial is never 0.
        long serial;
        do {
            serial = ThreadLocalRandom.current().nextLong();
        } while (serial == 0L);
        return serial;
    }

    private static String dimension(ServerLevel level) {
        // The dimension's resource location as text, for example "minecraft:overworld".
        return level.dimension().location().toString();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.pipeline = tag.getString(PIPELINE);
        // The owner is optional; a register with no owner neither reports nor prints.
        this.owner = tag.hasUUID(OWNER) ? tag.getUUID(OWNER) : null;
        this.ownerName = tag.getString(OWNER_NAME);
        this.unread = tag.getLong(UNREAD);
        this.tank.readFromNBT(registries, tag.getCompound(TANK));
        // A missing key reads as false, so such a tag makes the next tick settle the axis. A
        // freshly placed entity starts settled.
        this.axisSettled = tag.getBoolean(AXIS_SETTLED);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(PIPELINE, pipeline);
        // With no owner the key is left out, which loadAdditional reads back as null.
        if (owner != null) {
            tag.putUUID(OWNER, owner);
        }
        tag.putString(OWNER_NAME, ownerName);
        tag.putLong(UNREAD, unread);
        tag.put(TANK, tank.writeToNBT(registries, new CompoundTag()));
        tag.putBoolean(AXIS_SETTLED, axisSettled);
    }
}
