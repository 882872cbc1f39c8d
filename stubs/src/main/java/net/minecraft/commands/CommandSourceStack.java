// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, at which op level, and where its replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    /** A source; output receives what it is sent (a player's chat, the console). */
    public CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permission,
                              String textName, MinecraftServer server, Entity entity) {
        this(output, position, level, permission, textName, server, entity, false);
    }

    private CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permission,
                               String textName, MinecraftServer server, Entity entity, boolean silent) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** The same source, saying nothing. */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(output, position, level, permission, textName, server, entity, true);
    }

    /** The same source, in another level (`execute in`). */
    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(output, position, level, permission, textName, server, entity, silent);
    }

    public boolean hasPermission(int level) { return permission >= level; }

    /** Tells the source; with broadcast, the other operators online also read {@code [NAME: text]}. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (silent) return;
        Component said = message.get();
        output.accept(said);
        // The sendCommandFeedback gamerule is not read here, unlike Minecraft, which checks it
        // before telling other operators.
        if (!broadcastToAdmins) return;
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            if (op != entity && server.getProfilePermissions(op.getGameProfile()) > 0) {
                op.sendSystemMessage(Component.literal("[" + textName + ": " + said.getString() + "]")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
    }

    /** Tells the source, in red. */
    public void sendFailure(Component message) {
        if (!silent) output.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    /** The player running the command, or null. */
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    /** The entity running the command; null for the console. */
    public Entity getEntity() { return entity; }

    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return level; }

    public Vec3 getPosition() { return position; }

    /** The name used in logs: the player's name, or "Server". */
    public String getTextName() { return textName; }
}
