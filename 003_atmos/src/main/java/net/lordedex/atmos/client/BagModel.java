package net.lordedex.atmos.client;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/** The contaminated bag model: three parts sharing one texture, one per bag size. */
public final class BagModel {

    /**
     * Registered in AtmosClient and baked in BagLayer under this same location.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("polis_atmos", "contaminated_bag"), "main");
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("polis_atmos", "textures/entity/contaminated_bag.png");

    /** Child part names, one per bag size. */
    public static final String SMALL = "small";
    /**
     * These names must match the getChild lookups in BagLayer.
     */
    public static final String FULL = "full";
    public static final String OVER = "over";

    // The texture is 64 wide and 32 high.
    private static final int TEXTURE_WIDTH = 64;
    /**
     * Must match the PNG's real size, or the texture offsets land on the wrong texels.
     */
    private static final int TEXTURE_HEIGHT = 32;

    private BagModel() {}

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // A w, h, d box takes 2(d+w) by d+h texels: the small bag at (0, 14) uses 16 by 11, rows
        // 14 to 24, and its cord at row 25 fits below it.
        root.addOrReplaceChild(SMALL, CubeListBuilder.create()
                .texOffs(0, 14).addBox(-7.5F, 11.0F, -2.5F, 3, 6, 5)  // the bag proper
                .texOffs(16, 25).addBox(-7.5F, 10.0F, -2.5F, 3, 1, 5) // the top cord
                .texOffs(56, 0).addBox(-5.5F, 8.0F, -0.5F, 1, 2, 1),   // strap stub
                PartPose.ZERO);
        // The full bag at (0, 0) uses 20 by 13 texels, so it stays clear of the small bag starting
        // at row 14; all sizes share the strap at (56, 0).
        root.addOrReplaceChild(FULL, CubeListBuilder.create()
                .texOffs(0, 0).addBox(-8.5F, 11.0F, -3.0F, 4, 7, 6)    // the bag proper
                .texOffs(20, 0).addBox(-8.5F, 10.0F, -3.0F, 4, 1, 6)   // the top cord
                .texOffs(56, 0).addBox(-5.5F, 8.0F, -0.5F, 1, 2, 1),   // strap stub
                PartPose.ZERO);
        // The full bag plus a small one on the other side.
        root.addOrReplaceChild(OVER, CubeListBuilder.create()
                .texOffs(0, 0).addBox(-8.5F, 11.0F, -3.0F, 4, 7, 6)   // the bag proper
                .texOffs(20, 0).addBox(-8.5F, 10.0F, -3.0F, 4, 1, 6)  // the top cord
                .texOffs(56, 0).addBox(-5.5F, 8.0F, -0.5F, 1, 2, 1)    // strap stub
                .texOffs(0, 14).addBox(4.5F, 11.0F, -2.5F, 3, 6, 5)    // the bag proper
                .texOffs(16, 25).addBox(4.5F, 10.0F, -2.5F, 3, 1, 5)   // the top cord
                .texOffs(56, 0).addBox(4.5F, 8.0F, -0.5F, 1, 2, 1),     // strap stub
                PartPose.ZERO);

        return LayerDefinition.create(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }
}
