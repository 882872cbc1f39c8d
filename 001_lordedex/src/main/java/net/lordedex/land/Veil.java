package net.lordedex.land;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where the dark has been pulled back: one rectangular window per dimension. The value is immutable; changing a shape means making a new one.
 *
 * <p>The value is plain so it reads and writes itself: one row per dimension.
 */
public final class Veil {

    /**
     * One dimension's window. Every edge is a block position or null; a null edge leaves that side unbounded, and a window whose edges are all null covers the whole dimension. A window that is not shown draws nothing.
     */
    public static final class Window {
        boolean shown = true;
        boolean mapped = true;
        boolean layered = true;
        /** The edges, widened to whole chunks; null leaves that side unbounded. */
        Integer minX;
        Integer maxX;
        Integer minZ;
        Integer maxZ;
        int reground;
        /** When the shape was last made. */
        long made;
        int sight;
        int strike;

        public boolean shown() {
            return shown;
        }

        public boolean mapped() {
            return mapped;
        }

        public boolean layered() {
            return layered;
        }

        public Integer minX() {
            return minX;
        }

        public Integer maxX() {
            return maxX;
        }

        public Integer minZ() {
            return minZ;
        }

        public Integer maxZ() {
            return maxZ;
        }

        public int reground() {
            return reground;
        }

        /** Never negative. */
        public int sight() {
            return Math.max(0, sight);
        }

        /** Never negative. */
        public int strike() {
            return Math.max(0, strike);
        }
    }

    private final Map<String, Window> windows;

    private Veil(Map<String, Window> windows) {
        // The map handed in is always one built inside this class, so this view cannot change
        // behind the value.
        this.windows = Collections.unmodifiableMap(windows);
    }

    public static Veil open() {
        return new Veil(new LinkedHashMap<>());
    }

