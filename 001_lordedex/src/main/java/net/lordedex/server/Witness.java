package net.lordedex.server;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.law.OffenceKind;
import net.lordedex.watch.Actor;
import net.lordedex.watch.ChangeFold;
import net.lordedex.watch.HopperTally;
import net.lordedex.watch.Pourers;

/**
 * Records block changes nobody's hand made directly -- fire, contraptions, flowing liquid, hoppers and, when asked
 * for, every block change -- into the {@link WatchService}.
 * <p>
 * Everything here acts only on the server thread and only once installed.
 */
public final class Witness {

    /** Installed. Everything is a no-op until something is. */
    private static WatchService watch;

    /** The thread the watch was installed on; the witness acts only there. */
    private static Thread serverThread;

    /** Supplies the current land revision. */
    private static LongSupplier landSource = () -> 0L;

    /** Whether every block change is recorded, not only the tallied ones. */
    private static boolean everyChange;

    /** The last land revision read from {@link #landSource}. */
    private static long landVersion = Long.MIN_VALUE;

    /** Every-change records folded per position, closed once a minute. */
    private static final ChangeFold<Change> FOLD = new ChangeFold<>();

    /** Items moved by hoppers across holders' lines, written out once a minute. */
    private static final HopperTally HOPPERS = new HopperTally();

    /** Who poured liquid where, so the flow it starts can be named after them. */
    private static final Pourers POURERS = new Pourers();

    /** A level's dimension, computed once. */
    private static final Map<Level, String> DIMENSIONS = new IdentityHashMap<>();

    /** Changes heard this tick, to be written on the next one. */
    private static List<Change> heard = new ArrayList<>();

    /** The other half of {@link #heard}: we swap which is collected and which is drained, not their contents. */
    private static List<Change> pending = new ArrayList<>();

    /** The minute last closed. */
    private static long minute;

    /* The level and source position of the flow currently spreading. */
    private static Level flowLevel;
    private static long flowFrom;

    private Witness() {}

    private record Change(Level level, long pos, BlockState was, BlockState now) {}

    /** A block as it stood before a change, with its block-entity payload if one was taken. */
    public record Before(Level level, BlockPos at, BlockState state, byte[] payload) {}

    /** Wires the witness to the watch, whether it records every block change, and where the land revision comes from. */
    public static void install(WatchService archive, boolean everyBlockChange, LongSupplier landVersion) {
        watch = archive;
        // Recording every change needs an archive; installing null turns it off as well.
        everyChange = archive != null && everyBlockChange;
        // A null thread makes onServer and anyChange refuse every thread, so an uninstalled
        // witness ignores all calls.
        serverThread = archive == null ? null : Thread.currentThread();
        landSource = landVersion == null ? () -> 0L : landVersion;
        // The revision is read at once so landVersion() holds a real value before the first tick.
        Witness.landVersion = landSource.getAsLong();
        // Nothing carries over from a previous install.
        FOLD.clear();
        HOPPERS.drain();
        POURERS.clear();
        DIMENSIONS.clear();
        heard = new ArrayList<>();
        pending = new ArrayList<>();
        flowLevel = null;
    }

    /** Installs without recording every change and without a land revision. */
    public static void install(WatchService archive) {
        install(archive, false, null);
    }

    /**
     * A block was changed by the world itself; handed to the watch as a natural change.
     */
    public static void changed(Level level, BlockPos at, BlockState before, BlockState was, String cause) {
        if (watch == null || level == null || level.isClientSide() || before == was) return;
        watch.natural(level, at, before, was, cause);
    }

    /**
     * Takes the block at a held position before it changes, with its block-entity payload if asked for; {@code null}
     * off the server thread or where nobody holds the ground.
     */
    public static Before before(Level level, BlockPos at, boolean payload) {
        // onServer comes first because it proves watch is non-null before holderAt is called.
        if (!onServer(level) || watch.holderAt(dimensionOf(level), at.getX(), at.getZ()) == null) return null;
        BlockState state = level.getBlockState(at);
        byte[] held = payload && state.hasBlockEntity()
                ? WatchService.payloadOf(level, at) : null;
        // The position is copied because callers may pass a mutable position that they go on
        // moving.
        return new Before(level, at.immutable(), state, held);
    }

    /**
     * Records the change since {@code before} under the given actor and kind, if it is worth writing.
     */
    public static void after(Before before, Actor by, OffenceKind verb) {
        if (before == null || watch == null) return;
        BlockState now = before.level().getBlockState(before.at());
        if (!worthWriting(before.state(), now)) return;
        watch.changed(by, before.level(), before.at(), verb, before.state(), now, before.payload(), 1, 0);
    }

    /** Fire burnt the block. */
    public static void burnt(Before before) {
        after(before, Actor.nature("#fire", null, ""), OffenceKind.BLOCK_BURNT);
    }

    /** A contraption carried the block away. */
    public static void carried(Before before) {
        after(before, Actor.nature("#contraption", null, ""), OffenceKind.BLOCK_MOVED);
    }

