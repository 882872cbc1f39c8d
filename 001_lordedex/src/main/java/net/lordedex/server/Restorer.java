/*
 * Restores a holder's blocks from a recorded session in three stages: a read, a preview and an
 * apply. preview registers a Pending entry and runs prepare on the book's reader, then planned
 * turns the steps into checked Spots and shows them to the requester as client-only block updates
 * under a random token. apply moves that Plan into the applying queue, and tick writes its blocks
 * within a small time budget each call. changed feeds live block changes into every read, preview
 * and running plan, so those positions are skipped. Waiting plans expire after five minutes and
 * running ones stop after ten; stop and forget end all work or one player's work.
 */
package net.lordedex.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.lordedex.Polis;
import net.lordedex.PolisMod;
import net.lordedex.Vanilla;
import net.lordedex.land.Title;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.watch.Act;
import net.lordedex.watch.Actor;
import net.lordedex.watch.Query;
import net.lordedex.watch.RestorePlan;
import net.lordedex.watch.RestoreRequest;
import net.lordedex.watch.Sessions;
import net.lordedex.watch.WatchBook;

public final class Restorer {
    /**
     * Blocks in this tag are never restored, whether they are the target or the expected state;
     * the tag is checked when planning and again at write time.
     */
    private static final TagKey<Block> NOT_RESTORED = TagKey.create(
        Registries.BLOCK, Vanilla.id("not_restored")
    );
    /**
     * A preview must be applied within 300,000 ms (five minutes), or apply refuses it and tick
     * drops it.
     */
    private static final long PLAN_MILLIS = 300_000L;
    /**
     * A running plan may take 600,000 ms (ten minutes) from apply; after that it finishes as timed
     * out and reports the blocks it has left.
     */
    private static final long APPLY_MILLIS = 600_000L;
    /**
     * 2,000,000 ns, so 2 ms of each tick is shared among all applying plans.
     */
    private static final long BUDGET_NANOS = 2_000_000L;
    /**
     * Caps reads, previews and running plans taken together; preview checks the sum.
     */
    private static final int MAX_PLANS = 16;
    /**
     * Updates go to clients, but UPDATE_NEIGHBORS is not set, so neighbouring blocks are not
     * notified of restored changes.
     */
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
    /**
     * Formats the request window in UTC to the minute for the result message.
     */
    private static final DateTimeFormatter SPAN
        = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final LandService land;
    private final TrespassService trespass;
    private final WatchService watch;
    private final WatchBook book;
    private final LogService logs;
    private final SecureRandom tokens = new SecureRandom();
    /**
     * Previews waiting for apply, keyed by their token.
     */
    private final Map<Long, Plan> plans = new HashMap<>();
    /**
     * Reads in progress, one per requesting player's UUID; the presence of an entry blocks a
     * second preview.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * Running plans, served in order by tick; spots that cannot be placed yet go back into a
     * plan's own queue, not this one.
     */
    private final Deque<Plan> applying = new ArrayDeque<>();

    public Restorer(
        LandService land,
        TrespassService trespass,
        WatchService watch,
        WatchBook book,
        LogService logs
    ) {
        this.land = land;
        this.trespass = trespass;
        this.watch = watch;
        this.book = book;
        this.logs = logs;
    }

    // Marks positions touched while a restore is being read, previewed or applied, so they are skipped.
    public void changed(Act act) {
        // Only block changes matter, and nothing needs marking while no restore is in flight,
        // which keeps this cheap for every recorded act.
        if (!act.changedBlock()
            || pending.isEmpty() && plans.isEmpty() && applying.isEmpty()) {
            return;
        }
        // Same key format as position and Spot.key, so the sets can be compared directly.
        String key = position(act.dimension(), act.x(), act.y(), act.z());
        // A read has no positions yet, so a change is matched by holder, dimension and the
        // request's range; withoutChanged later drops these keys.
        for (Pending reading : pending.values()) {
            if (reading.ref().holder().equals(act.holder())
                && reading.ref().dimension().equals(act.dimension())
                && reading.request().containsPosition(act)) {
                reading.changed().add(key);
            }
        }
        // Previews and running plans know their exact positions; put refuses any key collected
        // here.
        for (Plan plan : plans.values()) {
            if (plan.positions.contains(key)) {
                plan.changed.add(key);
            }
        }
        for (Plan plan : applying) {
            if (plan.positions.contains(key)) {
                plan.changed.add(key);
            }
        }
    }

