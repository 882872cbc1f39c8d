/*
 * Works out which connected groups of chunks a player holds, alone or through groups, are shut in
 * by land the player may not cross, and turns that into siege notices. Queries go through
 * entryFor, which serves a per-player, per-dimension Entry from the cache while the ground,
 * charter and membership versions still match and it is under a minute old, and otherwise
 * recomputes it. To recompute, seedOf gathers held chunks, clustersOf splits them into connected
 * clusters, and each cluster and each small commons area is tested with Enclosure.around against
 * the groundFor predicate. census walks every holder, diffs enclosed clusters against state.sieges
 * and announces sieges begun and lifted.
 */
package net.lordedex.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.land.Commons;
import net.lordedex.land.Contour;
import net.lordedex.land.Enclosure;
import net.lordedex.land.Siege;
import net.lordedex.land.SiegeGround;
import net.lordedex.land.Title;
import net.lordedex.land.Ways;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

public final class EnclosureService {

    /**
     * An entry older than one minute is recomputed even when no version moved, so answers that
     * rest on the current time in groundFor (trespass.excused takes now) are refreshed at least
     * once a minute.
     */
    private static final long ANSWER_KEPT_MILLIS = 60_000L;
    /**
     * census runs again after 30 minutes even when no version has moved.
     */
    private static final long CENSUS_EVERY_MILLIS = 1_800_000L;

    private final MinecraftServer server;
    private final PolisState state;
    private final GroupService groups;
    private final LandService land;
    private final TrespassService trespass;

    /**
     * One enclosed held cluster or commons area. The anchor is its first chunk in READING_ORDER
     * and names the siege. corridorKeys holds the corridor's chunk keys for fast lookup.
     */
    private record Cluster(int anchorX, int anchorZ, List<int[]> corridor, Set<Long> corridorKeys,
                           List<int[]> wall, boolean common) {
        Cluster(int anchorX, int anchorZ, Enclosure.Pocket pocket, boolean common) {
            this(anchorX, anchorZ, pocket.corridor(),
                    pocket.corridor().stream().map(chunk -> Contour.key(chunk[0], chunk[1]))
                            .collect(Collectors.toUnmodifiableSet()),
                    pocket.wall(), common);
        }
    }

    /**
     * Answer for one player in one dimension: the three versions it was computed against, the
     * enclosed clusters, and the union of their corridor keys, commons clusters included.
     */
    private record Entry(long groundVersion, long charterVersion, long membershipVersion,
                         List<Cluster> enclosedClusters, Set<Long> corridorKeys, long computedAt) {
        Entry(long groundVersion, long charterVersion, long membershipVersion, List<Cluster> enclosedClusters) {
            this(groundVersion, charterVersion, membershipVersion, List.copyOf(enclosedClusters),
                    enclosedClusters.stream().flatMap(cluster -> cluster.corridorKeys().stream())
                            .collect(Collectors.toUnmodifiableSet()),
                    System.currentTimeMillis());
        }
    }

    /**
     * Maps player to dimension to entry. Only players online at compute time are stored, and
     * forget drops a player's entries.
     */
    private final Map<UUID, Map<String, Entry>> cache = new HashMap<>();
    private final SiegeGround ground = new SiegeGround();
    /**
     * landVersion last read into ground; -1 until the first read.
     */
    private long groundReadAt = -1;

    /**
     * Versions and time seen by the last census run; census skips while all still match and under
     * 30 minutes have passed.
     */
    private long censusAt;
    private long censusGround = -1;
    private long censusCharters = -1;
    private long censusMembers = -1;

    public EnclosureService(MinecraftServer server, PolisState state, GroupService groups, LandService land,
                            TrespassService trespass) {
        this.server = server;
        this.state = state;
        this.groups = groups;
        this.land = land;
        this.trespass = trespass;
    }

    /**
     * Only an own (non-common) enclosed cluster counts; enclosed commons alone give false, as does
     * an offline player.
     */
    public boolean enclosed(UUID player) {
        Entry entry = entryForOnline(player);
        return entry != null && firstOwn(entry) != null;
    }

