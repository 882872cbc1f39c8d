package net.lordedex.atmos.life;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.frog.Tadpole;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.registry.AtmosTags;

/**
 * Animals and foul air: no breeding unless both parents stand in clean air, no newborns spawning into foul
 * air, and animals standing in foul air get the configured sulphur effect unless a respirator spares them.
 */
public final class Beasts {

    /**
     * Converts the configured check seconds into ticks.
     */
    private static final int TICKS_PER_SECOND = 20;

    private Beasts() {
    }

    /** Cancels breeding unless both parents stand in clean air. */
    public static void onBaby(BabyEntitySpawnEvent event) {
        Mob parentA = event.getParentA();
        Mob parentB = event.getParentB();
        Level level = parentA.level();
        // Only the first parent is tested for being ordinary.
        if (level.isClientSide() || !ordinary(parentA)) {
            return;
        }
        boolean aClean = Growth.cleanAir(level, parentA.blockPosition());
        // A missing second parent counts as clean, so it never blocks breeding on its own.
        boolean bClean = parentB == null || Growth.cleanAir(parentB.level(), parentB.blockPosition());
        if (!BeastRule.breeds(aClean, bClean)) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels a freshly spawned newborn (a baby animal at its starting age, or a tadpole not released from
     * a bucket) that would appear in foul air. Entities loaded from disk are left alone.
     */
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob) || !ordinary(mob)) {
            return;
        }
        // An animal counts as newborn only at exactly the starting baby age, and a tadpole only if
        // it did not come from a bucket. Every other mob is never newborn.
        boolean newborn = mob instanceof Animal animal
                ? animal.getAge() == Animal.BABY_START_AGE
                : mob instanceof Tadpole tadpole && !tadpole.fromBucket();
        boolean fresh = !event.loadedFromDisk();
        // The clean-air lookup runs only for a fresh newborn; for anything else, hatches already
        // lets it join.
        if (!BeastRule.hatches(fresh, newborn, fresh && newborn && Growth.cleanAir(event.getLevel(), mob.blockPosition()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Every check period, an ordinary animal in foul air gets the configured sulphur effect, unless a fitted
     * respirator with a filter spares it.
     */
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Animal animal)) {
            return;
        }
        Level level = animal.level();
        if (level.isClientSide() || !animal.isAlive()) {
            return;
        }
        // A configured value of zero or less gives a non-positive period, which makes due always
        // false.
        int period = AtmosConfig.wildCheckSeconds() * TICKS_PER_SECOND;
        if (!BeastRule.due(animal.tickCount, animal.getId(), period) || !ordinary(animal)) {
            return;
        }
        if (Growth.cleanAir(level, animal.blockPosition())) {
            return;
        }
        // A negative layer is clamped to 0 before the filter life is looked up.
        int layer = Math.max(0, ExposureTicker.layerOf(animal));
        // This comes after the clean-air test, so filters are only used up in foul air.
        if (Respirators.spares(animal, layer, period)) {
            return;
        }
        // An unparsable effect id skips the effect. An id with no registered effect is skipped by
        // ifPresent below.
        ResourceLocation id = ResourceLocation.tryParse(AtmosConfig.sulphurEffect());
        if (id == null) {
            return;
        }
        // The effect is applied at amplifier 0, the lowest level.
        int ticks = BeastRule.doseTicks(period, AtmosConfig.sulphurTicks());
        BuiltInRegistries.MOB_EFFECT.getHolder(id)
                .ifPresent(effect -> animal.addEffect(new MobEffectInstance(effect, ticks, 0)));
    }

    /** Whether these rules apply: not an enemy, and not a type tagged as breathing sulphur. */
    static boolean ordinary(Mob mob) {
        return !(mob instanceof Enemy) && !mob.getType().is(AtmosTags.BREATHES_SULPHUR);
    }
}
