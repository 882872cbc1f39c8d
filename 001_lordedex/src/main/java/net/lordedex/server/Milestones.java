package net.lordedex.server;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.Vanilla;

/**
 * Awards player milestones; a missing player or server is silently ignored.
 */
public final class Milestones {
    /** The criterion milestones are granted on. */
    static final String CRITERION = "did";

    private Milestones() {
    }

    public static void award(ServerPlayer player, Milestone milestone) {
        if (player == null) {
            return;
        }
        // The grant is always made on the single criterion named by CRITERION.
        Vanilla.award(player, milestone.id(), CRITERION);
    }

    public static void award(MinecraftServer server, UUID party, Milestone milestone) {
        if (server == null || party == null) {
            return;
        }
        // A party member who is offline looks up as null, and the overload above drops that case.
        award(server.getPlayerList().getPlayer(party), milestone);
    }
}
