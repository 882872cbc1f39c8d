/*
 * Once every 20 server ticks, samples every player's position into a Movement track and marks
 * players who moved far enough in the last minute as moving. It then steps nerve by one second for
 * each player that ExposureTicker does not exempt. Movement tracks persist between ticks in a
 * static map keyed by UUID and are dropped on logout. The same data also feeds the mining slowdown
 * and the public readers shown and movedLastMinute.
 */
package net.lordedex.atmos.nerve;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.post.Mess;
import net.lordedex.atmos.registry.AtmosAttachments;
import net.lordedex.atmos.seal.Volumes;

/**
 * Drives the stock once a second: samples every player's movement, counts
 * moving allies, and steps each non-exempt player's nerve.
 */
public final class NerveTicker {

    /**
     * Each track outlives single ticks because Movement keeps a minute of steps; onLogout is what
     * removes entries.
     */
    private static final Map<UUID, Movement> MOVEMENT = new HashMap<>();

    private static final int TICKS_PER_SECOND = 20;
    private static final long MILLIS_PER_SECOND = 1000;

    private NerveTicker() {
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // With 20 ticks per second this runs at tick 0, 20, 40 and so on.
        if (server.getTickCount() % TICKS_PER_SECOND != 0) {
            return;
        }
        // Movement windows are counted in wall-clock seconds, so a step sampled at second 100
        // drops out once now reaches 160.
        long now = System.currentTimeMillis() / MILLIS_PER_SECOND;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        double moveThreshold = AtmosConfig.ALLY_MOVED_BLOCKS.get();
        Set<UUID> moving = new HashSet<>();
        for (ServerPlayer player : players) {
            // A new track's first sample only sets the start point, so a fresh player counts as
            // moving no earlier than their second sample.
            Movement track = MOVEMENT.computeIfAbsent(player.getUUID(), ignored -> new Movement());
            track.sample(now, player.getX(), player.getY(), player.getZ());
            // Exempt players are sampled too, so they can still count as moving allies for others.
            if (track.movedLastMinute(now) >= moveThreshold) {
                moving.add(player.getUUID());
            }
        }

        // Rates are read once per second and shared by every player in this pass.
        Nerve.Rates rates = AtmosConfig.nerveRates();
        for (ServerPlayer player : players) {
            // Exempt players keep their stored nerve unchanged.
            if (ExposureTicker.exempt(player)) {
                continue;
            }
            tickOne(player, players, moving, rates);
        }
    }

    private static void tickOne(ServerPlayer player, List<ServerPlayer> players,
                                Set<UUID> moving, Nerve.Rates rates) {
        // The attachment is mutated in place, so the new value is what gets saved.
        var data = player.getData(AtmosAttachments.NERVE);
        int layer = ExposureTicker.layerOf(player);

        // Below the shown layers only the safe rate and the floor apply.
        if (!Nerve.shown(layer, rates)) {
            // Dark, served and allies do not matter here, because step takes the safe rate before
            // checking them; only the floor bounds the result.
            data.nerve = Nerve.step(data.nerve,
                    new Nerve.Inputs(layer, false, false, 0, 1, Mess.floor(player)), rates, 1);
            return;
        }

        ServerLevel level = player.serverLevel();
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        // Dark means the brightest raw light at the eye block is 4 or less.
        boolean dark = Nerve.dark(level.getMaxLocalRawBrightness(eye));
        boolean served = Volumes.served(level, eye);
        int allies = movingAllies(player, players, moving);

        // With no factors registered the product is 1, leaving drain as configured.
        double protection = NerveFactors.of(player);
        Nerve.Inputs inputs = new Nerve.Inputs(layer, dark, served, allies, protection, Mess.floor(player));

        // Each call stands for one second.
        data.nerve = Nerve.step(data.nerve, inputs, rates, 1);
    }

    private static int movingAllies(ServerPlayer player, List<ServerPlayer> players, Set<UUID> moving) {
        double radius = AtmosConfig.ALLY_RADIUS.get();
        double radiusSq = radius * radius;
        int count = 0;
        for (ServerPlayer other : players) {
            // Ignores the player themself, players in another level and spectators.
            if (other == player || other.level() != player.level() || other.isSpectator()) {
                continue;
            }
            // Squared distances avoid a square root: a radius of 16 compares against 256.
            if (moving.contains(other.getUUID()) && other.distanceToSqr(player) <= radiusSq) {
                count++;
            }
        }
        return count;
    }

    /**
     * What the view may show, or -1 when the player has no layer or is below
     * the shown layers.
     */
    public static int shown(ServerPlayer player) {
        int layer = ExposureTicker.layerOf(player);
        // -1 from layerOf means the player has no layer.
        if (layer == -1 || !Nerve.shown(layer, AtmosConfig.nerveRates())) {
            return -1;
        }
        // Rounded to the nearest whole number, so 49.5 shows as 50.
        return (int) Math.round(player.getData(AtmosAttachments.NERVE).nerve);
    }

    /** Slows mining while shown nerve is below the strain threshold. */
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Only players whose nerve is shown are slowed.
        if (!(event.getEntity() instanceof ServerPlayer player) || shown(player) < 0) {
            return;
        }
        // Compares the unrounded stored nerve, not the rounded value shown.
        if (player.getData(AtmosAttachments.NERVE).nerve
                < AtmosConfig.STRAIN_BELOW.get()) {
            // Multiplies the current new speed, so it combines with speed changes already applied
            // to the event.
            event.setNewSpeed(event.getNewSpeed() * AtmosConfig.STRAIN_MINING.get().floatValue());
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this the static map would keep a track for every player who ever joined.
        MOVEMENT.remove(event.getEntity().getUUID());
    }

    /** Distance the player moved in the last minute, or 0 if they are not tracked. */
    public static double movedLastMinute(ServerPlayer player) {
        Movement track = MOVEMENT.get(player.getUUID());
        // Reading also runs forget on the track, dropping steps older than the window.
        return track == null ? 0 : track.movedLastMinute(System.currentTimeMillis() / MILLIS_PER_SECOND);
    }
}
