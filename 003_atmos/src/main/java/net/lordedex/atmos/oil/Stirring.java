package net.lordedex.atmos.oil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.seal.Volumes;

/**
 * A stirred well sends mobs at the players near it: now and then a warlord,
 * and otherwise configured mobs at a rate and up to a count set by how stirred
 * the well is.
 */
public final class Stirring {
	/** Every mob raised here wears this, which is the cap's whole census. */
	public static final String TAG = "polis_atmos_tlin";

	/** Worn by a warlord raised here. */
	public static final String WARLORD_TAG = "polis_atmos_tlin_warlord";

	/**
	 * Spawns land on a ring between 16 and 40 blocks from the well's centre.
	 */
	private static final int RING_INNER = 16;
	private static final int RING_OUTER = 40;

	/** Spawns keep at least this far from any nearby player. */
	private static final int PLAYER_GAP = 16;

	/**
	 * Places tried per send before it gives up.
	 */
	private static final int TRIES = 8;

	/** Extra reach of the census box beyond the stir radius. */
	private static final int COUNT_SLACK = 32;

	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("polis_atmos/oil");

	/** Real time of the previous look, so the roll is true per the time it covers. */
	private static long lastLook = -1;
	private static boolean warnedNone;

	private Stirring() {
	}

	static void second(ServerLevel level, Wells wells, long now) {
		// The first look after a reset counts as covering one second.
		long elapsed = lastLook < 0 ? 1000 : now - lastLook;
		lastLook = now;
		for (Well well : Wells.list().wells()) {
			WellBook book = wells.book(well);
			int stir = book.stir();
			if (stir <= 0)
				continue;
			// With no player near, nothing spawns, not even the warlord.
			var near = near(level, well, AtmosConfig.oilStirRadius());
			if (near.isEmpty())
				continue;

			// The warlord comes only to a well stirred to 3 or more, once per boss interval.
			if (stir >= 3 && WellRule.bossDue(book.bossAt(), now, AtmosConfig.oilStirBossMillis())) {
				var warlord = type(AtmosConfig.oilStirBoss());
				if (warlord != null && send(level, well, near, warlord, WARLORD_TAG)) {
					book.bossCame(now);
					wells.setDirty();
				}
			}

			// Only TAG counts toward the cap, and a warlord wears WARLORD_TAG instead, so it never
			// fills a slot.
			if (alive(level, well) >= AtmosConfig.oilStirMostAlive(stir))
				continue;
			if (level.getRandom().nextDouble() >= WellRule.spawnChance(
					AtmosConfig.oilStirPerMinute(stir), elapsed))
				continue;
			var mob = oneOf(level);
			if (mob != null)
				send(level, well, near, mob, TAG);
		}
	}

	/** Resets the timing and the one-off warning. */
	static void forget() {
		lastLook = -1;
		warnedNone = false;
	}

	/** Players other than spectators within {@code radius} of the well, horizontally. */
	private static List<ServerPlayer> near(ServerLevel level, Well well, int radius) {
		var near = new ArrayList<ServerPlayer>();
		double midX = well.x() + 0.5, midZ = well.z() + 0.5;
		for (var player : level.players()) {
			double dx = player.getX() - midX, dz = player.getZ() - midZ;
			if (!player.isSpectator() && dx * dx + dz * dz <= (double) radius * radius)
				near.add(player);
		}
		return near;
	}

	private static int alive(ServerLevel level, Well well) {
		// The box reaches 32 blocks past the stir radius and spans the full build height, so mobs
		// that wandered off still count.
		int reach = AtmosConfig.oilStirRadius() + COUNT_SLACK;
		var box = new AABB(well.x() - reach, level.getMinBuildHeight(), well.z() - reach,
				well.x() + reach, level.getMaxBuildHeight(), well.z() + reach);
		return level.getEntitiesOfClass(Mob.class, box, m -> m.getTags().contains(TAG)).size();
	}

	private static EntityType<?> oneOf(ServerLevel level) {
		var known = new ArrayList<EntityType<?>>();
		for (String id : AtmosConfig.oilStirMobs()) {
			var type = type(id);
			if (type != null)
				known.add(type);
		}
		if (known.isEmpty()) {
			if (!warnedNone) {
				warnedNone = true;
				LOGGER.warn("oil: none of stirMobs is on this server, so a stirred seep draws nobody");
			}
			return null;
		}
		return known.get(level.getRandom().nextInt(known.size()));
	}

	private static EntityType<?> type(String id) {
		// Empty, unparsable or unregistered ids give null and are skipped.
		var key = id == null || id.isEmpty() ? null : ResourceLocation.tryParse(id);
		return key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)
				? null : BuiltInRegistries.ENTITY_TYPE.get(key);
	}

	private static boolean send(ServerLevel level, Well well, java.util.List<ServerPlayer> near,
			EntityType<?> type, String tag) {
		// Only the first place found is spawned at; a failed spawn there is not retried elsewhere.
		for (int i = 0; i < TRIES; i++) {
			BlockPos at = place(level, well, near);
			if (at != null)
				return spawn(type, level, at, tag);
		}
		return false;
	}

	/**
	 * Captures the wildcard type so {@link EntityType#spawn} can be called on an
	 * {@code EntityType<?>}.
	 */
	private static <T extends Entity> boolean spawn(EntityType<T> type, ServerLevel level, BlockPos at, String tag) {
		return type.spawn(level, made -> made.addTag(tag), at, MobSpawnType.EVENT, false, false) != null;
	}

	private static BlockPos place(ServerLevel level, Well well, java.util.List<ServerPlayer> near) {
		double angle = level.getRandom().nextDouble() * 2 * Math.PI;
		double distance = RING_INNER + level.getRandom().nextDouble() * (RING_OUTER - RING_INNER);
		int x = (int) Math.floor(well.x() + 0.5 + Math.cos(angle) * distance);
		int z = (int) Math.floor(well.z() + 0.5 + Math.sin(angle) * distance);

		// Only where entities tick.
		var chunk = new BlockPos(x, level.getMinBuildHeight(), z);
		if (!level.isPositionEntityTicking(chunk))
			return null;
		// Not outside every layer.
		if (PolisApi.server().layerAt(level.dimension().location().toString(), x, z) == -1)
			return null;

		// The heightmap value is the first y above the surface, so the mob stands on the block
		// below.
		var at = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
		var below = at.below();
		// The mob needs a dry, sturdy top to stand on and two open blocks of headroom.
		if (!level.getFluidState(below).isEmpty()
				|| !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
				|| !open(level, at) || !open(level, at.above()))
			return null;
		// Not inside a sealed volume.
		if (Volumes.served(level, at) || Volumes.served(level, at.above()))
			return null;
		for (var player : near)
			if (player.distanceToSqr(x + 0.5, at.getY(), z + 0.5) < (double) PLAYER_GAP * PLAYER_GAP)
				return null;
		return at;
	}

	private static boolean open(ServerLevel level, BlockPos pos) {
		return level.getFluidState(pos).isEmpty()
				&& level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}
}
