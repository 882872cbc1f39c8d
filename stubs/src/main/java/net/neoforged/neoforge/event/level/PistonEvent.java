// Stand-in for NeoForge's PistonEvent: a piston is about to push or pull.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() { return direction; }

    public PistonMoveType getPistonMoveType() { return moveType; }

    /** The blocks the move would push and break, or null when it can't be worked out. */
    public PistonStructureResolver getStructureHelper() {
        return getLevel() instanceof Level level
                ? new PistonStructureResolver(level, getPos(), direction, moveType == PistonMoveType.EXTEND) : null;
    }

    /** Before the piston moves; cancelling stops it. */
    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }

    /** Whether the piston pushes out or pulls back. */
    public enum PistonMoveType { EXTEND, RETRACT }
}
