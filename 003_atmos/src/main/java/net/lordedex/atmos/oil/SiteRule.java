package net.lordedex.atmos.oil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * The shape of a drilling site, decided without Minecraft: which body goes up,
 * which way it turns, how deep its footing runs, whether it holds together and
 * how far it keeps from the taps.
 */
public final class SiteRule {
	// Layer numbers of the ash, hush and xendar tiers.
	public static final int ASH = 2;
	/**
	 * HUSH is 3 and XENDAR is 5, the layers that design() tests for.
	 */
	public static final int HUSH = ASH + 1;
	public static final int XENDAR = HUSH + 2;

	/** Water at least this deep over the floor makes a wet site sea. */
	public static final int SEA_DEPTH = 3;

	public static final int LAND_FOOTING = 12;

	public static final int SEA_FOOTING = 40;

	/**
	 * These margins are strict Chebyshev gaps, so STANDING_OFF_TAPS = 2 keeps a block at least 3
	 * columns from any tap.
	 */
	public static final int STANDING_OFF_TAPS = 2;

	public static final int TALL_OFF_TAPS = 3;

	public static final int FEET_OFF_TAPS = 1;

	/** The eight compass points, in the order of the ring of steps. */
	public static final List<String> COMPASS = List.of("n", "ne", "e", "se", "s", "sw", "w", "nw");

	/** The ring of horizontal neighbours, from north clockwise. */
	private static final int[][] STEPS = {
			{ 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }
	};

	/** The six face neighbours. */
	private static final int[][] FACES = {
			{ 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 }
	};

	/** Every neighbouring column taken. */
	public static final int ALL_NEIGHBOURS = (1 << STEPS.length) - 1;

	private SiteRule() {
	}

	/** The kinds of body a site can be built as. */
	public enum Design { PLUME, COMPOUND, TRESTLE, CRATER }

	/**
	 * The body for one well: a trestle at sea, a crater from layer 5 down, a
	 * compound on layer 3, and on layer 2 a compound or a plume by the well id.
	 */
	public static Design design(int layer, boolean sea, String wellId) {
		if (sea)
			return Design.TRESTLE;
		if (layer >= 5)
			return Design.CRATER;
		// && binds tighter than ||. Layer 3 is always a compound, and layer 2 goes by hash parity,
		// with floorMod keeping negative hashes at 0 or 1. Any other layer below 5 is a plume.
		return layer == 3 || layer == 2 && Math.floorMod(wellId.hashCode(), 2) == 0
				? Design.COMPOUND : Design.PLUME;
	}

	/** Who holds a site on this layer. */
	public static String people(int layer) {
		return layer == 3 ? "hush" : "ash";
	}

	/** The body folder of an outlying site. */
	public static String outlying(int layer) {
		return layer >= 5 ? "crater" : "compound/" + people(layer);
	}

	/** Which of four quarter turns a body sits at, fixed by the well id. */
	public static int turn(String wellId) {
		// Shifting by 1 drops the parity bit that design() uses, so the turn varies apart from the
		// compound-or-plume choice.
		return Math.floorMod(wellId.hashCode() >> 1, 4);
	}

	/** The piece of the body standing {@code bit} steps round, for a body turned {@code turn}. */
	public static int pieceFor(int bit, int turn) {
		// A quarter turn is two of the eight steps. Bit 5 with turn 1 gives piece 3, and bit 0
		// with turn 3 gives floorMod(-6, 8) = 2.
		return Math.floorMod(bit - 2 * turn, STEPS.length);
	}

	/** Whether a wet site counts as sea: the water stands at least {@link #SEA_DEPTH} over the floor. */
	public static boolean sea(int floorTop, int surfaceTop, boolean wet) {
		return wet && surfaceTop - floorTop >= SEA_DEPTH;
	}

	/**
	 * The level the body's first block sits on: one above the highest ground under
	 * its feet, or one above {@code fallback} when there is none.
	 */
	public static int anchor(int[] feetGround, int fallback) {
		// The MIN_VALUE sentinel makes an empty feetGround array fall back.
		int high = Integer.MIN_VALUE;
		for (int ground : feetGround)
			high = Math.max(high, ground);
		return (high == Integer.MIN_VALUE ? fallback : high) + 1;
	}

