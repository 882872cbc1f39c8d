package net.lordedex.api;

import java.util.List;

/**
 * What an installed armoury answers about its weapons: which ones a trigger
 * issues, how many parts each comes in, its name key, and how a part is dropped.
 */
public interface Armoury {
    /** Trigger prefixes: a kill, and a rift. */
    String KILL = "kill:", RIFT = "rift:";

    /** Trigger words for the heart and for a commission. */
    String HEART = "heart", COMMISSION = "commission";

    /** The ways an arm can be lost. */
    String LOST_DESTROYED = "destroyed", LOST_DESPAWNED = "despawned", LOST_VOID = "void", LOST_BROKEN = "broken", LOST_WORN_OUT = "worn_out";

    /** The weapons a trigger issues. */
    List<String> issuedBy(String trigger);

    /** How many parts a weapon comes in. */
    int parts(String weapon);

    /** The translation key for a weapon's name. */
    String nameKey(String weapon);

    /** Drops one part of a numbered weapon at the given spot; false if nothing was dropped. */
    boolean drop(String weapon, int serial, int part, String dimension, double x, double y, double z);

    /** The serial of an arm carried as a stack; 0 by default. */
    default int serialOf(net.minecraft.world.item.ItemStack stack) {
        // Any stack the installed armoury does not recognise answers 0 unless the method is
        // overridden.
        return 0;
    }

    /** The armoury with no weapons of its own. */
    final Armoury NONE = new Armoury() {
        public List<String> issuedBy(String trigger) { return List.of(); }
        // Every weapon answers one part, never zero.
        public int parts(String weapon) { return 1; }
        // With no name keys of its own, the weapon id stands in as its key.
        public String nameKey(String weapon) { return weapon; }
        public boolean drop(String weapon, int serial, int part, String dimension, double x, double y, double z) { return false; }
    };
}
