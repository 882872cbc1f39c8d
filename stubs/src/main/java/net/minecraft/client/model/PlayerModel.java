// Stand-in for Minecraft's PlayerModel: the player's model, with its body part.
package net.minecraft.client.model;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    public final ModelPart body = new ModelPart(1, Map.of(), PartPose.ZERO);
}
