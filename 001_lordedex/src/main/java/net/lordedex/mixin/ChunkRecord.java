package net.lordedex.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.lordedex.server.Witness;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hears every block change in a level chunk and hands it to
 * {@link Witness#anyChange}, but only while recording every change is on and
 * the chunk lies on held land.
 */
@Mixin(LevelChunk.class)
public abstract class ChunkRecord {

    @Shadow @Final Level level;

    /** Whether this chunk is held, cached until the land version changes. */
    @Unique private long polisLandVersion = Long.MIN_VALUE;
    @Unique private boolean polisHeld;

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void polisRecordAnyChange(BlockPos pos, BlockState state, boolean moved,
            CallbackInfoReturnable<BlockState> cir) {
        // This is checked first, so while full recording is off no hold lookup or version read
        // happens at all.
        if (!Witness.everyChange()) return;
        long version = Witness.landVersion();
        // The hold check runs only when the land version has moved, so a chunk changing many
        // blocks pays for it once per version. The starting MIN_VALUE forces the first check.
        if (polisLandVersion != version) {
            polisLandVersion = version;
            ChunkPos chunk = ((LevelChunk) (Object) this).getPos();
            polisHeld = Witness.holds(level, chunk.x, chunk.z);
        }
        if (!polisHeld) return;
        // Only a real change is passed on, with the old and new state.
        BlockState was = cir.getReturnValue(); // null if nothing changed
        if (was != null) Witness.anyChange(level, pos, was, state);
    }
}
