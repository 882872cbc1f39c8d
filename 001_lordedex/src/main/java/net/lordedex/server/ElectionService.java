package net.lordedex.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.law.Count;
import net.lordedex.law.Election;
import net.lordedex.law.Mark;
import net.lordedex.law.Parliament;
import net.lordedex.law.RenegadeKind;
import net.lordedex.law.Seats;
import net.lordedex.post.Link;

/**
 * Runs the elections for the bench of Judges and the Reapers: standing, voting,
 * daily re-sizing of the seats, vacating absent holders, filling vacancies and
 * counting a new term when the current one ends.
 */
public final class ElectionService {

    private final PolisState state;
    private final Rules rules;

    /** Default number of Reaper seats. */
    public static final int REAPER_SEATS = 3;

    /** How often the seat counts are recomputed: once a day. */
    public static final long SIZE_MILLIS = 86400000L;

    /**
     * One week (7 × 86400000 ms), the window for counting recent marks.
     */
    private static final long MARKED_MILLIS = 604800000L;

    public ElectionService(PolisState state, Rules rules) {
        this.state = state;
        // A null rules object falls back to the defaults, so rules is never null afterwards.
        this.rules = rules == null ? Rules.defaults() : rules;
    }

    /** Whether this person has a voice, i.e. is seasoned enough to vote. */
    public boolean mayVote(UUID person, long now) {
        return Trust.seasoned(state, person, now);
    }

    /**
     * Stand for the bench, or stand down. A second call by a candidate withdraws
     * them and drops the ballots cast for them.
     */
    public Result stand(ServerPlayer actor) {
        return stand(actor, state.election, state.parliament, false);
    }

    /** Stand or stand down on a given ballot (Reapers run by the same rules). */
    public Result stand(ServerPlayer actor, Election election,
                        Parliament roll, boolean reaper) {
        UUID id = actor.getUUID();
        // This check comes before the withdraw branch, so it applies to standing down as well.
        if (outlawed(id)) {
            return Result.fail("polis.err.outlawed_cannot_stand");
        }
        if (election.candidates().containsKey(id)) {
            election.candidates().remove(id);
            // Every ballot cast for the withdrawing candidate is removed by value, not just their
            // own.
            election.ballots().values().removeIf(id::equals); // their votes go back
            return Result.ok(roll.seated(id) ? "polis.msg.stood_down_seated" : "polis.msg.stood_down");
        }
        // Only those who may vote may stand.
        if (!mayVote(id, System.currentTimeMillis())) {
            return Trust.notYetAVoice(state, id);
        }
        election.candidates().put(id, actor.getGameProfile().getName());
        if (!reaper) Milestones.award(actor, Milestone.STOOD_FORWARD);
        return Result.ok(reaper ? "polis.msg.stood_reaper" : "polis.msg.stood_forward");
    }

    /** Cast a single ballot on the bench: one vote for a candidate, may move it. */
    public Result vote(ServerPlayer actor, UUID candidate) {
        return vote(actor, candidate, state.election, false);
    }

    /** Cast a single ballot on a given election. */
    public Result vote(ServerPlayer actor, UUID candidate, Election election, boolean reaper) {
        if (candidate == null || !election.candidates().containsKey(candidate)) {
            return Result.fail("polis.err.no_such_candidate");
        }
        if (!mayVote(actor.getUUID(), System.currentTimeMillis())) {
            return Trust.notYetAVoice(state, actor.getUUID());
        }
        String name = election.candidates().get(candidate);
        // A repeat vote for the same candidate changes nothing and does not award the milestone
        // again.
        if (candidate.equals(election.ballots().get(actor.getUUID()))) {
            return Result.same("polis.msg.vote_cast", name); // already cast: a no-op (idempotent)
        }
        election.ballots().put(actor.getUUID(), candidate); // one ballot each; this moves yours
        election.voterNames().put(actor.getUUID(), actor.getGameProfile().getName());
        if (!reaper) Milestones.award(actor, Milestone.JUDGE_BACKED);
        return Result.ok("polis.msg.vote_cast", name);
    }

    /**
     * Advance both elections to {@code now}. Returns true if anything changed, so the
     * caller persists.
     */
    public boolean tick(MinecraftServer server, long now) {
        // Seat counts are refreshed first so the keep calls below fill against today's sizes.
        boolean moved = resize(now);
        // The non-short-circuit |= ensures both rolls are kept on every tick.
        moved |= keep(server, now, state.election, state.parliament, Roll.BENCH);
        moved |= keep(server, now, state.reaperBallot, state.reapers, Roll.REAPERS);
        return moved;
    }

    /** How many Judge seats the bench has. */
    public int benchSeats() {
        return state.parliament.size(7);
    }

    /** How many Reaper seats there are. */
    public int reaperSeats() {
        return state.reapers.size(REAPER_SEATS);
    }

