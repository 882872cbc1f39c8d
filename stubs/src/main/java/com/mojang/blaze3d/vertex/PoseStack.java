// Stand-in for Blaze3D's PoseStack: nested moves and scales of what is drawn.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** One level: an offset and a scale (x, y, z, scale). */
    private final Deque<double[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new double[] {0, 0, 0, 1});
    }

    public void pushPose() { poses.push(poses.peek().clone()); }

    public void popPose() { if (poses.size() > 1) poses.pop(); }

    public void translate(double x, double y, double z) {
        double[] top = poses.peek();
        top[0] += x * top[3];
        top[1] += y * top[3];
        top[2] += z * top[3];
    }

    public void translate(float x, float y, float z) { translate((double) x, y, z); }

    /** Where a point lands after the moves and scales so far. */
    public double[] apply(double x, double y) {
        double[] top = poses.peek();
        return new double[] {top[0] + x * top[3], top[1] + y * top[3]};
    }
}
