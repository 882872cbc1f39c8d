// Stand-in for Minecraft's RenderType: a named way of drawing; the stand-in's buffers take its vertices and draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/**
 * Every builder setter ignores its argument, and create keeps only the name, dropping format,
 * mode, buffer size and state as the game's does not. entityCutoutNoCull makes a new object on
 * each call, where the game reuses one per texture.
 */
public class RenderType extends RenderStateShard {
    private final ResourceLocation texture;

    private RenderType(String name) {
        this(name, null);
    }

    private RenderType(String name, ResourceLocation texture) {
        super(name);
        this.texture = texture;
    }

    public String name() { return name; }

    /** The texture drawn with, for the kinds made for one texture; null otherwise. */
    public ResourceLocation texture() { return texture; }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name);
    }

    /** The state pieces a render type is made of. */
    public static final class CompositeState {
        private CompositeState() {}

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            public CompositeStateBuilder setShaderState(ShaderStateShard shader) { return this; }

            public CompositeStateBuilder setTextureState(TextureStateShard texture) { return this; }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard transparency) { return this; }

            public CompositeStateBuilder setLightmapState(LightmapStateShard lightmap) { return this; }

            public CompositeStateBuilder setCullState(CullStateShard cull) { return this; }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard writeMask) { return this; }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard depthTest) { return this; }

            public CompositeStateBuilder setOutputState(OutputStateShard output) { return this; }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
