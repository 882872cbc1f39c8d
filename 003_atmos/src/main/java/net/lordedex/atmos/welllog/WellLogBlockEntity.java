package net.lordedex.atmos.welllog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.api.PolisApi;
import net.lordedex.api.WellLog;
import net.lordedex.atmos.Hands;
import net.lordedex.atmos.oil.Well;
import net.lordedex.atmos.oil.WellList;
import net.lordedex.atmos.oil.Wells;

/**
 * The log book inside the Well Log. It keeps the lines ({@link LogBook}) and
 * the keeper party. Deeds that happen to blocks near the Log are written into
 * it, and the keeper's side may take them out on an extract sheet.
 */
public final class WellLogBlockEntity extends BlockEntity {

	private static final String KEEPER = "keeper";
	private static final String KEEPER_NAME = "keeper_name";
	private static final String LINES = "lines";
	private static final String NEXT = "next";
	private static final String EXTRACTED = "extracted";

	/** Shift from block to chunk coordinates. */
	private static final int CHUNK_SHIFT = 4;

	private final LogBook book = new LogBook();

	/** The party that keeps the log, or {@code null} if there is none. */
	private UUID keeper;

	/** The name of the player who placed the log. */
	private String keeperName = "";

	public WellLogBlockEntity(final BlockPos pos, final BlockState state) {
		super(LogRegistry.WELL_LOG_BE.get(), pos, state);
	}

	/**
	 * Records the keeper by itself: the party of whoever placed it.
	 */
	void placedBy(final ServerPlayer player) {
		// If this is null, status never says "ours" and takeExtract refuses everyone.
		keeper = PolisApi.parties().partyOf(player.getUUID());
		keeperName = player.getGameProfile().getName();
		setChanged();
	}

	/** Writes down one heard deed ({@link LogBook#add add}). */
	void heard(final long now, final String actor, final String kind, final String what, final int count) {
		book.add(now, actor, kind, what, count);
		setChanged();
	}

	/**
	 * What the book says about itself for a read that does not extract it.
	 */
	Component status(final ServerPlayer reader) {
		final int waiting = book.waiting(System.currentTimeMillis());
		final boolean ours = keeper != null && PolisApi.parties().sameSide(reader.getUUID(), keeper);
		return Component.translatable(ours ? "polis_atmos.well_log.status_ours" : "polis_atmos.well_log.status",
				waiting, 7);
	}

	/**
	 * Takes up to 64 waiting lines out onto an extract sheet, if the reader
	 * is on the keeper's side.
	 */
	void takeExtract(final ServerPlayer reader, final ItemStack paper) {
		if (keeper == null || !PolisApi.parties().sameSide(reader.getUUID(), keeper)) {
			say(reader, Component.translatable("polis_atmos.well_log.not_keeper", keeperName), ChatFormatting.GRAY);
			return;
		}
		// One timestamp serves the waiting check, the take and the count left, so all three see
		// the same lines.
		final long now = System.currentTimeMillis();
		if (book.waiting(now) <= 0) {
			say(reader, Component.translatable("polis_atmos.well_log.nothing"), ChatFormatting.GRAY);
			return;
		}

		// take() moves book.extracted forward; the old value lets the no-room branch below undo
		// the take.
		final long extractedBefore = book.extracted;
		final List<WellLog.Line> lines = book.take(now, 64);

		final ServerLevel server = (ServerLevel) level;
		final ItemStack sheet = new ItemStack(LogRegistry.LOG_EXTRACT_ITEM.get());
		sheet.set(LogRegistry.LOG_EXTRACT.get(),
				new LogExtractData(seepHere(server), dimension(server), worldPosition.getX(), worldPosition.getY(),
						worldPosition.getZ(), keeper, keeperName, serial(), lines, false, false));

		if (Hands.give(reader, sheet) <= 0) {
			// Without room for the sheet, give the lines back to the book.
			book.extracted = extractedBefore;
			say(reader, Component.translatable("polis_atmos.well_log.no_room"), ChatFormatting.RED);
			return;
		}

		// The paper is used up only once the sheet is in hand, so a refused hand-over costs
		// nothing.
		paper.shrink(1);
		setChanged();

		final int left = book.waiting(now);
		explain(reader, Component.translatable(left > 0 ? "polis_atmos.well_log.taken_more"
				: "polis_atmos.well_log.taken", lines.size(), left), ChatFormatting.GREEN);
	}

