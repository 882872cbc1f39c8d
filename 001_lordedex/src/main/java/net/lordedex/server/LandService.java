package net.lordedex.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.lordedex.group.Group;
import net.lordedex.land.Commons;
import net.lordedex.land.Custody;
import net.lordedex.land.Parcels;
import net.lordedex.land.Tenure;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Ways;
import net.lordedex.money.Currency;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;

/**
 * The taking, holding, selling and releasing of land.
 *
 * <p>A player's first plot is a homestead, held by no group. Anything beyond that is held by a
 * group, and only members who can bind it may commit its treasury to land. Claims cost a flat
 * amount per chunk; holding tax scales with how many plots a taxpayer already holds.
 *
 * <p>Unpaid tax becomes debt on the plot. Holders are warned as it grows, the plot falls derelict
 * past a threshold and may then be seized, and paying the debt clears it.
 */
public final class LandService {

    /** Base cost of one claimed chunk, scaled by the currency index. */
    public static final int CLAIM_COST = 16;
    /** Plots a taxpayer holds before tax begins. */
    public static final int TAX_FREE_PLOTS = 16;
    /** Tax per plot per cycle in the lowest taxed band, before scaling by the currency index. */
    public static final int TAX_PER_CYCLE = 1;
    /** Thirty minutes between tax charges on a plot. */
    public static final long TAX_CYCLE_MILLIS = 1800000L;
    /** Debt, in multiples of the currency index, at which a plot can fall derelict. */
    public static final int DERELICT_DEBT = 24;
    /** Debt, in multiples of the currency index, at which holders are warned. */
    public static final int WARNING_DEBT = 6;
    /** How far from the player, in chunks, a first or targeted claim may be. */
    public static final int CLAIM_REACH = 16;

    private final MinecraftServer server;
    private final PolisState state;
    private final GroupService groups;
    private final Veil veil;
    private final Commons commons;
    private EnclosureService enclosures;

    /** Most plots one batch request may name. */
    public static final int MAX_BATCH = 256;

    /** Highest asking price for a plot. */
    public static final int MAX_SALE_PRICE = 1_000_000;

    public LandService(MinecraftServer server, PolisState state, GroupService groups, Veil veil, Commons commons) {
        this.server = server;
        this.state = state;
        this.groups = groups;
        // A null veil or commons is replaced by an open or empty default, so later calls never
        // check for null.
        this.veil = veil == null ? Veil.open() : veil;
        this.commons = commons == null ? Commons.none() : commons;
    }

    /** The common ground on which titles are refused. */
    public Commons commons() {
        return commons;
    }

    /** Wired after construction because the two services need each other. */
    public void enclosures(EnclosureService enclosures) {
        // Claims and purchases use this without a null check, so it must be set before any claim.
        this.enclosures = enclosures;
    }

    /** The homestead a player holds, or {@code null} if they have none. */
    public Title homesteadOf(UUID player) {
        for (Title title : state.titles.values()) {
            if (title.homestead() && player.equals(title.owner())) {
                return title;
            }
        }
        return null;
    }

    /** Take the chunk you stand in, or one within reach, as a homestead. One per person. */
    public Result claimHomestead(ServerPlayer actor, String targetKey) {
        // At most one homestead per player, found by scanning every title.
        if (homesteadOf(actor.getUUID()) != null) {
            return Result.fail("polis.err.homestead_taken");
        }
        ChunkPos target = resolveTarget(actor, targetKey);
        if (target == null) {
            return Result.fail("polis.err.land_out_of_reach");
        }
        String dimension = dimensionOf(actor.level());
        // The common ground refuses homesteads just as it refuses group claims.
        String refused = titleRefusal(dimension, target.x, target.z);
        if (refused != null) {
            return Result.fail(refused);
        }
        Title existing = titleAt(dimension, target.x, target.z);
        if (existing != null) {
            return Result.fail("polis.err.land_taken", existing.ownerName());
        }
        if (enclosures.wouldBeEnclosed(actor.getUUID(), dimension, target.x, target.z)) {
            return Result.fail("polis.err.land_would_be_enclosed");
        }
        Title title = new Title(dimension, target.x, target.z, actor.getUUID(), actor.getGameProfile().getName(), System.currentTimeMillis());
        title.homestead(true);
        title.settlesAt(title.claimedAt() + Presence.clocks().titleSettleMillis());
        state.titles.put(title.key(), title);
        state.landChanged(title);
        Milestones.award(actor, Milestone.HOMESTEAD_CLAIMED);
        return Result.ok("polis.msg.homestead_claimed");
    }

    /**
     * Whether everyone who answers for this holder is serving a timed ban.
     *
     * <p>A ban without an expiry does not count. A holder that is not a group answers for itself;
     * a group is answered for by the members who can bind it.
     */
    private boolean allAwayUnderSentence(UUID holder) {
        if (holder == null) {
            return false;
        }
        List<UUID> answerable = new ArrayList<>();
        Group city = state.groups.get(holder);
        if (city == null) {
            answerable.add(holder);
        } else {
            for (UUID member : city.roles().keySet()) {
                if (city.canBind(member)) {
                    answerable.add(member);
                }
            }
        }
        // A group with no members who can bind it is never treated as away, so its land stays
        // taxed.
        if (answerable.isEmpty()) {
            return false;
        }
        for (UUID member : answerable) {
            if (!servingTimedBan(member)) {
                return false;
            }
        }
        return true;
    }

    private boolean servingTimedBan(UUID player) {
        // Only the UUID is known here, so the profile is built with an empty name for the lookup.
        UserBanListEntry entry = server.getPlayerList().getBans().get(new GameProfile(player, ""));
        // A ban with no expiry does not count, so permanently banned holders are still taxed and
        // judged.
        return entry != null && entry.getExpires() != null;
    }

    /** Would losing this chunk leave the holder's other plots in this dimension disconnected? */
    private boolean wouldSplit(UUID holder, String dimension, int chunkX, int chunkZ) {
        return wouldSplitWithout(holder, dimension, Set.of(Title.key(dimension, chunkX, chunkZ)));
    }

