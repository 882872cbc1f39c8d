package net.lordedex.record;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.Vanilla;
import net.lordedex.server.Actors;
import net.lordedex.watch.Actor;

/**
 * Keeps the name a machine signs its work with.
 *
 * <p>When a Create block is placed by a real player, that player's UUID is
 * written under the {@value #PLACER} key in the block entity's persistent data,
 * which is saved inside its {@code NeoForgeData} tag. A machine's identity is
 * its block id together with that placer and the placer's known name.</p>
 *
 * <p>The machine currently acting is held in a single field; {@link #enter}
 * returns the previous one so that {@link #leave} can restore it.</p>
 */
public final class Machines {

    /** Key of the placer's UUID in the block entity's persistent data. */
    static final String PLACER = "polis:placer";
    private static final String NEOFORGE_DATA = "NeoForgeData";

    /**
     * Only one machine is current at a time, across all callers. Each enter must be matched by a
     * leave, and nested calls must be undone innermost first.
     */
    private static Actor current;

    private Machines() {}

    /** The machine in front of the act being judged, or null. */
    public static Actor current() {
        return current;
    }

    /** Makes the given machine current and returns the previous one, to be handed to {@link #leave}. */
    public static Actor enter(Actor machine) {
        Actor old = current;
        current = machine;
        return old;
    }

    /**
     * Pass exactly what enter returned. Passing null leaves no machine current.
     */
    public static void leave(Actor old) {
        current = old;
    }

    /** The identity of a machine on the server side, or null on the client or without a level. */
    public static Actor of(BlockEntity entity) {
        Level level = entity.getLevel();
        if (level == null || level.isClientSide()) return null;
        return named(entity.getBlockState(), entity.getPersistentData());
    }

    /**
     * The same identity taken from a block state and a saved block entity tag,
     * for when no block entity is at hand. The placer is read from the tag's
     * {@code NeoForgeData} part; without it the machine has no placer.
     */
    public static Actor of(BlockState block, CompoundTag neoforgeData) {
        if (block == null) return null;
        // A saved tag keeps the persistent data under NeoForgeData. A tag without that part gives
        // a machine with no placer, the same as a block nobody recorded.
        return named(block, neoforgeData != null && neoforgeData.contains(NEOFORGE_DATA)
                ? neoforgeData.getCompound(NEOFORGE_DATA) : null);
    }

    private static Actor named(BlockState block, CompoundTag data) {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block.getBlock()));
        // With no data or no placer key, the placer is null, and that null is also what
        // Actors.nameOf is asked about.
        UUID placer = data != null && data.hasUUID(PLACER) ? data.getUUID(PLACER) : null;
        return Actor.machine(id, id, placer, Actors.nameOf(placer));
    }

    /** Write the placer of a Create block into its block entity's persistent data. */
    static void placed(ServerPlayer player, Level level, BlockPos pos, BlockState placed) {
        // Fake players never become placers, so a block they place keeps no placer.
        if (Vanilla.fake(player)) return;
        // Only blocks in the create namespace are tagged. All others never get a placer key.
        if (!"create".equals(BuiltInRegistries.BLOCK.getKey(placed.getBlock()).getNamespace())) return;
        BlockEntity entity = level.getBlockEntity(pos);
        // Without a block entity there is nowhere to keep the placer.
        if (entity == null) return;

        CompoundTag data = entity.getPersistentData();
        data.putUUID(PLACER, player.getUUID());
        // Marks the entity as changed so that the new key is saved with it.
        entity.setChanged();
    }
}
