/*
 * Remembers, for each Polis stronghold, which boss type appeared there, at which block, and when
 * it was removed for good, and brings the boss back once the configured number of days has passed.
 * The rows are saved in the Overworld's data storage. onJoin and onLeave recognise a boss by its
 * type and the nearest stronghold that lists it: a join records the spot or clears a fall, and a
 * destroying removal stamps the fall time. Every 100 server ticks, and on the operator command,
 * bringBack respawns each due boss at its recorded block, provided the stronghold still exists,
 * the chunk's entities are loaded and no listed boss is already standing there.
 */
package net.lordedex.atmos.warlord;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Stronghold;
import net.lordedex.atmos.AtmosConfig;

/**
 * Ricorda, per ogni fortilizio di Polis nell'Overworld, dove è apparso il suo
 * boss e quando è caduto, e lo riporta in vita passati i giorni configurati.
 */

public final class WarlordReturns extends SavedData {

    /**
     * Storage key in the Overworld data storage; under a different name the saved rows would not
     * be found and the record would start empty.
     */
    private static final String NAME = "polis_atmos_warlords";
    /**
     * At 20 ticks per second the automatic pass runs about every five seconds.
     */
    private static final int EVERY = 100;

    /** Livello di permesso richiesto per il comando. */
    private static final int OPERATOR = 2;

    /**
     * Vertical half-height of the search box in standing, so the box spans 64 blocks above and
     * below the recorded block.
     */
    private static final int HEIGHT = 64;

    /**
     * Tipo del boss, posto dove è apparso, e quando è caduto ({@code 0} se
     * vive).
     */
    private record Row(String type, int x, int y, int z, long fellAt) {
    }

    /**
     * Keyed by WarlordRule.key, the stronghold's "x,z", so there is one row per stronghold. A
     * second boss joining while the row is alive changes nothing.
     */
    private final Map<String, Row> rows = new HashMap<>();

    /**
     * Cache for holdOf: bossTypes is rebuilt only when PolisApi.strongholds() returns a different
     * list instance, compared by reference.
     */
    private static volatile List<Stronghold> knownFor = List.of();
    private static volatile Set<EntityType<?>> bossTypes = Set.of();

    /**
     * computeIfAbsent returns the instance already held by the storage, or one built by load or by
     * the empty constructor. Both events and the tick share it.
     */
    public static WarlordReturns of(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        return storage.computeIfAbsent(new Factory<>(WarlordReturns::new, WarlordReturns::load), NAME);
    }

    // ==== eventi ===========================================================

    /**
     * Alla prima comparsa il boss viene registrato col suo posto; se
     * ricompare dopo essere caduto, la caduta si azzera.
     */
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Checking the dimension and the config first keeps holdOf and the registry lookups off
        // the path for every other entity.
        if (level.dimension() != Level.OVERWORLD || !AtmosConfig.warlordsEnabled()) return;
        Stronghold hold = holdOf(event.getEntity());
        if (hold == null) return;

