// Stand-in for Lootr's LootrAPI: finds personal-loot containers and their per-player copies; Lootr's chest replaces a vanilla chest.
package noobanidus.mods.lootr.common.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import noobanidus.mods.lootr.common.api.data.ILootrInfo;
import noobanidus.mods.lootr.common.api.data.ILootrInfoProvider;
import noobanidus.mods.lootr.common.api.data.ILootrSavedData;
import noobanidus.mods.lootr.common.api.data.blockentity.ILootrBlockEntity;
import noobanidus.mods.lootr.common.api.data.inventory.ILootrInventory;
import noobanidus.mods.lootr.common.block.LootrChestBlock;
import noobanidus.mods.lootr.common.block.entity.LootrChestBlockEntity;

public final class LootrAPI {
    private LootrAPI() {}

    public static final Block LOOTR_CHEST = BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath("lootr", "lootr_chest"), new LootrChestBlock(Block.Properties.of()));
    private static final Map<UUID, Copies> DATA = new ConcurrentHashMap<>();

    /** Loads this class, registering Lootr's blocks and their block entity's kind. */
    public static void bootstrap() {
        java.util.Objects.requireNonNull(LootrChestBlockEntity.TYPE);
    }

    public static boolean isReady() { return true; }

    public static ILootrInfoProvider resolveEntity(Entity entity) {
        return entity instanceof ILootrInfoProvider provider ? provider : null;
    }

    public static ILootrBlockEntity resolveBlockEntity(BlockEntity entity) {
        return entity instanceof ILootrBlockEntity personal ? personal : null;
    }

    /** Lootr's chest for a vanilla chest; null for anything else. */
    public static BlockState replacementBlockState(BlockState state) {
        return state.is(Blocks.CHEST) ? LOOTR_CHEST.defaultBlockState() : null;
    }

    public static Copies getData(ILootrInfoProvider provider) {
        return DATA.computeIfAbsent(provider.getInfoUUID(), id -> new Copies());
    }

    /** Lootr keeps a copy per team; a player without a team is a team of one. */
    public static UUID resolveServerPlayerTeam(ServerPlayer player) { return player.getUUID(); }

    /** The copies of one container, one per team. */
    public static final class Copies implements ILootrSavedData {
        private final Map<UUID, Copy> byTeam = new ConcurrentHashMap<>();

        @Override public ILootrInventory getInventory(UUID team) { return byTeam.get(team); }

        @Override public boolean clearInventories(UUID team) { return byTeam.remove(team) != null; }

        public void clearAll() { byTeam.clear(); }

        /** The team's copy, rolled from the chest's loot table the first time. */
        public Copy open(LootrChestBlockEntity box, UUID team) {
            return byTeam.computeIfAbsent(team, t -> {
                Copy copy = new Copy(box);
                if (box.getLootTable() != null && box.getLevel() instanceof ServerLevel level) {
                    var table = level.getServer().reloadableRegistries().getLootTable(box.getLootTable());
                    table.fill(copy, new LootContext(level, box.getLootTable().location(),
                            RandomSource.create(box.getLootTableSeed() ^ t.getLeastSignificantBits()),
                            Map.of(LootContextParams.ORIGIN, Vec3.atCenterOf(box.getBlockPos()))));
                }
                return copy;
            });
        }
    }

    /** One team's copy. */
    public static final class Copy extends SimpleContainer implements ILootrInventory {
        private final ILootrInfo info;

        Copy(ILootrInfo info) {
            super(27);
            this.info = info;
        }

        @Override public ILootrInfo getInfo() { return info; }
    }
}
