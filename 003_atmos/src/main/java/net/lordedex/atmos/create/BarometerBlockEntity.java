/*
 * Keeps one block's count of minutes until a weather front arrives, recomputing it on the server
 * every lazy tick and syncing it to clients for the goggle tooltip. Each lazy tick asks
 * Weather.minutesUntil about this dimension and column at the current wall-clock time.
 * FrontRule.signal turns that answer into a comparator signal, and neighbours are notified only
 * when the signal changes. The reading travels only in client packets, so a freshly loaded
 * barometer shows nothing until its first lazy tick.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.weather.FrontRule;
import net.lordedex.atmos.weather.Weather;

/** Caches the front arrival at this block for goggles and redstone. */
public class BarometerBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {

    /**
     * Lazy tick interval in game ticks. At the normal 20 ticks per second, this refreshes about
     * once a second.
     */
    private static final int EVERY_TICKS = 20;
    /**
     * Marks that no reading has arrived yet. While minutes holds this value, the tooltip shows
     * only its title.
     */
    private static final int UNREAD = Integer.MIN_VALUE;

    /** Client-synced answer: UNREAD before first read, -2 if the front is home. */
    private int minutes = UNREAD;
    /**
     * Warning window, in minutes, that was in effect when minutes was read. It is synced with
     * minutes and shown in the clear-sky tooltip line.
     */
    private int warn;
    /** Server-only: last redstone signal computed, for change detection. */
    private int signal;

    /**
     * Sets the lazy tick rate so that lazyTick runs every EVERY_TICKS ticks.
     */
    public BarometerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setLazyTickRate(EVERY_TICKS);
    }

    /**
     * Adds no Create behaviours; the barometer needs only lazyTick and its own fields.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        // Only the server computes readings, and clients get them through sendData. Virtual block
        // entities are skipped as well.
        if (!(level instanceof ServerLevel server) || isVirtual()) return;

        // Read on every tick, so a config change takes effect at the next lazy tick.
        int warnNow = AtmosConfig.frontWarnMinutes();
        // The dimension id and the block's X and Z select the column. The clock passed in is
        // wall-clock milliseconds, not game time.
        int now = Weather.minutesUntil(
                server.dimension().location().toString(),
                worldPosition.getX(), worldPosition.getZ(),
                System.currentTimeMillis(), warnNow);
        int signalNow = FrontRule.signal(now, warnNow);
        // Neighbours are updated only on a change, so a steady reading does not cause a block
        // update every second.
        if (signalNow != signal) {
            signal = signalNow;
            server.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
        // Warn is part of this test, so a config change on its own still resyncs the clear-sky
        // line.
        if (now != minutes || warnNow != warn) {
            minutes = now;
            warn = warnNow;
            sendData();
        }
    }

    /** What this barometer tells a comparator. */
    int signal() {
        // Server-side value only. On a client it stays at its initial 0, because read never sets
        // it.
        return signal;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        GoggleLines.add(tooltip, Component.translatable("polis_atmos.goggles.barometer.title"), ChatFormatting.GRAY);
        if (minutes == UNREAD) return true;
        // Order matters here: -2 is tested before the general negative case, so a front that is
        // home is not reported as clear. For example, -1 shows the clear line with warn, 0 shows
        // overhead, and 15 shows the coming line with 15.
        if (minutes == -2) {
            GoggleLines.add(tooltip,
                    Component.translatable("polis_atmos.goggles.barometer.home"), ChatFormatting.GRAY);
        } else if (minutes < 0) {
            GoggleLines.add(tooltip,
                    Component.translatable("polis_atmos.goggles.barometer.clear", warn), ChatFormatting.GREEN);
        } else if (minutes == 0) {
            GoggleLines.add(tooltip,
                    Component.translatable("polis_atmos.goggles.barometer.overhead"), ChatFormatting.RED);
        } else {
            GoggleLines.add(tooltip,
                    Component.translatable("polis_atmos.goggles.barometer.coming", minutes), ChatFormatting.GOLD);
        }
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Disk saves leave the reading out; only sync packets carry it.
        if (clientPacket) {
            tag.putInt("Minutes", minutes);
            tag.putInt("Warn", warn);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) {
            // Reads back the same keys that write puts into client packets.
            minutes = tag.getInt("Minutes");
            warn = tag.getInt("Warn");
        }
    }
}
