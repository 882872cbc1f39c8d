// Stand-in for Minecraft's SoundType: the sound set of a block (the stand-in plays no sounds).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
