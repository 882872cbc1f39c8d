package net.lordedex.atmos.oil;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only part of Diesel Generators that is ours to touch: the amount under one chunk,
 * reached by reflection so that nothing breaks when the mod is absent.
 */
public final class CdgOil {

    public static final String MOD_ID = "createdieselgenerators";

    /**
     * Diesel Generators' own store of oil per chunk, read and written through its public
     * static accessors.
     */
    private static final String STORE =
            "com.jesz.createdieselgenerators.world.OilChunksSavedData";

    private static final Logger LOGGER = LoggerFactory.getLogger("polis_atmos/oil");

    private static MethodHandle read;
    private static MethodHandle write;
    private static boolean looked;

    private CdgOil() {}

    /**
     * Synchronized so the lookup runs once even if several threads arrive first. looked is set
     * before the lookup, so a failed lookup is never retried and the class stays dormant.
     */
    public static synchronized boolean present() {
        if (!looked) {
            looked = true;
            if (!ModList.get().isLoaded(MOD_ID)) {
                LOGGER.info("oil: Diesel Generators is not loaded, so no seep gives anything");
                return false;
            }
            try {
                Class<?> store = Class.forName(STORE);
                // publicLookup finds only public members, so both accessors must be public static.
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                read = lookup.findStatic(store, "getChunkOilAmount",
                        MethodType.methodType(int.class, ServerLevel.class, ChunkPos.class));
                write = lookup.findStatic(store, "setChunkOilAmount",
                        MethodType.methodType(void.class, ServerLevel.class, ChunkPos.class, int.class));
            } catch (ReflectiveOperationException | LinkageError e) {
                // Dormant, loudly, rather than by crashing off the back of a signature that moved.
                read = null;
                write = null;
                LOGGER.error("oil: Diesel Generators' store is not where 1.3.15 kept it, so no seep gives anything - {}",
                        e.toString());
            }
        }
        return read != null && write != null;
    }

    /** Mb left under a chunk, or 0 when the store cannot be reached. */
    public static int read(ServerLevel level, ChunkPos chunk) {
        if (!present()) return 0;
        try {
            // invokeExact needs the call to match the MethodType exactly. The (int) cast and the
            // ServerLevel and ChunkPos argument types are required, or it throws
            // WrongMethodTypeException.
            return (int) read.invokeExact(level, chunk);
        } catch (Throwable e) {
            LOGGER.error("oil: reading {} failed - {}", chunk, e.toString());
            return 0;
        }
    }

    /** Writes straight through to Diesel Generators' store. */
    public static void write(ServerLevel level, ChunkPos chunk, int amountMb) {
        if (!present()) return;
        try {
            // Called as a bare statement so it matches the void return in the handle's type.
            write.invokeExact(level, chunk, amountMb);
        } catch (Throwable e) {
            LOGGER.error("oil: writing {} failed - {}", chunk, e.toString());
        }
    }
}
