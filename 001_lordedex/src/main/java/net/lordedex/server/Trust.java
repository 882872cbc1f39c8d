package net.lordedex.server;

import java.util.UUID;

import net.lordedex.api.PlayTime;
import net.lordedex.reputation.TrustProfile;

/**
 * Checks of whether players have spent enough time on the server to have a voice.
 */
public final class Trust {

    private Trust() {}

    /**
     * Whether this player has played long enough to be seasoned.
     *
     * @param state the shared state, read for the player's profile.
     * @param person the player to judge.
     * @param now when, in milliseconds.
     */
    public static boolean seasoned(PolisState state, UUID person, long now) {
        // A null state or null player is never seasoned.
        if (state == null || person == null) return false;
        // Groups are not seasoned here; voiced() counts them separately.
        if (state.groups.containsKey(person)) return false;
        TrustProfile profile = state.profiles.get(person);
        // With no profile, the player is judged on PlayTime.NONE.
        PlayTime played = profile == null
                ? PlayTime.NONE
                : new PlayTime(profile.playedSeconds(), 0L, profile.firstSeen());

        // Measured against the configured seasoning clocks.
        Rules.Clocks clocks = Presence.clocks();
        // Both clocks are handed to PlayTime: the seconds played and a span in milliseconds.
        return played.seasoned(now, clocks.seasonedSeconds(), clocks.seasonedMillis());
    }

    /**
     * Whether two distinct parties deal at arm's length: neither on the other's side, and both
     * voiced (a group, or a seasoned player).
     *
     * @param state the shared state.
     * @param one a party to the deal.
     * @param other the other party.
     * @param now when, in milliseconds.
     */
    public static boolean armsLength(PolisState state, UUID one, UUID other, long now) {
        if (state == null || one == null || other == null || one.equals(other)) return false;
        // Sides are checked both ways, since sameSide is not assumed to be symmetric.
        if (state.sameSide(one, other) || state.sameSide(other, one)) return false;
        return voiced(state, one, now) && voiced(state, other, now);
    }

    /**
     * A player's time played, in whole hours.
     *
     * @param state the shared state, read for the player's profile.
     * @param person the player to measure.
     */
    public static long playedHours(PolisState state, UUID person) {
        TrustProfile profile = state == null || person == null ? null : state.profiles.get(person);
        // Integer division truncates: 7199 s reads as 1 hour.
        return profile == null ? 0L : profile.playedSeconds() / 3600L;
    }

    /**
     * The refusal given to someone not yet seasoned, carrying the required hours and days and the
     * hours they have played.
     *
     * @param state the shared state, read for the player's profile.
     * @param person the player being refused.
     */
    public static Result notYetAVoice(PolisState state, UUID person) {
        Rules.Clocks clocks = Presence.clocks();
        // Seconds are divided by 3600 for hours, and milliseconds by 86_400_000 for days.
        return Result.fail("polis.err.not_seasoned_vote_have", clocks.seasonedSeconds() / 3600L,
                clocks.seasonedMillis() / (1000L * 60 * 60 * 24), playedHours(state, person));
    }

    /** A group is a voice for whatever it does; anyone else needs the time served. */
    private static boolean voiced(PolisState state, UUID party, long now) {
        return state.groups.containsKey(party) || seasoned(state, party, now);
    }
}
