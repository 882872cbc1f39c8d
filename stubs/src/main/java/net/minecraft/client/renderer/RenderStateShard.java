// Stand-in for Minecraft's RenderStateShard: the pieces of a render state, by name; none of them changes what the stand-in draws.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Each shard here keeps only its name, whereas the game's shards carry setup and clear actions
 * that change render state. ShaderStateShard ignores its supplier, so the two shader shards hold
 * no shader and change nothing that is drawn.
 */
public abstract class RenderStateShard {
    protected final String name;

    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }

    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard("lightmap");
    public static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("no_depth_test");
    public static final OutputStateShard MAIN_TARGET = new OutputStateShard("main_target");
    public static final OutputStateShard PARTICLES_TARGET = new OutputStateShard("particles_target");
    public static final ShaderStateShard RENDERTYPE_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_BEACON_BEAM_SHADER = new ShaderStateShard(() -> null);

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader");
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture " + texture);
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        TransparencyStateShard(String name) { super(name); }
    }

    public static class LightmapStateShard extends RenderStateShard {
        LightmapStateShard(String name) { super(name); }
    }

    public static class CullStateShard extends RenderStateShard {
        CullStateShard(String name) { super(name); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        WriteMaskStateShard(String name) { super(name); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        DepthTestStateShard(String name) { super(name); }
    }

    public static class OutputStateShard extends RenderStateShard {
        OutputStateShard(String name) { super(name); }
    }
}