	/**
	 * How many blocks of footing go down from {@code below}: it stops at
	 * {@code cap}, above {@code floor}, or at the first y that is not open.
	 *
	 * @param below  the y the footing starts at
	 * @param floor  the footing stays above this y
	 * @param open   whether the footing may go on through this y
	 */
	public static int footing(int below, int floor, int cap, IntPredicate open) {
		int laid = 0;
		// Each block tests y = below - laid. The footing stops at the cap, at the floor, or at the
		// first closed y, whichever comes first.
		while (laid < cap && below - laid > floor && open.test(below - laid))
			laid++;
		return laid;
	}

	/**
	 * Whether the footing {@link #footing} lays ends on something: the floor or a
	 * y that is not open, rather than being cut short by the cap.
	 */
	public static boolean grounded(int below, int floor, int cap, IntPredicate open) {
		int laid = footing(below, floor, cap, open);
		// Hitting the cap still counts as grounded when the next y down is the floor or closed.
		return below - laid <= floor || !open.test(below - laid);
	}

	/**
	 * How many of the {@code blocks} are not joined face to face to any of the
	 * {@code roots}; 0 means the body is whole.
	 */
	public static int unheld(List<int[]> blocks, List<int[]> roots) {
		Set<Long> laid = new HashSet<>();
		for (int[] block : blocks)
			laid.add(pack(block[0], block[1], block[2]));
		Set<Long> reached = new HashSet<>();
		Deque<int[]> next = new ArrayDeque<>();
		// Roots that are not among the blocks are ignored, and a repeated root is queued only
		// once.
		for (int[] root : roots)
			if (laid.contains(pack(root[0], root[1], root[2])) && reached.add(pack(root[0], root[1], root[2])))
				next.add(root);
		while (!next.isEmpty()) {
			int[] at = next.poll();
			for (int[] step : FACES) {
				int x = at[0] + step[0], y = at[1] + step[1], z = at[2] + step[2];
				long key = pack(x, y, z);
				if (laid.contains(key) && reached.add(key))
					next.add(new int[] { x, y, z });
			}
		}
		// Duplicate blocks collapse in the set, so each one is counted once.
		return laid.size() - reached.size();
	}

	private static long pack(int x, int y, int z) {
		// x and z get 26 bits each and y gets 12, so coordinates that differ by a multiple of
		// those ranges pack to the same key.
		return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
	}

	/** Chebyshev reach from (x,z) to the nearest of the taps. */
	private static int nearest(int x, int z, List<int[]> taps) {
		int near = Integer.MAX_VALUE;
		for (int[] tap : taps)
			near = Math.min(near, Math.max(Math.abs(x - tap[0]), Math.abs(z - tap[1])));
		// With no taps this returns MAX_VALUE, so every clear test passes and onTap is false.
		return near;
	}

	/**
	 * Whether a block at (x,z) keeps clear of every tap by a margin that grows
	 * with {@code rel}; a {@code rel} of zero or less is always clear.
	 */
	public static boolean drapeClear(int x, int z, int rel, List<int[]> taps) {
		if (rel <= 0)
			return true;
		// A rel of 1 needs a distance over 2, and a rel of 2 or more needs a distance over 3.
		return nearest(x, z, taps) > (rel >= 2 ? TALL_OFF_TAPS : STANDING_OFF_TAPS);
	}

	/** Whether a block at (x,z) stands well apart from every tap. */
	public static boolean apartClear(int x, int z, List<int[]> taps) {
		return nearest(x, z, taps) > TALL_OFF_TAPS;
	}

	/** Whether a block at (x,z) stands on a tap. */
	public static boolean onTap(int x, int z, List<int[]> taps) {
		return nearest(x, z, taps) == 0;
	}

	/** Whether a block at (x,z) is off every tap and its direct neighbours. */
	public static boolean footClear(int x, int z, List<int[]> taps) {
		return nearest(x, z, taps) > FEET_OFF_TAPS;
	}

	/** The horizontal step a neighbour bit stands for. */
	public static int[] step(int bit) {
		// A copy, so callers cannot change the shared table.
		return STEPS[bit].clone();
	}

}
