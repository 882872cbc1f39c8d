package net.lordedex.atmos.tap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.lordedex.api.Parties;
import net.lordedex.api.PlayTime;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.oil.Well;
import net.lordedex.atmos.oil.WellList;
import net.lordedex.atmos.oil.Wells;
import net.lordedex.atmos.registry.AtmosBlocks;

/**
 * Every Wellhead's holding in the world, keyed by well id plus tap number: which Wellhead holds
 * the tap, for whom, since when, and how long it is sealed.
 */
public final class Wellheads extends SavedData {
    /** The pumpjack hole block of Create Diesel Generators. */
    public static final ResourceLocation HOLE =
            ResourceLocation.fromNamespaceAndPath("createdieselgenerators", "pumpjack_hole");

    private static final String FILE = "polis_atmos_wellheads";
    /**
     * The low four bits give the position inside the chunk, 0 to 15 even for negative coordinates.
     * For example, x = -1 is chunk -1, column 15.
     */
    private static final int CHUNK_MASK = 15;
    /** Milliseconds per second, for the hardness cache. */
    private static final long SECOND_MILLIS = 1000;

    /**
     * A recorded holding.
     *
     * @param pos       packed position of the holding Wellhead
     * @param holder    the player holding the tap
     * @param party     the party the tap is held for
     * @param since     when the hold began
     * @param sealUntil when the seal runs out
     * @param softUntil end of the seal's soft period
     */
    public record Row(long pos, UUID holder, UUID party, long since, long sealUntil, long softUntil) {
        /**
         * Feeding only moves the deadline. The start and the soft period stay.
         */
        Row fed(long until) {
            return new Row(pos, holder, party, since, until, softUntil);
        }
    }

    /**
     * Insertion order fixes both the save order and the order of seals handed to the explanation.
     */
    private final Map<String, Row> rows = new LinkedHashMap<>();

    public static Wellheads get(MinecraftServer server) {
        // The data is stored with the overworld, whatever dimension the well list names.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Wellheads::new, Wellheads::load), FILE);
    }

    /** A tap: one of a {@linkplain Well well}'s taps. */
    public record Tap(Well well, int index) {
        /** The tap's key: the well's id and the tap number. */
        public String key() {
            return Wellheads.key(well, index);
        }

        /** Whether the tap is wild. */
        public boolean wild() {
            return well.wild(index);
        }
    }

    /** The key of one of a well's taps. */
    public static String key(Well well, int tap) {
        return well.id() + "#" + tap;
    }

    /**
     * The tap at a block position, or {@code null} when there is no well list, the level is not the
     * well list's dimension, or no tap lies there.
     */
    public static Tap tapAt(Level level, BlockPos pos) {
        WellList list = Wells.list();
        if (level == null || list.isEmpty()
                || !level.dimension().location().toString().equals(list.dimension())) return null;
        // An arithmetic shift gives the chunk coordinate, which floors for negative positions.
        Well well = list.at(pos.getX() >> 4, pos.getZ() >> 4);
        if (well == null) return null;
        int index = well.tapAt(pos.getX() & CHUNK_MASK, pos.getZ() & CHUNK_MASK);
        // A negative index means no tap lies at that column.
        return index < 0 ? null : new Tap(well, index);
    }

    /** The tap's current holding, or {@code null}. */
    public Row row(String key) {
        return rows.get(key);
    }

    /** Whether the tap is held by the Wellhead at {@code pos}. */
    public boolean holds(String key, BlockPos pos) {
        Row row = rows.get(key);
        return row != null && row.pos() == pos.asLong();
    }

    /** Writes a tap's holding. */
    void hold(String key, Row row) {
        rows.put(key, row);
        // Resetting the cached second forces every party's explanation to be rebuilt on the next
        // read.
        hardSecond = -1;
        setDirty();
    }

    /** Removes the holding if the Wellhead at {@code pos} holds it. */
    void release(String key, BlockPos pos) {
        if (holds(key, pos)) {
            rows.remove(key);
            hardSecond = -1;
            setDirty();
        }
    }

    /** The tap's state at {@code now} for the Wellhead at {@code pos}. */
    public SealRule.State state(String key, BlockPos pos, long now) {
        Row row = rows.get(key);
        boolean holds = row != null && row.pos() == pos.asLong();
        SealRule.Hardness hardness = holds ? hardFor(row.party(), now).get(key) : null;
        // A tap not held here gets deadline 0 and so reads as slack.
        return SealRule.state(holds, holds ? row.sealUntil() : 0, now, hardness != null && hardness.hard());
    }

