// Stand-in for Minecraft's BakedModel: a block model's faces.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    /** The faces on one side ({@code side} null: the faces on no side). */
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);
}