    /** A contraption broke the block. */
    public static void crushed(Before before) {
        after(before, Actor.nature("#contraption", null, ""), OffenceKind.BLOCK_BROKEN);
    }

    /** A machine broke the block; without a given machine, a generic Create machine is named. */
    public static void machineBroke(Before before, Actor machine) {
        after(before, machine != null ? machine : Actor.machine("create:machine", "create:machine", null, ""),
                OffenceKind.BLOCK_BROKEN);
    }

    /** Worth recording: a different block, and not air, liquid or fire on both sides. */
    private static boolean worthWriting(BlockState was, BlockState now) {
        // Stone to air is recorded. Air to water, or water to lava, is not, since both sides are
        // hollow. A property change within one block is not recorded either.
        return was != now && was.getBlock() != now.getBlock() && (!hollow(was) || !hollow(now));
    }

    /** Air, liquid or fire. */
    private static boolean hollow(BlockState state) {
        return state.isAir() || state.getBlock() instanceof LiquidBlock || state.getBlock() instanceof BaseFireBlock;
    }

    /** Someone poured liquid at this position. */
    public static void poured(Level level, BlockPos at, java.util.UUID who) {
        if (!onServer(level)) return;
        POURERS.put(level, at.asLong(), who, System.currentTimeMillis());
    }

    /** Marks liquid spreading from {@code from} in this level; returns the previous source, to be restored after. */
    public static long spreading(Level level, BlockPos from) {
        // The caller must hand the returned value to spread(), so a spread nested inside another
        // restores the outer source.
        long prior = flowFrom;
        flowLevel = level;
        flowFrom = from.asLong();
        return prior;
    }

    /** Restores the previous flow source once spreading is done. */
    public static void spread(long priorFrom) {
        flowFrom = priorFrom;
    }

    /**
     * Liquid flowed into a block. The pourer of the source it spread from, if known, is carried on to this block and
     * named for the change; only a change worth writing, over something that was not hollow, is recorded.
     */
    public static void flowed(net.minecraft.world.level.LevelAccessor level, BlockPos at, BlockState was) {
        if (!(level instanceof Level real) || !onServer(real)) return;
        java.util.UUID pourer = null;
        // The pourer is looked up only for flow in the level last marked by spreading().
        if (!POURERS.none() && real == flowLevel) {
            long now = System.currentTimeMillis();
            pourer = POURERS.at(real, flowFrom, now);
            // The pourer is stored at the new block too, so flow spreading on from here still
            // finds them.
            if (pourer != null) POURERS.put(real, at.asLong(), pourer, now);
        }
        // The return comes after the pourer is passed on, so the pourer is carried through air and
        // liquid even though no change is recorded there.
        if (hollow(was)) return;
        BlockState now = real.getBlockState(at);
        if (!worthWriting(was, now)) return;
        // watch is non-null here, because onServer checked it.
        watch.changed(Actor.nature("#flow", pourer, pourer == null ? "" : Actors.nameOf(pourer)),
                real, at, OffenceKind.FLOWED_OVER, was, now, null, 1, 0);
    }

    /**
     * A hopper is about to move items between two chunks. Taken only where the two ends have different holders;
     * records the hopper's contents so {@link #hopped} can tell what moved.
     */
    public static Hop hop(Level level, BlockPos from, BlockPos to, net.minecraft.world.Container endpoint, boolean out) {
        // The arithmetic shift floors, so block x -1 is in chunk -1 and block x 15 is in chunk 0.
        // This cheap test runs before any holder lookup.
        if (from.getX() >> 4 == to.getX() >> 4 && from.getZ() >> 4 == to.getZ() >> 4) return null; // same chunk
        if (!onServer(level)) return null;
        String dim = dimensionOf(level);
        java.util.UUID holderFrom = watch.holderAt(dim, from.getX(), from.getZ());
        java.util.UUID holderTo = watch.holderAt(dim, to.getX(), to.getZ());
        // Moving within one holder's ground, or between unheld chunks, is not recorded.
        if (java.util.Objects.equals(holderFrom, holderTo)) return null;
        // The item and count are copied out instead of keeping the stacks, which the transfer may
        // change in place.
        int slots = endpoint.getContainerSize();
        net.minecraft.world.item.Item[] items = new net.minecraft.world.item.Item[slots];
        int[] counts = new int[slots];
        for (int i = 0; i < slots; i++) {
            net.minecraft.world.item.ItemStack s = endpoint.getItem(i);
            items[i] = s.getItem();
            counts[i] = s.getCount();
        }
        return new Hop(dim, from.immutable(), to.immutable(), endpoint, out, items, counts);
    }

    /** A hopper transfer between two holders' chunks, with the hopper's contents before it. */
    public record Hop(String dimension, BlockPos from, BlockPos to, net.minecraft.world.Container hopper,
                      boolean out, net.minecraft.world.item.Item[] items, int[] counts) {}

