// Stand-in for Minecraft's ModelPart: a part of a model: its boxes and its named children.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ModelPart {
    private final int boxes;
    private final Map<String, ModelPart> children;
    /**
     * Rotations are ignored here, unlike Minecraft, whose translateAndRotate also applies them.
     */
    private final PartPose pose;

    public ModelPart(int boxes, Map<String, ModelPart> children, PartPose pose) {
        this.boxes = boxes;
        this.children = Map.copyOf(children);
        this.pose = pose;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public int boxes() { return boxes; }

    /** Moves the pose to this part's place. */
    public void translateAndRotate(PoseStack pose) { pose.translate(this.pose.x() / 16.0F, this.pose.y() / 16.0F, this.pose.z() / 16.0F); }

    /** Draws the part; the stand-in draws no models. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {}
}
