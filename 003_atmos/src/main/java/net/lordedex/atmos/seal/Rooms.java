package net.lordedex.atmos.seal;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayDeque;
import java.util.Collection;

/**
 * The sealed rooms known to one grid.
 *
 * <p>Every volume is anchored by exactly one scrubber, and that scrubber runs the computation. When
 * several scrubbers share a room, the one with the lowest origin leads it; the others become
 * followers and hold no cells. When a leader detaches or stops, its followers are released and
 * recomputed on their own.</p>
 */
public final class Rooms {
    private static final double REFILL_PER_SECOND = 1.0;

    /** Returned by {@link #roomOf} when no volume owns the block. */
    public static final long NO_ROOM = Long.MIN_VALUE;

    private final Grid grid;
    private final Long2ObjectOpenHashMap<Volume> byOrigin = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<ObjectArrayList<Volume>> bySection = new Long2ObjectOpenHashMap<>();
    private final ArrayDeque<Volume> work = new ArrayDeque<>();
    private SealSettings settings = SealSettings.DEFAULTS;

    public Rooms(Grid world) {
        // Fills read the world through Lending, so every fill also sees the capacity that other
        // running scrubbers lend.
        this.grid = new Lending(world);
    }

    public Volume attach(long origin, ScrubberHandle handle) {
        // Re-attaching an origin first drops the old volume. This clears its section entries and
        // queue slot and releases its followers, so none of them outlive it.
        detach(origin);
        var volume = new Volume(origin, handle);
        byOrigin.put(origin, volume);
        queue(volume);
        return volume;
    }

    /** Removes a scrubber's volume. A follower simply vanishes; a leader releases its followers. */
    public void detach(long origin) {
        var volume = byOrigin.remove(origin);
        if (volume == null) {
            return;
        }
        unindex(volume);
        // A detached volume must never be stepped. It is taken out of the queue even if it has a
        // fill in progress.
        work.remove(volume);

        if (volume.follower()) {
            // It owned no cells, so the room is untouched. Re-decide who computes it.
            var leader = byOrigin.get(volume.leader);
            if (leader != null) {
                queue(leader);
            }
        }
        // Its followers become independent again and are recomputed.
        releaseFollowers(volume);
    }

    /** Marks every volume touching {@code cell} for recomputation. */
    public void invalidate(long cell) {
        for (var volume : byOrigin.values()) {
            if (volume.touches(cell)) {
                queue(volume);
            }
        }
    }

    public void invalidateAll() {
        for (var volume : byOrigin.values()) {
            queue(volume);
        }
    }

    /**
     * Recomputes the volumes due this second, staggered across {@code period} seconds.
     *
     * <p>Volumes are spread across the period by origin rather than by when they were found, so the
     * load stays even instead of arriving as a wave every {@code period} seconds.</p>
     */
    public void invalidateDue(int second, int period) {
        if (period <= 0) {
            return;
        }
        // floorMod keeps due in [0, period) even for a negative second, so it can match phaseOf.
        int due = Math.floorMod(second, period);
        for (var volume : byOrigin.values()) {
            if (phaseOf(volume.origin, period) == due) {
                queue(volume);
            }
        }
    }

    /** The second of the period a volume comes due in. Fixed by position, so cheap and even. */
    static int phaseOf(long origin, int period) {
        // Long.hashCode can be negative. floorMod still lands in [0, period): a hash of -7 with
        // period 5 gives 3, not -2.
        return Math.floorMod(Long.hashCode(origin), period);
    }

    private void queue(Volume volume) {
        if (!volume.queued) {
            volume.queued = true;
            work.addLast(volume);
        }
    }

    public int queued() {
        return work.size();
    }

