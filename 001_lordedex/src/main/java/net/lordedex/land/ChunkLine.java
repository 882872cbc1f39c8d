package net.lordedex.land;

import java.util.ArrayList;
import java.util.List;

/** The chunks a line between two chunks crosses, stepped Bresenham-style. */
public final class ChunkLine {


    private ChunkLine() {}

    /** One step along x or z at a time, ties stepping x; the start is left out. */
    public static List<int[]> between(int fromX, int fromZ, int toX, int toZ) {
        List<int[]> chunks = new ArrayList<>();
        int x = fromX;
        int z = fromZ;
        int dx = Math.abs(toX - fromX);
        int dz = Math.abs(toZ - fromZ);
        // The same start and end chunk gives an empty list.
        if (dx == 0 && dz == 0) return chunks;

        int stepX = Integer.signum(toX - fromX);
        int stepZ = Integer.signum(toZ - fromZ);

        // Each step changes only one coordinate, so consecutive chunks share an edge. From (0,0)
        // to (2,1) the steps are (1,0), (2,0), (2,1).
        int err = dx - dz;
        while (x != toX || z != toZ) {
            if (err * 2 > -dz) {
                err -= dz;
                x += stepX;
            } else {
                err += dx;
                z += stepZ;
            }
            chunks.add(new int[] {x, z});
        }
        return chunks;
    }
}
