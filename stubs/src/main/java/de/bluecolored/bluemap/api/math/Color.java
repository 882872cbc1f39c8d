// Stand-in for BlueMap's Color: a red, green, blue colour (0-255) with an alpha (0-1).
package de.bluecolored.bluemap.api.math;

public final class Color {
    private final int red;
    private final int green;
    private final int blue;
    private final float alpha;

    public Color(int red, int green, int blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public int getRed() { return red; }

    public int getGreen() { return green; }

    public int getBlue() { return blue; }

    public float getAlpha() { return alpha; }
}