    /** Runs sealer work for up to {@code budget} blocks, across however many volumes that reaches. */
    public int tick(int budget) {
        int used = 0;
        while (used < budget && !work.isEmpty()) {
            var volume = work.peekFirst();
            // A volume that cannot start leaves the queue with its flag cleared, so a later
            // invalidation can queue it again.
            if (volume.running == null) {
                if (!start(volume)) {
                    work.pollFirst();
                    volume.queued = false;
                    continue;
                }
            }
            int before = volume.running.processed();
            long t0 = System.nanoTime();
            var outcome = volume.running.step(budget - used);
            // Accumulates across every step of one fill. It is reset only when a new fill starts.
            volume.lastFillNanos += System.nanoTime() - t0;
            // Each step costs at least one block, so a step that processes nothing still uses
            // budget and the loop cannot spin.
            used += Math.max(1, volume.running.processed() - before);

            // An unfinished fill stays at the head of the queue, so the next tick resumes it
            // before any other volume.
            if (outcome != Fill.Outcome.RUNNING) {
                apply(volume, volume.running);
                volume.running = null;
                work.pollFirst();
                volume.queued = false;
            }
        }
        return used;
    }

    /** Starts {@code volume}, or settles why it cannot. Returns false when there is nothing to run. */
    private boolean start(Volume volume) {
        var leader = leaderContaining(volume.origin);
        if (leader != null) {
            // A sealed, lower-origin volume already contains this origin; follow it.
            volume.leader = leader.origin;
            // Unindex before replacing cells, because unindex walks the current cells. Swapping
            // first would leave stale section entries.
            unindex(volume);
            volume.cells = new LongOpenHashSet();
            volume.state = Volume.State.SEALED;
            volume.everComputed = true;
            return false;
        }
        volume.leader = NO_ROOM;

        int capacity = volume.handle.capacity();
        // A scrubber with no capacity, or one that is not running, cannot hold a room. A sealed
        // room falls back to leaking, and its followers must find another leader.
        if (capacity <= 0 || !volume.handle.running()) {
            volume.stop = Volume.Stop.STOPPED;
            if (volume.state == Volume.State.SEALED) {
                volume.state = Volume.State.LEAKING;
            }
            volume.everComputed = true;
            releaseFollowers(volume);
            return false;
        }
        volume.lastFillNanos = 0;
        volume.running = new Fill(grid, volume.origin, capacity, settings.maxExtent());
        return true;
    }

    private void releaseFollowers(Volume leader) {
        for (var other : byOrigin.values()) {
            if (other.leader == leader.origin) {
                other.leader = NO_ROOM;
                queue(other);
            }
        }
    }

    private Volume leaderContaining(long origin) {
        var near = bySection.get(section(origin));
        if (near == null) {
            return null;
        }
        for (var candidate : near) {
            // The strict lower-origin test makes the lowest origin lead and keeps a volume from
            // ever following itself. Only a running, sealed leader that still contains the origin
            // qualifies.
            if (candidate.origin < origin && candidate.leader == NO_ROOM
                    && candidate.handle.running() && candidate.state == Volume.State.SEALED
                    && candidate.cells.contains(origin)) {
                return candidate;
            }
        }
        return null;
    }

