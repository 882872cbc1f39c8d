// Stand-in for Minecraft's LevelReader: a level as code that reads blocks sees it.
package net.minecraft.world.level;

public interface LevelReader extends CollisionGetter {

    int getRawBrightness(net.minecraft.core.BlockPos pos, int skyDarken);
}
