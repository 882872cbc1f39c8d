package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.lordedex.api.LineWeek;
import net.lordedex.api.Parties;

/**
 * Tracks oil carried out along the line and credits whole buckets brought back home.
 */
public final class Line {

    private final MinecraftServer server;
    private final PolisState state;
    private final Parties parties;

    public Line(MinecraftServer server, PolisState state, Parties parties) {
        this.server = server;
        this.state = state;
        this.parties = parties;
    }

    /**
     * Records oil carried out by a hauler: adds it to the hauler's current week and
     * to the line total, counting each newly completed bucket.
     */
    public void out(UUID viaClaim, String who, long mb) {
        if (viaClaim == null || mb <= 0L) return;
        Hauler hauler = Haulers.of(state, viaClaim, who);
        hauler.outMb = LineRule.carriedOut(hauler.outMb, mb);
        // Counts buckets whose 1,000 mb boundary the total crosses. For example, a total of 1,800
        // plus 400 goes from 1 to 2, so 1 is counted.
        long was = state.oilOutMb / 1_000L;
        state.oilOutMb += mb;
        long counted = state.oilOutMb / 1_000L - was;
        // The count is clamped to fit the int parameter.
        if (counted > 0L) state.counted("oil_out", System.currentTimeMillis(), (int) Math.min((long) Integer.MAX_VALUE, counted));
    }

    /**
     * Settles oil brought home against the outstanding out-carried oil of the carrier
     * and their party, then credits the carrier with the whole buckets that remain.
     * Returns the buckets credited.
     */
    public long home(UUID viaClaim, String who, long returnedMb, long gainedMb, boolean byTrain, int deepest) {
        // Either amount alone may be negative. Both are clamped to zero at settlement.
        if (viaClaim == null || returnedMb + gainedMb <= 0L) return 0L;
        // The carrier's ledger first, then the rest of the party's.
        List<UUID> members = LineRule.order(viaClaim, parties.members(parties.partyOf(viaClaim)));
        List<long[]> ledgers = new ArrayList<>();
        for (UUID member : members) {
            Hauler hauler = state.haulers.get(member);
            if (hauler != null) {
                // The normalised copy is stored back before it is listed, so settlement reduces
                // the haulers' saved ledgers in place.
                hauler.outMb = LineRule.weeks(hauler.outMb);
                ledgers.add(hauler.outMb);
            }
        }
        // Only gained oil that no outstanding debt absorbed is credited. Returned oil can clear
        // debt but never earns buckets.
        long counted = LineRule.settle(ledgers, Math.max(0L, returnedMb), Math.max(0L, gainedMb));
        // All gained oil went to paying the party's debt, and the spare is left unchanged.
        if (counted <= 0L) return 0L;
        // Leftover millibuckets stay with the carrier as spare for the next crossing.
        Hauler hauler = Haulers.of(state, viaClaim, who);
        // For example, spare 700 plus 1,500 settled gives 2 buckets and a new spare of 200.
        long[] kegs = LineRule.buckets(hauler.spareMb, counted);
        hauler.spareMb = kegs[1];
        long buckets = kegs[0];
        // Under one bucket: the amount only builds up the spare, with no credit, stat or chat.
        if (buckets <= 0L) return 0L;
        Haulers.credited(state, server, viaClaim, who, buckets, byTrain, deepest);
        state.oilCrossed += buckets;
        if (byTrain) state.oilByTrain += buckets;
        // The count is clamped to fit the int parameter.
        state.counted("oil_crossed", System.currentTimeMillis(), (int) Math.min((long) Integer.MAX_VALUE, buckets));
        Herald.chat(viaClaim, ChatFormatting.GOLD, byTrain
                ? "polis.chat.oil_home_train" : "polis.chat.oil_home", buckets);
        return buckets;
    }

    /** The line's totals, plus the reader's own weekly buckets and outstanding oil. */
    public LineWeek week(UUID viaClaim) {
        Hauler hauler = viaClaim == null ? null : state.haulers.get(viaClaim);
        // Oil carried out is reported in whole buckets, rounded down.
        return new LineWeek(state.oilCrossed, state.oilByTrain, state.oilOutMb / 1_000L,
                hauler == null ? 0L : hauler.weekBuckets,
                hauler == null ? 0L : LineRule.owed(hauler.outMb));
    }
}
