/*
 * Draws a bag on the player's torso each frame, choosing among three parts by the player's bag
 * attachment value. The three parts are baked once in the constructor from BagModel.LAYER, so that
 * layer definition must already be registered. render looks the part up through partFor and draws
 * it inside a pushed pose, moved by the body part's transform, using the shared bag texture.
 */
package net.lordedex.atmos.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.lordedex.atmos.registry.AtmosAttachments;

/** Draws the contaminated bag on a player's body, sized by the player's bag attachment. */
public final class BagLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Baked once per layer instance; render only chooses among them.
     */
    private final ModelPart small;
    private final ModelPart full;
    private final ModelPart over;

    public BagLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                    EntityModelSet models) {
        super(parent);
        ModelPart root = models.bakeLayer(BagModel.LAYER);
        this.small = root.getChild(BagModel.SMALL);
        this.full = root.getChild(BagModel.FULL);
        this.over = root.getChild(BagModel.OVER);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // For example, a value of 2 draws the full bag, while 0 or 4 gives null and nothing is
        // drawn.
        ModelPart bag = partFor(player.getData(AtmosAttachments.BAG));
        // Nothing is drawn for an invisible player.
        if (bag == null || player.isInvisible()) return;

        // Ride the body's own transform so the bag follows the torso.
        pose.pushPose();
        this.getParentModel().body.translateAndRotate(pose);
        bag.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(BagModel.TEXTURE)), light,
                OverlayTexture.NO_OVERLAY);
        // Pops what was pushed above, so the body transform does not carry into layers drawn after
        // this one.
        pose.popPose();
    }

    private ModelPart partFor(int size) {
        return switch (size) {
            case 1 -> small;
            case 2 -> full;
            case 3 -> over;
            // Covers 0 and any value outside 1 to 3.
            default -> null;
        };
    }
}
