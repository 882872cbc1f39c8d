// Stand-in for Minecraft's DeltaTracker: how far into the next tick a frame is (the stand-in draws on tick boundaries).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = running -> 0f;

    /** A frame drawn a whole tick on. */
    DeltaTracker ONE = running -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean running);
}
