// Stand-in for Minecraft's ServerLevelAccessor: a level being changed on the server (also during generation).
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
    net.minecraft.server.level.ServerLevel getLevel();
}
