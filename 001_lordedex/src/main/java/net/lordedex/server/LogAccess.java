package net.lordedex.server;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side access rules for the records.
 */
public final class LogAccess {

    private LogAccess() {}

    /** Minecraft permission level required to read or restore records. */
    private static final int OPERATOR_LEVEL = 2;

    public static boolean investigates(ServerPlayer caller) {
        return caller.hasPermissions(OPERATOR_LEVEL);
    }

    public static boolean restores(ServerPlayer caller) {
        // Restoring needs the same operator level as reading.
        return investigates(caller);
    }

    /**
     * The player's current instance, or null if they are no longer online on the
     * same connection.
     */
    public static ServerPlayer current(ServerPlayer caller) {
        if (caller == null || caller.getServer() == null) return null;
        ServerPlayer now = caller.getServer().getPlayerList().getPlayer(caller.getUUID());
        // Compares connection identity, so a reference held from before a reconnect yields null
        // even for the same UUID.
        return now != null && now.connection == caller.connection ? now : null;
    }

    public static boolean connected(ServerPlayer caller) {
        return current(caller) != null;
    }

    public static boolean same(ServerPlayer caller, ServerPlayer carrier) {
        // False when either is null. Otherwise true only for the same connection object.
        return caller != null && carrier != null && caller.connection == carrier.connection;
    }
}
