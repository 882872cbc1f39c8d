package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.land.Passage;
import net.lordedex.land.Title;
import net.lordedex.law.Case;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.post.Waiting;
import net.lordedex.reputation.TrustProfile;

/**
 * What is waiting on a citizen while they are away.
 *
 * <p>Counts unsigned drafts, pending terms, open cases, owed taxes and
 * passages, blood owed, held goods and any extra registered sources. The
 * count is told on arrival, and as a reminder at most once a day to someone
 * who has been away between a day and a month.</p>
 *
 * <p>It only names what is waiting; it changes nothing.</p>
 */
public final class Digest {

    /** Another register folded into the count. */
    @FunctionalInterface
    public interface Source {
        void add(UUID who, long now, Waiting waiting);
    }

    /** How long a citizen must be gone, and how long between reminders. */
    public static final long AWAY_MILLIS = 24L * 60 * 60 * 1000;
    /** Past this long away no reminder is sent. */
    public static final long AWAY_MOST_MILLIS = 30L * 24 * 60 * 60 * 1000;

    /**
     * Sources are added at any time and never removed, not even by forget(); a copy-on-write list
     * lets of() walk it while another is added.
     */
    private static final List<Source> EXTRA = new CopyOnWriteArrayList<>();

    /**
     * Set by install and cleared by forget; every public entry point returns early or gives an
     * empty count while state is null.
     */
    private static PolisState state;
    private static CourtService court;
    private static RenegadeService renegades;

    private static final long SWEEP_MILLIS = 60_000L;
    private static long sweptAt;

    private Digest() {
    }

    public static void install(PolisState state, CourtService court, RenegadeService renegades) {
        Digest.state = state;
        Digest.court = court;
        Digest.renegades = renegades;
    }

    public static void forget() {
        state = null;
        court = null;
        renegades = null;
    }

    /** Fold another register's count in. */
    public static void extend(Source source) {
        if (source != null) {
            EXTRA.add(source);
        }
    }

    /**
     * A citizen has just arrived. Tell them what is waiting, if anything.
     *
     * <p>Only when something is: nothing is said for an empty count.</p>
     */
    public static void arrived(ServerPlayer player) {
        if (state == null) {
            return;
        }
        Waiting waiting = of(player.getUUID(), System.currentTimeMillis());
        String key = waiting.key();
        // An empty key means nothing is waiting, so nothing is said.
        if (key.isEmpty()) {
            return;
        }
        List<Object> args = args(waiting);
        args.add(Component.keybind("key.polis.open").withStyle(ChatFormatting.YELLOW));
        Herald.chat(player.getUUID(), waiting.urgent() > 0 ? ChatFormatting.GOLD : ChatFormatting.YELLOW,
                key, args.toArray());
    }

    /** Sweeps absent citizens at most once a minute; true if a reminder was sent. */
    public static boolean tick(long now) {
        // sweptAt starts at zero, so the first call with now of at least a minute sweeps.
        if (state == null || now - sweptAt < SWEEP_MILLIS) {
            return false;
        }
        sweptAt = now;
        boolean sent = false;
        // Walks a copy, so the profile map may change while reminders go out.
        for (TrustProfile profile : new ArrayList<>(state.profiles.values())) {
            UUID who = profile.player();
            long lastSeen = profile.lastSeen();
            // A lastSeen of zero or less is treated as never seen; online citizens get the arrival
            // message instead.
            if (who == null || lastSeen <= 0 || Presence.online(who)) {
                continue;
            }
            long gone = now - lastSeen;
            // Reminds only when away at least a day and at most thirty days, and at least a day
            // since the last reminder.
            if (gone < AWAY_MILLIS || gone > AWAY_MOST_MILLIS
                    || now - profile.digestAt() < AWAY_MILLIS) {
                continue;
            }
            // Stamped before the count is checked, so an empty count is not looked at again for a
            // day either.
            profile.digestAt(now);
            Waiting waiting = of(who, now);
            String key = waiting.key();
            if (key.isEmpty()) {
                continue;
            }
            Herald.remind(who, waiting.urgent() > 0 ? ChatFormatting.GOLD : ChatFormatting.YELLOW, "",
                    waiting.awayKey(), args(waiting).toArray());
            sent = true;
        }
        return sent;
    }

    /** The numbers a message is saying, in the order the text reads them. */
    private static List<Object> args(Waiting waiting) {
        List<Object> args = new ArrayList<>();
        args.add(waiting.count());
        // The count always comes first; the plain digest text takes no urgent count, and only the
        // due text takes the time to the nearest deadline.
        if (!("polis.chat.digest".equals(waiting.key()))) {
            args.add(waiting.urgent());
        }
        if ("polis.chat.digest_due".equals(waiting.key())) {
            args.add(span(waiting.minutesToNearest()));
        }
        return args;
    }

