// Stand-in for Create's CarriageBogey: a carriage's bogey: the dimension and point it stands at.
package com.simibubi.create.content.trains.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CarriageBogey {
    private final ResourceKey<Level> dimension;
    private final Vec3 anchor;

    public CarriageBogey(ResourceKey<Level> dimension, Vec3 anchor) {
        this.dimension = dimension;
        this.anchor = anchor;
    }

    public ResourceKey<Level> getDimension() { return dimension; }

    public Vec3 getAnchorPosition() { return anchor; }
}
