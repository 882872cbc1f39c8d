/*
 * Mutable record of a charted seep. It holds its location, layer, weekly cap, hourly flow, tap
 * count, who charted it and when, a display name, holders, and a list of weekly tallies of amount
 * drawn, dry hours and full hours. Helpers resolve a week's effective cap, the label to show and
 * the newest week entry.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ChartedSeep {

    public static final int WEEKS_KEPT = 12;

    public String id = "";
    public String dimension = "minecraft:overworld";
    public int x, z;
    public int layer;
    public int weeklyCap;
    public int flowPerHour;
    public int taps;
    public long chartedAt;
    public String chartedBy = "";
    public UUID chartedById;
    public List<Week> weeks = new ArrayList<>();
    public String name = "";
    public List<UUID> holders = new ArrayList<>();

    public static final class Week {

        public long weekStart;

        public long drawn;

        public long dryHours;

        public long fullHours;

        public long cap;

        public Week() {
        }

        public Week(long weekStart, long drawn, long dryHours, long fullHours, long cap) {
            this.weekStart = weekStart;
            this.drawn = drawn;
            this.dryHours = dryHours;
            this.fullHours = fullHours;
            this.cap = cap;
        }
    }

    public long capOf(Week week) {
        // A week whose own cap is zero or less falls back to the seep-wide value. For example, cap
        // 0 with weeklyCap 500 gives 500.
        return week != null && week.cap > 0 ? week.cap : weeklyCap;
    }

    public String shown() {
        // A null or blank name falls back to the id.
        return name != null && !name.isBlank() ? name : id;
    }

    public Week lastWeek() {
        // Takes the last list element as the latest week, and returns null when the list is null
        // or empty.
        return weeks != null && !weeks.isEmpty() ? weeks.get(weeks.size() - 1) : null;
    }
}
