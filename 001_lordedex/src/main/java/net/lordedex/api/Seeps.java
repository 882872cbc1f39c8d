package net.lordedex.api;

import java.util.List;

import net.minecraft.world.entity.player.Player;

/** read-through api for placed seeps and their reports. */
public interface Seeps {

    /** lists no seeps and takes no reports. */
    Seeps NONE = new Seeps() {
        @Override
        public List<Seep> listed() {
            // The list is empty and immutable, never null.
            return List.of();
        }

        @Override
        public boolean takeReport(Player player, String seepId) {
            return false;
        }
    };

    List<Seep> listed();

    boolean takeReport(Player player, String seepId);

    /** whether the player holds the report for this seep. */
    default boolean holdsReport(Player player, String seepId) {
        return false;
    }

    /** the seep's throat at the given moment, or null if unknown. */
    default Throat throat(String seepId, long now) {
        // Callers must treat null as unknown.
        return null;
    }

    /** the start of the week a moment falls in, in ms, or -1 if unknown. */
    default long weekStart(long now) {
        // -1 marks an unknown week, so check for it before any week arithmetic.
        return -1L;
    }
}
