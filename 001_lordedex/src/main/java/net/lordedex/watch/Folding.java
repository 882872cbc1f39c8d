package net.lordedex.watch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lordedex.law.OffenceKind;

/** Collapses acts whose character is only "it moved/flowed" into one counted row per group. */
final class Folding {
    private Folding() {}

    /** Whether an act's character is only "it moved/flowed", and so whether it folds. */
    static boolean folds(Act act) {
        Actor actor = act.actor();
        // A machine act folds only when the holder owns the place.
        if (actor.kind() == Actor.Kind.MACHINE) return act.has(Act.OWN);
        if (actor.kind() != Actor.Kind.NATURE) return false;
        // Pistons and flowing fluids always fold; a contraption only when it moved a block.
        return "#piston".equals(actor.type())
            || "#flow".equals(actor.type())
            || ("#contraption".equals(actor.type()) && act.kind() == OffenceKind.BLOCK_MOVED);
    }

    /** Folds each group of folding acts onto its first row, summing the amounts. */
    static List<Act> fold(List<Act> acts) {
        List<Act> out = new ArrayList<>(acts.size());
        // Index of the open folded row per group.
        Map<String, Integer> open = new LinkedHashMap<>();
        for (Act act : acts) {
            if (!folds(act)) {
                out.add(act);
                continue;
            }
            // Every part must match for acts to fold together, so a fold never spans chunks, days,
            // holders or block states.
            String run = act.actor().key() + "\n" + act.holder() + "\n" + act.dimension() + "\n"
                    + act.chunk() + "\n" + act.kind() + "\n" + act.what() + "\n"
                    + act.before() + "\n" + act.after() + "\n" + act.day();
            Integer at = open.get(run);
            if (at == null) {
                // The size before the add is the index the head is about to get.
                open.put(run, out.size());
                out.add(act);
                continue;
            }
            Act head = out.get(at);
            // The head keeps its own seq, time and position. Later acts in the group are dropped,
            // adding only their amount.
            out.set(at, head.withAmount(head.amount() + act.amount(), Act.FOLDED));
        }
        return out;
    }
}
