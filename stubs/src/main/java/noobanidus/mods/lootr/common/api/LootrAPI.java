// Stand-in for Lootr's LootrAPI: finds personal-loot containers and their per-player copies; Lootr's chest replaces a vanilla chest.
package noobanidus.mods.lootr.common.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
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
        // Only a plain chest is swapped in this stub, unlike Lootr, which also has its own barrel,
        // trapped chest and shulker box.
        return state.is(Blocks.CHEST) ? LOOTR_CHEST.defaultBlockState() : null;
    }

    /** The container's copies, kept with the overworld's saved data (data/lootr/ID.dat); null outside a server level. */
    public static Copies getData(ILootrInfoProvider provider) {
        var level = provider instanceof BlockEntity box ? box.getLevel() : provider instanceof Entity entity ? entity.level() : null;
        if (!(level instanceof ServerLevel server)) return null;
        Copies copies = server.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Copies::new, Copies::load), "lootr/" + provider.getInfoUUID());
        copies.info = provider;
        return copies;
    }

    /** Lootr keeps a copy per team; a player without a team is a team of one. */
    public static UUID resolveServerPlayerTeam(ServerPlayer player) { return player.getUUID(); }

    /** The copies of one container, one per team. */
    public static final class Copies extends SavedData implements ILootrSavedData {
        private final Map<UUID, Copy> byTeam = new ConcurrentHashMap<>();
        private ILootrInfo info;

        @Override public ILootrInventory getInventory(UUID team) { return byTeam.get(team); }

        @Override public boolean clearInventories(UUID team) {
            setDirty();
            return byTeam.remove(team) != null;
        }

        public void clearAll() {
            setDirty();
            byTeam.clear();
        }

        /** Each team's copy: the team and the copy's stacks. */
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag copies = new ListTag();
            byTeam.forEach((team, copy) -> {
                CompoundTag one = ContainerHelper.saveAllItems(new CompoundTag(), copy.getItems(), registries);
                one.putUUID("Team", team);
                copies.add(one);
            });
            tag.put("Copies", copies);
            return tag;
        }

        static Copies load(CompoundTag tag, HolderLookup.Provider registries) {
            Copies copies = new Copies();
            for (Tag saved : tag.getList("Copies", Tag.TAG_COMPOUND)) {
                Copy copy = new Copy(copies);
                ContainerHelper.loadAllItems((CompoundTag) saved, copy.getItems(), registries);
                copies.byTeam.put(((CompoundTag) saved).getUUID("Team"), copy);
            }
            return copies;
        }

        /** The team's copy, rolled from the chest's loot table the first time. */
        public Copy open(LootrChestBlockEntity box, UUID team) {
            return byTeam.computeIfAbsent(team, t -> {
                setDirty();
                Copy copy = new Copy(this);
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

    /** One team's copy; a change to it is saved with its container's copies. */
    public static final class Copy extends SimpleContainer implements ILootrInventory {
        private final Copies copies;

        Copy(Copies copies) {
            super(27);
            this.copies = copies;
        }

        @Override public ILootrInfo getInfo() { return copies.info; }

        @Override public void setChanged() { copies.setDirty(); }
    }
}