        WarlordReturns book = of(level.getServer());
        String key = WarlordRule.key(hold);
        Row known = book.rows.get(key);
        BlockPos at = event.getEntity().blockPosition();
        // On first sight the join block becomes the respawn spot, and fellAt 0 marks the boss
        // alive. Later joins keep that first spot.
        if (known == null) {
            book.rows.put(key, new Row(typeOf(event.getEntity()), at.getX(), at.getY(), at.getZ(), 0));
            book.setDirty();
        } else if (known.fellAt() != 0) {
            book.rows.put(key, new Row(known.type(), known.x(), known.y(), known.z(), 0));
            book.setDirty();
        }
    }

    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != Level.OVERWORLD) return;
        // Only removals that destroy the entity count as a fall, such as being killed or
        // discarded; chunk unloading and dimension changes are ignored.
        if (entity.getRemovalReason() == null || !entity.getRemovalReason().shouldDestroy()) return;
        if (!AtmosConfig.warlordsEnabled()) return;
        Stronghold hold = holdOf(entity);
        if (hold == null) return;

        WarlordReturns book = of(level.getServer());
        String key = WarlordRule.key(hold);
        Row known = book.rows.get(key);
        BlockPos at = entity.blockPosition();
        // A boss that falls without having been recorded gets its current block as the respawn
        // spot.
        if (known == null) known = new Row(typeOf(entity), at.getX(), at.getY(), at.getZ(), 0);
        // Wall-clock milliseconds, so the wait also runs while the server is stopped. For example,
        // with 3 return days a fall at T becomes due at T + 259,200,000.
        book.rows.put(key, new Row(known.type(), known.x(), known.y(), known.z(), System.currentTimeMillis()));
        book.setDirty();
    }

    // ==== ciclo ===========================================================

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % EVERY != 0) return;
        if (!AtmosConfig.warlordsEnabled()) return;
        // The automatic pass also needs a non-spectator player near the spot.
        bringBack(server, true);
    }

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.<CommandSourceStack>literal("polis_atmos")
                .then(Commands.<CommandSourceStack>literal("warlords")
                        .requires(source -> source.hasPermission(OPERATOR))
                        .then(Commands.literal("return").executes(context -> {
                            CommandSourceStack source = context.getSource();
                            // The command ignores player distance; n counts only successful spawns
                            // and is also the command's result.
                            int n = bringBack(source.getServer(), false);
                            source.sendSuccess(() -> Component.translatable("polis_atmos.warlords.returned", n), true);
                            return n;
                        }))));
    }

    /**
     * @param onlyNear richiedere un giocatore vicino
     *                 ({@link net.lordedex.atmos.AtmosConfig#warlordNearBlocks()}),
     *                 o anche a distanza
     */
    private static int bringBack(MinecraftServer server, boolean onlyNear) {
        WarlordReturns book = of(server);
        // With nothing recorded there is no need to query the strongholds.
        if (book.rows.isEmpty()) return 0;

        ServerLevel level = server.overworld();
        long now = System.currentTimeMillis();
        // chiave x,z -> fortilizio di Polis
        Map<String, Stronghold> holds = new HashMap<>();
        // Rows whose stronghold is no longer listed are skipped in the loop but stay saved.
        for (Stronghold hold : PolisApi.strongholds()) holds.put(WarlordRule.key(hold), hold);

        int returned = 0;
        // copia: lo spawn passa per onJoin, che cambia le righe
        for (Map.Entry<String, Row> entry : List.copyOf(book.rows.entrySet())) {
            Row row = entry.getValue();
            Stronghold hold = holds.get(entry.getKey());
            if (hold == null) continue;
            // A row with fellAt 0 is alive and never due.
            if (!WarlordRule.due(row.fellAt(), now, AtmosConfig.warlordReturnDays())) continue;

            BlockPos at = new BlockPos(row.x(), row.y(), row.z());
            if (onlyNear && !someoneNear(level, at)) continue;
            if (!level.areEntitiesLoaded(ChunkPos.asLong(at))) continue; // spawn solo a chunk caricato
            if (standing(level, at, hold)) continue; // uno già c'è

            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(ResourceLocation.parse(row.type())).orElse(null);
            if (type == null) continue; // tipo sparito dal registro
            if (type.spawn(level, at, MobSpawnType.EVENT) == null) continue; // si riprova al prossimo giro

            // The spawn has already gone through onJoin, which set this row's fellAt back to 0.
            returned++;
        }
        return returned;
    }

    // ==== riconoscimento ====================================================

    /** Il fortilizio più vicino, entro il raggio, che ha il tipo di questa entità tra i suoi boss. */
    private static Stronghold holdOf(Entity entity) {
        // Entities that are not living are never treated as bosses.
        if (!(entity instanceof LivingEntity)) return null;
        List<Stronghold> holds = PolisApi.strongholds();
        if (holds != knownFor) {
            Set<EntityType<?>> types = new HashSet<>();
            for (Stronghold hold : holds) {
                // Ids that are not in the entity registry are left out of the set.
                for (String id : hold.bosses()) BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(id)).ifPresent(types::add);
            }
            bossTypes = Set.copyOf(types);
            knownFor = holds;
        }
        // prima il tipo, poi la distanza: per le altre entità non si calcola nulla.
        if (!bossTypes.contains(entity.getType())) return null;
        // Only a registered boss type reaches WarlordRule.of, which compares by id string and
        // picks the nearest stronghold by square (Chebyshev) distance in x and z.
        return WarlordRule.of(holds, typeOf(entity), entity.getX(), entity.getZ(), AtmosConfig.warlordHoldBlocks());
    }

    private static String typeOf(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    private static boolean someoneNear(ServerLevel level, BlockPos at) {
        int range = AtmosConfig.warlordNearBlocks();
        for (ServerPlayer player : level.players()) {
            // Horizontal square distance; height is ignored. For example, a player at (110, 70,
            // 95) and a spot at (100, 64, 100) give max(10, 5) = 10, which is near when the range
            // is at least 10.
            double far = Math.max(Math.abs(player.getX() - at.getX()), Math.abs(player.getZ() - at.getZ()));
            if (!player.isSpectator() && far <= range) return true;
        }
        return false;
    }

    private static boolean standing(ServerLevel level, BlockPos at, Stronghold hold) {
        int radius = AtmosConfig.warlordHoldBlocks();
        // The one-block box grows by the hold radius in x and z and by HEIGHT in y.
        AABB box = new AABB(at).inflate(radius, HEIGHT, radius);
        // Any living boss listed by that stronghold blocks the respawn, not only one of the
        // recorded type.
        return !level.getEntitiesOfClass(LivingEntity.class, box,
                living -> living.isAlive() && hold.bosses().contains(typeOf(living))).isEmpty();
    }

    // ==== persistenza ===========================================================

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each row is written with its key, so load can rebuild the map exactly.
        ListTag rows = new ListTag();
        for (Map.Entry<String, Row> entry : this.rows.entrySet()) {
            Row row = entry.getValue();
            CompoundTag one = new CompoundTag();
            one.putString("key", entry.getKey());
            one.putString("type", row.type());
            one.putInt("x", row.x());
            one.putInt("y", row.y());
            one.putInt("z", row.z());
            one.putLong("fellAt", row.fellAt());
            rows.add(one);
        }
        tag.put("warlords", rows);
        return tag;
    }

    private static WarlordReturns load(CompoundTag tag, HolderLookup.Provider registries) {
        WarlordReturns book = new WarlordReturns();
        // Asking for compound entries yields only compounds, which the cast relies on; missing
        // fields read as an empty string or 0, and 0 means alive.
        for (Tag raw : tag.getList("warlords", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) raw;
            book.rows.put(one.getString("key"), new Row(
                    one.getString("type"), one.getInt("x"), one.getInt("y"), one.getInt("z"),
                    one.getLong("fellAt")
            ));
        }
        return book;
    }
}
