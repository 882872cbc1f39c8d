package net.lordedex.law;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The ballot for one seat.
 *
 * <p>Votes are kept by identity so they follow a voter who changes
 * name, one per voter.
 */
public final class Election {

    /** Candidates standing, by identity and last known name. */
    private final Map<UUID, String> candidates = new LinkedHashMap<>();

    /** Each voter's ballot, voter to candidate — one each. */
    private final Map<UUID, UUID> ballots = new LinkedHashMap<>();

    private final Map<UUID, String> voterNames = new LinkedHashMap<>();

    /**
     * The live map is returned, not a copy, so callers change the ballot through it.
     */
    public Map<UUID, String> candidates() {
        return candidates;
    }

    public Map<UUID, UUID> ballots() {
        return ballots;
    }

    public Map<UUID, String> voterNames() {
        return voterNames;
    }

    /** Votes for a candidate — a candidate's vote for themself counts none. */
    public int tallyFor(UUID candidate) {
        int votes = 0;
        for (var vote : ballots.entrySet()) {
            // A self-vote is skipped, so a candidate whose only ballot is their own tallies zero.
            if (candidate.equals(vote.getValue()) && !candidate.equals(vote.getKey())) votes++;
        }
        return votes;
    }
}
