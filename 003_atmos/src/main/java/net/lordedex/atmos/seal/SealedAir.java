package net.lordedex.atmos.seal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.lordedex.atmos.air.CleanAir;

/** Sealed rooms answering whether a block has clean air. */
public final class SealedAir implements CleanAir {
    public static final SealedAir INSTANCE = new SealedAir();

    private SealedAir() {}

    @Override
    public Answer at(ServerLevel level, BlockPos pos) {
        var room = Volumes.servingAt(level, pos);
        if (room != null) {
            // Nothing can be pending for a served cell.
            return answer(true, room.state(), room.steady(), false);
        }
        return answer(false, null, false, Volumes.pendingNear(level, pos));
    }

    @Override
    public int reserveSeconds(ServerLevel level, BlockPos pos) {
        var room = Volumes.at(level, pos);
        // Whole seconds only, rounded down. A cell held by no volume reports 0.
        return room == null ? 0 : (int) Math.floor(room.reserve());
    }

    /**
     * A served cell is SERVED, or LEAKING when its room is not steady and its state is known. An
     * unserved cell is UNKNOWN while a nearby volume awaits measurement, and NONE otherwise.
     */
    static Answer answer(boolean served, Volume.State state, boolean steady, boolean pending) {
        if (served) {
            // An unsteady room whose state is UNKNOWN still reports SERVED rather than LEAKING.
            return !steady && state != Volume.State.UNKNOWN ? Answer.LEAKING : Answer.SERVED;
        }
        return pending ? Answer.UNKNOWN : Answer.NONE;
    }
}
