package net.lordedex.atmos.life;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.PolisAtmos;

/**
 * Lets monsters spawn naturally in places vanilla refused, once the position lies at or past the
 * configured layer and is dark enough. The spawn still has to pass the placement rules checked as for a
 * trial spawner.
 */
public final class Daylight {

    private Daylight() {
    }

    /** Overrides a refused natural monster placement past the configured layer in low light. */
    public static void onPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        // Acts only when vanilla refused a natural spawn and no other handler has already decided
        // the result.
        if (event.getDefaultResult() || event.getSpawnType() != MobSpawnType.NATURAL
                || event.getResult() != MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT) {
            return;
        }
        EntityType<?> type = event.getEntityType();
        // This cheap category test runs before the layer lookup and the entity probe.
        if (type.getCategory() != MobCategory.MONSTER) {
            return;
        }
        ServerLevelAccessor accessor = event.getLevel();
        ServerLevel level = accessor.getLevel();
        BlockPos pos = event.getPos();
        // The layer depends only on x and z, so every height in a column shares it.
        int layer = PolisApi.server().layerAt(level.dimension().location().toString(), pos.getX(), pos.getZ());
        // Passing 0 as the sky darkening counts sky light at full strength, so the light test does
        // not change with the time of day.
        if (layer < AtmosConfig.daylightFromLayer() || accessor.getRawBrightness(pos, 0) > AtmosConfig.daylightMaxLight()
                || !isMonster(type, level)) {
            return;
        }
        // If the placement rules fail, the result stays DEFAULT and the refusal stands.
        if (SpawnPlacements.checkSpawnRules(type, accessor, MobSpawnType.TRIAL_SPAWNER, pos, event.getRandom())) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.SUCCEED);
        }
    }

    /** Per type, whether an instance is a {@link Monster}; probed once and cached. */
    private static final Map<EntityType<?>, Boolean> MONSTERS = new ConcurrentHashMap<>();

    private static boolean isMonster(EntityType<?> type, ServerLevel level) {
        // Cached per type for the life of the process, across all levels; the first level to ask
        // supplies the probe.
        return MONSTERS.computeIfAbsent(type, t -> probe(t, level));
    }

    private static boolean probe(EntityType<?> type, ServerLevel level) {
        try {
            // A null from create fails the instanceof check and counts as not a monster. The probe
            // is never added to the level.
            Entity probe = type.create(level);
            return probe instanceof Monster;
        } catch (RuntimeException | LinkageError e) {
            PolisAtmos.LOGGER.debug("Daylight: could not build {} to ask what it is", type, e);
            return false;
        }
    }
}
