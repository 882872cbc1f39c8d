package net.lordedex.client;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import net.lordedex.law.Hex;

/** Turns hunt report rows and the own cell into the merged hex sides and corners to draw; a side or corner counts as seat only when every cell touching it is a seat. */
public final class HuntCells {
    /**
     * Shared result for no cells; forget() and the initial state return this same instance.
     */
    private static final Geometry EMPTY = new Geometry(List.of(), List.of());
    /**
     * Sort order for edges. It makes collect() return sides in a stable order.
     */
    private static final Comparator<Edge> EDGE_ORDER =
            Comparator.comparing(Edge::from).thenComparing(Edge::to);
    private List<String> rows = List.of();
    private String dimension = "";
    private UUID reader;
    private Hex own;
    private Map<Hex, Boolean> reported = Map.of();
    private Map<Hex, Boolean> selected = Map.of();
    private Geometry geometry = EMPTY;

    public record Side(Hex.Corner from, Hex.Corner to, boolean seat) {}

    public record Pylon(Hex.Corner corner, boolean seat) {}

    public record Geometry(List<Side> sides, List<Pylon> pylons) {
        /**
         * A side or a pylon only comes from a cell, and every cell adds both, so checking sides is
         * enough.
         */
        public boolean isEmpty() {
            return sides.isEmpty();
        }
    }

    private record Edge(Hex.Corner from, Hex.Corner to) {
        static Edge of(Hex.Corner first, Hex.Corner second) {
            // Puts the two corners in a fixed order, so the side two neighbouring cells share maps
            // to one key.
            return first.compareTo(second) < 0 ? new Edge(first, second) : new Edge(second, first);
        }
    }

    /** Reads the grid cell from the leading fields of a row; null when zoom is off or no usable cell is found. */
    public static Hex grid(int zoom, String seats) {
        // The grid cell is read from the fields before the first ';'.
        if (zoom <= 0 || seats == null || seats.isEmpty()) return null;
        Hex own = Hex.read(seats.split(";"), 0);
        return own == null || own.size() <= 0 ? null : own;
    }

    /** Projects block coordinates onto the cell of the grid's size that contains them. */
    public static Hex project(Hex grid, int x, int z) {
        return grid == null || grid.size() <= 0 ? null : Hex.of(x, z, grid.size());
    }

    /** Whether a report row is the reader's own report and not marked as a seat. */
    public static boolean ownQuarry(String[] fields, UUID reader) {
        // Field 0 is the reporter's UUID and field 8, when present, is the seat flag ("1").
        return reader != null && fields.length > 0 && reader.toString().equals(fields[0])
                && (fields.length <= 8 || !"1".equals(fields[8]));
    }

    /** The geometry for the given inputs; reports are reparsed only when rows, dimension or reader change, and the geometry is rebuilt only when the merged cells change. */
    public Geometry showing(List<String> rows, String dimension, UUID reader, Hex own) {
        // Rows are compared by identity, so a changed report list must arrive as a new list to be
        // reparsed.
        if (this.rows == rows && this.dimension.equals(dimension)
                && Objects.equals(this.reader, reader) && Objects.equals(this.own, own)) {
            return geometry;
        }
        // A change of the own cell alone reuses the parsed reports.
        boolean changed = this.rows != rows || !this.dimension.equals(dimension)
                || !Objects.equals(this.reader, reader);
        this.rows = rows;
        this.dimension = dimension;
        this.reader = reader;
        this.own = own;
        if (changed) {
            Map<Hex, Boolean> fresh = new HashMap<>();
            // With an empty dimension no report cells are kept.
            if (!dimension.isEmpty()) for (String row : rows) add(fresh, row);
            reported = fresh;
        }
        // Work on a copy so the own cell never leaks into the cached reports.
        Map<Hex, Boolean> recomposed = new HashMap<>(reported);
        if (!dimension.isEmpty() && own != null && own.size() > 0) {
            // The own cell counts as non-seat, so it turns any seat report for the same cell into
            // non-seat.
            recomposed.merge(own, false, HuntCells::seatOnly);
        }
        // Geometry is replaced only when the merged cells differ. Otherwise the same instance is
        // returned.
        if (!selected.equals(recomposed)) {
            selected = recomposed;
            geometry = collect(recomposed);
        }
        return geometry;
    }

    public void forget() {
        rows = List.of();
        dimension = "";
        reader = null;
        own = null;
        reported = Map.of();
        selected = Map.of();
        geometry = EMPTY;
    }

    private void add(Map<Hex, Boolean> cells, String row) {
        String[] fields = row.split(";");
        // A row needs at least 8 fields, with the dimension in field 3. Field 8 is optional.
        if (fields.length < 8 || !dimension.equals(fields[3])) return;
        try {
            // A row whose first field is not a UUID is skipped.
            UUID.fromString(fields[0]);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        boolean seat = fields.length > 8 && "1".equals(fields[8]);
        if (ownQuarry(fields, reader)) return;
        Hex cell = Hex.read(fields, 4);
        // Repeated reports of one cell are ANDed: one non-seat report makes the cell non-seat.
        if (cell != null && cell.size() > 0) cells.merge(cell, seat, HuntCells::seatOnly);
    }

    private static boolean seatOnly(boolean first, boolean second) {
        return first && second;
    }

    private static Geometry collect(Map<Hex, Boolean> cells) {
        // A side shared by two cells collapses into one entry, and is a seat only if both cells
        // are.
        Map<Edge, Boolean> edges = new TreeMap<>(EDGE_ORDER);
        Map<Hex.Corner, Boolean> vertices = new TreeMap<>();
        for (Map.Entry<Hex, Boolean> cell : cells.entrySet()) {
            Hex hex = cell.getKey();
            for (int index = 0; index < 6; index++) {
                Hex.Corner from = hex.corner(index);
                Hex.Corner to = hex.corner((index + 1) % 6);
                edges.merge(Edge.of(from, to), cell.getValue(), HuntCells::seatOnly);
                // Only the start corner is added, but over six steps this covers every corner once
                // per cell.
                vertices.merge(from, cell.getValue(), HuntCells::seatOnly);
            }
        }
        return new Geometry(
                edges.entrySet().stream()
                        .map(edge -> new Side(edge.getKey().from(), edge.getKey().to(), edge.getValue()))
                        .toList(),
                vertices.entrySet().stream()
                        .map(vertex -> new Pylon(vertex.getKey(), vertex.getValue()))
                        .toList());
    }
}
