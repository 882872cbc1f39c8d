/*
 * Keeps the client's copy of what the server pushes about money, land, law, markets and hunts, all
 * in static fields, and answers the screens' questions from that copy. The bulk sync `update`
 * replaces most lists at once and bumps `revision`. Separate pushes for the land book, contract
 * book, logs, evidence, lots, freight, inbox, statement and stock each bump their own counter, so
 * a screen can repaint only when its part changed. Many rows arrive as semicolon-separated strings
 * that are kept raw and parsed on each read, and rows that are too short or carry bad numbers are
 * skipped. The current dimension lives in `world`; `watchWorld` reindexes titles and corridors for
 * it, `forgetConnection` resets everything, and `now()` projects server time from the last sync.
 */
package net.lordedex.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.lordedex.Vanilla;
import net.lordedex.api.Outpost;
import net.lordedex.api.PolisApi;
import net.lordedex.client.screen.ItemPickerModal;
import net.lordedex.client.screen.Plural;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Commons;
import net.lordedex.land.Custody;
import net.lordedex.land.Tenure;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Ways;
import net.lordedex.land.Wonders;
import net.lordedex.law.Badge;
import net.lordedex.law.Hex;
import net.lordedex.ledger.Contract;
import net.lordedex.market.Order;
import net.lordedex.market.Trade;
import net.lordedex.money.Currency;
import net.lordedex.money.Mandate;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.Inventories;
import net.lordedex.server.Naming;

public final class ClientState {
    /**
     * The merged contract view: archive entries plus synced ones not in the archive, sorted by
     * creation time. It is rebuilt only by mergeContracts.
     */
    private static List<Contract> contracts = new ArrayList<>();
    /**
     * The contract book keyed by id, in the order the book delivered it. applyContractBook fills
     * it.
     */
    private static final Map<String, Contract> contractArchive = new LinkedHashMap<>();
    /**
     * Non-null only while a whole contract book is arriving in pieces. The last piece copies it
     * into contractArchive and sets it back to null.
     */
    private static Map<String, Contract> contractsPending;
    /**
     * Contracts from the bulk sync. Any whose id is also in contractArchive are hidden behind the
     * archive copy when the two are merged.
     */
    private static List<Contract> own = new ArrayList<>();
    private static List<Order> orders = new ArrayList<>();
    /**
     * Market quotes keyed by item id, kept in the order the rows arrived.
     */
    private static Map<String, Quote> quotes = new LinkedHashMap<>();
    private static List<TrustProfile> profiles = new ArrayList<>();
    private static List<Group> groups = new ArrayList<>();
    /**
     * Every title across all dimensions, keyed by title key. The land book writes here, directly
     * or through `pending`.
     */
    private static final Map<String, Title> register = new LinkedHashMap<>();
    /**
     * A snapshot of register's values, taken only when the last piece of a land book lands.
     */
    private static List<Title> titles = new ArrayList<>();
    private static boolean bookRead;
    private static List<String> barred = new ArrayList<>();
    /**
     * Holder id to the text after the first semicolon of that holder's barring row, normally
     * "true" or "false".
     */
    private static Map<UUID, String> barredBy = Map.of();
    private static List<String> charters = new ArrayList<>();
    private static List<String> offences = new ArrayList<>();
    private static List<String> cases = new ArrayList<>();
    private static List<String> bench = new ArrayList<>();
    private static List<String> enclosures = new ArrayList<>();
    /**
     * Packed chunk keys of every corridor in the current dimension, rebuilt by reindexCorridors.
     */
    private static Set<Long> corridorKeys = Set.of();
    /**
     * The subset of corridor chunks whose enclosure row names this player.
     */
    private static Set<Long> ownCorridorKeys = Set.of();
    private static List<List<int[]>> ownCorridorPaths = List.of();
    /**
     * Titles in the current dimension by packed chunk key, giving constant-time lookup. reindex
     * clears and refills it.
     */
    private static final Map<Long, Title> byChunk = new HashMap<>();
    private static List<Title> here = List.of();
    private static int balance;
    private static int account;
    /**
     * The server clock from the last sync. Together with syncedAt, the local time it was received,
     * it lets now() project the current server time.
     */
    private static long serverTime;
    private static long syncedAt;
    private static TrustProfile self = new TrustProfile();
    private static List<String> debts = new ArrayList<>();
    private static List<String> arrears = new ArrayList<>();
    private static int unread;

    private ClientState() {}

    /**
     * Applies a full sync. The order of the steps matters: the dimension is settled first, the old
     * barring, seat and price values are saved before they are overwritten, and derived indexes
     * are rebuilt only after the lists they read have been replaced. newStored, newMoved and
     * newStandard go into fields declared further down.
     */
    public static void update(List<Contract> newContracts, List<Order> newOrders, List<String> newQuotes,
                              TrustProfile newSelf,
                              List<TrustProfile> newProfiles, List<Group> newGroups, int newBalance,
                              long newServerTime,
                              List<String> newBarred, List<String> newCharters, List<String> newOffences,
                              List<String> newCases, List<String> newBench, List<String> newEnclosures,
                              List<String> newDebts, List<String> newArrears, int newUnread,
                              int newAccount, int newStored, long newMoved, List<String> newRidesFree,
                              long newStandard, List<String> newInvites, List<String> newVeil,
                              List<String> newMarks, List<String> newReapers, List<String> newSeeps,
                              List<String> newCommons, List<String> newArchive) {
        // Without a known dimension, reindexCorridors below would filter enclosures against "" and
        // find nothing.
        settleWorld();
        // The old values are compared after the new ones land, and any difference bumps
        // landRevision.
        Map<UUID, String> barredWas = barredBy;
        Map<UUID, GroupRole> seatsWas = seats;
        long standardWas = standard;
        // own must be replaced before mergeContracts, so contracts() reflects this sync at once.
        own = newContracts;
        mergeContracts();
        orders = newOrders;
        quotes = readQuotes(newQuotes);
        self = newSelf;
        profiles = newProfiles;
        groups = newGroups;
        barred = newBarred;
        // Barring is looked up by holder id, so the raw rows are indexed once here instead of
        // being scanned on every title check.
        barredBy = indexBarred(newBarred);
        charters = newCharters;
        offences = newOffences;
        cases = newCases;
        bench = newBench;
        enclosures = newEnclosures;
        debts = newDebts;
        arrears = newArrears;
        unread = newUnread;
        // reindexCorridors reads both enclosures and selfId(), so it must run after both
        // enclosures and self have been replaced above.
        reindexCorridors();
        balance = newBalance;
        account = newAccount;
        stored = newStored;
        moved = newMoved;
        // Malformed ids are dropped, so a bad row only loses that one holder's free ride.
        ridesFree = idsOf(newRidesFree);
        standard = newStandard;
        // seatsOf takes the player's id from self, which was already set from newSelf above.
        seats = seatsOf(newGroups);
        // The price index, not the raw standard, is compared. A standard that moves without
        // changing Currency.index leaves landRevision alone.
        if (!barredBy.equals(barredWas) || !seats.equals(seatsWas)
                || Currency.index(standard) != Currency.index(standardWas)) {
            landRevision++;
        }
        invitations = readInvitations(newInvites);
        // The veil is re-read only when its rows differ. Copying them gives the next comparison a
        // fixed snapshot.
        if (!newVeil.equals(veilRows)) {
            veilRows = List.copyOf(newVeil);
            veil = Veil.read(veilRows);
            landRevision++;
        }
        // Same check-then-read pattern as the veil. A commons change also counts as a land change.
        if (!newCommons.equals(commonsRows)) {
            commonsRows = List.copyOf(newCommons);
            commons = Commons.read(commonsRows);
            landRevision++;
        }
        renegades = readMarks(newMarks);
        reaperRows = newReapers;
        seeps = readSeeps(newSeeps);
        archive = readArchive(newArchive);
        serverTime = newServerTime;
        // Local wall-clock time of this sync, paired with newServerTime as the anchor for now().
        syncedAt = System.currentTimeMillis();
        revision++;
    }

    /**
     * Group id to the role this player holds in it. It is compared across syncs to detect seat
     * changes that affect land.
     */
    private static Map<UUID, GroupRole> seats = Map.of();

    /**
     * Builds the seat map from every group that has an id and gives this player a role. It is
     * empty when the player's id is unknown, and it returns an immutable copy so equals
     * comparisons stay stable.
     */
    private static Map<UUID, GroupRole> seatsOf(List<Group> bodies) {
        UUID me = selfId();
        if (me == null) {
            return Map.of();
        }
        Map<UUID, GroupRole> held = new HashMap<>();
        for (Group body : bodies) {
            GroupRole role = body.roleOf(me);
            if (body.id() != null && role != null) {
                held.put(body.id(), role);
            }
        }
        return Map.copyOf(held);
    }
    /**
     * The general repaint counter. It bumps on each full sync, each seep-point push, any change to
     * this player's flagged state, and on disconnect.
     */
    private static long revision;

    public static long revision() {
        return revision;
    }
    private static int stored;
    private static long moved;
    /**
     * The fare set through meter(). forgetLand resets it to 0.
     */
    private static int fare;

    public static int balance() {
        return balance;
    }

    public static int account() {
        return account;
    }

    public static long moved() {
        return moved;
    }

    public static int fare() {
        return fare;
    }

    /**
     * Only stores the value; no revision counter bumps here.
     */
    public static void meter(int newFare) {
        fare = newFare;
    }
    private static int huntSeconds;
    private static int huntAcross;
    private static ClientLevel huntProjectionWorld;
    private static Hex huntCell;
    private static Hex huntProjection;
    private static int huntProjectionX;
    private static int huntProjectionZ;

    public static int huntSeconds() {
        return huntSeconds;
    }

    public static int huntAcross() {
        return huntAcross;
    }

    /**
     * Returns the hunt cell projected around the player's block and caches it. The projection is
     * recomputed only when the level, the block position or the cell size changes. For example,
     * stepping from x=100 to x=101 recomputes it, but turning in place does not. With no player or
     * no hunt cell, the cache is dropped and null is returned.
     */
    public static Hex huntCell() {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        if (player == null || huntCell == null) {
            forgetHuntProjection();
            return null;
        }
        int x = player.getBlockX();
        int z = player.getBlockZ();
        if (huntProjectionWorld != client.level || huntProjection == null
                || huntProjection.size() != huntCell.size()
                || huntProjectionX != x || huntProjectionZ != z) {
            // The cache key is stored together with the result, so the next call can compare
            // against it.
            huntProjectionWorld = client.level;
            huntProjectionX = x;
            huntProjectionZ = z;
            huntProjection = HuntCells.project(huntCell, x, z);
        }
        return huntProjection;
    }

    /**
     * Dropping the projection and its world forces the next huntCell() call to rebuild it.
     */
    private static void forgetHuntProjection() {
        huntProjectionWorld = null;
        huntProjection = null;
    }

    /**
     * Stores a hunt countdown push and rebuilds the hunt cell from the grid size and cell text. If
     * HuntCells.grid gives null, the cached projection is dropped too.
     */
    public static void hunted(int seconds, int across, String cell) {
        // The chime plays only on the crossing down to 5 seconds. A second push of 5, or a
        // countdown that starts at 5, stays silent because huntSeconds is no longer above 5.
        if (seconds == 5 && huntSeconds > 5) {
            ring(SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 0.6F);
        }
        huntSeconds = seconds;
        huntAcross = across;
        huntCell = HuntCells.grid(across, cell);
        if (huntCell == null) {
            forgetHuntProjection();
        }
    }

    public static int stored() {
        return stored;
    }

    /**
     * Balance plus account. For example, 120 on hand and 400 in the account gives 520.
     */
    public static int spendable() {
        return balance + account;
    }

    /** The most a party can spend: this player's own funds, or a body's treasury; unbounded when unknown. */
    public static long reachOf(UUID party) {
        if (party == null) {
            return Long.MAX_VALUE;
        }
        if (party.equals(selfId())) {
            return spendable();
        }
        Group body = groupById(party);
        return body == null ? Long.MAX_VALUE : body.treasury();
    }

