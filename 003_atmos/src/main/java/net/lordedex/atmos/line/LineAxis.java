package net.lordedex.atmos.line;

import java.util.Set;

import net.minecraft.core.Direction;

/**
 * The single axis shared by a set of sides, or {@code null} where they span more than one axis
 * or there are none.
 */
final class LineAxis {

    private LineAxis() {
    }

    static Direction.Axis of(Set<Direction> sides) {
        Direction.Axis axis = null;
        for (Direction side : sides) {
            // Returns null at the first side off the axis. An empty set never enters the loop and
            // also gives null.
            if (axis != null && side.getAxis() != axis) {
                return null;
            }
            axis = side.getAxis();
        }
        return axis;
    }
}
