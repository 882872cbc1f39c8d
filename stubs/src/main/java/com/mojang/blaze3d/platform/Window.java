// Stand-in for Minecraft's Window (blaze3d): the game window's size in pixels and its GUI scale; no real window opens.
package com.mojang.blaze3d.platform;

public final class Window {
    /**
     * A fixed handle, not a GLFW one.
     */
    private final long handle = 1L;
    private final int width;
    private final int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(calculateScale(0, false));
    }

    /** The native handle: the stand-in's one window. */
    public long getWindow() { return handle; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** The largest scale up to {@code guiScale} (0: no cap) that leaves at least 320x240 GUI pixels; even for unicode fonts. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
        int w = (int) (width / scale);
        int h = (int) (height / scale);
        this.guiScaledWidth = width / scale > w ? w + 1 : w;
        this.guiScaledHeight = height / scale > h ? h + 1 : h;
    }

    public double getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }
}
