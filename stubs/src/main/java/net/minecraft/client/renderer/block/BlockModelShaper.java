// Stand-in for Minecraft's BlockModelShaper: block models; with no resource packs every model is empty and has no particle sprite.
package net.minecraft.client.renderer.block;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private static final BakedModel EMPTY = (state, side, random) -> List.of();

    public BakedModel getBlockModel(BlockState state) { return EMPTY; }

    /** The sprite a block's particles use: art is missing, so none. */
    public TextureAtlasSprite getParticleIcon(BlockState state) { return null; }
}
