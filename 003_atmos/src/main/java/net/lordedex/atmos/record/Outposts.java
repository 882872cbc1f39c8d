/*
 * Keeps a saved book of charter posts, keyed by dimension and packed block position, along with a
 * per-post set of outsiders seen this week. Placing, removing, toggling and trading change a
 * charter directly. A server tick runs every 20 ticks: it checks each post's block, ground and
 * room, advances OutpostRule, reports changes to PolisApi records, and sends each player the rows
 * they may see. A public list is rebuilt after changes and handed to PolisApi while the server
 * runs. save and load write and read each charter's fields and faces as NBT under the overworld's
 * data storage.
 */
package net.lordedex.atmos.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.api.Outpost;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Records;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.create.ScrubberRule;
import net.lordedex.atmos.net.AtmosNet;
import net.lordedex.atmos.net.AtmosPayloads;
import net.lordedex.atmos.oil.Wells;
import net.lordedex.atmos.outpost.OutpostRegistry;
import net.lordedex.atmos.seal.Rooms;
import net.lordedex.atmos.seal.Volume;
import net.lordedex.atmos.seal.Volumes;

/** Every charter post on the books, with what each has done since, kept across restarts. */
public final class Outposts extends SavedData {

    /**
     * Name of the saved-data entry in the overworld's data storage; get looks the book up under
     * it.
     */
    private static final String FILE = "polis_atmos_outposts";
    /**
     * onServerTick acts only on ticks whose count divides evenly by this, so once a second at the
     * normal 20 ticks per second.
     */
    private static final int EVERY_TICKS = 20;
    /**
     * settings multiplies config minutes by this; for example, 30 maturation minutes become
     * 1,800,000 ms.
     */
    private static final long MINUTE_MILLIS = 60_000L;
    private static final long DAY_MILLIS = 86_400_000L;
    /**
     * One hour, passed to OutpostRule.Settings as the report interval.
     */
    private static final long REPORT_EVERY_MILLIS = 3_600_000L;

    /**
     * Charters by key(); a LinkedHashMap keeps placement order, so every walk over it, and the
     * 512-row cap in rowsFor, follows charter order.
     */
    private final Map<String, Charter> charters = new LinkedHashMap<>();
    /**
     * Week start last seen by turn; it stays 0 until the first tick, so the first turn records no
     * closed week.
     */
    private long bookWeek;
    /**
     * Per charter key, the UUIDs of outsiders seen in its room this week; it is dropped when the
     * charter's week turns or the charter leaves the book.
     */
    private final Map<String, Set<UUID>> faces = new HashMap<>();

    /**
     * Replaced as a whole by rebuildPublic with an immutable copy; volatile so any thread reading
     * it through publicOutposts sees the latest reference.
     */
    private volatile List<Outpost> publicList = List.of();

