// Stand-in for Minecraft's ParticleTypes: the vanilla particles the mods show.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * Each type here is a plain object holding only its id string, not an entry of a particle type
     * registry as in the game.
     */
    public static final SimpleParticleType ASH = new SimpleParticleType("minecraft:ash");
    public static final SimpleParticleType WHITE_ASH = new SimpleParticleType("minecraft:white_ash");
    public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType("minecraft:white_smoke");
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = new SimpleParticleType("minecraft:campfire_signal_smoke");
    public static final SimpleParticleType LAVA = new SimpleParticleType("minecraft:lava");
    public static final SimpleParticleType FLAME = new SimpleParticleType("minecraft:flame");
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("minecraft:small_flame");
}