    private static Cluster firstOwn(Entry entry) {
        for (Cluster cluster : entry.enclosedClusters()) {
            if (!cluster.common()) {
                return cluster;
            }
        }
        return null;
    }

    /**
     * Clusters come out ordered by anchor (see clustersOf), so this is the anchor of the earliest
     * enclosed own cluster; null when offline or when none is enclosed.
     */
    public int[] anchorOf(UUID player) {
        Entry entry = entryForOnline(player);
        Cluster first = entry == null ? null : firstOwn(entry);
        return first == null ? null : new int[] {first.anchorX(), first.anchorZ()};
    }

    /**
     * The set also holds corridor chunks of enclosed commons; it is empty for an offline player.
     */
    public Set<Long> corridorOf(UUID player) {
        Entry entry = entryForOnline(player);
        return entry == null ? Set.of() : entry.corridorKeys();
    }

    /**
     * Takes the dimension explicitly and computes on a cold cache, so it also answers for offline
     * players, though their result is not stored.
     */
    public boolean onCorridor(UUID player, String dimension, int chunkX, int chunkZ) {
        Entry entry = entryFor(player, dimension);
        return entry != null && entry.corridorKeys().contains(Contour.key(chunkX, chunkZ));
    }

    /**
     * Cache-only: null means no warm entry. This lets a caller tell "unknown" from "not on a
     * corridor" without triggering a computation.
     */
    public Boolean corridorKnown(UUID player, String dimension, int chunkX, int chunkZ) {
        Entry held = cached(player, dimension);
        return held == null ? null : held.corridorKeys().contains(Contour.key(chunkX, chunkZ));
    }

    /**
     * Tests a hypothetical one-chunk cluster against the current ground, without the walkedIn
     * check and without touching the cache.
     */
    public boolean wouldBeEnclosed(UUID player, String dimension, int chunkX, int chunkZ) {
        Enclosure.Ground ground = groundFor(player, dimension);
        return Enclosure.around(ground, List.of(new int[] {chunkX, chunkZ})).enclosed();
    }

