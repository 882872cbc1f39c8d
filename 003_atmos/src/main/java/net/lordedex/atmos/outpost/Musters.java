package net.lordedex.atmos.outpost;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Records;
import net.lordedex.atmos.air.Arrivals;
import net.lordedex.atmos.record.Outposts;

/**
 * Musters: a player bound to a muster cot respawns standing at it, when the cot still stands in a
 * served outpost room that will have them, has a kit, and the muster is paid for (free to the cot's
 * and the outpost's own). Setting a spawn elsewhere unbinds. Bindings are kept with the world.
 */
public final class Musters extends SavedData {

    /**
     * This is the saved-data file name. Changing it would lose every stored binding.
     */
    private static final String FILE = "polis_atmos_musters";

    /** One binding: the cot's dimension and position. */
    private record Binding(String dimension, BlockPos cot) {
    }

    /**
     * Each player has at most one binding, and binding again replaces it. Insertion order sets the
     * order in which bindings are saved.
     */
    private final Map<UUID, Binding> bindings = new LinkedHashMap<>();
    /** The outcome of each muster tried at a respawn, told once the player stands again. */
    private static final Map<UUID, MusterRule.Why> TOLD = new ConcurrentHashMap<>();

    public static Musters get(MinecraftServer server) {
        // Bindings are always stored with the overworld, whichever dimension the cot is in.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Musters::new, Musters::load), FILE);
    }

    /** Binds the player to the cot; true when the cot stands in an outpost's room. */
    public boolean bind(ServerPlayer player, ServerLevel level, BlockPos cot) {
        // The binding is kept even when the cot is in no outpost room. The return value only
        // reports that.
        bindings.put(player.getUUID(), new Binding(level.dimension().location().toString(), cot.immutable()));
        setDirty();
        return Outposts.get(level.getServer()).placeAt(level, cot) != null;
    }

    private void unbind(UUID player) {
        if (bindings.remove(player) != null) setDirty();
    }

    /** After Arrivals: a bound player musters at the cot in place of wherever they were going. */
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        // Respawns from the End fight are never redirected to a cot.
        if (event.isFromEndFight() || !(event.getEntity() instanceof ServerPlayer player)) return;
        Musters book = get(player.server);
        Binding binding = book.bindings.get(player.getUUID());
        if (binding == null) return;
        // A dimension that is no longer loaded gives a null level. The muster then fails as a
        // missing cot.
        ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(binding.dimension())));
        MusterCotBlockEntity cot = level != null && level.getBlockEntity(binding.cot()) instanceof MusterCotBlockEntity found ? found : null;
        Outposts outposts = Outposts.get(player.server);
        // The place and the standing spot are looked up only when the cot's entity was found.
        Outposts.Place place = cot == null ? null : outposts.placeAt(level, binding.cot());
        Vec3 spot = cot == null ? null : MusterCotBlock.standAt(level, binding.cot());
        MusterRule.Scene scene = new MusterRule.Scene(
                cot != null,
                place != null,
                place != null && place.derelict(),
                place != null && place.served(),
                place != null && place.open(),
                place != null && PolisApi.parties().sameSide(player.getUUID(), place.party()),
                cot != null && (cot.ofParty(player) || cot.manages(player)),
                cot == null ? 0 : cot.kits(),
                cot == null ? 0 : cot.musterPrice(),
                spot != null);
        // Only a MUSTERED verdict goes on to payment. A free muster, with a charge of 0, skips the
        // records call entirely.
        MusterRule.Why why = MusterRule.before(scene);
        if (why == MusterRule.Why.MUSTERED) {
            int coins = MusterRule.charge(scene);
            if (coins > 0) {
                why = MusterRule.after(PolisApi.records().outpostCharge(player.getUUID(), player.getGameProfile().getName(),
                        place.party(), place.name(), coins, Records.CHARGE_MUSTER, place.witnessed()));
            }
        }
        // Every bound player's outcome is recorded, failures included, so onRespawn can tell them
        // why.
        TOLD.put(player.getUUID(), why);
        if (why != MusterRule.Why.MUSTERED) return;
        // Kits are taken, the trade is counted and the destination is changed only after payment
        // succeeded.
        cot.takeKits(MusterRule.KITS_PER_MUSTER);
        outposts.traded(place.key(), 1, 0, 0);
        PolisApi.records().outpostMustered(player.getUUID());
        Arrivals.mustered(player.getUUID());
        // The player arrives at the cot with no velocity and a level pitch, keeping their current
        // yaw.
        event.setDimensionTransition(new DimensionTransition(level, spot, Vec3.ZERO, player.getYRot(), 0,
                DimensionTransition.DO_NOTHING));
    }

    /** Tells a respawned player how their muster went. */
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removing the entry means each outcome is told only once.
        MusterRule.Why why = TOLD.remove(player.getUUID());
        if (why == null) return;
        player.displayClientMessage(Component.translatable(why.key())
                .withStyle(why == MusterRule.Why.MUSTERED ? ChatFormatting.AQUA : ChatFormatting.GRAY), false);
    }

    /** A spawn set elsewhere (a bed, an anchor) takes the place of the cot. */
    public static void onSetSpawn(PlayerSetSpawnEvent event) {
        // A cleared spawn (null) leaves the binding in place. Only a new spawn point unbinds.
        if (event.getNewSpawn() == null || !(event.getEntity() instanceof ServerPlayer player)) return;
        get(player.server).unbind(player.getUUID());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Binding> entry : bindings.entrySet()) {
            CompoundTag one = new CompoundTag();
            one.putUUID("player", entry.getKey());
            one.putString("dim", entry.getValue().dimension());
            // The position is packed with BlockPos.asLong and unpacked with BlockPos.of in load.
            one.putLong("cot", entry.getValue().cot().asLong());
            list.add(one);
        }
        tag.put("bindings", list);
        return tag;
    }

    private static Musters load(CompoundTag tag, HolderLookup.Provider registries) {
        Musters book = new Musters();
        for (Tag raw : tag.getList("bindings", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) raw;
            // Entries without a player UUID are dropped on load. The dimension is checked only at
            // respawn.
            if (one.hasUUID("player")) {
                book.bindings.put(one.getUUID("player"), new Binding(one.getString("dim"), BlockPos.of(one.getLong("cot"))));
            }
        }
        return book;
    }
}
