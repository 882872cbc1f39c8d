// Stand-in for Minecraft's FireBlock: fire, which burns away what it stands on.
package net.minecraft.world.level.block;

public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties properties) {
        super(properties);
    }
}
