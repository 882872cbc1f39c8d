package net.lordedex.law;

import java.util.UUID;

/**
 * A cell on a pointy-topped hex grid laid flat over the world, in axial
 * coordinates.
 *
 * <p>Rounding goes to the nearest cell, so any block in the world
 * resolves to exactly one cell.
 */
public record Hex(int q, int r, int size) {

    private static final double ROOT_THREE = Math.sqrt(3.0);

    /** The cell a world coordinate stands in. {@code size} is the circumradius. */
    public static Hex of(int x, int z, int size) {
        // Sizes below one are taken as one, so the division never goes by zero, and the returned
        // cell carries the corrected size.
        double s = Math.max(1, size);
        // This is the inverse of centreX and centreZ for pointy-topped axial cells.
        double fq = (ROOT_THREE / 3.0 * x - z / 3.0) / s;
        double fr = (2.0 / 3.0 * z) / s;
        return round(fq, fr, (int) s);
    }

    /** Round fractional axial coordinates to the cell they belong to. */
    private static Hex round(double fq, double fr, int size) {
        // In cube form q + r + s = 0. Rounding each part alone can break that sum, so the part
        // with the largest rounding error is rebuilt from the other two.
        double fs = -fq - fr;
        long q = Math.round(fq);
        long r = Math.round(fr);
        long s = Math.round(fs);
        double dq = Math.abs(q - fq);
        double dr = Math.abs(r - fr);
        double ds = Math.abs(s - fs);
        if (dq > dr && dq > ds) {
            q = -r - s;
        } else if (dr > ds) {
            r = -q - s;
        }
        return new Hex((int) q, (int) r, size);
    }

    /** This cell's centre, in world coordinates. */
    public double centreX() {
        return size * (ROOT_THREE * q + ROOT_THREE / 2.0 * r);
    }

    public double centreZ() {
        return size * (1.5 * r);
    }

    /** This cell's six corners, as {@code {x, z}} pairs. */
    public double[][] corners() {
        double[][] out = new double[6][];
        for (int i = 0; i < 6; i++) {
            out[i] = corner(i).point();
        }
        return out;
    }

    /**
     * The corner {@code i} of this cell, in integer units, so a corner
     * shared by two cells gets the same coordinates from either.
     */
    public Corner corner(int i) {
        // The lattice counts x in half cell widths (√3·size/2) and z in halves of size. The centre
        // sits at (2q + r, 3r), so corner 2 of cell (0,0) is (0, 2), the point (0, size). i must
        // be 0 to 5.
        return new Corner(size, 2L * q + r + CORNER_X[i], 3L * r + CORNER_Z[i]);
    }

    // Corner offsets: x in half cell widths, z in half the size.
    private static final int[] CORNER_X = {1, 1, 0, -1, -1, 0};
    private static final int[] CORNER_Z = {-1, 1, 2, 1, -1, -2};

    /**
     * A corner of the grid, by its position scaled to integers — so two
     * cells' shared corner compares equal no matter which of them computes
     * it.
     */
    public record Corner(int size, long x, long z) implements Comparable<Corner> {

        public double[] point() {
            return new double[] {
                x * (ROOT_THREE * size / 2.0),
                z * (size / 2.0)
            };
        }

        @Override
        public int compareTo(Corner o) {
            // Size is compared first, so corners from grids of different sizes never compare
            // equal.
            int c = Integer.compare(size, o.size);
            if (c != 0) {
                return c;
            }
            c = Long.compare(x, o.x);
            return c != 0 ? c : Long.compare(z, o.z);
        }
    }

    /** The width of a cell across its flat sides, in whole blocks. */
    public int across() {
        return across(size);
    }

    public static int across(int size) {
        // Size 10 gives round(17.32) = 17.
        return (int) Math.round(ROOT_THREE * Math.max(1, size));
    }

    /**
     * {@code q;r;size} — the three integers a cell is known by. Read back
     * with {@link #read}.
     */
    public String row() {
        // Semicolon-separated, in the order read expects at consecutive fields.
        return q + ";" + r + ";" + size;
    }

    /**
     * The cell {@link #row} wrote, read from the fields starting at {@code from},
     * or {@code null} where there are too few fields or one is not a number.
     */
    public static Hex read(String[] parts, int from) {
        if (parts.length < from + 3) {
            return null;
        }
        try {
            // The size is taken as written here; of floors it at one, but read does not.
            return new Hex(Integer.parseInt(parts[from]),
                    Integer.parseInt(parts[from + 1]),
                    Integer.parseInt(parts[from + 2]));
        } catch (NumberFormatException malformed) {
            return null;
        }
    }

    /** A sighting of one body in one cell at one moment. */
    public record Sighting(UUID who, String dimension, Hex cell, long at) {
    }
}
