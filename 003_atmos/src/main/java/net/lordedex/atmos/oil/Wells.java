package net.lordedex.atmos.oil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.api.SeepWeek;
import net.lordedex.api.Throat;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.air.ExposureTicker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The oil seeps' books, tap accounts and per-party draws, kept as world data.
 * The seep list itself is read from a file in the config directory when the
 * server starts; each second every listed seep's chunk store is read, paid
 * and written back through {@code CdgOil}.
 */
public final class Wells extends SavedData {
	/** The list's file name, in the config directory. */
	public static final String LIST_FILE = "polis_atmos-wells.json";

	/**
	 * This is the saved-data name in the world save, not the config list. Renaming it leaves
	 * existing books unread.
	 */
	private static final String FILE = "polis_atmos_wells";

	/** Seeps are worked once every this many ticks: once a second. */
	private static final int EVERY_TICKS = 20;

	private static final Logger LOGGER = LoggerFactory.getLogger("polis_atmos/oil");

	/**
	 * The list read at server start. A server with no file keeps no seeps.
	 */
	private static volatile WellList list = WellList.empty();

	/**
	 * Whether the plant-size share, the tap ceiling and the wellhead are applied.
	 */
	private static volatile boolean ceilinged;

	/**
	 * The throats, built from the list and the overworld seed.
	 */
	private static volatile Throats throats = Throats.none();

	/**
	 * The running server's books, so static callers can reach the stir.
	 */
	private static volatile Wells kept;

	/**
	 * Keyed by seep id. Insertion order is kept, so save writes rows in the order they were
	 * opened.
	 */
	private final Map<String, WellBook> books = new LinkedHashMap<>();

	/** The party accounts on the tap price, by seep id. */
	private final Map<String, TapBook> taps = new LinkedHashMap<>();

	/** Each party's drawn, by seep id. */
	private final Map<String, PartyDraws> draws = new LinkedHashMap<>();

	/** The read-only view, for the query board and the tap flag. */
	public static WellList list() {
		return list;
	}

	/** The books of {@code server}, loaded from the world save on first ask. */
	public static Wells get(final MinecraftServer server) {
		// The books always live in the overworld's storage, whatever dimension the seeps lie in. A
		// world with no saved books starts from Wells::new.
		return server.overworld().getDataStorage()
			.computeIfAbsent(new SavedData.Factory<>(Wells::new, Wells::load), FILE);
	}

	/**
	 * The level the listed seeps lie in, or {@code null} if the server has
	 * no level by that name.
	 */
	public static ServerLevel level(final MinecraftServer server) {
		final ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
			ResourceLocation.parse(list.dimension()));

