package net.lordedex.atmos.weather;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.api.DarkZone;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.oil.Wells;

/**
 * Server side of the weather: the week's fronts from the pure rule, and what they mean for each place
 * — the layer coordinate a place sits at, and how strong a passing front is there.
 * <p>
 * Seeded from the world's seed when the server starts.
 */
public final class Weather {

	/** Returned by {@link #minutesUntil} for a place over no layer. */
	public static final int WITNESSED = -2;

	/** How far past the week's start the held fronts reach: two weeks. */
	private static final long KEPT_AHEAD = 14L * 24L * 3_600_000L;
	/** Ticks between crack passes: one minute at twenty ticks a second. */
	private static final int MINUTE_TICKS = 1_200;

	/**
	 * Volatile so a thread other than the one handling server start and stop sees the latest seed
	 * and state.
	 */
	private static volatile long seed;
	private static volatile boolean started;
	/** The fronts of the current week's span, held until the week, shape or layer count changes. */
	private static volatile Kept kept;

	/** The fronts for the span starting at {@code weekStart}, under the shape they were computed from. */
	private record Kept(long weekStart, FrontRule.Shape shape, int layers, List<FrontRule.Front> fronts) {}

	private Weather() {}

	public static void onServerStarted(ServerStartedEvent event) {
		seed = event.getServer().overworld().getSeed();
		// The check in near() compares week, shape and layer count but not the seed, so fronts
		// held from an earlier world must be dropped here.
		kept = null;
		started = true;
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		started = false;
		kept = null;
	}

	/** Once a minute of server time, runs the crack pass. */
	public static void onServerTick(ServerTickEvent.Post event) {
		// Runs on every tick count that is a multiple of 1200, tick 0 included.
		if (started && event.getServer().getTickCount() % MINUTE_TICKS == 0)
			Cracks.pass(event.getServer(), System.currentTimeMillis());
	}

	/** The fronts between {@code from} and {@code until}; empty before a world starts. */
	public static List<FrontRule.Front> between(long from, long until) {
		if (!started) return List.of();
		DarkZone zone = PolisApi.server();
		// The week is taken from `from`, so a span crossing into the next week is still computed
		// from the week `from` falls in.
		return FrontRule.between(seed, Wells.weekStart(from), from, until, zone.layers(), AtmosConfig.frontShape());
	}

	/** The fronts that can still be alive at {@code now}, held rather than recomputed, for what runs often. */
	private static List<FrontRule.Front> near(long now) {
		long weekStart = Wells.weekStart(now);
		FrontRule.Shape shape = AtmosConfig.frontShape();
		int layers = PolisApi.server().layers();
		// Read once into a local so the checks and the returned fronts come from the same record.
		// Two callers may both rebuild; the last write is kept.
		Kept held = kept;
		// A new week, a changed shape or a changed layer count each force a rebuild.
		if (held == null || held.weekStart() != weekStart || !held.shape().equals(shape) || held.layers() != layers) {
			// Covers the week's start plus KEPT_AHEAD, so fronts born late in the week stay in the
			// held list.
			held = new Kept(weekStart, shape, layers,
					FrontRule.between(seed, weekStart, weekStart, weekStart + KEPT_AHEAD, layers, shape));
			kept = held;
		}
		return held.fronts();
	}

	/** Whether any front is passing at {@code now}. */
	public static boolean anyLiving(long now) {
		if (!started) return false;
		FrontRule.Shape shape = AtmosConfig.frontShape();
		for (FrontRule.Front front : near(now))
			if (front.lives(shape, now)) return true;
		return false;
	}

	/** The layer coordinate of a place, or -1 over no layer. */
	public static double place(String dimension, int x, int z) {
		DarkZone zone = PolisApi.server();
		// layerAt gives -1 for a place over no layer.
		if (zone.layerAt(dimension, x, z) == -1) return -1.0;
		int[] starts = new int[zone.layers()];
		for (int layer = 0; layer < starts.length; layer++) starts[layer] = zone.layerStart(layer);
		return FrontRule.layerCoordinate(zone.depthAt(dimension, x, z), starts);
	}

	/** The front strength at a place at {@code now}: 0 before a world starts, over no layer, or with nothing passing. */
	public static double strengthAt(String dimension, int x, int z, long now) {
		if (!started) return 0.0;
		double place = place(dimension, x, z);
		if (place < 0) return 0.0;
		return FrontRule.strength(near(now), AtmosConfig.frontShape(), place, now);
	}

	/** The front strength where the player stands. */
	public static double strength(ServerPlayer player) {
		return strengthAt(player.level().dimension().location().toString(), player.getBlockX(), player.getBlockZ(),
				System.currentTimeMillis());
	}

	/** The factor doses scale by where the player stands. */
	public static double doseFactor(ServerPlayer player) {
		return FrontRule.doseFactor(AtmosConfig.frontDoseFactor(), strength(player));
	}

	/**
	 * Minutes until a place gets weather.
	 * {@link #WITNESSED} over no layer; -1 before a world starts.
	 */
	public static int minutesUntil(String dimension, int x, int z, long now, int warnMinutes) {
		double place = place(dimension, x, z);
		// Checked before `started`, so a place over no layer reports WITNESSED even before a world
		// starts.
		if (place < 0) return WITNESSED;
		if (!started) return -1;
		return FrontRule.minutesUntil(near(now), AtmosConfig.frontShape(), place, now, warnMinutes);
	}
}