    /** Known profiles that are not groups and are currently active. */
    public int activePeople(long now) {
        int active = 0;
        for (UUID p : state.profiles.keySet()) {
            if (!state.groups.containsKey(p) && Presence.active(p, now)) {
                active++;
            }
        }
        return active;
    }

    /** How many distinct offenders were marked within the last week. */
    public int markedThisWeek(long now) {
        Set<UUID> seen = new HashSet<>();
        for (Mark m : state.marks.values()) {
            if (m.offender() != null && now - m.at() <= MARKED_MILLIS) seen.add(m.offender());
        }
        return seen.size();
    }

    /** Recompute the seat counts of each body once a day. */
    private boolean resize(long now) {
        boolean moved = false;
        Rules.Clocks clocks = Presence.clocks();
        int active = activePeople(now);
        if (now - state.parliament.sizedAt() >= SIZE_MILLIS) {
            state.parliament.resize(
                Seats.judges(active, rules.minVoters(), clocks.judgeSeatPerActive()), active, 0, now);
            moved = true;
        }
        if (now - state.reapers.sizedAt() >= SIZE_MILLIS) {
            int marked = markedThisWeek(now);
            state.reapers.resize(
                Seats.reapers(active, marked, clocks.reaperSeatPerActive(), clocks.reaperSeatPerRenegade()),
                active, marked, now);
            moved = true;
        }
        return moved;
    }

    /** The seats a body is sized to, whichever the roll. */
    private int seatsOf(Roll roll) {
        return roll == Roll.BENCH ? benchSeats() : reaperSeats();
    }

    /** The two rolls, with the chat keys each one uses. */
    private enum Roll {
        BENCH("polis.chat.bench_seated", "polis.chat.bench_empty",
            "polis.chat.bench_vacancy", "polis.chat.bench_seat_vacated"),
        REAPERS("polis.chat.reapers_seated", "polis.chat.reapers_empty",
            "polis.chat.reaper_vacancy", "polis.chat.reaper_seat_vacated");

        /** The seated call, the empty-term cry, a vacancy filled mid-term, a seat vacated. */
        final String seatedKey;
        final String emptyKey;
        final String vacancyKey;
        final String vacatedKey;
        Roll(String seatedKey, String emptyKey, String vacancyKey, String vacatedKey) {
            this.seatedKey = seatedKey;
            this.emptyKey = emptyKey;
            this.vacancyKey = vacancyKey;
            this.vacatedKey = vacatedKey;
        }
        /** The link attached to this roll's messages; the Reapers have none. */
        String link() { return this == BENCH ? Link.bench() : ""; }
    }

    /** The fewest seats a body should hold. */
    private int floor(Roll roll) {
        return roll == Roll.BENCH ? rules.minVoters() : 1;
    }

    /**
     * Keep one roll: strip ineligible ballots, vacate absent holders, count a fresh
     * term at the term's end, and otherwise fill open seats.
     * {@code balloting} is the open ballot and {@code body} the sitting roll it counts
     * toward.
     */
    private boolean keep(MinecraftServer server, long now,
                         Election balloting, Parliament body, Roll roll) {
        // A termEndsAt of 0 means the term was never opened. The first tick only sets the end and
        // skips pruning and counting.
        if (body.termEndsAt() == 0L) { // first open: a week, then the first count
            body.termEndsAt(now + 604800000L);
            return true;
        }
        boolean moved = prune(balloting, now);
        moved |= vacateAbsent(body, roll, now);
        // A body below its floor keeps its term running at least another week.
        if (body.seats().size() < floor(roll) && body.termEndsAt() < now + 604800000L) {
            body.termEndsAt(now + 604800000L);
        }
        // A count replaces the whole roll, so vacancies are not filled on the same tick. Between
        // counts, fillVacancies is called before || moved, so it always runs.
        if (now >= body.termEndsAt()) {
            count(server, now, balloting, body, roll);
            return true;
        }
        // Between counts a vacancy fills as soon as anyone eligible has votes.
        return fillVacancies(server, now, balloting, body, roll) || moved;
    }

    /**
     * Strip a ballot the moment its cast vote no longer counts: the caster lost the
     * vote, or the vote has no live candidate behind it.
     */
    private boolean prune(Election balloting, long now) {
        int before = balloting.ballots().size();
        balloting.ballots().entrySet().removeIf(b ->
            !voiceCounts(b.getKey(), now) || !balloting.candidates().containsKey(b.getValue()));
        // Voter names are trimmed to the surviving ballots so the two maps hold the same voters.
        balloting.voterNames().keySet().removeIf(v -> !balloting.ballots().containsKey(v));
        return balloting.ballots().size() != before;
    }

    /** Whether this caster's ballot may count: a voice, and currently active. */
    private boolean voiceCounts(UUID voter, long now) {
        return mayVote(voter, now) && Presence.active(voter, now);
    }

