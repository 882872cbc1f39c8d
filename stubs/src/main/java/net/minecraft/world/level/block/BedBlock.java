// Stand-in for Minecraft's BedBlock: a bed, which explodes outside the overworld.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    /** A bed sets the spawn only where beds work: the overworld. */
    public static boolean canSetSpawn(net.minecraft.world.level.Level level) {
        return level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD);
    }

    public BedBlock(Properties properties) {
        super(properties);
    }
}
