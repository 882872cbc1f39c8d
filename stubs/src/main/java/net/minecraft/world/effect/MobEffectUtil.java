// Stand-in for Minecraft's MobEffectUtil: questions about an entity's effects.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public final class MobEffectUtil {
    private MobEffectUtil() {}

    /** The stand-in has no water-breathing or conduit effects registered, so no one breathes water. */
    public static boolean hasWaterBreathing(LivingEntity entity) { return false; }
}
