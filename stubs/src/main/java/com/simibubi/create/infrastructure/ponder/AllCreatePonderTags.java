// Stand-in for Create's AllCreatePonderTags: the Ponder tags Create registers.
package com.simibubi.create.infrastructure.ponder;

import net.minecraft.resources.ResourceLocation;

public final class AllCreatePonderTags {
    private AllCreatePonderTags() {}

    public static final ResourceLocation KINETIC_APPLIANCES = ResourceLocation.fromNamespaceAndPath("create", "kinetic_appliances");
}
