// Stand-in for Minecraft's DeltaTracker: how far into the next tick a frame is drawn.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = paused -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
