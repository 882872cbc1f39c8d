/*
 * Static rules for judging a ceasefire. broken scans the marks for the earliest one that breaks it
 * inside a time window. sideAt and bound answer whether a player stands on a side or belongs to a
 * roster.
 */
package net.lordedex.server;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.lordedex.law.Mark;
import net.lordedex.law.RenegadeKind;

public final class CeasefireRule {

    private CeasefireRule() {}

    /**
     * Returns the earliest BLOOD mark that meets every filter, or null if none does. A mark needs
     * both an offender and a creditor, a time within from..until inclusive, and a pass from both
     * peace and child. When eitherEnded is true it must also pass pole.
     */
    public static Mark broken(Iterable<Mark> marks, Predicate<Mark> peace, Predicate<Mark> child,
                       long from, long until, boolean eitherEnded,
                       Predicate<Mark> pole) {
        Mark pierced = null;
        for (Mark mark : marks) {
            if (mark.kind() != RenegadeKind.BLOOD) continue;
            if (mark.offender() == null || mark.creditor() == null) continue;
            if (mark.at() < from || mark.at() > until) continue;
            if (!peace.test(mark)) continue;
            if (!child.test(mark)) continue;
            if (eitherEnded && !pole.test(mark)) continue;
            // The comparison is strict, so when two marks share the earliest time, the first one
            // met in iteration order is kept.
            if (pierced == null || mark.at() < pierced.at()) pierced = mark;
        }
        return pierced;
    }

    public static boolean sideAt(UUID spared, List<UUID> recorded, UUID holder,
                          BiPredicate<UUID, UUID> now) {
        if (spared == null || holder == null) return false;
        if (spared.equals(holder)) return true;
        // A recorded list, even an empty one, overrides the live now check. Only a null list falls
        // back to now.
        return recorded != null ? recorded.contains(holder) : now.test(spared, holder);
    }

    public static boolean bound(UUID who, UUID of, Set<UUID> roster) {
        if (who == null || of == null) return false;
        // A null roster sets no limit, so any non-null who counts as bound.
        return who.equals(of) || roster == null || roster.contains(who);
    }
}
