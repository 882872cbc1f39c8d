package net.lordedex.atmos.tap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lordedex.api.PlayTime;

/**
 * The seal rules of a held Wellhead: how feeding extends a seal, how many sealed taps a party may
 * hold hard, and why a given seal is hard or soft.
 *
 * <p>A sealed tap is soft until its soft period has run; after that it turns hard if its holder is
 * seasoned and the party's budget still covers it. The budget goes to the oldest holds first.
 */
public final class SealRule {
    /** Where a held tap stands. */
    public enum State { SLACK, SOFT, HARD }

    /**
     * The result of one feeding.
     *
     * @param sealUntil the hold's deadline after the feeding
     * @param takenMb   what was taken - possibly less than offered, or nothing
     */
    public record Feed(long sealUntil, int takenMb) {}

    /**
     * One held tap, for the budget pass, with whether its holder counts as seasoned.
     */
    public record Held(String tap, long since, long sealUntil, long softUntil, boolean seasoned) {}

    /**
     * A member's standing for the budget: recent play and whether they are seasoned. Only seasoned
     * members count towards the budget.
     */
    public record Member(long recentSeconds, boolean seasoned) {}

    /**
     * Why a seal is soft.
     */
    public enum Soft {
        /** The hold turns hard once its soft period has run. */
        NEW,
        /** The hold turns hard once its holder stops counting as fresh. */
        HOLDER_NEW_HERE,
        /** The holder has not played enough to be seasoned. */
        HOLDER_HOURS,
        /** The party has no active seasoned members, so no budget. */
        SIDE_INACTIVE,
        /** The party's budget is spent on older holds. */
        OVER_BUDGET
    }

    /**
     * The standings the budget reads.
     *
     * @param freshSeconds  played seconds a holder needs to count as seasoned
     * @param freshMillis   the seasoning clock: {@code firstSeen + freshMillis} ends the fresh period
     * @param activeSeconds recent seconds that make a seasoned member active
     * @param perMember     hard holds granted per active member
     */
    public record Terms(long freshSeconds, long freshMillis, long activeSeconds, int perMember) {}

    /**
     * How many millibuckets a seal can still take without running more than {@code capMillis}
     * ahead of now.
     */
    public static int room(long sealUntil, long now, long millisPerMb, long capMillis) {
        // A deadline already past counts as zero ahead. For example, with the seal 30000 ms ahead,
        // capMillis 60000 and millisPerMb 1000, the room is 30 mb.
        long ahead = Math.max(0, Math.max(sealUntil, now) - now);
        long room = Math.max(0, capMillis - ahead);
        // A millisPerMb of zero or less is read as 1, so there is no division by zero. Very large
        // rooms are clamped to int.
        return (int) Math.min(Integer.MAX_VALUE, room / Math.max(1, millisPerMb));
    }

    /**
     * Credits a feeding. The seal extends from the later of its deadline and now - feeding a hold
     * that has run out does not owe the dry time in between - and what does not fit is not taken.
     */
    public static Feed feed(long sealUntil, long now, int offeredMb, long millisPerMb, long capMillis) {
        // A negative offer takes nothing. It is clamped to 0, so the deadline never moves back.
        int taken = Math.max(0, Math.min(offeredMb, room(sealUntil, now, millisPerMb, capMillis)));
        // For example, a seal that ran out 5000 ms ago, fed 10 mb at 1000 ms/mb, ends at now +
        // 10000. The product is long arithmetic because millisPerMb is long.
        return new Feed(Math.max(sealUntil, now) + taken * Math.max(1, millisPerMb), taken);
    }

    /**
     * Whether a holder counts as seasoned, as {@link PlayTime} judges it.
     */
    public static boolean seasoned(long totalSeconds, long firstSeen, long now, long freshSeconds, long freshMillis) {
        // Recent play is passed as zero, since only total play and first sight are known here.
        return new PlayTime(totalSeconds, 0L, firstSeen).seasoned(now, freshSeconds, freshMillis);
    }

    /** The budget: seasoned members with at least {@code activeSeconds} recent play, times {@code perMember}. */
    public static int budget(List<Member> members, long activeSeconds, int perMember) {
        long active = members.stream()
                .filter(m -> m.seasoned() && m.recentSeconds() >= activeSeconds).count();
        // Active members are counted as a long, so the product is clamped to int. A negative
        // perMember grants nothing.
        return (int) Math.min(Integer.MAX_VALUE, active * Math.max(0, perMember));
    }

