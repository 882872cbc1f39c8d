package net.lordedex.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** The render types that draw every field, each available in every {@link Shaders.Look}.
 *
 *  <p>Each render type is built once per field and kept. */
final class FieldTypes {

    private FieldTypes() {}

    /** One field's render types, and the texture and flags they are built from. */
    static final class Field {
        private final String name;
        private final ResourceLocation texture;
        private final boolean blur;
        private final boolean mipmap;
        private final boolean depthTest;
        private final int bufferSize;
        /** Whether this field is drawn with the hunt shader rather than the world's look. */
        private final boolean unfogged;

        /**
         * This is shared by unfogged and translucent use. The unfogged flag is final, so a field
         * only ever fills one of them.
         */
        private RenderType plain;
        private RenderType glowing;

        Field(String name, ResourceLocation texture, boolean blur, boolean mipmap, boolean depthTest, int bufferSize) {
            this(name, texture, blur, mipmap, depthTest, bufferSize, false);
        }

        Field(String name, ResourceLocation texture, boolean blur, boolean mipmap, boolean depthTest,
              int bufferSize, boolean unfogged) {
            this.name = name;
            this.texture = texture;
            this.blur = blur;
            this.mipmap = mipmap;
            this.depthTest = depthTest;
            this.bufferSize = bufferSize;
            this.unfogged = unfogged;
        }

        /** The render type for this field under the look in force. */
        RenderType type() {
            // Unfogged fields ignore the frame's look.
            if (unfogged) {
                if (plain == null) {
                    plain = build(name, HuntShader.STATE, RenderType.MAIN_TARGET);
                }
                return plain;
            }
            // The look comes from frame(). The beam look draws to the main target, and every other
            // look draws translucent into the particles target.
            if (look == Shaders.Look.BEAM) {
                if (glowing == null) {
                    glowing = build(name + "_glow", RenderType.RENDERTYPE_BEACON_BEAM_SHADER,
                            RenderType.MAIN_TARGET);
                }
                return glowing;
            }
            if (plain == null) {
                plain = build(name, RenderType.RENDERTYPE_TRANSLUCENT_SHADER, RenderType.PARTICLES_TARGET);
            }
            return plain;
        }

        private RenderType build(String id, RenderStateShard.ShaderStateShard shader,
                                 RenderStateShard.OutputStateShard output) {
            RenderType.CompositeState.CompositeStateBuilder state = RenderType.CompositeState.builder()
                    .setShaderState(shader)
                    .setTextureState(new RenderStateShard.TextureStateShard(texture, blur, mipmap))
                    .setTransparencyState(RenderType.TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(RenderType.LIGHTMAP)
                    // Both sides are drawn.
                    .setCullState(RenderType.NO_CULL)
                    // Colour only; fields do not write depth.
                    .setWriteMaskState(RenderType.COLOR_WRITE);
            // Without this the builder's default depth test applies. With it turned off, the field
            // shows through terrain.
            if (!depthTest) {
                state.setDepthTestState(RenderType.NO_DEPTH_TEST);
            }
            state.setOutputState(output);
            // The two trues are crumbling and sort-on-upload, so translucent quads are sorted. The
            // composite state's true marks it as an outline state.
            return RenderType.create(id, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, bufferSize,
                    true, true, state.createCompositeState(true));
        }
    }

    // ---- the frame's look -------------------------------------------------------------

    private static Shaders.Look look = Shaders.Look.NONE;

    /** Resolve the frame's look once, before any field is drawn, so every field this frame uses the same one. */
    static void frame() {
        // This must run before any type() or alpha() call in the frame, or they use the previous
        // frame's look.
        look = Shaders.look();
    }

    /** Whether a shader pack look is in force this frame. */
    static boolean packLook() {
        return look != Shaders.Look.NONE;
    }

    // ---- the buffer fields are drawn into ---------------------------------------------

    private static MultiBufferSource.BufferSource buffers;

    /** A buffer source of our own, separate from the game's. */
    static MultiBufferSource.BufferSource buffers() {
        // 64 KB to start with.
        if (buffers == null) {
            // Made on first use and reused after that.
            buffers = MultiBufferSource.immediate(new ByteBufferBuilder(65536));
        }
        return buffers;
    }

    // ---- what a pack does to alpha ----------------------------------------------------

    /** Scale a vertex alpha up when a shader pack look is in force, capped at opaque. */
    static int alpha(int alpha) {
        // Under a pack look, 100 becomes 140 and 182 becomes 255. Anything above that is capped at
        // 255.
        return look != Shaders.Look.NONE ? Math.min(255, Math.round(alpha * 1.4f)) : alpha;
    }
}
