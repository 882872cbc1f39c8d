package net.lordedex.atmos.outpost;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The charter post's block entity. The charter itself is kept in the outposts' book, by position. */
public final class CharterPostBlockEntity extends BlockEntity {
    /**
     * The type comes from OutpostRegistry, so this entity can only be built once registration has
     * run.
     */
    public CharterPostBlockEntity(BlockPos pos, BlockState state) {
        super(OutpostRegistry.CHARTER_POST_BE.get(), pos, state);
    }
}
