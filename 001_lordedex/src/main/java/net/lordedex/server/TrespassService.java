package net.lordedex.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Airspace;
import net.lordedex.land.Tenure;
import net.lordedex.land.Title;
import net.lordedex.land.Ways;
import net.lordedex.law.Charter;
import net.lordedex.law.Offence;
import net.lordedex.law.OffenceKind;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

/**
 * Charters and the offence ledger. A charter is the declaration a holder
 * makes about their ground: closed or open, and the guest list. The ledger
 * is where trespass is found and measured: entering a holder's ground
 * unlawfully opens a visit, and what is done inside is tallied on it.
 * Per offender and holder, at most {@link #MAX_PER_PAIR} offences are kept
 * before the oldest spendable ones are pruned.
 */
public final class TrespassService {

    /** deeper than this many consecutive chunks is still just "deep" */
    private static final int DEPTH_LIMIT = 16;
    /** a visit closes once its player has not been seen inside for this long */
    private static final long VISIT_GAP_MILLIS = 30_000L;
    /** offences kept per offender and holder before the oldest spendable ones are pruned */
    private static final int MAX_PER_PAIR = 64;
    /** spendable offences idle longer than this leave the ledger */
    private static final long KEPT_MILLIS = 30L * 86400L * 1000L;

    private final MinecraftServer server;
    private final PolisState state;
    private final GroupService groups;
    private final LandService land;
    private EnclosureService enclosures;
    /** late-bound; may be null */
    private CourtService court;

    /** player -> id of the visit currently open */
    private final Map<UUID, Long> open = new HashMap<>();
    /** player -> time they were last seen trespassing inside their visit's ground */
    private final Map<UUID, Long> lastSeenInside = new HashMap<>();
    /** recent horizontal positions [millis, x, z] for airspace speed checks */
    private final Map<UUID, ArrayDeque<double[]>> flight = new HashMap<>();
    /** visit id -> offence kinds already announced to the holder */
    private final Map<Long, EnumSet<OffenceKind>> told = new HashMap<>();
    /** player -> holder whose ground they last stood on lawfully */
    private final Map<UUID, UUID> lawfulOn = new HashMap<>();
    /**
     * Grace on one holder's ground, armed at login or when ground the player
     * stood on lawfully becomes barred to them. The flag records whether the
     * claim was made after the player's previous session.
     */
    private static final record Grace(UUID holder, boolean presentBefore) {}
    private final Map<UUID, Grace> grace = new HashMap<>();

    /** acts watched even when a member of the holding group does them */
    private static final Set<OffenceKind> MEMBER_WATCHED
        = EnumSet.of(OffenceKind.BLOCK_EXPLODED, OffenceKind.FIRE_SET,
            OffenceKind.FLUID_POURED, OffenceKind.CONTAINER_BROKEN, OffenceKind.KILL);
    /** acts watched when a stranger does them, even on open ground */
    private static final Set<OffenceKind> OPEN_HARM
        = EnumSet.of(OffenceKind.BLOCK_BROKEN, OffenceKind.BLOCK_EXPLODED, OffenceKind.FIRE_SET,
            OffenceKind.FLUID_POURED, OffenceKind.ITEM_TAKEN, OffenceKind.CONTAINER_BROKEN,
            OffenceKind.MOB_KILLED);

    public TrespassService(MinecraftServer server, PolisState state, GroupService groups, LandService land) {
        this.server = server;
        this.state = state;
        this.groups = groups;
        this.land = land;
    }

    public void enclosures(EnclosureService enclosures) {
        this.enclosures = enclosures;
    }

    public void court(CourtService court) {
        this.court = court;
    }

    /** A holder's charter, created empty under the given name the first time it is wanted. */
    public Charter charter(UUID holder, String name) {
        // The name is used only when the charter is created. Later calls keep the first name.
        return state.charters.computeIfAbsent(holder, h -> new Charter(h, name));
    }

    public Charter charterOrNull(UUID holder) {
        return holder == null ? null : state.charters.get(holder);
    }

    /** The holder a title is held by, or null for unowned ground. */
    public UUID holderOf(Title at) {
        return at == null ? null : at.owner();
    }

    /**
     * Whether this player is barred at this title. Ways, overflight, the
     * player's own corridor and an excusing tenure never bar.
     */
    private boolean barred(ServerPlayer player, Title at, boolean airborne, long gameTime) {
        // Cheap checks come first. The tenure excuse is tried before the charter so that unsettled
        // ground never bars.
        if (at == null || Ways.isWay(at) || airborne || onOwnCorridor(player, at)) {
            return false;
        }
        if (excused(player.getUUID(), at, gameTime)) {
            return false;
        }
        return !mayEnter(player.getUUID(), holderOf(at));
    }