    public static List<Title> titles() {
        return titles;
    }

    public static List<String> barred() {
        return barred;
    }

    /** Whether riding over this title is free: unheld ground, or a holder on the free-ride list. */
    public static boolean ridesFree(Title title) {
        // A null title yields a null holder and so counts as free.
        UUID holder = title == null ? null : title.owner();
        return holder == null || ridesFree.contains(holder);
    }

    private static Set<UUID> ridesFree = Set.of();
    private static List<String> veilRows = List.of();
    private static Veil veil = Veil.open();
    private static List<String> commonsRows = List.of();
    private static Commons commons = Commons.none();
    private static List<String> wonderRows = List.of();
    private static Wonders wonders = Wonders.none();
    /**
     * Renegade marks by player id, in row order, built by readMarks.
     */
    private static Map<UUID, MarkRow> renegades = Map.of();
    private static List<String> reaperRows = List.of();
    private static List<SeepMark> seeps = List.of();
    /**
     * Exact seep block positions keyed by seep id, each stored as {x, z}.
     */
    private static Map<String, int[]> seepPoints = Map.of();

    public static List<SeepMark> seeps() {
        return seeps;
    }

    /**
     * One seep read from a pushed row. The season fields hold -1, and stir holds 0, when the row
     * has fewer than 22 columns.
     */
    public record SeepMark(String id, String dimension, int layer, int weeklyCap, int flowPerHour,
                           int taps, long chartedAt, long weekStart, long drawn,
                           long dryHours, long fullHours, Hex cell, String name, int flowMbPerHour,
                           long breathDay, int nextWeeklyCap, int nextFlowMbPerHour, int stir) {
        /** The seep's name, or its id when it has none. */
        public String shown() {
            // Falls back to the id when the name is blank, including the empty name given to rows
            // with only 16 columns.
            return name.isBlank() ? id : name;
        }

        /** Flow in millibuckets per hour, taken from the per-hour figure when none was sent. */
        public long flowMb() {
            // Prefers the millibucket figure when it is positive; otherwise it scales the per-hour
            // figure by 1000. For example, flowPerHour 3 with no millibucket figure gives 3000.
            return flowMbPerHour > 0 ? flowMbPerHour : flowPerHour * 1000L;
        }
    }

