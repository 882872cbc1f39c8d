// Stand-in for Ponder's Selection: a set of positions in a scene.
package net.createmod.ponder.api.scene;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class Selection {
    private final Set<BlockPos> positions;

    public Selection(Set<BlockPos> positions) {
        this.positions = positions;
    }

    public Selection add(Selection other) {
        Set<BlockPos> out = new LinkedHashSet<>(positions);
        out.addAll(other.positions);
        return new Selection(out);
    }

    public Selection substract(Selection other) {
        Set<BlockPos> out = new LinkedHashSet<>(positions);
        out.removeAll(other.positions);
        return new Selection(out);
    }

    public Set<BlockPos> positions() { return positions; }
}