    private void apply(Volume volume, Fill fill) {
        volume.everComputed = true;
        // A volume made a follower while its fill ran discards the result, because followers hold
        // no cells.
        if (volume.follower()) {
            return;
        }
        switch (fill.outcome()) {
            case SEALED -> {
                volume.capacity = fill.capacity();
                // Unindex must run while cells still holds the old set, before it is replaced.
                unindex(volume);
                volume.cells = fill.cells();
                volume.bounds = fill.bounds();
                volume.leaves = fill.leaves();
                volume.fires = fill.fires();
                volume.faces = fill.faces();
                volume.draught = false;
                volume.leakPath = new long[0];
                volume.state = Volume.State.SEALED;
                volume.stop = Volume.Stop.NONE;
                index(volume);
                // Other scrubbers inside the new room with a higher origin become followers and
                // lose their cells. A lower-origin independent leader is requeued so that its own
                // fill claims this room.
                for (var contested : fill.scrubbers()) {
                    var other = byOrigin.get(contested.longValue());
                    if (other == null || other == volume) {
                        continue;
                    }
                    if (other.origin > volume.origin) {
                        other.leader = volume.origin;
                        unindex(other);
                        other.cells = new LongOpenHashSet();
                    } else if (other.handle.running() && !other.follower()) {
                        queue(other);
                    }
                }
            }
            // A leak keeps the cells and index from the last seal. Only state, cause and bounds
            // change.
            case LEAK -> {
                volume.state = Volume.State.LEAKING;
                volume.draught = fill.draught();
                volume.stop = switch (fill.cause()) {
                    case SKY -> Volume.Stop.SKY;
                    case EXTENT -> Volume.Stop.EXTENT;
                    default -> Volume.Stop.CAPACITY;
                };
                volume.leakPath = fill.leakPath();
                if (fill.cause() == Fill.Cause.CAPACITY) {
                    volume.capacity = fill.capacity();
                }
                // bounds holds minimums at 0..2 and maximums at 3..5. A leak only ever widens them
                // to cover how far the fill reached.
                int[] reach = fill.bounds();
                for (int i = 0; i < 3; i++) {
                    volume.bounds[i] = Math.min(volume.bounds[i], reach[i]);
                    volume.bounds[i + 3] = Math.max(volume.bounds[i + 3], reach[i + 3]);
                }
            }
            case UNKNOWN -> volume.state = Volume.State.UNKNOWN;
            // Reached only if tick applied a fill whose outcome is still RUNNING.
            default -> throw new IllegalStateException("a finished fill cannot be running");
        }
    }

    /** Once a second: refill reserves, burn filters, and run draughty volumes harder. */
    public void second(SealSettings settings) {
        this.settings = settings;
        for (var member : byOrigin.values()) {
            if (member.follower()) {
                continue;
            }
            boolean running = member.handle.running();
            // An unmeasured room neither refills, burns nor drains.
            if (member.state == Volume.State.UNKNOWN) {
                continue;
            }
            if (member.state == Volume.State.SEALED && running) {
                member.stop = Volume.Stop.NONE;
                // While refilling, a room burns in proportion. With 0.01 filters per second and a
                // full refill of 1, it burns 0.02.
                double refill = refill(member.reserve, settings.reserveSeconds());
                member.reserve += refill;
                burnShares(member, settings.filtersPerSecond(member) * (1 + refill));
                continue;
            }
            if (!running && member.state == Volume.State.SEALED) {
                member.stop = Volume.Stop.STOPPED;
            }
            // A draughty leak burns draughtFilters times the sealed rate until its reserve runs
            // out.
            if (running && draughty(member)) {
                burnShares(member, settings.filtersPerSecond(member) * settings.draughtFilters());
            }
            // Every room that is not sealed and running loses one reserve second per second, never
            // going below zero.
            member.reserve = Math.max(0, member.reserve - REFILL_PER_SECOND);
        }
    }

    /** What a volume may add to its reserve this second. Saturates at the cap. */
    static double refill(double reserve, int reserveSeconds) {
        // With a cap of 60, a reserve of 59.5 refills 0.5 and a reserve of 60 refills 0. A reserve
        // above a lowered cap refills 0 and never goes negative.
        return Math.max(0, Math.min(REFILL_PER_SECOND, reserveSeconds - reserve));
    }

    /** A leaking room with a draught burns extra only while its reserve lasts. */
    static boolean draughty(Volume volume) {
        return volume.state == Volume.State.LEAKING && volume.draught && volume.reserve > 0;
    }

    private void burnShares(Volume leader, double filters) {
        leader.burned += filters;
        var team = team(leader);
        // The team always includes the leader, so the size is at least 1. Each running member pays
        // an equal share.
        double share = filters / team.size();
        for (var member : team) {
            member.handle.burn(share);
        }
    }

