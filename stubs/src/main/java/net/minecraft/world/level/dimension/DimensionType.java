// Stand-in for Minecraft's DimensionType: what a dimension is like (here whether it has a roof, as the nether does).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling) {
}
