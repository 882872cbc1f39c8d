/*
 * Answers party questions from the shared PolisState, using its group map for parties and its
 * trust profiles for playtime. A person outside every group counts as their own party, so person
 * ids and group ids both appear as party ids.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lordedex.api.Parties;
import net.lordedex.api.PlayTime;
import net.lordedex.group.Group;
import net.lordedex.reputation.TrustProfile;

/**
 * Parties as the world has them.
 *
 * A person's party is the oldest group they belong to; with no membership
 * a person is a party of one.
 */
public final class PartiesOfPolis implements Parties {

    private final PolisState state;

    public PartiesOfPolis(PolisState state) {
        this.state = state;
    }

    @Override
    public UUID partyOf(UUID person) {
        Group oldest = null;
        for (Group g : state.groups.values()) {
            if (!g.isMember(person)) continue;
            // When two groups share a creation time the smaller UUID wins, so the answer does not
            // depend on map iteration order.
            if (oldest == null
                    || g.createdAt() < oldest.createdAt()
                    || (g.createdAt() == oldest.createdAt()
                            && g.id().compareTo(oldest.id()) < 0)) oldest = g;
        }
        return oldest == null ? person : oldest.id();
    }

    @Override
    public boolean sameSide(UUID a, UUID b) {
        return state.sameSide(a, b);
    }

    @Override
    public boolean mayBind(UUID actor, UUID party) {
        if (actor == null || party == null) return false;
        if (actor.equals(party)) return true;   // a person is their own party
        // Any other party id must be a known group that lets the actor bind it; an unknown id
        // yields false.
        Group g = state.groups.get(party);
        return g != null && g.canBind(actor);
    }

    @Override
    public List<UUID> members(UUID party) {
        Group g = party == null ? null : state.groups.get(party);
        // An id that is not a group is a party of one, listing just itself; null gives an empty
        // list.
        if (g == null) return party == null ? List.of() : List.of(party);
        return new ArrayList<>(g.memberNames().keySet());
    }

    @Override
    public PlayTime played(UUID person, int recentDays) {
        TrustProfile p = person == null ? null : state.profiles.get(person);
        // A null person or one with no trust profile reports PlayTime.NONE.
        if (p == null) return PlayTime.NONE;
        // The recent-days window is measured back from the current wall-clock time.
        return new PlayTime(p.playedSeconds(),
                p.playedWithin(System.currentTimeMillis(), recentDays),
                p.firstSeen());
    }
}
