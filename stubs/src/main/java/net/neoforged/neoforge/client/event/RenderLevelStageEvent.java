// Stand-in for NeoForge's RenderLevelStageEvent: posted at each stage of drawing the world, with the camera, pose, matrices and frustum.
package net.neoforged.neoforge.client.event;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, Camera camera, PoseStack poseStack, Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix, Frustum frustum) {
        this.stage = stage;
        this.camera = camera;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
        this.frustum = frustum;
    }

    /**
     * Stage is a six-value enum here, while NeoForge's is a class of registered stages with more
     * of them, such as the translucent-block stage.
     */
    public Stage getStage() { return stage; }

    public Camera getCamera() { return camera; }

    public PoseStack getPoseStack() { return poseStack; }

    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    public Matrix4f getProjectionMatrix() { return projectionMatrix; }

    public Frustum getFrustum() { return frustum; }

    /** The stages, in drawing order. */
    public enum Stage { AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_ENTITIES, AFTER_PARTICLES, AFTER_WEATHER, AFTER_LEVEL }
}