    /**
     * Would removing these plots leave the holder's remaining non-homestead plots in this
     * dimension disconnected? Checked by a flood fill over the remaining plots.
     */
    private boolean wouldSplitWithout(UUID holder, String dimension, Set<String> going) {
        Set<String> rest = new HashSet<>();
        for (Title title : state.titles.values()) {
            // Homesteads are left out, so they never hold a holding together or split it.
            if (!title.homestead() && holder.equals(title.owner())
                    && title.dimension().equals(dimension) && !going.contains(title.key())) {
                rest.add(title.key());
            }
        }
        // Fewer than two remaining plots cannot be disconnected.
        if (rest.size() < 2) {
            return false;
        }
        String start = rest.iterator().next();
        Set<String> reached = new HashSet<>();
        List<String> queue = new ArrayList<>();
        queue.add(start);
        reached.add(start);
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            // Plots are taken from the end, which makes the fill depth-first. Only the reached set
            // matters, not the order.
            String at = queue.remove(queue.size() - 1);
            // Keys are "dim;x;z", so parts 1 and 2 are the chunk coordinates.
            String[] parts = at.split(";");
            int x = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);
            for (int[] step : steps) {
                String next = Title.key(dimension, x + step[0], z + step[1]);
                if (rest.contains(next) && reached.add(next)) {
                    queue.add(next);
                }
            }
        }
        // Any remaining plot not reached from the first one means the holding would be split.
        return reached.size() < rest.size();
    }

    /** True if any neighbour to this chunk is already a non-homestead holding held by this group. */
    private boolean touchesHolding(UUID groupId, String dimension, int chunkX, int chunkZ) {
        int[][] neighbours = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] step : neighbours) {
            Title neighbour = titleAt(dimension, chunkX + step[0], chunkZ + step[1]);
            if (neighbour != null && !neighbour.homestead() && groupId.equals(neighbour.owner())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the group already holds land, which decides between a first claim and an extension. */
    private boolean hasFooting(UUID groupId) {
        return footed(state.titles.values(), groupId);
    }

    /** Whether any of these titles gives the group a footing. */
    public static boolean footed(Iterable<Title> titles, UUID groupId) {
        for (Title title : titles) {
            if (roots(title) && groupId.equals(title.owner())) {
                return true;
            }
        }
        return false;
    }

    /** Whether a plot counts as footing: every plot except a homestead. */
    public static boolean roots(Title title) {
        return !title.homestead();
    }

    /** null means "the chunk you stand in", otherwise a "dim;x;z" key, checked against the claim reach. */
    private ChunkPos resolveTarget(ServerPlayer actor, String targetKey) {
        ChunkPos here = actor.chunkPosition();
        if (targetKey == null || targetKey.isEmpty()) {
            return here;
        }
        String[] parts = targetKey.split(";");
        // A targeted key must name the dimension the actor is in.
        if (parts.length != 3 || !parts[0].equals(dimensionOf(actor.level()))) {
            return null;
        }
        try {
            int x = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);
            // Reach is a square, not a circle: a chunk 16 east and 16 south is still in reach.
            if (Math.abs(x - here.x) > CLAIM_REACH || Math.abs(z - here.z) > CLAIM_REACH) {
                return null;
            }
            return new ChunkPos(x, z);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Parses a "dim;x;z" key with a dimension check but no reach check; empty means where the actor stands. */
    private ChunkPos parseChunk(String dimension, String key, ServerPlayer actor) {
        if (key == null || key.isEmpty()) {
            return actor.chunkPosition();
        }
        String[] parts = key.split(";");
        if (parts.length != 3 || !parts[0].equals(dimension)) {
            return null;
        }
        try {
            return new ChunkPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Title titleAt(String dimension, int chunkX, int chunkZ) {
        return state.titles.get(Title.key(dimension, chunkX, chunkZ));
    }

    /** Whether this chunk lies outside the veil's dark ground. */
    public boolean answersFor(String dimension, int chunkX, int chunkZ) {
        return !veil.darkChunk(dimension, chunkX, chunkZ);
    }

    /** Why a title may not be held on this chunk, or null where it may. */
    public String titleRefusal(String dimension, int chunkX, int chunkZ) {
        return Commons.refusal(veil, commons, dimension, chunkX, chunkZ);
    }

    /** As {@link #answersFor(String, int, int)}, read where a player now stands. */
    public boolean answersFor(ServerPlayer who) {
        return answersAt(dimensionOf(who.level()), who.getBlockX(), who.getBlockZ());
    }

    /** Why custody is refused where this player stands, or null where it is not. */
    public String custodyRefusal(ServerPlayer who) {
        return Custody.refusal(veil,
                dimensionOf(who.level()), who.getBlockX(), who.getBlockZ());
    }

    public boolean answersAt(String dimension, int blockX, int blockZ) {
        return !veil.dark(dimension, blockX, blockZ);
    }

    /** How many blocks past the veil's line this position lies (0 outside). */
    public int depthPastLine(String dimension, int blockX, int blockZ) {
        return veil.depth(dimension, blockX, blockZ);
    }

    /** Whether the veil treats this dimension as elsewhere. */
    public boolean elsewhere(String dimension) {
        return veil.elsewhere(dimension);
    }

    /** Delegates to the veil's reground for this dimension. */
    public int reground(String dimension) {
        return veil.reground(dimension);
    }

    /** The title covering this chunk, or null, including where the chunk is dark. */
    public Title heldAt(String dimension, int chunkX, int chunkZ) {
        return answersFor(dimension, chunkX, chunkZ) ? titleAt(dimension, chunkX, chunkZ) : null;
    }

    public static String dimensionOf(Level level) {
        return level.dimension().location().toString();
    }

    /** Whether an existing title may be taken over right now. */
    private static boolean takeable(Title existing) {
        return Tenure.takeable(existing, System.currentTimeMillis());
    }

    /** The cost of one claimed chunk at the given currency index. */
    public static int claimCost(int index) {
        // An index below 1 is treated as 1. For example, index 3 gives 48 per chunk.
        return CLAIM_COST * Math.max(1, index);
    }

    /** Stamps a newly claimed title, recording whoever held the chunk before, if anyone. */
    private static void stampNew(Title title, Title taken, long now) {
        handedOver(title, taken == null ? null : taken.owner(), now);
    }

    /**
     * Starts the settling clock on a title that changed hands and, if it had a former holder,
     * records them until the removal window closes.
     */
    public static void handedOver(Title title, UUID former, long now) {
        Rules.Clocks clocks = Presence.clocks();
        title.settlesAt(now + clocks.titleSettleMillis());
        if (former == null) {
            return;
        }
        title.formerHolder(former);
        title.formerUntil(now + clocks.removalWindowMillis());
    }

    /** Whether a pledged plot has fallen derelict and reached its seizable time. */
    public boolean pledgeFallen(Title staked) {
        return staked != null && staked.pledged() && staked.derelict()
                && System.currentTimeMillis() >= staked.seizableAt();
    }

    /** One step outward: claims the chunk you are in, or a specific chunk you target by key. */
    public Result claim(ServerPlayer actor, UUID groupId, String targetKey) {
        Group group = state.groups.get(groupId);
        if (group == null || !group.canBind(actor.getUUID())) {
            return Result.fail("polis.err.group_not_officer");
        }
        String dimension = dimensionOf(actor.level());
        ChunkPos chunk = parseChunk(dimension, targetKey, actor);
        if (chunk == null) {
            return Result.fail("polis.err.land_bad_target");
        }
        boolean footed = hasFooting(group.id());
        if (!footed) {
            // A group's first plot must be near the actor; later plots must touch the holding.
            ChunkPos here = actor.chunkPosition();
            if (Math.abs(chunk.x - here.x) > CLAIM_REACH || Math.abs(chunk.z - here.z) > CLAIM_REACH) {
                return Result.fail("polis.err.land_first_near");
            }
        } else if (!touchesHolding(group.id(), dimension, chunk.x, chunk.z)) {
            return Result.fail("polis.err.land_not_adjacent");
        }
        String refused = titleRefusal(dimension, chunk.x, chunk.z);
        if (refused != null) {
            return Result.fail(refused);
        }
        Title existing = titleAt(dimension, chunk.x, chunk.z);
        // takeable decides whether the plot can be taken. When it cannot, pledged derelict land is
        // reported first, then derelict land not yet seizable, then plain ownership.
        if (existing != null && !takeable(existing)) {
            if (existing.pledged() && existing.derelict()) {
                return Result.fail("polis.err.land_pledged", existing.pledgedTo());
            }
            if (existing.derelict()) {
                return Result.fail("polis.err.land_not_yet_seizable", hoursUntil(existing.seizableAt()));
            }
            return Result.fail("polis.err.land_taken", existing.ownerName());
        }
        // Enclosure is checked only for a group's first plot. Extensions must already touch the
        // holding.
        if (!footed && enclosures.wouldBeEnclosed(actor.getUUID(), dimension, chunk.x, chunk.z)) {
            return Result.fail("polis.err.land_would_be_enclosed");
        }
        // Whoever takes a plot over also pays off its debt.
        int cost = claimCost(index()) + (existing == null ? 0 : existing.debt());
        if (group.treasury() < cost) {
            return Result.fail("polis.err.treasury_short_for", group.name(), Currency.format(cost));
        }
        // The treasury is checked just above, so the burn happens before the title is created.
        Purse.burn(state, group.id(), cost, "polis.move.land_claimed", String.valueOf(1));
        Title title = new Title(dimension, chunk.x, chunk.z, group.id(), group.name(), System.currentTimeMillis());
        stampNew(title, existing, title.claimedAt());
        state.titles.put(title.key(), title);
        state.landChanged(title);
        Milestones.award(actor, Milestone.LAND_CLAIMED);
        if (existing != null) {
            Herald.cry(Herald.both(existing.owner(), group.id()), ChatFormatting.GOLD,
                    Link.plot(title.blockX(), title.blockZ(), title.dimension()),
                    "polis.chat.land_seized", group.name(), existing.ownerName(), title.blockX(), title.blockZ());
            return Result.ok("polis.msg.land_seized", Currency.format(cost));
        }
        return Result.ok("polis.msg.land_claimed", Currency.format(cost));
    }

    /** Takes derelict plots off the market. Returns whether anything changed. */
    public boolean sweepListings() {
        List<Title> moved = new ArrayList<>();
        for (Title title : state.titles.values()) {
            if (title.salePrice() > 0 && title.derelict()) {
                title.salePrice(0);
                moved.add(title);
            }
        }
        if (moved.isEmpty()) {
            return false;
        }
        state.landChanged(moved);
        return true;
    }

    /** Claims whatever of the picked chunks is free and reachable, in one charge. */
    public Result claimBatch(ServerPlayer actor, UUID groupId, List<String> keys) {
        Group group = state.groups.get(groupId);
        if (group == null || !group.canBind(actor.getUUID())) {
            return Result.fail("polis.err.group_not_officer");
        }
        if (keys.isEmpty()) {
            return Result.fail("polis.err.land_nothing_picked");
        }
        if (keys.size() > MAX_BATCH) {
            return Result.fail("polis.err.land_batch_limit", MAX_BATCH);
        }
        String dimension = dimensionOf(actor.level());
        ChunkPos here = actor.chunkPosition();
        boolean footed = hasFooting(group.id());
        Map<String, ChunkPos> candidates = new LinkedHashMap<>();
        Map<String, Integer> debts = new LinkedHashMap<>();
        // Titles that would be displaced, so their holders can be told.
        Map<String, Title> losing = new LinkedHashMap<>();
        for (String key : keys) {
            ChunkPos chunk = parseChunk(dimension, key, actor);
            // Unparseable or refused chunks are skipped rather than failing the whole batch.
            if (chunk == null || titleRefusal(dimension, chunk.x, chunk.z) != null) {
                continue;
            }
            Title existing = titleAt(dimension, chunk.x, chunk.z);
            if (existing != null && !takeable(existing)) {
                continue;
            }
            String canonical = Title.key(dimension, chunk.x, chunk.z);
            // Keys are normalised, so duplicates in the request collapse into one candidate. An
            // empty key names the actor's chunk.
            candidates.put(canonical, chunk);
            debts.put(canonical, existing == null ? 0 : existing.debt());
            if (existing != null) {
                losing.put(canonical, existing);
            }
        }
        if (candidates.isEmpty()) {
            return Result.fail("polis.err.land_none_free");
        }
        List<String> order = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        if (!footed) {
            // Without a footing, the batch is seeded from the nearest candidate within reach.
            String seed = null;
            int nearest = Integer.MAX_VALUE;
            for (Map.Entry<String, ChunkPos> entry : candidates.entrySet()) {
                ChunkPos chunk = entry.getValue();
                int dx = Math.abs(chunk.x - here.x);
                int dz = Math.abs(chunk.z - here.z);
                if (dx > CLAIM_REACH || dz > CLAIM_REACH) {
                    continue;
                }
                int distance = dx * dx + dz * dz;
                if (distance < nearest) {
                    nearest = distance;
                    seed = entry.getKey();
                }
            }
            if (seed == null) {
                return Result.fail("polis.err.land_first_near");
            }
            ChunkPos seedChunk = candidates.get(seed);
            // Only the seed is checked for enclosure. Later chunks join by touching the batch.
            if (enclosures.wouldBeEnclosed(actor.getUUID(), dimension, seedChunk.x, seedChunk.z)) {
                return Result.fail("polis.err.land_would_be_enclosed");
            }
            taken.add(seed);
            order.add(seed);
        }
        // Grow outward until no further candidate touches the holding or the batch.
        boolean progress = true;
        // Passes repeat because a candidate may touch only a chunk taken later in the same pass.
        // The loop ends after a pass adds nothing.
        while (progress) {
            progress = false;
            for (Map.Entry<String, ChunkPos> entry : candidates.entrySet()) {
                if (taken.contains(entry.getKey())) {
                    continue;
                }
                ChunkPos chunk = entry.getValue();
                // An unfooted group can grow only from the seed. A footed group can also grow from
                // its existing holding.
                boolean reachable = (footed && touchesHolding(group.id(), dimension, chunk.x, chunk.z))
                        || touchesBatch(taken, dimension, chunk.x, chunk.z);
                if (reachable) {
                    taken.add(entry.getKey());
                    order.add(entry.getKey());
                    progress = true;
                }
            }
        }
        if (order.isEmpty()) {
            return Result.fail(footed ? "polis.err.land_not_adjacent" : "polis.err.land_first_near");
        }
        // One charge for the chunks actually taken, plus the debts they carry.
        int cost = order.size() * claimCost(index());
        for (String key : order) {
            cost += debts.getOrDefault(key, 0);
        }
        if (group.treasury() < cost) {
            return Result.fail("polis.err.treasury_short_for", group.name(), Currency.format(cost));
        }
        Purse.burn(state, group.id(), cost, "polis.move.land_claimed", String.valueOf(order.size()));
        long now = System.currentTimeMillis();
        List<Title> claimed = new ArrayList<>();
        for (String key : order) {
            ChunkPos chunk = candidates.get(key);
            Title title = new Title(dimension, chunk.x, chunk.z, group.id(), group.name(), now);
            stampNew(title, losing.get(key), now);
            state.titles.put(title.key(), title);
            claimed.add(title);
        }
        state.landChanged(claimed);
        Milestones.award(actor, Milestone.LAND_CLAIMED);
        Herald.cry(List.of(), ChatFormatting.GOLD, "", "polis.chat.land_batch", group.name(), order.size());
        tellDisplaced(group, order, losing);
        // Skipped counts only free candidates that did not connect. Refused or unparseable keys
        // are not included.
        int skipped = candidates.size() - order.size();
        return skipped > 0
                ? Result.ok("polis.msg.land_batch_partial", order.size(), Currency.format(cost), skipped)
                : Result.ok("polis.msg.land_batch", order.size(), Currency.format(cost));
    }

    /** Tells each holder who lost plots to a batch claim, once per lost parcel. */
    private void tellDisplaced(Group taker, List<String> order, Map<String, Title> losing) {
        List<Title> lost = new ArrayList<>();
        for (String key : order) {
            Title gone = losing.get(key);
            if (gone != null) {
                lost.add(gone);
            }
        }
        for (Parcels.Parcel parcel : Parcels.of(lost)) {
            Title where = parcel.deepest();
            Herald.tell(parcel.holder(), ChatFormatting.RED,
                    Link.parcel(where.blockX(), where.blockZ(), where.dimension()),
                    "polis.chat.land_batch_seized", taker.name(), parcel.size(), where.blockX(), where.blockZ());
        }
    }

    /** Whether a chunk borders any chunk already taken in this batch. */
    private boolean touchesBatch(Set<String> taken, String dimension, int chunkX, int chunkZ) {
        int[][] neighbours = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] step : neighbours) {
            if (taken.contains(Title.key(dimension, chunkX + step[0], chunkZ + step[1]))) {
                return true;
            }
        }
        return false;
    }

    /** Release your own holding: it goes back to the wild. */
    public Result release(ServerPlayer actor, String titleKey) {
        Title title = requireOwned(actor, titleKey);
        if (title == null) {
            return Result.fail("polis.err.land_not_yours");
        }
        if (title.pledged()) {
            return Result.fail("polis.err.land_pledged", title.pledgedTo());
        }
        if (title.debt() > 0) {
            return Result.fail("polis.err.land_owing", Currency.format(title.debt()));
        }
        // Homesteads are never part of a connected holding, so releasing one cannot split
        // anything.
        if (!title.homestead() && wouldSplit(title.owner(), title.dimension(), title.chunkX(), title.chunkZ())) {
            return Result.fail("polis.err.land_would_split");
        }
        state.titles.remove(titleKey);
        state.landRemoved(titleKey);
        return Result.ok("polis.msg.land_released");
    }

    /** Prices a batch of plots for sale, or takes them off the market with a price of zero or less. */
    public Result setPrice(ServerPlayer actor, List<String> keys, int price) {
        if (keys.size() > MAX_BATCH) {
            return Result.fail("polis.err.land_batch_limit", MAX_BATCH);
        }
        if (price > MAX_SALE_PRICE) {
            return Result.fail("polis.err.land_price_too_high", Currency.format(MAX_SALE_PRICE));
        }
        // A negative price is clamped to zero, which unlists the plot.
        int wanted = Math.max(0, price);
        int pledged = 0;
        int derelict = 0;
        int owned = 0;
        int listed = 0;
        Title firstListed = null;
        Title firstPledged = null;
        List<Title> moved = new ArrayList<>();
        for (String titleKey : keys) {
            Title title = requireOwned(actor, titleKey);
            if (title == null) {
                continue;
            }
            // Pledged plots cannot be priced or unlisted.
            if (title.pledged()) {
                pledged++;
                firstPledged = firstPledged == null ? title : firstPledged;
                continue;
            }
            // Derelict plots cannot be listed, only unlisted.
            if (wanted > 0 && title.derelict()) {
                derelict++;
                continue;
            }
            owned++;
            // A plot already at this price counts as owned but not moved, which leads to a "same"
            // result.
            if (title.salePrice() == wanted) {
                continue;
            }
            // Only plots going from unlisted to listed are counted for the public announcement.
            if (title.salePrice() <= 0) {
                listed++;
                firstListed = firstListed == null ? title : firstListed;
            }
            title.salePrice(wanted);
            moved.add(title);
        }
        if (owned == 0) {
            if (pledged == 1 && firstPledged != null) {
                return Result.fail("polis.err.land_pledged", firstPledged.pledgedTo());
            }
            if (pledged > 0) {
                return Result.fail("polis.err.land_pledged_batch", pledged);
            }
            if (derelict == 1) {
                return Result.fail("polis.err.land_derelict");
            }
            return derelict > 1 ? Result.fail("polis.err.land_derelict_batch", derelict)
                    : Result.fail("polis.err.land_not_yours");
        }
        String count = String.valueOf(owned);
        boolean one = owned == 1;
        if (!moved.isEmpty()) {
            state.landChanged(moved);
            noticeCheapListing(actor, moved, wanted);
        }
        if (price <= 0) {
            String said = one ? "polis.msg.land_unlisted" : "polis.msg.land_unlisted_many";
            Object[] args = one ? new Object[0] : new Object[]{count};
            return moved.isEmpty() ? Result.same(said, args) : Result.ok(said, args);
        }
        // Newly listed plots are announced once, not per plot.
        if (listed == 1) {
            Herald.cry(List.of(), ChatFormatting.GOLD, "", "polis.chat.land_listed", firstListed.ownerName(),
                    firstListed.blockX(), firstListed.blockZ(), Currency.format(price));
        } else if (listed > 1) {
            Herald.cry(List.of(), ChatFormatting.GOLD, "", "polis.chat.land_listed_many", firstListed.ownerName(),
                    String.valueOf(listed), firstListed.blockX(), firstListed.blockZ(), Currency.format(price));
        }
        String said = one ? "polis.msg.land_listed" : "polis.msg.land_listed_many";
        Object[] args = one ? new Object[]{Currency.format(price)} : new Object[]{count, Currency.format(price)};
        if (!moved.isEmpty()) {
            Milestones.award(actor, Milestone.PLOT_PRICED);
        }
        return moved.isEmpty() ? Result.same(said, args) : Result.ok(said, args);
    }

    /**
     * Tells a group's owner when someone else listed the group's plots below the cost of claiming
     * a chunk.
     */
    private void noticeCheapListing(ServerPlayer actor, List<Title> moved, int price) {
        // For example, at index 1 only prices from 1 to 15 trigger a notice.
        if (price <= 0 || price >= claimCost(index())) {
            return;
        }
        Map<UUID, Integer> byBody = new LinkedHashMap<>();
        for (Title title : moved) {
            Group body = state.groups.get(title.owner());
            // Homestead plots have no group and are skipped. A group's owner gets no notice about
            // their own listing.
            if (body != null && !actor.getUUID().equals(body.owner())) {
                byBody.merge(body.id(), 1, Integer::sum);
            }
        }
        for (Map.Entry<UUID, Integer> listed : byBody.entrySet()) {
            Group body = state.groups.get(listed.getKey());
            Herald.tell(body.owner(), ChatFormatting.GOLD, Link.group(body.id()), "polis.chat.land_listed_cheap",
                    actor.getGameProfile().getName(), body.name(), String.valueOf(listed.getValue()),
                    Currency.format(price));
        }
    }

    /** Whole hours until the given time, rounded up, at least one. */
    private static String hoursUntil(long at) {
        long left = Math.max(0L, at - System.currentTimeMillis());
        // Rounds up to whole hours. For example, 3,600,001 ms gives 2, and a time already past
        // gives 1.
        return String.valueOf(Math.max(1L, (left + 3599999L) / 3600000L));
    }

    /**
     * Sets the toll a batch of plots charges to pass over them, or closes the way with a negative
     * toll. A toll of zero opens a free way.
     */
    public Result setWay(ServerPlayer actor, List<String> keys, int toll) {
        // A negative toll means closed and always passes the ceiling check.
        int ceiling = Ways.maxToll(index());
        if (toll > ceiling) {
            return Result.fail("polis.err.toll_too_high", Currency.format(ceiling));
        }
        if (keys.size() > MAX_BATCH) {
            return Result.fail("polis.err.land_batch_limit", MAX_BATCH);
        }
        boolean way = toll >= 0;
        // A closed way is stored with a toll of zero.
        int fare = toll < 0 ? 0 : toll;
        int owned = 0;
        long now = System.currentTimeMillis();
        List<Title> moved = new ArrayList<>();
        for (String titleKey : keys) {
            Title title = requireOwned(actor, titleKey);
            if (title == null) {
                continue;
            }
            owned++;
            if (title.way() == way && title.toll() == fare) {
                continue;
            }
            title.way(way);
            title.retoll(fare, now);
            moved.add(title);
        }
        if (owned == 0) {
            return Result.fail("polis.err.land_not_yours");
        }
        if (!moved.isEmpty()) {
            state.landChanged(moved);
        }
        String count = String.valueOf(owned);
        boolean one = owned == 1;
        String key;
        Object[] arguments;
        if (toll < 0) {
            key = one ? "polis.msg.way_closed" : "polis.msg.way_closed_many";
            arguments = one ? new Object[0] : new Object[]{count};
        } else if (toll == 0) {
            key = one ? "polis.msg.way_free" : "polis.msg.way_free_many";
            arguments = one ? new Object[0] : new Object[]{count};
        } else {
            key = one ? "polis.msg.way_declared" : "polis.msg.way_declared_many";
            arguments = one ? new Object[]{Currency.format(toll)}
                    : new Object[]{count, Currency.format(toll)};
            // Only a paid toll earns the milestone.
            if (!moved.isEmpty()) {
                Milestones.award(actor, Milestone.WAY_NAMED);
            }
        }
        if (moved.isEmpty()) {
            return Result.same(key, arguments);
        }
        return Result.ok(key, arguments);
    }

    /** Sets the parcel name a batch of plots answers to, or clears it with an empty name. */
    public Result setParcel(ServerPlayer actor, List<String> keys, String name) {
        if (keys.size() > MAX_BATCH) {
            return Result.fail("polis.err.land_batch_limit", MAX_BATCH);
        }
        String named = Naming.clean(name);
        // The 24-character limit applies after cleaning.
        if (named.length() > 24) {
            return Result.fail("polis.err.parcel_name", 24);
        }
        int owned = 0;
        List<Title> moved = new ArrayList<>();
        for (String titleKey : keys) {
            Title title = requireOwned(actor, titleKey);
            if (title == null) {
                continue;
            }
            owned++;
            if (named.equals(title.parcel())) {
                continue;
            }
            title.parcel(named);
            moved.add(title);
        }
        if (owned == 0) {
            return Result.fail("polis.err.land_not_yours");
        }
        if (!moved.isEmpty()) {
            state.landChanged(moved);
        }
        String key = named.isEmpty() ? "polis.msg.parcel_cleared" : "polis.msg.parcel_named";
        Object[] arguments = named.isEmpty() ? new Object[]{owned} : new Object[]{named, owned};
        if (!moved.isEmpty() && !named.isEmpty()) {
            Milestones.award(actor, Milestone.PARCEL_NAMED);
        }
        if (moved.isEmpty()) {
            return Result.same(key, arguments);
        }
        return Result.ok(key, arguments);
    }

    /** Pays what can be paid of the debt on a batch of plots, holder by holder. */
    public Result payDebt(ServerPlayer actor, List<String> keys) {
        if (keys.size() > MAX_BATCH) {
            return Result.fail("polis.err.land_batch_limit", MAX_BATCH);
        }
        List<Title> owing = new ArrayList<>();
        for (String key : keys) {
            Title title = requireOwned(actor, key);
            if (title != null && title.debt() > 0) {
                owing.add(title);
            }
        }
        if (owing.isEmpty()) {
            return Result.fail("polis.err.land_no_debt");
        }
        int owed = 0;
        for (Title title : owing) {
            owed += title.debt();
        }
        Map<UUID, List<Title>> byHolder = new LinkedHashMap<>();
        for (Title title : owing) {
            byHolder.computeIfAbsent(title.owner(), holder -> new ArrayList<>()).add(title);
        }
        int paid = 0;
        // The first holder that could pay nothing, for the refusal message.
        Title emptyPurse = null;
        int emptyOwed = 0;
        // Each holder is settled separately, so one holder with an empty purse does not stop
        // payment for the others.
        for (Map.Entry<UUID, List<Title>> holding : byHolder.entrySet()) {
            int took = settle(actor, holding.getKey(), holding.getValue());
            paid += took;
            if (took == 0 && emptyPurse == null) {
                emptyPurse = holding.getValue().get(0);
                emptyOwed = owedOn(holding.getValue());
            }
        }
        if (paid == 0) {
            return cannotPay(actor, emptyPurse, emptyOwed);
        }
        state.landChanged(owing);
        Milestones.award(actor, Milestone.TAX_PAID);
        return paid < owed
                ? Result.ok("polis.msg.land_debt_part", Currency.format(paid), Currency.format(owed - paid))
                : Result.ok("polis.msg.land_debt_paid", Currency.format(paid));
    }

    /** Pays what can be paid of the debt on the parcel containing this block. */
    public Result payParcelDebt(ServerPlayer actor, String dimension, int blockX, int blockZ) {
        // floorDiv keeps negative blocks in the right chunk. For example, block -1 is in chunk -1,
        // whereas division would give 0.
        int chunkX = Math.floorDiv(blockX, 16);
        int chunkZ = Math.floorDiv(blockZ, 16);
        Title anchor = titleAt(dimension, chunkX, chunkZ);
        if (anchor == null || requireOwned(actor, anchor.key()) == null) {
            return Result.fail("polis.err.land_not_yours");
        }
        List<Title> theirs = new ArrayList<>();
        for (Title title : state.titles.values()) {
            if (title.dimension().equals(dimension) && anchor.owner().equals(title.owner())
                    && anchor.parcel().equals(title.parcel())) {
                theirs.add(title);
            }
        }
        List<Title> owing = new ArrayList<>();
        for (Parcels.Parcel parcel : Parcels.of(theirs)) {
            // Only the connected parcel holding the anchor chunk is paid, not every plot sharing
            // the name.
            if (!parcel.holds(chunkX, chunkZ)) {
                continue;
            }
            for (Title chunk : parcel.chunks()) {
                if (chunk.debt() > 0) {
                    owing.add(chunk);
                }
            }
        }
        if (owing.isEmpty()) {
            return Result.fail("polis.err.land_no_debt");
        }
        int owed = 0;
        for (Title title : owing) {
            owed += title.debt();
        }
        int paid = settle(actor, anchor.owner(), owing);
        if (paid == 0) {
            return cannotPay(actor, anchor, owed);
        }
        state.landChanged(owing);
        Milestones.award(actor, Milestone.TAX_PAID);
        return paid < owed
                ? Result.ok("polis.msg.land_debt_part", Currency.format(paid), Currency.format(owed - paid))
                : Result.ok("polis.msg.land_debt_paid", Currency.format(paid));
    }

    private Result cannotPay(ServerPlayer actor, Title anchor, int owed) {
        // Paying for one's own homestead reports a personal shortfall. Otherwise, the holder's
        // treasury is named.
        return actor.getUUID().equals(anchor.owner())
                ? Result.fail("polis.err.not_enough_money", Currency.format(owed))
                : Result.fail("polis.err.treasury_short_for", anchor.ownerName(), Currency.format(owed));
    }

    /**
     * Pays as much of these plots' debt as the payer can reach from the holder's purse, lowest
     * ranked plots first. Returns what was paid.
     */
    private int settle(ServerPlayer payer, UUID holder, List<Title> owing) {
        int owed = 0;
        for (Title title : owing) {
            // Negative debts count as zero, so they never reduce what is paid.
            owed += Math.max(0, title.debt());
        }
        if (owed <= 0) {
            return 0;
        }
        int reach = Purse.reachOf(state, payer, holder);
        // The payment is capped both by the total debt and by what the payer can draw from this
        // holder.
        int paying = Math.min(owed, reach);
        if (paying <= 0) {
            return 0;
        }
        // The first plot's coordinates label the ledger entry for the whole payment.
        String where = owing.get(0).blockX() + "," + owing.get(0).blockZ();
        // The money moves before any debt changes. If the burn fails, no plot is touched and zero
        // is reported.
        if (!Purse.burnFrom(state, payer, holder, paying, "polis.move.land_debt", where)) {
            return 0;
        }
        int left = paying;
        // Debt is paid from the lowest rank up. Once the payment is used up, the remaining plots
        // keep their debt.
        for (Title title : byRank(owing)) {
            int part = Math.min(left, Math.max(0, title.debt()));
            title.debt(title.debt() - part);
            left -= part;
            settled(title);
            if (left <= 0) {
                break;
            }
        }
        return paying;
    }

    /** Clears arrears on a paid-off plot, or lifts derelict status once its debt is below the threshold. */
    private void settled(Title title) {
        // A plot that still owes stays in arrears, but once its debt drops below the derelict
        // threshold it stops being derelict and seizable.
        if (title.debt() <= 0) {
            title.clearArrears();
        } else if (title.derelict() && title.debt() < derelictDebt(index())) {
            title.derelictAt(0L);
            title.seizableAt(0L);
        }
    }

    private List<Title> byRank(List<Title> titles) {
        List<Title> ordered = new ArrayList<>(titles);
        ordered.sort(Comparator.comparingInt(this::rankOf));
        return ordered;
    }

    /**
     * Collects debt on a player's own plots from their own purse.
     *
     * @return what was taken
     */
    int collectArrears(ServerPlayer holder) {
        List<Title> owing = new ArrayList<>();
        for (Title title : state.titles.values()) {
            if (holder.getUUID().equals(title.owner()) && title.debt() > 0) {
                owing.add(title);
            }
        }
        if (owing.isEmpty()) {
            return 0;
        }
        int took = settle(holder, holder.getUUID(), owing);
        if (took > 0) {
            state.landChanged(owing);
        }
        return took;
    }

    /**
     * Buys a batch of listed plots for a group, settling with each seller separately.
     *
     * <p>{@code expected} is the total the buyer agreed to; if the listed total is higher, the
     * purchase is refused.
     */
    public Result buy(ServerPlayer actor, List<String> keys, UUID buyerGroupId, int expected) {
        Group buyer = state.groups.get(buyerGroupId);
        if (buyer == null || !buyer.canBind(actor.getUUID())) {
            return Result.fail("polis.err.group_not_officer");
        }
        if (keys.size() > MAX_BATCH) {
            return Result.fail("polis.err.land_batch_limit", MAX_BATCH);
        }
        String dimension = null;
        int alreadyMine = 0;
        Map<String, Title> offered = new LinkedHashMap<>();
        for (String key : keys) {
            Title title = state.titles.get(key);
            if (title == null || !title.forSale()) {
                continue;
            }
            // Plots the buyer already holds are counted only to choose the refusal message.
            if (buyer.id().equals(title.owner())) {
                alreadyMine++;
                continue;
            }
            // Only plots in the dimension of the first offered plot are considered.
            if (dimension == null) {
                dimension = title.dimension();
            }
            if (dimension.equals(title.dimension())) {
                offered.put(title.key(), title);
            }
        }
        if (offered.isEmpty()) {
            return alreadyMine > 0 ? Result.fail("polis.err.land_already_yours")
                    : Result.fail("polis.err.land_not_for_sale");
        }
        List<String> order = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        boolean footed = hasFooting(buyer.id());
        if (!footed) {
            Result seeded = seedPurchase(actor, dimension, offered, order, taken);
            if (seeded != null) {
                return seeded;
            }
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Map.Entry<String, Title> entry : offered.entrySet()) {
                if (taken.contains(entry.getKey())) {
                    continue;
                }
                Title title = entry.getValue();
                if ((footed && touchesHolding(buyer.id(), dimension, title.chunkX(), title.chunkZ()))
                        || touchesBatch(taken, dimension, title.chunkX(), title.chunkZ())) {
                    taken.add(entry.getKey());
                    order.add(entry.getKey());
                    progress = true;
                }
            }
        }
        if (order.isEmpty()) {
            return Result.fail(footed ? "polis.err.land_not_adjacent" : "polis.err.land_first_near");
        }
        Map<UUID, List<Title>> bySeller = new LinkedHashMap<>();
        for (String key : order) {
            Title title = offered.get(key);
            bySeller.computeIfAbsent(title.owner(), seller -> new ArrayList<>()).add(title);
        }
        for (Map.Entry<UUID, List<Title>> sale : bySeller.entrySet()) {
            // The seller's remaining plots are checked without every plot in this purchase. Keys
            // are unique, so other sellers' keys do not affect the check.
            if (wouldSplitWithout(sale.getKey(), dimension, taken)) {
                return Result.fail("polis.err.land_would_split_seller");
            }
            // A sale must at least cover the debt on the plots sold.
            int shortfall = owedOn(sale.getValue()) - priceOf(sale.getValue());
            if (shortfall > 0) {
                return Result.fail("polis.err.land_owing", Currency.format(shortfall));
            }
        }
        int total = 0;
        int conversions = 0;
        for (String key : order) {
            total += offered.get(key).salePrice();
            if (offered.get(key).homestead()) {
                conversions++;
            }
        }
        // A missing or non-positive agreed total is refused. A listed total at or below the agreed
        // total is accepted.
        if (expected <= 0 || total > expected) {
            return Result.fail("polis.err.land_price_moved", Currency.format(total));
        }
        // Homesteads bought into a group are charged a claim fee on top of the price.
        int fee = conversions * claimCost(index());
        // The treasury is checked against the whole purchase up front. Sellers can still be
        // skipped one by one below.
        if (buyer.treasury() < total + fee) {
            return Result.fail("polis.err.treasury_short_for", buyer.name(), Currency.format(total + fee));
        }
        long now = System.currentTimeMillis();
        int bought = 0;
        int spent = 0;
        List<Title> changedHands = new ArrayList<>();
        int cleared = 0;
        for (Map.Entry<UUID, List<Title>> sale : bySeller.entrySet()) {
            int paid = priceOf(sale.getValue());
            int arrears = owedOn(sale.getValue());
            String previous = sale.getValue().get(0).ownerName();
            // The fee is first only computed, so the seller's account can be checked before the
            // buyer is charged. It is charged for real after the buyer pays. The fee applies to
            // the price net of debt.
            int saleFee = MarketService.feeFor(state, sale.getKey(), "polis:plot", Math.max(0, paid - arrears));
            // A seller whose account cannot take the proceeds is skipped before any money moves,
            // so the buyer loses nothing for that seller.
            if (!Purse.canReceive(state, sale.getKey(), paid - arrears - saleFee)) {
                Herald.chat(actor.getUUID(), ChatFormatting.RED, "polis.err.account_full", previous);
                continue;
            }
            if (!Purse.take(state, buyer.id(), paid, "polis.move.sent", previous)) {
                continue;
            }
            saleFee = MarketService.chargeFee(state, sale.getKey(), "polis:plot", Math.max(0, paid - arrears));
            // The seller receives the price less the plots' debt and the market fee; both are burned.
            Purse.credit(state, sale.getKey(), paid - arrears - saleFee, "polis.move.received", buyer.name());
            Milestones.award(server, sale.getKey(), Milestone.PLOT_SOLD);
            // The buyer pays the full price and the rest is burned. For example, a price of 100
            // with 20 of debt and a 5 fee gives the seller 75 and burns 25.
            Purse.feeBurned(state, arrears + saleFee);
            if (saleFee > 0) {
                Herald.chat(sale.getKey(), ChatFormatting.GRAY, "polis.chat.land_sale_fee",
                        Currency.format(saleFee));
            }
            cleared += arrears;
            int converted = 0;
            for (Title title : sale.getValue()) {
                if (title.homestead()) {
                    converted++;
                }
            }
            if (converted > 0) {
                Purse.burn(state, buyer.id(), converted * claimCost(index()), "polis.move.land_claimed",
                        String.valueOf(converted));
            }
            // Bought plots are reset: debt and arrears are cleared, the way is closed, the parcel
            // name is dropped and any homestead becomes group land. Unlike handedOver, no former
            // holder is recorded.
            for (Title title : sale.getValue()) {
                changedHands.add(title);
                title.debt(0);
                title.clearArrears();
                title.way(false);
                title.toll(0);
                title.settlesAt(now + Presence.clocks().titleSettleMillis());
                title.owner(buyer.id());
                title.ownerName(buyer.name());
                title.salePrice(0);
                title.homestead(false);
                title.parcel("");
                // A fresh claim time puts bought plots at the end of the buyer's tax ranking.
                title.claimedAt(now);
                bought++;
            }
            // The amount reported as spent counts prices only, not homestead conversion fees.
            spent += paid;
            announceSale(sale.getKey(), sale.getValue(), previous, buyer, paid - arrears - saleFee, arrears);
        }
        // Nothing was bought only when every seller was skipped. Then no money has moved.
        if (bought == 0) {
            return Result.fail("polis.err.treasury_short_for", buyer.name(), Currency.format(total));
        }
        state.landChanged(changedHands);
        Milestones.award(actor, Milestone.PLOT_BOUGHT);
        if (cleared > 0) {
            return bought == 1
                    ? Result.ok("polis.msg.land_bought_cleared", Currency.format(spent), Currency.format(cleared))
                    : Result.ok("polis.msg.land_bought_many_cleared", bought, Currency.format(spent),
                    Currency.format(cleared));
        }
        return bought == 1 ? Result.ok("polis.msg.land_bought", Currency.format(spent))
                : Result.ok("polis.msg.land_bought_many", bought, Currency.format(spent));
    }

    /** The tax owed on the plot at this rank within a taxpayer's holdings. */
    public static int taxFor(int plotIndex, int index) {
        // Ranks 0–15 are free, 16–63 pay the index, 64–159 pay twice the index, and 160 and up pay
        // three times. For example, at index 2, rank 100 owes 4 per cycle.
        if (plotIndex < TAX_FREE_PLOTS) {
            return 0;
        }
        if (plotIndex < 64) {
            return index;
        }
        if (plotIndex < 160) {
            return 2 * index;
        }
        return 3 * index;
    }

    private int index() {
        return Currency.index(state.standard());
    }

    /** The debt at which holders are warned. */
    public static int warningDebt(int index) {
        return WARNING_DEBT * index;
    }

    /** The debt at which a plot can fall derelict. */
    public static int derelictDebt(int index) {
        return DERELICT_DEBT * index;
    }

    /** What a holder owes each cycle, for showing. */
    public int upkeepOf(UUID groupId) {
        count();
        return upkeepByHolder.getOrDefault(groupId, 0);
    }

    /** Total outstanding debt across a holder's plots. */
    public int debtOf(UUID holder) {
        if (holder == null) {
            return 0;
        }
        int owed = 0;
        for (Title title : state.titles.values()) {
            if (holder.equals(title.owner())) {
                owed += Math.max(0, title.debt());
            }
        }
        return owed;
    }

    /** Pays what the holder's purse can cover of the debt on all its plots. Returns what was paid. */
    public int settleDebt(UUID holder) {
        if (holder == null) {
            return 0;
        }
        List<Title> owing = new ArrayList<>();
        for (Title title : state.titles.values()) {
            if (holder.equals(title.owner()) && title.debt() > 0) {
                owing.add(title);
            }
        }
        int paid = settle(null, holder, owing);
        if (paid > 0) {
            state.landChanged(owing);
        }
        return paid;
    }

    /** How many taxable plots a holder has. */
    public int plotsOf(UUID groupId) {
        count();
        return plotsByHolder.getOrDefault(groupId, 0);
    }

    /**
     * Recounts plots, upkeep and ranks when land, membership or the currency index changed.
     *
     * <p>Plots are ranked per taxpayer (a group's owner, or the holder itself) by claim time, so
     * plots across several groups with one owner share one tax scale.
     */
    private void count() {
        int index = index();
        // Ranks and upkeep are recomputed only when land, the currency index or membership has
        // changed. Membership matters because a group's owner decides whose tax scale its plots
        // join.
        if (upkeepAt == state.landVersion() && upkeepIndex == index && upkeepMembers == state.membershipVersion) {
            return;
        }
        upkeepAt = state.landVersion();
        upkeepIndex = index;
        upkeepMembers = state.membershipVersion;
        plotsByHolder.clear();
        upkeepByHolder.clear();
        rankByKey.clear();
        Map<UUID, List<Title>> bySeries = new HashMap<>();
        for (Title title : state.titles.values()) {
            if (!taxable(title)) {
                continue;
            }
            plotsByHolder.merge(title.owner(), 1, Integer::sum);
            bySeries.computeIfAbsent(taxpayerOf(title.owner()), id -> new ArrayList<>()).add(title);
        }
        for (List<Title> plots : bySeries.values()) {
            // Ties in claim time are broken by key, so ranks stay stable between recounts.
            plots.sort(Comparator.<Title>comparingLong(Title::claimedAt).thenComparing(Title::key));
            for (int i = 0; i < plots.size(); i++) {
                Title plot = plots.get(i);
                rankByKey.put(plot.key(), i);
                // A plot's rank comes from its taxpayer's whole series, but its tax is added to
                // the group or player that holds it.
                upkeepByHolder.merge(plot.owner(), taxFor(i, index), Integer::sum);
            }
        }
    }

    /** Homesteads, ownerless plots and plots in dark ground are not taxed. */
    private boolean taxable(Title title) {
        return !title.homestead() && title.owner() != null
                && answersFor(title.dimension(), title.chunkX(), title.chunkZ());
    }

    private UUID taxpayerOf(UUID holder) {
        Group body = state.groups.get(holder);
        // A group with no owner pays as its own taxpayer.
        return body != null && body.owner() != null ? body.owner() : holder;
    }

    private int rankOf(Title title) {
        count();
        // Untaxed plots, such as homesteads, rank 0 and so come first when debts are paid by rank.
        return rankByKey.getOrDefault(title.key(), 0);
    }

    private final Map<UUID, Integer> plotsByHolder = new HashMap<>();
    private final Map<UUID, Integer> upkeepByHolder = new HashMap<>();
    private final Map<String, Integer> rankByKey = new HashMap<>();
    private long upkeepAt = -1L;
    private int upkeepIndex = -1;
    private long upkeepMembers = -1L;
    private long lastJudged;
    private long judgeCarry;
    /** Titles per page of the land book. */
    private static final int PAGE = 2048;

    /**
     * Charges tax on every plot whose cycle has come round, then judges debts. Holders whose
     * answerable members are all serving timed bans are skipped. Returns whether anything changed.
     */
    public boolean collectTax() {
        long now = System.currentTimeMillis();
        List<Title> taxed = new ArrayList<>();
        Map<UUID, Boolean> silenced = new HashMap<>();
        List<Title> fellIntoArrears = new ArrayList<>();
        List<Title> fellBehind = new ArrayList<>();
        List<Title> fellDerelict = new ArrayList<>();
        Map<UUID, List<Title>> due = new LinkedHashMap<>();
        for (Title title : state.titles.values()) {
            // The ban check is cached per owner for this call, and the same map is passed to
            // judge. A plot is charged at most once per cycle. lastTaxedAt is set to now rather
            // than advanced by one cycle, so missed cycles are never charged retroactively.
            if (silenced.computeIfAbsent(title.owner(), this::allAwayUnderSentence) || !taxable(title)
                    || now - title.lastTaxedAt() < TAX_CYCLE_MILLIS) {
                continue;
            }
            title.lastTaxedAt(now);
            taxed.add(title);
            due.computeIfAbsent(title.owner(), holder -> new ArrayList<>()).add(title);
        }
        for (Map.Entry<UUID, List<Title>> holding : due.entrySet()) {
            charge(holding.getKey(), holding.getValue(), now, fellIntoArrears, fellBehind);
        }
        // Judging runs after charging, so debt added this call is judged in the same call.
        List<Title> judged = judge(now, silenced, fellDerelict);
        tellFellBehind(fellIntoArrears);
        warnHolders(fellBehind);
        announceDerelict(fellDerelict, now);
        taxed.addAll(judged);
        if (taxed.isEmpty()) {
            return false;
        }
        state.landChanged(taxed);
        return true;
    }

    /**
     * Advances arrears on every indebted plot: counts the time its holder has been online since
     * the last call (at most a minute per call) and marks plots derelict or lifts derelict status.
     * Returns the titles that changed.
     */
    private List<Title> judge(long now, Map<UUID, Boolean> silenced, List<Title> fellDerelict) {
        // The first call after start counts no time. After that, at most one minute per call is
        // counted, so a long stall never credits hours of online time at once.
        long elapsed = lastJudged <= 0L ? 0L : Math.max(0L, now - lastJudged);
        lastJudged = now;
        elapsed = Math.min(elapsed, 60000L) + judgeCarry;
        long seconds = elapsed / 1000L;
        // Sub-second remainders carry over. For example, 2,500 ms counts 2 seconds and carries 500
        // ms. The carry is added after the one-minute cap, so one call can count up to 60,999 ms.
        judgeCarry = elapsed % 1000L;
        Rules.Clocks clocks = Presence.clocks();
        int threshold = derelictDebt(index());
        Map<UUID, Boolean> here = new HashMap<>();
        List<Title> moved = new ArrayList<>();
        for (Title title : state.titles.values()) {
            if (title.debt() <= 0) {
                // A plot with no debt but leftover arrears or derelict marks is cleared once and
                // reported as changed.
                if (title.arrearsSince() <= 0L && !title.derelict()) {
                    continue;
                }
                title.clearArrears();
                moved.add(title);
                continue;
            }
            // Untaxed or silenced plots keep their debt, but their arrears clocks do not advance,
            // so they cannot fall derelict here.
            if (!taxable(title) || silenced.computeIfAbsent(title.owner(), this::allAwayUnderSentence)) {
                continue;
            }
            if (title.arrearsSince() <= 0L) {
                title.arrearsSince(now);
                moved.add(title);
            }
            // Online time accrues only while Presence reports the holder here. The lookup is
            // cached per owner for this call.
            if (seconds > 0L && here.computeIfAbsent(title.owner(), Presence::here)) {
                title.arrearsOnline(title.arrearsOnline() + seconds);
            }
            boolean falls = Tenure.fallsDerelict(title.debt(), threshold, title.arrearsSince(),
                    title.arrearsOnline(), now, clocks.derelictOnlineSeconds(), clocks.derelictCapMillis());
            if (falls && !title.derelict()) {
                title.derelictAt(now);
                title.seizableAt(now + clocks.seizeDelayMillis());
                // A plot that falls derelict is taken off the market in the same step.
                title.salePrice(0);
                fellDerelict.add(title);
                moved.add(title);
                continue;
            }
            if (title.derelict() && title.debt() < threshold) {
                title.derelictAt(0L);
                title.seizableAt(0L);
                moved.add(title);
            }
        }
        return moved;
    }

    /**
     * Stamps arrears start times on indebted plots that lack one, and marks taxable plots over the
     * derelict threshold as derelict. Returns whether anything changed.
     */
    public boolean stampLegacy() {
        // Unlike judge, this marks plots derelict on debt alone, without counting online time or
        // announcing anything.
        long now = System.currentTimeMillis();
        int threshold = derelictDebt(index());
        List<Title> moved = new ArrayList<>();
        for (Title title : state.titles.values()) {
            boolean changed = false;
            if (title.debt() > 0 && title.arrearsSince() <= 0L) {
                title.arrearsSince(now);
                changed = true;
            }
            if (title.debt() >= threshold && !title.derelict() && taxable(title)) {
                title.derelictAt(now);
                title.seizableAt(now + Presence.clocks().seizeDelayMillis());
                changed = true;
            }
            if (changed) {
                moved.add(title);
            }
        }
        if (moved.isEmpty()) {
            return false;
        }
        state.landChanged(moved);
        return true;
    }

    /**
     * Charges one cycle of tax on a holder's due plots. Existing debt is settled first; tax the
     * balance cannot cover is added to each plot's debt.
     */
    private void charge(UUID holder, List<Title> owing, long now, List<Title> fellIntoArrears, List<Title> fellBehind) {
        List<Title> behind = new ArrayList<>();
        for (Title title : owing) {
            if (title.debt() > 0) {
                behind.add(title);
            }
        }
        // Old debt is paid before this cycle's tax, so existing arrears take priority. The balance
        // is read only afterwards, so tax sees what settling left.
        settle(null, holder, behind);
        int reach = Purse.balance(state, holder);
        int taken = 0;
        int chunks = 0;
        // Plots are charged in rank order and the tax per plot never falls as rank rises. So once
        // one plot cannot be covered, every later plot of this holder also goes into debt, even
        // though the remaining balance is unchanged.
        for (Title title : byRank(owing)) {
            int owed = taxFor(rankOf(title), index());
            if (owed == 0) {
                continue;
            }
            if (reach - taken >= owed) {
                taken += owed;
                chunks++;
                continue;
            }
            // The arrears clock and online time restart only when a plot first goes into debt. A
            // warning is queued only on the cycle whose charge crosses the warning level.
            boolean wasBehind = title.debt() > 0;
            boolean wasWarned = title.debt() >= warningDebt(index());
            title.debt(title.debt() + owed);
            if (!wasBehind) {
                title.arrearsSince(now);
                title.arrearsOnline(0L);
                fellIntoArrears.add(title);
            }
            if (!wasWarned && title.debt() >= warningDebt(index())) {
                fellBehind.add(title);
            }
        }
        if (taken > 0) {
            // The tax covered from the balance is burned in one move per holder. The count is the
            // number of plots paid for.
            Purse.burn(state, holder, taken, "polis.move.tax", String.valueOf(chunks));
        }
    }

    /** Tells the officers of each parcel that newly fell behind on tax. */
    private void tellFellBehind(List<Title> behind) {
        for (Parcels.Parcel parcel : Parcels.of(behind)) {
            Title where = parcel.deepest();
            String link = Link.parcel(where.blockX(), where.blockZ(), where.dimension());
            if (parcel.named()) {
                Herald.tellOfficers(parcel.holder(), ChatFormatting.GOLD, link, "polis.chat.land_fell_behind_parcel",
                        parcel.name());
            } else if (parcel.size() == 1) {
                Herald.tellOfficers(parcel.holder(), ChatFormatting.GOLD, link, "polis.chat.land_fell_behind",
                        where.blockX(), where.blockZ());
            } else {
                Herald.tellOfficers(parcel.holder(), ChatFormatting.GOLD, link, "polis.chat.land_fell_behind_many",
                        parcel.size(), where.blockX(), where.blockZ());
            }
        }
    }

    /** Reminds a joining player of every parcel they answer for whose debt has reached the warning level. */
    public void joined(ServerPlayer player) {
        Set<UUID> answersFor = new HashSet<>();
        answersFor.add(player.getUUID());
        // Groups the player can bind are included, so officers are reminded of group debts as well
        // as their own.
        for (Group body : groups.boundableBy(player.getUUID())) {
            answersFor.add(body.id());
        }
        int warning = warningDebt(index());
        List<Title> behind = new ArrayList<>();
        for (Title title : state.titles.values()) {
            if (title.debt() >= warning && answersFor.contains(title.owner())) {
                behind.add(title);
            }
        }
        for (Parcels.Parcel parcel : Parcels.of(behind)) {
            remindArrears(parcel, player);
        }
    }

    /**
     * Seeds a first purchase from the offered plot nearest the actor, within claim reach.
     * Returns a refusal, or null when seeded.
     */
    private Result seedPurchase(ServerPlayer actor, String dimension, Map<String, Title> offered,
            List<String> order, Set<String> taken) {
        // A first purchase must be in the dimension the actor stands in, because reach is measured
        // from the actor's chunk.
        if (!dimension.equals(dimensionOf(actor.level()))) {
            return Result.fail("polis.err.land_first_near");
        }
        ChunkPos here = actor.chunkPosition();
        String seed = null;
        Title seedPlot = null;
        int nearest = Integer.MAX_VALUE;
        for (Map.Entry<String, Title> entry : offered.entrySet()) {
            Title title = entry.getValue();
            int dx = Math.abs(title.chunkX() - here.x);
            int dz = Math.abs(title.chunkZ() - here.z);
            if (dx > CLAIM_REACH || dz > CLAIM_REACH) {
                continue;
            }
            // Nearest is by squared distance within the square reach. Strict less-than keeps the
            // earliest plot on ties.
            if (dx * dx + dz * dz < nearest) {
                nearest = dx * dx + dz * dz;
                seed = entry.getKey();
                seedPlot = title;
            }
        }
        if (seed == null) {
            return Result.fail("polis.err.land_first_near");
        }
        if (enclosures.wouldBeEnclosed(actor.getUUID(), dimension,
                seedPlot.chunkX(), seedPlot.chunkZ())) {
            return Result.fail("polis.err.land_would_be_enclosed");
        }
        taken.add(seed);
        order.add(seed);
        return null;
    }

    private static int priceOf(List<Title> sold) {
        int total = 0;
        for (Title title : sold) {
            total += title.salePrice();
        }
        return total;
    }

    private static int owedOn(List<Title> sold) {
        int total = 0;
        for (Title title : sold) {
            total += Math.max(0, title.debt());
        }
        return total;
    }

    private void announceSale(UUID seller, List<Title> sold, String previous, Group buyer,
            int net1, int cleared) {
        Title where = sold.get(0);
        List<UUID> both = Herald.both(seller, buyer.id());
        boolean one = sold.size() == 1;
        String link = one
                ? Link.plot(where.blockX(), where.blockZ(), where.dimension())
                : Link.parcel(where.blockX(), where.blockZ(), where.dimension());
        boolean owed = cleared > 0;
        List<Object> args = new ArrayList<>();
        args.add(previous);
        args.add(buyer.name());
        if (!one) {
            args.add(sold.size());
        }
        args.add(where.blockX());
        args.add(where.blockZ());
        args.add(Currency.format(net1));
        if (owed) {
            args.add(Currency.format(cleared));
        }
        String said = one
                ? (owed ? "polis.chat.land_sold_cleared" : "polis.chat.land_sold")
                : (owed ? "polis.chat.land_sold_many_cleared" : "polis.chat.land_sold_many");
        Herald.cry(both, ChatFormatting.GOLD, link, said, args.toArray());
    }

    /** Warns the officers of each parcel whose debt just reached the warning level. */
    private void warnHolders(List<Title> behind) {
        for (Parcels.Parcel parcel : Parcels.of(behind)) {
            remindArrears(parcel, null);
        }
    }

    /** Reminds of a parcel's debt: to the holder's officers when {@code to} is null, else to that player. */
    private void remindArrears(Parcels.Parcel parcel, ServerPlayer to) {
        Title where = parcel.deepest();
        String link = Link.parcel(where.blockX(), where.blockZ(), where.dimension());
        String key;
        Object[] args;
        if (parcel.named()) {
            key = "polis.chat.land_arrears_parcel";
            args = new Object[]{parcel.name(), parcel.size(), Currency.format(parcel.debt())};
        } else if (parcel.size() == 1) {
            key = "polis.chat.land_arrears";
            args = new Object[]{where.blockX(), where.blockZ(), Currency.format(where.debt())};
        } else {
            key = "polis.chat.land_arrears_many";
            args = new Object[]{parcel.size(), Currency.format(parcel.debt()), where.blockX(), where.blockZ()};
        }
        if (to == null) {
            Herald.remindOfficers(parcel.holder(), ChatFormatting.GOLD, link, key, args);
        } else {
            Herald.chat(to.getUUID(), ChatFormatting.GOLD, key, args);
        }
    }

    /** Announces each parcel that fell derelict, with the hours until it may be seized. */
    private void announceDerelict(List<Title> fallen, long now) {
        // Rounds the seize delay up to whole hours once for all parcels announced in this call.
        String hours = String.valueOf(Math.max(0L, (Presence.clocks().seizeDelayMillis() + 3_599_999L) / 3_600_000L));
        for (Parcels.Parcel parcel : Parcels.of(fallen)) {
            Title where = parcel.deepest();
            String link = Link.parcel(where.blockX(), where.blockZ(), where.dimension());
            if (parcel.named()) {
                Herald.cry(List.of(parcel.holder()), ChatFormatting.RED,
                        link, "polis.chat.land_derelict_parcel", parcel.holderName(),
                        parcel.name(), parcel.size(), hours);
            } else if (parcel.size() == 1) {
                Herald.cry(List.of(parcel.holder()), ChatFormatting.RED,
                        link, "polis.chat.land_derelict", parcel.holderName(),
                        where.blockX(), where.blockZ(), hours);
            } else {
                Herald.cry(List.of(parcel.holder()), ChatFormatting.RED,
                        link, "polis.chat.land_derelict_many", parcel.holderName(),
                        parcel.size(), where.blockX(), where.blockZ(), hours);
            }
        }
    }

    /**
     * The land book in pages: every title when changes since {@code since} are not known,
     * otherwise only titles changed since then, with removed keys on the first page.
     */
    public List<PolisPayloads.LandBook> book(long since) {
        // When changes since that version are unknown, every title is sent and marked as a whole
        // book.
        boolean whole = !state.landKnownSince(since);
        List<Title> rows = new ArrayList<>();
        for (Title title : state.titles.values()) {
            if (!whole && title.changedAt() <= since) {
                continue;
            }
            rows.add(title);
        }
        List<String> gone = whole ? List.of() : state.landGoneSince(since);
        long version = state.landVersion();
        List<PolisPayloads.LandBook> pages = new ArrayList<>();
        for (int from = 0; from < rows.size(); from += PAGE) {
            int to = Math.min(from + PAGE, rows.size());
            // Only the first page carries the whole flag and the removed keys. Only the page that
            // reaches the end is marked last.
            pages.add(new PolisPayloads.LandBook(version, whole && from == 0, List.copyOf(rows.subList(from, to)),
                    from == 0 ? gone : List.of(), to == rows.size()));
        }
        if (pages.isEmpty()) {
            // An empty result still produces one page, marked last, so removals are still
            // delivered.
            pages.add(new PolisPayloads.LandBook(version, whole, List.of(), gone, true));
        }
        return pages;
    }

    /**
     * The title if the actor may manage it: their own homestead, or a plot of a group they can
     * bind. Otherwise null.
     */
    private Title requireOwned(ServerPlayer actor, String titleKey) {
        Title title = state.titles.get(titleKey);
        if (title == null) {
            return null;
        }
        // A homestead answers only to its owner. A group plot answers to anyone who can bind the
        // group.
        if (title.homestead()) {
            return actor.getUUID().equals(title.owner()) ? title : null;
        }
        Group owner = state.groups.get(title.owner());
        return owner != null && owner.canBind(actor.getUUID()) ? title : null;
    }
}
