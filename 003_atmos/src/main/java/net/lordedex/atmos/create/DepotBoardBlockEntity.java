package net.lordedex.atmos.create;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.equipment.armor.BacktankBlockEntity;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.seal.Rooms;
import net.lordedex.atmos.seal.Volume;
import net.lordedex.atmos.seal.Volumes;

/**
 * The thing you stand in front of and <em>read</em>. Placed beside a room, it answers in plain
 * words — air in minutes, burners and their fuel, backtanks and theirs, fuel scrubbers and
 * theirs, the kinetic net and what is hanging off it.
 *
 * <p>The board is a reader, not another computer — it walks those facts and hands them back as
 * goggle lines, percentages included. It writes nothing into the world.
 */
public class DepotBoardBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {

    /** every two seconds is plenty for a board; reading more often would still say what it just said. */
    private static final int EVERY_TICKS = 40;
    /** the board only reads while a player is within this distance. */
    private static final double READER_REACH = 24.0;
    /** the margin the walk takes around the volume's box. */
    private static final int AROUND = 2;
    private static final int SECONDS_PER_MINUTE = 60;
    /** a room running out shows in red inside this much runway. */
    private static final int CRITICAL_MINUTES = 60;

    /** a room is found beside this board — without one the board only says so. */
    private boolean hasRoom;
    private int airMinutes;
    private int burners;
    private int fuelSeconds = -1;
    private int backtanks;
    private int backtankSeconds;
    private int fuelScrubbers;
    /** fuel left in those scrubbers — their runway follows the room's spend. */
    private int scrubberFuel;
    private int scrubberFuelSeconds;
    private float stress;
    private float capacity;
    /** the net's biggest appetites already rolled into word keys, percentages on the way out. */
    private List<DepotRule.Consumer> consumers = List.of();

    public DepotBoardBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setLazyTickRate(EVERY_TICKS);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // no behaviours: the board reads and repeats, it does not act
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        // Only the server in a real world reads; clients get the result through sendData and the
        // sync fields.
        if (!(level instanceof ServerLevel server) || isVirtual()) return;
        // With no player near, the walk is skipped and the last reading stays on the board.
        if (!server.hasNearbyAlivePlayer(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, READER_REACH)) return;

        Rooms rooms = Volumes.rooms(server);
        // Long.MIN_VALUE stands for "no room beside this board".
        long room = roomBeside(rooms);
        boolean nowHasRoom = room != Long.MIN_VALUE;
        // Runway seconds become whole minutes by truncation: 3599 seconds gives 59, which is under
        // CRITICAL_MINUTES and shows red.
        int newAirMinutes = nowHasRoom ? (int) (ScrubberBlockEntity.runwayOf(rooms, room) / (double) SECONDS_PER_MINUTE) : 0;

        // one walk of the volume counts everything the room is hanging off it: burners and what
        // burns, backtanks and what they carry, the fuel scrubbers that live in it and that they burn
        Volume volume = nowHasRoom ? rooms.volumeOf(room) : null;
        List<Integer> newBurnTicks = new ArrayList<>();
        int newBurners = 0, newBacktanks = 0, newBacktankAir = 0;
        int newFuelScrubbers = 0, newScrubberFuel = 0;
        if (volume != null) {
            // blockEntitiesIn reads this box as min x, y, z in slots 0 to 2 and max x, y, z in
            // slots 3 to 5.
            int[] box = volume.bounds();
            for (BlockEntity found : blockEntitiesIn(server, box)) {
                if (found instanceof BlazeBurnerBlockEntity burner) {
                    newBurners++;
                    // every burner counts, but only one with active fuel reports a burn time
                    if (burner.getActiveFuel() != BlazeBurnerBlockEntity.FuelType.NONE)
                        newBurnTicks.add(burner.getRemainingBurnTime());
                } else if (found instanceof BacktankBlockEntity tank) {
                    newBacktanks++;
                    // A negative air level counts as 0, so one tank cannot take away from the
                    // others.
                    newBacktankAir += Math.max(0, tank.getAirLevel());
                } else if (found instanceof ScrubberBlockEntity scrubber
                        && scrubber.burnsFuel()
                        && rooms.roomOf(scrubber.getBlockPos().asLong()) == room
                        && scrubber.running()) {
                    // only running, fuel-burning scrubbers of this very room are reported
                    newFuelScrubbers++;
                    newScrubberFuel += scrubber.fuelLeft();
                }
            }
        }

