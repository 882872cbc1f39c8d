/*
 * Tracks where Well Logs are loaded, per dimension and chunk, and turns server events into lines
 * in every Log within sixteen blocks. The events are block breaks, explosions, player deaths and
 * right-clicks that open item-holding blocks. Each Log calls loaded when it loads and unloaded
 * when it is removed or its chunk unloads, which keeps the shared static map in step with the
 * world. The near method reads that map so an event scans only the chunks it could reach, then
 * checks distance and that a Log still stands there. The whole map is emptied when the server
 * stops.
 */
package net.lordedex.atmos.welllog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The loaded Well Logs, and the event handlers that pass nearby deeds to
 * them. The Logs register here when they load, so an event only has to look
 * up the chunks around it.
 */
public final class WellLogs {

	/**
	 * Squared reach of a deed: sixteen blocks.
	 */
	private static final double REACH = 256.0;

	/** Loaded Logs, per level, sorted by chunk: a lookup has to be cheap. */
	private static final Map<ResourceKey<Level>, Map<Long, Set<BlockPos>>> LOADED = new HashMap<>();

	private WellLogs() {
	}

	/** A Log came to rest ({@link WellLogBlockEntity}). */
	static void loaded(final ServerLevel level, final BlockPos pos) {
		// The immutable copy keeps a mutable position from changing while it sits in the set,
		// which would break its hash lookup.
		LOADED.computeIfAbsent(level.dimension(), key -> new HashMap<>())
				.computeIfAbsent(ChunkPos.asLong(pos), key -> new HashSet<>()).add(pos.immutable());
	}

	/** A Log got lost from view ({@link WellLogBlockEntity}). */
	static void unloaded(final ServerLevel level, final BlockPos pos) {
		final Map<Long, Set<BlockPos>> world = LOADED.get(level.dimension());
		if (world == null) {
			return;
		}
		final long chunk = ChunkPos.asLong(pos);
		final Set<BlockPos> here = world.get(chunk);
		// Sets that become empty are dropped, so the map keeps no key for a chunk without Logs.
		// The remove returns false for a position that is already gone, so a second unload for the
		// same Log changes nothing.
		if (here != null && here.remove(pos) && here.isEmpty()) {
			world.remove(chunk);
		}
	}

	public static void onServerStopped(final ServerStoppedEvent event) {
		// Clearing every level means a later server start in the same process begins with no stale
		// positions.
		LOADED.clear();
	}

	/**
	 * The loaded Logs within sixteen blocks of the deed.
	 */
	private static List<WellLogBlockEntity> near(final ServerLevel level, final Vec3 at) {
		final Map<Long, Set<BlockPos>> world = LOADED.get(level.dimension());
		if (world == null || world.isEmpty()) {
			return List.of();
		}
		final List<WellLogBlockEntity> logs = new ArrayList<>();
		// REACH / 16.0 is sixteen blocks, the square root of 256. For example, at.x = 40.5 gives
		// 24.5 and 56.5, which floor to chunks 1 and 3, so chunks 1 to 3 are scanned on that axis.
		final int fromX = SectionPos.blockToSectionCoord(at.x - REACH / 16.0);
		final int toX = SectionPos.blockToSectionCoord(at.x + REACH / 16.0);
		final int fromZ = SectionPos.blockToSectionCoord(at.z - REACH / 16.0);
		final int toZ = SectionPos.blockToSectionCoord(at.z + REACH / 16.0);
		for (int chunkX = fromX; chunkX <= toX; chunkX++) {
			for (int chunkZ = fromZ; chunkZ <= toZ; chunkZ++) {
				final Set<BlockPos> here = world.get(ChunkPos.asLong(chunkX, chunkZ));
				if (here == null) {
					continue;
				}
				for (final BlockPos pos : here) {
					// The distance runs from the block's centre to the deed and is compared with
					// the squared reach, so no square root is needed.
					if (pos.distToCenterSqr(at) > REACH) {
						continue;
					}
					// Only positions that still hold a Log count.
					if (level.getBlockEntity(pos) instanceof WellLogBlockEntity log) {
						logs.add(log);
					}
				}
			}
		}
		return logs;
	}

	// The deeds. Each returns early when no Log is near.

