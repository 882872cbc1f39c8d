package net.lordedex.atmos.record;

import java.util.ArrayList;
import java.util.List;

import net.lordedex.api.Records;

/**
 * The rules for an outpost charter: when it arms, what gets reported about it
 * and how its weeks close.
 *
 * <p>This class holds no I/O, clock or threads. Callers hand it the facts
 * about one charter and the current time, and it moves the charter on or
 * returns a report of what changed.</p>
 */
final class OutpostRule {
    private OutpostRule() {}

    /** The configured thresholds the rules work with. */
    record Settings(int minCells, long maturation, long derelict, int perParty, long reportEvery) {}

    /**
     * What {@link #publish} returns: armed is true when the charter was shown
     * as armed for the first time, news holds the words to report and moved
     * tells whether anything shown has changed.
     */
    record Report(boolean armed, List<String> news, boolean moved) {
        static final Report NONE = new Report(false, List.of(), false);
    }

    /** A longer time between two looks counts as a gap. */
    static final long LOOK_GAP_MILLIS = 5000;

    /** Longest name kept by {@link #clean}. */
    static final int NAME_LIMIT = 32;

    static final String WHY_NO_ROOM = "no_room";
    static final String WHY_SMALL = "small";
    static final String WHY_TAKEN = "taken";
    static final String WHY_CAP = "cap";
    static final String WHY_ELSEWHERE = "elsewhere";
    /** Not a block: the maturation time is running. */
    static final String WHY_MATURING = "maturing";
    static final String WHY_NONE = "";

    private static final long HOUR_MILLIS = 3_600_000L;

    /** 0 served, 1 cold, 2 derelict (cold for at least the derelict time). */
    static int state(Charter charter, long now, Settings settings) {
        if (charter.served) return 0;
        // The derelict time is inclusive: cold for exactly that long is already derelict.
        return now - charter.coldSince >= settings.derelict()
                ? 2 : 1;
    }

    /** Armed, not gone and not derelict; such charters count toward the party cap. */
    static boolean counted(Charter charter, long now, Settings settings) {
        return charter.armed && !charter.gone && state(charter, now, settings) != 2;
    }

    /**
     * Why a charter is blocked, or {@link #WHY_NONE}. The party cap is checked
     * last and does not apply to a charter that already counts.
     */
    static String why(Charter charter, boolean elsewhere, boolean olderInRoom,
                      int partyCounted, long now, Settings settings) {
        if (elsewhere) return WHY_ELSEWHERE;
        if (olderInRoom) return WHY_TAKEN;
        // A charter that already counts is part of partyCounted, so it is not capped even when the
        // count is at the limit.
        if (!counted(charter, now, settings) && partyCounted >= settings.perParty()) return WHY_CAP;
        return WHY_NONE;
    }

    // region the look

    /**
     * One look the watch takes at a charter.
     *
     * <p>An unarmed charter matures only while it is unblocked, served and has
     * at least the minimum cells; otherwise its served time starts over. Time
     * across a gap longer than {@link #LOOK_GAP_MILLIS} is not counted. Once
     * the served time reaches the maturation time the charter arms.</p>
     *
     * <p>An armed charter records whether it is served or cold, when it went
     * cold, and its band along with the time of this look.</p>
     */
    static void look(Charter charter, long now, boolean served, int cells, int band, String blocked, Settings settings) {
        // A first look, or one more than LOOK_GAP_MILLIS after the last, counts as zero time. For
        // example, lastSeen 10000 and now 14000 gives a step of 4000, but now 16000 is a gap of
        // 6000 and gives 0.
        boolean fresh = charter.lastSeen <= 0 || now - charter.lastSeen > LOOK_GAP_MILLIS;
        long step = fresh ? 0 : now - charter.lastSeen;
        charter.lastSeen = now;
        boolean mature = cells >= settings.minCells();

        // Each failing check resets servedFor, so the maturation time must be reached in one
        // unbroken run of passing looks.
        if (!charter.armed) {
            if (!blocked.equals(WHY_NONE)) {
                charter.servedFor = 0;
                charter.why = blocked;
                return;
            }
            if (!served) {
                charter.servedFor = 0;
                charter.why = WHY_NO_ROOM;
                return;
            }
            if (!mature) {
                charter.servedFor = 0;
                charter.why = OutpostRule.WHY_SMALL;
                return;
            }
            charter.servedFor += step;
            charter.why = WHY_MATURING;
            // Arming does not return, so the armed branch below records served, band and time in
            // this same look.
            if (charter.servedFor < settings.maturation()) return;
            charter.armed = true;
            charter.why = WHY_NONE;
        }

        boolean on = served && blocked.equals(WHY_NONE);
        if (on) {
            charter.served = true;
            // state() checks served before it reads coldSince, so 0 here is never read as a time.
            charter.coldSince = 0;
            charter.weekServed = true;
        } else {
            // coldSince is set only when the charter goes from served to cold, so later cold looks
            // keep the time it first went cold.
            if (charter.served) {
                charter.served = false;
                charter.coldSince = now;
            }
            charter.weekCold = true;
        }
        charter.why = blocked;
        // While the charter is not served and unblocked, band 1 is recorded whatever band was
        // passed.
        charter.band = on ? band : 1;
        charter.bandAt = now;
    }

