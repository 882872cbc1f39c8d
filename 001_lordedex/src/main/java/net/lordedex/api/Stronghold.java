package net.lordedex.api;

import java.util.List;

/** a stronghold, its structure, position and bosses. the boss list is copied. */
public record Stronghold(int number,
        String structure,
        int x,
        int z,
        List<String> bosses) {

    public Stronghold {
        // List.copyOf rejects a null list or null entries and returns an unmodifiable copy.
        bosses = List.copyOf(bosses);
    }
}