		return server.getLevel(key);
	}

	/**
	 * The seep's stir, or 0 when it has no books yet.
	 */
	int stirOf(final String id) {
		final WellBook book = books.get(id);

		return book == null ? 0 : book.stir();
	}

	/** The books of a seep, opened the first time it is asked about. */
	public WellBook book(final Well well) {
		return books.computeIfAbsent(well.id(), id -> new WellBook());
	}

	/** The party accounts of a seep, opened the first time they are asked about. */
	public TapBook taps(final Well well) {
		return taps.computeIfAbsent(well.id(), id -> new TapBook());
	}

	/** The drawn of a seep, by party. */
	public PartyDraws draws(final Well well) {
		return draws.computeIfAbsent(well.id(), id -> new PartyDraws());
	}

	/** The week a moment belongs to, on the configured week day and hour. */
	public static long weekStart(final long now) {
		return WellRule.weekStart(now, AtmosConfig.oilWeekDay(), AtmosConfig.oilWeekHour());
	}

	/** A seep's throat, this week's. */
	public static Throats.Flow flowOf(final Well well, final long now) {
		return throats.flow(well, weekStart(now));
	}

	/**
	 * A seep's breath this week, {@code >1} while the throat is breathing.
	 */
	public static double breathOf(final Well well, final long now) {
		return throats.breath(well, weekStart(now), now);
	}

	/** A seep's buffer, in millibuckets, from this week's flow. */
	public static int bufferMb(final Well well, final long now) {
		return WellRule.bufferMb(flowOf(well, now).flowPerHour(), AtmosConfig.oilBufferHours());
	}

	/**
	 * A seep's throat this week and next, with its stir; {@code null} for a
	 * seep the list does not hold.
	 */
	public static Throat throat(final String id, final long now) {
		final Well well = list.byId(id);
		// Read once, so a server stopping mid-call cannot clear it between the null check and the
		// stir lookup.
		final Wells books = kept;

		if (well == null) {
			return null;
		}

		final long week = weekStart(now);
		final Throats.Flow flow = throats.flow(well, week);
		final Throats.Flow next = throats.next(well, week);

		// The next week's cap and flow are -1 when there is no next flow, and the stir is 0 when
		// no books are kept.
		return new Throat(flow.weeklyCap(), flow.flowMbPerHour(),
			throats.breathDay(well, week), next == null ? -1 : next.weeklyCap(),
			next == null ? -1 : next.flowMbPerHour(), books == null ? 0 : books.stirOf(id));
	}

	/**
	 * Learn the list and seed each listed seep's chunk store.
	 */
	public static void onServerStarted(final ServerStartedEvent event) {
		final MinecraftServer server = event.getServer();

		// The list must be read before the throats are built, since they are derived from it and
		// the overworld seed.
		list = read(FMLPaths.CONFIGDIR.get().resolve(LIST_FILE));
		ceilinged = PumpjackShare.applied();
		throats = new Throats(list, server.overworld().getSeed());

		final Wells wells = get(server);

		// Set before the empty-list return, so throat() can reach the stir even when no seeps are
		// listed.
		kept = wells;

		if (list.isEmpty()) {
			return;
		}

		final ServerLevel level = level(server);

		// The books are still loaded and kept. Only the seeding of the chunk stores is skipped.
		if (level == null || !CdgOil.present()) {
			LOGGER.warn("oil: {} seeps listed and nothing to keep them in",
				Integer.valueOf(list.wells().size()));

			return;
		}

		final long now = System.currentTimeMillis();

		for (final Well well : list.wells()) {
			final int store = wells.book(well).startingStore(bufferMb(well, now));

			CdgOil.write(level, new ChunkPos(well.chunkX(), well.chunkZ()), store);
		}

		// Seeding may have opened new books, which must be saved.
		wells.setDirty();
		LOGGER.info("oil: {} seeps kept; the plant-size share, the tap ceiling and the wellhead are {}",
			Integer.valueOf(list.wells().size()),
			ceilinged
				? "applied"
				: "NOT applied - one pumpjack takes a seep's whole flow, with no wellhead asked for");
	}

	/** Forget the list, so a second server in the process starts from nothing. */
	public static void onServerStopped(final ServerStoppedEvent event) {
		// These statics outlive a server in the same process, so each must be reset here, or the
		// next server would start with this one's seeps.
		list = WellList.empty();
		throats = Throats.none();
		kept = null;
		Stirring.forget();
	}

	/**
	 * The list read from its file: absent is not an error, a bad one is
	 * logged, and then no seep gives anything.
	 */
	static WellList read(final Path path) {
		// A missing file is logged as info, not as an error, since a server may simply keep no
		// seeps.
		if (!Files.isRegularFile(path)) {
			LOGGER.info("oil: no {} - this server keeps no seeps (scripts/oil-wells.py --server)", path);

			return WellList.empty();
		}

		try {
			final WellList read = WellList.parse(Files.readString(path, StandardCharsets.UTF_8));

			for (final String refused : read.refused()) {
				LOGGER.error("oil: {} refused a well - {}", path.getFileName(), refused);
			}

			return read;
		} catch (final IOException | RuntimeException e) {
			LOGGER.error("oil: {} could not be read, so no seep gives anything - {}", path, e.toString());

			return WellList.empty();
		}
	}

	/** Once a second: read each seep, pay what the rule pays, write the new store back. */
	public static void onServerTick(final ServerTickEvent.Post event) {
		final MinecraftServer server = event.getServer();

		// The cheap checks come first, so most ticks return before a level lookup. A tick count of
		// 40 runs, and 41 does not.
		if (server.getTickCount() % EVERY_TICKS != 0 || list.isEmpty() || !CdgOil.present()) {
			return;
		}

		final ServerLevel level = level(server);

		if (level == null) {
			return;
		}

		final Wells wells = get(server);
		final long now = System.currentTimeMillis();

		wells.second(level, now);
		Stirring.second(level, wells, now);
	}

	/** One second of every seep. */
	void second(final ServerLevel level, final long now) {
		final long thisWeek = weekStart(now);
		// A single turn gathers every seep closed this second. It is finished after the loop even
		// when none closed.
		final WeekTurn turn = new WeekTurn(PolisApi.records());

		for (final Well well : list.wells()) {
			final ChunkPos chunk = new ChunkPos(well.chunkX(), well.chunkZ());
			final Throats.Flow flow = throats.flow(well, thisWeek);
			final WellBook book = book(well);
			// A negative write means the store is left as it is in the chunk.
			final WellBook.Look look = book.look(CdgOil.read(level, chunk), now, flow.flowPerHour(),
				throats.breath(well, thisWeek, now),
				// Without the share applied, no taps are asked for.
				ceilinged ? well.taps() : 0,
				WellRule.bufferMb(flow.flowPerHour(), AtmosConfig.oilBufferHours()),
				flow.capMb(), thisWeek);

			if (look.write() >= 0) {
				CdgOil.write(level, chunk, look.write());
			}

			final WellBook.Closed closed = look.closed();

			if (closed != null) {
				// The closed week's own flow is used, not this week's, because the cap can differ
				// from week to week.
				final Throats.Flow then = throats.flow(well, closed.weekStart());
				// A closed week settles the stir against that week's cap.
				book.settleStir(closed.drawnMb(), then.capMb(), AtmosConfig.oilStirRaiseShare(),
					AtmosConfig.oilStirLowerShare());
				// Millisecond totals become whole seconds here, so 2500 ms reports as 2 s.
				turn.closed(well.seep(list.dimension()),
					new SeepWeek(closed.weekStart(), closed.drawnMb(), closed.dryMillis() / 1000L,
					closed.fullMillis() / 1000L, then.weeklyCap()),
					draws(well).take(closed.weekStart()));
			}
		}

		turn.done();
		// Marked dirty every second, whether or not any book changed.
		setDirty();
	}

	/**
	 * The seep whose chunk {@code entity} is inside, or {@code null} when
	 * there is none, the entity's layer is -1, or it is in another dimension.
	 */
	public static Well under(final Entity entity) {
		if (list.isEmpty()
			|| ExposureTicker.layerOf(entity) == -1
			|| !entity.level().dimension().location().toString().equals(list.dimension())) {
			return null;
		}

		final ChunkPos at = entity.chunkPosition();

		return list.at(at.x, at.z);
	}

	/**
	 * Whether {@code well} lies on the deepest layer, or the server names no
	 * layers at all.
	 */
	public static boolean heart(final Well well) {
		final int layers = PolisApi.server().layers();

		// With layers = 4, only a seep on layer 3 or deeper counts. With no layers named, every
		// seep counts.
		return layers <= 0 || well.layer() >= layers - 1;
	}

	/** The query board: one line per seep. */
	public List<String> status(final ServerLevel level) {
		final List<String> lines = new ArrayList<>();
		final long now = System.currentTimeMillis();
		final long week = weekStart(now);

		for (final Well well : list.wells()) {
			final WellBook book = book(well);
			final Throats.Flow flow = throats.flow(well, week);

			// Locale.ROOT keeps the numbers in plain ASCII digits on every host locale.
			lines.add(String.format(Locale.ROOT,
				"oil %s store=%d buffer=%d granted=%d drawn=%d cap=%d dry=%ds full=%ds"
					+ " week=%d flow=%dmB/h breath=%s breathDay=%d stir=%d",
				well.id(), Integer.valueOf(CdgOil.read(level, new ChunkPos(well.chunkX(), well.chunkZ()))),
				Integer.valueOf(bufferMb(well, now)), Long.valueOf(book.grantedMb()),
				Long.valueOf(book.drawnThisWeek()), Long.valueOf(flow.capMb()),
				Long.valueOf(book.dryMillis() / 1000L), Long.valueOf(book.fullMillis() / 1000L),
				Long.valueOf(book.weekStart()),
				Integer.valueOf(flow.flowMbPerHour()),
				throats.breath(well, week, now) > 1.0 ? "now" : "no",
				Long.valueOf(throats.breathDay(well, week)), Integer.valueOf(book.stir())));
		}

		return lines;
	}

	/** End the week on every seep's books. */
	public void endWeek() {
		// Only listed seeps end their week. Books of ids no longer listed are left untouched.
		for (final Well well : list.wells()) {
			book(well).endWeek();
		}
	}

	@Override
	public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
		final CompoundTag all = new CompoundTag();

		for (final Map.Entry<String, WellBook> entry : books.entrySet()) {
			final WellBook book = entry.getValue();
			final CompoundTag row = new CompoundTag();

			// These keys must match the ones load reads, or the field comes back as zero.
			row.putLong("weekStart", book.weekStart);
			row.putLong("granted", book.grantedMb);
			row.putLong("atStart", book.storeAtStart);
			row.putDouble("carry", book.carry);
			row.putLong("dry", book.dryMillis);
			row.putLong("full", book.fullMillis);
			row.putInt("store", book.lastStore);
			row.putLong("at", book.lastMillis);
			row.putInt("stir", book.stir);
			row.putLong("bossAt", book.bossAt);
			all.put(entry.getKey(), row);
		}

		tag.put("wells", all);

		final CompoundTag accounts = new CompoundTag();

		for (final Map.Entry<String, TapBook> entry : taps.entrySet()) {
			final TapBook book = entry.getValue();
			final CompoundTag row = new CompoundTag();

			row.putLong("weekStart", book.weekStart);
			final long[] banked = new long[book.banked.length];
			final long[] granted = new long[book.granted.length];

			for (int i = 0; i < banked.length; i++) {
				// Floored, so fractional millibuckets are dropped; a negative
				// bank is saved as -1.
				banked[i] = book.banked[i] < 0.0 ? -1L : (long) Math.floor(book.banked[i]);
				granted[i] = (long) Math.floor(book.granted[i]);
			}

			row.putLongArray("banked", banked);
			row.putLongArray("granted", granted);
			// Saved as is. Load takes the same array back, with no copy.
			row.putLongArray("at", book.at);
			accounts.put(entry.getKey(), row);
		}

		tag.put("taps", accounts);

		final CompoundTag drawn = new CompoundTag();

		for (final Map.Entry<String, PartyDraws> entry : draws.entrySet()) {
			final CompoundTag seep = new CompoundTag();

			for (final Map.Entry<Long, Map<UUID, Long>> week : entry.getValue().weeks.entrySet()) {
				final CompoundTag parties = new CompoundTag();

				for (final Map.Entry<UUID, Long> party : week.getValue().entrySet()) {
					parties.putLong(party.getKey().toString(), party.getValue().longValue());
				}

				// The week key is written as a decimal string, and load parses it back with
				// Long.parseLong.
				seep.put(Long.toString(week.getKey().longValue()), parties);
			}

			drawn.put(entry.getKey(), seep);
		}

		tag.put("drawn", drawn);

		return tag;
	}

	private static Wells load(final CompoundTag tag, final HolderLookup.Provider registries) {
		final Wells wells = new Wells();
		final CompoundTag all = tag.getCompound("wells");

		for (final String id : all.getAllKeys()) {
			final CompoundTag row = all.getCompound(id);
			final WellBook book = new WellBook();

			book.weekStart = row.getLong("weekStart");
			book.grantedMb = row.getLong("granted");
			book.storeAtStart = row.getLong("atStart");
			book.carry = row.getDouble("carry");
			book.dryMillis = row.getLong("dry");
			book.fullMillis = row.getLong("full");
			book.lastStore = row.getInt("store");
			book.lastMillis = row.getLong("at");
			book.stir = row.getInt("stir");
			// A row without the key reads as -1 rather than the 0 that getLong would give for a
			// missing key.
			book.bossAt = row.contains("bossAt") ? row.getLong("bossAt") : -1L;

			wells.books.put(id, book);
		}

		final CompoundTag accounts = tag.getCompound("taps");

		for (final String id : accounts.getAllKeys()) {
			final CompoundTag row = accounts.getCompound(id);
			final long[] banked = row.getLongArray("banked");
			final long[] granted = row.getLongArray("granted");
			final long[] at = row.getLongArray("at");

			// The three arrays are parallel, one slot per party, so a row whose lengths disagree
			// cannot be matched up and is skipped whole.
			if (granted.length != banked.length || at.length != banked.length) {
				continue; // A damaged row loses its own parties, not the others.
			}

			final TapBook book = new TapBook();

			book.weekStart = row.getLong("weekStart");
			book.banked = new double[banked.length];
			book.granted = new double[banked.length];

			for (int i = 0; i < banked.length; i++) {
				// The longs become doubles again. Fractions floored at save stay lost.
				book.banked[i] = banked[i];
				book.granted[i] = granted[i];
			}

			book.at = at;
			wells.taps.put(id, book);
		}

		final CompoundTag drawn = tag.getCompound("drawn");

		for (final String id : drawn.getAllKeys()) {
			final CompoundTag seep = drawn.getCompound(id);
			final PartyDraws book = new PartyDraws();

			for (final String week : seep.getAllKeys()) {
				final CompoundTag parties = seep.getCompound(week);

				for (final String party : parties.getAllKeys()) {
					try {
						// Long.parseLong's NumberFormatException is an IllegalArgumentException,
						// as is UUID.fromString's, so this one catch covers a bad week key and a
						// bad party key alike.
						book.add(Long.parseLong(week), UUID.fromString(party), parties.getLong(party));
					} catch (final IllegalArgumentException e) {
						// A damaged row loses itself, not its seep.
					}
				}
			}

			// A seep is kept even when every row of it failed, as an empty draw book.
			wells.draws.put(id, book);
		}

		return wells;
	}
}
