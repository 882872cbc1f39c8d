package net.lordedex.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The answer to what colour a block is on a map, and how much of that colour
 * the block owns.
 *
 * <p>A block's ink is read off the sprite of its top face, or of any face when
 * it has no top, or else its particle sprite: the mean of its pixels, weighted
 * by opacity. The cover is the mean opacity of the whole sprite. Water's
 * particle sprite takes the biome tint. A block whose sprite cannot be measured
 * falls back to its vanilla map colour.
 */
final class MapInk {

    private MapInk() {
    }

    /** A block's average colour, its mean opacity (0 to 255), and its tint index, -1 for none. */
    record Ink(int rgb, int cover, int tint) {
        boolean solid() { return cover >= SOLID_ENOUGH; }
    }

    /**
     * One answer per block state, kept until forget(); a change of sprites shows only after that.
     */
    private static final Map<BlockState, Ink> INKS = new HashMap<>();
    /**
     * Fixed seed, so blocks with random model variants measure the same variant every time.
     */
    private static final RandomSource PICK = RandomSource.create(0L);

    /** The cover from which an ink counts as solid. */
    private static final int SOLID_ENOUGH = 64;

    /** Every ink answer, forgotten. */
    static void forget() {
        INKS.clear();
    }

    static Ink of(BlockState state) {
        Ink ink = INKS.get(state);
        if (ink == null) INKS.put(state, ink = measure(state));
        return ink;
    }

    /**
     * The colour of one block: its ink, multiplied by the block's tint at that
     * spot when the ink has a tint index and the tint is not plain white.
     */
    static int colour(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        Ink ink = of(state);
        if (ink.tint() < 0) return ink.rgb();
        int tint = Minecraft.getInstance().getBlockColors().getColor(state, level, pos, ink.tint());
        // -1 from the block colours means no colour at this spot, so the ink stands as it is.
        return tint == -1 ? ink.rgb() : multiply(ink.rgb(), tint);
    }

    /** The average of the sprite a block is drawn with, and the share of it available. */
    private static Ink measure(BlockState state) {
        try {
            BlockModelShaper shaper = Minecraft.getInstance().getBlockRenderer().getBlockModelShaper();
            TextureAtlasSprite sprite = null;
            int tint = -1;
            BakedModel model = shaper.getBlockModel(state);
            List<BakedQuad> top = model.getQuads(state, Direction.UP, PICK);
            // No top face: the quads drawn from every side.
            if (top.isEmpty()) top = model.getQuads(state, null, PICK);
            if (!top.isEmpty()) {
                // Only the first quad's sprite and tint count.
                BakedQuad quad = top.get(0);
                sprite = quad.getSprite();
                tint = quad.getTintIndex();
            }
            if (sprite == null) {
                sprite = shaper.getParticleIcon(state);
                // Water is given tint index 0 so that colour() applies the biome colour.
                if (state.getFluidState().is(FluidTags.WATER)) tint = 0;
            }
            Ink ink = average(sprite, tint);
            if (ink != null) return ink;
        } catch (RuntimeException thePackFaultedThisBlock) {
            // A block that cannot be measured takes its map colour instead.
        }
        return fallback(state);
    }

    /**
     * The straight mean, weighted by opacity: a pixel that is not there is not
     * black, it is nothing. Returns null when there is no sprite or it has no
     * pixels to read.
     */
    private static Ink average(TextureAtlasSprite sprite, int tint) {
        if (sprite == null) return null;
        SpriteContents contents = sprite.contents();
        NativeImage pixels = contents.getOriginalImage();
        // Reads only where the sprite and its image agree, never past either.
        int width = Math.min(contents.width(), pixels.getWidth());
        int height = Math.min(contents.height(), pixels.getHeight());
        if (width <= 0 || height <= 0) return null;
        long r = 0, g = 0, b = 0, alpha = 0;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int argb = pixels.getPixelRGBA(x, y);
            // getPixelRGBA gives ABGR: alpha on top, red in the low byte.
            int a = argb >>> 24;
            if (a == 0) continue; // fully transparent pixels add nothing
            r += (long) (argb & 0xFF) * a;
            g += (long) (argb >>> 8 & 0xFF) * a;
            b += (long) (argb >>> 16 & 0xFF) * a;
            // Opacity-weighted: red 100 at alpha 255 and red 200 at alpha 85 average to (25500 +
            // 17000) / 340 = 125.
            alpha += a;
        }
        // A wholly clear sprite gives cover 0 here, not the map-colour fallback.
        if (alpha == 0) return new Ink(0, 0, tint); // not one pixel of it stands there
        int rgb = (int) (r / alpha) << 16 | (int) (g / alpha) << 8 | (int) (b / alpha);
        // Clear pixels count too: a 16 x 16 sprite with half its pixels opaque has cover 127.
        int cover = (int) (alpha / ((long) width * height));
        return new Ink(rgb, cover, tint);
    }

    /**
     * A block whose sprite will not open: the block's vanilla `defaultMapColor`,
     * fully covering, or nothing at all for {@code MapColor.NONE}.
     */
    private static Ink fallback(BlockState state) {
        MapColor colour = state.getBlock().defaultMapColor();
        if (colour == MapColor.NONE) return new Ink(0, 0, -1);
        // Fallback colours count as fully solid.
        return new Ink(colour.col, 0xFF, -1);
    }

    /** Colour over colour, per channel; white is the tint with nothing to say. */
    static int multiply(int rgb, int tint) {
        // Red 200 under a tint of 128 gives 200 * 128 / 255 = 100.
        int r = (rgb >>> 16 & 0xFF) * (tint >>> 16 & 0xFF) / 0xFF;
        int g = (rgb >>> 8 & 0xFF) * (tint >>> 8 & 0xFF) / 0xFF;
        int b = (rgb & 0xFF) * (tint & 0xFF) / 0xFF;
        return r << 16 | g << 8 | b;
    }
}