    /**
     * Whether the player is excused at this title: its tenure is not yet
     * settled, or the former holder's people are still admitted.
     */
    public boolean excused(UUID player, Title at, long gameTime) {
        if (at == null) {
            return false;
        }
        if (!Tenure.settled(at, gameTime)) {
            return true;
        }
        // Members of the former holder, or the former holder itself, may be admitted while the
        // tenure allows.
        return Tenure.formerAdmitted(
            at, player, gameTime, other -> belongsTo(other, at.formerHolder()));
    }

    /** The party itself, or a member of the group it is. */
    private boolean belongsTo(UUID person, UUID body) {
        if (person == null || body == null) {
            return false;
        }
        if (person.equals(body)) {
            return true;
        }
        Group group = state.groups.get(body);
        return group != null && group.isMember(person);
    }

    /**
     * Whether a holder that is not a group has been away long enough that
     * their ground counts as dormant - judged by their own presence only.
     */
    public boolean dormant(UUID holder, long gameTime) {
        // Group holders are never dormant. Only a single holder's own absence counts.
        if (holder == null || state.groups.containsKey(holder)) {
            return false;
        }
        return Presence.awayFor(holder, gameTime) >= Presence.clocks().homesteadDormantMillis();
    }

    /** Whether the player stands on one of their own corridors. */
    private boolean onOwnCorridor(ServerPlayer player, Title at) {
        return enclosures.onCorridor(player.getUUID(), at.dimension(), at.chunkX(), at.chunkZ());
    }

    /**
     * Whether this player may enter this holder's ground: they are the
     * holder or its member, the holder has no charter or it admits them,
     * or the holder is dormant.
     */
    public boolean mayEnter(UUID player, UUID holder) {
        if (player == null || holder == null || player.equals(holder)) {
            return true;
        }
        Group group = state.groups.get(holder);
        if (group != null && group.isMember(player)) {
            return true; // a citizen needs no leave on their own ground
        }
        Charter charter = state.charters.get(holder);
        if (charter == null || charter.admits(player)) {
            return true;
        }
        // dormant ground is open to all
        return dormant(holder, System.currentTimeMillis());
    }

    /**
     * Whether the player rides free on this holder's ground: they are the
     * holder, its member, or named in its charter.
     */
    public boolean ridesFree(UUID player, UUID holder) {
        if (player == null || holder == null || player.equals(holder)) {
            return true;
        }
        Group group = state.groups.get(holder);
        if (group != null && group.isMember(player)) {
            return true;
        }
        Charter charter = state.charters.get(holder);
        return charter != null && charter.names(player);
    }

