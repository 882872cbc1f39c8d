/*
 * Holds one outpost charter. It has fixed identity fields set at construction: place, keeper,
 * party, name, charter time and reground. It also has mutable live state, per-week counters with
 * closed-week copies, and separate shown fields. shown() builds the public Outpost only from the
 * shown fields, position and name, so live changes stay unseen until they are copied into them.
 */
package net.lordedex.atmos.record;

import java.util.UUID;

import net.lordedex.api.Outpost;

final class Charter {

    /**
     * Sentinel for no linked room, matching the initial why value "no_room". Compare against it
     * rather than against zero.
     */
    static final long NO_ROOM = Long.MIN_VALUE;

    final String dimension;
    final int x;
    final int y;
    final int z;
    final UUID keeper;
    final UUID party;
    final String name;
    final long chartedAt;
    final int reground;
    boolean open;
    long servedFor;
    long lastSeen;
    boolean armed;
    boolean served;
    long coldSince;
    int band = 0;
    long bandAt;
    long room = NO_ROOM;
    String why = "no_room";
    boolean gone;
    long goneAt;
    boolean shownArmed;
    boolean shownOpen;
    int shownState = 1;
    int shownBand = 0;
    long shownAt;
    long reportedAt;
    long weekStart;
    int guests;
    long closedWeek;
    int closedGuests;
    int musters;
    int sales;
    int donated;
    int closedMusters;
    int closedSales;
    int closedDonated;
    double filters;
    double fuelMb;
    boolean weekServed;
    boolean weekCold;
    int closedFilters;
    int closedFuelMb;
    boolean closedServed;
    boolean closedOpen;

    Charter(String dimension, int x, int y, int z, UUID keeper, UUID party, String name,
            long chartedAt, int reground) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.keeper = keeper;
        this.party = party;
        // A null name is stored as an empty string, so shown() never passes a null name on.
        this.name = name == null ? "" : name;
        this.chartedAt = chartedAt;
        this.reground = reground;
    }

    /**
     * State, band, time and open come from the shown* copies, not from the live band or open
     * fields.
     */
    Outpost shown() {
        return new Outpost(dimension, x, y, z, name, party, shownState, shownBand, shownAt, shownOpen);
    }
}
