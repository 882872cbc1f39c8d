// Stand-in for Minecraft's ByteBufferBuilder (blaze3d): the memory vertices are written into; the stand-in keeps none.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() { return capacity; }

    @Override public void close() {}
}
