// Stand-in for Minecraft's PistonStructureResolver: the line of blocks a piston moves, up to twelve.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;
    private final Level level;
    private final BlockPos pistonPos;
    private final Direction pushDirection;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.pushDirection = extending ? facing : facing.getOpposite();
        this.extending = extending;
    }

    /** Walks the line in front; false when it is longer than a piston can move. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos at = extending ? pistonPos.relative(pushDirection) : pistonPos.relative(pushDirection.getOpposite(), 2);
        if (!extending) {
            if (!level.getBlockState(at).isAir()) toPush.add(at);
            return true;
        }
        // Moves every non-air block; Minecraft stops at immovable ones, breaks destroyable ones
        // and drags sticky neighbours.
        while (!level.getBlockState(at).isAir()) {
            if (toPush.size() == MAX_PUSH) return false;
            toPush.add(at);
            at = at.relative(pushDirection);
        }
        return true;
    }

    public List<BlockPos> getToPush() { return toPush; }

    public List<BlockPos> getToDestroy() { return toDestroy; }
}