        // the kinetic net at the room's origin: what it costs, what it gives, who draws on it
        float newStress = 0, newCapacity = 0;
        List<DepotRule.Consumer> newConsumers = List.of();
        // The room id is read as a packed BlockPos, and the net is taken from the kinetic block
        // there. With no kinetic block or no network, stress and capacity stay 0, which the
        // tooltip shows as no power.
        if (nowHasRoom
                && server.getBlockEntity(BlockPos.of(room)) instanceof KineticBlockEntity shaft
                && shaft.hasNetwork()) {
            KineticNetwork network = shaft.getOrCreateNetwork();
            List<DepotRule.Consumer> members = new ArrayList<>();
            for (KineticBlockEntity member : network.members.keySet()) {
                // The block's description id is the key, so every member of the same block merges
                // into one kind in DepotRule.consumers.
                members.add(new DepotRule.Consumer(member.getBlockState().getBlock().getDescriptionId(), network.getActualStressOf(member)));
            }
            newStress = network.calculateStress();
            newCapacity = network.calculateCapacity();
            newConsumers = DepotRule.consumers(members);
        }

        // This is -1 when no burner has active fuel, including when there are no burners.
        int newFuelSeconds = DepotRule.fuelSeconds(newBurnTicks);
        // Without a room the spend is 0.0.
        double perSecond = nowHasRoom ? rooms.supplyOf(room).perSecond() : 0.0;
        int newScrubberFuelSeconds = (int) ScrubberRule.runwaySeconds(
                ScrubberRule.fuelFilters(newScrubberFuel, AtmosConfig.fuelPerFilter(), true), perSecond);

        // sent only when a reading moved; times compare by whole minutes and the power fields
        // compare rounded, so small fluctuations do not resend the board
        boolean changed = nowHasRoom != hasRoom
                || newAirMinutes != airMinutes
                || newBurners != burners
                || newFuelSeconds / SECONDS_PER_MINUTE != fuelSeconds / SECONDS_PER_MINUTE
                || newBacktanks != backtanks
                || newBacktankAir / SECONDS_PER_MINUTE != backtankSeconds / SECONDS_PER_MINUTE
                || newFuelScrubbers != fuelScrubbers
                || newScrubberFuel != scrubberFuel
                || newScrubberFuelSeconds / SECONDS_PER_MINUTE != scrubberFuelSeconds / SECONDS_PER_MINUTE
                || Math.round(newStress) != Math.round(stress)
                || Math.round(newCapacity) != Math.round(capacity)
                || !newConsumers.equals(consumers);
        // Nothing moved, so no packet goes out and the fields keep the last sent reading.
        if (!changed) return;

