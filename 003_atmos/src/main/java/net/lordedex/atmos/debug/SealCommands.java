package net.lordedex.atmos.debug;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.lordedex.atmos.seal.Cells;
import net.lordedex.atmos.seal.FaceRule;
import net.lordedex.atmos.seal.Fill;
import net.lordedex.atmos.seal.Rooms;
import net.lordedex.atmos.seal.SealSettings;
import net.lordedex.atmos.seal.Volume;
import net.lordedex.atmos.seal.Volumes;

/**
 * {@code /polis_atmos} seal diagnostics. {@code seal} reports the volume at a position: its state,
 * stop reason, size against capacity, reserve and last fill cost. {@code bench} times complete
 * fills at a position, room invalidation and queue drain, face mask lookups, and reports collected
 * tick statistics. All of it is operator only because the benchmarks put real load on the server.
 */
public final class SealCommands {
    private static final int OPERATOR = 2;

    /**
     * Caps the limit argument passed to each bench fill.
     */
    private static final int MAX_LIMIT = 200_000;
    /**
     * Caps the runs argument, which also sizes the timing array.
     */
    private static final int MAX_RUNS = 50;

    private static final int INVALIDATIONS = 10_000;
    private static final int FACE_LOOKUPS = 200_000;
    private static final double NANOS_PER_MS = 1_000_000.0;

    private SealCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        var root = Commands.literal("polis_atmos");

