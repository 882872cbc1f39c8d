// Stand-in for Minecraft's NativeImage (blaze3d): a picture in memory, its pixels ABGR as the game keeps them, read from and written to PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] abgr;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // Pixels always start at zero, whatever clear says; the game clears them only when asked.
        this.abgr = new int[width * height];
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** The pixel as ABGR (the game's name says RGBA; its memory order is ABGR). */
    public int getPixelRGBA(int x, int y) { return abgr[y * width + x]; }

    public void setPixelRGBA(int x, int y, int abgr) { this.abgr[y * width + x] = abgr; }

    /** ABGR to ARGB and back: the red and blue bytes trade places. */
    public static int swap(int colour) {
        return colour & 0xFF00FF00 | (colour & 0xFF) << 16 | (colour >> 16) & 0xFF;
    }

    /** Reads a PNG. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("Not a picture");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++) image.abgr[y * image.width + x] = swap(read.getRGB(x, y));
        return image;
    }

    /** This picture as java.awt paints it. */
    public BufferedImage toBufferedImage() {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) out.setRGB(x, y, swap(abgr[y * width + x]));
        return out;
    }

    /** Writes the picture as a PNG. */
    public void writeToFile(Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        ImageIO.write(toBufferedImage(), "png", file.toFile());
    }

    /**
     * Nothing to free here; the game releases the image's native memory.
     */
    @Override public void close() {}
}
