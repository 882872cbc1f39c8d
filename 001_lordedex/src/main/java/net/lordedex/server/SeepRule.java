package net.lordedex.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.lordedex.api.Seep;
import net.lordedex.api.Throat;
import net.lordedex.law.Hex;

/**
 * Pure rules for seeps: cell geometry, filing decisions, point holding, names and the rows sent
 * to clients.
 */
public final class SeepRule {

    public enum Filing {CHARTS, POINT}

    /** Size of a chart cell. */
    public static final int CELL_SIZE = 512;
    /** Size of an archive cell. */
    public static final int ARCHIVE_SIZE = 2048;
    /** The layers covered by the archive, inclusive. */
    public static final int FIRST_ARCHIVED = 1;
    public static final int LAST_ARCHIVED = 2;
    /**
     * Rows sent to clients carry this in place of x and z. Only pointsFor gives coordinates, and
     * only for seeps the reader holds a point on.
     */
    private static final String HIDDEN = "*";
    /** Maximum length of a seep name. */
    public static final int NAME_MAX = 24;

    public static final int ROW_FIELDS = 17;

    public static final int ROW_FIELDS_SEASON = 22;

    private SeepRule() {
    }

    /** The chart cell containing the position. */
    public static Hex cell(int x, int z) {
        return Hex.of(x, z, CELL_SIZE);
    }

    /** The archive cell containing the position. */
    public static Hex archiveCell(int x, int z) {
        return Hex.of(x, z, ARCHIVE_SIZE);
    }

    /** Layer number in the archived range? */
    public static boolean archived(int layer) {
        // Both ends are included, so layers 1 and 2 are archived.
        return layer >= FIRST_ARCHIVED && layer <= LAST_ARCHIVED;
    }

    /**
     * A charted seep files a point, an uncharted one is charted. Pure — the write lives in
     * {@link SeepRegister#file}.
     */
    public static Filing filing(boolean charted) {
        return charted ? Filing.POINT : Filing.CHARTS;
    }

    /** Whether the reader holds a point on the seep, or is on the same side as its charter. */
    public static boolean holdsPoint(ChartedSeep seep, UUID reader, BiPredicate<UUID, UUID> sameSide) {
        if (seep == null || reader == null) {
            return false;
        }
        if (seep.holders != null && seep.holders.contains(reader)) {
            return true;
        }
        // Being on the charter's side counts as holding a point even without a filed point. This
        // is why file() refuses a point to the charter's own side.
        return seep.chartedById != null && sameSide.test(reader, seep.chartedById);
    }

    /**
     * Whether the seep was charted at or after the bind time, no later than the grace end (when
     * one is set), by someone on the buyer's side.
     */
    public static boolean chartMeets(ChartedSeep seep, UUID buyer, long boundAt, long graceEnd,
                                     BiPredicate<UUID, UUID> sameSide) {
        // A boundAt of 0 or less means not bound, so nothing meets. A seep charted exactly at
        // boundAt meets.
        if (seep == null || seep.chartedById == null || boundAt <= 0L || seep.chartedAt < boundAt) {
            return false;
        }
        // A graceEnd of 0 or less sets no upper limit. A seep charted exactly at graceEnd still
        // meets.
        if (graceEnd > 0L && seep.chartedAt > graceEnd) {
            return false;
        }
        return sameSide.test(seep.chartedById, buyer);
    }

    /** The typed name, cleaned and cut to {@link #NAME_MAX}. */
    public static String name(String requested) {
        return Naming.clean(requested, NAME_MAX);
    }

    /** Is the name taken by another charted seep? */
    public static boolean nameTaken(Map<String, ChartedSeep> seeps, String name, String exceptId) {
        for (ChartedSeep seep : seeps.values()) {
            // exceptId lets a seep keep its own name without clashing with itself.
            if (!seep.id.equals(exceptId) && Naming.same(seep.shown(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One row per charted seep, sorted by id: id, dimension, two hidden coordinates, layer, the
     * throat's cap and flow, taps, charted time, the last booked week (-1 when none), the cell,
     * the name, and the rest of the current throat.
     */
    public static List<String> rows(Map<String, ChartedSeep> charted, Function<ChartedSeep, Throat> throat) {
        List<ChartedSeep> sorted = new ArrayList<>(charted.values());
        sorted.sort(Comparator.comparing(seep -> seep.id));
        List<String> rows = new ArrayList<>();
        for (ChartedSeep seep : sorted) {
            ChartedSeep.Week week = seep.lastWeek();
            Throat seam = throat.apply(seep);
            // Fields are joined with ';'. The four last-week fields are -1 when no week is booked,
            // and a null name is sent as an empty string.
            rows.add(String.join(";", seep.id, seep.dimension, HIDDEN, HIDDEN,
                    String.valueOf(seep.layer), String.valueOf(seam.weeklyCap()),
                    String.valueOf(seam.flowPerHour()), String.valueOf(seep.taps),
                    String.valueOf(seep.chartedAt),
                    String.valueOf(week == null ? -1L : week.weekStart),
                    String.valueOf(week == null ? -1L : week.drawn),
                    String.valueOf(week == null ? -1L : week.dryHours),
                    String.valueOf(week == null ? -1L : week.fullHours),
                    cell(seep.x, seep.z).row(),
                    seep.name == null ? "" : seep.name,
                    String.valueOf(seam.flowMbPerHour()), String.valueOf(seam.breathDay()),
                    String.valueOf(seam.nextWeeklyCap()), String.valueOf(seam.nextFlowMbPerHour()),
                    String.valueOf(seam.stir())));
        }
        return rows;
    }

    /** One row per uncharted snapshot seep in an archived layer: dimension, archive cell, layer. */
    public static List<String> archiveRows(Map<String, ChartedSeep> charted, List<Seep> snapshot) {
        List<String> rows = new ArrayList<>();
        for (Seep seep : snapshot) {
            // Seeps that are already charted are left out. Archived rows give only the coarser
            // 2048 cell, not a position.
            if (archived(seep.layer()) && !charted.containsKey(seep.id())) {
                rows.add(seep.dimension() + ";" + archiveCell(seep.x(), seep.z()).row() + ";" + seep.layer());
            }
        }
        return rows;
    }

    /** The seeps the reader holds a point on, as id;x;z rows sorted by id. */
    public static List<String> pointsFor(Map<String, ChartedSeep> seeps, UUID reader,
                                         BiPredicate<UUID, UUID> sameSide) {
        List<ChartedSeep> sorted = new ArrayList<>(seeps.values());
        sorted.sort(Comparator.comparing(seep -> seep.id));
        List<String> rows = new ArrayList<>();
        for (ChartedSeep seep : sorted) {
            if (holdsPoint(seep, reader, sameSide)) {
                rows.add(seep.id + ";" + seep.x + ";" + seep.z);
            }
        }
        return rows;
    }
}