    /**
     * Validates the request, registers a Pending read, runs prepare on the book's reader, and on
     * completion sends the preview or a refusal keyed by the session id.
     */
    public void preview(ServerPlayer player, String arg) {
        RestoreRequest request = RestoreRequest.read(arg);
        // If the request cannot be parsed, the id is the text before the first ";". String.valueOf
        // turns a null arg into "null", and split with -1 always yields at least one element.
        String id = request == null ? String.valueOf(arg).split(";", -1)[0] : request.sessionId();
        if (!LogAccess.restores(player)) {
            refuse(player, id, "polis.err.restore_admin");
            return;
        }
        // Earlier previews of this player are reset first, even if this request is then refused.
        forgetPreview(player);
        if (request == null) {
            refuse(player, id, "polis.err.restore_request");
            return;
        }
        // Refused while the book is not settled, the player already has a read or a running
        // restore, or the total is at the cap. Example: 10 reads, 4 previews and 2 running plans
        // sum to 16, which is refused.
        if (!book.settled() || pending.containsKey(player.getUUID())
            || busy(player.getUUID()) || pending.size() + plans.size() + applying.size() >= MAX_PLANS) {
            refuse(player, id, "polis.err.restore_busy");
            return;
        }
        Sessions.Ref ref = Sessions.read(id);
        // Times are epoch seconds. The window must lie within the session, must not end in the
        // future, and must not start more than 30 days (2,592,000 s) ago.
        if (request.from() < ref.from() || request.to() > ref.to()
            || request.to() > System.currentTimeMillis() / 1000L
            || request.from() < System.currentTimeMillis() / 1000L - 86400L * 30L) {
            refuse(player, id, "polis.err.restore_request");
            return;
        }
        // The read is registered before it starts, so changed can collect positions altered while
        // it runs.
        Pending reading = new Pending(request, ref, new HashSet<>());
        pending.put(player.getUUID(), reading);
        CompletableFuture<Prepared> future = book.reader().ask(() -> prepare(ref, request));
        // A failed read becomes null and is reported as restore_read_failed.
        Polis.later(future.handle((result, failure) -> failure == null ? result : null), prepared -> {
            // The identity check drops the result if this read was cancelled or forgotten
            // meanwhile.
            if (pending.get(player.getUUID()) != reading) {
                return;
            }
            pending.remove(player.getUUID());
            // The player is looked up again because they may have reconnected, and permission is
            // rechecked because it may have changed during the read.
            ServerPlayer asker = LogAccess.current(player);
            if (asker == null) {
                return;
            }
            if (!LogAccess.restores(asker)) {
                refuse(asker, id, "polis.err.restore_admin");
                return;
            }
            if (prepared == null) {
                refuse(asker, id, "polis.err.restore_read_failed");
                return;
            }
            if (prepared.tooLarge()) {
                refuse(asker, id, "polis.err.restore_limit");
                return;
            }
            planned(asker, ref.holder(), request, withoutChanged(prepared, reading.changed()));
        });
    }