    private ObjectArrayList<Volume> team(Volume leader) {
        var result = new ObjectArrayList<Volume>();
        result.add(leader);
        for (var member : byOrigin.values()) {
            // Only running followers share the burn and count toward stock.
            if (member.leader == leader.origin && member.handle.running()) {
                result.add(member);
            }
        }
        return result;
    }

    /**
     * What a scrubber's room is drawing, read from the room's leader.
     *
     * @param stock      filters in stock across the team
     * @param perSecond  the room's draw per second
     * @param reserve    the leader's reserve in seconds
     * @param steady     whether the room is being supplied steadily
     */
    public record Supply(double stock, double perSecond, double reserve, boolean steady) {
        public static final Supply NONE = new Supply(0, 0, 0, false);
    }

    /** What {@code scrubber} is drawing, and what it can draw on. */
    public Supply supplyOf(long scrubber) {
        long room = roomOf(scrubber);
        var leader = room == NO_ROOM ? null : byOrigin.get(room);
        if (leader == null) {
            return Supply.NONE;
        }
        if (!leader.steady()) {
            // Running on reserve: no steady supply to report.
            return new Supply(0, 0, leader.reserve, false);
        }
        double stock = 0;
        for (var member : team(leader)) {
            stock += member.handle.stock();
        }
        return new Supply(stock, settings.filtersPerSecond(leader), leader.reserve, true);
    }

    /** Filters burned since last asked, shared by the room. */
    public double takeBurned(long origin) {
        long leader = roomOf(origin);
        var room = leader == NO_ROOM ? null : byOrigin.get(leader);
        if (room == null) {
            return 0;
        }
        double burned = room.burned;
        room.burned = 0;
        return burned;
    }

    /** Whether any volume serves the cell. */
    public boolean served(long cell) {
        return servingAt(cell) != null;
    }

    /** The volume serving the cell, preferring a steady one over one running on reserve. */
    public Volume servingAt(long cell) {
        var found = bySection.get(section(cell));
        if (found == null) {
            return null;
        }
        Volume enduring = null;
        for (var volume : found) {
            if (!volume.serves(cell)) {
                continue;
            }
            // A steady volume wins at once. Otherwise the first volume serving on reserve is kept
            // as the fallback.
            if (volume.steady()) {
                return volume;
            }
            if (enduring == null) {
                enduring = volume;
            }
        }
        return enduring;
    }

    /**
     * Whether a volume whose origin lies within {@code radius} of the cell on every axis has no
     * measurement yet.
     */
    public boolean pendingNear(long cell, int radius) {
        int x = Cells.x(cell);
        int y = Cells.y(cell);
        int z = Cells.z(cell);
        for (var volume : byOrigin.values()) {
            // The && binds before the ||. A volume counts as unmeasured if it was never computed,
            // or if it is UNKNOWN and holds no cells.
            boolean unmeasured = !volume.everComputed || volume.state == Volume.State.UNKNOWN && volume.cells.isEmpty();
            if (unmeasured
                    && Math.abs(Cells.x(volume.origin) - x) <= radius
                    && Math.abs(Cells.y(volume.origin) - y) <= radius
                    && Math.abs(Cells.z(volume.origin) - z) <= radius) {
                return true;
            }
        }
        return false;
    }

    public Volume volumeAt(long cell) {
        // A serving volume takes precedence over any other containing the cell.
        var serving = servingAt(cell);
        if (serving != null) {
            return serving;
        }
        var found = bySection.get(section(cell));
        if (found == null) {
            return null;
        }
        for (var volume : found) {
            if (volume.cells.contains(cell)) {
                return volume;
            }
        }
        return null;
    }

    /** How much of a reserve remains for the volume holding the cell: 1 fresh, 0 spent. */
    public double reserveShare(long cell, int reserveSeconds) {
        var volume = volumeAt(cell);
        // Followers are skipped by second(), so their reserve is never updated. The leader's
        // reserve is read instead.
        if (volume != null && volume.follower()) {
            volume = byOrigin.get(volume.leader);
        }
        if (volume == null) {
            return 0;
        }
        // With no reserve configured, a served cell counts as full and any other as empty.
        if (reserveSeconds <= 0) {
            // This also avoids dividing by a zero or negative reserveSeconds.
            return volume.serves(cell) ? 1 : 0;
        }
        return Math.min(1, volume.reserve / reserveSeconds);
    }

