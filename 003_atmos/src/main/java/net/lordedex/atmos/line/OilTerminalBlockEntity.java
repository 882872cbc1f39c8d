/*
 * Keeps a cached copy of the line's weekly totals (crossed, by train, out) and shows them in two
 * ways. On the server, tick() polls the ledger every EVERY_TICKS game ticks and, when any total
 * changes, stores it and pushes a block update. The update tag carries the three totals to the
 * client, loadAdditional reads them back, and describe() builds the goggle lines from them. read()
 * instead asks the ledger afresh for the clicking player and answers in chat, including that
 * player's own share.
 */
package net.lordedex.atmos.line;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.lordedex.api.LineWeek;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.create.TerminalGoggles;

/**
 * Shows the line's week: what crossed, what went by train, and what went out.
 */
public class OilTerminalBlockEntity extends BlockEntity {

    /**
     * At 20 ticks per second this is a poll every 5 seconds.
     */
    private static final int EVERY_TICKS = 100;

    /**
     * Keys shared by getUpdateTag and loadAdditional, so the two sides must use the same names.
     */
    private static final String CROSSED = "crossed";
    private static final String BY_TRAIN = "by_train";
    private static final String OUT = "out";

    /**
     * The week as last read, for the goggle readout.
     */
    private long crossed;
    private long byTrain;
    private long out;

    public OilTerminalBlockEntity(BlockPos pos,
                                  BlockState state) {
        super(LineRegistry.OIL_TERMINAL_BE.get(), pos, state);
    }

    /**
     * Returns the TerminalGoggles variant only when the "create" mod is loaded, so that class is
     * reached only when Create is present.
     */
    public static OilTerminalBlockEntity make(BlockPos pos, BlockState state) {
        return ModList.get().isLoaded("create")
                ? TerminalGoggles.make(pos, state)
                : new OilTerminalBlockEntity(pos, state);
    }

    /**
     * Keep the goggle readout warm by reading the week every EVERY_TICKS ticks.
     */
    void tick() {
        // Runs only on the server and only when game time is a multiple of 100. For example, tick
        // 1,200 polls and tick 1,250 returns.
        if (level == null || level.isClientSide || level.getGameTime() % EVERY_TICKS != 0) {
            return;
        }
        // Passes null for the player, unlike read(), because only the shared totals are cached.
        LineWeek week = PolisApi.records().lineWeek(null);
        // A block update is sent only when a total changed, so an unchanged week costs no packet.
        if (week.crossed() != crossed || week.byTrain() != byTrain || week.out() != out) {
            this.crossed = week.crossed();
            this.byTrain = week.byTrain();
            this.out = week.out();
            // so the client's goggle readout actually updates
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * State the week to whoever is asking, then their own share of it.
     */
    void read(ServerPlayer player) {
        LineWeek week = PolisApi.records().lineWeek(player.getUUID());

        player.displayClientMessage(
                Component.translatable("polis_atmos.terminal.week",
                                week.crossed(), week.byTrain(), week.out())
                        .withStyle(ChatFormatting.GOLD),
                false);

        // Ceiling division to whole buckets. 0 mb gives 0, 1 mb gives 1, 1,000 mb gives 1, and
        // 1,001 mb gives 2, so a part bucket counts as a whole one owed.
        long owed = (week.owedMb() + 1_000L - 1L) / 1_000L;
        player.displayClientMessage(
                Component.translatable("polis_atmos.terminal.mine", week.mine(), owed)
                        .withStyle(ChatFormatting.GRAY),
                false);
        player.displayClientMessage(
                Component.translatable("polis_atmos.terminal.how")
                        .withStyle(ChatFormatting.GRAY),
                false);
    }

    /**
     * Get the week to feed the goggles.
     */
    public List<Component> describe() {
        // Reads the cached fields, not the ledger, so on the client it shows whatever the last
        // update carried; the "home" line shows crossed.
        return List.of(
                Component.translatable("polis_atmos.goggles.terminal.title")
                        .withStyle(ChatFormatting.GRAY),
                Component.translatable("polis_atmos.goggles.terminal.home", crossed)
                        .withStyle(ChatFormatting.GOLD),
                Component.translatable("polis_atmos.goggles.terminal.by_train", byTrain)
                        .withStyle(ChatFormatting.GOLD),
                Component.translatable("polis_atmos.goggles.terminal.out", out)
                        .withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getLong yields 0 for an absent key, so a tag without totals reads as an empty week.
        this.crossed = tag.getLong(CROSSED);
        this.byTrain = tag.getLong(BY_TRAIN);
        this.out = tag.getLong(OUT);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // A fresh tag holding only the three totals, which is all the client readout needs.
        CompoundTag tag = new CompoundTag();
        tag.putLong(CROSSED, crossed);
        tag.putLong(BY_TRAIN, byTrain);
        tag.putLong(OUT, out);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The default create(this) fills the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