    /**
     * Who a player rides free on: themselves, the groups they belong to and
     * the holders whose charters name them.
     */
    public List<String> ridesFreeOn(UUID player) {
        Set<String> out = new LinkedHashSet<>();
        // The player comes first, and the linked set drops repeats while keeping first-found
        // order.
        out.add(player.toString());
        for (Group group : state.groups.values()) {
            if (group.isMember(player)) {
                out.add(group.id().toString());
            }
        }
        for (Charter charter : state.charters.values()) {
            if (charter.names(player)) {
                out.add(charter.holder().toString());
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Whether this player is watched on this holder's ground: a closed
     * charter that does not trust them, held by a holder who is not dormant.
     * Members of the holding group are never watched.
     */
    public boolean watched(UUID player, UUID holder) {
        if (player == null || holder == null || player.equals(holder)) {
            return false;
        }
        Group group = state.groups.get(holder);
        if (group != null && group.isMember(player)) {
            return false;
        }
        Charter charter = state.charters.get(holder);
        return charter != null && charter.closed() && !charter.trusts(player)
            && !dormant(holder, System.currentTimeMillis());
    }

    /**
     * Whether this act by this player on this holder's ground is recorded:
     * watched ground, open harm by a stranger, or a plain member doing one
     * of the acts watched for members.
     */
    public boolean watchedFor(UUID player, UUID holder, OffenceKind kind) {
        if (watched(player, holder)) {
            return true;
        }
        if (OPEN_HARM.contains(kind) && stranger(player, holder)) {
            return true;
        }
        // Only the plain MEMBER role is watched for these acts. Other roles of the group are not.
        Group group = holder == null ? null : state.groups.get(holder);
        return group != null && player != null
            && group.roleOf(player) == GroupRole.MEMBER
            && MEMBER_WATCHED.contains(kind);
    }

    /** Whether the player is neither the holder, its member, nor trusted by its charter. */
    public boolean stranger(UUID player, UUID holder) {
        if (player == null || holder == null || player.equals(holder)) {
            return false;
        }
        Group group = state.groups.get(holder);
        if (group != null && group.isMember(player)) {
            return false;
        }
        Charter charter = state.charters.get(holder);
        // With no charter, everyone outside the holder and its group is a stranger, so OPEN_HARM
        // is recorded even on open ground.
        return charter == null || !charter.trusts(player);
    }

    /** Whether the player is the holder, or may bind the group that holds. */
    public boolean holderSide(UUID player, UUID holder) {
        if (player == null || holder == null) {
            return false;
        }
        if (player.equals(holder)) {
            return true;
        }
        Group group = state.groups.get(holder);
        return group != null && group.canBind(player);
    }

    /**
     * The closed charters of holders who are not dormant, each rendered
     * {@code holder;barred}, where barred is whether this player may not enter.
     */
    public List<String> closedHolders(UUID player) {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Charter charter : state.charters.values()) {
            if (charter.closed() && !dormant(charter.holder(), now)) {
                // The part after the semicolon is true when the player is barred.
                out.add(charter.holder() + ";" + !mayEnter(player, charter.holder()));
            }
        }
        return out;
    }

    /**
     * How deep a point lies inside a holder's ground: chunk steps to the
     * nearest chunk that is not theirs, at least 1 and at most
     * {@link #DEPTH_LIMIT}, which also stops the fill from flooding.
     */
    public int depthAt(String dimension, UUID holder, int chunkX, int chunkZ) {
        Set<Long> seen = new HashSet<>();
        Deque<int[]> open = new ArrayDeque<>();
        open.add(new int[]{chunkX, chunkZ, 0});
        seen.add(ChunkPos.asLong(chunkX, chunkZ));
        while (!open.isEmpty()) {
            int[] cell = open.removeFirst();
            Title at = land.heldAt(dimension, cell[0], cell[1]);
            // The fill is breadth-first, so the first chunk found that is not the holder's is the
            // nearest in chunk steps. If the start chunk itself is not theirs, its distance 0 is
            // reported as 1.
            if (at == null || !holder.equals(at.owner())) {
                return Math.max(1, cell[2]);
            }
            // Cells at the limit are not expanded. If every chunk within 16 steps is the holder's,
            // the queue empties and the limit is returned. For example, from the centre of a fully
            // held 3x3 block, the ring at distance 2 is reached first and gives depth 2.
            if (cell[2] >= DEPTH_LIMIT) {
                continue;
            }
            for (int[] step : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = cell[0] + step[0];
                int nz = cell[1] + step[1];
                if (seen.add(ChunkPos.asLong(nx, nz))) {
                    open.add(new int[]{nx, nz, cell[2] + 1});
                }
            }
        }
        return DEPTH_LIMIT;
    }

    /** A chunk a player crossed into, with the height they crossed at. */
    private record Step(String dimension, int chunkX, int chunkZ, int blockY) {}
    private static final int STEPS_MAX = 256;

    /** player -> chunks entered since they were last examined */
    private final Map<UUID, List<Step>> walked = new HashMap<>();

    /**
     * Called every time a player crosses a chunk boundary. Crossings are kept
     * in order until the next {@link #follow}, at most {@link #STEPS_MAX} of them.
     */
    public void crossed(ServerPlayer player, String dimension, int chunkX, int chunkZ) {
        List<Step> steps = walked.computeIfAbsent(player.getUUID(), p -> new ArrayList<>());
        // Once 256 crossings are held, later ones are dropped rather than earlier ones, until
        // follow takes the list.
        if (steps.size() >= STEPS_MAX) {
            return;
        }
        steps.add(new Step(dimension, chunkX, chunkZ, player.getBlockY()));
    }

    public void forgetSteps(UUID player) {
        // This clears the player's movement, standing and grace state, but not an open visit.
        walked.remove(player);
        flight.remove(player);
        lawfulOn.remove(player);
        grace.remove(player);
        graceTold.remove(player);
    }

    /**
     * What to tell the player about their grace when it changed since they
     * were last told: the holder's id while grace holds, empty once it is
     * gone. Null when nothing changed.
     */
    public String graceToTell(UUID player) {
        Grace kept = grace.get(player);
        String now = kept == null ? "" : kept.holder().toString();
        String last = graceTold.get(player);
        // Never having been told counts the same as having been told that grace is gone. Returning
        // the holder id or the empty value also records it, so each change is reported once.
        if (last == null ? now.isEmpty() : last.equals(now)) {
            return null;
        }
        graceTold.put(player, now);
        return now;
    }

    private final Map<UUID, String> graceTold = new HashMap<>();

    /** When the slow pass last ran; it runs at most once a minute. */
    private long lastSlowPass;

    /**
     * Arms grace for a player who logs in on held ground, for that ground's
     * holder; elsewhere any grace is dropped.
     */
    public void joined(ServerPlayer player, long now) {
        UUID id = player.getUUID();
        lawfulOn.remove(id); // a fresh session owes no carry-over standing
        Title at = land.heldAt(LandService.dimensionOf(player.level()),
            player.chunkPosition().x, player.chunkPosition().z);
        if (at == null || at.owner() == null) {
            grace.remove(id);
            return;
        }
        TrustProfile profile = state.profiles.get(id);
        // With no profile, before is 0, and presentBefore stays false.
        long before = profile == null ? 0L : profile.lastSeen();
        // presentBefore only when an earlier session exists and the claim is newer than it
        grace.put(id, new Grace(at.owner(), before > 0 && at.claimedAt() > before));
    }

    /**
     * Replays the chunks the player crossed since the last call, in order,
     * then checks the chunk they stand in now. Returns whether anything changed.
     */
    public boolean follow(ServerPlayer player, long now) {
        boolean changed = false;
        // Removing the list consumes it, so crossings made during or after this call start a fresh
        // list.
        List<Step> steps = walked.remove(player.getUUID());
        // Overflight is judged once per follow, from the current position, and applies to every
        // replayed step. Each call appends a flight sample, so calling it per step would add
        // samples at one instant and shrink the measured time.
        boolean over = passingOver(player, now);
        if (steps != null) {
            // Steps are replayed in crossing order, before the current chunk, so visits open,
            // extend and close along the path actually taken.
            for (Step step : steps) {
                // Replayed steps stand at the chunk centre: chunk 3 maps to block 56, and chunk -2
                // to block -24. The height is the one recorded at the crossing.
                changed |= presentAt(player, step.dimension(), step.chunkX(), step.chunkZ(),
                    over, (step.chunkX() << 4) + 8, step.blockY(), (step.chunkZ() << 4) + 8, now);
            }
        }
        ChunkPos here = player.chunkPosition();
        changed |= presentAt(player, LandService.dimensionOf(player.level()), here.x, here.z,
            over, player.getBlockX(), player.getBlockY(), player.getBlockZ(), now);
        return changed;
    }

    /**
     * Whether the player is overflying fast enough to pass over without
     * trespassing, judged from their horizontal movement over the last
     * few seconds.
     */
    private boolean passingOver(ServerPlayer player, long now) {
        UUID id = player.getUUID();
        if (!Airspace.overflying(player)) {
            flight.remove(id);
            return false;
        }
        ArrayDeque<double[]> seen = flight.computeIfAbsent(id, key -> new ArrayDeque<>());
        seen.addLast(new double[]{now, player.getX(), player.getZ()});
        // At least two samples are always kept, so the oldest can be more than 3 s old. With
        // samples at 0, 1000 and 4500 ms, the first is dropped and the gap is measured over 3500
        // ms. On the very first sample the gap is 0 over 0 ms.
        while (seen.size() > 2 && now - seen.peekFirst()[0] > 3_000) {
            seen.removeFirst();
        }
        double[] oldest = seen.peekFirst();
        double gap = Math.hypot(player.getX() - oldest[1], player.getZ() - oldest[2]);
        // The sample time is stored as a double inside the array, so the elapsed time is cast back
        // to long here.
        return Airspace.passing(gap, (long) (now - oldest[0]));
    }

    /**
     * Runs the presence rules as if the player stood on this chunk: opens or
     * extends a visit when they are barred there, otherwise tracks lawful
     * standing and closes a stale visit.
     */
    private boolean presentAt(ServerPlayer player, String dimension, int chunkX, int chunkZ,
                              boolean overflight, int absX, int absY, int absZ, long now) {
        Title at = land.heldAt(dimension, chunkX, chunkZ);
        UUID id = player.getUUID();
        // spectators never open a visit
        if (player.isSpectator()) {
            // Spectators skip every presence rule, but a visit they already had still closes once
            // it goes stale.
            return closeIfStale(id, now);
        }
        UUID holderAtHere = holderOf(at);
        // grace belongs to one holder's ground and lapses anywhere else
        Grace held = grace.get(id);
        // Stepping onto unowned ground also drops grace, since holderAtHere is then null.
        if (held != null && !held.holder().equals(holderAtHere)) {
            grace.remove(id);
            held = null;
        }
        // ground the player stood on lawfully that is now barred to them gets grace
        boolean trespass = barred(player, at, overflight, now);
        // This reads the lawful standing recorded at the previous step, before it is updated
        // below. The grace is only armed when the player was lawfully on this same holder's ground
        // and it has just become barred to them.
        if (trespass && held == null && holderAtHere != null && holderAtHere.equals(lawfulOn.get(id))) {
            held = new Grace(holderAtHere, false);
            grace.put(id, held);
        }
        if (holderAtHere == null || overflight) {
            lawfulOn.remove(id);
        } else if (!trespass) {
            lawfulOn.put(id, holderAtHere);
        }
        // While grace holds, no visit is opened or extended. The player instead takes the lawful
        // path, where an earlier visit can still go stale and close.
        if (trespass && held == null) {
            lastSeenInside.put(id, now);
            boolean changed = false;
            Offence visit = current(id);
            // A player has at most one open visit. Trespassing on another holder's ground closes
            // the old visit, which announces its departure, before a new one is opened.
            if (visit == null || !visit.holder().equals(holderOf(at))) {
                closeVisit(id);
                visit = new Offence(state.nextOffenceId++, id, player.getGameProfile().getName(),
                    holderOf(at), at.ownerName(), dimension, now);
                visit.chunkX(chunkX);
                visit.chunkZ(chunkZ);
                state.offences.put(visit.id(), visit);
                open.put(id, visit.id());
                // Pruning runs after the new visit is stored and marked open, so the new visit
                // itself is never spendable here.
                prune(id, visit.holder());
                changed = true;
            }
            if (!visit.entered()) {
                visit.record(OffenceKind.ENTRY, 1, now, absX, absY, absZ, "");
                announce(visit, OffenceKind.ENTRY, chunkX, chunkZ);
                changed = true;
            }
            // leftAt is moved forward on every barred step. Pruning sorts by it and the slow pass
            // expires by it.
            visit.leftAt(now);
            changed |= deepen(visit, dimension, chunkX, chunkZ, true);
            long minutes = visit.minutes();
            // MINUTE holds the visit's whole minutes. Writing it only when the count differs keeps
            // changed false on steps where the count has not moved.
            if (minutes > 0L && !Integer.valueOf((int) minutes).equals(visit.tally().get(OffenceKind.MINUTE))) {
                visit.tally().put(OffenceKind.MINUTE, (int) Math.min(minutes, Integer.MAX_VALUE));
                changed = true;
            }
            return changed;
        }
        // The depth update is evaluated into its own variable before closeIfStale runs; folding it
        // into the return as closeIfStale(...) || walkedLawfully(...) would let short-circuiting
        // skip the depth update whenever a stale visit closes.
        boolean walked = walkedLawfully(id, at, dimension, chunkX, chunkZ, overflight);
        return closeIfStale(id, now) || walked;
    }

    /** The player's open visit against this title's holder, opening a new one if needed. */
    private Offence ensureVisit(ServerPlayer player, Title at, String dimension, long now) {
        UUID id = player.getUUID();
        Offence visit = current(id);
        if (visit == null || !visit.holder().equals(holderOf(at))) {
            closeVisit(id);
            visit = new Offence(state.nextOffenceId++, id, player.getGameProfile().getName(),
                holderOf(at), at.ownerName(), dimension, now);
            visit.chunkX(at.chunkX());
            visit.chunkZ(at.chunkZ());
            state.offences.put(visit.id(), visit);
            open.put(id, visit.id());
            lastSeenInside.put(id, now);
            // The opening chunk counts toward deepest depth but not trespassed depth, since the
            // act may be on ground the player may lawfully enter.
            deepen(visit, dimension, at.chunkX(), at.chunkZ(), false);
            prune(id, visit.holder());
        }
        return visit;
    }

    /**
     * Records how deep a visit has reached and, once the visit is entered,
     * charges DEPTH for the trespassed depth beyond two chunks. The charge
     * only ever grows. Returns whether anything changed.
     */
    private boolean deepen(Offence visit, String dimension, int chunkX, int chunkZ, boolean trespassing) {
        int depth = depthAt(dimension, visit.holder(), chunkX, chunkZ);
        boolean grew = false;
        if (depth > visit.deepestChunks()) {
            visit.deepestChunks(depth);
            grew = true;
        }
        if (trespassing && depth > visit.deepestTrespassed()) {
            visit.deepestTrespassed(depth);
            grew = true;
        }
        // Before the visit is entered, only the depths are recorded. ensureVisit reaches this
        // point before any entry exists, so visits opened by an act are not charged DEPTH until
        // they are entered.
        if (!visit.entered()) {
            return grew;
        }
        // The first two chunks are free. A trespassed depth of 5 charges DEPTH 3, and depths of 1
        // or 2 charge nothing.
        int wanted = Math.max(0, visit.deepestTrespassed() - 2);
        Integer charged = visit.tally().get(OffenceKind.DEPTH);
        if (wanted > 0) {
            // The charge is only ever raised, so walking back toward the edge never lowers it.
            boolean growth = charged == null || charged < wanted;
            if (growth) {
                visit.tally().put(OffenceKind.DEPTH, wanted);
                grew = true;
            }
        }
        return grew;
    }

    /**
     * A lawful step on the ground of the open visit's holder still updates
     * how deep that visit has reached, without counting it as trespassed.
     */
    private boolean walkedLawfully(UUID playerId, Title at, String dimension,
            int chunkX, int chunkZ, boolean overflight) {
        Offence current = current(playerId);
        UUID holder = holderOf(at);
        if (!overflight && current != null && holder != null && holder.equals(current.holder())) {
            return deepen(current, dimension, chunkX, chunkZ, false);
        }
        return false;
    }

    /** The player's open visit, or null. */
    public Offence current(UUID offender) {
        Long id = open.get(offender);
        return id == null ? null : state.offences.get(id);
    }

    /** Whether a visit is still open. */
    public boolean hasOpenVisit(long offenceId) {
        // This scans every open visit, so its cost grows with the number of players holding one.
        return open.containsValue(offenceId);
    }

    /**
     * The visit to record an act in when the act is watched on this title,
     * opening one if needed; null when the act is not watched.
     */
    public Offence visitFor(ServerPlayer player, Title at, OffenceKind kind, long gameTime) {
        if (at == null || !watchedFor(player.getUUID(), holderOf(at), kind)) {
            return null;
        }
        Offence visit = ensureVisit(player, at, at.dimension(), gameTime);
        // Refreshing the sighting keeps a visit opened by an act alive for the stale window, even
        // when the player is not barred here.
        lastSeenInside.put(player.getUUID(), gameTime);
        Grace g = grace.get(player.getUUID());
        // presentBefore is copied onto the visit only while grace holds on this same holder's
        // ground.
        if (g != null && g.presentBefore() && g.holder().equals(visit.holder())) {
            visit.presentBefore(true);
        }
        return visit;
    }

    /** Books a fact against a visit and announces it to the holder. */
    public void charge(Offence offence, OffenceKind kind, int amount, long now,
                       int x, int y, int z, String what) {
        offence.record(kind, amount, now, x, y, z, what);
        offence.leftAt(now);
        // The announcement points at the visit's opening chunk, not at where this act happened.
        announce(offence, kind, offence.chunkX(), offence.chunkZ());
    }

    /** Tells the holder's audience the first time each weighted kind occurs in a visit. */
    private void announce(Offence offence, OffenceKind kind, int chunkX, int chunkZ) {
        if (offence == null) {
            return;
        }
        // Kinds with weight 0 are never announced. The set's add returns false on a repeat, so
        // each kind is announced at most once per visit, until closeVisit clears the set.
        if (kind.weight() == 0 || !told.computeIfAbsent(offence.id(),
                k -> EnumSet.noneOf(OffenceKind.class)).add(kind)) {
            return;
        }
        Component line = Component
            .translatable("polis.chat.watch_" + kind.name().toLowerCase(),
                offence.offenderName(), chunkX << 4, chunkZ << 4)
            .withStyle(colourOf(kind));
        tellHolder(offence.holder(), line, soundOf(kind));
    }

    /** Tells the holder when a visit that left marks closes. */
    private void announceDeparture(Offence offence) {
        // A visit that left no marks closes silently.
        if (offence == null || offence.marks() <= 0) {
            return;
        }
        Herald.tell(offence.holder(), ChatFormatting.GRAY,
            Link.plot(offence.chunkX() << 4, offence.chunkZ() << 4,
                offence.dimension()),
            "polis.chat.watch_left", offence.offenderName());
    }

    /** Sends the line, and the sound if any, to every online player in the holder's audience. */
    private void tellHolder(UUID holder, Component line, SoundEvent sound) {
        // With no server, nothing is sent.
        if (holder == null || server == null) {
            return;
        }
        for (UUID target : Herald.audienceFor(holder)) {
            ServerPlayer online = server.getPlayerList().getPlayer(target);
            if (online != null) {
                online.sendSystemMessage(line);
                if (sound != null) {
                    online.playNotifySound(sound, SoundSource.MASTER, 0.6f, 1.0f);
                }
            }
        }
    }

    /** The announcement's colour follows severity: red for high, gold for low, yellow for none. */
    static ChatFormatting colourOf(OffenceKind kind) {
        return switch (kind.severity()) {
            case HIGH -> ChatFormatting.RED;
            case LOW -> ChatFormatting.GOLD;
            case NONE -> ChatFormatting.YELLOW;
        };
    }

    /** Harm sounds a refusal, lesser acts a pling, the rest nothing. */
    private static SoundEvent soundOf(OffenceKind kind) {
        return switch (kind) {
            case CONTAINER_OPENED, BLOCK_BROKEN, MOB_KILLED -> SoundEvents.NOTE_BLOCK_PLING.value();
            case BLOCK_EXPLODED, FIRE_SET, FLUID_POURED, ITEM_TAKEN, CONTAINER_BROKEN, KILL
                -> SoundEvents.VILLAGER_NO;
            default -> null;
        };
    }

    /** Closes the player's visit when they have not been seen inside for {@link #VISIT_GAP_MILLIS}. */
    private boolean closeIfStale(UUID player, long now) {
        Long lastSeen = lastSeenInside.get(player);
        // A visit closes once 30 s or more have passed since the last sighting inside.
        if (lastSeen != null && now - lastSeen >= VISIT_GAP_MILLIS) {
            return closeVisit(player);
        }
        return false;
    }

    /** Closes a player's open visit only when it is against this holder. */
    public boolean closeVisitOn(UUID offender, UUID holder) {
        Offence visit = current(offender);
        if (visit == null || holder == null || !holder.equals(visit.holder())) {
            return false;
        }
        return closeVisit(offender);
    }

    /** Closes the player's open visit; returns whether one was open. */
    public boolean closeVisit(UUID player) {
        // The sighting is cleared even when no visit is open, so a stale check cannot fire on an
        // old time.
        lastSeenInside.remove(player);
        Long finished = open.remove(player);
        if (finished == null) {
            return false;
        }
        told.remove(finished);
        announceDeparture(state.offences.get(finished));
        return true;
    }

    /** Drops the oldest spendable offences of this offender against this holder beyond {@link #MAX_PER_PAIR}. */
    private void prune(UUID offender, UUID holder) {
        List<Offence> theirs = new ArrayList<>();
        int total = 0;
        for (Offence offence : state.offences.values()) {
            if (offender.equals(offence.offender()) && holder.equals(offence.holder())) {
                total++;
                theirs.add(offence);
            }
        }
        // Only spendable offences are removed, so a pair can stay above the cap. With 70 offences
        // of which 3 are spendable, 3 go and 67 remain.
        if (total <= MAX_PER_PAIR) {
            return;
        }
        // Without a court, nothing counts as released, so settled offences are never pruned.
        Set<Long> released = court == null
            ? Set.of() : court.releasedEvidence(System.currentTimeMillis());
        theirs.removeIf(offence -> !spendable(offence, released));
        // Oldest leftAt first, so the least recently active offences go first.
        theirs.sort((a, b) -> Long.compare(a.leftAt(), b.leftAt()));
        int remove = total - MAX_PER_PAIR;
        for (int i = 0; i < remove && i < theirs.size(); i++) {
            state.offences.remove(theirs.get(i).id());
        }
    }

    /**
     * Whether an offence may be dropped from the ledger: it is unsettled or
     * its evidence was released by the court, and its visit is not open.
     */
    private boolean spendable(Offence offence, Set<Long> released) {
        // Settled offences stay unless their evidence was released. An offence whose visit is
        // still open is never dropped.
        return (!offence.settled() || released.contains(offence.id()))
            && !hasOpenVisit(offence.id());
    }

    /**
     * At most once a minute: drops spendable offences idle longer than
     * {@link #KEPT_MILLIS} and warns holders whose ground nears dormancy.
     */
    public boolean slowPass(long now) {
        // lastSlowPass starts at 0, so the first call runs.
        if (now - lastSlowPass < 60_000L) {
            return false;
        }
        lastSlowPass = now;
        boolean changed = false;
        Set<Long> released = court == null
            ? Set.of() : court.releasedEvidence(now);
        // Ids are gathered first so that offences is not changed while its values are being
        // walked.
        List<Long> spent = new ArrayList<>();
        for (Offence offence : state.offences.values()) {
            if (now - offence.leftAt() > KEPT_MILLIS && spendable(offence, released)) {
                spent.add(offence.id());
            }
        }
        for (Long id : spent) {
            state.offences.remove(id);
            changed = true;
        }
        changed |= warnDormancy(now);
        return changed;
    }

    /**
     * Reminds holders of closed charters who have been away for three
     * quarters of the dormancy window, once per absence.
     */
    private boolean warnDormancy(long now) {
        long window = Presence.clocks().homesteadDormantMillis();
        boolean changed = false;
        for (Charter charter : state.charters.values()) {
            UUID holder = charter.holder();
            if (charter.closed() && holder != null && !state.groups.containsKey(holder)) {
                long away = Presence.awayFor(holder, now);
                // The warning window runs from three quarters of the dormancy window up to
                // dormancy. With a 40-day window, that is day 30 to day 40. A Long.MAX_VALUE
                // absence is left out.
                if (away != Long.MAX_VALUE && away >= window * 3L / 4L && away < window
                        && charter.dormancyWarned() < Presence.lastSeen(holder)) {
                    Herald.remind(holder, ChatFormatting.GOLD, "", "polis.chat.homestead_dormant_soon",
                        String.valueOf(Math.max(1L, (window - away) / 86400000L)));
                    charter.dormancyWarned(now);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Opens or closes the holder's ground; asking for the state it already has changes nothing. */
    public Result setClosed(ServerPlayer actor, UUID holder, boolean closed) {
        if (!mayBind(actor, holder)) {
            return Result.fail("polis.err.not_your_ground");
        }
        String key = closed ? "polis.msg.ground_closed" : "polis.msg.ground_opened";
        // a missing charter counts as open
        Charter existing = charterOrNull(holder);
        // A missing charter counts as open. Opening ground that has no charter returns same and
        // does not create a charter.
        boolean shut = existing != null && existing.closed();
        if (shut == closed) {
            return Result.same(key);
        }
        charter(holder, nameOf(actor, holder)).closed(closed);
        // Every real change to a charter bumps charterVersion. Unchanged requests do not.
        state.charterVersion++;
        if (closed) {
            Milestones.award(actor, Milestone.BORDER_CLOSED);
        }
        return Result.ok(key);
    }

    /** Grants or takes back a trusted permit for a named player on the holder's ground. */
    public Result permit(ServerPlayer actor, UUID holder, String name, boolean grant) {
        return permit(actor, holder, name, grant, true);
    }

    /**
     * Grants a named player a permit (trusted) or a visitor entry, or takes
     * back whichever they hold. Players are found online first, then among
     * known profiles.
     */
    public Result permit(ServerPlayer actor, UUID holder, String name, boolean grant, boolean trusted) {
        if (!mayBind(actor, holder)) {
            return Result.fail("polis.err.not_your_ground");
        }
        // Surrounding spaces are ignored, and a blank name fails before any charter is created.
        String wanted = name.trim();
        if (wanted.isEmpty()) {
            return Result.fail("polis.err.no_such_player", name);
        }
        Charter charter = charter(holder, nameOf(actor, holder));
        if (!grant) {
            // A revoke matches the stored name case-insensitively, checking permits before
            // visitors. The loop returns right after its single removal, so iteration never
            // continues over a changed map.
            for (Map.Entry<UUID, String> known : charter.permits().entrySet()) {
                if (known.getValue().equalsIgnoreCase(wanted)) {
                    charter.permits().remove(known.getKey());
                    state.charterVersion++;
                    return Result.ok("polis.msg.permit_taken", known.getValue());
                }
            }
            for (Map.Entry<UUID, String> known : charter.visitors().entrySet()) {
                if (known.getValue().equalsIgnoreCase(wanted)) {
                    charter.visitors().remove(known.getKey());
                    state.charterVersion++;
                    return Result.ok("polis.msg.permit_taken", known.getValue());
                }
            }
            return Result.fail("polis.err.no_such_permit", wanted);
        }
        UUID id = null;
        String shown = wanted;
        // Online players are preferred over stored profiles, and the shown name is taken from
        // whichever is found rather than from the typed text.
        ServerPlayer online = actor.level().getServer().getPlayerList().getPlayerByName(wanted);
        if (online != null) {
            id = online.getUUID();
            shown = online.getGameProfile().getName();
        } else {
            TrustProfile known = profileNamed(wanted);
            if (known != null) {
                id = known.player();
                shown = known.name();
            }
        }
        if (id == null) {
            return Result.fail("polis.err.no_such_player", wanted);
        }
        // one tier per player: a new grant replaces the old one
        charter.permits().remove(id);
        charter.visitors().remove(id);
        (trusted ? charter.permits() : charter.visitors()).put(id, shown);
        state.charterVersion++;
        Milestones.award(actor, Milestone.GUEST_NAMED);
        return Result.ok(trusted ? "polis.msg.permit_given" : "polis.msg.visitor_given", shown);
    }

    /** Whether the actor is the holder, or may bind the group that holds. */
    private boolean mayBind(ServerPlayer actor, UUID holder) {
        if (actor.getUUID().equals(holder)) {
            return true;
        }
        Group group = state.groups.get(holder);
        return group != null && group.canBind(actor.getUUID());
    }

    /** The last known profile with this name, skipping profiles with no player. */
    private TrustProfile profileNamed(String name) {
        TrustProfile best = null;
        for (TrustProfile profile : state.profiles.values()) {
            if (profile.player() == null) {
                continue;
            }
            // Later matches replace earlier ones, so the result follows the profile map's
            // iteration order.
            if (name.equalsIgnoreCase(profile.name())) {
                best = profile;
            }
        }
        return best;
    }

    /** The name for a new charter: the group's, or the actor's own. */
    private String nameOf(ServerPlayer actor, UUID holder) {
        Group group = state.groups.get(holder);
        return group != null ? group.name() : actor.getGameProfile().getName();
    }

    /** Every unsettled offence against this player, anywhere. */
    public List<Offence> unsettledAgainst(UUID offender) {
        List<Offence> found = new ArrayList<>();
        for (Offence offence : state.offences.values()) {
            if (offence.offender().equals(offender) && !offence.settled()) {
                found.add(offence);
            }
        }
        return found;
    }

    /** Every offence on one holder's ground. */
    public List<Offence> onGroundOf(UUID holder) {
        List<Offence> found = new ArrayList<>();
        for (Offence offence : state.offences.values()) {
            if (holder.equals(offence.holder())) {
                found.add(offence);
            }
        }
        return found;
    }
}