    /** How long until a date, named the way a person names it. */
    static net.minecraft.network.chat.Component span(long minutes) {
        // Negative minutes also land here. 90 gives hours 1 and 30; 1500 gives days 1 and hours 1.
        if (minutes < 60) {
            return net.minecraft.network.chat.Component.translatable("polis.time.span_minutes", minutes);
        }
        if (minutes < 24 * 60) {
            return net.minecraft.network.chat.Component.translatable("polis.time.span_hours",
                    minutes / 60, minutes % 60);
        }
        return net.minecraft.network.chat.Component.translatable("polis.time.span_days",
                minutes / (24 * 60), (minutes / 60) % 24);
    }

    /** What is waiting on this person at the given time. */
    public static Waiting of(UUID who, long now) {
        Waiting waiting = new Waiting(now);
        if (state == null || who == null) {
            return waiting;
        }
        List<UUID> speaksFor = speaksFor(who);

        terms(speaksFor, waiting, now);
        cases(who, speaksFor, waiting);

        // One count per identity that owes any tax, however many titles it holds in debt.
        for (UUID entity : speaksFor) {
            if (owesTax(entity)) {
                waiting.add(false);
            }
        }
        for (Passage passage : state.passages.values()) {
            if (!passage.settled() && passage.owed() > 0 && speaksFor.contains(passage.payer())) {
                waiting.add(false);
            }
        }
        // Blood owed is counted as urgent.
        if (renegades != null && renegades.bloodOwed(who, now) > 0) {
            waiting.add(true);
        }
        // Held goods across all identities make a single count, not one per identity.
        int goods = 0;
        for (UUID entity : speaksFor) {
            goods += Porter.held(state, entity);
        }
        if (goods > 0) {
            waiting.add(false);
        }
        // Extra sources run last, after every built-in count.
        for (Source source : EXTRA) {
            source.add(who, now, waiting);
        }
        return waiting;
    }

    /**
     * Every identity this person can do things as: themselves, and any
     * group they can bind.
     */
    private static List<UUID> speaksFor(UUID who) {
        List<UUID> speaksFor = new ArrayList<>();
        speaksFor.add(who);
        for (Group city : state.groups.values()) {
            if (city.canBind(who)) {
                speaksFor.add(city.id());
            }
        }
        return speaksFor;
    }

    private static void terms(List<UUID> speaksFor, Waiting waiting, long now) {
        for (Contract contract : state.contracts.values()) {
            if (contract.state() == ContractState.DRAFT) {
                // A draft is worth a count only while it hangs on a name.
                for (UUID party : contract.parties().keySet()) {
                    // The break keeps one count per draft even when several of this person's
                    // identities have not signed.
                    if (speaksFor.contains(party) && !contract.signatures().contains(party)) {
                        waiting.add(false);
                        break;
                    }
                }
                continue;
            }
            if (contract.state() != ContractState.ACTIVE) {
                continue;
            }
            for (Term term : contract.terms()) {
                if (term.state() != TermState.PENDING || !speaksFor.contains(term.debtor())
                        || !owesAnAct(term)) {
                    continue;
                }
                // A term still awaiting its start has no fixed deadline yet; 90 minutes gives now
                // + 5,400,000. The cast keeps the product from overflowing int.
                waiting.due(isChartPending(term) ? now + (long) term.deadlineMinutes() * 60_000L
                        : term.deadline());
            }
        }
    }

    /** A term done with money or work. */
    private static boolean owesAnAct(Term term) {
        TermType type = term.type();
        return term.payable()
                || type == TermType.DELIVER || type == TermType.CHART || type == TermType.CUSTOM;
    }

    private static void cases(UUID who, List<UUID> speaksFor, Waiting waiting) {
        if (court == null) {
            return;
        }
        for (Case accusation : state.cases.values()) {
            if (!accusation.open()) {
                continue;
            }
            // Being accused is urgent, and it skips the judge check, so the same case is never
            // counted twice.
            if (speaksFor.contains(accusation.accused())) {
                waiting.add(true);
                continue;
            }
            // Only the person can judge or vote, not the groups they speak for.
            if (court.mayJudge(accusation, who) && !accusation.votes().containsKey(who)) {
                waiting.add(false);
            }
        }
    }

    private static boolean owesTax(UUID entity) {
        for (Title title : state.titles.values()) {
            if (title.debt() > 0 && entity.equals(title.owner())) {
                return true;
            }
        }
        return false;
    }

    /** A term still awaiting its start counts its deadline in minutes from now. */
    private static boolean isChartPending(Term term) {
        return term.awaiting() && term.deadlineMinutes() > 0;
    }
}
