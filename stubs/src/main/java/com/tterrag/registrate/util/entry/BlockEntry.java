// Stand-in for Registrate's BlockEntry: a registered block, reached with get().
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntry<T extends Block> implements Supplier<T> {
    private final T block;

    /**
     * Takes the block itself, unlike Registrate, whose entry resolves a registry holder.
     */
    public BlockEntry(T block) {
        this.block = block;
    }

    @Override public T get() { return block; }

    public BlockState getDefaultState() { return block.defaultBlockState(); }
}
