package net.lordedex.atmos.oil;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.lordedex.atmos.tap.Wellheads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limits how much a Create Diesel Generators pumpjack may draw from a well on
 * each stroke.
 *
 * <p>
 * A pump off any well draws its plain share. A pump on a well draws through
 * the tap it sits on, out of that tap's account, smoothed per hole by the
 * allowance it was last granted. This class finds {@code PumpjackHoleBlockEntity}
 * by name only, so a missing target reads as not applied rather than crashing.
 */
public final class PumpjackShare {
	/** Name of the handler method injected into the pumpjack hole block entity. */
	public static final String HANDLER = "polisAtmosShareStroke";

	/**
	 * Matched by class name only, so a missing or renamed class reads as the hook not being
	 * applied rather than failing to load.
	 */
	private static final String TARGET = "com.jesz.createdieselgenerators.content.pumpjack.PumpjackHoleBlockEntity";
	private static final Logger LOGGER = LoggerFactory.getLogger("polis_atmos/oil");

	/**
	 * Tokens left after a hole's last stroke, and the wall-clock millis at which they were
	 * granted.
	 */
	private record Allowance(double tokens, long at) {
	}

	/** The allowance each hole was last granted, for working out its next one. */
	private static final Map<Long, Allowance> HOLES = new HashMap<>();

	/** Whether a failed stroke has already been logged this session. */
	private static boolean faulted;

	private PumpjackShare() {
	}

	/**
	 * The most a stroke of a pumpjack that yields {@code yield} may draw under our
	 * rules.
	 */
	public static int share(int yield) {
		return WellRule.shareOf(yield, net.lordedex.atmos.AtmosConfig.oilStrokeShare());
	}

	/**
	 * How much one stroke of the pump at {@code hole} may draw. Outside the well
	 * list's dimension or off any well the plain share is allowed; on a well the
	 * tap decides, and a stroke that fails draws nothing. {@code store} is what
	 * the hole can take.
	 */
	public static int stroke(Level level, BlockPos hole, int yield, int store) {
		int want = share(yield);
		WellList list = Wells.list();
		if (!(level instanceof ServerLevel server) || !level.dimension().location().toString().equals(list.dimension()))
			return want;
		// Shifting by 4 turns block coordinates into chunk coordinates and floors negatives: x=37
		// is chunk 2, x=-1 is chunk -1.
		Well well = list.at(hole.getX() >> 4, hole.getZ() >> 4);
		if (well == null)
			return want; // open ground; not ours to touch
		try {
			return held(server, hole, want, store);
		} catch (RuntimeException unexpected) {
			// Logged once, because a stroke that draws nothing looks like a dry field.
			if (!faulted) {
				faulted = true;
				LOGGER.error("oil: a stroke at {} could not be answered, so it draws nothing - {}",
						hole, unexpected.toString());
			}
			return 0;
		}
	}

	private static int held(ServerLevel level, BlockPos hole, int want, int store) {
		var tap = Wellheads.tapAt(level, hole);
		// A wild tap always draws; an owned tap also has to pass Wellheads.draws, or the stroke
		// gets nothing.
		if (tap == null || (!tap.wild() && !Wellheads.draws(level, hole, tap)))
			return 0;
		Well well = tap.well();
		long now = System.currentTimeMillis();
		Throats.Flow flow = Wells.flowOf(well, now);
		double share = well.share(tap.index(), net.lordedex.atmos.AtmosConfig.wellheadWildShare());
		var wells = Wells.get(level.getServer());
		var account = wells.taps(well);
		int banked = account.available(tap.index(), well.taps(), now, Wells.weekStart(now),
				flow.flowPerHour(), Wells.breathOf(well, now), share, Wells.bufferMb(well, now), flow.capMb());
		int asked = Math.min(want, banked);
		Allowance held = HOLES.get(hole.asLong());
		// A hole with no held allowance starts from -1 tokens and 0 elapsed millis.
		WellRule.Tap stroke = held == null
				? WellRule.tapAt(-1.0, 0L, flow.flowPerHour(), share, asked, store)
				: WellRule.tapAt(held.tokens(), now - held.at(), flow.flowPerHour(), share, asked, store);
		HOLES.put(hole.asLong(), new Allowance(stroke.tokens(), now));
		// The account is charged at most what the hole can take, and a negative store counts as
		// zero.
		int taken = Math.min(stroke.draw(), Math.max(0, store));
		account.spend(tap.index(), taken);
		if (!tap.wild()) {
			// Owned taps also book the draw against their party for the week.
			var row = Wellheads.get(level.getServer()).row(tap.key());
			if (row != null)
				wells.draws(well).add(Wells.weekStart(now), row.party(), taken);
		}
		// Marked dirty so the spend and the weekly booking are saved.
		wells.setDirty();
		return stroke.draw();
	}

	/** Forgets the held allowances and the logged fault when the server stops. */
	public static void onServerStopped(ServerStoppedEvent event) {
		HOLES.clear();
		faulted = false;
	}

	/**
	 * Whether the hook is actually in place: the pumpjack hole class exists and
	 * carries the injected handler.
	 */
	public static boolean applied() {
		try {
			var holes = Class.forName(TARGET);
			for (var method : holes.getDeclaredMethods())
				if (method.getName().contains(HANDLER))
					return true;
			return false;
		} catch (ClassNotFoundException | LinkageError missing) {
			return false;
		}
	}

}
