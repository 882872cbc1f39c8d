// Stand-in for NeoForge's CropGrowEvent: a crop is about to grow a stage.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class CropGrowEvent extends BlockEvent {
    protected CropGrowEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }

    /** Before the growth: listeners may forbid or force it. */
    public static class Pre extends CropGrowEvent {
        public enum Result { GROW, DEFAULT, DO_NOT_GROW }

        private Result result = Result.DEFAULT;

        public Pre(LevelAccessor level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }

        public Result getResult() { return result; }

        public void setResult(Result result) { this.result = result; }
    }
}
