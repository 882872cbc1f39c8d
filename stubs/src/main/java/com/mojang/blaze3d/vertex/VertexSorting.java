// Stand-in for Minecraft's VertexSorting (blaze3d): how translucent vertices are ordered; the stand-in orders nothing.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {};
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
