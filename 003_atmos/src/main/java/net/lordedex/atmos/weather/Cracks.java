/*
 * During weather fronts, breaks open up to four exposed envelope blocks per pass in each sealed
 * room that qualifies. The front's strength at the room's origin, together with the configured
 * per-hour rate, gives a chance per wall. Each exposed wall is rolled in turn until the cap is
 * reached. Positions are gathered for a whole level before any block changes, so the room scan
 * finishes before giveWay alters blocks and invalidates rooms. A wall is exposed when it is tagged
 * to crack or tear, touches a room cell, and has loaded open air behind it that no room serves.
 */
package net.lordedex.atmos.weather;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.registry.AtmosTags;
import net.lordedex.atmos.seal.EnvelopeRule;
import net.lordedex.atmos.seal.Ratings;
import net.lordedex.atmos.seal.Rooms;
import net.lordedex.atmos.seal.Volume;
import net.lordedex.atmos.seal.Volumes;

final class Cracks {

    /** Quanti blocchi per stanza cedono in una passata, al massimo. */
    static final int MOST_A_ROOM = 4;

    private static final int BREAK_EVENT = 2001;

    /**
     * Cached once so each cell check does not copy the six directions.
     */
    private static final Direction[] SIDES = Direction.values();

    private Cracks() {
    }

    static void pass(MinecraftServer server, long now) {
        double perHour = AtmosConfig.frontCrackPerHour();
        // Does nothing when the rate is zero or below, or when no front is alive at this moment.
        if (perHour <= 0 || !Weather.anyLiving(now)) return;
        int sealedFrom = AtmosConfig.ratedFromLayer();

        for (ServerLevel level : server.getAllLevels()) {
            Rooms rooms = Volumes.existing(level);
            // Levels without room data have nothing to crack.
            if (rooms == null) continue;
            String dimension = level.dimension().location().toString();

            List<BlockPos> giving = new ArrayList<>();
            for (Volume room : List.copyOf(rooms.volumes())) {
                if (room.state() != Volume.State.SEALED) continue;
                if (room.follower()) continue;
                if (!EnvelopeRule.unrated(-1, room.layer(), sealedFrom)) continue;

                BlockPos origin = BlockPos.of(room.origin());
                double strength = Weather.strengthAt(dimension, origin.getX(), origin.getZ(), now);
                // For example, a rate of 0.6 per hour at strength 0.5 gives 0.6 / 60 × 0.5 =
                // 0.005.
                double odds = FrontRule.crackOdds(perHour, strength);
                if (odds <= 0) continue;

                int broken = 0;
                LongArrayList faces = exposed(level, rooms, room, sealedFrom);
                // Walls are rolled in the hash set's iteration order, so the ones met first get
                // the first chances, and rolling stops at MOST_A_ROOM breaks.
                for (int i = 0; i < faces.size() && broken < MOST_A_ROOM; i++) {
                    if (level.random.nextDouble() < odds) {
                        giving.add(BlockPos.of(faces.getLong(i)));
                        broken++;
                    }
                }
            }

            // Applied only after every room of the level has been scanned.
            for (BlockPos pos : giving) giveWay(level, pos);
        }
    }

    /** I blocchi dell'involucro che possono cedere e che hanno aria aperta oltre. */
    private static LongArrayList exposed(ServerLevel level, Rooms rooms, Volume room, int sealedFrom) {
        LongOpenHashSet cells = room.cells();
        // pareti già guardate, per non contarle due volte
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayList found = new LongArrayList();
        BlockPos.MutableBlockPos wall = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos beyond = new BlockPos.MutableBlockPos();

        for (LongIterator each = cells.iterator(); each.hasNext(); ) {
            long cell = each.nextLong();
            for (Direction side : SIDES) {
                wall.set(BlockPos.of(cell)).move(side);
                long at = wall.asLong();
                // Skips the room's own cells, and skips any wall already reached from another
                // cell, since seen.add returns false for repeats.
                if (cells.contains(at) || !seen.add(at)) continue;

                BlockState state = loaded(level, wall);
                if (state == null || !givesWay(state)) continue;
                if (!EnvelopeRule.unrated(Ratings.of(state), room.layer(), sealedFrom)) continue;

                beyond.set(wall).move(side);
                BlockState outside = loaded(level, beyond);
                // The block behind the wall must be loaded and air; unloaded chunks never count as
                // outside.
                if (outside == null || !outside.isAir()) continue;
                if (cells.contains(beyond.asLong())) continue;
                // oltre c'è l'aria di un'altra stanza, non il fuori
                if (rooms.served(beyond.asLong())) continue;
                found.add(at);
            }
        }
        return found;
    }

    /** I blocchi che un fronte può crepare o strappare via. */
    private static boolean givesWay(BlockState state) {
        return state.is(AtmosTags.Blocks.FRONT_CRACKS) || state.is(AtmosTags.Blocks.FRONT_TEARS);
    }

    /** Lo stato del blocco, solo se il suo chunk è già caricato. */
    private static BlockState loaded(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return null;
        // getChunkNow never loads or generates a chunk; >> 4 turns block coordinates into chunk
        // coordinates, rounding down, so x = -1 gives chunk -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    /**
     * Crepa il vetro o strappa il blocco, e invalida le stanze attorno a
     * quel posto.
     */
    private static void giveWay(ServerLevel level, BlockPos pos) {
        BlockState state = loaded(level, pos);
        // The block is read again when the change is applied; if it is no longer loaded or tagged,
        // nothing changes and no room is invalidated.
        if (state == null) return;
        if (state.is(AtmosTags.Blocks.FRONT_CRACKS)) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, AtmosBlocks.CRACKED_GLASS.get().defaultBlockState(), 3);
            level.levelEvent(BREAK_EVENT, pos, Block.getId(state)); // suono e particelle di rottura
        } else if (state.is(AtmosTags.Blocks.FRONT_TEARS)) {
            // The tearable block is destroyed and drops its items.
            level.destroyBlock(pos, true);
        } else {
            return;
        }
        // Reached only after an actual change, so the rooms around the changed block get
        // recomputed.
        Volumes.invalidate(level, pos);
    }
}
