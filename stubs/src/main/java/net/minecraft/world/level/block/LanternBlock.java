// Stand-in for Minecraft's LanternBlock: a lantern, which lights and burns.
package net.minecraft.world.level.block;

public class LanternBlock extends Block {
    public LanternBlock(Properties properties) {
        super(properties);
    }
}
