// Stand-in for Ponder's SceneBuildingUtil: positions, selections and points of a scene's grid.
package net.createmod.ponder.api.scene;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class SceneBuildingUtil {
    public Grid grid() { return new Grid(); }

    public Select select() { return new Select(); }

    public Vectors vector() { return new Vectors(); }

    public static class Grid {
        public BlockPos at(int x, int y, int z) { return new BlockPos(x, y, z); }
    }

    public static class Select {
        public Selection position(int x, int y, int z) { return position(new BlockPos(x, y, z)); }

        public Selection position(BlockPos pos) { return new Selection(Set.of(pos)); }

        public Selection fromTo(int x0, int y0, int z0, int x1, int y1, int z1) {
            Set<BlockPos> all = new LinkedHashSet<>();
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                    for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) all.add(new BlockPos(x, y, z));
            return new Selection(all);
        }
    }

    public static class Vectors {
        public Vec3 centerOf(BlockPos pos) { return Vec3.atCenterOf(pos); }

        public Vec3 topOf(BlockPos pos) { return Vec3.atCenterOf(pos).add(0, 0.5, 0); }

        public Vec3 blockSurface(BlockPos pos, Direction face) {
            return Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        }
    }
}
