// Stand-in for Blaze3D's VertexConsumer: where a model's vertices go (nowhere: the stand-in draws no models).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer NONE = new VertexConsumer() {};
}