    /**
     * Parses seep rows. Column 0 is the id and column 1 the dimension; columns 4–12 are numbers,
     * and the cell is read starting at column 13. A row needs at least 16 columns and a readable
     * cell, and one unparseable number drops the whole row.
     */
    static List<SeepMark> readSeeps(List<String> rows) {
        List<SeepMark> read = new ArrayList<>();
        for (String row : rows) {
            String[] field = row.split(";");
            Hex cell = Hex.read(field, 13);
            if (field.length >= 16 && cell != null) {
                // All five season columns, 17–21, are needed before any of them is read. An
                // 18-column row keeps its name from column 16 but takes the defaults for the rest.
                boolean season = field.length >= 22;
                try {
                    read.add(new SeepMark(field[0], field[1], Integer.parseInt(field[4]),
                            Integer.parseInt(field[5]), Integer.parseInt(field[6]),
                            Integer.parseInt(field[7]), Long.parseLong(field[8]),
                            Long.parseLong(field[9]), Long.parseLong(field[10]),
                            Long.parseLong(field[11]), Long.parseLong(field[12]), cell,
                            field.length > 16 ? field[16] : "",
                            season ? Integer.parseInt(field[17]) : -1,
                            season ? Long.parseLong(field[18]) : -1L,
                            season ? Integer.parseInt(field[19]) : -1,
                            season ? Integer.parseInt(field[20]) : -1,
                            season ? Integer.parseInt(field[21]) : 0));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return List.copyOf(read);
    }

    private static List<ArchiveCell> archive = List.of();

    public record ArchiveCell(String dimension, Hex cell, int layer) {
    }

    public static List<ArchiveCell> archive() {
        return archive;
    }

    /**
     * Parses archive rows as dimension, a cell read from column 1, and the layer in column 4. Rows
     * shorter than 5 columns, with no cell, or with a bad layer are skipped.
     */
    static List<ArchiveCell> readArchive(List<String> rows) {
        List<ArchiveCell> read = new ArrayList<>();
        for (String row : rows) {
            String[] field = row.split(";");
            Hex cell = Hex.read(field, 1);
            if (field.length >= 5 && cell != null) {
                try {
                    read.add(new ArchiveCell(field[0], cell, Integer.parseInt(field[4])));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return List.copyOf(read);
    }

    /** The exact block position pushed for a seep, or null when none was shared. */
    public static int[] pointOf(SeepMark seep) {
        return seepPoints.get(seep.id());
    }

    /** Replaces the pushed seep positions, read from {@code id;x;z} rows. */
    public static void seepPoints(List<String> rows) {
        Map<String, int[]> read = new HashMap<>();
        for (String row : rows) {
            String[] field = row.split(";");
            if (field.length < 3) {
                continue;
            }
            try {
                read.put(field[0], new int[] {Integer.parseInt(field[1]), Integer.parseInt(field[2])});
            } catch (NumberFormatException ignored) {
            }
        }
        seepPoints = Map.copyOf(read);
        revision++;
    }

    /** The seep under the player: a seep with an exact point matches by chunk, otherwise the first whose cell holds the player. */
    public static SeepMark seepUnder() {
        String here = dimension();
        SeepMark inCell = null;
        for (SeepMark seep : seeps) {
            if (!seep.dimension().equals(here)) {
                continue;
            }
            int[] point = pointOf(seep);
            if (point != null) {
                // An arithmetic shift by 4 floors toward negative infinity, so block -1 lands in
                // chunk -1, the same way chunkPosition counts.
                if (chunkX() == point[0] >> 4 && chunkZ() == point[1] >> 4) {
                    return seep;
                }
            } else if (inCell == null && Hex.of((int) Math.floor(blockX()), (int) Math.floor(blockZ()),
                    seep.cell().size()).equals(seep.cell())) {
                inCell = seep;
            }
        }
        return inCell;
    }

    private static List<String> quarry = List.of();

    /** Replaces the hunt list; rings once someone new appears on it after the first push. */
    public static void quarry(List<String> rows) {
        boolean fresh = false;
        Set<UUID> now = new HashSet<>();
        for (String row : rows) {
            String[] parts = row.split(";");
            // A row made only of semicolons splits to an empty array, so this check keeps parts[0]
            // from failing.
            if (parts.length < 1) {
                continue;
            }
            try {
                UUID who = UUID.fromString(parts[0]);
                now.add(who);
                fresh |= !hunted.contains(who);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (fresh && rang) {
            ring(SoundEvents.BELL_BLOCK, 0.6F, 1.0F);
        }
        rang = true;
        hunted = now;
        // The flagged state is read before quarry is replaced, so revision bumps only when this
        // player's flag actually changed.
        boolean wasFlagged = flagged();
        quarry = List.copyOf(rows);
        readingSeenAt = seenAtOf(quarry);
        if (flagged() != wasFlagged) {
            revision++;
        }
    }

    public record Hunt(int count, int nearest) {
    }

    /** How many hunted cells lie in this dimension and how far the nearest centre is; null when none. */
    public static Hunt hunt() {
        int count = 0;
        double nearest = Double.MAX_VALUE;
        for (String row : quarry) {
            String[] parts = row.split(";");
            if (parts.length >= 8 && parts[3].equals(dimension())) {
                Hex cell = Hex.read(parts, 4);
                if (cell == null) {
                    continue;
                }
                count++;
                double dx = cell.centreX() - blockX();
                double dz = cell.centreZ() - blockZ();
                nearest = Math.min(nearest, Math.sqrt(dx * dx + dz * dz));
            }
        }
        return count == 0 ? null : new Hunt(count, (int) Math.round(nearest));
    }

    public static boolean flagged() {
        UUID me = selfId();
        if (me == null) {
            return false;
        }
        for (String row : quarry) {
            String[] parts = row.split(";");
            // A row flags this player when it has a ninth column equal to "1" and column 0 is this
            // player's id.
            if (parts.length > 8 && "1".equals(parts[8]) && me.toString().equals(parts[0])) {
                return true;
            }
        }
        return false;
    }

    private static Map<UUID, Long> readingSeenAt = Map.of();

    /** When each unflagged hunted player was last seen, turned from seconds ago into a time. */
    private static Map<UUID, Long> seenAtOf(List<String> rows) {
        Map<UUID, Long> found = new HashMap<>();
        long at = now();
        for (String row : rows) {
            String[] parts = row.split(";");
            if (parts.length >= 8 && (parts.length <= 8 || !"1".equals(parts[8]))) {
                try {
                    found.put(UUID.fromString(parts[0]), at - Math.max(0L, Long.parseLong(parts[7])) * 1000L);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return Map.copyOf(found);
    }

    public static int readingCount() {
        return readingSeenAt.size();
    }

    /**
     * Returns 0 for a null or unknown player, so callers can test for 0 instead of null.
     */
    public static long readingSeenAt(UUID who) {
        Long at = who == null ? null : readingSeenAt.get(who);
        return at == null ? 0L : at;
    }

    private static Set<UUID> hunted = Set.of();
    /**
     * False until the first hunt list after connecting has been taken in, which keeps that first
     * list from ringing.
     */
    private static boolean rang;

    /**
     * Plays at the local player, and does nothing when there is none.
     */
    private static void ring(SoundEvent sound, float volume, float pitch) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null) {
            me.playSound(sound, volume, pitch);
        }
    }

    /** How many seated reapers are on the server's player list right now. */
    public static int reapersOnline() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return 0;
        }
        Set<UUID> here = new HashSet<>();
        for (PlayerInfo info : connection.getOnlinePlayers()) {
            here.add(info.getProfile().getId());
        }
        int online = 0;
        for (String row : reaperRows) {
            String[] parts = row.split(";");
            if (parts.length >= 2 && parts[0].equals("seat")) {
                try {
                    if (here.contains(UUID.fromString(parts[1]))) {
                        online++;
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return online;
    }

    public static List<String> quarry() {
        return quarry;
    }

    public static boolean renegade(UUID who) {
        return who != null && renegades.containsKey(who);
    }

    /**
     * Returns 0 for null, and for a player with no mark.
     */
    public static int renegadeOwes(UUID who) {
        MarkRow mark = who == null ? null : renegades.get(who);
        return mark == null ? 0 : mark.owed();
    }

    /** Everything this player owes now: a renegade mark, open debts and arrears on held land. */
    public static int owedNow() {
        UUID me = selfId();
        long owed = renegadeOwes(me);
        for (Debt debt : debts()) {
            if (debt.owedBy(me)) {
                owed += debt.owed();
            }
        }
        for (Arrears behind : arrears()) {
            if (behind.heldBy(me)) {
                owed += behind.debt();
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, owed));
    }

    /** Milliseconds until a mark clears, or -1 when it has no clearing time. */
    public static long renegadeClearsIn(UUID who) {
        MarkRow mark = who == null ? null : renegades.get(who);
        if (mark != null && mark.clearsAt() > 0L) {
            // Once the clearing time has passed, this returns 0 instead of a negative number.
            return Math.max(0L, mark.clearsAt() - now());
        }
        return -1L;
    }

    /**
     * Adds one badge for each role found: a mark gives RENEGADE, a seat row on the reaper roll
     * gives REAPER, and a seat row on the bench gives JUDGE.
     */
    public static EnumSet<Badge> badgesOf(UUID who) {
        EnumSet<Badge> badges = EnumSet.noneOf(Badge.class);
        if (renegade(who)) {
            badges.add(Badge.RENEGADE);
        }
        if (seatedIn(reaperRows, who)) {
            badges.add(Badge.REAPER);
        }
        if (seatedIn(bench(), who)) {
            badges.add(Badge.JUDGE);
        }
        return badges;
    }

    /**
     * Matches "seat" rows that have at least 3 columns and this id in column 1.
     */
    private static boolean seatedIn(List<String> rows, UUID who) {
        String id = who.toString();
        for (String row : rows) {
            String[] parts = row.split(";");
            if (parts.length >= 3 && "seat".equals(parts[0]) && id.equals(parts[1])) {
                return true;
            }
        }
        return false;
    }

    public static List<String> reaperRows() {
        return reaperRows;
    }

    public record SeatRow(UUID player, String name, boolean me, int caught, int repeats, long since, int terms,
                          int cast, int missed) {
    }

    public static List<SeatRow> benchSeats() {
        return seatRows(bench);
    }

    public static List<SeatRow> reaperSeats() {
        return seatRows(reaperRows);
    }

    /**
     * Parses "seat" rows: id in column 1, name in column 2, an own-seat flag in column 3, then
     * numbers in columns 4–9, where a missing or empty column becomes 0. A bad id or number drops
     * the row, because field() throws NumberFormatException, which this catch covers.
     */
    public static List<SeatRow> seatRows(List<String> rows) {
        List<SeatRow> out = new ArrayList<>();
        for (String row : rows) {
            String[] parts = row.split(";");
            if (parts.length >= 3 && "seat".equals(parts[0])) {
                try {
                    out.add(new SeatRow(UUID.fromString(parts[1]), parts[2],
                            parts.length > 3 && Boolean.parseBoolean(parts[3]), (int) field(parts, 4),
                            (int) field(parts, 5), field(parts, 6), (int) field(parts, 7),
                            (int) field(parts, 8), (int) field(parts, 9)));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return out;
    }

    /** A numeric column, 0 when missing or empty. */
    private static long field(String[] parts, int index) {
        if (parts.length > index && !parts[index].isEmpty()) {
            return Long.parseLong(parts[index]);
        }
        return 0L;
    }

    /** Whether this player holds a reaper seat. */
    public static boolean reaper() {
        for (String row : reaperRows) {
            String[] parts = row.split(";");
            if (parts.length >= 4 && "seat".equals(parts[0]) && Boolean.parseBoolean(parts[3])) {
                return true;
            }
        }
        return false;
    }

    public record MarkRow(String name, int owed, long clearsAt, int pool, boolean hunted, boolean mine, long since,
                          long lapseAt, int rung, String kind, long hotUntil, String victimName, int killings,
                          boolean away, int stake, boolean answered) {
    }

    /**
     * Marks that are away with a positive stake, kept in the same order as the renegade map.
     */
    public static Map<UUID, MarkRow> withdrawable() {
        Map<UUID, MarkRow> out = new LinkedHashMap<>();
        for (Map.Entry<UUID, MarkRow> mark : renegades.entrySet()) {
            if (mark.getValue().away() && mark.getValue().stake() > 0) {
                out.put(mark.getKey(), mark.getValue());
            }
        }
        return out;
    }

    /**
     * Marks flagged as owed to this player in their column 8.
     */
    public static Map<UUID, MarkRow> owedToMe() {
        Map<UUID, MarkRow> out = new LinkedHashMap<>();
        for (Map.Entry<UUID, MarkRow> mark : renegades.entrySet()) {
            if (mark.getValue().mine()) {
                out.put(mark.getKey(), mark.getValue());
            }
        }
        return out;
    }

    public static Map<UUID, MarkRow> catchable() {
        Map<UUID, MarkRow> out = new LinkedHashMap<>();
        for (Map.Entry<UUID, MarkRow> mark : renegades.entrySet()) {
            if (mark.getValue().hunted()) {
                out.put(mark.getKey(), mark.getValue());
            }
        }
        return out;
    }

    public static Map<UUID, MarkRow> marked() {
        return renegades;
    }

    public static int renegadePool(UUID who) {
        MarkRow mark = who == null ? null : renegades.get(who);
        return mark == null ? 0 : mark.pool();
    }

    /**
     * Columns: 0 id, 1 name, 2 owed (required), 3 since, 4 lapse time, 5 clearing time, 6 pool, 7
     * hunted, 8 mine. Missing optional columns become 0 or false. A bad id or number drops the
     * row.
     */
    private static Map<UUID, MarkRow> readMarks(List<String> rows) {
        Map<UUID, MarkRow> out = new LinkedHashMap<>();
        for (String row : rows) {
            String[] parts = row.split(";");
            if (parts.length < 3) {
                continue;
            }
            try {
                long clears = parts.length > 5 ? Long.parseLong(parts[5]) : 0L;
                int pool = parts.length > 6 ? Integer.parseInt(parts[6]) : 0;
                boolean hunted = parts.length > 7 && "1".equals(parts[7]);
                boolean mine = parts.length > 8 && "1".equals(parts[8]);
                long since = parts.length > 3 ? Long.parseLong(parts[3]) : 0L;
                long lapseAt = parts.length > 4 ? Long.parseLong(parts[4]) : 0L;
                // Longer rows carry the later column groups; shorter ones take their defaults.
                boolean led = parts.length > 13;
                boolean held = parts.length > 16;
                out.put(UUID.fromString(parts[0]),
                        new MarkRow(parts[1], Integer.parseInt(parts[2]), clears, pool, hunted, mine, since,
                                lapseAt, led ? Integer.parseInt(parts[9]) : 0, led ? parts[10] : "",
                                led ? Long.parseLong(parts[11]) : 0L, led ? parts[12] : "",
                                led ? Integer.parseInt(parts[13]) : 0, held && "1".equals(parts[14]),
                                held ? Integer.parseInt(parts[15]) : 0, held && "1".equals(parts[16])));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    public static boolean darkChunk(int chunkX, int chunkZ) {
        // Every veil and commons query below passes the current dimension, so answers follow the
        // player between dimensions.
        return veil.darkChunk(dimension(), chunkX, chunkZ);
    }

    public static String titleRefusal(int chunkX, int chunkZ) {
        return Commons.refusal(veil, commons, dimension(), chunkX, chunkZ);
    }

    /**
     * Parses again only when the rows differ, so an unchanged push keeps the parsed Wonders
     * object. No revision bumps here.
     */
    public static void wonders(List<String> rows) {
        if (!rows.equals(wonderRows)) {
            wonderRows = List.copyOf(rows);
            wonders = Wonders.read(wonderRows);
        }
    }

    public static List<Wonders.Wonder> wondersHere() {
        return wonders.in(dimension());
    }

    public static List<Commons.Area> commonsHere() {
        return commons.in(dimension());
    }

    public static Commons.Area commonsAt(int chunkX, int chunkZ) {
        return commons.at(dimension(), chunkX, chunkZ);
    }

    public static boolean darkAt(int blockX, int blockZ) {
        return veil.dark(dimension(), blockX, blockZ);
    }

    public static boolean pastTheLine() {
        // The exact position is floored to block coordinates, so x=-0.5 becomes block -1 rather
        // than 0.
        return darkAt((int) Math.floor(blockX()), (int) Math.floor(blockZ()));
    }

    public static String custodyRefusal() {
        return Custody.refusal(veil, dimension(), (int) Math.floor(blockX()), (int) Math.floor(blockZ()));
    }

    public static List<Veil.Side> lineSides() {
        return veil.sides(dimension());
    }

    public static boolean hasDarkZone() {
        return veil.anyDark();
    }

    public static int darkDepth() {
        return veil.depth(dimension(), (int) Math.floor(blockX()), (int) Math.floor(blockZ()));
    }

    public static Veil veil() {
        return veil;
    }

    public static int priceIndex() {
        return Currency.index(standard);
    }

    public static long standard() {
        return standard;
    }

    public record Invitation(UUID group, String name) {
    }

    /**
     * Pending group invitations, replaced on each full sync.
     */
    private static List<Invitation> invitations = List.of();
    /**
     * The holder whose titles this player currently has grace on, or null.
     */
    private static UUID graceHolder;
    /**
     * Bumps only when the set of corridor chunks in this dimension changes.
     */
    private static long corridorRevision;

    public static List<Invitation> invitations() {
        return invitations;
    }

    /**
     * Scans the list; a null group never matches.
     */
    public static boolean invitedBy(UUID group) {
        for (Invitation invitation : invitations) {
            if (invitation.group().equals(group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows are "group id;name". Rows shorter than 2 columns or with a bad id are skipped.
     */
    private static List<Invitation> readInvitations(List<String> rows) {
        List<Invitation> read = new ArrayList<>();
        for (String row : rows) {
            String[] parts = row.split(";");
            if (parts.length < 2) {
                continue;
            }
            try {
                read.add(new Invitation(UUID.fromString(parts[0]), parts[1]));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(read);
    }

    /**
     * Each row is a bare id; unreadable rows are dropped.
     */
    private static Set<UUID> idsOf(List<String> rows) {
        Set<UUID> ids = new HashSet<>();
        for (String row : rows) {
            try {
                ids.add(UUID.fromString(row));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Set.copyOf(ids);
    }

    /**
     * True only when grace is set and names this title's holder.
     */
    public static boolean underGrace(Title title) {
        return title != null && graceHolder != null && graceHolder.equals(title.owner());
    }

    /** Whether grace alone is what keeps this player from being barred on the title. */
    public static boolean graceExcuses(Title title) {
        // Checks the same conditions as barredFrom with grace left out. It is true exactly when
        // barredFrom would be true if grace were taken away.
        return underGrace(title) && !Ways.isWay(title) && !onOwnCorridor(title) && !excused(title)
                && "true".equals(closedFlag(title));
    }

    /**
     * A null, empty or unreadable holder clears grace instead of keeping the previous one.
     */
    public static void grace(String holder) {
        UUID parsed = null;
        if (holder != null && !holder.isEmpty()) {
            try {
                parsed = UUID.fromString(holder);
            } catch (IllegalArgumentException ignored) {
            }
        }
        graceHolder = parsed;
    }

    /**
     * Only a holder flag of "true" bars. A flag of "false", or no flag, leaves the ground open.
     * Ways, this player's own corridors, excusal and grace each let the player through.
     */
    public static boolean barredFrom(Title title) {
        return !Ways.isWay(title) && !onOwnCorridor(title) && !excused(title) && !underGrace(title)
                && "true".equals(closedFlag(title));
    }

    /** Whether unsettled tenure or a former holder's admission lets this player onto the title. */
    public static boolean excused(Title title) {
        if (title == null) {
            return false;
        }
        long at = now();
        if (!Tenure.settled(title, at)) {
            return true;
        }
        UUID me = selfId();
        return Tenure.formerAdmitted(title, me, at, person -> {
            if (person.equals(title.formerHolder())) {
                return true;
            }
            for (Group group : groups) {
                if (group.id().equals(title.formerHolder()) && group.isMember(person)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Enclosure rows hold the player id in column 0, a holder string in column 1, the dimension in
     * column 2 and the "x:z" chunk list in column 4. This returns a new set of that player's
     * chunks in the current dimension, or an empty set for null.
     */
    public static Set<Long> corridorOf(UUID player) {
        if (player == null) {
            return Set.of();
        }
        String wanted = player.toString();
        Set<Long> keys = new HashSet<>();
        for (String line : enclosures) {
            String[] parts = line.split(";");
            if (parts.length >= 3 && wanted.equals(parts[0]) && dimension().equals(parts[2])) {
                keys.addAll(corridorChunksOf(parts));
            }
        }
        return keys;
    }

    public static boolean onCorridor(Title title) {
        // corridorKeys covers every corridor in this dimension, not only this player's.
        return title != null && corridorKeys.contains(chunkKey(title.chunkX(), title.chunkZ()));
    }

    public static boolean onOwnCorridor(Title title) {
        return title != null && ownCorridorKeys.contains(chunkKey(title.chunkX(), title.chunkZ()));
    }

    public static long corridorRevision() {
        return corridorRevision;
    }

    /** Rebuilds the corridor chunk sets for this dimension, and this player's own paths. */
    private static void reindexCorridors() {
        UUID me = selfId();
        String wanted = me == null ? null : me.toString();
        Set<Long> keys = new HashSet<>();
        Set<Long> mine = new HashSet<>();
        List<List<int[]>> paths = new ArrayList<>();
        for (String line : enclosures) {
            String[] parts = line.split(";");
            if (parts.length >= 3 && dimension().equals(parts[2])) {
                Set<Long> chunks = corridorChunksOf(parts);
                keys.addAll(chunks);
                if (wanted != null && wanted.equals(parts[0])) {
                    mine.addAll(chunks);
                    List<int[]> walk = corridorWalkOf(parts);
                    if (!walk.isEmpty()) {
                        paths.add(walk);
                    }
                }
            }
        }
        ownCorridorPaths = List.copyOf(paths);
        if (!keys.equals(corridorKeys)) {
            corridorRevision++;
        }
        corridorKeys = keys;
        ownCorridorKeys = mine;
    }

    public static List<List<int[]>> ownCorridorPaths() {
        return ownCorridorPaths;
    }

    /**
     * Keeps the order and any repeats of the "x:z" pairs, unlike the chunk sets. For example,
     * "3:4,5:-2" gives [3,4] then [5,-2]. Bad pairs are skipped.
     */
    private static List<int[]> corridorWalkOf(String[] parts) {
        if (parts.length < 5) {
            return List.of();
        }
        List<int[]> walk = new ArrayList<>();
        for (String pair : parts[4].split(",")) {
            String[] xz = pair.split(":");
            if (xz.length >= 2) {
                try {
                    walk.add(new int[] {Integer.parseInt(xz[0]), Integer.parseInt(xz[1])});
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return walk;
    }

    /**
     * Returns column 1 of the first enclosure row in this dimension that covers the chunk, or ""
     * when none does.
     */
    public static String corridorHolder(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        for (String line : enclosures) {
            String[] parts = line.split(";");
            if (parts.length >= 5 && dimension().equals(parts[2]) && corridorChunksOf(parts).contains(key)) {
                return parts[1];
            }
        }
        return "";
    }

    /**
     * Returns the packed keys of the "x:z" pairs in column 4. Rows shorter than 5 columns give an
     * empty set.
     */
    private static Set<Long> corridorChunksOf(String[] parts) {
        if (parts.length < 5) {
            return Set.of();
        }
        Set<Long> keys = new HashSet<>();
        for (String pair : parts[4].split(",")) {
            String[] xz = pair.split(":");
            if (xz.length >= 2) {
                try {
                    keys.add(chunkKey(Integer.parseInt(xz[0]), Integer.parseInt(xz[1])));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return keys;
    }

    public static List<String> enclosures() {
        return enclosures;
    }

    public static boolean bindable(Title title) {
        return bindable(title == null ? null : title.owner());
    }

    /**
     * True for the player's own id or the id of any group they may bind. It is false when either
     * id is unknown.
     */
    public static boolean bindable(UUID holder) {
        UUID me = selfId();
        if (me == null || holder == null) {
            return false;
        }
        if (me.equals(holder)) {
            return true;
        }
        for (Group group : boundable()) {
            if (group.id().equals(holder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any flag counts, "false" included, so this means the holder has set a barring choice, not
     * that the ground is barred.
     */
    public static boolean closedGround(Title title) {
        return closedFlag(title) != null;
    }

    /**
     * A guest is someone on open-flagged ground who is neither the holder nor a member of the
     * holding group.
     */
    public static boolean guestOn(Title title) {
        return "false".equals(closedFlag(title)) && !belongsOn(title);
    }

    public static boolean belongsOn(Title title) {
        UUID me = selfId();
        UUID holder = title == null ? null : title.owner();
        if (me == null || holder == null) {
            return false;
        }
        if (me.equals(holder)) {
            return true;
        }
        for (Group group : groups) {
            if (group.id().equals(holder) && group.isMember(me)) {
                return true;
            }
        }
        return false;
    }

    /** The holder's barring flag ("true" or "false"), or null when the holder set none. */
    private static String closedFlag(Title title) {
        if (title != null && title.owner() != null) {
            return barredBy.get(title.owner());
        }
        return null;
    }

    /**
     * Splits each row at its first semicolon only, so the value keeps any later semicolons. Rows
     * with no semicolon or an empty id are skipped. When a holder appears twice, the first row
     * wins because of putIfAbsent.
     */
    private static Map<UUID, String> indexBarred(List<String> rows) {
        Map<UUID, String> index = new HashMap<>();
        for (String line : rows) {
            int mark = line.indexOf(';');
            if (mark <= 0) {
                continue;
            }
            try {
                index.putIfAbsent(UUID.fromString(line.substring(0, mark)), line.substring(mark + 1));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return index;
    }

    private static String[] termRow() {
        return termRow(bench);
    }

    /**
     * Returns the first row in the roll that starts with "term;", split into columns, or null.
     */
    private static String[] termRow(List<String> roll) {
        for (String raw : roll) {
            if (raw.startsWith("term;")) {
                return raw.split(";");
            }
        }
        return null;
    }

    private static final int DEFAULT_MIN_TERM = 30;
    private static final int DRIFT_FIELD = 23;

    /** The weekly drift cap on the bench's term row; 0 when absent. */
    public static int driftWeeklyCap() {
        return termNumber(DRIFT_FIELD);
    }

    /** The calm days on the bench's term row; 0 when absent. */
    public static int calmDays() {
        // Calm days are in term column 24; the drift cap is in DRIFT_FIELD, 23.
        return termNumber(24);
    }

    /** The drift days for a 0-based {@code layer}, clamped to the last listed layer; 0 when none are listed. */
    public static int driftDays(int layer) {
        int layers = termNumber(25);
        if (layers <= 0) {
            return 0;
        }
        return termNumber(26 + Math.max(0, Math.min(layer, layers - 1)));
    }

    public static int seasonedHours() { return termNumber(8); }

    public static int seasonedDays() { return termNumber(9); }

    /**
     * Any missing or unreadable column becomes 0.
     */
    private static int termNumber(int field) {
        String[] term = termRow();
        if (term == null || term.length <= field) {
            return 0;
        }
        try {
            return Integer.parseInt(term[field]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** Where each court number lives on the term row, and the value used when the row lacks it. */
    public enum CourtRule {
        CONTEST_MINUTES(13, 30),
        ABSTAIN_HOURS(14, 48),
        DORMANT_DAYS(15, 30),
        JUDGE_PER_ACTIVE(16, 2),
        REAPER_PER_ACTIVE(17, 8),
        REAPER_PER_RENEGADE(18, 2),
        ASSEMBLY_MIN(19, 2),
        DEFAULT_JUDGMENT(20, 1),
        ASSEMBLY(21, 1),
        EXILE_NEEDED(22, 5);

        final int field;
        final int fallback;

        CourtRule(int field, int fallback) {
            this.field = field;
            this.fallback = fallback;
        }
    }

    /**
     * A court number from the bench's term row. Booleans read as 1 or 0; a missing or unreadable
     * value falls back to the rule's default.
     */
    public static int courtRule(CourtRule rule) {
        String[] term = termRow();
        if (term == null || term.length <= rule.field) {
            return rule.fallback;
        }
        String raw = term[rule.field];
        if (raw.equals("true") || raw.equals("false")) {
            return Boolean.parseBoolean(raw) ? 1 : 0;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return rule.fallback;
        }
    }

    /** The bench floor from the term row; 3 when absent. */
    public static int benchFloor() {
        String[] term = termRow();
        if (term == null || term.length <= 5) {
            return 3;
        }
        try {
            return Integer.parseInt(term[5]);
        } catch (NumberFormatException ignored) {
            return 3;
        }
    }

    /**
     * This reads the reaper roll's term row, not the bench's, and takes its column 4.
     */
    public static int reaperSeatCount() {
        String[] term = termRow(reaperRows());
        if (term == null || term.length <= 4) {
            return 0;
        }
        try {
            return Integer.parseInt(term[4]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public static long termEndsAt() {
        return termEndsAt(bench);
    }

    /**
     * Reads column 6 of the given roll's term row; 0 means none is known.
     */
    public static long termEndsAt(List<String> roll) {
        String[] term = termRow(roll);
        if (term == null || term.length <= 6) {
            return 0L;
        }
        try {
            return Long.parseLong(term[6]);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /** The minimum term in minutes from the term row, at least 1. */
    public static int minTermMinutes() {
        // Column 10 is clamped to at least 1, so 0 or a negative value becomes 1. A missing or
        // unreadable value gives 30.
        String[] term = termRow();
        if (term == null || term.length <= 10) {
            return DEFAULT_MIN_TERM;
        }
        try {
            return Math.max(1, Integer.parseInt(term[10]));
        } catch (NumberFormatException notANumber) {
            return DEFAULT_MIN_TERM;
        }
    }

    /** Whether this player, or a body they may bind, has set a barring flag. */
    public static boolean anyClosedOfMine() {
        UUID me = selfId();
        if (me == null) {
            return false;
        }
        if (barredBy.containsKey(me)) {
            return true;
        }
        for (Group group : boundable()) {
            if (barredBy.containsKey(group.id())) {
                return true;
            }
        }
        return false;
    }

    /** Notices that report a complaint this player just filed. */
    private static final Set<String> CASE_FILED = Set.of(
            "polis.msg.case_filed", "polis.msg.case_debt_filed",
            "polis.msg.case_promise_filed", "polis.msg.case_filed_no_bench");
    /**
     * How long after a filing notice a new case may still be jumped to.
     */
    private static final long CASE_JUMP_MILLIS = 10_000L;
    /**
     * -1 means no filing is waiting. notice() sets it.
     */
    private static long caseFiledAt = -1L;
    /**
     * The value of revision when the filing notice arrived. The case roll counts as refreshed once
     * revision has moved past it.
     */
    private static long caseFiledRevision = -1L;
    private static final int PROFILE_ANSWERS_KEPT = 64;

    /**
     * The id of the open complaint just filed, once the case roll has refreshed since the filing
     * notice and within a few seconds of it; -1 otherwise. Answers at most once per filing.
     */
    public static long freshComplaint() {
        if (caseFiledAt < 0L) {
            return -1L;
        }
        if (Util.getMillis() - caseFiledAt > CASE_JUMP_MILLIS) {
            caseFiledAt = -1L;
            return -1L;
        }
        if (revision == caseFiledRevision) {
            return -1L;
        }
        caseFiledAt = -1L;
        for (String raw : cases) {
            String[] parts = raw.split(";");
            if (parts.length > 9 && caseOpen(parts) && Boolean.parseBoolean(parts[9])) {
                try {
                    return Long.parseLong(parts[0]);
                } catch (NumberFormatException notANumber) {
                    return -1L;
                }
            }
        }
        return -1L;
    }

    /** Whether a case row is still open: filed, voting or dormant. */
    public static boolean caseOpen(String[] parts) {
        // Column 7 is the case status; each of the three states listed counts as open.
        return parts.length > 7
                && (parts[7].equals("FILED") || parts[7].equals("VOTING")
                || parts[7].equals("DORMANT"));
    }

    public static boolean caseDormant(String[] parts) {
        return parts.length > 7 && parts[7].equals("DORMANT");
    }

    public static List<String> cases() {
        return cases;
    }

    /** The newest decision time among closed cases on this contract, or 0 when there is none. */
    public static long lastDecisionOn(String contractId) {
        if (contractId == null || contractId.isEmpty()) {
            return 0L;
        }
        long last = 0L;
        for (String raw : cases) {
            String[] parts = raw.split(";");
            if (parts.length > 45
                    && !caseOpen(parts)
                    && contractId.equals(parts[24])) {
                try {
                    last = Math.max(last, Long.parseLong(parts[45]));
                } catch (NumberFormatException ignored) {
                    // an unreadable time counts as no decision
                }
            }
        }
        return last;
    }

    /** Who a docket row is between. */
    public record CaseParties(UUID complainant, UUID accused) {
    }

    /**
     * Column 35 is the complainant and column 36 the accused; either is null when missing or
     * unreadable.
     */
    public static CaseParties casePartiesOf(String[] parts) {
        return new CaseParties(idAt(parts, 35), idAt(parts, 36));
    }

    /** The parties to a docket case by id, from the roll on hand — null when the case is not on it. */
    public static CaseParties caseParties(long caseId) {
        // The trailing semicolon keeps id 12 from matching a row for case 123.
        String prefix = caseId + ";";
        for (String raw : cases) {
            if (raw.startsWith(prefix)) {
                return casePartiesOf(raw.split(";"));
            }
        }
        return null;
    }

    private static UUID idAt(String[] parts, int index) {
        if (parts.length <= index || parts[index].isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(parts[index]);
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    /**
     * One player's profile as the server answered it, with a revision so a second answer for the
     * same player still repaints.
     */
    public record ProfileAnswer(UUID player, TrustProfile trust, List<String> rows, long revision) {
        /**
         * Returns the first row that starts with the tag and a semicolon, split into columns, or
         * null.
         */
        public String[] row(String tag) {
            String prefix = tag + ";";
            for (String raw : rows) {
                if (raw.startsWith(prefix)) {
                    return raw.split(";");
                }
            }
            return null;
        }

        /**
         * "true" reads as 1, "false" and empty read as 0, and a missing row, a missing column or
         * unreadable text reads as 0.
         */
        public long number(String tag, int index) {
            String[] parts = row(tag);
            if (parts == null || parts.length <= index) {
                return 0L;
            }
            String value = parts[index];
            if ("true".equals(value)) {
                return 1L;
            }
            if ("false".equals(value) || value.isEmpty()) {
                return 0L;
            }
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException notANumber) {
                return 0L;
            }
        }
    }

    /**
     * An access-ordered map: every get or put counts as a use, and once it holds more than 64
     * answers the least recently used one is dropped.
     */
    private static final Map<UUID, ProfileAnswer> profileAnswers =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, ProfileAnswer> eldest) {
                    return size() > PROFILE_ANSWERS_KEPT;
                }
            };
    /**
     * When each player's profile was last asked for. An entry stays until that player's answer
     * arrives or the profiles are forgotten.
     */
    private static final Map<UUID, Long> profilesAsked = new HashMap<>();
    private static long profileRevision;

    private static final long PROFILE_ASK_MILLIS = 5_000L;

    /**
     * Asks the server for a player's profile, at most once every few seconds per player. Returns
     * whether a request went out.
     */
    public static boolean askProfile(UUID player) {
        if (player == null) {
            return false;
        }
        long now = Util.getMillis();
        Long asked = profilesAsked.get(player);
        if (asked != null && now - asked < PROFILE_ASK_MILLIS) {
            return false;
        }
        profilesAsked.put(player, now);
        Net.toServer(new PolisPayloads.SimpleAction("profile", player.toString()));
        return true;
    }

    /**
     * Removing the ask entry lets the player be asked again right away. The revision bumps before
     * the answer is stored, so each answer carries a new, higher number.
     */
    public static void profile(UUID player, TrustProfile trust, List<String> rows) {
        if (player == null) {
            return;
        }
        profilesAsked.remove(player);
        profileRevision++;
        profileAnswers.put(player, new ProfileAnswer(player, trust, List.copyOf(rows), profileRevision));
    }

    public static ProfileAnswer profileAnswer(UUID player) {
        return player == null ? null : profileAnswers.get(player);
    }

    public static boolean profileAsked(UUID player) {
        return player != null && profilesAsked.containsKey(player);
    }

    public static long profileRevision() {
        return profileRevision;
    }

    /**
     * Bumping profileRevision makes screens that show profiles notice the cleared cache.
     */
    private static void forgetProfiles() {
        profileAnswers.clear();
        profilesAsked.clear();
        profileRevision++;
    }

    /** One live intrusion: who, where, and how many marks. */
    public record Intrusion(long id, String who, int blockX, int blockZ, int marks) {
    }


    /**
     * The day's deed rows from the last dayBook push.
     */
    private static List<String> deeds = new ArrayList<>();
    /**
     * A count that comes with the deed rows; it is shown through deedsMore().
     */
    private static int deedsMore;
    private static boolean deedsMayRead = true;
    private static boolean deedsAsked;
    private static long deedsRevision;

    private static PolisPayloads.LogSessions logSessions;
    private static PolisPayloads.LogSession logSession;
    private static PolisPayloads.BlockHistory blockHistory;
    private static PolisPayloads.RestorePreview restorePreview;
    private static PolisPayloads.LogAccess logAccess;
    private static PolisPayloads.RestoreStatus restoreStatus;
    /**
     * Local time at which cached log answers are dropped again after a finished restore; 0 means
     * none is scheduled.
     */
    private static long restoreRefreshAt;
    /**
     * 0 means log access has never been asked for on this connection.
     */
    private static long accessAskedAt;

    public static void dayBook(List<String> rows, int more, boolean mayRead) {
        deeds = rows;
        deedsMore = more;
        deedsMayRead = mayRead;
        deedsRevision++;
    }

    /** Asks the server which log rights this player holds, at most once every five seconds. */
    public static void requestLogAccess() {
        // Limited to one ask every 5 seconds by wall-clock time; the first ask always goes out.
        long now = System.currentTimeMillis();
        if (accessAskedAt == 0L || now - accessAskedAt >= 5_000L) {
            accessAskedAt = now;
            net.lordedex.net.Net.toServer(
                    new net.lordedex.net.PolisPayloads.SimpleAction("log_access", ""));
        }
    }

    public static void forgetRestorePreview() {
        restorePreview = null;
    }

    public static boolean logAccessKnown() {
        return logAccess != null;
    }

    public static boolean investigatesLog() {
        return logAccess != null && logAccess.investigate();
    }

    public static boolean restoresLog() {
        return logAccess != null && logAccess.restore();
    }

    public static List<String> logHolders() {
        return logAccess == null ? List.of() : logAccess.holders();
    }

    /**
     * An answer equal to the held one changes nothing. Losing the investigate right drops every
     * cached log answer, so nothing read under that right stays on screen.
     */
    public static void logAccess(PolisPayloads.LogAccess answer) {
        if (answer.equals(logAccess)) {
            return;
        }
        if (logAccess != null && logAccess.investigate() && !answer.investigate()) {
            forgetLog();
        }
        logAccess = answer;
        logRevision++;
    }

    /**
     * A finished restore drops cached log answers now and schedules settleRestore to drop them
     * again 3 seconds later. A non-empty reason is shown as an error notice.
     */
    public static void restoreStatus(PolisPayloads.RestoreStatus answer) {
        restoreStatus = answer;
        if (answer.finished()) {
            // A finished restore changed the records: drop cached answers now and again shortly.
            restoreRefreshAt = System.currentTimeMillis() + 3_000L;
            forgetLog();
            if (!answer.reason().isEmpty()) {
                notice(answer.reason(), List.of(), true);
            }
        }
        logRevision++;
    }

    /** Drops cached log answers once the delay after a finished restore has passed. */
    public static void settleRestore() {
        // Has an effect only when called after the scheduled time; clearing the time first makes
        // it run once per restore.
        if (restoreRefreshAt != 0L && System.currentTimeMillis() >= restoreRefreshAt) {
            restoreRefreshAt = 0L;
            forgetLog();
        }
    }

    public static PolisPayloads.RestoreStatus restoreStatus() {
        return restoreStatus;
    }
    private static final int LOG_ANSWERS = 24;
    /**
     * Log answers by query, access-ordered, keeping the 24 most recently used.
     */
    private static final LinkedHashMap<String, PolisPayloads.LogSessions> logAnswers =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<String, PolisPayloads.LogSessions> eldest
                ) {
                    return size() > LOG_ANSWERS;
                }
            };
    private static long logRevision;
    /**
     * Bumps on each forgetLog, so a screen can tell that answers it read earlier were dropped.
     */
    private static long logEpoch;

    /** Bumps whenever cached log answers are dropped. */
    public static long logEpoch() {
        return logEpoch;
    }

    public static long logRevision() {
        return logRevision;
    }

    /**
     * Becomes the current answer and is also cached under its query for logAnswer.
     */
    public static void logSessions(PolisPayloads.LogSessions answer) {
        logSessions = answer;
        logAnswers.put(answer.query(), answer);
        logRevision++;
    }

    public static PolisPayloads.LogSessions logSessions() {
        return logSessions;
    }

    public static PolisPayloads.LogSessions logAnswer(String query) {
        return logAnswers.get(query);
    }

    /**
     * Clears the cached query answers and every current log view, and bumps both counters.
     */
    public static void forgetLog() {
        logEpoch++;
        logAnswers.clear();
        logSessions = null;
        logSession = null;
        blockHistory = null;
        restorePreview = null;
        logRevision++;
    }

    public static void logSession(PolisPayloads.LogSession answer) {
        logSession = answer;
        logRevision++;
    }

    public static PolisPayloads.LogSession logSession() {
        return logSession;
    }

    public static void blockHistory(PolisPayloads.BlockHistory answer) {
        blockHistory = answer;
        logRevision++;
    }

    public static PolisPayloads.BlockHistory blockHistory() {
        return blockHistory;
    }

    public static void restorePreview(PolisPayloads.RestorePreview answer) {
        restorePreview = answer;
        logRevision++;
    }

    public static PolisPayloads.RestorePreview restorePreview() {
        return restorePreview;
    }

    public static int deedsMore() {
        return deedsMore;
    }

    public static List<String> deeds() {
        return deeds;
    }

    /** Whether the server let this player read the day's deeds. */
    public static boolean deedsMayRead() {
        return deedsMayRead;
    }

    public static boolean deedsAsked() {
        return deedsAsked;
    }

    public static void askedForDeeds() {
        deedsAsked = true;
    }

    public static long deedsRevision() {
        return deedsRevision;
    }

    /**
     * Resets the read permission to true, so deedsMayRead() reports true until the server answers
     * again.
     */
    public static void forgetDeeds() {
        deeds = new ArrayList<>();
        deedsMore = 0;
        deedsMayRead = true;
        deedsAsked = false;
        deedsRevision++;
    }

    /**
     * The offence whose evidence is held; -1 means none.
     */
    private static long evidenceOf = -1L;
    private static List<String> evidenceActs = new ArrayList<>();
    private static int evidenceDropped;
    private static boolean evidenceMayRead = true;
    private static long evidenceRevision;

    /** The server's journal entries for one offence. */
    public static void evidence(long offenceId, List<String> acts, int dropped, boolean mayRead) {
        evidenceOf = offenceId;
        evidenceActs = acts;
        evidenceDropped = dropped;
        evidenceMayRead = mayRead;
        evidenceRevision++;
    }

    public static boolean hasEvidence(long offenceId) {
        return evidenceOf == offenceId;
    }

    /** False when the server refused to show the journal. */
    public static boolean mayReadEvidence() {
        return evidenceMayRead;
    }

    public static long evidenceRevision() {
        return evidenceRevision;
    }

    public static List<String> evidenceActs() {
        return evidenceActs;
    }

    public static int evidenceDropped() {
        return evidenceDropped;
    }

    public static void forgetEvidence() {
        evidenceOf = -1L;
        evidenceActs = new ArrayList<>();
        evidenceDropped = 0;
        evidenceMayRead = true;
        evidenceRevision++;
    }

    /** Live intrusion offences, nearest chunk first. */
    public static List<Intrusion> liveIntrusions() {
        List<Intrusion> live = new ArrayList<>();
        for (String line : offences) {
            String[] parts = line.split(";");
            if (parts.length >= 12 && "h".equals(parts[9]) && "true".equals(parts[11])
                    && !"true".equals(parts[8])) {
                try {
                    live.add(new Intrusion(Long.parseLong(parts[0]), parts[1],
                            Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
                            Integer.parseInt(parts[7])));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        live.sort((a, b) -> Integer.compare(distanceTo(a), distanceTo(b)));
        return live;
    }

    /**
     * Chunk distance is the sum of the x and z chunk differences, with floorDiv so negative blocks
     * map correctly. With the player in chunk (0,0), an intrusion at block (-17, 40) is in chunk
     * (-2, 2), giving 4.
     */
    private static int distanceTo(Intrusion intrusion) {
        return Math.abs(Math.floorDiv(intrusion.blockX(), 16) - chunkX())
                + Math.abs(Math.floorDiv(intrusion.blockZ(), 16) - chunkZ());
    }

    public static List<String> offences() {
        return offences;
    }

    /**
     * Returns 0 with no player, which is the same as standing in chunk 0.
     */
    public static int chunkX() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me == null ? 0 : me.chunkPosition().x;
    }

    public static int chunkZ() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me == null ? 0 : me.chunkPosition().z;
    }

    /** The player's exact position, or 0 with no player. */
    public static double blockX() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me == null ? 0.0 : me.getX();
    }

    public static double blockZ() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me == null ? 0.0 : me.getZ();
    }

    /** The title of the player's chunk; null on unheld or dark ground. */
    public static Title under() {
        return heldAtChunk(chunkX(), chunkZ());
    }

    /** The title at a chunk, hidden where the veil darkens it. */
    public static Title heldAtChunk(int chunkX, int chunkZ) {
        // A dark chunk hides its title even when the index holds one.
        return darkChunk(chunkX, chunkZ) ? null : titleAtChunk(chunkX, chunkZ);
    }

    /** Whether a complete land book has arrived. */
    public static boolean landKnown() {
        return bookRead;
    }

    /**
     * Applies one piece of the land book. A whole book collects into `pending` and replaces
     * register only when its last piece lands; other pieces edit register directly, or go into
     * `pending` if a whole book is in progress. Removals run before additions, so a key in both
     * lists ends up present. titles and the indexes change only on the last piece.
     */
    public static void applyBook(boolean whole, List<Title> changed, List<String> gone, boolean last) {
        // Without a known dimension, reindex would index no titles for the current dimension.
        settleWorld();
        if (whole) {
            pending = new LinkedHashMap<>();
        }
        Map<String, Title> into = pending != null ? pending : register;
        for (String key : gone) {
            into.remove(key);
        }
        for (Title title : changed) {
            into.put(title.key(), title);
        }
        // Register and titles stay as they were between pieces.
        if (!last) {
            return;
        }
        if (pending != null) {
            register.clear();
            register.putAll(pending);
            pending = null;
        }
        bookRead = true;
        titles = List.copyOf(register.values());
        reindex();
    }

    private static Map<String, Title> pending;

    private static long landRevision;

    /**
     * Also clears fare, grace, hunt state, barring, seats and the known dimension. reindex then
     * empties the indexes and bumps the land counters.
     */
    public static void forgetLand() {
        register.clear();
        pending = null;
        titles = List.of();
        bookRead = false;
        fare = 0;
        graceHolder = null;
        huntSeconds = 0;
        huntAcross = 0;
        huntCell = null;
        forgetHuntProjection();
        world = "";
        barredBy = Map.of();
        seats = Map.of();
        reindex();
    }

    /** Clears everything learned from the current connection. */
    public static void forgetConnection() {
        // Forgets everything tied to this connection.
        logAccess = null;
        restoreStatus = null;
        accessAskedAt = 0L;
        restoreRefreshAt = 0L;
        contracts = new ArrayList<>();
        own = new ArrayList<>();
        contractArchive.clear();
        contractsPending = null;
        orders = new ArrayList<>();
        quotes = new LinkedHashMap<>();
        profiles = new ArrayList<>();
        groups = new ArrayList<>();
        self = new TrustProfile();
        barred = new ArrayList<>();
        charters = new ArrayList<>();
        offences = new ArrayList<>();
        cases = new ArrayList<>();
        bench = new ArrayList<>();
        enclosures = new ArrayList<>();
        debts = new ArrayList<>();
        arrears = new ArrayList<>();
        invitations = List.of();
        ridesFree = Set.of();
        veilRows = List.of();
        veil = Veil.open();
        renegades = Map.of();
        reaperRows = List.of();
        seeps = List.of();
        seepPoints = Map.of();
        archive = List.of();
        quarry = List.of();
        readingSeenAt = Map.of();
        hunted = Set.of();
        rang = false;
        darkMarket = List.of();
        darkMarketHeard = false;
        lotRows = List.of();
        lotStacks = List.of();
        shownLots = null;
        lotsHeard = false;
        freight = List.of();
        freightHeard = false;
        oilIndex = List.of();
        oilIndexHeard = false;
        unread = 0;
        balance = 0;
        account = 0;
        stored = 0;
        moved = 0;
        standard = 0;
        serverTime = 0;
        syncedAt = 0;
        history.clear();
        // Enclosures were cleared just above, so this empties the corridor sets before forgetLand
        // resets the dimension.
        reindexCorridors();
        forgetLand();
        forgetStock();
        forgetSales();
        forgetDeeds();
        forgetLog();
        forgetEvidence();
        forgetProfiles();
        statementRows = new ArrayList<>();
        orderRows = new ArrayList<>();
        statementArrived = false;
        statementRevision++;
        inboxRows = new ArrayList<>();
        inboxSeenAt = 0L;
        inboxArrived = false;
        inboxRevision++;
        revision++;
    }

    /** Whether a projected clock exists yet — false until the first sync lands. */
    public static boolean synced() {
        // Before the first sync, syncedAt is 0.
        return syncedAt > 0L;
    }

    /**
     * Returns the first title marked as a homestead and held by this player, across every
     * dimension.
     */
    public static Title homestead() {
        UUID me = selfId();
        if (me == null) {
            return null;
        }
        for (Title title : titles) {
            if (title.homestead() && me.equals(title.owner())) {
                return title;
            }
        }
        return null;
    }

    /** Constant-time lookup of a titled chunk in the current dimension. */
    public static Title titleAtChunk(int x, int z) {
        return byChunk.get(chunkKey(x, z));
    }

    /**
     * Puts x in the upper 32 bits and z in the lower 32 bits. The mask keeps a negative z from
     * sign-extending over x. For example, x=1 and z=-1 give 0x00000001FFFFFFFF.
     */
    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Bumps whenever titles are reindexed or barring, seats, price index, veil or commons change. */
    public static long landRevision() {
        return landRevision;
    }

    /** Bumps only when the title index is rebuilt. */
    public static long titleRevision() {
        return titleRevision;
    }

    private static long titleRevision;

    /**
     * Rebuilds every title index from titles. byChunk takes only the current dimension, and a
     * later title with the same chunk replaces an earlier one. The sale list and the per-owner
     * plot counts cover every dimension. Both land counters bump.
     */
    private static void reindex() {
        landRevision++;
        titleRevision++;
        String dimension = dimension();
        byChunk.clear();
        heldByOwner.clear();
        List<Title> world = new ArrayList<>();
        List<Title> offered = new ArrayList<>();
        for (Title title : titles) {
            if (title.dimension().equals(dimension)) {
                world.add(title);
                byChunk.put(chunkKey(title.chunkX(), title.chunkZ()), title);
            }
            if (title.forSale()) {
                offered.add(title);
            }
            if (!title.homestead() && title.owner() != null) {
                // Homesteads and unheld titles are left out of the plot count.
                heldByOwner.merge(title.owner(), 1, Integer::sum);
            }
        }
        here = List.copyOf(world);
        forSale = List.copyOf(offered);
    }

    /** Titles listed for sale, in every dimension. */
    public static List<Title> forSale() {
        return forSale;
    }

    private static List<Title> forSale = List.of();

    /** How many non-homestead plots a holder owns, counted when the titles are indexed. */
    public static int plotsOf(UUID holder) {
        return holder == null ? 0 : heldByOwner.getOrDefault(holder, 0);
    }

    /**
     * Non-homestead plot counts per holder, rebuilt by reindex.
     */
    private static final Map<UUID, Integer> heldByOwner = new HashMap<>();

    /** Titles in the player's current dimension. */
    public static List<Title> here() {
        return here;
    }

    public static String dimension() {
        return world;
    }

    /** Outposts pushed through the API, with their names cleaned. */
    public static List<Outpost> outposts() {
        List<Outpost> pushed = PolisApi.outposts();
        // This compares references: the cleaned list is rebuilt only when PolisApi hands back a
        // different list object, not when the same list's contents change.
        if (pushed != outpostsPushed) {
            // Cleaned once per push rather than on every read.
            List<Outpost> cleaned = new ArrayList<>(pushed.size());
            for (Outpost outpost : pushed) {
                cleaned.add(new Outpost(outpost.dimension(), outpost.x(), outpost.y(),
                        outpost.z(), Naming.clean(outpost.name()), outpost.party(),
                        outpost.state(), outpost.runway(), outpost.asOf(), outpost.open()));
            }
            outpostsPushed = pushed;
            outpostsCleaned = List.copyOf(cleaned);
        }
        return outpostsCleaned;
    }

    private static List<Outpost> outpostsPushed = List.of();
    private static List<Outpost> outpostsCleaned = List.of();

    /**
     * How many characters of the id string are shown when a party has no name.
     */
    private static final int PARTY_ID_PREFIX = 8;

    /** A party's display name: its body's name, then its profile name, then a short id prefix. */
    public static String partyName(UUID party) {
        if (party == null) {
            return "";
        }
        Group body = groupById(party);
        if (body != null) {
            return Naming.clean(body.name());
        }
        TrustProfile profile = profileOf(party);
        if (profile != null && profile.name() != null && !profile.name().isBlank()) {
            return Naming.clean(profile.name());
        }
        return party.toString().substring(0, PARTY_ID_PREFIX);
    }

    public static String outpostLabel(Outpost outpost) {
        String party = partyName(outpost.party());
        // A blank outpost name, or one equal to the party name ignoring case, shows the party name
        // alone.
        if (outpost.name().isBlank() || outpost.name().equalsIgnoreCase(party)) {
            return party;
        }
        return outpost.name() + " · " + party;
    }

    /**
     * The dimension is "" when there is no level. A change rebuilds both the title index and the
     * corridor sets for the new dimension.
     */
    public static void watchWorld() {
        ClientLevel level = Minecraft.getInstance().level;
        String now = level == null ? "" : level.dimension().location().toString();
        if (!now.equals(world)) {
            world = now;
            reindex();
            reindexCorridors();
        }
    }

    /** Picks up the current dimension before land data is written, if none is known yet. */
    private static void settleWorld() {
        if (world.isEmpty()) {
            watchWorld();
        }
    }

    /**
     * The current dimension id; "" until a level has been seen.
     */
    private static String world = "";

    private static final int NOTICE_HISTORY = 24;

    /**
     * The money standard. The land counter compares its price index across syncs.
     */
    private static long standard;
    private static long inboxSeenAt;
    /**
     * Counts every notice taken in; notice() bumps it.
     */
    private static long noticesHeard;
    private static List<String> statementRows = new ArrayList<>();
    private static List<String> inboxRows = new ArrayList<>();

    public static Title titleByKey(String key) {
        // Looks in the full register, so a title from any dimension can be found.
        return key == null ? null : register.get(key);
    }

    /** The bodies this player may bind. */
    public static List<Group> boundable() {
        // Returns a new list each call, so changes to it do not reach groups.
        List<Group> result = new ArrayList<>();
        UUID me = selfId();
        if (me == null) {
            return result;
        }
        for (Group group : groups) {
            if (group.canBind(me)) {
                result.add(group);
            }
        }
        return result;
    }

    /** The server time projected from the last sync. */
    public static long now() {
        return serverTime + (System.currentTimeMillis() - syncedAt);
    }

    /** A server notice, kept as its key and arguments so it renders in the current language. */
    public record Announcement(String key, List<String> args, boolean error, long at,
                               long shown) {
        /**
         * Localised on each call, so a language change shows at once.
         */
        public String text() {
            // The second argument of a dark-market purchase is an item id; show its name.
            if (key.equals("polis.msg.dark_bought") && args.size() > 1) {
                List<String> said = new ArrayList<>(args);
                said.set(1, ItemPickerModal.displayName(args.get(1)));
                return I18n.get(key, said.toArray());
            }
            return I18n.get(key, args.toArray());
        }
    }

    private static final ArrayDeque<Announcement> history = new ArrayDeque<>();

    /** Records a notice, newest first, keeping only the latest few. */
    public static void notice(String key, List<String> args, boolean error) {
        if (key.isEmpty()) {
            return;
        }
        // A filed-case notice opens the short window in which the new case is jumped to.
        if (!error && CASE_FILED.contains(key)) {
            caseFiledAt = Util.getMillis();
            caseFiledRevision = revision;
        }
        noticesHeard++;
        history.addFirst(new Announcement(key, List.copyOf(args), error, now(),
                Util.getMillis()));
        while (history.size() > NOTICE_HISTORY) {
            history.removeLast();
        }
    }

    /** Monotonic — bumps on every notice, including one filling a full ring (size() does not move there). */
    public static long noticesHeard() {
        return noticesHeard;
    }

    public static List<Announcement> history() {
        // Returns a copy, so callers cannot change the ring.
        return new ArrayList<>(history);
    }

    public static int historySize() {
        return history.size();
    }

    public static List<String> charters() {
        return charters;
    }

    public static List<String> bench() {
        return bench;
    }

    /** A debt between two parties: who owes whom, how much, over how many chunks. */
    public record Debt(long id, UUID payer, String payerName, UUID holder, String holderName,
                       int owed, int chunks, long lastAt) {
        public boolean owedBy(UUID who) {
            return payer.equals(who);
        }
    }

    /**
     * Rows are id, payer id, payer name, holder id, holder name, owed, chunks and last time. Rows
     * shorter than 8 columns, or with a bad id or number, are skipped. The list is parsed again on
     * every call.
     */
    public static List<Debt> debts() {
        List<Debt> open = new ArrayList<>();
        for (String line : debts) {
            String[] parts = line.split(";");
            if (parts.length < 8) {
                continue;
            }
            try {
                open.add(new Debt(Long.parseLong(parts[0]), UUID.fromString(parts[1]), parts[2],
                        UUID.fromString(parts[3]), parts[4], Integer.parseInt(parts[5]),
                        Integer.parseInt(parts[6]), Long.parseLong(parts[7])));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return open;
    }

    /** A block position listed on an arrears row. */
    public record Spot(int blockX, int blockZ) {
    }

    public record Arrears(String parcel, int chunks, int debt, int derelict,
                          int blockX, int blockZ, List<Spot> spots,
                          String dimension) {


        /**
         * Compares against the player's current dimension at the time of the call.
         */
        public boolean here() {
            return dimension.equals(ClientState.dimension());
        }
        public boolean lost() {
            return derelict > 0;
        }

        public boolean named() {
            return !parcel.isEmpty();
        }




        /** Chunks beyond those listed as spots. */
        public int unlisted() {
            // For example, 5 chunks with 3 listed spots gives 2. It never goes below 0.
            return Math.max(0, chunks - spots.size());
        }

        /** Whether {@code who} holds the title at this parcel's position, in the parcel's dimension. */
        public boolean heldBy(UUID who) {
            // Uses the indexed lookup when the parcel is in the current dimension. Otherwise, or
            // on a miss, it scans every title for the parcel's chunk and dimension. The parcel
            // position is turned into a chunk with floorDiv.
            if (who == null) {
                return false;
            }
            int chunkX = Math.floorDiv(blockX, 16);
            int chunkZ = Math.floorDiv(blockZ, 16);
            Title title = here() ? titleAtChunk(chunkX, chunkZ) : null;
            if (title == null) {
                // Not indexed here: search every title for the parcel's chunk and dimension.
                for (Title candidate : ClientState.titles()) {
                    if (candidate.chunkX() == chunkX && candidate.chunkZ() == chunkZ
                            && dimension.equals(candidate.dimension())) {
                        title = candidate;
                        break;
                    }
                }
            }
            return title != null && who.equals(title.owner());
        }
    }

    public static List<Arrears> arrears() {
        List<Arrears> behind = new ArrayList<>();
        for (String line : arrears) {
            // The -1 limit keeps trailing empty columns, so a row with an empty spot list still
            // reaches 7 columns.
            String[] parts = line.split(";", -1);
            if (parts.length < 7) {
                continue;
            }
            try {
                behind.add(new Arrears(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]),
                        spotsIn(parts[6]),
                        // Rows without a dimension column are taken as the current dimension.
                        parts.length > 7 ? parts[7] : dimension()));
            } catch (NumberFormatException ignored) {
            }
        }
        return behind;
    }

    /**
     * A blank list gives no spots. Pairs that lack a colon or hold bad numbers are skipped.
     */
    private static List<Spot> spotsIn(String raw) {
        List<Spot> spots = new ArrayList<>();
        if (raw.isBlank()) {
            return spots;
        }
        for (String pair : raw.split(",")) {
            String[] xz = pair.split(":");
            if (xz.length >= 2) {
                try {
                    spots.add(new Spot(Integer.parseInt(xz[0]), Integer.parseInt(xz[1])));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return spots;
    }

    public static int unread() {
        return unread;
    }

    /** An inbox post, rendered from its key when read so a language change shows. */
    public record Post(long at, String link, String key, List<String> args, int more, boolean grave) {
        public String text() {
            String said = I18n.get(key, args.toArray());
            // A positive count appends the plural "more" phrase after the localised text.
            return more <= 0 ? said : said + " · " + Plural.get("polis.ui.inbox_more", more);
        }
    }

    /**
     * Trims the text first; unreadable text gives the fallback.
     */
    private static int parseIntOr(String raw, int otherwise) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException notANumber) {
            return otherwise;
        }
    }


    private static List<String> orderRows = new ArrayList<>();
    private static long statementRevision;
    private static boolean statementArrived;

    /**
     * Rows hold the money movements and orders the standing orders. Both are kept raw and parsed
     * on each read.
     */
    public static void statement(List<String> rows, List<String> orders) {
        statementRows = rows;
        orderRows = orders;
        statementArrived = true;
        statementRevision++;
    }

    /** The standing order set toward a body under a mandate; 0 when none. */
    public static int bodyOrder(UUID body, Mandate mandate) {
        String[] row = bodyOrderRow(body, mandate);
        if (row == null) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(row[3]));
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    /** Who set the standing order toward a body under a mandate; empty when unknown. */
    public static String bodyOrderSetter(UUID body, Mandate mandate) {
        // Column 4 holds the setter's name; shorter rows give "".
        String[] row = bodyOrderRow(body, mandate);
        return row != null && row.length >= 5 ? row[4] : "";
    }

    /**
     * Matches "for;body id;mandate name" rows. The body is compared through its string form.
     */
    private static String[] bodyOrderRow(UUID body, Mandate mandate) {
        for (String line : orderRows) {
            String[] parts = line.split(";", -1);
            if (parts.length >= 4 && "for".equals(parts[0]) && parts[1].equals(String.valueOf(body))
                    && parts[2].equals(mandate.name())) {
                return parts;
            }
        }
        return null;
    }

    /** This player's own standing order under a mandate; 0 when none. */
    public static int order(Mandate mandate) {
        for (String line : orderRows) {
            String[] parts = line.split(";", -1);
            if (parts.length >= 2 && parts[0].equals(mandate.name())) {
                try {
                    return Math.max(0, Integer.parseInt(parts[1]));
                } catch (NumberFormatException notANumber) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public static long statementRevision() {
        return statementRevision;
    }

    /** True once a statement has arrived since connecting. */
    public static boolean statementArrived() {
        return statementArrived;
    }

    private static List<String> stockRows = new ArrayList<>();
    private static long stockRevision;
    private static boolean stockArrived;

    public static void stock(List<String> rows) {
        stockRows = rows;
        stockArrived = true;
        stockRevision++;
    }

    public static long stockRevision() {
        return stockRevision;
    }

    public static boolean stockArrived() {
        return stockArrived;
    }

    public static void forgetStock() {
        stockRows = new ArrayList<>();
        stockArrived = false;
        stockRevision++;
    }

    /** One stored line — an empty party is the holder's own. */
    public record Waiting(String party, String itemId, int count) {
        public boolean mine() {
            return party.isEmpty();
        }
    }

    /** The stored stock rows, in the order they arrived. */
    public static List<Waiting> waiting() {
        // Rows shorter than 3 columns or with a bad count are skipped.
        List<Waiting> rows = new ArrayList<>();
        for (String line : stockRows) {
            String[] parts = line.split(";", -1);
            if (parts.length < 3) {
                continue;
            }
            try {
                rows.add(new Waiting(parts[0], parts[1], Integer.parseInt(parts[2])));
            } catch (NumberFormatException ignored) {
            }
        }
        return rows;
    }

    public record Movement(long at, String key, String other, int amount, boolean aside, int times) {
        /**
         * Market movements carry an item id, shown by its display name. The amount is formatted
         * without its sign, and a repeat count above 1 appends the plural "times" phrase.
         */
        public String text() {
            String said = key.equals("polis.move.market") || key.equals("polis.move.dark_market")
                    ? ItemPickerModal.displayName(other) : other;
            String line = I18n.get(key, said, Currency.format(Math.abs(amount)));
            return times <= 1 ? line
                    : line + " · " + Plural.get("polis.ui.move_times", times);
        }
    }

    /**
     * Columns: time, key, other, amount, then an optional aside flag ("1") and repeat count. An
     * unreadable or missing count becomes 1, and values below 1 are raised to 1.
     */
    public static List<Movement> movements() {
        List<Movement> moves = new ArrayList<>();
        for (String line : statementRows) {
            String[] parts = line.split(";", -1);
            if (parts.length < 4) {
                continue;
            }
            try {
                moves.add(new Movement(Long.parseLong(parts[0]), parts[1], parts[2],
                        Integer.parseInt(parts[3]), parts.length >= 5 && "1".equals(parts[4].trim()),
                        parts.length >= 6 ? Math.max(1, parseIntOr(parts[5], 1)) : 1));
            } catch (NumberFormatException ignored) {
            }
        }
        return moves;
    }

    private static long inboxRevision;

    private static boolean inboxArrived;

    private static Map<String, long[]> feeDays = new HashMap<>();

    private static int inboxDropped;

    /**
     * Rows are "item;first;second". The new map replaces the old one completely, so items left out
     * lose their values.
     */
    public static void feeDays(List<String> rows) {
        Map<String, long[]> days = new HashMap<>();
        for (String row : rows) {
            String[] parts = row.split(";");
            if (parts.length < 3) {
                continue;
            }
            try {
                days.put(parts[0], new long[] {Long.parseLong(parts[1]), Long.parseLong(parts[2])});
            } catch (NumberFormatException ignored) {
            }
        }
        feeDays = days;
    }

    /** The two fee-day numbers pushed for an item; {0, 0} when none. */
    public static long[] feeDay(String itemId) {
        // Returns a new {0, 0} array for an unknown item.
        long[] day = feeDays.get(itemId);
        return day == null ? new long[] {0L, 0L} : day;
    }

    public static void inbox(List<String> rows, long seenAt, int dropped) {
        inboxRows = rows;
        inboxSeenAt = seenAt;
        // A negative dropped count is raised to 0.
        inboxDropped = Math.max(0, dropped);
        inboxArrived = true;
        inboxRevision++;
    }

    public static long inboxRevision() {
        return inboxRevision;
    }

    public static long inboxSeenAt() {
        return inboxSeenAt;
    }

    public static int inboxDropped() {
        return inboxDropped;
    }

    /** True once an inbox push has arrived since connecting. */
    public static boolean inboxArrived() {
        return inboxArrived;
    }

    /** The inbox posts, newest first; malformed rows are skipped. */
    public static List<Post> posts() {
        List<Post> posts = new ArrayList<>();
        for (String line : inboxRows) {
            String[] parts = line.split(";", -1);
            if (parts.length < 4) {
                continue;
            }
            try {
                int count = Integer.parseInt(parts[3]);
                List<String> args = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    args.add(4 + i < parts.length ? parts[4 + i] : "");
                }
                int more = 4 + count < parts.length ? parseIntOr(parts[4 + count], 0) : 0;
                boolean grave = 5 + count < parts.length && "1".equals(parts[5 + count].trim());
                posts.add(new Post(Long.parseLong(parts[0]), parts[1], parts[2], args, more, grave));
            } catch (NumberFormatException ignored) {
            }
        }
        java.util.Collections.reverse(posts);
        return posts;
    }

    public static List<Contract> contracts() {
        return contracts;
    }

    /**
     * Same piecewise pattern as applyBook. A whole book collects into contractsPending and
     * replaces the archive on its last piece, removals run before additions, and contracts is
     * rebuilt only on the last piece.
     */
    public static void applyContractBook(boolean whole, List<Contract> changed, List<String> gone, boolean last) {
        if (whole) {
            contractsPending = new LinkedHashMap<>();
        }
        Map<String, Contract> into = contractsPending != null ? contractsPending : contractArchive;
        for (String id : gone) {
            into.remove(id);
        }
        for (Contract contract : changed) {
            into.put(contract.id(), contract);
        }
        if (!last) {
            return;
        }
        if (contractsPending != null) {
            contractArchive.clear();
            contractArchive.putAll(contractsPending);
            contractsPending = null;
        }
        mergeContracts();
    }

    /**
     * Archive entries win over synced ones with the same id. The sort is stable, so among equal
     * creation times the archive entries stay first.
     */
    private static void mergeContracts() {
        List<Contract> merged = new ArrayList<>(contractArchive.values());
        for (Contract contract : own) {
            if (!contractArchive.containsKey(contract.id())) {
                merged.add(contract);
            }
        }
        merged.sort(java.util.Comparator.comparingLong(Contract::createdAt));
        contracts = merged;
    }

    public static List<Order> orders() {
        return orders;
    }

    public record Quote(String itemId, int last, int since, int sales) {
    }

    public static Collection<Quote> quotes() {
        return quotes.values();
    }

    public static Quote quote(String itemId) {
        return quotes.get(itemId);
    }

    /**
     * Rows are item, last, since and sales. A later row for the same item replaces the earlier one
     * but keeps the first one's position.
     */
    private static Map<String, Quote> readQuotes(List<String> rows) {
        Map<String, Quote> read = new LinkedHashMap<>();
        for (String row : rows) {
            String[] parts = row.split(";", -1);
            if (parts.length < 4) {
                continue;
            }
            try {
                read.put(parts[0], new Quote(parts[0], Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
            } catch (NumberFormatException ignored) {
            }
        }
        return read;
    }

    /** The sales history of the one item last asked for. */
    private static String salesOf = "";
    /**
     * Sales for salesOf only. A push for another item replaces them.
     */
    private static List<Trade> sales = new ArrayList<>();
    private static long salesRevision;

    private static List<String> darkMarket = List.of();
    private static boolean darkMarketHeard;

    public static void darkMarket(List<String> wares) {
        darkMarket = List.copyOf(wares);
        darkMarketHeard = true;
    }

    private static boolean lotsHeard;

    /** The raw lot rows and stacks; decoded lots and kinds are cached until the next push. */
    private static List<String> lotRows = List.of();
    private static List<String> lotStacks = List.of();
    private static List<String> lotIndex = List.of();
    private static List<ShownLot> shownLots;
    private static List<LotKind> lotKinds;

    public record ShownLot(long id, boolean open, int price, UUID seller, String sellerName, long listedAt,
                           String itemId, ItemStack stack) {
        /** Whether this open lot was listed by this player or a body they may bind. */
        public boolean mine() {
            // False for waiting lots and when the player's id is unknown. Otherwise the seller
            // must be this player or a group they may bind.
            UUID me = ClientState.selfId();
            if (!open || me == null) {
                return false;
            }
            if (me.equals(seller)) {
                return true;
            }
            for (Group body : ClientState.boundable()) {
                if (body.id().equals(seller)) {
                    return true;
                }
            }
            return false;
        }

        public boolean waiting() {
            return !open;
        }
    }

    public record LotKind(String itemId, int open, int from, long newest, int sold, int median) {
    }

    /**
     * Bumps the board counter and drops both decoded caches, so the next read decodes the new
     * rows.
     */
    public static void lots(List<String> rows, List<String> stacks, List<String> index) {
        boardAnswers++;
        lotRows = List.copyOf(rows);
        lotStacks = List.copyOf(stacks);
        lotIndex = List.copyOf(index);
        shownLots = null;
        lotKinds = null;
        lotsHeard = true;
    }

    public static void forgetLots() {
        lotRows = List.of();
        lotStacks = List.of();
        lotIndex = List.of();
        shownLots = null;
        lotKinds = null;
        lotsHeard = false;
    }

    public static boolean lotsHeard() {
        return lotsHeard;
    }

    /** The lots decoded against the current level; empty and uncached while there is no level. */
    public static List<ShownLot> lots() {
        if (shownLots != null) {
            return shownLots;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return List.of();
        }
        List<ShownLot> read = new ArrayList<>();
        for (int index = 0; index < lotRows.size() && index < lotStacks.size(); index++) {
            String[] parts = lotRows.get(index).split(";", -1);
            if (parts.length >= 6) {
                ItemStack stack = Vanilla.stackOf(lotStacks.get(index), minecraft.level.registryAccess());
                UUID seller;
                try {
                    seller = UUID.fromString(parts[3]);
                } catch (IllegalArgumentException malformed) {
                    continue;
                }
                if (!stack.isEmpty()) {
                    String itemId = Inventories.idOf(stack.getItem());
                    read.add(new ShownLot(parseLong(parts[0]), "1".equals(parts[1]), (int) parseLong(parts[2]),
                            seller, parts[4], parseLong(parts[5]), itemId, stack));
                }
            }
        }
        shownLots = List.copyOf(read);
        return shownLots;
    }

    /**
     * Decoded once per push. Rows with fewer than 4 columns or an empty item id are skipped, and
     * missing sold and median columns become 0.
     */
    public static List<LotKind> lotKinds() {
        if (lotKinds != null) {
            return lotKinds;
        }
        List<LotKind> read = new ArrayList<>();
        for (String row : lotIndex) {
            String[] parts = row.split(";", -1);
            if (parts.length >= 4 && !parts[0].isEmpty()) {
                read.add(new LotKind(parts[0], (int) parseLong(parts[1]), (int) parseLong(parts[2]),
                        parseLong(parts[3]), parts.length > 4 ? (int) parseLong(parts[4]) : 0,
                        parts.length > 5 ? (int) parseLong(parts[5]) : 0));
            }
        }
        lotKinds = List.copyOf(read);
        return lotKinds;
    }

    /**
     * A linear scan of the cached kinds; null when the item has no kind.
     */
    public static LotKind lotKind(String itemId) {
        for (LotKind kind : lotKinds()) {
            if (kind.itemId().equals(itemId)) {
                return kind;
            }
        }
        return null;
    }

    /**
     * Trims, and gives 0 for unreadable text.
     */
    private static long parseLong(String raw) {
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException malformed) {
            return 0L;
        }
    }

    public static void forgetDarkMarket() {
        darkMarket = List.of();
        darkMarketHeard = false;
    }

    public static boolean darkMarketHeard() {
        return darkMarketHeard;
    }

    public static List<String> darkMarket() {
        return darkMarket;
    }

    private static List<String> freight = List.of();
    private static boolean freightHeard;
    /** Bumps on every freight or lot push. */
    private static long boardAnswers;

    public static long boardAnswers() {
        return boardAnswers;
    }

    public static void freight(List<String> jobs) {
        boardAnswers++;
        freight = List.copyOf(jobs);
        freightHeard = true;
    }

    public static void forgetFreight() {
        freight = List.of();
        freightHeard = false;
    }

    public static boolean freightHeard() {
        return freightHeard;
    }

    public static List<String> freight() {
        return freight;
    }

    private static List<String> oilIndex = List.of();
    private static boolean oilIndexHeard;

    public static void oilIndex(List<String> rows) {
        oilIndex = List.copyOf(rows);
        oilIndexHeard = true;
    }

    public static void forgetOilIndex() {
        oilIndex = List.of();
        oilIndexHeard = false;
    }

    public static boolean oilIndexHeard() {
        return oilIndexHeard;
    }

    public static List<String> oilIndex() {
        return oilIndex;
    }

    /**
     * Rows need 5 columns. Column 0 goes into Trade's third argument and column 1 into its second.
     * A sixth column of "0" marks the trade unfair, and any other value or no column counts as
     * fair. Unreadable numbers drop the row.
     */
    public static void sales(String itemId, List<String> rows) {
        List<Trade> read = new ArrayList<>();
        for (String row : rows) {
            String[] parts = row.split(";", -1);
            if (parts.length < 5) {
                continue;
            }
            try {
                // A row without the fair flag counts as fair.
                read.add(new Trade(itemId, Integer.parseInt(parts[1]), Integer.parseInt(parts[0]),
                        parts[3], parts[4], Long.parseLong(parts[2])).fair(
                        parts.length < 6 || !"0".equals(parts[5].trim())));
            } catch (NumberFormatException ignored) {
            }
        }
        salesOf = itemId;
        sales = read;
        salesRevision++;
    }

    public static List<Trade> sales(String itemId) {
        // Returns an empty list for any item other than the one last pushed.
        return salesOf.equals(itemId) ? sales : List.of();
    }

    public static long salesRevision() {
        return salesRevision;
    }

    public static void forgetSales() {
        salesOf = "";
        sales = new ArrayList<>();
        salesRevision++;
    }

    public static List<TrustProfile> profiles() {
        return profiles;
    }

    public static List<Group> groups() {
        return groups;
    }

    /**
     * Returns a new list of the groups that count this player as a member; it is empty when the
     * player's id is unknown.
     */
    public static List<Group> myGroups() {
        List<Group> mine = new ArrayList<>();
        UUID me = selfId();
        if (me == null) {
            return mine;
        }
        for (Group group : groups) {
            if (group.isMember(me)) {
                mine.add(group);
            }
        }
        return mine;
    }

    /**
     * Returns the first group with this id, or null.
     */
    public static Group groupById(UUID id) {
        for (Group group : groups) {
            if (group.id().equals(id)) {
                return group;
            }
        }
        return null;
    }

    /** This player's own trust profile, as last pushed. */
    public static TrustProfile self() {
        return self;
    }

    /**
     * Every "this player" check in this class reads the id from the last pushed profile.
     */
    public static UUID selfId() {
        return self.player();
    }

    /** The parties this player stands for in a contract: themselves and every body they may bind. */
    public static List<UUID> standingIn(Contract contract) {
        List<UUID> standing = new ArrayList<>();
        UUID me = selfId();
        if (contract == null || me == null) {
            return standing;
        }
        if (contract.isParty(me)) {
            standing.add(me);
        }
        for (Group group : boundable()) {
            if (contract.isParty(group.id())) {
                standing.add(group.id());
            }
        }
        return standing;
    }

    public static boolean partyTo(Contract contract) {
        return !standingIn(contract).isEmpty();
    }

    /**
     * Filters the merged contract view down to those where the player stands for at least one
     * party.
     */
    public static List<Contract> mine() {
        List<Contract> mine = new ArrayList<>();
        for (Contract contract : contracts) {
            if (partyTo(contract)) {
                mine.add(contract);
            }
        }
        return mine;
    }

    public static Order orderById(long id) {
        for (Order order : orders) {
            if (order.id() == id) {
                return order;
            }
        }
        return null;
    }

    /**
     * Returns the first profile for the player, or null.
     */
    public static TrustProfile profileOf(UUID player) {
        for (TrustProfile profile : profiles) {
            if (profile.player().equals(player)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Searches the merged view, so contracts from both the book and the sync can be found.
     */
    public static Contract byId(String id) {
        for (Contract contract : contracts) {
            if (contract.id().equals(id)) {
                return contract;
            }
        }
        return null;
    }
}