        // Report the volume at one cell: state, stop reason, size against capacity, reserve,
        // leak path length, last fill cost and whether the cell is served.
        root.then(Commands.literal("seal")
                .requires(s -> s.hasPermission(OPERATOR))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(c -> seal(c.getSource(), BlockPosArgument.getLoadedBlockPos(c, "pos")))));

        var bench = Commands.literal("bench")
                .requires(s -> s.hasPermission(OPERATOR))

                // Warn first; the timed run only starts with the confirm literal.
                .then(Commands.literal("rooms")
                        .executes(c -> warnRooms(c.getSource()))
                        .then(Commands.literal("confirm")
                                .executes(c -> benchRooms(c.getSource()))))

                .then(Commands.literal("tick")
                        .executes(c -> benchTick(c.getSource())));

        // Without a runs argument the bench does a single run.
        bench.then(Commands.argument("pos", BlockPosArgument.blockPos())
                .then(Commands.argument("limit", IntegerArgumentType.integer(1, MAX_LIMIT))
                        .executes(c -> bench(c, 1))
                        .then(Commands.argument("runs", IntegerArgumentType.integer(1, MAX_RUNS))
                                .executes(c -> bench(c, IntegerArgumentType.getInteger(c, "runs"))))));

        root.then(bench);

        event.getDispatcher().register(root);
    }

    private static int seal(CommandSourceStack source, BlockPos pos) {
        ServerLevel level = source.getLevel();
        Rooms rooms = Volumes.rooms(level);

        // Look the cell up with volumeOf first, then fall back to volumeAt.
        Volume v = rooms.volumeOf(pos.asLong());
        if (v == null) {
            v = rooms.volumeAt(pos.asLong());
        }

        boolean served = Volumes.served(level, pos);

        if (v == null) {
            source.sendSuccess(() -> Component.translatable("polis_atmos.command.seal.none", served), false);
            return 0;
        }

        // Report a follower through its group leader when the leader is known.
        Volume report = v.follower() ? rooms.volumeOf(v.leader()) : null;
        if (report == null) {
            report = v;
        }
        // Effectively final copy, so the message lambda can capture it.
        final Volume r = report;

        source.sendSuccess(() -> Component.translatable("polis_atmos.command.seal.state",
                r.state().name(), r.stop().name(),
                r.cells().size(), r.capacity(),
                Math.round(r.reserve()), r.leakPath().length, ms(r.lastFillNanos()), served), false);
        // The result is the cell count of the reported volume, so a follower yields its leader's
        // size. No volume yields 0.
        return report.cells().size();
    }

    // Runs complete fills at pos and reports the last fill with the median, fastest and slowest
    // run time.
    private static int bench(CommandContext<CommandSourceStack> c, int runs) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
        int limit = IntegerArgumentType.getInteger(c, "limit");
        ServerLevel level = source.getLevel();

        // Each run times both creating the fill and stepping it to its end. Only the last run's
        // fill is kept for the report.
        long[] nanos = new long[runs];
        Fill last = null;
        for (int i = 0; i < runs; i++) {
            long t0 = System.nanoTime();
            last = Volumes.benchFill(level, pos, limit);
            while (last.step(Integer.MAX_VALUE) == Fill.Outcome.RUNNING) {
                // drive the fill to its natural end
            }
            nanos[i] = System.nanoTime() - t0;
        }
        // Sorted ascending, index 0 is the fastest run, runs - 1 the slowest and runs / 2 the
        // median. For an even count this is the upper middle; for example, runs 4 reads index 2.
        Arrays.sort(nanos);
        Fill f = last;
        source.sendSuccess(() -> Component.translatable("polis_atmos.command.bench",
                f.outcome().name(), f.cause().name(), f.size(), f.processed(),
                ms(nanos[runs / 2]), ms(nanos[0]), ms(nanos[runs - 1]), runs), false);
        return f.size();
    }

    private static int warnRooms(CommandSourceStack source) {
        int existing = Volumes.rooms(source.getLevel()).volumes().size();
        source.sendSuccess(() -> Component.translatable("polis_atmos.command.bench.rooms_confirm", existing), false);
        return 0;
    }

    private static int benchRooms(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        Rooms rooms = Volumes.rooms(level);
        List<Volume> volumes = new ArrayList<>(rooms.volumes());
        if (volumes.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("polis_atmos.command.seal.none", false), false);
            return 0;
        }

        // Seeded with the room count, so the same set of rooms draws the same sample cells on a
        // repeat run.
        Random random = new Random(volumes.size());
        long[] targets = new long[INVALIDATIONS];
        for (int i = 0; i < targets.length; i++) {
            Volume volume = volumes.get(random.nextInt(volumes.size()));
            // Sample cells fall inside the volume's bounding box but need not be cells of the
            // volume itself.
            targets[i] = inside(volume.bounds(), random);
        }

        // Time point invalidations separately from draining the rebuild queue.
        long start = System.nanoTime();
        for (long target : targets) {
            rooms.invalidate(target);
        }
        long invalidateNanos = System.nanoTime() - start;

        // Drop every room, then drain the queue one budgeted tick per call.
        rooms.invalidateAll();
        // Draining with the configured per-tick budget makes crossingTicks the number of ticks a
        // full rebuild needs.
        int budget = SealSettings.fromConfig().budgetPerTick();
        int crossingTicks = 0;
        long totalDrain = 0L;
        long worstDrain = 0L;
        while (rooms.queued() > 0) {
            long drained = System.nanoTime();
            rooms.tick(budget);
            long nanos = System.nanoTime() - drained;
            totalDrain += nanos;
            worstDrain = Math.max(worstDrain, nanos);
            crossingTicks++;
        }

        // Time face mask lookups, rotating through the sampled cells.
        var probe = new BlockPos.MutableBlockPos();
        start = System.nanoTime();
        for (int i = 0; i < FACE_LOOKUPS; i++) {
            // 200,000 lookups over 10,000 samples hit each sampled cell 20 times.
            long cell = targets[i % targets.length];
            probe.set(Cells.x(cell), Cells.y(cell), Cells.z(cell));
            // The returned mask is discarded, since only the time counts.
            FaceRule.mask(level, probe, level.getBlockState(probe));
        }
        long faceNanos = System.nanoTime() - start;

        int n = volumes.size();
        int ticks = crossingTicks;
        long worst = worstDrain;
        long drain = totalDrain;
        // Average microseconds per point invalidation. For example, 25,000,000 ns in total gives
        // 2.50.
        String point = String.format(Locale.ROOT, "%.2f", invalidateNanos / 1_000.0 / INVALIDATIONS);
        // Average nanoseconds per face mask lookup.
        String face = String.format(Locale.ROOT, "%.0f", faceNanos / (double) FACE_LOOKUPS);
        source.sendSuccess(() -> Component.translatable("polis_atmos.command.bench.rooms",
                n, INVALIDATIONS, point, ticks, ms(drain), ms(worst), face), false);
        return n;
    }

    private static int benchTick(CommandSourceStack source) {
        long[] stats = Volumes.takeTickStats();
        long ticks = stats[0];
        // With no collected ticks the average is 0 instead of a division by zero. The division of
        // nanos is integer division.
        String average = ticks == 0 ? "0" : ms(stats[1] / ticks);
        source.sendSuccess(() -> Component.translatable("polis_atmos.command.bench.tick", ticks, average, ms(stats[2])), false);
        return (int) ticks;
    }

    private static long inside(int[] bounds, Random random) {
        // bounds holds min x, y, z at 0 to 2 and the inclusive max at 3 to 5. The +1 makes the max
        // reachable; for example, x 10 to 12 gives nextInt(3), so 10, 11 or 12.
        return Cells.pack(bounds[0] + random.nextInt(bounds[3] - bounds[0] + 1),
                bounds[1] + random.nextInt(bounds[4] - bounds[1] + 1),
                bounds[2] + random.nextInt(bounds[5] - bounds[2] + 1));
    }

    private static String ms(long nanos) {
        // For example, 1,234,567 ns prints as 1.235.
        return String.format(Locale.ROOT, "%.3f", nanos / NANOS_PER_MS);
    }
}
