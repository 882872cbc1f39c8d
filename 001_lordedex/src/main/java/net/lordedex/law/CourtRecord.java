package net.lordedex.law;

import java.util.Collection;
import java.util.UUID;

/**
 * A small summary of one party's place in the law: the cases they
 * brought, and what came of the cases brought against them.
 *
 * <p>The fine total is what the court awarded on convictions, not what
 * was paid.
 */
public record CourtRecord(int brought, int against, int convicted, int acquitted, int lapsed,
                          long fineTotal, long banMinutes) {

    /**
     * Summarise {@code party}: their own bringings, and what came of
     * every complaint that fell on them. A {@code null} party earns a
     * record of zeros.
     */
    public static CourtRecord of(Collection<Case> cases, UUID party) {
        // A null party can match no complainant or accused, so every count stays at zero.
        if (party == null) return new CourtRecord(0, 0, 0, 0, 0, 0, 0);
        int brought = 0, against = 0, convicted = 0, acquitted = 0, lapsed = 0;
        long fine = 0, bans = 0;
        for (Case c : cases) {
            if (party.equals(c.complainant())) brought++;
            // A party who brought a case against themself counts in both brought and against.
            if (party.equals(c.accused())) {
                against++;
                switch (c.state()) {
                    case CONVICTED -> {
                        convicted++;
                        // Negative fines and bans are floored at zero, so a bad entry cannot lower
                        // either total.
                        fine += Math.max(0, c.fine());
                        bans += Math.max(0, c.banMinutes());
                    }
                    case ACQUITTED -> acquitted++;
                    case LAPSED -> lapsed++;
                    // Open cases and any other state count only toward against.
                    default -> { }
                }
            }
        }
        return new CourtRecord(brought, against, convicted, acquitted, lapsed, fine, bans);
    }
}