    public static Veil of(Map<String, Window> saved) {
        // Each window is copied through onChunks, so later changes to the caller's windows do not
        // reach this value. Null keys and null windows are dropped.
        Map<String, Window> windows = new LinkedHashMap<>();
        if (saved != null) {
            for (var entry : saved.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    windows.put(entry.getKey(), onChunks(entry.getValue()));
                }
            }
        }
        return new Veil(windows);
    }

    /** Copies a window with its edges widened to whole chunks and its counters kept non-negative. */
    private static Window onChunks(Window saved) {
        Window window = new Window();
        window.shown = saved.shown;
        window.mapped = saved.mapped;
        window.layered = saved.layered;
        window.reground = saved.reground;
        window.made = saved.made;
        window.sight = Math.max(0, saved.sight);
        window.strike = Math.max(0, saved.strike);
        // Edges snap outward to chunk borders. floorDiv rounds toward negative infinity, so
        // negative edges widen too: minX -1 becomes -16 and maxX 20 becomes 31. Snapping twice
        // gives the same edges, so reading rows back keeps them.
        window.minX = saved.minX == null ? null : Math.floorDiv(saved.minX, 16) * 16;
        window.maxX = saved.maxX == null ? null : Math.floorDiv(saved.maxX, 16) * 16 + 15;
        window.minZ = saved.minZ == null ? null : Math.floorDiv(saved.minZ, 16) * 16;
        window.maxZ = saved.maxZ == null ? null : Math.floorDiv(saved.maxZ, 16) * 16 + 15;
        return window;
    }

    /**
     * @return one row per dimension: "name;shown;minX;maxX;minZ;maxZ;reground;layered;made"
     */
    public List<String> rows() {
        // mapped, sight and strike are not written. A window read back has mapped set and sight
        // and strike at 0.
        List<String> rows = new ArrayList<>(windows.size());
        for (var entry : windows.entrySet()) {
            Window window = entry.getValue();
            rows.add(entry.getKey() + ";"
                + (window.shown ? "1" : "0") + ";"
                + bound(window.minX) + ";" + bound(window.maxX) + ";"
                + bound(window.minZ) + ";" + bound(window.maxZ)
                + ";" + window.reground + ";" + (window.layered ? "1" : "0") + ";" + window.made);
        }
        return rows;
    }

    /**
     * Reads rows written by {@link #rows}. A row too short to carry a dimension's name and four edges is ignored; a missing ground falls to 0, a missing layered bit reads as set and a missing time as 0.
     */
    public static Veil read(List<String> rows) {
        Map<String, Window> windows = new LinkedHashMap<>();
        if (rows != null) {
            for (String row : rows) {
                // split drops trailing empty fields, so a row ending in ";" counts only up to its
                // last non-empty field.
                String[] parts = row.split(";");
                if (parts.length >= 6 && !parts[0].isEmpty()) {
                    Window window = new Window();
                    // Anything but "0" reads as shown.
                    window.shown = !"0".equals(parts[1]);
                    // An edge that is "*" or not a number reads as unbounded.
                    window.minX = number(parts[2]);
                    window.maxX = number(parts[3]);
                    window.minZ = number(parts[4]);
                    window.maxZ = number(parts[5]);
                    Integer reground = parts.length > 6 ? number(parts[6]) : null;
                    window.reground = reground == null ? 0 : Math.max(0, reground);
                    window.layered = parts.length <= 7 || !"0".equals(parts[7]);
                    if (parts.length > 8) {
                        try {
                            window.made = Math.max(0L, Long.parseLong(parts[8]));
                        } catch (NumberFormatException notANumber) {
                            window.made = 0L;
                        }
                    }
                    // Edges are snapped again in case the rows were not written by rows. A
                    // repeated name keeps its first position and takes the last row's window.
                    windows.put(parts[0], onChunks(window));
                }
            }
        }
        return new Veil(windows);
    }

    private static String bound(Integer value) {
        return value == null ? "*" : Integer.toString(value);
    }

    private static Integer number(String field) {
        try {
            return "*".equals(field) ? null : Integer.valueOf(field);
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    /** 0 for a dimension without a window. */
    public int reground(String dimension) {
        Window window = windows.get(dimension);
        return window == null ? 0 : window.reground;
    }

    /** 0 for a dimension without a window. */
    public int strike(String dimension) {
        Window window = windows.get(dimension);
        return window == null ? 0 : window.strike();
    }

    /** The newest time among all of the windows, 0 where there is none. */
    public long made() {
        long latest = 0L;
        for (Window window : windows.values()) {
            latest = Math.max(latest, window.made);
        }
        return latest;
    }

    /** 0 for a dimension without a window. */
    public int sight(String dimension) {
        Window window = windows.get(dimension);
        return window == null ? 0 : window.sight();
    }

    /** True only when every window is shown and has no edge at all. */
    public boolean whole() {
        // With no windows at all this is true, matching draws for a dimension without a window.
        for (Window window : windows.values()) {
            if (window.shown && window.minX == null && window.maxX == null
                && window.minZ == null && window.maxZ == null) {
                continue;
            }
            return false;
        }
        return true;
    }

    /** The raw windows; the map cannot be modified. */
    public Map<String, Window> windows() {
        return windows;
    }

    public boolean dark(String dimension, int blockX, int blockZ) {
        return !draws(dimension, blockX, blockZ);
    }

    public boolean darkChunk(String dimension, int chunkX, int chunkZ) {
        return !drawsChunk(dimension, chunkX, chunkZ);
    }

    public boolean anyDark() {
        return !whole();
    }

    /** Whether the dimension's window is neither shown nor layered. */
    public boolean elsewhere(String dimension) {
        Window window = windows.get(dimension);
        return window != null && !window.shown && !window.layered;
    }

    /** The depths at which each band but the last ends. */
    private static final int[] BANDS = {1000, 3000, 7000, 15000, 31000, 63000};

    public static final int WALL_INSIDE = 40;

    /** The bands whose ends give the depths of {@link #fallenWalls}. */
    private static final int[] FALLEN_WALL_LAYERS = {0, 1};

    /** Stands in for an unbounded edge in {@link #sides}. */
    private static final double OPEN_END = 1_000_000_000.0;

    public static int bands() {
        return BANDS.length + 1;
    }

    public static int bandOf(int depth) {
        int band = 0;
        // Band 0 runs from 0 to 999 and band 1 from 1000 to 2999, and so on. 63000 and deeper is
        // band 6, the last of the seven.
        while (band < BANDS.length && depth >= BANDS[band]) {
            band++;
        }
        return band;
    }

    public static int bandStart(int band) {
        // Bands past the last start where the last one does, at 63000.
        return band <= 0 ? 0 : BANDS[Math.min(band, BANDS.length) - 1];
    }

    /** The depth at which a band ends, or Integer.MAX_VALUE for the last band. */
    public static int bandEnd(int band) {
        return band < 0 ? 0 : band < BANDS.length ? BANDS[band] : Integer.MAX_VALUE;
    }

    /** For each of the listed bands, the depth {@link #WALL_INSIDE} short of its end. */
    public static int[] fallenWalls() {
        int[] depths = new int[FALLEN_WALL_LAYERS.length];
        for (int i = 0; i < depths.length; i++) {
            // With bands 0 and 1 this gives 960 and 2960.
            depths[i] = bandEnd(FALLEN_WALL_LAYERS[i]) - WALL_INSIDE;
        }
        return depths;
    }

    /**
     * Whether a block in the dimension stands inside the window. A dimension without a window is drawn everywhere.
     */
    public boolean draws(String dimension, int blockX, int blockZ) {
        return overlaps(windows.get(dimension), blockX, blockX, blockZ, blockZ);
    }

    /**
     * How far a block stands outside the window, in blocks: 0 inside it or where the dimension has no window, Integer.MAX_VALUE for a hidden layered window and 0 for a hidden one that is not layered.
     */
    public int depth(String dimension, int blockX, int blockZ) {
        Window window = windows.get(dimension);
        if (window == null) {
            return 0;
        }
        if (!window.shown) {
            // A hidden layered window counts every block as infinitely far out.
            return window.layered ? Integer.MAX_VALUE : 0;
        }
        // A bounded edge gives how far the block lies beyond it; a block inside gives a negative
        // value, which is cleared below. The result is the larger axis distance, not a diagonal:
        // for a window with X 0..15, a block at X -5 with Z inside gives 5.
        long outX = Math.max(window.minX == null ? 0 : window.minX - blockX,
            window.maxX == null ? 0 : blockX - window.maxX);
        long outZ = Math.max(window.minZ == null ? 0 : window.minZ - blockZ,
            window.maxZ == null ? 0 : blockZ - window.maxZ);
        outX = Math.max(0, outX);
        outZ = Math.max(0, outZ);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(outX, outZ));
    }

    /**
     * One bounded edge of a window: the plane it lies on, the stretch from `from` to `to` along it, and `safe`, the direction from the plane into the window.
     */
    public record Side(boolean alongX, double plane, double from, double to, int safe) {}

    /**
     * The bounded edges of a window; empty where the dimension has no window or it is not shown.
     */
    public List<Side> sides(String dimension) {
        Window window = windows.get(dimension);
        if (window == null || !window.shown) {
            return List.of();
        }
        // Unbounded edges stand at OPEN_END, so a bounded side still spans the whole open stretch.
        double west = window.minX == null ? -OPEN_END : window.minX;
        // The edge block lies inside the window, so the east plane sits on its far face: maxX 31
        // puts the plane at 32.
        double east = window.maxX == null ? OPEN_END : window.maxX + 1.0;
        double north = window.minZ == null ? -OPEN_END : window.minZ;
        double south = window.maxZ == null ? OPEN_END : window.maxZ + 1.0;
        List<Side> sides = new ArrayList<>(4);
        if (window.minX != null) {
            // safe is +1 where the window lies toward increasing coordinates and -1 where it lies
            // toward decreasing ones.
            sides.add(new Side(false, west, north, south, 1));
        }
        if (window.maxX != null) {
            sides.add(new Side(false, east, north, south, -1));
        }
        if (window.minZ != null) {
            sides.add(new Side(true, north, west, east, 1));
        }
        if (window.maxZ != null) {
            sides.add(new Side(true, south, west, east, -1));
        }
        return sides;
    }

    /**
     * Whether any block of a chunk stands inside the window.
     */
    public boolean drawsChunk(String dimension, int chunkX, int chunkZ) {
        // This is the chunk's first block; chunk -1 covers blocks -16 to -1.
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        return overlaps(windows.get(dimension), minX, minX + 15, minZ, minZ + 15);
    }

    private static boolean overlaps(Window window, int minX, int maxX, int minZ, int maxZ) {
        if (window == null) {
            return true;
        }
        if (!window.shown) {
            return false;
        }
        // On each axis the block range and the window overlap unless one lies wholly beyond the
        // other. A null edge never excludes.
        return (window.minX == null || maxX >= window.minX)
            && (window.maxX == null || minX <= window.maxX)
            && (window.minZ == null || maxZ >= window.minZ)
            && (window.maxZ == null || minZ <= window.maxZ);
    }
}