    // endregion

    // region what gets said

    /**
     * Updates what has been shown of a charter and returns what to report.
     *
     * <p>A gone charter that was shown reports "gone" once. Otherwise an armed
     * charter is measured when witnessed, on its first report or once the
     * report interval has passed; its band time is rounded down to the hour.
     * A change of the open flag is reported whenever the charter is shown.</p>
     */
    static Report publish(Charter charter, long now, boolean witnessed, Settings settings) {
        if (charter.gone) {
            // shownArmed is cleared below, so "gone" is reported only once.
            if (!charter.shownArmed) return Report.NONE;
            charter.shownArmed = false;
            return new Report(false, List.of("gone"), true);
        }

        List<String> news = new ArrayList<>();
        boolean arm = false;
        boolean moved = false;
        boolean due = witnessed || charter.reportedAt <= 0 || now - charter.reportedAt >= settings.reportEvery();

        if (due && charter.armed) {
            int state = state(charter, now, settings);
            // floorMod rounds down to the hour even for negative times. For example, 7,250,000
            // becomes 7,200,000.
            long at = charter.bandAt - Math.floorMod(charter.bandAt, HOUR_MILLIS);
            // The first showing is reported through the armed flag, not as a state word. shownOpen
            // is synced so the same report adds no open or private word.
            if (!charter.shownArmed) {
                arm = true;
                charter.shownArmed = true;
                charter.shownOpen = charter.open;
                moved = true;
            } else if (state != charter.shownState) {
                news.add(stateNews(state));
                moved = true;
            }
            // A change of band or hour alone sets moved without adding any news.
            moved |= charter.shownBand != charter.band
                    || charter.shownAt != at
                    || charter.shownState != state;
            charter.shownState = state;
            charter.shownBand = charter.band;
            charter.shownAt = at;
            charter.reportedAt = now;
        }

        // This runs even when no report is due, so an open flag change is always reported once the
        // charter has been shown armed.
        if (charter.shownArmed && charter.open != charter.shownOpen) {
            news.add(charter.open ? "open" : "private");
            charter.shownOpen = charter.open;
            moved = true;
        }
        return new Report(arm, List.copyOf(news), moved);
    }

    private static String stateNews(int state) {
        return switch (state) {
            case 0 -> "served";
            case 2 -> "derelict";
            default -> "cold";
        };
    }

    /** Shown as armed, not gone and not shown as derelict. */
    static boolean onMaps(Charter charter) {
        return charter.shownArmed && !charter.gone && charter.shownState != 2;
    }

    /** Sent to a reader when on the maps and shown open, or when the reader is on its side. */
    static boolean sentTo(Charter charter, boolean readerOnItsSide) {
        return onMaps(charter) && (charter.shownOpen || readerOnItsSide);
    }

    // endregion

    // region the week