    /** Unseat every holder who has been away longer than the seat-absence limit. */
    private boolean vacateAbsent(Parliament body, Roll roll, long now) {
        long absent = Presence.clocks().seatAbsentMillis();
        boolean moved = false;
        // This iterates over a copy because unseat changes the seat map during the loop.
        for (Map.Entry<UUID, String> via : new ArrayList<>(body.seats().entrySet())) {
            UUID seated = via.getKey();
            // A holder with no recorded sighting (lastSeen 0) is never vacated here.
            if (Presence.lastSeen(seated) > 0L && Presence.awayFor(seated, now) > absent) {
                body.unseat(seated);
                // The limit is reported in whole days. For example, 10.5 days shows as 10.
                Herald.cry(List.of(seated),
                    ChatFormatting.GRAY, roll.link(), roll.vacatedKey,
                    via.getValue(), absent / 86400000L);
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Whether someone may be seated: a voice, active and not outlawed.
     * Reapers must also not be under a live mark.
     */
    private boolean seatable(UUID candidate, Roll roll, long now) {
        // Outlaw status is checked against the wall clock, while the other tests use the tick's
        // now.
        if (!mayVote(candidate, now) || !Presence.active(candidate, now) || outlawed(candidate)) {
            return false;
        }
        return roll != Roll.REAPERS || !marked(candidate, now);
    }

    /** Seatable candidates with at least one vote, in the order given by the count. */
    private List<UUID> standing(Election balloting, Parliament body,
                                Roll roll, long now, long term) {
        Map<UUID, Integer> qualified = new LinkedHashMap<>();
        for (UUID candidate : balloting.candidates().keySet()) {
            if (seatable(candidate, roll, now)) {
                qualified.put(candidate, balloting.tallyFor(candidate));
            }
        }
        List<UUID> order = new ArrayList<>();
        // Count.order decides the ranking. Zero-vote candidates are dropped after ordering, and
        // getOrDefault covers any id not in qualified.
        for (UUID candidate : Count.order(qualified, term)) {
            if (qualified.getOrDefault(candidate, 0) > 0) {
                order.add(candidate); // no votes, no seat
            }
        }
        return order;
    }

    /** Fill open seats from those who now qualify. */
    private boolean fillVacancies(MinecraftServer server, long now,
                                  Election balloting, Parliament body, Roll roll) {
        // Returning early avoids ranking candidates when no seat is open.
        if (body.seats().size() >= seatsOf(roll)) {
            return false;
        }
        boolean moved = false;
        for (UUID candidate : standing(balloting, body, roll, now, body.term())) {
            // This is re-checked on each pass because every seat taken raises the count.
            if (body.seats().size() >= seatsOf(roll)) break;
            // Sitting holders keep their seat and are skipped, so only open seats are filled,
            // ranked for the current term.
            if (body.seated(candidate)) continue;
            String name = balloting.candidates().get(candidate);
            body.seat(candidate, name, now);
            Milestones.award(server, candidate, roll == Roll.BENCH ? Milestone.BENCH_SEATED : Milestone.REAPER_SEATED);
            Herald.cry(List.of(candidate), ChatFormatting.GOLD,
                roll.link(), roll.vacancyKey, name, body.term());
            moved = true;
        }
        return moved;
    }

    /** Count the ballot into a fresh term and announce the result. */
    private void count(MinecraftServer server, long now,
                       Election balloting, Parliament body, Roll roll) {
        Map<UUID, String> seats = new LinkedHashMap<>();
        // Candidates are ranked for the term about to begin, one past the current one.
        for (UUID candidate : standing(balloting, body, roll, now, body.term() + 1)) {
            // Extra ranked candidates beyond the seat count are left out of the new term.
            if (seats.size() >= seatsOf(roll)) break;
            seats.put(candidate, balloting.candidates().get(candidate));
        }

        body.newTerm(seats, now);
        for (UUID seated : seats.keySet()) {
            Milestones.award(server, seated, roll == Roll.BENCH ? Milestone.BENCH_SEATED : Milestone.REAPER_SEATED);
        }

        // Every count, even one that seats nobody, starts a fresh week-long term.
        body.termEndsAt(now + 604800000L);
        if (body.seats().isEmpty()) {
            Herald.cry(List.of(),
                ChatFormatting.GRAY, "", roll.emptyKey);
        } else {
            Herald.cry(new ArrayList<>(body.seats().keySet()),
                ChatFormatting.GOLD, roll.link(), roll.seatedKey,
                body.term(), String.join(", ", body.seats().values()));
        }
    }

    private boolean marked(UUID who, long now) {
        for (Mark m : state.marks.values()) {
            if (who.equals(m.offender()) && m.live(now)) {
                return true;
            }
        }
        return false;
    }

    private boolean outlawed(UUID who) {
        long now = System.currentTimeMillis();
        for (Mark m : state.marks.values()) {
            if (who.equals(m.offender())
                && m.kind() == RenegadeKind.OUTLAW
                && m.live(now)) {
                return true;
            }
        }
        return false;
    }
}
