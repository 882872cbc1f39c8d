// Stand-in for Minecraft's MobEffects: the vanilla effects the mods give.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    private MobEffects() {}

    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = Holder.direct(new MobEffect("effect.minecraft.slowness"));
}
