package net.lordedex.atmos.air;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.registry.AtmosAttachments;
import net.lordedex.atmos.seal.SealSettings;

/**
 * Exposure rules for logins, ender pearls, dimension changes, spawn points
 * and respawns.
 */
public final class Arrivals {

    /** Players whose respawn was moved to world spawn because their bed was not served; kept in memory only. */
    private static final Set<UUID> SENT_HOME = ConcurrentHashMap.newKeySet();

    private Arrivals() {}

    /** A login starts a fresh grace period. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) grace(player);
    }

    /** Pearling into a layer adds the teleport dose. */
    public static void onPearl(EntityTeleportEvent.EnderPearl event) {
        // The pearl never changes dimension, so the layer is looked up in the player's current
        // dimension at the floored target block. A result of -1 means no layer.
        ServerPlayer player = event.getPlayer();
        String dim = player.level().dimension().location().toString();
        int layer = PolisApi.server().layerAt(dim,
                (int) Math.floor(event.getTargetX()), (int) Math.floor(event.getTargetZ()));
        if (layer != -1) ExposureTicker.addDose(player, AtmosConfig.teleport());
    }

    /** Changing dimension into a layer adds the teleport dose. */
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The player's position is read after the change, so this is the layer they arrived in.
        if (event.getEntity() instanceof ServerPlayer player
                && ExposureTicker.layerOf(player) != -1) {
            ExposureTicker.addDose(player, AtmosConfig.teleport());
        }
    }

    /**
     * Records the new spawn point and whether clean air serves it. A cleared
     * spawn point forgets the bed.
     */
    public static void onSetSpawn(PlayerSetSpawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ExposureData data = player.getData(AtmosAttachments.EXPOSURE);
        BlockPos pos = event.getNewSpawn();
        // A null spawn means the spawn point was cleared. An empty dimension marks "no claim", so
        // isBed cannot match until a new spawn is set.
        if (pos == null) {
            data.bedDimension = ""; data.bedServed = false;
            return;
        }
        String dimension = event.getSpawnLevel().location().toString();
        // This must run before the fields below are overwritten. Re-setting the same bed keeps its
        // served state, while a new bed starts unserved.
        boolean exposure = isBed(data, dimension, pos) && data.bedServed;
        data.bedDimension = dimension;
        data.bedPos = pos.asLong();
        ServerLevel level = player.server.getLevel(event.getSpawnLevel());
        // When the spawn level is not loaded, no reading is possible and the state computed above
        // stands. Reach always passes here, but a reading taken during grace leaves that state
        // unchanged.
        data.bedServed = level == null ? exposure
                : BedRule.next(exposure,
                ExposureTicker.cleanAir().at(level, pos.above()),
                BedRule.trusted(level.isLoaded(pos), level.isPositionEntityTicking(pos),
                        true, Exposure.inGrace(System.currentTimeMillis(), data.loginGraceUntil)));
    }

    /**
     * Re-reads the air at the bed while the player is in its dimension and
     * outside grace; only a trusted reading changes the record.
     */
    static void watchBed(ServerPlayer player, ExposureData data, boolean grace) {
        ServerLevel level = player.serverLevel();
        if (grace || !level.dimension().location().toString().equals(data.bedDimension)) return;
        BlockPos pos = BlockPos.of(data.bedPos);
        // Readings taken farther than the seal's maximum extent from the player are untrusted.
        int reach = SealSettings.fromConfig().maxExtent();
        boolean trusted = BedRule.trusted(level.isLoaded(pos),
                level.isPositionEntityTicking(pos), pos.closerThan(player.blockPosition(), reach),
                false);
        data.bedServed = BedRule.next(data.bedServed,
                ExposureTicker.cleanAir().at(level, pos.above()), trusted);
    }

    /** The bed record survives death. */
    public static void onClone(PlayerEvent.Clone event) {
        if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) {
            player.getData(AtmosAttachments.EXPOSURE)
                    .keepBed(event.getOriginal().getData(AtmosAttachments.EXPOSURE));
        }
    }

    /**
     * A respawn point inside a layer is kept only if it is the served bed;
     * otherwise the player respawns at the overworld's shared spawn.
     */
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        // Respawns after the end fight, and respawns outside any layer, are left as they are.
        if (event.isFromEndFight() || !(event.getEntity() instanceof ServerPlayer player)) return;
        DimensionTransition to = event.getDimensionTransition();
        ServerLevel level = to.newLevel();
        BlockPos pos = BlockPos.containing(to.pos());
        int layer = PolisApi.server().layerAt(level.dimension().location().toString(),
                pos.getX(), pos.getZ());
        if (layer == -1) return;
        // The bed must be the actual current respawn point, not just the recorded one.
        if (!bedServed(player)) {
            ServerLevel overworld = player.server.overworld();
            // Finds a valid spot near the shared spawn and uses the bottom centre of that block.
            Vec3 spawn = player.adjustSpawnLocation(overworld, overworld.getSharedSpawnPos())
                    .getBottomCenter();
            event.setDimensionTransition(new DimensionTransition(overworld, spawn, Vec3.ZERO,
                    0, 0, DimensionTransition.DO_NOTHING));
            // The flag is consumed once by onRespawn, which shows the message, or dropped by
            // mustered.
            SENT_HOME.add(player.getUUID());
        }
    }

    /** Drops a pending sent-home notice for the player. */
    public static void mustered(UUID player) { SENT_HOME.remove(player); }

    /**
     * A respawn starts grace, explains a lost bed, and inside a layer raises
     * the dose to the respawn floor.
     */
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.isEndConquered()
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        grace(player);
        // remove returns true only while the flag is present, so the notice is shown at most once
        // per redirect.
        if (SENT_HOME.remove(player.getUUID())) {
            player.displayClientMessage(Component.translatable(
                    "polis_atmos.chat.bed_unserved").withStyle(ChatFormatting.GRAY), false);
        }
        if (ExposureTicker.layerOf(player) != -1) {
            // This raises the dose to the floor without adding to it. A higher dose stays as it
            // is.
            ExposureTicker.raiseDose(player, AtmosConfig.respawn());
        }
    }

    /** Whether the current respawn point is the recorded bed and that bed is served. */
    private static boolean bedServed(ServerPlayer player) {
        ExposureData data = player.getData(AtmosAttachments.EXPOSURE);
        BlockPos pos = player.getRespawnPosition();
        ResourceKey<Level> dimension = player.getRespawnDimension();
        return pos != null && data.bedServed
                && isBed(data, dimension.location().toString(), pos);
    }

    private static boolean isBed(ExposureData data, String dimension, BlockPos pos) {
        return dimension.equals(data.bedDimension) && pos.asLong() == data.bedPos;
    }

    private static void grace(ServerPlayer player) {
        // Grace runs on wall-clock milliseconds rather than ticks. It is not saved, so it exists
        // only after a login or respawn.
        player.getData(AtmosAttachments.EXPOSURE).loginGraceUntil =
                System.currentTimeMillis() + AtmosConfig.loginGraceMillis();
    }
}