    /**
     * Starts a new week when the week start has changed and returns whether it
     * did. The old week is kept as the closed week only if it was a real week
     * with any activity or was served throughout; the running counts are then
     * reset.
     */
    static boolean turnWeek(Charter charter, long weekStart) {
        if (charter.weekStart == weekStart) return false;
        boolean weekServed = charter.weekServed && !charter.weekCold;
        // Partial units are floored before the activity test, so 0.7 filters alone does not keep
        // the week.
        int filters = (int) Math.floor(charter.filters);
        int fuel = (int) Math.floor(charter.fuelMb);
        // weekStart 0 means no week has started yet, so nothing is closed on the first turn.
        if (charter.weekStart != 0 && (charter.guests > 0 || charter.musters > 0
                || charter.sales > 0 || charter.donated > 0 || filters > 0 || fuel > 0 || weekServed)) {
            charter.closedWeek = charter.weekStart;
            charter.closedGuests = charter.guests;
            charter.closedMusters = charter.musters;
            charter.closedSales = charter.sales;
            charter.closedDonated = charter.donated;
            charter.closedFilters = filters;
            charter.closedFuelMb = fuel;
            charter.closedServed = weekServed;
            charter.closedOpen = charter.shownOpen;
        }
        charter.weekStart = weekStart;
        charter.guests = 0;
        charter.musters = 0;
        charter.sales = 0;
        charter.donated = 0;
        charter.filters = 0;
        charter.fuelMb = 0;
        charter.weekServed = false;
        // The new week starts cold unless the charter is armed and served right now, so
        // closedServed means served for the whole week.
        charter.weekCold = !charter.armed || !charter.served;
        return true;
    }

    // endregion

    // region work

    /**
     * Adds burned filters and the fuel they used. Amounts that are not
     * positive, NaN or infinite are ignored.
     */
    static void burned(Charter charter, double filters, double fuelPerFilter) {
        // !(x > 0) also rejects NaN.
        if (!(filters > 0) || Double.isInfinite(filters)) return;
        charter.filters += filters;
        // The filters stay counted even when the fuel rate is rejected.
        if (!(fuelPerFilter > 0) || Double.isInfinite(fuelPerFilter)) return;
        charter.fuelMb += filters * fuelPerFilter;
    }

    static void traded(Charter charter, int musters, int sales, int donated) {
        // Negative amounts add nothing.
        charter.musters += Math.max(0, musters);
        charter.sales += Math.max(0, sales);
        charter.donated += Math.max(0, donated);
    }

    /** The closed week as a record; a negative depth becomes zero. */
    static Records.OutpostWeek closedWeek(Charter charter, int layer, int depth) {
        return new Records.OutpostWeek(charter.closedGuests, charter.closedMusters,
                charter.closedSales, charter.closedDonated, charter.closedFilters,
                charter.closedFuelMb, charter.closedServed, charter.closedOpen,
                layer, Math.max(0, depth));
    }

    /** Clears the closed week once it has been told. */
    static void weekSaid(Charter charter) {
        charter.closedWeek = 0;
        charter.closedGuests = 0;
        charter.closedMusters = 0;
        charter.closedSales = 0;
        charter.closedDonated = 0;
        charter.closedFilters = 0;
        charter.closedFuelMb = 0;
        charter.closedServed = false;
        charter.closedOpen = false;
    }

    /** Sets this week's guest count and returns whether it changed. */
    static boolean guest(Charter charter, int facesThisWeek) {
        // This replaces the count, it does not add to it.
        if (facesThisWeek == charter.guests) return false;
        charter.guests = facesThisWeek;
        return true;
    }

    // endregion

    // region the books

    /** The charter as one semicolon separated row. */
    static String row(Charter charter) {
        return charter.dimension + ";" + charter.x + ";" + charter.y + ";" + charter.z
                + ";" + clean(charter.name)
                + ";" + charter.party + ";" + charter.shownState
                + ";" + charter.shownBand + ";" + charter.shownAt
                + ";" + (charter.shownOpen ? 1 : 0);
    }

    /**
     * A charter name safe for a row: separators become commas, control
     * characters spaces, and it is cut to {@link #NAME_LIMIT} without
     * splitting a surrogate pair.
     */
    static String clean(String name) {
        if (name == null) return "";
        StringBuilder text = new StringBuilder(name.length());
        for (int at = 0; at < name.length(); at++) {
            char here = name.charAt(at);
            // These are the row separator and '|'; turning them into commas keeps a name to one
            // field.
            if (here == ';' || here == '|') text.append(',');
            else if (Character.isISOControl(here)) text.append(' ');
            else text.append(here);
        }
        // Strip runs after the replacement, so spaces made from leading or trailing control
        // characters are removed too.
        String flat = text.toString().strip();
        if (flat.length() <= NAME_LIMIT) return flat;
        // If char 31 starts a surrogate pair, the cut is at 31 so the pair is not split.
        int end = Character.isHighSurrogate(flat.charAt(NAME_LIMIT - 1)) ? NAME_LIMIT - 1 : NAME_LIMIT;
        return flat.substring(0, end).strip();
    }

    // endregion
}
