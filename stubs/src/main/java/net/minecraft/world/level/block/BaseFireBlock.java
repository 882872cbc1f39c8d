// Stand-in for Minecraft's BaseFireBlock: fire, which burns what stands in it.
package net.minecraft.world.level.block;

public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) {
        super(properties);
    }
}
