// Stand-in for Minecraft's RenderSystem (blaze3d): the GL state calls are accepted and change nothing, except the shader colour and matrices, which are kept.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import com.mojang.blaze3d.vertex.VertexSorting;

public final class RenderSystem {
    private RenderSystem() {}

    private static final float[] SHADER_COLOUR = {1f, 1f, 1f, 1f};
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();

    /**
     * Empty here, like the other blend calls; the game's call turns on GL blending.
     */
    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOUR[0] = red;
        SHADER_COLOUR[1] = green;
        SHADER_COLOUR[2] = blue;
        SHADER_COLOUR[3] = alpha;
    }

    public static float[] getShaderColor() { return SHADER_COLOUR; }

    private static final float[] FOG_COLOUR = {0f, 0f, 0f, 1f};
    private static float fogStart, fogEnd;

    public static void setShaderFogColor(float red, float green, float blue) {
        FOG_COLOUR[0] = red;
        FOG_COLOUR[1] = green;
        FOG_COLOUR[2] = blue;
    }

    public static float[] getShaderFogColor() { return FOG_COLOUR; }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static float getShaderFogStart() { return fogStart; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static float getShaderFogEnd() { return fogEnd; }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }

    /**
     * Does nothing here; the game uploads the model-view stack to its shaders.
     */
    public static void applyModelViewMatrix() {}

    public static Matrix4f getProjectionMatrix() { return projection; }

    /**
     * The sorting argument is ignored here; the game keeps it for ordering translucent vertices.
     */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) { projection = new Matrix4f(matrix); }

    public static void backupProjectionMatrix() { savedProjection = new Matrix4f(projection); }

    public static void restoreProjectionMatrix() { projection = new Matrix4f(savedProjection); }
}
