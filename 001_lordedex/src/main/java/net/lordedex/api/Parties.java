package net.lordedex.api;

import java.util.List;
import java.util.UUID;

/**
 * Who stands with whom, as a host reports it. Without a host, every player is
 * a party of one.
 */
public interface Parties {
    /** Every player a party of one. */
    Parties NONE = new Parties() {
        @Override
        public UUID partyOf(UUID person) {
            // Each person is their own party id, and a null person gives a null party.
            return person;
        }

        @Override
        public boolean sameSide(UUID person, UUID party) {
            // A null person is never on any side, even a null party.
            return person != null && person.equals(party);
        }

        @Override
        public List<UUID> members(UUID party) {
            // A null party has no members; any other party has its own id as its only member.
            return party == null ? List.of() : List.of(party);
        }

        @Override
        public PlayTime played(UUID person, int days) {
            return PlayTime.NONE;
        }
    };

    /** The party a person stands in. */
    UUID partyOf(UUID person);

    /** True when the person stands on the party's side. */
    boolean sameSide(UUID person, UUID party);

    /** May `person` bind to `party`; by default only to a party of their own. */
    default boolean mayBind(UUID person, UUID party) {
        // Under Parties.NONE this agrees with sameSide: a person may bind only to their own id.
        return person != null && person.equals(party);
    }

    /** The members of a party. */
    List<UUID> members(UUID party);

    /** A person's play time over the given number of days. */
    PlayTime played(UUID person, int days);
}
