// Stand-in for Minecraft's Shapes: the empty shape, the full block, boxes and unions.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private Shapes() {}

    public static VoxelShape empty() { return VoxelShape.EMPTY; }

    public static VoxelShape block() { return VoxelShape.BLOCK; }

    /**
     * There is no min-not-above-max check here: swapped corners are silently reordered, where
     * Minecraft throws IllegalArgumentException.
     */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) all.addAll(other.toAabbs());
        return new VoxelShape(all);
    }
}
