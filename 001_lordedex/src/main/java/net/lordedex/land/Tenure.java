package net.lordedex.land;

import java.util.UUID;
import java.util.function.Predicate;

/**
 * Pure judgements about a holding, computed from plain values.
 */
public final class Tenure {
    private Tenure() {
    }

    /**
     * Whether a chunk falls derelict. It must have a positive debt at or above the threshold and
     * a recorded start of arrears; then either the owner has been online long enough since, or
     * the arrears have lasted at least the cap.
     */
    public static boolean fallsDerelict(int debt, int threshold, long arrearsSince, long onlineSeconds,
                                        long now, long needOnlineSeconds, long capMillis) {
        // Checking debt <= 0 matters when the threshold is zero or below. An arrearsSince of 0
        // means no arrears are recorded.
        if (debt <= 0 || debt < threshold || arrearsSince <= 0) return false;
        // For example, with a cap of 1000, arrears since 5000 and now at 6000, the chunk falls
        // derelict with no online time at all.
        return onlineSeconds >= needOnlineSeconds || now - arrearsSince >= capMillis;
    }

    /** Whether a chunk can be taken now: derelict, not pledged, and past its seizable time. */
    public static boolean takeable(Title title, long now) {
        // A seizableAt of 0 makes a derelict, unpledged chunk takeable at once.
        return title != null && title.derelict() && !title.pledged() && now >= title.seizableAt();
    }

    /** Whether the title's settlement time has been reached. */
    public static boolean settled(Title title, long now) {
        // A settlesAt of 0 counts as settled for any non-negative now.
        return title != null && now >= title.settlesAt();
    }

    /**
     * Whether a person is admitted as belonging to the former holder: the title has a former
     * holder, the admission window is still open, and the person passes the given test.
     */
    public static boolean formerAdmitted(Title title, UUID person, long now, Predicate<UUID> formerPeople) {
        return title != null
                && person != null
                && title.formerHolder() != null
                && now < title.formerUntil()
                && formerPeople.test(person);
    }

    /**
     * The fare charged for a journey. If the toll changed after the journey started, the
     * lower of the current and previous toll applies; negative tolls count as zero.
     */
    public static int fareFor(Title title, int toll, long journeyStart) {
        // A null title only clamps the toll to zero.
        if (toll <= 0 || title == null) return Math.max(0, toll);
        // A tollSince of 0 means the toll never changed. For example, a toll raised from 4 to 10
        // after the journey began charges 4.
        if (title.tollSince() > 0 && title.tollSince() > journeyStart) {
            return Math.min(toll, title.tollBefore());
        }
        return toll;
    }
}
