package net.lordedex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Seep;
import net.lordedex.api.SeepSeason;
import net.lordedex.api.SeepWeek;
import net.lordedex.api.Throat;
import net.lordedex.law.Hex;
import net.lordedex.market.EnergyPrice;
import net.lordedex.money.Currency;

/**
 * Files surveyed seeps into the polis state, keeps their weekly history and publishes the
 * weekly oil book.
 */
public final class SeepRegister {

    private SeepRegister() {
    }

    /**
     * Files the seep the player surveyed: an already charted seep gives the filer a point on it,
     * a new one is charted under the typed name.
     *
     * @param issued     the seeps of the current survey, keyed by id
     * @param chosenName the name typed by the filer
     * @param take       consumes the seep report from the filer; returns false if none is held
     */
    public static Result file(PolisState state, ServerPlayer filer, Map<String, Seep> issued, String id,
                              String chosenName, Predicate<String> take) {
        // An unknown survey id fails before any state is read or written.
        Seep seep = issued.get(id);
        if (seep == null) {
            return Result.fail("polis.err.survey_unknown");
        }
        ChartedSeep chart = state.seeps.get(seep.id());
        UUID filerId = filer.getUUID();
        String name = Naming.clean(filer.getGameProfile().getName());
        // A seep already in state.seeps takes the point branch. Only an uncharted seep reaches the
        // naming and charting below.
        if (SeepRule.filing(chart != null) == SeepRule.Filing.POINT) {
            // One point per side: a point already held by this side refuses a second filer.
            if (SeepRule.holdsPoint(chart, filerId, state::sameSide)) {
                return Result.fail("polis.err.survey_held", chart.shown());
            }
            // The report is taken only after every refusal check, so a refused filing leaves the
            // filer's report in hand.
            if (!take.test(seep.id())) {
                return Result.fail("polis.err.survey_no_report");
            }
            chart.holders.add(filerId);
            Herald.tell(filerId, ChatFormatting.GOLD, "", "polis.entry.seep_point", chart.shown());
            return Result.ok("polis.msg.seep_point", chart.shown());
        }
        String named = SeepRule.name(chosenName);
        if (named.isEmpty()) {
            return Result.fail("polis.err.seep_name");
        }
        // A name clashes with the shown name of another charted seep, or case-insensitively with
        // the id of another seep in this survey. The seep's own id is excluded from both checks.
        if (SeepRule.nameTaken(state.seeps, named, seep.id()) || namesAnother(issued, named, seep.id())) {
            return Result.fail("polis.err.seep_name_taken", named);
        }
        // As in the point branch, the report is consumed only once the name has passed every
        // check.
        if (!take.test(seep.id())) {
            return Result.fail("polis.err.survey_no_report");
        }
        chart = new ChartedSeep();
        chart.id = Naming.clean(seep.id());
        chart.dimension = seep.dimension();
        chart.x = seep.x();
        chart.z = seep.z();
        chart.layer = seep.layer();
        chart.weeklyCap = seep.weeklyCap();
        chart.flowPerHour = seep.flowPerHour();
        chart.taps = seep.taps();
        // chartedAt is wall-clock milliseconds. publishWeek uses it to list the seeps charted
        // within a given week.
        chart.chartedAt = System.currentTimeMillis();
        chart.chartedBy = name;
        chart.chartedById = filerId;
        chart.name = named;
        state.seeps.put(chart.id, chart);
        // The throat is read at chartedAt, so the announced cap and flow match the moment of
        // charting.
        Throat throat = throat(chart, chart.chartedAt);
        Herald.cry(List.of(filerId), ChatFormatting.GOLD, "", "polis.chat.seep_charted",
                name, chart.shown(), Component.translatable("polis.ui.dark_band_" + chart.layer),
                throat.weeklyCap(), throat.flowPerHour());
        // Layers without a milestone give null, and no award is made for them.
        Milestone found = Milestone.seep(chart.layer);
        if (found != null) {
            Milestones.award(filer, found);
        }
        return Result.ok("polis.msg.seep_charted", chart.shown());
    }

