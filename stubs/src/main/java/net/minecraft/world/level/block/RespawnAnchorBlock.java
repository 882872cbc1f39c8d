// Stand-in for Minecraft's RespawnAnchorBlock: the respawn anchor, which explodes outside the nether.
package net.minecraft.world.level.block;

public class RespawnAnchorBlock extends Block {
    /** An anchor sets the spawn only in the nether. */
    public static boolean canSetSpawn(net.minecraft.world.level.Level level) {
        // Minecraft asks the dimension type's respawnAnchorWorks flag instead of matching the
        // nether key.
        return level.dimension().equals(net.minecraft.world.level.Level.NETHER);
    }

    public RespawnAnchorBlock(Properties properties) {
        super(properties);
    }
}
