// Stand-in for Minecraft's Mirror: a flip across one horizontal axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The turn that flips a facing: a half turn for facings across the mirror, none along it. */
    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        return (this == FRONT_BACK && axis == Direction.Axis.X) || (this == LEFT_RIGHT && axis == Direction.Axis.Z)
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
