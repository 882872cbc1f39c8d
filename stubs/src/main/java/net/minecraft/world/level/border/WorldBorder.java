// Stand-in for Minecraft's WorldBorder: the square edge of a level.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX, centerZ;
    private double size = 5.9999968E7;

    public double getMinX() { return centerX - size / 2; }

    public double getMaxX() { return centerX + size / 2; }

    public double getMinZ() { return centerZ - size / 2; }

    public double getMaxZ() { return centerZ + size / 2; }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    /**
     * Takes effect at once and tells no listeners, unlike Minecraft.
     */
    public void setSize(double size) { this.size = size; }

    public double getSize() { return size; }
}
