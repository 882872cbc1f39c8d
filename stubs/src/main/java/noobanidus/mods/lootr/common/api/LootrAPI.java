// Stand-in for Lootr's LootrAPI: finds personal-loot containers and their per-player copies.
package noobanidus.mods.lootr.common.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import noobanidus.mods.lootr.common.api.data.ILootrInfoProvider;
import noobanidus.mods.lootr.common.api.data.ILootrSavedData;
import noobanidus.mods.lootr.common.api.data.blockentity.ILootrBlockEntity;

public final class LootrAPI {
    private LootrAPI() {}

    private static final Map<UUID, ILootrSavedData> DATA = new ConcurrentHashMap<>();
    private static volatile java.util.function.Function<BlockState, BlockState> replacements = state -> null;
    private static volatile java.util.function.Function<UUID, ILootrSavedData> store = id -> null;

    public static boolean isReady() { return true; }

    public static ILootrInfoProvider resolveEntity(Entity entity) {
        return entity instanceof ILootrInfoProvider provider ? provider : null;
    }

    public static ILootrBlockEntity resolveBlockEntity(BlockEntity entity) {
        return entity instanceof ILootrBlockEntity personal ? personal : null;
    }

    /** The Lootr block that stands in for a vanilla container, or null when it has none. */
    public static BlockState replacementBlockState(BlockState state) { return replacements.apply(state); }

    public static ILootrSavedData getData(ILootrInfoProvider provider) {
        return DATA.computeIfAbsent(provider.getInfoUUID(), id -> store.apply(id));
    }

    /** Lootr keeps a copy per team; a player without a team is a team of one. */
    public static UUID resolveServerPlayerTeam(ServerPlayer player) { return player.getUUID(); }

    /** Set by the stand-in's Lootr blocks: which containers they replace and how copies are kept. */
    public static void install(java.util.function.Function<BlockState, BlockState> replace, java.util.function.Function<UUID, ILootrSavedData> copies) {
        replacements = replace;
        store = copies;
    }
}
