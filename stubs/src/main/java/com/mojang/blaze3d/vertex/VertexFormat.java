// Stand-in for Minecraft's VertexFormat (blaze3d): a named vertex layout; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }

    /** How vertices join into shapes. */
    public enum Mode { LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
