// Stand-in for Minecraft's VertexConsumer (blaze3d): takes vertices; with no GPU the stand-in's consumers draw nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setLight(int packed);

    VertexConsumer setNormal(float x, float y, float z);

    /** A vertex placed by the pose's matrix. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f at = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(at.x(), at.y(), at.z());
    }

    /** A normal turned by the pose's normal matrix. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(n.x(), n.y(), n.z());
    }

    /** A consumer that takes every vertex and keeps none. */
    VertexConsumer NOTHING = new VertexConsumer() {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }

        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }

        @Override public VertexConsumer setUv(float u, float v) { return this; }

        @Override public VertexConsumer setLight(int packed) { return this; }

        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };

    /** The same: a consumer that keeps nothing. */
    VertexConsumer NONE = NOTHING;
}
