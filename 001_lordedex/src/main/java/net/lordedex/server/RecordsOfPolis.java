/*
 * Turns Records callbacks into server effects: chat notices through Herald, updates to PolisState
 * (outpost tills, counters, deepest-outpost tracking, seep weeks), Milestones awards, and calls
 * into the injected freight, line, pipelines, ledger and named-arms services. After a state change
 * it runs the `moved` callback, in many methods only when the delegate reports that something
 * changed. Seep draw tallies are buffered by week in `draws` until seepWeeksClosed hands the
 * closed week to the ledger. Names shown in messages go through Naming.clean and fall back from
 * group name to online player name, stored profile name, and finally a UUID prefix.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.api.ArmSighting;
import net.lordedex.api.LineWeek;
import net.lordedex.api.PipelineReading;
import net.lordedex.api.Records;
import net.lordedex.api.Seep;
import net.lordedex.api.SeepWeek;
import net.lordedex.api.SiteReport;
import net.lordedex.api.Waybill;
import net.lordedex.api.WellLog;
import net.lordedex.group.Group;
import net.lordedex.money.Currency;
import net.lordedex.reputation.TrustProfile;

public final class RecordsOfPolis implements Records {
    /**
     * Count of leading characters of the UUID string that nameOf uses as a last-resort name, so
     * "1234abcd-..." is shown as "1234abcd".
     */
    private static final int ID_PREFIX = 8;
    /**
     * Maps an outpost news code to its chat key; for a null or unlisted code outpostNews sends
     * nothing and does not run `moved`.
     */
    private static final java.util.Map<String, String> OUTPOST_NEWS = java.util.Map.of(
        "cold", "polis.chat.outpost_cold",
        "served", "polis.chat.outpost_served",
        "derelict", "polis.chat.outpost_derelict",
        "open", "polis.chat.outpost_open",
        "private", "polis.chat.outpost_private",
        "gone", "polis.chat.outpost_gone");

    private final MinecraftServer server;
    private final PolisState state;
    private final LandService land;
    private final FreightService freight;
    private final Line line;
    private final Pipelines pipelines;
    private final LedgerService ledger;
    private final NamedArmsService arms;
    /**
     * Draw tallies as week start, then seep id, then player UUID, then millibuckets drawn.
     * seepDraws fills it and seepWeeksClosed drains it; the TreeMap keeps weeks in ascending
     * order.
     */
    private final java.util.Map<Long, java.util.Map<String, java.util.Map<UUID, Long>>> draws =
            new java.util.TreeMap<>();
    /**
     * Run after events that change recorded state; this class never needs its result, it only
     * signals.
     */
    private final Runnable moved;

    public RecordsOfPolis(MinecraftServer server, PolisState state, LandService land, FreightService freight, Line line, Pipelines pipelines, LedgerService ledger, Runnable moved, NamedArmsService arms) {
        this.server = server;
        this.land = land;
        this.state = state;
        this.freight = freight;
        this.line = line;
        this.pipelines = pipelines;
        this.ledger = ledger;
        this.moved = moved;
        this.arms = arms;
    }

    @Override
    public void journalFiled(UUID bearer, String bearerName, String deadName, int layer, int depthHundreds, String cause, long diedAt) {
        // The layer is shown as its dark-band label when a translation exists, else as the bare
        // number; the cause string is treated as a language key with itself as the fallback.
        Herald.cry(List.of(bearer), ChatFormatting.GRAY, "",
                "polis.chat.journal_filed",
                Naming.clean(deadName),
                word("polis.ui.dark_band_" + layer, String.valueOf(layer)),
                Records.km(depthHundreds),
                word(cause, cause),
                Naming.clean(bearerName));
        moved.run();
        Milestones.award(server, bearer, Milestone.JOURNAL_FILED);
    }

    @Override
    public void outpostArmed(UUID keeper, UUID party, String name, String dimension, int x, int y, int z, int layer, boolean open) {
        // Without a party nothing happens at all, so even the keeper's milestones are skipped.
        if (party == null) return;
        String shown = outpostName(party, name);
        // Layer -1 marks the safe side and gets its own label instead of a dark band.
        Object where = layer == -1 ? Component.translatable("polis.chat.outpost_safe_side")
                : word("polis.ui.dark_band_" + layer, String.valueOf(layer));
        // Open outposts are announced with the party name and x/z coordinates; closed ones are
        // only told to the party itself.
        if (open) {
            Herald.cry(List.of(party), ChatFormatting.DARK_AQUA, "",
                    "polis.chat.outpost_raised", partyName(party), shown, x, z, where);
        } else {
            Herald.tell(party, ChatFormatting.DARK_AQUA, "",
                    "polis.chat.outpost_armed", shown, where);
        }
        moved.run();
        // Milestones go to the keeper, not the party; Milestone.outpost returns null for layers
        // with no depth milestone, which the check below skips.
        if (keeper != null) {
            Milestones.award(server, keeper, Milestone.OUTPOST_CHARTERED);
            Milestone deep = Milestone.outpost(layer);
            if (deep != null) Milestones.award(server, keeper, deep);
        }
    }

    @Override
    public void outpostNews(UUID party, String name, String news, long at) {
        // This local `line` holds a chat key and shadows the Line field for the rest of the
        // method.
        String line = news == null ? null : OUTPOST_NEWS.get(news);
        if (party == null || line == null) return;
        Herald.tell(party, ChatFormatting.DARK_AQUA, "",
                line, outpostName(party, name), WellLogRule.stamp(at));
        moved.run();
    }

    @Override
    public void outpostWeek(UUID party, String name, long weekStart, Records.OutpostWeek week) {
        // Weeks where any() is false produce no message, no counters and no deepest-outpost offer.
        if (party == null || week == null || !week.any()) return;
        Herald.tell(party, ChatFormatting.DARK_AQUA, "",
                "polis.chat.outpost_week", outpostName(party, name),
                WellLogRule.stamp(weekStart),
                week.guests(), week.musters(), week.sales(),
                week.donated(), week.filters(), week.fuelMb());
        // Server-wide counters grow only for open outposts: served adds one, musters and sales add
        // their amounts.
        if (week.open()) {
            long now = System.currentTimeMillis();
            if (week.served()) state.counted("outposts_served", now);
            if (week.musters() > 0) state.counted("musters", now, week.musters());
            if (week.sales() > 0) state.counted("counter_sales", now, week.sales());
        }
        // Every reported week is offered for deepest-outpost tracking, open or not; a null name
        // becomes an empty string.
        DeepOutpost.offer(state.deepestOutposts, state.deepestNamedBefore,
                weekStart, party, Naming.clean(name == null ? "" : name), week);
        moved.run();
    }

    @Override
    public void outpostWeekTurned(long closedWeekStart) {
        // Each closed week is announced once: a repeat or older week returns without running
        // `moved`. With deepestNamedBefore at W, a call with W stops here while W+1 moves the mark
        // and announces what DeepOutpost.due yields.
        if (closedWeekStart <= state.deepestNamedBefore) return;
        state.deepestNamedBefore = closedWeekStart;
        for (var due : DeepOutpost.due(state.deepestOutposts, closedWeekStart)) {
            DeepOutpost deepest = due.getValue();
            Herald.cry(List.of(deepest.party()), ChatFormatting.DARK_AQUA, "",
                    "polis.chat.outpost_deepest",
                    WellLogRule.stamp(due.getKey()),
                    outpostName(deepest.party(), deepest.name()),
                    partyName(deepest.party()),
                    word("polis.ui.dark_band_" + deepest.layer(),
                            String.valueOf(deepest.layer())));
        }
        moved.run();
    }

    @Override
    public int outpostCharge(UUID payer, String payerName, UUID party, String outpost, int coins, String kind, boolean witnessed) {
        // Return codes: 2 means rejected input or a party that cannot receive, 1 means the payer
        // could not pay, 0 means success.
        if (payer == null || party == null || coins <= 0) return 2;
        if (!"sale".equals(kind) && !"muster".equals(kind)) return 2;
        // A witnessed payment is credited to the party at once, so its capacity is checked before
        // any coins are taken from the payer.
        if (witnessed && !Purse.canReceive(state, party, coins)) return 2;
        boolean sale = "sale".equals(kind);
        String place = outpostName(party, outpost);
        if (!Purse.take(state, payer, coins,
                sale ? "polis.move.outpost_sale" : "polis.move.outpost_muster", place)) return 1;
        // Witnessed coins go straight to the party; otherwise they wait in the party's till until
        // outpostTillsHome pays it out.
        if (witnessed) {
            Purse.credit(state, party, coins,
                    sale ? "polis.move.outpost_sale_in" : "polis.move.outpost_muster_in",
                    Naming.clean(payerName == null ? "" : payerName));
        } else {
            state.tills.computeIfAbsent(party, key -> new OutpostTill()).add(coins, kind);
        }
        moved.run();
        // Only sales earn the buyer a milestone; musters do not.
        if ("sale".equals(kind)) Milestones.award(server, payer, Milestone.COUNTER_BOUGHT);
        return 0;
    }

    @Override
    public void outpostTillsHome(UUID member) {
        // A null member or no tills at all returns without running `moved`.
        if (member == null || state.tills.isEmpty()) return;
        boolean paidAny = false;
        for (java.util.Iterator<Map.Entry<UUID, OutpostTill>> it = state.tills.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, OutpostTill> entry = it.next();
            UUID party = entry.getKey();
            OutpostTill till = entry.getValue();
            // Null or empty tills are pruned, and pruning alone counts as a change so `moved`
            // runs.
            if (till == null || till.empty()) {
                it.remove();
                paidAny = true;
                continue;
            }
            // Only tills of parties on the same side as the member are paid; the rest stay for a
            // later call.
            if (!state.sameSide(member, party)) continue;
            int coins = till.payable();
            // If the credit fails, the till is left as is and is tried again on a later call.
            if (Purse.credit(state, party, coins, "polis.move.outpost_till", "")) {
                Herald.tell(party, ChatFormatting.DARK_AQUA, "",
                        "polis.chat.outpost_till",
                        Currency.format(coins), till.sales(), till.musters());
                // The till is reduced by what was credited; it is removed only once it is empty,
                // so anything left stays for a later call.
                till.paid(coins);
                if (till.empty()) it.remove();
                paidAny = true;
            }
        }
        if (paidAny) moved.run();
    }

    @Override
    public boolean siteReportFiled(UUID bearer, String bearerName, SiteReport report) {
        if (bearer == null || report == null) return false;
        // The keeper defaults to the bearer, and the party receiving the notice is looked up from
        // that keeper.
        UUID keeper = report.keeper() == null ? bearer : report.keeper();
        UUID party = new PartiesOfPolis(state).partyOf(keeper);
        Object layer = word("polis.ui.dark_band_" + report.layer(),
                String.valueOf(report.layer()));
        // Frozen reports use their own message key; the filter rate is formatted with Locale.ROOT,
        // so 1.5 always shows as "1.50" with a dot, whatever the server locale.
        Herald.tell(party, ChatFormatting.DARK_AQUA, "",
                report.frozen() ? "polis.chat.site_report_frozen" : "polis.chat.site_report",
                Naming.clean(report.writer() == null ? "" : report.writer()), layer,
                report.cells(), report.unratedFaces(),
                String.format(Locale.ROOT, "%.2f", report.filtersPerHour()),
                WellLogRule.stamp(report.writtenAt()),
                Naming.clean(bearerName == null ? "" : bearerName));
        moved.run();
        // The bearer earns the reporting milestone for every accepted report, plus a second one
        // when the report is rated.
        Milestones.award(server, bearer, Milestone.SITE_REPORTED);
        if (report.rated()) Milestones.award(server, bearer, Milestone.ENVELOPE_RATED);
        return true;
    }

    @Override
    public void outpostMustered(UUID person) {
        Milestones.award(server, person, Milestone.MUSTERED);
    }

    /**
     * A blank or null outpost name falls back to the party's display name.
     */
    private String outpostName(UUID party, String name) {
        String cleaned = Naming.clean(name == null ? "" : name);
        return cleaned.isBlank() ? partyName(party) : cleaned;
    }

    /**
     * A party with a group record shows the group name; otherwise the UUID is treated as a player
     * and named by nameOf.
     */
    private String partyName(UUID party) {
        Group body = state.groups.get(party);
        if (body != null) return Naming.clean(body.name());
        return nameOf(party);
    }

    /**
     * One notice lists every member's name joined by commas, then each member gets the milestone
     * and the arms service, if present, is told.
     */
    @Override
    public void heartStilled(List<UUID> party, long until) {
        List<String> names = new ArrayList<>();
        for (UUID member : party) names.add(nameOf(member));
        Herald.cry(party, ChatFormatting.GOLD, "", "polis.chat.heart_stilled",
                String.join(", ", names));
        moved.run();
        for (UUID member : party) Milestones.award(server, member, Milestone.HEART_STILLED);
        if (arms != null) arms.heartStilled(party);
    }

    @Override
    public List<ArmSighting.Stamp> namedArmsSeen(List<ArmSighting> sightings) {
        // Returns null, not an empty list, when there is no arms service, so callers must handle
        // null.
        return arms == null ? null : arms.seen(sightings);
    }

    @Override
    public void namedArmLost(int serial, String how, String dimension, int x, int z) {
        if (arms != null) arms.lost(serial, how, dimension, x, z);
    }

    @Override
    public void namedArmKept(int serial, UUID by, String byName, String dimension, int x, int z) {
        if (arms != null) arms.kept(serial, by, Naming.clean(byName), dimension, x, z);
    }

    @Override
    public boolean namedArmCommissionOpen(String weapon) {
        return arms != null && arms.commissionOpen(weapon);
    }

    @Override
    public int namedArmCommissioned(String weapon, UUID smith, String smithName, String dimension, int x, int z) {
        // Zero stands for no commission when the arms service is absent.
        return arms == null ? 0
                : arms.commissioned(weapon, smith, Naming.clean(smithName), dimension, x, z);
    }

    @Override
    public void consignmentPlaced(UUID binder, String termId, String dimension, int x, int y, int z, boolean shown) {
        // The consignment methods run `moved` only when the freight service reports a change.
        if (freight.placed(binder, termId, dimension, x, y, z, shown)) moved.run();
    }

    @Override
    public void consignmentGone(String termId, String dimension, int x, int y, int z) {
        if (freight.gone(termId, dimension, x, y, z)) moved.run();
    }

    @Override
    public void consignmentEmptied(String termId, String hands, int count) {
        if (freight.emptied(termId, Naming.clean(hands), count)) moved.run();
    }

    @Override
    public int waybillFiled(UUID bearer, String bearerName, Waybill bill) {
        // Unlike the consignment methods, `moved` runs here whatever answer the freight service
        // gives.
        int answer = freight.filed(bearer, bearerName, bill);
        moved.run();
        return answer;
    }

    @Override
    public boolean charted(String seepId) {
        // A seep counts as charted only when its id is a key in the state's seep map.
        return state.seeps.containsKey(seepId);
    }

    @Override
    public void seepWeek(Seep seep, SeepWeek week) {
        if (SeepRegister.week(state, seep, week)) moved.run();
    }

    @Override
    public void seepWeeksClosed(long weekStart) {
        // A published week is saved through `moved` before it is announced with the current time.
        if (SeepRegister.publishWeek(state, weekStart)) {
            moved.run();
            SeepRegister.sayTheWeek(state, System.currentTimeMillis());
        }
        // Hand the closed week's draw tallies to the ledger and drop older weeks.
        var week = draws.remove(weekStart);
        // Weeks before the closed one are discarded, while tallies for later weeks are kept.
        draws.keySet().removeIf(older -> older < weekStart);
        // A week with no draws reaches the ledger as an empty map; `moved` runs only if the ledger
        // reports a change.
        if (ledger != null && ledger.guardsRead(weekStart, week == null ? Map.of() : week)) {
            moved.run();
        }
    }

    @Override
    public void seepDraws(String seepId, long weekStart, java.util.Map<UUID, Long> drawnMb) {
        // Null or empty tallies are ignored, so a week with no draws may have no entry at all.
        if (seepId == null || drawnMb == null || drawnMb.isEmpty()) return;
        // The snapshot replaces any earlier tally for the same seep and week instead of adding to
        // it; Map.copyOf throws on null keys or values.
        draws.computeIfAbsent(weekStart, week -> new HashMap<>())
                .put(seepId, Map.copyOf(drawnMb));
    }

    private String nameOf(UUID member) {
        // An online player's profile name is preferred, then a non-blank stored profile name, then
        // the UUID prefix.
        ServerPlayer online = server.getPlayerList().getPlayer(member);
        if (online != null) return Naming.clean(online.getGameProfile().getName());
        TrustProfile profile = state.profiles.get(member);
        if (profile != null && profile.name() != null && !profile.name().isBlank()) {
            return Naming.clean(profile.name());
        }
        return member.toString().substring(0, ID_PREFIX);
    }

    /** Builds a localizable fragment from a language key, or a speakable fallback. */
    private static Object word(String key, String fallback) {
        // Translated keys under polis. stay translatable components and are rendered per client;
        // other known keys are resolved to text on the server and cleaned. An unknown key, such as
        // a raw cause string, shows its fallback instead.
        if (key != null && Language.getInstance().has(key)) {
            if (key.startsWith("polis.")) {
                return Component.translatable(key);
            }
            return Naming.clean(Component.translatable(key).getString());
        }
        return Naming.clean(fallback == null ? "" : fallback);
    }

    @Override
    public void oilCarriedOut(UUID carrier, String carrierName, long millibuckets, boolean byTrain) {
        // Zero or negative amounts and a missing carrier are ignored without touching the line.
        if (carrier == null || millibuckets <= 0) return;
        line.out(carrier, carrierName(carrier, carrierName), millibuckets);
        moved.run();
    }

    @Override
    public void oilCarriedHome(UUID carrier, String carrierName, long returnedMb, long gainedMb, boolean byTrain, int deepest) {
        // Only the sum must be positive, so 500 returned with -100 gained passes as 400 total,
        // while 0 and 0 is ignored.
        if (carrier == null || (returnedMb + gainedMb) <= 0) return;
        line.home(carrier, carrierName(carrier, carrierName), returnedMb, gainedMb, byTrain, deepest);
        moved.run();
    }

    @Override
    public LineWeek lineWeek(UUID reader) {
        return line.week(reader);
    }

    /**
     * A blank or null given name falls back to nameOf.
     */
    private String carrierName(UUID carrier, String given) {
        String cleaned = Naming.clean(given == null ? "" : given);
        return cleaned.isBlank() ? nameOf(carrier) : cleaned;
    }

    @Override
    public boolean pipelineOpen(String pipeline, UUID owner) {
        return pipelines.open(pipeline, owner);
    }

    @Override
    public boolean wellLogFiled(UUID bearer, String bearerName, WellLog log) {
        // Empty logs are refused before the serial check, so they never reach WellLogRule.fresh.
        if (log == null || log.lines().isEmpty()) return false;
        // A log whose serial WellLogRule.fresh rejects against the stored serials is refused
        // without any message.
        if (!WellLogRule.fresh(state.wellLogSerials, log.serial())) return false;

        // A log counts as witnessed when the land service answers at its position; with no land
        // service it never does.
        boolean witnessed = land != null && land.answersAt(log.dimension(), log.x(), log.z());
        ChartedSeep seep = log.seepId().isEmpty() ? null : state.seeps.get(log.seepId());
        // The place phrase is chosen in order: safe side if witnessed, then a charted seep by name
        // or id, then past the wall when no seep id is given, else an uncharted seep.
        Component where = witnessed
                ? Component.translatable("polis.chat.well_log_safe_side")
                : seep != null
                        ? Component.translatable("polis.chat.well_log_at_seep",
                                Naming.clean(seep.name.isBlank() ? seep.id : seep.name))
                        : Component.translatable(log.seepId().isEmpty()
                                ? "polis.chat.well_log_past_wall"
                                : "polis.chat.well_log_uncharted");

        // The first two counts are shown as a single sum and slots 2 to 6 separately, so the array
        // needs at least seven entries.
        int[] counts = WellLogRule.counts(log);
        List<String> names = new ArrayList<>();
        for (String name : WellLogRule.names(log)) names.add(Naming.clean(name));

        // The notice concerns the bearer and, when different, the keeper, with no duplicate entry.
        List<UUID> about = new ArrayList<>();
        about.add(bearer);
        if (log.keeper() != null && !log.keeper().equals(bearer)) about.add(log.keeper());

        Object[] said = new Object[] {
                Naming.clean(bearerName), where,
                WellLogRule.stamp(log.from()), WellLogRule.stamp(log.to()),
                counts[0] + counts[1], counts[2], counts[3], counts[4], counts[5],
                counts[6],
                names.isEmpty() ? Component.translatable("polis.chat.well_log_nobody")
                        : WellLogRule.named(names)
        };
        // Witnessed logs are told to each party separately; others go out as one cry about the
        // whole list.
        if (witnessed) {
            for (UUID party : about) {
                Herald.tell(party, ChatFormatting.DARK_AQUA, "",
                        "polis.chat.well_log_filed", said);
            }
        } else {
            Herald.cry(about, ChatFormatting.DARK_AQUA, "",
                    "polis.chat.well_log_filed", said);
        }
        moved.run();
        return true;
    }

    @Override
    public boolean pipelineRead(PipelineReading reading) {
        // A null reading returns false without reaching the pipelines service, and `moved` runs
        // only when the reading was written.
        boolean written = reading != null && pipelines.read(reading);
        if (written) moved.run();
        return written;
    }
}
