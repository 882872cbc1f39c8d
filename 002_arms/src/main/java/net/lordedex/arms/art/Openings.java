package net.lordedex.arms.art;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Bodies an art has left open: helpless for some ticks, so the next art finds them open. */
public final class Openings {

    /** Past this many marks, the spent ones are swept out. */
    private static final int SWEEP_OVER = 256;

    /** Until which tick of which server a body stays open. */
    private record Mark(MinecraftServer server, int until) {
    }

    private static final Map<UUID, Mark> OPEN = new HashMap<>();

    /** Leaves the body open for the ticks, counted on the striker's server. */
    static void open(LivingEntity target, ServerPlayer by, int ticks) {
        if (ticks <= 0) {
            return;
        }
        MinecraftServer server = by.server;
        int now = server.getTickCount();
        // Keeps the later end when the old mark is on the same server; a mark from another server
        // is replaced. Opening for 10 ticks at tick 100, then for 5 at tick 103, leaves the body
        // open until 110.
        OPEN.merge(target.getUUID(), new Mark(server, now + ticks),
                (old, mark) -> old.server() == server && old.until() > mark.until() ? old : mark);
        if (OPEN.size() > SWEEP_OVER) {
            // Runs only once the map passes 256 marks, and drops both spent marks and marks of
            // other servers.
            OPEN.values().removeIf(mark -> mark.server() != server || mark.until() <= now);
        }
    }

    /** Whether the body is open now. */
    static boolean isOpen(LivingEntity body) {
        Mark mark = OPEN.get(body.getUUID());
        if (mark == null) {
            return false;
        }
        MinecraftServer server = body.getServer();
        if (server == mark.server() && mark.until() > server.getTickCount()) {
            return true;
        }
        // A spent mark, or one from another server, is removed when it is read.
        OPEN.remove(body.getUUID());
        return false;
    }

    private Openings() {
    }
}