    private final Map<UUID, Map<String, SealRule.Hardness>> hard = new HashMap<>();
    private long hardSecond = -1;

    /**
     * Why the tap's seal is hard or soft, or {@code null} when nobody holds it.
     */
    public SealRule.Hardness hardness(String key, long now) {
        Row row = rows.get(key);
        return row == null ? null : hardFor(row.party(), now).get(key);
    }

    /** Explains every seal of one party; cached per party for the current second. */
    private Map<String, SealRule.Hardness> hardFor(UUID party, long now) {
        // The whole cache is dropped when the wall second changes. Results can lag changes in play
        // time or membership by up to a second.
        if (now / SECOND_MILLIS != hardSecond) {
            hard.clear();
            hardSecond = now / SECOND_MILLIS;
        }
        // Each party costs one scan of all rows per second, however many taps are asked about.
        return hard.computeIfAbsent(party, who -> {
            Parties register = PolisApi.parties();
            int days = AtmosConfig.wellheadActiveDays();
            List<SealRule.Seal> seals = new ArrayList<>();
            for (Map.Entry<String, Row> entry : rows.entrySet()) {
                Row row = entry.getValue();
                if (who.equals(row.party())) {
                    // Seals are gathered in row order. The explanation's map keeps that order.
                    seals.add(new SealRule.Seal(entry.getKey(), row.since(), row.sealUntil(),
                            row.softUntil(), register.played(row.holder(), days)));
                }
            }
            List<PlayTime> members = new ArrayList<>();
            for (UUID member : register.members(who)) members.add(register.played(member, days));
            // Config values are read when the cache is built, so a change shows up within the next
            // second.
            return SealRule.explain(seals, members, now, new SealRule.Terms(
                    AtmosConfig.wellheadFreshSeconds(), AtmosConfig.wellheadFreshMillis(),
                    AtmosConfig.wellheadActiveSeconds(), AtmosConfig.wellheadHardPerMember()));
        });
    }

    /**
     * Whether the hole at {@code hole} may draw from {@code tap}: the Wellhead below it holds the
     * tap and is bound to the holding party.
     */
    public static boolean draws(ServerLevel level, BlockPos hole, Tap tap) {
        BlockPos head = hole.below();
        Row row = get(level.getServer()).rows.get(tap.key());
        // Both conditions are needed: the row must point at the Wellhead right below the hole, and
        // that Wellhead must be bound to the row's party. An unbound Wellhead never draws.
        return row != null && row.pos() == head.asLong()
                && level.getBlockEntity(head) instanceof WellheadBlockEntity wellhead
                && row.party().equals(wellhead.boundTo());
    }

    /** Whether the block is a pumpjack hole. */
    public static boolean hole(BlockState state) {
        // The block is compared by registry id, so no classes from the pumpjack's mod are needed.
        return HOLE.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * Tells the Wellhead below a hole placed by a player who placed it.
     */
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only placements by players reach the Wellhead. Other entities placing a hole are
        // ignored.
        if (event.getLevel() instanceof ServerLevel level && hole(event.getPlacedBlock())
                && event.getEntity() instanceof Player player
                && level.getBlockEntity(event.getPos().below()) instanceof WellheadBlockEntity wellhead) {
            wellhead.holePlacedBy(player.getUUID());
        }
    }

    public static boolean wellhead(BlockState state) {
        return state.is(AtmosBlocks.WELLHEAD.get());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        for (Map.Entry<String, Row> entry : rows.entrySet()) {
            Row row = entry.getValue();
            CompoundTag one = new CompoundTag();
            one.putLong("pos", row.pos());
            one.putUUID("holder", row.holder());
            one.putUUID("party", row.party());
            one.putLong("since", row.since());
            one.putLong("sealUntil", row.sealUntil());
            one.putLong("softUntil", row.softUntil());
            all.put(entry.getKey(), one);
        }
        tag.put("taps", all);
        return tag;
    }

    private static Wellheads load(CompoundTag tag, HolderLookup.Provider registries) {
        Wellheads wellheads = new Wellheads();
        CompoundTag all = tag.getCompound("taps");
        for (String key : all.getAllKeys()) {
            CompoundTag one = all.getCompound(key);
            // Entries without holder or party are dropped, which keeps row.party() non-null for
            // draws and hardFor.
            if (!one.hasUUID("holder") || !one.hasUUID("party")) continue;
            // Any other missing field reads as 0.
            wellheads.rows.put(key, new Row(one.getLong("pos"), one.getUUID("holder"), one.getUUID("party"),
                    one.getLong("since"), one.getLong("sealUntil"), one.getLong("softUntil")));
        }
        return wellheads;
    }
}
