package net.lordedex.atmos.air;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Answers whether clean air is served at a position. */
public interface CleanAir {

    enum Answer { SERVED, LEAKING, UNKNOWN, NONE }

    /**
     * Answers NONE everywhere, so any trusted bed reading marks the bed unserved.
     */
    CleanAir NOWHERE = (level, pos) -> Answer.NONE;

    Answer at(ServerLevel level, BlockPos pos);

    /** How many seconds the clean air at this position can last; none by default. */
    default int reserveSeconds(ServerLevel level, BlockPos pos) {
        return 0;
    }
}