    /**
     * One row per enclosed cluster of each online player, commons included, as
     * uuid;name;dimension;ax:az;corridor. For example, corridor chunks (1,2) and (1,3) become
     * "1:2,1:3".
     */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String dimension = LandService.dimensionOf(player.level());
            Entry entry = entryFor(player.getUUID(), dimension);
            if (entry == null) {
                continue;
            }
            for (Cluster cluster : entry.enclosedClusters()) {
                StringBuilder corridor = new StringBuilder();
                for (int[] chunk : cluster.corridor()) {
                    if (corridor.length() > 0) {
                        corridor.append(',');
                    }
                    corridor.append(chunk[0]).append(':').append(chunk[1]);
                }
                rows.add(player.getUUID() + ";" + Naming.clean(player.getGameProfile().getName())
                        + ";" + dimension + ";" + cluster.anchorX() + ":" + cluster.anchorZ()
                        + ";" + corridor);
            }
        }
        return rows;
    }

    public void forget(UUID player) {
        cache.remove(player);
    }

    private Entry entryForOnline(UUID player) {
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        return online == null ? null : entryFor(player, LandService.dimensionOf(online.level()));
    }

    /**
     * groundVersion() may reread the ground here, so a land change seen for the first time makes
     * every held entry stale.
     */
    private Entry cached(UUID player, String dimension) {
        if (player == null || dimension == null) {
            return null;
        }
        Map<String, Entry> byDimension = cache.get(player);
        Entry held = byDimension == null ? null : byDimension.get(dimension);
        boolean warm = held != null
                && held.groundVersion() == groundVersion()
                && held.charterVersion() == state.charterVersion
                && held.membershipVersion() == state.membershipVersion
                && System.currentTimeMillis() - held.computedAt() <= ANSWER_KEPT_MILLIS;
        return warm ? held : null;
    }

    private Entry entryFor(UUID player, String dimension) {
        if (player == null || dimension == null) {
            return null;
        }
        Entry held = cached(player, dimension);
        if (held != null) {
            return held;
        }
        Entry fresh = compute(player, dimension);
        // Offline players are not cached, so repeated lookups for them recompute each time and the
        // cache does not grow with them.
        if (server.getPlayerList().getPlayer(player) != null) {
            cache.computeIfAbsent(player, id -> new HashMap<>()).put(dimension, fresh);
        }
        return fresh;
    }

    /**
     * Rebuilds the ground snapshot lazily. seedOf and heldBy call this first so titlesOf reads
     * titles matching the current landVersion.
     */
    private long groundVersion() {
        if (groundReadAt != state.landVersion()) {
            ground.read(state.titles);
            groundReadAt = state.landVersion();
        }
        return ground.version();
    }

    private Entry compute(UUID player, String dimension) {
        long version = groundVersion();
        List<int[]> seed = seedOf(player, dimension);
        List<List<int[]>> commons = commonsIn(dimension);
        // With no held chunks and no commons here, an empty entry is returned without building the
        // ground predicate.
        if (seed.isEmpty() && commons.isEmpty()) {
            return new Entry(version, state.charterVersion, state.membershipVersion, List.of());
        }
        Enclosure.Ground ground = groundFor(player, dimension);
        List<Cluster> enclosedClusters = new ArrayList<>();
        for (List<int[]> cluster : clustersOf(seed)) {
            Enclosure.Pocket pocket = Enclosure.around(ground, cluster);
            // A cluster whose whole wall was claimed before its own earliest claim is left out.
            if (pocket.enclosed() && !walkedIn(dimension, cluster, pocket)) {
                int[] anchor = anchorOf(cluster);
                enclosedClusters.add(new Cluster(anchor[0], anchor[1], pocket, false));
            }
        }
        // Commons areas skip the walkedIn check, which reads claim times.
        for (List<int[]> common : commons) {
            Enclosure.Pocket pocket = Enclosure.around(ground, common);
            if (pocket.enclosed()) {
                int[] anchor = anchorOf(common);
                enclosedClusters.add(new Cluster(anchor[0], anchor[1], pocket, true));
            }
        }
        return new Entry(version, state.charterVersion, state.membershipVersion, enclosedClusters);
    }

    /**
     * A commons area spanning this many chunks or more on either axis is not tested.
     */
    private static final int COMMON_SEED_MAX = 64;

    private List<List<int[]>> commonsIn(String dimension) {
        List<List<int[]>> found = new ArrayList<>();
        for (Commons.Area area : land.commons().in(dimension)) {
            // floorDiv rounds toward negative infinity, so block -1 falls in chunk -1 and block
            // 1023 in chunk 63. An area from -1 to 1023 then spans 64 and is skipped.
            int minX = Math.floorDiv(area.minX(), 16);
            int maxX = Math.floorDiv(area.maxX(), 16);
            int minZ = Math.floorDiv(area.minZ(), 16);
            int maxZ = Math.floorDiv(area.maxZ(), 16);
            if (maxX - minX >= COMMON_SEED_MAX || maxZ - minZ >= COMMON_SEED_MAX) {
                continue;
            }
            List<int[]> cells = new ArrayList<>();
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cells.add(new int[] {x, z});
                }
            }
            found.add(cells);
        }
        return found;
    }

    // True when every wall chunk was claimed before the cluster itself: the holder settled inside an existing ring.
    private boolean walkedIn(String dimension, List<int[]> cluster, Enclosure.Pocket pocket) {
        if (pocket.wall().isEmpty()) {
            return false;
        }
        long settled = Long.MAX_VALUE;
        for (int[] chunk : cluster) {
            Title own = land.heldAt(dimension, chunk[0], chunk[1]);
            if (own != null) {
                settled = Math.min(settled, own.claimedAt());
            }
        }
        if (settled == Long.MAX_VALUE) {
            return false;
        }
        for (int[] chunk : pocket.wall()) {
            Title wall = land.heldAt(dimension, chunk[0], chunk[1]);
            if (wall == null || wall.claimedAt() >= settled) {
                return false;
            }
        }
        return true;
    }

    private List<int[]> seedOf(UUID player, String dimension) {
        // The player's own id plus each group id; the set drops repeats.
        Set<UUID> holders = new HashSet<>();
        holders.add(player);
        for (Group group : groups.groupsOf(player)) {
            holders.add(group.id());
        }
        // Refreshes the ground snapshot before titlesOf reads it.
        groundVersion();
        List<int[]> seed = new ArrayList<>();
        for (UUID holder : holders) {
            for (Title title : ground.titlesOf(holder)) {
                if (dimension.equals(title.dimension())) {
                    seed.add(new int[] {title.chunkX(), title.chunkZ()});
                }
            }
        }
        return seed;
    }

    /**
     * Splits chunks into clusters connected through Enclosure.STEPS. Sorting by READING_ORDER
     * first means each new cluster starts at its earliest unvisited chunk, so clusters come out
     * ordered by their anchors.
     */
    private static List<List<int[]>> clustersOf(List<int[]> chunks) {
        Map<Long, int[]> byKey = new HashMap<>();
        for (int[] chunk : chunks) {
            // If two entries share a position, the later array wins; visited then keeps that
            // position to one cluster, once.
            byKey.put(Contour.key(chunk[0], chunk[1]), chunk);
        }
        List<int[]> ordered = new ArrayList<>(chunks);
        ordered.sort(Enclosure.READING_ORDER);
        Set<Long> visited = new HashSet<>();
        List<List<int[]>> clusters = new ArrayList<>();
        for (int[] start : ordered) {
            long startKey = Contour.key(start[0], start[1]);
            if (!visited.add(startKey)) {
                continue;
            }
            // Breadth-first walk over adjacent held chunks.
            List<int[]> cluster = new ArrayList<>();
            Deque<int[]> frontier = new ArrayDeque<>();
            frontier.add(start);
            while (!frontier.isEmpty()) {
                int[] cur = frontier.remove();
                cluster.add(cur);
                for (int[] step : Enclosure.STEPS) {
                    long neighbourKey = Contour.key(cur[0] + step[0], cur[1] + step[1]);
                    int[] neighbour = byKey.get(neighbourKey);
                    // visited.add both tests and marks, so each chunk is queued at most once.
                    if (neighbour != null && visited.add(neighbourKey)) {
                        frontier.add(neighbour);
                    }
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    /**
     * Takes the READING_ORDER minimum regardless of walk order, so the same cluster always gets
     * the same anchor and hence the same siege key.
     */
    private static int[] anchorOf(List<int[]> cluster) {
        int[] anchor = cluster.get(0);
        for (int[] chunk : cluster) {
            if (Enclosure.READING_ORDER.compare(chunk, anchor) < 0) {
                anchor = chunk;
            }
        }
        return anchor;
    }

    /**
     * Returns true when the player may cross the chunk. Unclaimed, escape or excused chunks pass.
     * A toll above 1 blocks unless the player rides free; otherwise mayEnter decides. now is
     * captured once so every check in one search uses the same time.
     */
    private Enclosure.Ground groundFor(UUID player, String dimension) {
        long now = System.currentTimeMillis();
        return (chunkX, chunkZ) -> {
            Title title = land.heldAt(dimension, chunkX, chunkZ);
            if (title == null || SiegeGround.escape(title) || trespass.excused(player, title, now)) {
                return true;
            }
            if (Ways.tollOf(title) > 1 && !trespass.ridesFree(player, title.owner())) {
                return false;
            }
            return trespass.mayEnter(player, title.owner());
        };
    }

    /**
     * Returns true only when the set of siege keys changed.
     */
    public boolean census(long now) {
        long version = groundVersion();
        if (version == censusGround && state.charterVersion == censusCharters
                && state.membershipVersion == censusMembers && now - censusAt < CENSUS_EVERY_MILLIS) {
            return false;
        }
        censusAt = now;
        censusGround = version;
        censusCharters = state.charterVersion;
        censusMembers = state.membershipVersion;
        if (state.sieges == null) {
            state.sieges = new LinkedHashMap<>();
        }
        Map<String, Siege> standing = new LinkedHashMap<>();
        for (UUID person : peopleWithGround()) {
            Set<String> worlds = new LinkedHashSet<>();
            for (Title title : heldBy(person)) {
                worlds.add(title.dimension());
            }
            for (String dimension : worlds) {
                // Online players go through the cache; offline ones are computed directly and not
                // stored.
                Entry entry = server.getPlayerList().getPlayer(person) != null
                        ? entryFor(person, dimension)
                        : compute(person, dimension);
                for (Cluster cluster : entry.enclosedClusters()) {
                    if (cluster.common()) {
                        continue;
                    }
                    String key = Siege.key(person, dimension, cluster.anchorX(), cluster.anchorZ());
                    Siege known = state.sieges.get(key);
                    // A known siege keeps its original object, so its start time and wall holders
                    // stay as first detected; only new keys build a fresh Siege.
                    standing.put(key, known != null ? known : siegeOf(person, dimension, cluster, now));
                }
            }
        }
        boolean changed = false;
        // The first count after start only records sieges without announcing them.
        boolean quiet = !state.siegesCounted;
        state.siegesCounted = true;
        for (Siege began : standing.values()) {
            if (!state.sieges.containsKey(began.key())) {
                if (!quiet) {
                    tellSiege(began, true);
                }
                changed = true;
            }
        }
        // Lifted sieges are announced even on the quiet first count.
        for (Siege ended : state.sieges.values()) {
            if (!standing.containsKey(ended.key())) {
                tellSiege(ended, false);
                changed = true;
            }
        }
        // state.sieges is replaced only when a key was added or removed.
        if (changed) {
            state.sieges.clear();
            state.sieges.putAll(standing);
        }
        return changed;
    }

    /**
     * A title owner that is a group expands into its role holders; any other owner is taken as a
     * person.
     */
    private Set<UUID> peopleWithGround() {
        Set<UUID> holders = new LinkedHashSet<>();
        for (Title title : state.titles.values()) {
            if (title.owner() != null) {
                holders.add(title.owner());
            }
        }
        Set<UUID> people = new LinkedHashSet<>();
        for (UUID holder : holders) {
            Group body = state.groups.get(holder);
            if (body == null) {
                people.add(holder);
            } else {
                people.addAll(body.roles().keySet());
            }
        }
        return people;
    }

    /**
     * Titles in every dimension: the person's own plus those of each group they belong to.
     */
    private List<Title> heldBy(UUID person) {
        groundVersion();
        List<Title> held = new ArrayList<>(ground.titlesOf(person));
        for (Group body : groups.groupsOf(person)) {
            held.addAll(ground.titlesOf(body.id()));
        }
        return held;
    }

    private Siege siegeOf(UUID person, String dimension, Cluster cluster, long now) {
        Siege siege = new Siege(person, nameOf(person), dimension, cluster.anchorX(), cluster.anchorZ(), now);
        for (int[] chunk : cluster.wall()) {
            Title wall = land.heldAt(dimension, chunk[0], chunk[1]);
            // Each wall holder is recorded once, and its name is added in the same step so the two
            // lists stay parallel.
            if (wall != null && wall.owner() != null && !siege.wallHolders().contains(wall.owner())) {
                siege.wallHolders().add(wall.owner());
                siege.wallNames().add(wall.ownerName());
            }
        }
        return siege;
    }

    private String nameOf(UUID person) {
        TrustProfile profile = state.profiles.get(person);
        // Falls back to an empty name when there is no profile or it has no name.
        return profile != null && profile.name() != null ? profile.name() : "";
    }

    private void tellSiege(Siege siege, boolean began) {
        // Chunk to block coordinates by a shift of 4: chunk 3 gives 48 and chunk -2 gives -32.
        int blockX = siege.anchorX() << 4;
        int blockZ = siege.anchorZ() << 4;
        String link = Link.plot(blockX, blockZ, siege.dimension());
        String walls = String.join(", ", siege.wallNames());
        // The besieged person hears red for a siege begun and green for one lifted; officers of
        // every wall holder are told in gray.
        Herald.tell(siege.person(), began ? ChatFormatting.RED : ChatFormatting.GREEN, link,
                began ? "polis.chat.siege_began" : "polis.chat.siege_lifted", walls, blockX, blockZ);
        for (UUID holder : siege.wallHolders()) {
            Herald.tellOfficers(holder, ChatFormatting.GRAY, link,
                    began ? "polis.chat.siege_walls" : "polis.chat.siege_walls_lifted", siege.personName(),
                    blockX, blockZ);
        }
    }
}
