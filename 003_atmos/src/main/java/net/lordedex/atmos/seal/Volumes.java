package net.lordedex.atmos.seal;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The static face the rest of the mod touches: block changes report here,
 * queries are answered here, and the server tick drives the scheduler here.
 */
public final class Volumes {

    /**
     * One Rooms per dimension. Only rooms() creates one, and forget() drops it.
     */
    private static final Map<ResourceKey<Level>, Rooms> ROOMS = new HashMap<>();

    private static int ticks;

    // Tick timing, accumulated until takeTickStats clears it.
    private static long statTicks;
    private static long statNanos;
    private static long statWorst;

    private Volumes() {
    }

    public static Rooms rooms(ServerLevel level) {
        return ROOMS.computeIfAbsent(level.dimension(), k -> new Rooms(new LevelGrid(level)));
    }

    public static Rooms existing(ServerLevel level) {
        return ROOMS.get(level.dimension());
    }

    /** The volume at this block, or null. */
    public static Volume at(ServerLevel level, BlockPos pos) {
        // A plain get, so queries on a level with no seals never create a Rooms.
        Rooms rooms = ROOMS.get(level.dimension());
        return rooms == null ? null : rooms.volumeAt(pos.asLong());
    }

    /** Some volume serves this cell. */
    public static boolean served(ServerLevel level, BlockPos pos) {
        return servingAt(level, pos) != null;
    }

    /** The volume serving this cell, or null. */
    public static Volume servingAt(ServerLevel level, BlockPos pos) {
        Rooms rooms = ROOMS.get(level.dimension());
        return rooms == null ? null : rooms.servingAt(pos.asLong());
    }

    /** A solve near this cell has not finished yet. */
    public static boolean pendingNear(ServerLevel level, BlockPos pos) {
        Rooms rooms = ROOMS.get(level.dimension());
        return rooms != null && rooms.pendingNear(pos.asLong(), SealSettings.fromConfig().maxExtent());
    }

    /** This cell's share of the room's reserve, 0 when the level has no rooms. */
    public static double reserveAt(ServerLevel level, BlockPos pos) {
        Rooms rooms = ROOMS.get(level.dimension());
        return rooms == null ? 0.0 : rooms.reserveShare(pos.asLong(), SealSettings.fromConfig().reserveSeconds());
    }

    /**
     * The leak path of the room at this block, resolved through its leader;
     * empty unless that room is leaking.
     */
    public static long[] leakFor(ServerLevel level, BlockPos pos) {
        Rooms rooms = ROOMS.get(level.dimension());
        if (rooms == null) {
            return new long[0];
        }
        // Try the block as a volume's origin first, then as a cell inside some volume.
        Volume v = rooms.volumeOf(pos.asLong());
        if (v == null) {
            v = rooms.volumeAt(pos.asLong());
        }
        // A follower's own state is not the verdict; its leader's is, so the leak path comes from
        // the leader.
        if (v != null && v.follower()) {
            v = rooms.volumeOf(v.leader);
        }
        return v != null && v.state() == Volume.State.LEAKING ? v.leakPath() : new long[0];
    }

    public static void attach(ServerLevel level, BlockPos pos, ScrubberHandle handle) {
        rooms(level).attach(pos.asLong(), handle);
    }

    public static void detach(ServerLevel level, BlockPos pos) {
        Rooms rooms = ROOMS.get(level.dimension());
        if (rooms != null) {
            rooms.detach(pos.asLong());
        }
    }

    /** A block changed shape — its derived state is no longer true. */
    public static void invalidate(Level level, BlockPos pos) {
        Rooms rooms = ROOMS.get(level.dimension());
        if (rooms != null) {
            rooms.invalidate(pos.asLong());
        }
    }

    public static void forget(Level level) {
        ROOMS.remove(level.dimension());
    }

    /** Runs the per-tick work under this tick's budget, then the once-a-second work, and times it. */
    public static void tick(MinecraftServer server) {
        // The timing covers the once-a-second work as well, so statWorst includes those heavier
        // ticks.
        long t0 = System.nanoTime();
        run(server);
        long spent = System.nanoTime() - t0;
        statTicks++;
        statNanos += spent;
        statWorst = Math.max(statWorst, spent);
    }

    /**
     * The tick time since the last call — ticks, total ns, worst ns — and the
     * accumulator clears.
     */
    public static long[] takeTickStats() {
        // Read the totals before clearing them, so each call reports only what happened since the
        // previous call.
        long[] taken = new long[]{statTicks, statNanos, statWorst};
        statTicks = 0;
        statNanos = 0;
        statWorst = 0;
        return taken;
    }

    /** A fill on a throwaway grid, for benchmarking. */
    public static net.lordedex.atmos.seal.Fill benchFill(ServerLevel level, BlockPos origin, int limit) {
        return new net.lordedex.atmos.seal.Fill(
                new net.lordedex.atmos.seal.LevelGrid(level),
                origin.asLong(), limit, SealSettings.fromConfig().maxExtent());
    }

    private static void run(MinecraftServer server) {
        SealSettings s = SealSettings.fromConfig();

        // One budget is shared across every level. Each Rooms returns what it spent, and levels
        // reached after it runs out are skipped for this tick.
        int budget = s.budgetPerTick();
        for (ServerLevel level : server.getAllLevels()) {
            Rooms rooms = ROOMS.get(level.dimension());
            if (rooms == null || budget <= 0) {
                continue;
            }
            budget -= rooms.tick(budget);
        }

        // The counter advances on every call. What follows runs on every 20th tick, once a second
        // at 20 ticks per second.
        if (++ticks % 20 != 0) {
            return;
        }

        int second = ticks / 20;
        for (ServerLevel level : server.getAllLevels()) {
            Rooms rooms = ROOMS.get(level.dimension());
            if (rooms == null) {
                continue;
            }
            // Creatures are recounted every fifth second, i.e. every 100 ticks.
            if (second % 5 == 0) {
                countCreatures(level, rooms);
            }
            rooms.invalidateDue(second, s.fallbackSeconds());
            rooms.second(s);
        }
    }

    /** Counts living entities inside each sealed leading volume, searched within its bounds. */
    private static void countCreatures(ServerLevel level, Rooms rooms) {
        for (Volume v : rooms.volumes()) {
            if (v.state() != Volume.State.SEALED || v.follower()) {
                continue;
            }
            int[] b = v.bounds();
            // Bounds are inclusive block coordinates, but an AABB's max is the far face, hence +1.
            // Bounds 0..2 give a box 0..3 covering three blocks.
            AABB box = new AABB(b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1);
            int n = level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> v.cells().contains(e.blockPosition().asLong())).size();
            rooms.countCreatures(v, n);
        }
    }
}