    /**
     * One book for every dimension, stored with the overworld; it is built empty by the
     * constructor or read by load on first use.
     */
    public static Outposts get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Outposts::new, Outposts::load), FILE);
    }

    /**
     * Dimension id, a semicolon, then BlockPos.asLong of the coordinates; save and load rebuild
     * the same string from a charter's fields, so faces entries match their charters.
     */
    static String key(String dimension, int x, int y, int z) {
        return dimension + ";" + BlockPos.asLong(x, y, z);
    }

    private static String dimensionOf(Level level) {
        return level.dimension().location().toString();
    }

    /**
     * Read from config on each call, so a config change applies from the next tick; minutes and
     * days are turned into milliseconds.
     */
    public static OutpostRule.Settings settings() {
        return new OutpostRule.Settings(
                AtmosConfig.outpostMinCells(),
                AtmosConfig.outpostMaturationMinutes() * MINUTE_MILLIS,
                AtmosConfig.outpostDerelictDays() * DAY_MILLIS,
                AtmosConfig.outpostPerParty(),
                REPORT_EVERY_MILLIS);
    }

    private static boolean witnessed(Charter charter) {
        // Only x and z are asked about; y plays no part in whether the ground is witnessed.
        return PolisApi.server().witnessed(charter.dimension, charter.x, charter.z);
    }

    /** Charter a post some player just placed. */
    public void placed(ServerLevel level, BlockPos pos, ServerPlayer placer, String name) {
        String dimension = dimensionOf(level);
        // A placer with no party is treated as a party of one: their own UUID stands as the party.
        UUID party = PolisApi.parties().partyOf(placer.getUUID());
        Charter charter = new Charter(dimension, pos.getX(), pos.getY(), pos.getZ(),
                placer.getUUID(), party == null ? placer.getUUID() : party, OutpostRule.clean(name),
                System.currentTimeMillis(), PolisApi.server().reground(dimension));
        // put replaces any charter already held under this key.
        charters.put(key(dimension, pos.getX(), pos.getY(), pos.getZ()), charter);
        setDirty();
    }

    /**
     * The post is gone. A charter that was never shown on the maps is simply dropped; one that was
     * is marked gone, and reported right away where its ground is witnessed.
     */
    public void removed(MinecraftServer server, ServerLevel level, BlockPos pos) {
        String key = key(dimensionOf(level), pos.getX(), pos.getY(), pos.getZ());
        Charter charter = charters.get(key);
        // An unknown charter, or one already gone, is left alone, so a second removal reports
        // nothing.
        if (charter == null || charter.gone) {
            return;
        }
        // A charter never shown as armed left no trace on the maps, so it and its faces go
        // outright.
        if (!charter.shownArmed) {
            charters.remove(key);
            faces.remove(key);
            setDirty();
            return;
        }
        // A charter that was shown stays in the book as gone, so that its end can be reported; on
        // unwitnessed ground the report waits for look or returned.
        markGone(charter, System.currentTimeMillis());
        if (witnessed(charter)) {
            report(server, key, charter, System.currentTimeMillis());
        }
        // markGone already rebuilt the public list; here every player is sent their rows again.
        broadcast(server);
    }

    private void markGone(Charter charter, long now) {
        // goneAt becomes the timestamp report uses for this charter's news.
        charter.gone = true;
        charter.goneAt = now;
        setDirty();
        // The public list is rebuilt at once, because OutpostRule.sentTo may rule differently for
        // a gone charter.
        rebuildPublic();
    }

    /** Open or close a charter post -- keeper-only. Null if there is none or the presser is not its keeper. */
    public Boolean toggle(MinecraftServer server, ServerLevel level, BlockPos pos, ServerPlayer presser) {
        String key = key(dimensionOf(level), pos.getX(), pos.getY(), pos.getZ());
        Charter charter = charters.get(key);
        // Refused for an unknown charter, a gone one, or any presser but the keeper; the boxed
        // null is what tells the caller it was refused.
        if (charter == null || charter.gone || !charter.keeper.equals(presser.getUUID())) {
            return null;
        }
        charter.open = !charter.open;
        setDirty();
        // On unwitnessed ground the new open state is only saved, with no report or broadcast yet.
        if (witnessed(charter)) {
            report(server, key, charter, System.currentTimeMillis());
            broadcast(server);
        }
        return charter.open;
    }

    /** What a charter post says of itself, or null where it was never registered. */
    public Status status(ServerLevel level, BlockPos pos) {
        Charter charter = charters.get(key(dimensionOf(level), pos.getX(), pos.getY(), pos.getZ()));
        if (charter == null) {
            return null;
        }
        OutpostRule.Settings settings = settings();
        // An armed charter with an empty why reads "chartered"; an unarmed one passes its why
        // through unchanged, even when it is empty.
        String why = charter.armed ? (charter.why.isEmpty() ? "chartered" : charter.why) : charter.why;
        // Minutes are truncated; for example, a servedFor of 125,000 ms gives 2 minutes against a
        // maturation of, say, 1,800,000 ms, which gives 30.
        return new Status(why, charter.open, charter.keeper, (int) (charter.servedFor / MINUTE_MILLIS),
                (int) (settings.maturation() / MINUTE_MILLIS), settings.minCells(), settings.perParty());
    }

    /** What a charter post reports about itself, against the thresholds it must meet. */
    public record Status(String why, boolean open, UUID keeper, int minutes, int ofMinutes, int minCells, int perParty) {
    }

    /** A charter as seen from outside: its name, party and standing. */
    public record Place(String key, String name, UUID party, boolean open, boolean armed,
            boolean served, boolean derelict, boolean witnessed) {
    }

    private Place placeOf(String key, Charter charter) {
        long now = System.currentTimeMillis();
        // Derelict is exactly the case where OutpostRule.state gives 2; witnessed is asked afresh
        // at each call.
        return new Place(key, charter.name, charter.party, charter.open, charter.armed, charter.served,
                OutpostRule.state(charter, now, settings()) == 2, witnessed(charter));
    }

    /** The outpost whose room serves this spot -- only where the spot is loaded and its volumes settled. */
    public Place placeAt(ServerLevel level, BlockPos pos) {
        // An unloaded spot or one with volumes still pending gives null, so callers never match
        // against a room that is half worked out.
        if (!level.isLoaded(pos) || Volumes.pendingNear(level, pos)) {
            return null;
        }
        Volume room = Volumes.servingAt(level, pos);
        if (room == null) {
            return null;
        }
        String dimension = dimensionOf(level);
        // A linear scan; the first standing charter in this dimension whose stored room origin
        // matches wins. charter.room is written only by look, so the match reflects the last pass.
        for (Map.Entry<String, Charter> entry : charters.entrySet()) {
            Charter charter = entry.getValue();
            if (!charter.gone && charter.room == room.origin() && charter.dimension.equals(dimension)) {
                return placeOf(entry.getKey(), charter);
            }
        }
        return null;
    }

    public Place place(String key) {
        // A null key, an unknown key and a gone charter all give null.
        Charter charter = key == null ? null : charters.get(key);
        return charter == null || charter.gone ? null : placeOf(key, charter);
    }

    /** Adds trade counts to the standing charter with this key. */
    public void traded(String key, int musters, int sales, int donated) {
        // Counts for unknown or gone charters are dropped without saving.
        Charter charter = key == null ? null : charters.get(key);
        if (charter == null || charter.gone) {
            return;
        }
        OutpostRule.traded(charter, musters, sales, donated);
        setDirty();
    }

    /** Charted and still standing. */
    public boolean known(ServerLevel level, BlockPos pos) {
        Charter charter = charters.get(key(dimensionOf(level), pos.getX(), pos.getY(), pos.getZ()));
        return charter != null && !charter.gone;
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // With EVERY_TICKS at 20, ticks 20, 40, 60 and so on get through; all others return here.
        if (server.getTickCount() % EVERY_TICKS != 0) {
            return;
        }
        Outposts book = get(server);
        long now = System.currentTimeMillis();
        // An empty book skips look, and a broadcast follows only when look says something shown
        // moved.
        if (!book.charters.isEmpty() && book.look(server, now)) {
            book.broadcast(server);
        }
        // turn runs on each of these ticks, even with no charters, so the book's week stays
        // current.
        book.turn(Wells.weekStart(now));
    }

    /** Close the week every place just lived through, the first moment a tick sees the week turned. */
    private void turn(long weekStart) {
        if (bookWeek == weekStart) {
            return;
        }
        // For example, bookWeek W1 and weekStart W2 with W1 < W2 stores W2 and records W1 as
        // closed; starting from 0, nothing is recorded. A week start earlier than the stored one
        // is stored but not recorded.
        long closed = bookWeek;
        bookWeek = weekStart;
        setDirty();
        if (closed != 0L && closed < weekStart) {
            PolisApi.records().outpostWeekTurned(closed);
        }
    }

    /**
     * Checks every standing charter against its ground and room, advances its rules, and reports
     * what changed. Returns whether anything shown moved.
     */
    private boolean look(MinecraftServer server, long now) {
        OutpostRule.Settings settings = settings();
        long weekStart = Wells.weekStart(now);
        // Keys of charters whose post was seen this pass; a null value means the post stands with
        // no serving room. The second pass advances rules only for keys found here.
        Map<String, Volume> rooms = new HashMap<>();
        for (Map.Entry<String, Charter> entry : charters.entrySet()) {
            Charter charter = entry.getValue();
            ServerLevel level = levelOf(server, charter.dimension);
            // levelOf gives null for an id that fails to parse or a dimension the server lacks.
            if (charter.gone || level == null) {
                continue;
            }
            BlockPos pos = new BlockPos(charter.x, charter.y, charter.z);
            // A moved reground counter ends the charter only on unwitnessed ground, and that is
            // checked before the chunk is; witnessed ground keeps the charter even when the
            // counter moved.
            if (PolisApi.server().reground(charter.dimension) != charter.reground
                    && !witnessed(charter)) {
                markGone(charter, now);
                continue;
            }
            // In an unloaded chunk the block is not read and the charter's rules are not advanced
            // this pass.
            if (!level.isLoaded(pos)) {
                continue;
            }
            if (!level.getBlockState(pos).is(OutpostRegistry.CHARTER_POST.get())) {
                // the post block is no longer there
                markGone(charter, now);
                continue;
            }
            if (Volumes.pendingNear(level, pos)) {
                // While volumes are pending, the room is unknown and the key is left out of rooms,
                // so the rules wait for a settled room.
                charter.room = Long.MIN_VALUE;
                continue;
            }
            Volume room = Volumes.servingAt(level, pos);
            charter.room = room == null ? Long.MIN_VALUE : room.origin();
            rooms.put(entry.getKey(), room);
        }

        // Tally of counted charters per party across the whole book, taken before any rule
        // advances.
        Map<UUID, Integer> counted = new HashMap<>();
        for (Charter charter : charters.values()) {
            if (OutpostRule.counted(charter, now, settings)) {
                counted.merge(charter.party, 1, Integer::sum);
            }
        }
        boolean moved = false;
        for (Map.Entry<String, Charter> entry : charters.entrySet()) {
            String key = entry.getKey();
            Charter charter = entry.getValue();
            if (charter.gone) {
                continue;
            }
            if (rooms.containsKey(key)) {
                boolean wasCounted = OutpostRule.counted(charter, now, settings);
                // Counted charters of the same party other than this one; for example, a party
                // tally of 3 including this charter gives 2.
                int others = counted.getOrDefault(charter.party, 0) - (wasCounted ? 1 : 0);
                // The reason this charter is held back draws on whether its dimension is
                // elsewhere, whether an older charter holds its room, and how many others its
                // party has.
                String blocked = OutpostRule.why(charter, PolisApi.server().elsewhere(charter.dimension),
                        olderInRoom(charter, now, settings), others, now, settings);
                Volume room = rooms.get(key);
                ServerLevel level = levelOf(server, charter.dimension);
                // Without a room, 0 cells and band 1 are passed in.
                OutpostRule.look(charter, now, room != null,
                        room == null ? 0 : room.cells().size(),
                        room == null ? 1 : band(level, room), blocked, settings);
                boolean nowCounted = OutpostRule.counted(charter, now, settings);
                // The tally is fixed up at once, so charters later in this pass see the change;
                // for example, a party at 2 goes to 3 when this charter starts counting.
                if (nowCounted != wasCounted) {
                    counted.merge(charter.party, nowCounted ? 1 : -1, Integer::sum);
                }
                setDirty();
                if (charter.armed && room != null) {
                    // Outsiders are tallied only while the charter is armed and has a room.
                    countGuests(level, key, charter, room);
                }
                if (room != null) {
                    // Burned filters are taken from the room on every pass that has one; the armed
                    // flag only decides whether they are booked.
                    burned(level, charter, room, charter.armed);
                }
            }
            // Each standing charter gets a week check, even one not seen this pass; when its week
            // turns, last week's faces are cleared so guests count afresh.
            if (OutpostRule.turnWeek(charter, weekStart)) {
                faces.remove(key);
                setDirty();
            }
        }
        Iterator<Map.Entry<String, Charter>> it = charters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Charter> entry = it.next();
            // Witnessed charters report, and so does any gone charter never shown, whatever its
            // ground; that lets it be dropped just below.
            if (witnessed(entry.getValue()) || (entry.getValue().gone && !entry.getValue().shownArmed)) {
                moved |= report(server, entry.getKey(), entry.getValue(), now);
            }
            if (entry.getValue().gone && !entry.getValue().shownArmed) {
                // never shown on the maps, so nothing to keep
                it.remove();
                faces.remove(entry.getKey());
                setDirty();
            }
        }
        return moved;
    }

    /** Whether another standing charter in the same room takes precedence over this one. */
    private boolean olderInRoom(Charter charter, long now, OutpostRule.Settings settings) {
        // A charter with no known room yields to none.
        if (charter.room == Long.MIN_VALUE) {
            return false;
        }
        boolean mine = OutpostRule.counted(charter, now, settings);
        for (Charter other : charters.values()) {
            if (other == charter || other.gone || other.room != charter.room
                    || !other.dimension.equals(charter.dimension)) {
                continue;
            }
            boolean theirs = OutpostRule.counted(other, now, settings);
            // A counted charter beats one that is not; with equal standing, the earlier chartedAt
            // wins. For example, with both uncounted, another charter chartered at 1000 beats this
            // one at 2000. When chartedAt ties, neither yields.
            if ((theirs && !mine) || (theirs == mine && other.chartedAt < charter.chartedAt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the filters the room's scrubber burned; they are booked to the charter, with fuel where
     * the layer burns it, only while the charter is armed.
     */
    private static void burned(ServerLevel level, Charter charter, Volume room, boolean keep) {
        // The room's burned filters are taken even when the charter is not armed, and in that case
        // they are not booked.
        double filters = Volumes.rooms(level).takeBurned(room.origin());
        if (!keep) {
            return;
        }
        int layer = PolisApi.server().layerAt(charter.dimension, charter.x, charter.z);
        // Filters carry fuel only where ScrubberRule says this layer burns it under the
        // fuel-from-layer setting; otherwise each filter books 0.0 fuel.
        double perFilter = ScrubberRule.burnsFuel(layer, AtmosConfig.fuelFromLayer())
                ? AtmosConfig.fuelPerFilter() : 0.0;
        OutpostRule.burned(charter, filters, perFilter);
    }

    /** The room's scrubber runway, banded. */
    private static int band(ServerLevel level, Volume room) {
        Rooms.Supply supply = Volumes.rooms(level).supplyOf(room.origin());
        // The runway in seconds from the room's stock, rate, reserve and steadiness is turned into
        // a band by Outpost.runwayBand.
        return Outpost.runwayBand(ScrubberRule.runwaySeconds(supply.stock(), supply.perSecond(),
                supply.reserve(), supply.steady()));
    }

    /** Counts distinct outsiders seen inside the room this week. */
    private void countGuests(ServerLevel level, String key, Charter charter, Volume room) {
        // The set persists for the week, so the count passed on is the number of distinct
        // outsiders seen; a player seen on many passes counts once.
        Set<UUID> seen = faces.computeIfAbsent(key, k -> new HashSet<>());
        for (ServerPlayer player : level.players()) {
            // Exempt players and anyone on the charter party's side are never counted as guests.
            if (ExposureTicker.exempt(player) || PolisApi.parties().sameSide(player.getUUID(), charter.party)) {
                continue;
            }
            // A player counts where the room serving the block at their eyes is this room.
            Volume there = Volumes.servingAt(level, BlockPos.containing(player.getEyePosition()));
            if (there != null && there.origin() == room.origin()) {
                seen.add(player.getUUID());
            }
        }
        OutpostRule.guest(charter, seen.size());
    }

    /** Reports the party's unwitnessed charters once one of its players is back, dropping those gone. */
    public static void returned(ServerPlayer player) {
        MinecraftServer server = player.server;
        Outposts book = get(server);
        long now = System.currentTimeMillis();
        boolean moved = false;
        Iterator<Map.Entry<String, Charter>> it = book.charters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Charter> entry = it.next();
            Charter charter = entry.getValue();
            // Only this player's side's charters on unwitnessed ground are reported here; a gone
            // one is then dropped whether or not its report moved anything.
            if (!witnessed(charter) && PolisApi.parties().sameSide(player.getUUID(), charter.party)) {
                moved |= book.report(server, entry.getKey(), charter, now);
                if (charter.gone) {
                    it.remove();
                    book.faces.remove(entry.getKey());
                    book.setDirty();
                }
            }
        }
        // A broadcast follows only when some report changed what is shown.
        if (moved) {
            book.broadcast(server);
        }
    }

    private boolean report(MinecraftServer server, String key, Charter charter, long now) {
        // OutpostRule.publish decides what is new since the last report and whether anything shown
        // moved.
        OutpostRule.Report report = OutpostRule.publish(charter, now, witnessed(charter), settings());
        Records records = PolisApi.records();
        // An armed report records the keeper, party, name, place, the layer at x and z, and the
        // shown open state.
        if (report.armed()) {
            int layer = PolisApi.server().layerAt(charter.dimension, charter.x, charter.z);
            records.outpostArmed(charter.keeper, charter.party, charter.name,
                    charter.dimension, charter.x, charter.y, charter.z, layer, charter.shownOpen);
        }
        // News carries goneAt for a gone charter and shownAt otherwise.
        long at = charter.gone ? charter.goneAt : charter.shownAt;
        for (String news : report.news()) {
            records.outpostNews(charter.party, charter.name, news, at);
        }
        // A non-zero closedWeek is a finished week not yet recorded; it is recorded with layer and
        // depth, and weekSaid follows at once.
        if (charter.closedWeek != 0L) {
            records.outpostWeek(charter.party, charter.name, charter.closedWeek,
                    OutpostRule.closedWeek(charter, PolisApi.server().layerAt(charter.dimension, charter.x, charter.z),
                            PolisApi.server().depthAt(charter.dimension, charter.x, charter.z)));
            OutpostRule.weekSaid(charter);
            setDirty();
        }
        // The public list is rebuilt only when the report says something shown moved.
        if (report.moved()) {
            setDirty();
            rebuildPublic();
        }
        return report.moved();
    }

    private static ServerLevel levelOf(MinecraftServer server, String dimension) {
        // tryParse gives null for an id it cannot read, and getLevel gives null for a dimension
        // the server lacks.
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /** The rows one reader may see, at most 512. */
    List<String> rowsFor(UUID reader) {
        List<String> rows = new ArrayList<>();
        for (Charter charter : charters.values()) {
            // A null reader is treated as an outsider to every party.
            boolean ours = reader != null && PolisApi.parties().sameSide(reader, charter.party);
            // Rows stop being added at 512, though the loop still walks the rest of the book.
            if (OutpostRule.sentTo(charter, ours) && rows.size() < 512) {
                rows.add(OutpostRule.row(charter));
            }
        }
        return rows;
    }

    /** Send one player the outpost rows they may see. */
    public void sendTo(ServerPlayer player) {
        // Only this player's own rows are sent, chosen by their UUID.
        AtmosNet.toPlayer(player, new AtmosPayloads.Outposts(rowsFor(player.getUUID())));
    }

    /** Each player gets only the rows meant for them. */
    private void broadcast(MinecraftServer server) {
        // Each online player is sent separately, because rowsFor differs by side.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendTo(player);
        }
    }

    private void rebuildPublic() {
        List<Outpost> shown = new ArrayList<>();
        for (Charter charter : charters.values()) {
            // Holds what OutpostRule.sentTo allows an outsider to see.
            if (OutpostRule.sentTo(charter, false)) {
                shown.add(charter.shown());
            }
        }
        // List.copyOf gives an immutable list, so readers of publicOutposts cannot change it.
        publicList = List.copyOf(shown);
    }

    public List<Outpost> publicOutposts() {
        return publicList;
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Each joining player gets their rows at once, without waiting for the next change.
        if (event.getEntity() instanceof ServerPlayer player) {
            get(player.server).sendTo(player);
        }
    }

    public static void onServerStarted(ServerStartedEvent event) {
        // The list is rebuilt before the supplier is handed to PolisApi, so the first read sees
        // the loaded book.
        Outposts book = get(event.getServer());
        book.rebuildPublic();
        PolisApi.publicOutposts(book::publicOutposts);
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // Passing null takes the supplier back from PolisApi once the server stops.
        PolisApi.publicOutposts(null);
    }

    /** Every charter on the books, shown or not, with the state that explains it. */
    public List<String> allRows() {
        List<String> rows = new ArrayList<>();
        long now = System.currentTimeMillis();
        OutpostRule.Settings settings = settings();
        for (Charter charter : charters.values()) {
            // An armed charter reads "chartered"; otherwise its why is shown, followed by
            // OutpostRule's state number and flags.
            rows.add(charter.dimension + " " + charter.x + " " + charter.y + " " + charter.z
                    + " '" + charter.name + "' party " + charter.party
                    + (charter.armed ? " chartered" : " " + charter.why)
                    + " state " + OutpostRule.state(charter, now, settings)
                    + (charter.open ? " public" : " private")
                    + (OutpostRule.onMaps(charter) ? " on the maps" : "")
                    + (charter.gone ? " gone" : ""));
        }
        return rows;
    }

    /** Remove one charter by hand. */
    public boolean close(MinecraftServer server, String dimension, BlockPos pos) {
        // The charter is dropped outright, in any state, with no report made.
        String key = key(dimension, pos.getX(), pos.getY(), pos.getZ());
        if (charters.remove(key) == null) {
            return false;
        }
        faces.remove(key);
        setDirty();
        rebuildPublic();
        broadcast(server);
        return true;
    }

    /** Remove every charter of a party or in a dimension; returns how many went. */
    public int closeAll(MinecraftServer server, UUID party, String dimension) {
        int closed = 0;
        Iterator<Map.Entry<String, Charter>> it = charters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Charter> entry = it.next();
            Charter charter = entry.getValue();
            // A charter goes when it matches the party or the dimension; with both null, nothing
            // goes and 0 is returned.
            if ((party != null && charter.party.equals(party))
                    || (dimension != null && charter.dimension.equals(dimension))) {
                it.remove();
                faces.remove(entry.getKey());
                closed++;
            }
        }
        if (closed > 0) {
            setDirty();
            rebuildPublic();
            broadcast(server);
        }
        return closed;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Charter charter : charters.values()) {
            CompoundTag row = new CompoundTag();
            row.putString("dim", charter.dimension);
            row.putLong("pos", BlockPos.asLong(charter.x, charter.y, charter.z));
            row.putString("name", charter.name);
            row.putUUID("keeper", charter.keeper);
            row.putUUID("party", charter.party);
            row.putLong("chartered_at", charter.chartedAt);
            row.putInt("reground", charter.reground);
            row.putBoolean("open", charter.open);
            row.putLong("served_for", charter.servedFor);
            row.putBoolean("armed", charter.armed);
            row.putBoolean("served", charter.served);
            row.putLong("cold_since", charter.coldSince);
            row.putInt("band", charter.band);
            row.putLong("band_at", charter.bandAt);
            row.putBoolean("gone", charter.gone);
            row.putLong("gone_at", charter.goneAt);
            // The key "published" holds shownArmed.
            row.putBoolean("published", charter.shownArmed);
            row.putBoolean("shown_open", charter.shownOpen);
            row.putInt("shown_state", charter.shownState);
            row.putInt("shown_band", charter.shownBand);
            row.putLong("shown_at", charter.shownAt);
            row.putLong("reported_at", charter.reportedAt);
            row.putLong("week", charter.weekStart);
            row.putInt("guests", charter.guests);
            // this week's faces, so a restart neither forgets nor counts again who was seen
            ListTag seen = new ListTag();
            // faces is looked up by rebuilding the charter's key from its stored coordinates.
            for (UUID face : faces.getOrDefault(key(charter.dimension, charter.x, charter.y, charter.z), Set.of())) {
                seen.add(net.minecraft.nbt.StringTag.valueOf(face.toString()));
            }
            row.put("faces", seen);
            row.putLong("closed_week", charter.closedWeek);
            row.putInt("closed_guests", charter.closedGuests);
            row.putInt("musters", charter.musters);
            row.putInt("sales", charter.sales);
            row.putInt("donated", charter.donated);
            row.putInt("closed_musters", charter.closedMusters);
            row.putInt("closed_sales", charter.closedSales);
            row.putInt("closed_donated", charter.closedDonated);
            row.putDouble("filters", charter.filters);
            row.putDouble("fuel", charter.fuelMb);
            row.putBoolean("week_served", charter.weekServed);
            row.putBoolean("week_cold", charter.weekCold);
            row.putInt("closed_filters", charter.closedFilters);
            row.putInt("closed_fuel", charter.closedFuelMb);
            row.putBoolean("closed_served", charter.closedServed);
            row.putBoolean("closed_open", charter.closedOpen);
            list.add(row);
        }
        tag.put("outposts", list);
        tag.putLong("book_week", bookWeek);
        return tag;
    }

    private static Outposts load(CompoundTag tag, HolderLookup.Provider registries) {
        Outposts book = new Outposts();
        for (Tag raw : tag.getList("outposts", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) raw;
            // A row lacking a keeper or party UUID is skipped, since a charter needs both.
            if (!row.hasUUID("keeper") || !row.hasUUID("party")) {
                continue;
            }
            BlockPos pos = BlockPos.of(row.getLong("pos"));
            Charter charter = new Charter(row.getString("dim"), pos.getX(), pos.getY(), pos.getZ(),
                    row.getUUID("keeper"), row.getUUID("party"), row.getString("name"),
                    row.getLong("chartered_at"), row.getInt("reground"));
            charter.open = row.getBoolean("open");
            charter.servedFor = row.getLong("served_for");
            charter.armed = row.getBoolean("armed");
            charter.served = row.getBoolean("served");
            charter.coldSince = row.getLong("cold_since");
            // Stored bands go back through Outpost.runwayOf, as does shown_band below.
            charter.band = Outpost.runwayOf(row.getInt("band"));
            charter.bandAt = row.getLong("band_at");
            charter.gone = row.getBoolean("gone");
            charter.goneAt = row.getLong("gone_at");
            charter.shownArmed = row.getBoolean("published");
            charter.shownOpen = row.getBoolean("shown_open");
            charter.shownState = row.getInt("shown_state");
            charter.shownBand = Outpost.runwayOf(row.getInt("shown_band"));
            charter.shownAt = row.getLong("shown_at");
            charter.reportedAt = row.getLong("reported_at");
            charter.weekStart = row.getLong("week");
            charter.guests = row.getInt("guests");
            charter.closedWeek = row.getLong("closed_week");
            charter.closedGuests = row.getInt("closed_guests");
            charter.musters = row.getInt("musters");
            charter.sales = row.getInt("sales");
            charter.donated = row.getInt("donated");
            charter.closedMusters = row.getInt("closed_musters");
            charter.closedSales = row.getInt("closed_sales");
            charter.closedDonated = row.getInt("closed_donated");
            charter.filters = row.getDouble("filters");
            charter.fuelMb = row.getDouble("fuel");
            charter.weekServed = row.getBoolean("week_served");
            // When the week_cold tag is absent, weekCold starts true.
            charter.weekCold = !row.contains("week_cold") || row.getBoolean("week_cold");
            charter.closedFilters = row.getInt("closed_filters");
            charter.closedFuelMb = row.getInt("closed_fuel");
            charter.closedServed = row.getBoolean("closed_served");
            charter.closedOpen = row.getBoolean("closed_open");
            book.charters.put(key(charter.dimension, charter.x, charter.y, charter.z), charter);
            Set<UUID> seen = new HashSet<>();
            for (Tag face : row.getList("faces", Tag.TAG_STRING)) {
                try {
                    // Each face string is parsed back into a UUID.
                    seen.add(UUID.fromString(face.getAsString()));
                } catch (IllegalArgumentException unreadable) {
                    // a face that cannot be read is not counted
                }
            }
            // Only non-empty face sets are stored; a missing set is created by countGuests when
            // first needed.
            if (!seen.isEmpty()) book.faces.put(key(charter.dimension, charter.x, charter.y, charter.z), seen);
        }
        // An absent book_week reads as 0, so the first turn after loading records no closed week.
        book.bookWeek = tag.getLong("book_week");
        // The public list is built here so it matches the loaded book before onServerStarted hands
        // it out.
        book.rebuildPublic();
        return book;
    }
}
