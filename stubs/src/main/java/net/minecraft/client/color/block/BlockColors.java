// Stand-in for Minecraft's BlockColors: block tints (grass, leaves, water); the stand-in has none, so every tint is -1 (untinted).
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) { return -1; }
}
