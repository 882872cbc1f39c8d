/*
 * Reads a single Heart position from the config and, on server ticks, sends each qualifying player
 * a compass bearing towards it as a network pulse. location() is the shared gate. The tick and the
 * status, register, restart and still subcommands all stop early when it is empty. altar and won
 * do not consult it. The operator commands under polis_atmos heart read and drive the per-server
 * HeartSeason state. bearing() and offset() are the two directions of the same compass convention:
 * one turns an XZ offset into degrees, the other turns degrees back into an XZ offset.
 */
package net.lordedex.atmos.heart;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.net.AtmosNet;
import net.lordedex.atmos.net.AtmosPayloads;

/**
 * The Heart: a configured location whose bearing is pulsed to players deep enough in its
 * dimension, plus the operator commands that control its season.
 */
public final class Heart {
    private Heart() {}

    /** The configured Heart, or empty while it is unplaced or its dimension id is junk. */
    public static Optional<GlobalPos> location() {
        // A disabled Heart counts as unplaced, so pulses stop and the commands report it unplaced
        // even when coordinates are set.
        if (!AtmosConfig.heartEnabled()) return Optional.empty();
        // tryParse yields null for a malformed id instead of throwing, which lets a bad dimension
        // string fall through to empty below.
        ResourceLocation dim = ResourceLocation.tryParse(AtmosConfig.heartDimension());
        if (dim == null) return Optional.empty();
        return Optional.of(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dim),
                new BlockPos(AtmosConfig.heartX(), AtmosConfig.heartY(), AtmosConfig.heartZ())));
    }

    /**
     * Compass bearing of the offset {@code (dx, dz)} in Minecraft's convention:
     * 0 = north (−Z), 90 = east (+X). A zero offset gives 0.
     */
    public static float bearing(double dx, double dz) {
        if (dx == 0 && dz == 0) return 0f;
        // atan2 takes dx first and the negated dz second so that north comes out as 0. An offset
        // of (0, −10) gives atan2(0, 10) = 0, (10, 0) gives 90, and (0, 10) gives 180.
        double bearing = Math.toDegrees(Math.atan2(dx, -dz)); // −180..180, 0 = north
        // Shifts the −180..180 range into 0..360. West, (−10, 0), comes out of atan2 as −90 and
        // becomes 270.
        return (float) ((bearing + 360.0) % 360.0);
    }

    /**
     * Runs after each server tick and only delegates, so tick can also be driven directly with a
     * server.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        tick(event.getServer());
    }

    // Every configured pulse period, each player in the Heart's dimension who is at or below
    // the configured layer is sent the bearing towards the Heart.
    public static void tick(MinecraftServer server) {
        // The config gives seconds, and at 20 ticks per second a 5-second period means a pulse on
        // every 100th tick of the server's tick count.
        int cadenceTicks = AtmosConfig.heartPulseSeconds() * 20;
        if (server.getTickCount() % cadenceTicks != 0) return;
        Optional<GlobalPos> gate = location();
        if (gate.isEmpty()) return;
        BlockPos pos = gate.get().pos();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players in other dimensions are skipped even when they are close in raw coordinates,
            // since the coordinates only mean anything inside the Heart's dimension.
            if (!player.level().dimension().equals(gate.get().dimension())) continue;
            // A player whose layer number from ExposureTicker is below the configured threshold
            // gets nothing. Only that layer number or higher passes.
            if (ExposureTicker.layerOf(player) < AtmosConfig.heartPulseFromLayer()) continue;
            // Aims at the centre of the Heart block by adding 0.5. With the Heart at x=10, z=10
            // and the player at (10.5, 20.5), the offset is (0, −10), giving bearing 0, north.
            float angle = bearing(pos.getX() + 0.5 - player.getX(), pos.getZ() + 0.5 - player.getZ());
            AtmosNet.toPlayer(player, new AtmosPayloads.Pulse(angle));
        }
    }

    /**
     * World-XZ offset along a compass bearing: {@code (sin, −cos) × radius}.
     * +X is east and −Z is north, so 0° points north, 90° east, 180° south.
     */
    public static double[] offset(float windDegrees, double radius) {
        // Inverse of bearing. With 90° and radius 2, sin gives 1 × 2 = 2 and −cos gives about 0,
        // so the result is (2, 0), which bearing maps back to 90.
        double rad = Math.toRadians(windDegrees);
        return new double[]{Math.sin(rad) * radius, -Math.cos(rad) * radius};
    }

    /** {@code /polis_atmos heart ...} — operator control of the Heart. */
    public static void commands(RegisterCommandsEvent event) {
        // Each executes returns the Brigadier result count: 0 when nothing was done, otherwise 1
        // or the number of things affected.
        event.getDispatcher().register(
                Commands.literal("polis_atmos")
                        .then(Commands.literal("heart")
                                .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("status").executes(ctx -> {
                                    MinecraftServer server = ctx.getSource().getServer();
                                    Optional<GlobalPos> gate = location();
                                    if (gate.isEmpty()) {
                                        ctx.getSource().sendSuccess(() -> Component.translatable("polis_atmos.heart.status_unplaced"), false);
                                        // An unplaced Heart is reported through a success message,
                                        // yet the result is 0.
                                        return 0;
                                    }
                                    HeartSeason season = HeartSeason.of(server);
                                    if (HeartSeason.stilled(server)) {
                                        // stilledUntil is compared against wall-clock milliseconds
                                        // and clamped at zero, so an expiry that has already
                                        // passed reads as 0 rather than negative.
                                        long remaining = Math.max(0, season.stilledUntil() - System.currentTimeMillis());
                                        // Under one hour the reply shows minutes, at least 1, so
                                        // 30 s left shows 1 rather than 0. From one hour up it
                                        // shows whole hours truncated, so 5,400,000 ms (90
                                        // minutes) shows 1.
                                        Component line = remaining < 3_600_000L
                                                ? Component.translatable("polis_atmos.heart.status_stilled_minutes",
                                                Math.max(1, remaining / 60_000L))
                                                : Component.translatable("polis_atmos.heart.status_stilled", remaining / 3_600_000L);
                                        ctx.getSource().sendSuccess(() -> line, false);
                                    } else {
                                        // getLevel gives null when that dimension is not present
                                        // on this server. standing then reads as 0 instead of
                                        // failing.
                                        ServerLevel level = server.getLevel(gate.get().dimension());
                                        int standing = level == null ? 0 : season.standing(level);
                                        ctx.getSource().sendSuccess(() -> Component.translatable("polis_atmos.heart.status_beating",
                                                standing, season.valveCount()), false);
                                    }
                                    return 1;
                                }))
                                .then(Commands.literal("register")
                                        .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .executes(ctx -> {
                                            Optional<GlobalPos> gate = location();
                                            ServerLevel level = gate.isEmpty() ? null
                                                    : ctx.getSource().getServer().getLevel(gate.get().dimension());
                                            if (level == null) {
                                                ctx.getSource().sendFailure(Component.translatable("polis_atmos.heart.status_unplaced"));
                                                return 0;
                                            }
                                            // The count that register returns is both reported and
                                            // used as the command result.
                                            int found = HeartSeason.of(ctx.getSource().getServer())
                                                    .register(level, gate.get().pos(), AtmosConfig.heartRegisterRadius());
                                            ctx.getSource().sendSuccess(() -> Component.translatable("polis_atmos.heart.registered", found), false);
                                            return found;
                                        }))
                                .then(Commands.literal("altar")
                                        .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                .executes(ctx -> {
                                                    // getLoadedBlockPos fails the command when the
                                                    // position is unloaded or outside the world, so only
                                                    // loaded positions reach altar.
                                                    BlockPos altar = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
                                                    // This does not consult location(), so an altar can
                                                    // be recorded while the Heart is unplaced.
                                                    HeartSeason.of(ctx.getSource().getServer()).altar(altar);
                                                    ctx.getSource().sendSuccess(() -> Component.translatable(
                                                            "polis_atmos.heart.altar_set", altar.toShortString()), false);
                                                    return 1;
                                                })))
                                .then(Commands.literal("won")
                                        .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .executes(ctx -> {
                                            // Gated on the command's source entity through
                                            // fromHeartGate. When that check fails the result is 0
                                            // and no message is sent here.
                                            if (!HeartSeason.fromHeartGate(ctx.getSource().getEntity())) return 0;
                                            // Uses the source's own level and position rather than
                                            // the configured Heart, and maps won's boolean to 1 or
                                            // 0.
                                            return HeartSeason.won(ctx.getSource().getLevel(), ctx.getSource().getPosition()) ? 1 : 0;
                                        }))
                                .then(Commands.literal("restart")
                                        .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .executes(ctx -> {
                                            Optional<GlobalPos> gate = location();
                                            ServerLevel level = gate.isEmpty() ? null
                                                    : ctx.getSource().getServer().getLevel(gate.get().dimension());
                                            if (level == null) {
                                                ctx.getSource().sendFailure(Component.translatable("polis_atmos.heart.status_unplaced"));
                                                return 0;
                                            }
                                            HeartSeason.of(ctx.getSource().getServer()).restart(level);
                                            // Passes true, so unlike the other replies the restart
                                            // is also broadcast to other operators and logged.
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.translatable("polis_atmos.heart.restarted"), true);
                                            return 1;
                                        }))
                                .then(Commands.literal("still")
                                        .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .then(Commands.argument("players", EntityArgument.players())
                                                .executes(ctx -> {
                                                    // Only the placed check matters here; the Heart's
                                                    // level is not looked up.
                                                    if (location().isEmpty()) {
                                                        ctx.getSource().sendFailure(Component.translatable("polis_atmos.heart.status_unplaced"));
                                                        return 0;
                                                    }
                                                    // Players are collected as UUIDs, and the number
                                                    // selected becomes the command result.
                                                    List<UUID> victims =
                                                            EntityArgument
                                                                    .getPlayers(ctx, "players").stream()
                                                                    .map(Entity::getUUID).toList();
                                                    HeartSeason.of(ctx.getSource().getServer()).stillNow(ctx.getSource().getServer(), victims);
                                                    return victims.size();
                                                })))));
    }
}