    public Volume volumeOf(long origin) {
        return byOrigin.get(origin);
    }

    /** The room a scrubber belongs to: a follower reports its leader's origin. */
    public long roomOf(long scrubber) {
        var own = byOrigin.get(scrubber);
        if (own == null) {
            return NO_ROOM;
        }
        return own.follower() ? own.leader() : own.origin();
    }

    public Collection<Volume> volumes() {
        return byOrigin.values();
    }

    /** Records how many creatures share the volume. */
    public void countCreatures(Volume volume, int creatures) {
        volume.creatures = creatures;
    }

    private void index(Volume volume) {
        var cells = volume.cells;
        for (var cursor = cells.iterator(); cursor.hasNext(); ) {
            long section = section(cursor.nextLong());
            var list = bySection.computeIfAbsent(section, ignored -> new ObjectArrayList<>());
            // Many cells share a section, and each section list must hold a volume only once.
            if (!list.contains(volume)) {
                list.add(volume);
            }
        }
    }

    private void unindex(Volume volume) {
        for (var cursor = volume.cells.iterator(); cursor.hasNext(); ) {
            long section = section(cursor.nextLong());
            var list = bySection.get(section);
            if (list == null) {
                continue;
            }
            list.remove(volume);
            // Empty lists are removed so the index does not keep sections that no volume holds.
            if (list.isEmpty()) {
                bySection.remove(section);
            }
        }
    }

    /** The 16-block section a cell falls in, packed, for the spatial index. */
    static long section(long cell) {
        long sx = Cells.x(cell) >> 4;
        long sy = Cells.y(cell) >> 4;
        long sz = Cells.z(cell) >> 4;
        // x takes 22 bits from bit 42, z takes 22 bits from bit 20, and y takes the low 20 bits.
        // The masks keep the low two's-complement bits, so negative sections pack. For cell (35,
        // -5, 16), the section is (2, -1, 1), which packs to (2<<42) | 0xFFFFF | (1<<20).
        return ((sx & 0x3FFFFFL) << 42) | (sy & 0xFFFFFL) | ((sz & 0x3FFFFFL) << 20);
    }

    /**
     * Passes the world through to a fill, adding the capacity that running scrubbers lend: the one
     * at a cell, and those near a fill's origin.
     */
    private final class Lending implements Grid {
        private final Grid world;

        Lending(Grid world) {
            this.world = world;
        }

        @Override
        public int faces(int x, int y, int z) {
            return world.faces(x, y, z);
        }

        @Override
        public int skyHeight(int x, int z) {
            return world.skyHeight(x, z);
        }

        @Override
        public int traits(int x, int y, int z) {
            return world.traits(x, y, z);
        }

        @Override
        public int rating(int x, int y, int z) {
            return world.rating(x, y, z);
        }

        @Override
        public int extraCapacity(int x, int y, int z) {
            return lends(byOrigin.get(Cells.pack(x, y, z)));
        }

        @Override
        public int headroom(long origin, int maxExtent) {
            int sum = 0;
            for (var volume : byOrigin.values()) {
                // The fill's own scrubber is excluded, because its capacity is already the fill's
                // base. Others lend only if their origin lies within maxExtent - 1 on every axis.
                if (volume.origin != origin && Cells.within(volume.origin, origin, maxExtent - 1)) {
                    sum += lends(volume);
                }
            }
            return sum;
        }

        private int lends(Volume volume) {
            // A stopped, missing or negative-capacity scrubber lends 0.
            return volume == null || !volume.handle.running() ? 0 : Math.max(0, volume.handle.capacity());
        }
    }
}
