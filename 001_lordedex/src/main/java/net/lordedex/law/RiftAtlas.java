package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

/**
 * Rifts that were opened, and what the people call them. The log keeps
 * the newest {@link #KEPT} entries.
 */
public final class RiftAtlas {

    /** How many rift entries the atlas keeps. Past this, the oldest go. */
    public static final int KEPT = 1024;

    /** How long the crew have to name a world, from the moment it closes. */
    public static final long NAMING_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /** The longest name a rift can take. */
    public static final int NAME_MAX = 32;

    public enum Answer { NAMED, NOT_CREW, ALREADY, TAKEN, BLANK }

    private RiftAtlas() {
    }

    /**
     * Remembers a rift. The oldest entries fall off the log.
     */
    public static void record(List<AtlasEntry> atlas, AtlasEntry entry) {
        atlas.add(entry);
        // New entries go on the end, so index 0 is the oldest.
        while (atlas.size() > KEPT) {
            atlas.remove(0);
        }
    }

    /** The name the people gave this world, or null when it is not named. */
    public static String worldName(List<AtlasEntry> atlas, int strike) {
        for (AtlasEntry e : atlas) {
            // Several entries may share a strike, and the first named one wins.
            if (e.strike() == strike && e.name() != null) {
                return e.name();
            }
        }
        return null;
    }

    /**
     * The rift a player may name right now: the newest one that closed
     * with them on its crew, while the naming window is still open.
     */
    public static AtlasEntry closedBy(List<AtlasEntry> atlas, UUID who, long now) {
        for (int i = atlas.size() - 1; i >= 0; i--) {
            AtlasEntry e = atlas.get(i);
            // The walk stops at the first entry past the window. This relies on entries being
            // appended in closing order, because nothing further back is examined.
            if (now - e.closedAt() > NAMING_MILLIS) {
                return null;
            }
            if (e.crew().contains(who)) {
                return e;
            }
        }
        return null;
    }

    /**
     * A crew member names their rift. A world keeps the first name it
     * was given, and a name another world already bears is taken.
     */
    public static Answer name(List<AtlasEntry> atlas, UUID who, String name, long now,
                              BiPredicate<String, String> same) {
        // Checked first, so a blank name answers BLANK even for someone not on a crew.
        if (name == null || name.isBlank()) {
            return Answer.BLANK;
        }
        AtlasEntry mine = closedBy(atlas, who, now);
        if (mine == null) {
            return Answer.NOT_CREW;
        }
        // Any named entry for the same world counts, not only this one.
        if (worldName(atlas, mine.strike()) != null) {
            return Answer.ALREADY;
        }
        for (AtlasEntry e : atlas) {
            // Entries of the same world are skipped. The caller's predicate decides what counts as
            // the same name. NAME_MAX is not checked here.
            if (e.name() != null && e.strike() != mine.strike() && same.test(e.name(), name)) {
                return Answer.TAKEN;
            }
        }
        mine.named(name, who);
        return Answer.NAMED;
    }

    /**
     * Strikes a name off of a world, so the crew may name it again.
     * Returns the name that was removed, or null when there was none.
     */
    public static String unname(List<AtlasEntry> atlas, int strike) {
        String was = worldName(atlas, strike);
        if (was == null) {
            return null;
        }
        // Every entry of the world is cleared, since worldName reads any of them.
        for (AtlasEntry e : atlas) {
            if (e.strike() == strike) {
                e.unnamed();
            }
        }
        return was;
    }

    /** The newest atlas entry for a world, or null when there is none. */
    public static AtlasEntry newestOn(List<AtlasEntry> atlas, int strike) {
        for (int i = atlas.size() - 1; i >= 0; i--) {
            if (atlas.get(i).strike() == strike) {
                return atlas.get(i);
            }
        }
        return null;
    }

    /** The newest entries of the log, newest first. */
    public static List<AtlasEntry> newest(List<AtlasEntry> atlas, int count) {
        List<AtlasEntry> out = new ArrayList<>();
        // A count of zero or below gives an empty list.
        for (int i = atlas.size() - 1; i >= 0 && out.size() < count; i--) {
            out.add(atlas.get(i));
        }
        return out;
    }
}
