// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement are earned.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(Set<String> criteria) {
        this.criteria = criteria;
    }

    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }

    /**
     * Needs every criterion, where the game's requirements allow alternatives.
     */
    public boolean isDone() { return !criteria.isEmpty() && done.containsAll(criteria); }
}
