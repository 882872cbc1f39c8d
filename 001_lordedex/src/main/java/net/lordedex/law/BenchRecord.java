/*
 * Counts each judge's service over decided cases only: every voter gains a cast, every summoned
 * judge a summons, and a summoned judge without a vote a miss. Counts build as int triples keyed
 * by judge, then become records in first-seen order.
 */
package net.lordedex.law;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the record says about a judge: votes cast, times summoned, and times
 * summoned without voting, over decided cases only.
 */
public record BenchRecord(int cast, int summoned, int missed) {

    public static final BenchRecord NONE = new BenchRecord(0, 0, 0);

    public static boolean decided(Case assize) {
        final CaseState state = assize.state();
        return state == CaseState.CONVICTED
            || state == CaseState.ACQUITTED
            || state == CaseState.SETTLED
            || state == CaseState.LAPSED;
    }

    /**
     * Everyone's service, in one pass.
     */
    public static Map<UUID, BenchRecord> all(Collection<Case> cases) {
        final Map<UUID, int[]> count = new LinkedHashMap<>();
        for (final Case assize : cases) {
            if (!decided(assize)) continue;

            for (final UUID judge : assize.votes().keySet()) {
                // A judge who voted without being summoned still gains a cast, so cast can exceed
                // summoned.
                if (judge != null) count.computeIfAbsent(judge, (key) -> new int[3])[0]++;
            }

            for (final UUID judge : assize.summoned()) {
                if (judge == null) continue;

                final int[] record = count.computeIfAbsent(judge, (key) -> new int[3]);
                record[1]++;

                // Example: A and B summoned, only A voted, gives A (1,1,0) and B (0,1,1).
                if (assize.votes().containsKey(judge) == false) record[2]++;
            }
        }

        final Map<UUID, BenchRecord> records = new LinkedHashMap<>();
        for (final Map.Entry<UUID, int[]> entry : count.entrySet()) {
            final int[] record = entry.getValue();
            records.put(entry.getKey(), new BenchRecord(record[0], record[1], record[2]));
        }
        return records;
    }

    /**
     * Rebuilds every judge's tally on each call; a null or unseen judge gets NONE.
     */
    public static BenchRecord of(Collection<Case> cases, UUID judge) {
        return judge == null
            ? NONE
            : all(cases).getOrDefault(judge, NONE);
    }
}