    private static boolean namesAnother(Map<String, Seep> issued, String name, String exceptId) {
        for (String id : issued.keySet()) {
            if (!id.equals(exceptId) && id.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** The snapshot's seeps, keyed by id in snapshot order. */
    public static Map<String, Seep> byId(List<Seep> snapshot) {
        // LinkedHashMap keeps snapshot order. A repeated id keeps its first position but maps to
        // the last seep with that id.
        Map<String, Seep> out = new LinkedHashMap<>();
        for (Seep seep : snapshot) {
            out.put(seep.id(), seep);
        }
        return out;
    }

    /**
     * Books the closed week into the charted seep's history. Idempotent per week start; the
     * history keeps the last 12 weeks.
     */
    public static boolean week(PolisState state, Seep hit, SeepWeek week) {
        ChartedSeep chart = hit == null ? null : state.seeps.get(hit.id());
        if (chart == null || week == null) {
            return false;
        }
        // Only the newest booked week is compared. Repeating the latest week is ignored, but an
        // older week arriving late is appended after it.
        ChartedSeep.Week last = chart.lastWeek();
        if (last != null && last.weekStart == week.weekStart()) {
            return false; // this week already booked
        }
        chart.weeks.add(new ChartedSeep.Week(week.weekStart(), week.drawnBuckets(),
                week.dryHours(), week.fullHours(), week.weeklyCap()));
        // Drops the oldest weeks first. Adding a 13th week removes index 0, leaving 12.
        while (chart.weeks.size() > 12) {
            chart.weeks.remove(0);
        }
        return true;
    }

    /**
     * Publishes one week of the oil book: the booked weeks of all charted seeps, the seeps charted
     * that week, the haulers, the crossed oil and the energy clause. Idempotent per week start; the
     * weekly counters, haulers and pipelines turn over even when nothing is said.
     */
    public static boolean publishWeek(PolisState state, long weekStart) {
        // oilBookSaid is the newest week already published. The same week or any earlier one is
        // refused, so each week is said at most once.
        if (weekStart <= state.oilBookSaid) {
            return false;
        }
        // This is set before any work is done, so a quiet week also counts as said and is not
        // retried.
        state.oilBookSaid = weekStart;
        int seeps = 0;
        long drawn = 0L;
        long cap = 0L;
        ChartedSeep top = null;
        long topBuckets = 0L;
        List<String> settled = new ArrayList<>();
        List<ChartedSeep> all = new ArrayList<>(state.seeps.values());
        // Sorting by id fixes the order of the charted list. Because the test below is a strict >,
        // it also means the lowest id wins a tie for the top seep.
        all.sort(Comparator.comparing(seep -> seep.id));
        for (ChartedSeep seep : all) {
            ChartedSeep.Week week = seep.lastWeek();
            // A seep counts only if its newest booked week is this week, so week() must have
            // booked it before publishing.
            if (week != null && week.weekStart == weekStart) {
                seeps++;
                drawn += week.drawn;
                cap += seep.capOf(week); // the cap it had that week
                if (week.drawn > topBuckets) {
                    topBuckets = week.drawn;
                    top = seep;
                }
            }
            if (seep.chartedAt >= weekStart
                    && seep.chartedAt < weekStart + 604_800_000L) {
                settled.add(seep.shown() + " (" + seep.chartedBy + ")");
            }
        }
        // The haulers are read before Haulers.turn resets them. OilIndex.close runs before the oil
        // counters are zeroed, so it sees the full week.
        List<Haulers.Named> freighters = Haulers.week(state);
        OilIndex.Week closed = OilIndex.close(state, weekStart, freighters);
        long crossed = closed.crossed;
        Haulers.turn(state);
        state.oilCrossed = 0L;
        state.oilByTrain = 0L;
        state.oilOutMb = 0L;
        Pipelines.turn(state, System.currentTimeMillis());
        // The turnovers above have already happened, so a quiet week still resets the counters.
        if (seeps == 0 && settled.isEmpty() && freighters.isEmpty() && crossed == 0L) {
            return true; // nothing happened this week
        }
        List<String> freight = new ArrayList<>();
        for (Haulers.Named hauler : freighters) {
            freight.add(hauler.name() + " " + hauler.buckets());
        }
        Object charted = settled.isEmpty() ? ""
                : Component.translatable("polis.chat.oil_week_charted", String.join(", ", settled));
        Object hauling = freight.isEmpty() ? ""
                : Component.translatable("polis.chat.oil_week_haulers", String.join(", ", freight));
        Object crossing = crossed == 0L ? ""
                : Component.translatable("polis.chat.oil_week_crossed", crossed, closed.byTrain);
        Object energy = energyClause(state);
        if (seeps == 0) {
            Herald.cry(List.of(), ChatFormatting.GOLD, "",
                    "polis.chat.oil_book_quiet", charted, hauling, crossing, energy);
            return true;
        }
        // top stays null when every counted seep drew 0 buckets. In that case the generous clause
        // is left empty even though seeps > 0.
        Object generous = top == null ? ""
                : Component.translatable("polis.chat.oil_week_generous", top.shown(), topBuckets);
        Herald.cry(List.of(), ChatFormatting.GOLD, "", "polis.chat.oil_book",
                seeps, drawn, cap, generous, charted, hauling, crossing, energy);
        return true;
    }

    /** The week's energy sentence; empty while the drum price is not positive. */
    private static Object energyClause(PolisState state) {
        OilIndex.Energy charge = OilIndex.energy(state);
        if (charge.drumCoins() <= 0) {
            return "";
        }
        return Component.translatable(
                charge.thin() ? "polis.chat.oil_week_energy_thin" : "polis.chat.oil_week_energy",
                Currency.format(charge.drumCoins()), EnergyPrice.tenths(charge.barsTenths()));
    }

    /** Announces the breath day per layer and the next weekly caps of the charted seeps. */
    public static void sayTheWeek(PolisState state, long now) {
        // TreeMap lists layers in ascending order. putIfAbsent keeps the breath day of the
        // lowest-id seep in each layer.
        Map<Integer, Long> breath = new TreeMap<>();
        List<Component> drifting = new ArrayList<>();
        List<ChartedSeep> all = new ArrayList<>(state.seeps.values());
        all.sort(Comparator.comparing(seep -> seep.id));
        for (ChartedSeep seep : all) {
            Throat throat = throat(seep, now);
            // A negative breath day or next cap means the throat has none to announce.
            if (throat.breathDay() >= 0L) {
                breath.putIfAbsent(seep.layer, throat.breathDay());
            }
            if (throat.nextWeeklyCap() >= 0) {
                drifting.add(Component.translatable("polis.chat.oil_drift_seep",
                        seep.shown(), throat.nextWeeklyCap()));
            }
        }
        if (!breath.isEmpty()) {
            List<Component> lines = new ArrayList<>();
            for (Map.Entry<Integer, Long> day : breath.entrySet()) {
                lines.add(Component.translatable("polis.chat.oil_breath_layer",
                        Component.translatable("polis.ui.dark_band_" + day.getKey()),
                        Component.translatable(SeepSeason.dayKey(day.getValue()))));
            }
            Herald.chatAll(ChatFormatting.GOLD, "polis.chat.oil_breath", joined(lines), 2, 2);
        }
        if (!drifting.isEmpty()) {
            Herald.chatAll(ChatFormatting.GOLD, "polis.chat.oil_drift", joined(drifting));
        }
    }

    private static Component joined(List<Component> parts) {
        MutableComponent out = Component.empty();
        // The separator goes only between parts. An empty list gives an empty component.
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                out.append(" · ");
            }
            out.append(parts.get(i));
        }
        return out;
    }

    /**
     * The charted seeps as JSON: each seep's cell, current throat and booked weeks, the total
     * weekly cap and the oil index.
     */
    public static com.google.gson.JsonObject export(PolisState state) {
        JsonArray seeps = new JsonArray();
        long field = 0L;
        long now = System.currentTimeMillis(); // one reading for all seeps
        // Rows follow the map's iteration order, not id order.
        for (ChartedSeep seep : state.seeps.values()) {
            Throat throat = throat(seep, now);
            JsonObject row = new JsonObject();
            row.addProperty("id", seep.id);
            row.addProperty("dimension", seep.dimension);
            Hex at = SeepRule.cell(seep.x, seep.z);
            row.addProperty("q", at.q());
            row.addProperty("r", at.r());
            row.addProperty("size", at.size());
            row.addProperty("name", seep.shown());
            row.addProperty("chartedBy", seep.chartedBy);
            row.addProperty("layer", seep.layer);
            row.addProperty("weeklyCap", throat.weeklyCap());
            row.addProperty("flowPerHour", throat.flowPerHour());
            row.addProperty("taps", seep.taps);
            row.addProperty("chartedAt", seep.chartedAt);
            row.addProperty("flowMbPerHour", throat.flowMbPerHour());
            row.addProperty("breathDay", throat.breathDay());
            row.addProperty("nextWeeklyCap", throat.nextWeeklyCap());
            row.addProperty("nextFlowMbPerHour", throat.nextFlowMbPerHour());
            row.addProperty("stir", throat.stir());
            JsonArray weeks = new JsonArray();
            for (ChartedSeep.Week week : seep.weeks) {
                JsonObject one = new JsonObject();
                one.addProperty("weekStart", week.weekStart);
                one.addProperty("drawn", week.drawn);
                one.addProperty("dryHours", week.dryHours);
                one.addProperty("fullHours", week.fullHours);
                one.addProperty("cap", seep.capOf(week)); // the cap that week
                weeks.add(one);
            }
            row.add("weeks", weeks);
            seeps.add(row);
            // The total adds each seep's current throat cap, not the caps of its booked weeks.
            field += throat.weeklyCap();
        }
        JsonObject out = new JsonObject();
        out.addProperty("charted", state.seeps.size());
        out.addProperty("weeklyCap", field);
        out.add("seeps", seeps);
        out.add("index", OilIndex.export(state, System.currentTimeMillis()));
        return out;
    }

    /** The seep's throat as told through the API, or its fixed charted numbers when none is told. */
    public static Throat throat(ChartedSeep seep, long now) {
        Throat told = PolisApi.throat(seep.id, now);
        // When the API tells no throat for the seep, it falls back to the cap and flow stored at
        // charting.
        return told != null ? told : Throat.fixed(seep.weeklyCap, seep.flowPerHour);
    }
}