	/** Tells every Log near {@code pos} about one deed. */
	public static void hear(final Level level, final BlockPos pos, final String actor, final String kind,
			final String what) {
		if (!(level instanceof ServerLevel server)) {
			return;
		}
		final long now = System.currentTimeMillis();
		// Taking the block centre keeps this point consistent with the centre-to-centre distances
		// used in near.
		for (final WellLogBlockEntity log : near(server, Vec3.atCenterOf(pos))) {
			log.heard(now, actor, kind, what, 1);
		}
	}

	private static String nameOf(final Player player) {
		// An event without a player, such as a break with no player, is written with an empty
		// actor.
		return player == null ? "" : player.getGameProfile().getName();
	}

	private static String idOf(final BlockState state) {
		return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
	}

	public static void onBreak(final BlockEvent.BreakEvent event) {
		// Breaking the Well Log block itself is never written into any book.
		if (!(event.getLevel() instanceof ServerLevel level) || event.getState().is(LogRegistry.WELL_LOG.get())) {
			return;
		}
		hear(level, event.getPos(), nameOf(event.getPlayer()), "broke", idOf(event.getState()));
	}

	public static void onDetonate(final ExplosionEvent.Detonate event) {
		if (!(event.getLevel() instanceof ServerLevel level) || event.getAffectedBlocks().isEmpty()) {
			return;
		}
		// This returns before the explosion source is read when no Log is loaded in this
		// dimension.
		final Map<Long, Set<BlockPos>> here = LOADED.get(level.dimension());
		if (here == null || here.isEmpty()) {
			return;
		}
		final String actor = event.getExplosion().getIndirectSourceEntity() instanceof Player player
				? nameOf(player) : "";
		final long now = System.currentTimeMillis();
		// Logs are found by distance from the blast centre. Each Log then counts only the affected
		// blocks within sixteen blocks of itself. For example, a blast over ten blocks with three
		// in reach of a Log gives that Log one "blew" line with count 3.
		for (final WellLogBlockEntity log : near(level, event.getExplosion().center())) {
			// Where the log book itself stands: it does not weigh up its own downfall.
			final BlockPos at = log.getBlockPos();
			int taken = 0;
			for (final BlockPos pos : event.getAffectedBlocks()) {
				// Positions in the list that are already air are skipped, so only real blocks are
				// counted.
				if (!pos.equals(at) && !level.getBlockState(pos).isAir()
						&& pos.distToCenterSqr(Vec3.atCenterOf(at)) <= REACH) {
					taken++;
				}
			}
			if (taken > 0) {
				log.heard(now, actor, "blew", "", taken);
			}
		}
	}

	public static void onDeath(final LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer dead)
				|| !(dead.level() instanceof ServerLevel level)) {
			return;
		}
		final Entity source = event.getSource().getEntity();
		// A death the player caused to themselves, or one with no player behind it, is written
		// with an empty killer.
		final String killer = source instanceof Player player && player != dead ? nameOf(player) : "";
		hear(level, dead.blockPosition(), killer, "killed", nameOf(dead));
	}

	public static void onRightClick(final PlayerInteractEvent.RightClickBlock event) {
		// Only the main-hand event is used, so one click makes at most one line. Clicks by fake
		// players are ignored.
		if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getLevel() instanceof ServerLevel level)
				|| event.getEntity() instanceof FakePlayer) {
			return;
		}
		final Player player = event.getEntity();
		// A sneaking player holding an item is taken to be using the item on the block, so the
		// click is not written as opening it.
		if (player.isSecondaryUseActive() && !player.getMainHandItem().isEmpty()) {
			return;
		}
		final BlockPos pos = event.getPos();
		final BlockEntity entity = level.getBlockEntity(pos);
		// Clicks on blocks without a block entity, and clicks on the Log itself, are not written.
		if (entity == null || entity instanceof WellLogBlockEntity) {
			return;
		}
		// Only blocks that store items count as "opened".
		final boolean store = entity instanceof Container
				|| level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null;
		// The capability lookup uses a null side, so it also catches item-holding blocks that are
		// not Containers.
		if (store) {
			hear(level, pos, nameOf(player), "opened", idOf(level.getBlockState(pos)));
		}
	}
}