    /**
     * Which held taps are hard: the {@code budget} oldest (earliest {@code since}, ties by tap)
     * among those still sealed, past their soft period and held by a seasoned holder.
     */
    public static Set<String> hard(List<Held> held, long now, int budget) {
        List<Held> eligible = new ArrayList<>();
        for (Held one : held) {
            // Only holds that are sealed strictly past now, have reached softUntil and have a
            // seasoned holder compete for the budget.
            if (one.sealUntil() > now && now >= one.softUntil() && one.seasoned()) eligible.add(one);
        }
        // Ties are broken by tap so the same input always picks the same hard set.
        eligible.sort(Comparator.comparingLong(Held::since).thenComparing(Held::tap));
        Set<String> hard = new HashSet<>();
        // A budget of zero or less leaves every hold soft.
        for (int i = 0; i < eligible.size() && i < budget; i++) hard.add(eligible.get(i).tap());
        return hard;
    }

    /**
     * The state of one tap: hard or soft while held and sealed, otherwise slack.
     */
    public static State state(boolean holds, long sealUntil, long now, boolean hard) {
        // The hard flag is ignored unless the tap is held and still sealed.
        if (holds && sealUntil > now) return hard ? State.HARD : State.SOFT;
        return State.SLACK;
    }

    /**
     * Explains every seal of one party at {@code now}: hard ones as such, soft ones with the cause
     * and, if the seal is going to turn hard, when.
     */
    public static Map<String, Hardness> explain(List<Seal> seals, List<PlayTime> members, long now, Terms terms) {
        Set<String> hardNow = hardAt(seals, members, now, now, terms);
        Map<String, Hardness> out = new LinkedHashMap<>();
        for (Seal seal : seals) {
            PlayTime holder = seal.holder();
            if (hardNow.contains(seal.tap())) {
                out.put(seal.tap(), new Hardness(null, now, holder.totalSeconds(), holder.firstSeen(),
                        active(members, now, terms), budgetAt(members, now, terms)));
                continue;
            }
            // The soonest this hold could turn hard: after its soft period and the holder's seasoning clock.
            long dayClock = holder.firstSeen() <= 0 ? now : holder.firstSeen() + terms.freshMillis();
            long when = Math.max(now, Math.max(seal.softUntil(), dayClock));
            // The whole budget pass is rerun at the projected time. Members' recent play stays as
            // it is now, so only seasoning and soft periods move.
            boolean turns = when > now && hardAt(seals, members, when, now, terms).contains(seal.tap());
            int budget = budgetAt(members, when, terms);
            Soft why;
            if (turns) {
                // When the seasoning clock ends no earlier than the soft period, the holder is the
                // cause.
                why = dayClock > now && dayClock >= seal.softUntil() ? Soft.HOLDER_NEW_HERE : Soft.NEW;
            } else if (holder.totalSeconds() < terms.freshSeconds()) {
                why = Soft.HOLDER_HOURS;
            } else if (budget == 0) {
                why = Soft.SIDE_INACTIVE;
            } else {
                why = Soft.OVER_BUDGET;
            }
            out.put(seal.tap(), new Hardness(why, turns ? when : -1, holder.totalSeconds(),
                    holder.firstSeen(), active(members, when, terms), budget));
        }
        return out;
    }

    private static Set<String> hardAt(List<Seal> seals, List<PlayTime> members, long at, long now, Terms terms) {
        List<Held> held = new ArrayList<>();
        for (Seal seal : seals) {
            // A hold still sealed now is treated as still sealed at {@code at}.
            long until = seal.sealUntil() > now ? Math.max(seal.sealUntil(), at + 1) : seal.sealUntil();
            held.add(new Held(seal.tap(), seal.since(), until, seal.softUntil(), seasonedAt(seal.holder(), at, terms)));
        }
        return hard(held, at, budgetAt(members, at, terms));
    }

    private static int budgetAt(List<PlayTime> members, long at, Terms terms) {
        return budget(membersAt(members, at, terms), terms.activeSeconds(), terms.perMember());
    }

    /** The number of active seasoned members. */
    private static int active(List<PlayTime> members, long at, Terms terms) {
        // A perMember of 1 turns the budget into the count of active seasoned members.
        return budget(membersAt(members, at, terms), terms.activeSeconds(), 1);
    }

    private static List<Member> membersAt(List<PlayTime> members, long at, Terms terms) {
        List<Member> out = new ArrayList<>();
        for (PlayTime member : members) out.add(new Member(member.recentSeconds(), seasonedAt(member, at, terms)));
        return out;
    }

    private static boolean seasonedAt(PlayTime played, long at, Terms terms) {
        return played.seasoned(at, terms.freshSeconds(), terms.freshMillis());
    }

    /**
     * One held tap, for the explanation: who holds it and when it started.
     *
     * @param softUntil end of the seal's soft period
     * @param holder    the holder's play time
     */
    public record Seal(String tap, long since, long sealUntil, long softUntil, PlayTime holder) {}

    /**
     * Why a seal is hard or soft.
     *
     * @param why    the cause of softness; null once hard
     * @param hardAt when the hold turns hard - {@code now} once hard, -1 never
     */
    public record Hardness(Soft why, long hardAt, long played, long firstSeen, int active, int budget) {
        public boolean hard() { return why == null; }
    }

    private SealRule() {}
}
