// Stand-in for NeoForge's BlockEvent and its nested block events.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }

    /** A player is breaking a block; cancelling keeps it. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }

    /** An entity placed a block; cancelling takes it back. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final BlockSnapshot snapshot;
        private final BlockState placed;

        public EntityPlaceEvent(BlockSnapshot replaced, BlockState placed, Entity entity) {
            super(replaced.getLevel(), replaced.getPos(), placed);
            this.entity = entity;
            this.snapshot = replaced;
            this.placed = placed;
        }

        public Entity getEntity() { return entity; }

        /** The block as it was before the placing. */
        public BlockSnapshot getBlockSnapshot() { return snapshot; }

        public BlockState getPlacedBlock() { return placed; }
    }

    /** One placing that changed several blocks (a bed, a door). */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> replaced;

        public EntityMultiPlaceEvent(List<BlockSnapshot> replaced, BlockState placed, Entity entity) {
            super(replaced.get(0), placed, entity);
            this.replaced = List.copyOf(replaced);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return replaced; }
    }

    /** An entity landed on farmland hard enough to trample it. */
    public static class FarmlandTrampleEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final float fallDistance;

        public FarmlandTrampleEvent(LevelAccessor level, BlockPos pos, BlockState state, float fallDistance, Entity entity) {
            super(level, pos, state);
            this.entity = entity;
            this.fallDistance = fallDistance;
        }

        public Entity getEntity() { return entity; }

        public float getFallDistance() { return fallDistance; }
    }

    /** Flowing fluid turns a block into another (lava and water making stone). */
    public static class FluidPlaceBlockEvent extends BlockEvent {
        private final BlockState original;
        private BlockState newState;

        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockState newState) {
            super(level, pos, newState);
            this.original = level.getBlockState(pos);
            this.newState = newState;
        }

        public BlockState getOriginalState() { return original; }

        public BlockState getNewState() { return newState; }

        public void setNewState(BlockState state) { this.newState = state; }
    }

    /** A tool changes a block (an axe strips a log, a hoe tills dirt). */
    public static class BlockToolModificationEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;
        private final boolean simulated;
        private BlockState finalState;

        public BlockToolModificationEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player, BlockState finalState, boolean simulated) {
            super(level, pos, state);
            this.player = player;
            this.finalState = finalState;
            this.simulated = simulated;
        }

        public Player getPlayer() { return player; }

        public boolean isSimulated() { return simulated; }

        public BlockState getFinalState() { return finalState; }

        public void setFinalState(BlockState state) { this.finalState = state; }
    }
}
