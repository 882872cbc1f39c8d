package net.lordedex.land;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Common land: areas, per dimension, whose chunks cannot be claimed.
 */
public final class Commons {


    // refusal key for claiming a commons chunk
    public static final String REFUSED = "polis.err.land_commons";
    // refusal key for claiming a chunk in dark land
    public static final String DARK = "polis.err.land_dark";

    /** One common area, widened to whole chunks; bounds are inclusive block coordinates. */
    public record Area(String dimension, String name, int minX, int maxX, int minZ, int maxZ) {

        public boolean holdsChunk(int chunkX, int chunkZ) {
            // A chunk covers blocks blockX to blockX+15, with inclusive overlap on both axes. For
            // example, chunk 1 covers blocks 16 to 31.
            int blockX = chunkX << 4, bz = chunkZ << 4;
            return blockX + 15 >= minX && blockX <= maxX
                    && bz + 15 >= minZ && bz <= maxZ;
        }
    }


    private final List<Area> areas;

    private Commons(List<Area> areas) {
        // The view wraps the list built by the factory, and no other reference to that list is
        // kept.
        this.areas = Collections.unmodifiableList(areas);
    }

    // no commons at all
    public static Commons none() {
        return new Commons(new ArrayList<>());
    }

    // built from the saved rects per dimension; unusable rects are skipped
    public static Commons of(Map<String, List<Rect>> saved, UnaryOperator<String> clean) {
        List<Area> areas = new ArrayList<>();
        if (saved != null) {
            for (var dim : saved.entrySet()) {
                // Rects under a null or empty dimension, or under a null list, are skipped.
                if (dim.getKey() == null || dim.getKey().isEmpty() || dim.getValue() == null) continue;
                for (Rect r : dim.getValue()) {
                    Area area = onChunks(dim.getKey(), r, clean);
                    if (area != null) areas.add(area);
                }
            }
        }
        return new Commons(areas);
    }

    /** One saved rect in block bounds. */

    public static final class Rect {
        String name = "";
        Integer minX;
        Integer maxX;
        Integer minZ;
        Integer maxZ;

        public static Rect of(String name, int minX, int maxX, int minZ, int maxZ) {
            Rect r = new Rect();
            r.name = name;
            r.minX = minX;
            r.maxX = maxX;
            r.minZ = minZ;
            r.maxZ = maxZ;
            return r;
        }
    }

    // widens a rect to chunk edges, or null when it is incomplete or inverted
    private static Area onChunks(String dim, Rect r, UnaryOperator<String> clean) {
        if (r == null || r.minX == null || r.maxX == null
                || r.minZ == null || r.maxZ == null) return null;
        // An inverted rect is dropped, not swapped.
        if (r.minX > r.maxX || r.minZ > r.maxZ) return null;
        String name = r.name == null ? "" : r.name;
        // floorDiv rounds toward negative infinity, so negative bounds widen outward: minX -1
        // becomes -16, and maxX 17 becomes 31.
        return new Area(dim, clean == null ? name : clean.apply(name),
                Math.floorDiv(r.minX, 16) * 16, Math.floorDiv(r.maxX, 16) * 16 + 15,
                Math.floorDiv(r.minZ, 16) * 16, Math.floorDiv(r.maxZ, 16) * 16 + 15);
    }

    /** The rows: "dimension;minX;maxX;minZ;maxZ;name", one per area */
    public List<String> rows() {
        List<String> out = new ArrayList<>(areas.size());
        for (Area a : areas) {
            // An empty name leaves a trailing ';', which split drops. read then sees five fields
            // and restores the name as empty.
            out.add(a.dimension() + ";" + a.minX() + ";" + a.maxX() + ";" + a.minZ() + ";" + a.maxZ() + ";"+ a.name());
        }
        return out;
    }

    /** Rebuild from persistence rows */
    public static Commons read(List<String> rows) {
        List<Area> areas = new ArrayList<>();
        if (rows != null) {
            for (String row : rows) {
                String[] p = row.split(";");
                // A row needs the dimension plus four bounds. An empty dimension skips the row.
                if (p.length < 5 || p[0].isEmpty()) continue;
                try {
                    // Only the sixth field is kept as the name, so any text after a further ';' in
                    // a name is not read back.
                    Rect r = Rect.of(p.length > 5 ? p[5] : "", Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]));
                    // Names read back are not passed through a clean step.
                    Area area = onChunks(p[0], r, null);
                    if (area != null) areas.add(area);
                } catch (NumberFormatException ignored) {
                    // malformed rows are skipped
                }
            }
        }
        return new Commons(areas);
    }

    public boolean isEmpty() {
        return areas.isEmpty();
    }

    /** The commons in a dimension */
    public List<Area> in(String dimension) {
        List<Area> out = new ArrayList<>();
        for (Area a : areas) {
            if (a.dimension().equals(dimension)) out.add(a);
        }
        return out;
    }

    /** The commons grouped by dimension */
    public Map<String, List<Area>> byDimension() {
        Map<String, List<Area>> out = new LinkedHashMap<>();
        for (Area a : areas) {
            out.computeIfAbsent(a.dimension(), k -> new ArrayList<>()).add(a);
        }
        return out;
    }

    /** the area over a chunk, if any */
    public Area at(String dimension, int chunkX, int chunkZ) {
        // Where areas overlap, the first in stored order is returned.
        for (Area a : areas) {
            if (a.dimension().equals(dimension) && a.holdsChunk(chunkX, chunkZ)) return a;
        }
        return null;
    }

    public boolean commonChunk(String dimension, int chunkX, int chunkZ) {
        return at(dimension, chunkX, chunkZ) != null;
    }

    // dark land refuses first, then the commons; null when the chunk may be claimed
    public static String refusal(Veil veil, Commons commons, String dimension, int chunkX, int chunkZ) {
        // A chunk both dark and common reports DARK. A null veil or null commons skips that check.
        if (veil != null && veil.darkChunk(dimension, chunkX, chunkZ)) return DARK;
        if (commons != null && commons.commonChunk(dimension, chunkX, chunkZ)) return REFUSED;
        return null;
    }
}