	/**
	 * The id of the well in or next to the Log's chunk in this dimension,
	 * or "" if there is none.
	 */
	private String seepHere(final ServerLevel server) {
		final WellList list = Wells.list();
		// The well list holds one dimension at a time, so a Log in any other dimension gets no
		// well id.
		if (list.isEmpty() || !dimension(server).equals(list.dimension())) {
			return "";
		}
		// Our own chunk first, then the eight around it.
		Well found = list.at(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
		// The loops stop at the first hit, so among neighbours the lower dx, then the lower dz,
		// wins.
		for (int dx = -1; dx <= 1 && found == null; dx++) {
			for (int dz = -1; dz <= 1 && found == null; dz++) {
				found = list.at((worldPosition.getX() >> 4) + dx, (worldPosition.getZ() >> 4) + dz);
			}
		}
		// A heart well counts as no well.
		return found != null && !Wells.heart(found) ? found.id() : "";
	}

	private static String dimension(final ServerLevel server) {
		return server.dimension().location().toString();
	}

	/** A random, nonzero serial number. */
	private static long serial() {
		long serial;
		// Zero is drawn again, so a sheet never carries serial 0.
		do {
			serial = ThreadLocalRandom.current().nextLong();
		} while (serial == 0L);
		return serial;
	}

	private static void say(final ServerPlayer player, final Component text, final ChatFormatting colour) {
		// true puts the text on the action bar; explain passes false to send it to chat.
		player.displayClientMessage(text.copy().withStyle(colour), true);
	}

	private static void explain(final ServerPlayer player, final Component text, final ChatFormatting colour) {
		player.displayClientMessage(text.copy().withStyle(colour), false);
	}

	// Register with WellLogs while loaded, so events know whom to tell.

	@Override
	public void onLoad() {
		super.onLoad();
		// Only the server copy registers, so client block entities never enter WellLogs.
		if (level instanceof ServerLevel server) {
			WellLogs.loaded(server, worldPosition);
		}
	}

	@Override
	public void setRemoved() {
		// setRemoved and onChunkUnloaded may both run for one Log; unloaded ignores a position
		// already gone.
		if (level instanceof ServerLevel server) {
			WellLogs.unloaded(server, worldPosition);
		}
		super.setRemoved();
	}

	@Override
	public void onChunkUnloaded() {
		if (level instanceof ServerLevel server) {
			WellLogs.unloaded(server, worldPosition);
		}
		super.onChunkUnloaded();
	}

	@Override
	protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		if (keeper != null) {
			tag.putUUID(KEEPER, keeper);
		}
		tag.putString(KEEPER_NAME, keeperName);
		tag.putLong(NEXT, book.nextSeq);
		tag.putLong(EXTRACTED, book.extracted);

		final ListTag lines = new ListTag();
		for (final LogBook.Entry entry : book.lines) {
			final CompoundTag line = new CompoundTag();
			line.putLong("seq", entry.seq);
			line.putLong("at", entry.at);
			line.putLong("last", entry.last);
			line.putString("actor", entry.actor);
			line.putString("kind", entry.kind);
			line.putString("what", entry.what);
			line.putInt("count", entry.count);
			lines.add(line);
		}
		tag.put(LINES, lines);
	}

	@Override
	protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		keeper = tag.hasUUID(KEEPER) ? tag.getUUID(KEEPER) : null;
		keeperName = tag.getString(KEEPER_NAME);

		book.lines.clear();
		// A missing counter reads as 0, so sequence numbers start again at 1, never 0.
		book.nextSeq = Math.max(1L, tag.getLong(NEXT));
		book.extracted = tag.getLong(EXTRACTED);

		for (final Tag each : tag.getList(LINES, Tag.TAG_COMPOUND)) {
			final CompoundTag line = (CompoundTag) each;
			// The constructor takes last sixth, after what, not in the order it was saved.
			book.lines.add(new LogBook.Entry(line.getLong("seq"), line.getLong("at"), line.getString("actor"),
					line.getString("kind"), line.getString("what"), line.getLong("last"), line.getInt("count")));
		}
	}
}
