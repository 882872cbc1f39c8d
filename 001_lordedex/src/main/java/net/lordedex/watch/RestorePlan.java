package net.lordedex.watch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lordedex.law.OffenceKind;

/**
 * The pure restoration calculus: given a region's acts and the already
 * restored seqs, it answers what needs painting, per block, in seq order.
 * Nothing here keeps state between calls.
 */
public final class RestorePlan {

    private RestorePlan() {
    }

    /** One block to paint, with the acts it answers (seq ascending). */
    public record Step(String dimension, int x, int y, int z,
                       String target, String expect, List<Long> seqs) {
    }

    /**
     * The painting owed, leaving out own-block acts (flag 1).
     * {@code box} = {minCX, minCZ, maxCX, maxCZ}, or null for no limit.
     */
    public static List<Step> of(List<Act> rows, Set<Long> restored, int[] box) {
        return of(rows, restored, box, false);
    }

    /**
     * Every block-changing act not yet restored, not a move or a restore,
     * with a before and an after, inside {@code box}; own-block acts (flag 1)
     * only with {@code includeOwn}. Blocks whose first before already equals
     * their last after are dropped.
     */
    public static List<Step> of(List<Act> rows, Set<Long> restored, int[] box,
                                boolean includeOwn) {
        List<Act> ordered = new ArrayList<>(rows);
        // Sorting by seq makes the first and last act of each block its earliest and latest,
        // whatever the input order.
        ordered.sort(Comparator.comparingLong(Act::seq));
        // Insertion order keeps the steps in the order of each block's earliest seq.
        Map<String, List<Act>> byBlock = new LinkedHashMap<>();
        for (Act act : ordered) {
            // Restored acts are left out one by one, so a partly restored block is planned from
            // its remaining acts only.
            if (act.changedBlock() && (includeOwn || !act.has(1)) && !restored.contains(act.seq())
                    && act.kind() != OffenceKind.BLOCK_MOVED && act.kind() != OffenceKind.RESTORED
                    && !act.before().isEmpty() && !act.after().isEmpty() && (box == null || act.chunkX() >= box[0]
                    && act.chunkZ() >= box[1] && act.chunkX() <= box[2] && act.chunkZ() <= box[3])) {
                String key = act.dimension() + "@" + act.x() + "," + act.y() + ","
                        + act.z();
                byBlock.computeIfAbsent(key, k -> new ArrayList<>()).add(act);
            }
        }
        List<Step> steps = new ArrayList<>(byBlock.size());
        for (List<Act> acts : byBlock.values()) {
            Act first = acts.get(0);
            Act last = acts.get(acts.size() - 1);
            // A block that went stone → air → stone nets to no change and needs no painting.
            if (first.before().equals(last.after())) continue;
            List<Long> seqs = new ArrayList<>(acts.size());
            for (Act act : acts) seqs.add(act.seq());
            // The block is expected to show the last after and is painted back to the first
            // before.
            steps.add(new Step(first.dimension(), first.x(), first.y(), first.z(),
                    first.before(), last.after(), List.copyOf(seqs)));
        }
        return steps;
    }

    /** The block id of a state, without its bracketed properties. */
    public static String blockOf(String state) {
        // "a:b[c=d]" gives "a:b"; a state without brackets comes back unchanged.
        int bracket = state.indexOf('[');
        return bracket < 0 ? state : state.substring(0, bracket);
    }
}