        hasRoom = nowHasRoom;
        airMinutes = newAirMinutes;
        burners = newBurners;
        fuelSeconds = newFuelSeconds;
        backtanks = newBacktanks;
        backtankSeconds = newBacktankAir;
        fuelScrubbers = newFuelScrubbers;
        scrubberFuel = newScrubberFuel;
        scrubberFuelSeconds = newScrubberFuelSeconds;
        stress = newStress;
        capacity = newCapacity;
        consumers = newConsumers;
        // This pushes the new reading to clients; write with clientPacket set carries it.
        sendData();
    }

    /** the room on a neighbouring face, else the room of a volume touching one, else Long.MIN_VALUE. */
    private long roomBeside(Rooms rooms) {
        // A neighbour that is itself in a room wins before any volume lookup. Ties go by
        // Direction.values order.
        for (Direction side : Direction.values()) {
            long room = rooms.roomOf(worldPosition.relative(side).asLong());
            if (room != Long.MIN_VALUE) return room;
        }
        // Second pass: a neighbour inside a volume, with the room resolved through the volume's
        // origin.
        for (Direction side : Direction.values()) {
            Volume holding = rooms.volumeAt(worldPosition.relative(side).asLong());
            if (holding != null) return rooms.roomOf(holding.origin());
        }
        return Long.MIN_VALUE;
    }

    /** the block entities inside a volume's box plus a margin, from loaded chunks only. */
    private static List<BlockEntity> blockEntitiesIn(ServerLevel server, int[] box) {
        // Each side of the box widens by AROUND blocks, two here.
        int minX = box[0] - AROUND, minY = box[1] - AROUND, minZ = box[2] - AROUND;
        int maxX = box[3] + AROUND, maxY = box[4] + AROUND, maxZ = box[5] + AROUND;
        List<BlockEntity> found = new ArrayList<>();
        // Shifting by 4 gives the chunk coordinate and floors negatives: x = -1 lies in chunk -1.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // getChunkNow gives null for an unloaded chunk instead of loading it, so the board
                // never loads chunks.
                LevelChunk chunk = server.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    BlockPos at = entity.getBlockPos();
                    // A chunk holds its whole column, so each entity is checked against the box on
                    // all three axes.
                    if (at.getX() >= minX && at.getX() <= maxX
                            && at.getY() >= minY && at.getY() <= maxY
                            && at.getZ() >= minZ && at.getZ() <= maxZ) {
                        found.add(entity);
                    }
                }
            }
        }
        return found;
    }

    // ---------- goggles ----------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.depot.title"), ChatFormatting.GRAY);

        // Without a room, the tooltip is only the title and the no_room line.
        if (!hasRoom) {
            // there is no room, so there is no reading to give
            GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.depot.no_room"), ChatFormatting.GRAY);
            return true;
        }

        GoggleLines.add(tooltip, ScrubberBlockEntity.runwayLine(airMinutes),
                airMinutes < CRITICAL_MINUTES ? ChatFormatting.RED : ChatFormatting.GREEN);

        // burners with no active fuel read as cold, not as fuelled forever
        if (burners > 0 && fuelSeconds < 0) {
            // A negative fuelSeconds means burners exist but none had active fuel.
            GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.depot.burners_cold", burners), ChatFormatting.RED);
        } else if (burners > 0) {
            GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.depot.fuel",
                    burners, ScrubberBlockEntity.runwayWords(fuelSeconds / SECONDS_PER_MINUTE)), ChatFormatting.GRAY);
        }
        if (backtanks > 0) {
            GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.depot.backtanks",
                    backtanks, ScrubberBlockEntity.runwayWords(backtankSeconds / SECONDS_PER_MINUTE)), ChatFormatting.GRAY);
        }
        if (fuelScrubbers > 0) {
            // The line turns red once the scrubbers' summed fuel is 0 or less.
            GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.depot.scrubber_fuel",
                    fuelScrubbers, scrubberFuel, ScrubberBlockEntity.runwayWords(scrubberFuelSeconds / SECONDS_PER_MINUTE)),
                    scrubberFuel <= 0 ? ChatFormatting.RED : ChatFormatting.GRAY);
        }

        // With no capacity, the power line and the consumer lines are both skipped.
        if (capacity <= 0) {
            // nothing gives power, so say that instead of "0 of 0"
            GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.depot.no_power"), ChatFormatting.GRAY);
            return true;
        }

        // The line turns red when the net is overstressed, meaning stress is above capacity.
        GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.depot.power",
                        Math.round(stress), Math.round(capacity), DepotRule.shareWords(stress, capacity)),
                stress > capacity ? ChatFormatting.RED : ChatFormatting.GRAY);

        for (DepotRule.Consumer consumer : consumers) {
            // The empty key is the remainder that DepotRule.consumers makes past NAMED_CONSUMERS.
            Component name = consumer.key().isEmpty()
                    ? Component.translatable("polis_atmos.goggles.depot.others")
                    : Component.translatable(consumer.key());
            // Each consumer is shown as a share of capacity, not of total stress.
            GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.depot.consumer",
                    name, DepotRule.shareWords(consumer.load(), capacity)), ChatFormatting.DARK_GRAY);
        }
        return true;
    }

    // ---------- sync ----------

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Only client packets carry the reading; saved data holds none, so a loaded board shows
        // nothing until its next lazyTick resends.
        if (!clientPacket) return;
        tag.putBoolean("HasRoom", hasRoom);
        tag.putInt("AirMinutes", airMinutes);
        tag.putInt("Burners", burners);
        tag.putInt("FuelSeconds", fuelSeconds);
        tag.putInt("Backtanks", backtanks);
        tag.putInt("BacktankSeconds", backtankSeconds);
        tag.putInt("FuelScrubbers", fuelScrubbers);
        tag.putInt("ScrubberFuel", scrubberFuel);
        tag.putInt("ScrubberFuelSeconds", scrubberFuelSeconds);
        tag.putFloat("Stress", stress);
        tag.putFloat("Capacity", capacity);
        ListTag list = new ListTag();
        for (DepotRule.Consumer consumer : consumers) {
            CompoundTag one = new CompoundTag();
            one.putString("Key", consumer.key());
            one.putFloat("Load", consumer.load());
            list.add(one);
        }
        tag.put("Consumers", list);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // This mirrors write: the board takes its reading only from client packets.
        if (!clientPacket) return;
        hasRoom = tag.getBoolean("HasRoom");
        airMinutes = tag.getInt("AirMinutes");
        burners = tag.getInt("Burners");
        fuelSeconds = tag.getInt("FuelSeconds");
        backtanks = tag.getInt("Backtanks");
        backtankSeconds = tag.getInt("BacktankSeconds");
        fuelScrubbers = tag.getInt("FuelScrubbers");
        scrubberFuel = tag.getInt("ScrubberFuel");
        scrubberFuelSeconds = tag.getInt("ScrubberFuelSeconds");
        stress = tag.getFloat("Stress");
        capacity = tag.getFloat("Capacity");
        List<DepotRule.Consumer> read = new ArrayList<>();
        // Entries that are not compounds are passed over, and a missing list reads as empty.
        for (Tag raw : tag.getList("Consumers", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) raw;
            read.add(new DepotRule.Consumer(one.getString("Key"), one.getFloat("Load")));
        }
        consumers = List.copyOf(read);
    }
}