    /**
     * Tallies what the hopper moved since {@link #hop}, per item: the difference between its contents before and
     * after, signed so that a positive amount went from {@code from} to {@code to}.
     */
    public static void hopped(Hop taken) {
        if (taken == null) return;
        java.util.Map<net.minecraft.world.item.Item, Integer> signed = new java.util.LinkedHashMap<>();
        // For a hopper pushing out (out true) holding 10 cobblestone before and 9 after, the sum
        // is +10 - 9 = +1, from to to. For one pulling in, 9 before and 10 after give -9 + 10 =
        // +1.
        int sign = taken.out() ? 1 : -1;
        // Slots holding the same item sum into one entry. Empty slots fall under air and are
        // skipped below.
        for (int i = 0; i < taken.items().length; i++) signed.merge(taken.items()[i], sign * taken.counts()[i], Integer::sum);
        for (int i = 0; i < taken.items().length; i++) {
            net.minecraft.world.item.ItemStack now = taken.hopper().getItem(i);
            signed.merge(now.getItem(), -sign * now.getCount(), Integer::sum);
        }
        for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> e : signed.entrySet()) {
            // Non-positive totals are movement the other way, or none, and are not tallied here.
            if (e.getValue() <= 0 || e.getKey() == net.minecraft.world.item.Items.AIR) continue; // nothing moved this way
            HOPPERS.add(taken.dimension(), taken.from().asLong(), taken.to().asLong(),
                    String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(e.getKey())), e.getValue());
        }
    }

    /** Whether every block change is recorded. */
    public static boolean everyChange() {
        return everyChange;
    }

    /** The land revision read at the last tick. */
    public static long landVersion() {
        return landVersion;
    }

    /** Whether the chunk has a holder; false off the server thread or before install. */
    public static boolean holds(Level level, int chunkX, int chunkZ) {
        // chunkX << 4 is the chunk's lowest block coordinate.
        return onServer(level) && watch.holderAt(dimensionOf(level), chunkX << 4, chunkZ << 4) != null;
    }

    /**
     * A block changed. Changes worth writing, heard on the server thread, are kept to be written on a later tick.
     */
    public static void anyChange(Level level, BlockPos at, BlockState was, BlockState now) {
        // Changes are collected only on the install thread; lists are never touched from others.
        if (Thread.currentThread() != serverThread) return;
        if (worthWriting(was, now)) heard.add(new Change(level, at.asLong(), was, now));
    }

    /** Marks a position as recorded elsewhere, so the every-change path leaves it out. */
    static void claim(String dimension, int x, int y, int z) {
        // Claims are kept only while every change is recorded.
        if (everyChange) FOLD.claim(dimension, BlockPos.asLong(x, y, z));
    }

    /**
     * Called once a server tick: reads the land revision, writes the changes heard on the previous tick, and once a
     * minute writes out the hopper tallies and the folded changes.
     */
    public static void tick() {
        if (watch == null) return;
        landVersion = landSource.getAsLong();
        long now = System.currentTimeMillis();
        if (everyChange) {
            // pending holds what was heard on the previous tick. Changes the fold has claimed are
            // skipped, and a change is written at once only where offer returns true.
            for (Change heard : pending) {
                String dim = dimensionOf(heard.level());
                if (!FOLD.claimed(dim, heard.pos()) && FOLD.offer(dim, heard.pos(), now, heard))
                    write(heard.level(), heard.pos(), heard.was(), heard.now(), 1, 0);
            }
            pending.clear();
            // Collected and drained lists are swapped, not copied.
            List<Change> spare = pending;
            pending = heard;
            heard = spare;
            FOLD.turn();
        }
        // Epoch minutes: 120_500 ms is minute 2. minute is not reset on install, so the first tick
        // after start closes at once.
        long thisMinute = now / 60_000;
        if (thisMinute == minute) return;
        minute = thisMinute;
        for (HopperTally.Moved m : HOPPERS.drain()) watch.itemsMoved(m.dimension(), BlockPos.of(m.from()),
                BlockPos.of(m.to()), m.item(), m.count());
        if (everyChange) for (ChangeFold.Folded<Change> c : FOLD.close(now))
            write(c.last().level(), c.pos(), c.first().was(), c.last().now(), c.repeats(), 4);
    }

    private static void write(Level level, long pos, BlockState was, BlockState now, int repeats, int flags) {
        watch.changed(Actor.nature("#world", null, ""), level, BlockPos.of(pos), OffenceKind.BLOCK_CHANGED, was, now, null, repeats, flags);
    }

    private static boolean onServer(Level level) {
        // watch is checked first, so callers may use it after a true result.
        return watch != null && level != null && !level.isClientSide() && Thread.currentThread() == serverThread;
    }

    /** Memoized per level. */
    private static String dimensionOf(Level level) {
        // Keyed by Level identity and cleared on install, so levels from a previous install are
        // not kept.
        return DIMENSIONS.computeIfAbsent(level, LandService::dimensionOf);
    }
}
