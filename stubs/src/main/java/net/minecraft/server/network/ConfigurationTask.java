// Stand-in for Minecraft's ConfigurationTask: a step a joining client must finish before play.
package net.minecraft.server.network;

public interface ConfigurationTask {
    Type type();

    /** A task's name. */
    record Type(String id) {
    }
}
