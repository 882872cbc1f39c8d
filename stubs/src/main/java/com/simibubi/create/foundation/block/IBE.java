// Stand-in for Create's IBE: a block that keeps a block entity of one type, with helpers to reach it.
package com.simibubi.create.foundation.block;

import java.util.function.Consumer;
import java.util.function.Function;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface IBE<T extends BlockEntity> extends EntityBlock {
    Class<T> getBlockEntityClass();

    BlockEntityType<? extends T> getBlockEntityType();

    @Override default BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return getBlockEntityType().create(pos, state); }

    /** A smart block entity ticks (both sides). */
    @Override default <S extends BlockEntity> BlockEntityTicker<S> getTicker(Level level, BlockState state, BlockEntityType<S> type) {
        return SmartBlockEntity.class.isAssignableFrom(getBlockEntityClass()) ? (lvl, pos, st, be) -> ((SmartBlockEntity) be).tick() : null;
    }

    default T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity found = level.getBlockEntity(pos);
        return getBlockEntityClass().isInstance(found) ? getBlockEntityClass().cast(found) : null;
    }

    default void withBlockEntityDo(BlockGetter level, BlockPos pos, Consumer<T> action) {
        T found = getBlockEntity(level, pos);
        if (found != null) action.accept(found);
    }

    default ItemInteractionResult onBlockEntityUseItemOn(BlockGetter level, BlockPos pos, Function<T, ItemInteractionResult> action) {
        T found = getBlockEntity(level, pos);
        return found == null ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION : action.apply(found);
    }
}