    /**
     * The first pass collects the positions touched by acts the request matches (seq above 0). The
     * second pass takes every positive-seq act at those positions, even ones the request would not
     * match, and records the highest seq per position and the chunk bounding box.
     */
    private Prepared prepare(Sessions.Ref ref, RestoreRequest request) {
        LogService.Found found = logs.find(ref, Set.of(ref.holder()));
        // No session found leads to an empty, not-too-large result, which planned reports as
        // restore_nothing.
        if (found == null) {
            return new Prepared(List.of(), 0, false);
        }
        Set<String> chosen = new HashSet<>();
        for (Act act : found.session().acts()) {
            if (act.seq() > 0 && request.matches(act)) {
                chosen.add(position(act.dimension(), act.x(), act.y(), act.z()));
            }
        }
        List<Act> selected = new ArrayList<>();
        Map<String, Long> last = new HashMap<>();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Act act : found.session().acts()) {
            String key = position(act.dimension(), act.x(), act.y(), act.z());
            if (act.seq() > 0 && chosen.contains(key)) {
                selected.add(act);
                last.merge(key, act.seq(), Math::max);
                minX = Math.min(minX, act.chunkX());
                minZ = Math.min(minZ, act.chunkZ());
                maxX = Math.max(maxX, act.chunkX());
                maxZ = Math.max(maxZ, act.chunkZ());
            }
        }
        List<RestorePlan.Step> steps = RestorePlan.of(selected, found.restored(), null, true);
        // More than 4096 steps marks the result too large, which preview refuses with
        // restore_limit.
        if (steps.size() > 4096) {
            return new Prepared(List.of(), 0, true);
        }
        if (steps.isEmpty()) {
            return new Prepared(List.of(), 0, false);
        }
        // Scans the book from the session's start to now, within the chunk box and the session's
        // dimension. An act at a chosen position with a higher seq than the session's last one
        // means a later change, so that step is dropped. Example: last own seq 120 and a scanned
        // seq 135 drops the position.
        Set<String> later = new HashSet<>();
        Query query = Query.of(null, ref.from(), System.currentTimeMillis() / 1000L)
            .in(Set.of(ref.dimension()))
            .box(minX, minZ, maxX, maxZ);
        for (Act act : book.reader().scanNow(query)) {
            String key = position(act.dimension(), act.x(), act.y(), act.z());
            Long mine = last.get(key);
            if (mine != null && act.seq() > mine) {
                later.add(key);
            }
        }
        List<RestorePlan.Step> kept = new ArrayList<>();
        for (RestorePlan.Step step : steps) {
            if (!later.contains(position(step.dimension(), step.x(), step.y(), step.z()))) {
                kept.add(step);
            }
        }
        // Every dropped step is counted as a conflict.
        return new Prepared(kept, steps.size() - kept.size(), false);
    }

    /**
     * Removes steps at positions changed during the read and adds them to the conflicts. Example:
     * 50 steps with 3 changed keeps 47 and adds 3.
     */
    private static Prepared withoutChanged(Prepared prepared, Set<String> changed) {
        if (changed.isEmpty()) {
            return prepared;
        }
        List<RestorePlan.Step> kept = new ArrayList<>();
        for (RestorePlan.Step step : prepared.steps()) {
            if (!changed.contains(position(step.dimension(), step.x(), step.y(), step.z()))) {
                kept.add(step);
            }
        }
        return new Prepared(kept, prepared.conflicts() + prepared.steps().size() - kept.size(), false);
    }

    /**
     * Turns steps into Spots. Steps are skipped and counted as conflicts when the level or a state
     * is unknown, the land is no longer held, or the live state differs; as excluded for tagged
     * blocks; and as containers for block entities. Steps in unloaded chunks are kept and checked
     * only in put.
     */
    private void planned(
        ServerPlayer player,
        UUID holder,
        RestoreRequest request,
        Prepared prepared
    ) {
        MinecraftServer server = player.getServer();
        List<Spot> blocks = new ArrayList<>();
        Map<String, int[]> summary = new TreeMap<>();
        Set<String> chunks = new HashSet<>();
        int conflicts = prepared.conflicts();
        int unloaded = 0;
        int excluded = 0;
        int containers = 0;
        for (RestorePlan.Step step : prepared.steps()) {
            ServerLevel level = levelOf(server, step.dimension());
            BlockState target = parse(step.target());
            BlockState expected = parse(step.expect());
            if (level == null || target == null || expected == null
                || !holds(holder, step.dimension(), step.x(), step.z())) {
                conflicts++;
                continue;
            }
            if (target.is(NOT_RESTORED) || expected.is(NOT_RESTORED)) {
                excluded++;
                continue;
            }
            if (target.hasBlockEntity() || expected.hasBlockEntity()) {
                containers++;
                continue;
            }
            BlockPos at = new BlockPos(step.x(), step.y(), step.z());
            // getChunkNow does not load chunks; null means the chunk is not loaded.
            LevelChunk chunk = level.getChunkSource().getChunkNow(step.x() >> 4, step.z() >> 4);
            if (chunk == null) {
                unloaded++;
            } else if (!WatchService.stateOf(chunk.getBlockState(at)).equals(step.expect())) {
                conflicts++;
                continue;
            } else if (chunk.getBlockEntity(at) != null) {
                containers++;
                continue;
            }
            blocks.add(new Spot(level, at, target, step.expect(), step.seqs()));
            // Counts distinct chunks as dimension@chunkX,chunkZ for the preview.
            chunks.add(step.dimension() + "@" + (step.x() >> 4) + "," + (step.z() >> 4));
            // A removal (air target) is listed under the block being removed, anything else under
            // the target. Index 0 counts placements and index 1 removals; the TreeMap sorts rows
            // by block name.
            String block = RestorePlan.blockOf(target.isAir() ? step.expect() : step.target());
            summary.computeIfAbsent(block, key -> new int[2])[target.isAir() ? 1 : 0]++;
        }
        // The context is ";"-separated, so ";" in the holder name becomes a space.
        String context = logs.nameOf(holder).replace(";", " ") + ";" + request.encode();
        // Nothing to restore sends token 0 with an error key and stores no plan.
        if (blocks.isEmpty()) {
            Net.toPlayer(player, new PolisPayloads.RestorePreview(
                request.sessionId(), 0, List.of(), conflicts, unloaded, 0,
                "polis.err.restore_nothing", excluded, containers, 0, context
            ));
            return;
        }
        long token;
        // Tokens are positive (sign bit masked), non-zero and unused. Refusals send 0 and tokenOf
        // returns -1 on bad text, so neither can match a plan.
        do {
            token = tokens.nextLong() & Long.MAX_VALUE;
        } while (token == 0 || plans.containsKey(token));
        Plan plan = new Plan(token, player, holder, request, blocks, conflicts);
        plans.put(token, plan);
        int shown = 0;
        // Client-only updates show the targets to the requester alone, and only for spots in their
        // level and in loaded chunks; shown reports that count.
        for (Spot spot : blocks) {
            if (visible(player, spot)) {
                player.connection.send(new ClientboundBlockUpdatePacket(spot.at(), spot.target()));
                shown++;
            }
        }
        List<String> rows = new ArrayList<>();
        // Each row is "block;placed;removed".
        summary.forEach((block, counts) -> rows.add(block + ";" + counts[0] + ";" + counts[1]));
        Net.toPlayer(player, new PolisPayloads.RestorePreview(
            request.sessionId(), token, rows, conflicts, unloaded, chunks.size(), "",
            excluded, containers, shown, context
        ));
    }

    /**
     * "pending" drops the read and any previews. Otherwise the token first matches a waiting plan
     * of the same connection, which is unshown, and then a running plan, which finishes as
     * cancelled. An unknown token does nothing.
     */
    public void cancel(ServerPlayer player, String arg) {
        if ("pending".equals(arg)) {
            pending.remove(player.getUUID());
            forgetPreview(player);
            return;
        }
        Plan plan = plans.get(tokenOf(arg));
        if (plan != null && LogAccess.same(plan.connection, player)) {
            plans.remove(plan.token);
            unshow(player, plan);
            return;
        }
        Iterator<Plan> each = applying.iterator();
        while (each.hasNext()) {
            Plan running = each.next();
            if (running.token == tokenOf(arg) && LogAccess.same(running.connection, player)) {
                each.remove();
                finish(running, "polis.err.restore_cancelled");
                return;
            }
        }
    }

    /**
     * Any refusal also cancels whatever the arg names. Client-only blocks are reset before the
     * real writes begin, and started starts the ten-minute limit.
     */
    public Result apply(ServerPlayer player, String arg) {
        Plan plan = plans.get(tokenOf(arg));
        if (!LogAccess.restores(player)) {
            cancel(player, arg);
            return Result.fail("polis.err.restore_admin");
        }
        if (plan == null || !LogAccess.same(plan.connection, player)
            || System.currentTimeMillis() - plan.made > PLAN_MILLIS) {
            cancel(player, arg);
            return Result.fail("polis.err.restore_expired");
        }
        plans.remove(plan.token);
        unshow(player, plan);
        plan.started = System.currentTimeMillis();
        applying.addLast(plan);
        report(plan, false, "");
        return Result.ok("polis.msg.restore_started", plan.blocks.size());
    }

    /**
     * First drops waiting plans that are too old, whose player left or lost permission, or whose
     * player is no longer in the preview's level; the connection is refreshed on reconnect. Then
     * it writes blocks for running plans.
     */
    public void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        Iterator<Plan> waiting = plans.values().iterator();
        while (waiting.hasNext()) {
            Plan plan = waiting.next();
            ServerPlayer current = LogAccess.current(plan.connection);
            boolean connected = current != null;
            if (connected) {
                plan.connection = current;
            }
            if (now - plan.made > PLAN_MILLIS || !connected
                || !LogAccess.restores(plan.connection)
                || !plan.previewLevel.equals(plan.connection.level())) {
                waiting.remove();
                if (connected) {
                    unshow(plan.connection, plan);
                    report(plan, true, "polis.err.restore_expired");
                }
            }
        }
        // Each plan's slice is the budget divided by the running plans, capped by the tick
        // deadline. Example: 4 plans get 500,000 ns each. The loop stops at the deadline, so later
        // plans may wait a tick.
        long until = System.nanoTime() + BUDGET_NANOS;
        Iterator<Plan> each = applying.iterator();
        while (each.hasNext() && System.nanoTime() < until) {
            Plan plan = each.next();
            ServerPlayer current = LogAccess.current(plan.connection);
            if (current == null) {
                each.remove();
                finish(plan, "polis.err.restore_disconnected");
                continue;
            }
            plan.connection = current;
            if (!LogAccess.restores(current)) {
                each.remove();
                finish(plan, "polis.err.restore_admin");
                continue;
            }
            int share = Math.max(1, applying.size());
            long slice = Math.min(until, System.nanoTime() + BUDGET_NANOS / share);
            // Limits the loop to one pass over the current queue, so a spot requeued for an
            // unloaded chunk is not retried in the same tick.
            int available = plan.blocks.size();
            while (available-- > 0 && System.nanoTime() < slice) {
                Spot spot = plan.blocks.removeFirst();
                LevelChunk chunk = spot.level().getChunkSource().getChunkNow(
                    spot.at().getX() >> 4, spot.at().getZ() >> 4
                );
                if (chunk == null) {
                    // An unloaded chunk sends the spot to the back; if the chunk never loads, the
                    // plan times out.
                    plan.blocks.addLast(spot);
                } else if (put(plan, spot, chunk)) {
                    if (spot.target().isAir()) {
                        plan.removed++;
                    } else {
                        plan.done++;
                    }
                } else {
                    plan.conflicts++;
                }
            }
            // Uses the tick's start time. The plan finishes with no reason once empty or as timed
            // out; otherwise progress is reported at most once a second.
            if (plan.blocks.isEmpty() || now - plan.started > APPLY_MILLIS) {
                each.remove();
                finish(plan, plan.blocks.isEmpty() ? "" : "polis.err.restore_timeout");
            } else if (now - plan.reported >= 1_000) {
                report(plan, false, "");
            }
        }
    }

    /**
     * Rechecks at write time everything checked at preview, plus changes seen since. On success it
     * records the restore with the previous state and marks the session's seqs restored in the
     * book.
     */
    private boolean put(Plan plan, Spot spot, LevelChunk chunk) {
        BlockState now = chunk.getBlockState(spot.at());
        if (plan.changed.contains(spot.key())
            || !WatchService.stateOf(now).equals(spot.expect())
            || now.is(NOT_RESTORED) || spot.target().is(NOT_RESTORED)
            || now.hasBlockEntity() || spot.target().hasBlockEntity()
            || chunk.getBlockEntity(spot.at()) != null
            || !holds(plan.holder, LandService.dimensionOf(spot.level()),
            spot.at().getX(), spot.at().getZ())) {
            return false;
        }
        if (!spot.level().setBlock(spot.at(), spot.target(), FLAGS)) {
            return false;
        }
        watch.restored(Actor.restore(plan.owner, plan.ownerName), spot.level(), spot.at(), now, spot.target());
        book.restored(spot.seqs());
        return true;
    }

    /**
     * Sends the final status, then the result in chat to the operator and, if different, to the
     * holder, and logs it; remaining is the blocks left unwritten.
     */
    private void finish(Plan plan, String reason) {
        report(plan, true, reason);
        String span = SPAN.format(Instant.ofEpochSecond(plan.request.from()))
            + " — " + SPAN.format(Instant.ofEpochSecond(plan.request.to())) + " UTC";
        Object[] facts = {
            plan.ownerName, logs.nameOf(plan.holder), span,
            plan.done, plan.removed, plan.conflicts, plan.blocks.size()
        };
        Herald.tell(plan.owner, ChatFormatting.GREEN, "", "polis.msg.restore_result", facts);
        if (!plan.owner.equals(plan.holder)) {
            Herald.tell(plan.holder, ChatFormatting.GREEN, "", "polis.msg.restore_result", facts);
        }
        Polis.changed();
        PolisMod.LOGGER.info(
            "Polis restore: operator {} ({}), holder {}, request {}: restored {}, removed {}, conflicts {}, remaining {}, stop {}",
            plan.ownerName, plan.owner, plan.holder, plan.request.encode(),
            plan.done, plan.removed, plan.conflicts, plan.blocks.size(), reason
        );
    }

    /**
     * reported is updated even when no one is connected, so the one-second throttle in tick still
     * holds.
     */
    private static void report(Plan plan, boolean finished, String reason) {
        plan.reported = System.currentTimeMillis();
        if (LogAccess.connected(plan.connection)) {
            Net.toPlayer(plan.connection, new PolisPayloads.RestoreStatus(
                plan.token, plan.done, plan.removed, plan.conflicts,
                plan.blocks.size(), finished, reason
            ));
        }
    }

    private static boolean visible(ServerPlayer player, Spot spot) {
        return spot.level().equals(player.level())
            && spot.level().getChunkSource().getChunkNow(spot.at().getX() >> 4, spot.at().getZ() >> 4) != null;
    }

    /**
     * Sends the real block at each previewed spot. It uses the fixed preview copy because blocks
     * shrinks while applying.
     */
    private static void unshow(ServerPlayer player, Plan plan) {
        for (Spot spot : plan.preview) {
            if (visible(player, spot)) {
                player.connection.send(new ClientboundBlockUpdatePacket(spot.level(), spot.at()));
            }
        }
    }

    /**
     * Removes this player's waiting previews by UUID and resets their client-side blocks.
     */
    private void forgetPreview(ServerPlayer player) {
        Iterator<Plan> each = plans.values().iterator();
        while (each.hasNext()) {
            Plan plan = each.next();
            if (plan.owner.equals(player.getUUID())) {
                each.remove();
                unshow(player, plan);
            }
        }
    }

    private boolean busy(UUID player) {
        for (Plan plan : applying) {
            if (plan.owner.equals(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * floorDiv gives the chunk correctly for negative coordinates: x = -1 gives chunk -1, where -1
     * / 16 would give 0.
     */
    private boolean holds(UUID holder, String dimension, int x, int z) {
        Title title = land.heldAt(dimension, Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        return holder.equals(trespass.holderOf(title));
    }

    private static String position(String dimension, int x, int y, int z) {
        return dimension + "@" + x + "," + y + "," + z;
    }

    /**
     * Linear search over loaded levels; null when no level has this dimension name.
     */
    private static ServerLevel levelOf(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (LandService.dimensionOf(level).equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    /**
     * NBT is not accepted; syntax or runtime errors give null, which planned counts as a conflict.
     */
    private static BlockState parse(String state) {
        try {
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), state, false).blockState();
        } catch (CommandSyntaxException | RuntimeException invalid) {
            return null;
        }
    }

    /**
     * A refusal is a preview with token 0, empty counts and only the id and error key.
     */
    private static void refuse(ServerPlayer player, String id, String key) {
        Net.toPlayer(player, new PolisPayloads.RestorePreview(
            id, 0, List.of(), 0, 0, 0, key, 0, 0, 0, ""
        ));
    }

    /**
     * Bad or null text gives -1, which never matches a positive token.
     */
    private static long tokenOf(String text) {
        try {
            return Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException invalid) {
            return -1;
        }
    }

    /**
     * Reads and previews are cleared; a read finishing later finds no entry and is dropped.
     * Running plans finish as stopped.
     */
    public void stop() {
        pending.clear();
        plans.clear();
        while (!applying.isEmpty()) {
            finish(applying.removeFirst(), "polis.err.restore_stopped");
        }
    }

    /**
     * Drops the player's read and previews and finishes their running plans as disconnected.
     */
    public void forget(UUID player) {
        pending.remove(player);
        plans.values().removeIf(plan -> plan.owner.equals(player));
        Iterator<Plan> each = applying.iterator();
        while (each.hasNext()) {
            Plan plan = each.next();
            if (plan.owner.equals(player)) {
                each.remove();
                finish(plan, "polis.err.restore_disconnected");
            }
        }
    }

    /**
     * conflicts counts steps already dropped; tooLarge means steps were discarded.
     */
    private record Prepared(List<RestorePlan.Step> steps, int conflicts, boolean tooLarge) {}

    private record Pending(RestoreRequest request, Sessions.Ref ref, Set<String> changed) {}

    /**
     * expect stays a string to be compared with WatchService.stateOf; seqs are marked restored
     * once the block is placed.
     */
    private record Spot(ServerLevel level, BlockPos at, BlockState target, String expect, List<Long> seqs) {
        String key() {
            return position(LandService.dimensionOf(level), at.getX(), at.getY(), at.getZ());
        }
    }

    /**
     * Per-restore state. positions is fixed at creation, blocks is consumed by tick, and
     * connection follows the player across reconnects.
     */
    private static final class Plan {
        final long token;
        final UUID owner;
        final String ownerName;
        final UUID holder;
        final RestoreRequest request;
        ServerPlayer connection;
        final ServerLevel previewLevel;
        final List<Spot> preview;
        final Deque<Spot> blocks;
        final Set<String> positions = new HashSet<>();
        final Set<String> changed = new HashSet<>();
        final long made = System.currentTimeMillis();
        long started;
        long reported;
        int done;
        int removed;
        int conflicts;

        Plan(
            long token,
            ServerPlayer player,
            UUID holder,
            RestoreRequest request,
            List<Spot> blocks,
            int conflicts
        ) {
            this.token = token;
            this.owner = player.getUUID();
            this.ownerName = player.getGameProfile().getName();
            this.holder = holder;
            this.request = request;
            this.connection = player;
            // The player's level at creation; tick expires the preview if the player is in another
            // level.
            this.previewLevel = (ServerLevel) player.level();
            this.preview = List.copyOf(blocks);
            this.blocks = new ArrayDeque<>(blocks);
            this.conflicts = conflicts;
            for (Spot spot : blocks) {
                positions.add(spot.key());
            }
        }
    }
}
