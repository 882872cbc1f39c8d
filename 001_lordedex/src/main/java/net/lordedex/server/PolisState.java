package net.lordedex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.lordedex.PolisMod;
import net.lordedex.goods.Store;
import net.lordedex.group.Group;
import net.lordedex.land.Passage;
import net.lordedex.land.Title;
import net.lordedex.law.AtlasEntry;
import net.lordedex.law.Case;
import net.lordedex.law.Catch;
import net.lordedex.law.Charter;
import net.lordedex.law.Election;
import net.lordedex.law.Lien;
import net.lordedex.law.Mark;
import net.lordedex.law.Offence;
import net.lordedex.law.Parliament;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.FreightJob;
import net.lordedex.market.FeeDay;
import net.lordedex.market.Lot;
import net.lordedex.market.LotSale;
import net.lordedex.market.Order;
import net.lordedex.market.Trade;
import net.lordedex.money.Account;
import net.lordedex.post.Inbox;
import net.lordedex.reputation.TrustProfile;

/**
 * The registry for one world: contracts, groups, titles, orders and everything else Polis keeps.
 * It is saved as a single JSON document beside the world and loaded at server start.
 */
public final class PolisState {

    /**
     * Default Gson writes private fields such as circulation but never transient ones: the land
     * counters, the people cache, the file and the writer. Null fields are left out of the
     * document.
     */
    private static final Gson GSON = new GsonBuilder().create();

    // The write/replace/recover-from-copy handling itself lives in {@link SaveWriter}.
    private static final String FILE_NAME = "polis.json";
    /**
     * The same name is handed to the SaveWriter in save(), and load reads the backup under it, so
     * the two uses must stay equal.
     */
    private static final String BACKUP_NAME = "polis.json.bak";

    /** How many unreadable registry files are kept aside. */
    private static final int KEPT_UNREADABLE = 5;

    /** Passed to the {@link SaveWriter} behind {@link #save()}. */
    private static final int KEPT_FAILED = 64;

    /** A profile nobody has seen in this long is forgotten, when nothing else hangs on it. */
    private static final long STRANGER_MILLIS = 90L * 24 * 60 * 60_000;

    /** A counter moved by {@link #changed()} on every recorded change. */
    public long version;

    /**
     * The land registry's change counter, separate from the whole-document {@link #version}.
     * Moved by {@link #landChanged} and {@link #landRemoved}. Transient: not saved.
     */
    private transient long landVersion;

    /**
     * Keys removed from the land set, each with the {@link #landVersion} it was removed at.
     * Trimmed by {@link #forgetGoneUpTo}.
     */
    private transient final java.util.Map<String, Long> landGone = new java.util.LinkedHashMap<>();

    /** The lowest change number still answerable from {@link #landGone} - see {@link #forgetGoneUpTo}. */
    private transient long landGoneFrom;

    public long charterVersion;

    public long membershipVersion;

    /**
     * Starts at 0 on every load, since this counter and landGone are transient. A number handed
     * out before a restart can be ahead of it, which landKnownSince rejects.
     */
    public long landVersion() {
        return landVersion;
    }

    /**
     * Move the land counter and stamp every given title with the new number. Call this once,
     * after the changes are written, with whatever titles were touched.
     */
    public void landChanged(net.lordedex.land.Title... touched) {
        // Every title in one call gets the same number: at 7, landChanged(a, b) stamps both with
        // 8. The counter moves even when nothing, or only nulls, are given.
        this.landVersion++;
        for (net.lordedex.land.Title title : touched) {
            if (title != null) {
                title.changedAt(this.landVersion);
            }
        }
    }

    /** As {@link #landChanged(net.lordedex.land.Title...)}, for a collection of titles. */
    public void landChanged(java.util.Collection<net.lordedex.land.Title> touched) {
        this.landVersion++;
        for (net.lordedex.land.Title title : touched) {
            if (title != null) {
                title.changedAt(this.landVersion);
            }
        }
    }

    /**
     * Move the land counter and record that the given keys have left the land set at the new
     * number.
     */
    public void landRemoved(String... keys) {
        // Removing a key again overwrites its number with the newer one; the entry keeps its first
        // place in the map.
        this.landVersion++;
        for (String key : keys) {
            this.landGone.put(key, this.landVersion);
        }
    }

    /**
     * True while every removal since {@code since} is still in {@link #landGone} - i.e. {@link
     * #forgetGoneUpTo} has not been advanced past it - and {@code since} is not ahead of the counter.
     */
    public boolean landKnownSince(long since) {
        // With removals forgotten up to 10 and the counter at 15, a since of 12 is answerable. A
        // since of 9 is not, because removals at or below 10 are gone, and 16 is not, because it
        // is ahead.
        return since >= this.landGoneFrom && since <= this.landVersion;
    }

    /**
     * Forget every removal {@link #landRemoved} recorded up to and including {@code version}.
     * Without this, {@link #landGone} only ever grows.
     */
    public void forgetGoneUpTo(long version) {
        // The floor only moves up; an equal or lower version is ignored.
        if (version <= this.landGoneFrom) {
            return;
        }
        this.landGone.entrySet().removeIf(entry -> entry.getValue() <= version);
        this.landGoneFrom = version;
    }

    /** The keys of every removal recorded with a change number above {@code since}. */
    public List<String> landGoneSince(long since) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Long> entry : this.landGone.entrySet()) {
            if (entry.getValue() > since) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    /** Every contract, keyed by id. */
    public final Map<String, Contract> contracts = new LinkedHashMap<>();

    /** All groups by id. */
    public final Map<UUID, Group> groups = new LinkedHashMap<>();

    /** All held land plots by key. */
    public final Map<String, Title> titles = new LinkedHashMap<>();

    /** All charters by id. */
    public final Map<UUID, Charter> charters = new LinkedHashMap<>();

    /** Recorded offences by offence id. */
    public final Map<Long, Offence> offences = new LinkedHashMap<>();

    /** The offence id issued next. */
    public long nextOffenceId = 1;

    /** Every mark, by number. */
    public Map<Long, Mark> marks = new LinkedHashMap<>();

    /** The next mark number. */
    public long nextMarkId = 1;

    /** Every right of way, by number. */
    public final Map<Long, Passage> passages = new LinkedHashMap<>();

    /** The next right's number. */
    public long nextPassageId = 1;

    /** Every complaint, by number. */
    public final Map<Long, Case> cases = new LinkedHashMap<>();

    /** The next complaint's number. */
    public long nextCaseId = 1;

    public long lastDecayAt;

    /** Every lien laid. */
    public final List<Lien> liens = new ArrayList<>();

    /** The next lien's number. */
    public long nextLienId = 1;

    /** The standing assembly. */
    public Parliament parliament = new Parliament();

    /** The election for the assembly. */
    public Election election = new Election();

    /** The reapers' assembly. */
    public Parliament reapers = new Parliament();

    /** The ballot for the reapers. */
    public Election reaperBallot = new Election();

    public List<Catch> catches = new ArrayList<>();

    public List<AtlasEntry> atlas = new ArrayList<>();

    /** Rifts opened and not yet closed, by name: the world number each one strikes. */
    public Map<String, Integer> rifts = new LinkedHashMap<>();

    public net.lordedex.law.NamedArms.Book namedArms = new net.lordedex.law.NamedArms.Book();

    /** Bounties: target id, then offerer id, then the amount. */
    public Map<UUID, Map<UUID, Integer>> bounties = new LinkedHashMap<>();

    public Map<UUID, Long> owingSeconds = new LinkedHashMap<>();

    public Map<UUID, Long> flightNoticed = new LinkedHashMap<>();

    public Map<UUID, Long> flightCaught = new LinkedHashMap<>();

    /** Outpost tills, by id. */
    public Map<UUID, OutpostTill> tills = new LinkedHashMap<>();

    /** The deepest outpost of each week, keyed and sorted by the week's start. */
    public Map<Long, DeepOutpost> deepestOutposts = new java.util.TreeMap<>();

    public long deepestNamedBefore;

    public Map<String, Long> caches = new LinkedHashMap<>();

    public Set<String> cacheSites = new LinkedHashSet<>();

    public DriftClock drift = new DriftClock();

    public Map<String, FreightJob> freight = new LinkedHashMap<>();

    public Map<Integer, List<String>> firstReached = new LinkedHashMap<>();

    public Map<UUID, List<Integer>> firstToCry = new LinkedHashMap<>();

    public Set<UUID> flags = new LinkedHashSet<>();

    /**
     * Counts for the last week, as {@code date:kind -> count}. Days older than the week are
     * dropped as new counts arrive.
     */
    public Map<String, Integer> huntWeek = new LinkedHashMap<>();

    /** Charted seeps, by key - see {@link ChartedSeep}. */
    public Map<String, ChartedSeep> seeps = new LinkedHashMap<>();

    public long oilBookSaid = -1;

    public Map<UUID, Hauler> haulers = new LinkedHashMap<>();

    public List<OilIndex.Week> oilWeeks = new ArrayList<>();

    public long oilCrossed;

    public long oilByTrain;

    public long oilOutMb;

    public Map<String, OilTally> oilTally = new LinkedHashMap<>();

    public long oilTallySince;

    /** Every pipeline, by name - see {@link Pipeline}. */
    public Map<String, Pipeline> pipelines = new LinkedHashMap<>();

    /** Every siege, by name. */
    public java.util.Map<String, net.lordedex.land.Siege> sieges = new LinkedHashMap<>();

    public boolean siegesCounted;

    public List<Long> wellLogSerials = new ArrayList<>();

    public void counted(String kind, long millis) { counted(kind, millis, 1); }

    public void counted(String kind, long millis, int count) {
        java.time.LocalDate day = java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneOffset.UTC).toLocalDate();
        // Keys start with an ISO date (yyyy-MM-dd), whose text sorts in date order. That is what
        // lets the string comparison below drop old days.
        this.huntWeek.merge(day + ":" + kind, count, Integer::sum);
        // Only the last week is kept, so days older than that are dropped here.
        String floor = java.time.Instant.ofEpochMilli(millis - 7L * 24 * 3_600_000)
            .atZone(java.time.ZoneOffset.UTC).toLocalDate().toString();
        // A key on the floor day itself survives, because the floor is a prefix of it and so
        // compares smaller. With that day kept, up to eight UTC dates can be held at once.
        this.huntWeek.keySet().removeIf(key -> key.compareTo(floor) < 0);
    }

    public int countedThisWeek(String kind) {
        // Sums every day still held. Days are trimmed only inside counted, so after a quiet spell
        // this can include days older than a week.
        int crested = 0;
        for (java.util.Map.Entry<String, Integer> shown : this.huntWeek.entrySet()) {
            if (shown.getKey().endsWith(":" + kind)) {
                crested += shown.getValue();
            }
        }
        return crested;
    }

    /** Every order by id. */
    public final Map<Long, Order> orders = new LinkedHashMap<>();

    /** Executed trades, newest last. */
    public final List<Trade> trades = new ArrayList<>();

    /** Fee days, by key. */
    public Map<String, FeeDay> feeDays = new LinkedHashMap<>();

    /** Every known trust profile by player UUID. */
    public final Map<UUID, TrustProfile> profiles = new LinkedHashMap<>();

    /**
     * Goods owed to a party, by party and then by good. Moved into {@link #stores} at load.
     */
    public final Map<UUID, Map<String, Integer>> pendingItems = new LinkedHashMap<>();

    /** Every party's deposited goods, by party UUID. */
    public final Map<UUID, Store> stores = new LinkedHashMap<>();

    /** Coin owed to a party. Moved into {@link #accounts} at load. */
    public final Map<UUID, Integer> pendingCoins = new LinkedHashMap<>();

    /** The coin accounts, by party UUID. */
    public final Map<UUID, Account> accounts = new LinkedHashMap<>();

    /** Each player's inbox, by player ID. */
    public final Map<UUID, Inbox> inboxes = new LinkedHashMap<>();

    /** The next order id to issue. */
    public long nextOrderId = 1;

    /**
     * The lot book - see {@link Lot}. A save read without this field can leave it null, so
     * {@link #lots()} is what should be read.
     */
    public Map<Long, Lot> lots = new LinkedHashMap<>();

    /** The next lot id to issue. */
    public long nextLotId = 1;

    /** Lot sales; read through {@link #lotSales()}, which replaces a null left by an older save. */
    public List<LotSale> lotSales = new ArrayList<>();

    /** The lot book - see {@link #lots}. */
    public Map<Long, Lot> lots() {
        if (this.lots == null) {
            this.lots = new LinkedHashMap<>();
        }
        return this.lots;
    }

    /** Lot sales - see {@link #lotSales}. */
    public List<LotSale> lotSales() {
        if (this.lotSales == null) {
            this.lotSales = new ArrayList<>();
        }
        return this.lotSales;
    }

    /**
     * Coin in circulation. Moved by {@link #circulationMoved}; when nothing is on record at load
     * it is counted from accounts and group treasuries.
     */
    private long circulation;

    public long circulation() {
        return this.circulation;
    }

    /** Moves the circulation by {@code microcoins}, never below zero. */
    void circulationMoved(int microcoins) {
        // The clamp and the burn count are independent. With 50 in circulation, a move of -80
        // leaves 0 and still counts 80 as burned, stamped with the current time rather than any
        // given time.
        this.circulation = Math.max(0, this.circulation + microcoins);
        // Coin taken out of circulation is counted as burned.
        if (microcoins < 0) {
            this.counted("burned", System.currentTimeMillis(), -microcoins);
        }
    }

    /** How long after last being seen a party still counts as around. */
    private static final long PERSON_MILLIS = 30L * 24 * 3_600_000;

    /**
     * The population the coin is divided over, at least one. Recounted at most once per hour:
     * every active party that holds coin, land, an open order or a group role, counting only
     * seasoned ones unless the world is still young.
     */
    public int people() {
        long now = System.currentTimeMillis();
        // Whole hours since this object was created, and the count is redone only when that number
        // changes. A call at 90 minutes and one at 119 share a count; one at 120 recounts.
        // peopleAt starts at Long.MIN_VALUE, so the first call always counts.
        long mark = (now - this.openedAt) / 3_600_000L;
        if (mark != this.peopleAt) {
            // At least one, so standard() never divides by zero, even when nobody qualifies.
            this.people = Math.max(1, countPeople(now));
            this.peopleAt = mark;
        }
        return this.people;
    }

    private int countPeople(long now) {
        Set<UUID> holding = new HashSet<>();
        for (Map.Entry<UUID, Account> held : this.accounts.entrySet()) {
            if (held.getValue() != null && held.getValue().coins() > 0) {
                holding.add(held.getKey());
            }
        }
        for (Title title : this.titles.values()) {
            holding.add(title.owner());
        }
        for (Order order : this.orders.values()) {
            if (order.open()) {
                holding.add(order.owner());
            }
        }
        for (Group group : this.groups.values()) {
            holding.addAll(group.roles().keySet());
        }
        int seasoned = 0;
        int lately = 0;
        for (UUID party : holding) {
            // Group ids are left out, so a group holding coin or land never counts as a person.
            if (party != null && !this.groups.containsKey(party) && active(party, now)) {
                lately++;
                if (Trust.seasoned(this, party, now)) {
                    seasoned++;
                }
            }
        }
        // Once the world is past its young span, only seasoned parties count, which can be none;
        // the floor in people() then gives one.
        return worldYoung(now) ? lately : seasoned;
    }

    private boolean active(UUID party, long now) {
        TrustProfile profile = this.profiles.get(party);
        long seen = profile == null ? 0L : profile.lastSeen();
        // A party never seen counts as active for PERSON_MILLIS (30 days) after this state was
        // created.
        if (seen <= 0L) {
            return lately(party, now);
        }
        return now - seen <= Presence.clocks().activeMillis();
    }

    /** Whether the earliest first sighting of anyone is more recent than the seasoned span. */
    private boolean worldYoung(long now) {
        long earliest = Long.MAX_VALUE;
        for (TrustProfile profile : this.profiles.values()) {
            if (profile.firstSeen() > 0L) {
                earliest = Math.min(earliest, profile.firstSeen());
            }
        }
        // Profiles with no first sighting are ignored. When no profile has one, the world is not
        // young, so only seasoned parties are counted.
        return earliest != Long.MAX_VALUE && now - earliest < Presence.clocks().seasonedMillis();
    }

    private boolean lately(UUID party, long now) {
        TrustProfile profile = this.profiles.get(party);
        long seen = profile == null ? 0L : profile.lastSeen();
        if (seen <= 0L) {
            return now - this.openedAt < PERSON_MILLIS;
        }
        return now - seen < PERSON_MILLIS;
    }

    private transient int people = 1;
    private transient long peopleAt = Long.MIN_VALUE;
    private final transient long openedAt = System.currentTimeMillis();
    private transient Path file;

    /**
     * Whether two parties stand on the same side: the same party, a member of the given group,
     * or both members of some group.
     */
    public boolean sameSide(java.util.UUID person, java.util.UUID party) {
        // Argument order matters: only party is looked up as a group, and a member of that group
        // stands on its side.
        if (person == null || party == null) return false;
        if (person.equals(party)) return true;
        net.lordedex.group.Group body = this.groups.get(party);
        if (body != null) return body.isMember(person);
        // Two players share a side when any one group holds them both.
        for (net.lordedex.group.Group each : this.groups.values()) {
            if (each.isMember(person) && each.isMember(party)) return true;
        }
        return false;
    }

    public long standard() {
        // Integer division: 1000 in circulation over 3 people gives 333.
        return this.circulation / people();
    }

    public TrustProfile profile(java.util.UUID player, String name) {
        // A null or blank name never replaces the stored one; it is used as given only when the
        // profile is first made.
        TrustProfile profile = this.profiles.computeIfAbsent(player, id -> new TrustProfile(id, name));
        if (name != null && !name.isBlank()) profile.name(name);
        return profile;
    }

    public Inbox inbox(java.util.UUID player) {
        return this.inboxes.computeIfAbsent(player, id -> new Inbox());
    }

    public Account account(java.util.UUID party) {
        // Creates and keeps an empty account on first ask. A lookup that must not add one should
        // read accounts directly.
        return this.accounts.computeIfAbsent(party, id -> new Account());
    }

    public Store store(java.util.UUID party) {
        return this.stores.computeIfAbsent(party, id -> new Store());
    }

    private void absorbWaiting() {
        // Pending coin goes into the accounts, pending goods into the stores.
        if (!this.pendingCoins.isEmpty()) {
            long now = System.currentTimeMillis();
            for (Map.Entry<UUID, Integer> owed : this.pendingCoins.entrySet()) {
                // Null or non-positive amounts are skipped and then cleared with the rest, so they
                // are dropped.
                if (owed.getValue() == null || owed.getValue() <= 0) continue;
                this.account(owed.getKey())
                    .apply(new net.lordedex.money.Move(now, "polis.move.recovered", "", owed.getValue()));
            }
            // The count includes skipped entries.
            PolisMod.LOGGER.info("Moved {} pending payouts into accounts", this.pendingCoins.size());
            this.pendingCoins.clear();
        }
        if (this.pendingItems.isEmpty()) return;
        for (Map.Entry<UUID, Map<String, Integer>> owed : this.pendingItems.entrySet()) {
            if (owed.getValue() == null) continue;
            net.lordedex.goods.Store store = this.store(owed.getKey());
            for (Map.Entry<String, Integer> good : owed.getValue().entrySet()) {
                if (good.getValue() != null) store.add(good.getKey(), good.getValue());
            }
        }
        PolisMod.LOGGER.info("Moved {} pending deliveries into stores", this.pendingItems.size());
        this.pendingItems.clear();
    }

    /**
     * Load the registry for a world, or start fresh if none exists or it cannot be read. An
     * unreadable file is kept aside beside the world and the backup is read instead. Only when
     * neither can be read does Polis begin anew, and then the loss is logged as an error.
     *
     * @param server the server whose world holds the file (used for its world path)
     * @return the loaded state (never null)
     */
    public static PolisState load(MinecraftServer server) {
        Path path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
        Path backup = path.resolveSibling(BACKUP_NAME);
        // Checked before anything is read, since keepAside moves an unreadable file away and a
        // later exists() would miss it. This flag is what tells a lost registry from a brand-new
        // world.
        boolean had = Files.exists(path) || Files.exists(backup);
        PolisState state = read(path);
        // Moved aside before the backup is tried, so the failed file sits apart under its own name
        // however the backup turns out.
        if (state == null && Files.exists(path)) keepAside(path);
        // The backup is also read when the main file is missing altogether.
        if (state == null && Files.exists(backup)) {
            state = read(backup);
            if (state != null) PolisMod.LOGGER.error(
                "The registry at {} could not be read - recovered the previous save from {}. Up to a second of play is lost.",
                path, backup);
            else keepAside(backup);
        }
        if (state == null) {
            // A fresh world has neither file; having had one means data was lost.
            if (had) PolisMod.LOGGER.error(
                "NOTHING READABLE AT {} OR {} - POLIS IS STARTING FROM AN EMPTY REGISTRY. "
                    + "Whatever was there has been kept beside the world as .unreadable.1, and "
                    + "everything this world had - every contract, holding, order and balance - "
                    + "is in those copies and nowhere else. Play will overwrite what replaced them. "
                    + "Stop the server if you did not expect this.", path, backup);
            else PolisMod.LOGGER.info("No registry beside this world yet - opening a new one at {}", path);
            state = new PolisState();
        }
        state.file = path;
        // Order matters. absorbWaiting creates accounts for pending payees, and forgetStrangers
        // keeps every account holder's profile, so it runs after. countExistingCoin then includes
        // the recovered coin when no circulation is on record.
        state.absorbWaiting();
        state.forgetStrangers();
        state.countExistingCoin();

        PolisMod.LOGGER.info("Polis registry loaded: {} contracts, {} open orders, {} coin in circulation",
            state.contracts.size(), state.orders.size(), state.circulation);
        return state;
    }

    private static PolisState read(Path path) {
        if (!Files.exists(path)) return null;
        try (Reader reader = Files.newBufferedReader(path)) {
            // Gson returns null for an empty document, and a malformed one throws, which is caught
            // below. Both count as unreadable.
            PolisState found = GSON.fromJson(reader, PolisState.class);
            if (found == null) PolisMod.LOGGER.error("{} is empty or holds no document at all", path);
            return found;
        } catch (IOException | RuntimeException e) {
            PolisMod.LOGGER.error("Failed to read {}", path, e);
            return null;
        }
    }

    /** Forget profiles nothing still needs to remember, so the registry does not grow with the
     *  server's age. */
    private void forgetStrangers() {
        // Only profiles seen at some point are candidates. A lastSeen of zero or below keeps a
        // profile whatever its age.
        long staleBefore = System.currentTimeMillis() - STRANGER_MILLIS;
        java.util.Set<UUID> keep = new java.util.HashSet<>(this.accounts.keySet());
        keep.addAll(this.groups.keySet());
        // Every party with a hand in anything still live keeps their profile.
        for (net.lordedex.group.Group group : this.groups.values()) {
            keep.addAll(group.roles().keySet());
            keep.addAll(group.invited().keySet());
        }
        for (net.lordedex.land.Title title : this.titles.values()) keep.add(title.owner());
        for (net.lordedex.market.Order order : this.orders.values()) keep.add(order.owner());
        for (Lot lot : this.lots().values()) {
            keep.add(lot.seller());
            if (lot.collector() != null) keep.add(lot.collector());
        }
        // Only open complaints keep their parties, while orders keep their owner whether open or
        // not.
        for (Case complaint : this.cases.values()) if (complaint.open()) {
            keep.add(complaint.complainant());
            keep.add(complaint.accused());
        }
        for (Contract contract : this.contracts.values()) {
            keep.add(contract.author());
            keep.addAll(contract.parties().keySet());
        }
        for (net.lordedex.law.Offence offence : this.offences.values()) {
            keep.add(offence.offender());
            keep.add(offence.holder());
        }
        keep.addAll(this.parliament.everSeated());
        keep.addAll(this.reapers.everSeated());
        int before = this.profiles.size();
        // All profiles are read before any removal. A stale party that a kept profile vouches for,
        // or was vouched by, survives through that profile's record.
        for (Map.Entry<java.util.UUID, TrustProfile> held : this.profiles.entrySet()) {
            TrustProfile profile = held.getValue();
            // A profile with vouches keeps itself and everyone on either side of them.
            if (profile != null && (!profile.vouchers().isEmpty() || !profile.vouchedFor().isEmpty())) {
                keep.add(held.getKey());
                keep.addAll(profile.vouchers().keySet());
                keep.addAll(profile.vouchedFor().keySet());
            }
        }
        this.profiles.entrySet().removeIf(entry -> {
            TrustProfile profile = entry.getValue();
            return profile != null
                // Seen at some point, but not since the cut, with no record and nothing kept.
                && profile.lastSeen() > 0 && profile.lastSeen() < staleBefore
                && !remembers(profile)
                && !keep.contains(entry.getKey());
        });
        if (this.profiles.size() < before) {
            PolisMod.LOGGER.info("Forgot {} profiles nobody has seen in {} days",
                before - this.profiles.size(), STRANGER_MILLIS / (24L * 60 * 60_000));
        }
    }

    /** Whether a profile has a record worth keeping whatever the clock says. */
    private static boolean remembers(TrustProfile profile) {
        return profile.signed() > 0 || profile.fulfilled() > 0
            || profile.breached() > 0 || profile.vouchBurns() > 0
            || !profile.vouchers().isEmpty() || !profile.vouchedFor().isEmpty();
    }

    /**
     * Count the coin already existing when there is none on record - accounts and group
     * treasuries, negatives counted as zero.
     */
    private void countExistingCoin() {
        // Zero counts as nothing on record, so a circulation burned down to zero is recounted from
        // holdings on the next load. With accounts of 100 and -30 and a treasury of 50, the count
        // is 150.
        if (this.circulation > 0) return;
        long found = 0;
        for (Account account : this.accounts.values()) found += Math.max(0, account.coins());
        for (net.lordedex.group.Group group : this.groups.values()) found += Math.max(0, group.treasury());
        this.circulation = found;
    }

    /**
     * Move an unreadable file aside as {@code .unreadable.1}, shifting older ones up: the last
     * {@value #KEPT_UNREADABLE} are retained, so a second failing load does not erase the first.
     */
    private static void keepAside(Path path) {
        try {
            // Oldest first: slot 5 is deleted, then 4 moves to 5, down to 1 moving to 2, so no
            // move lands on a copy still kept. If any step fails, the error is logged and the file
            // stays where it is.
            java.nio.file.Files.deleteIfExists(unreadable(path, KEPT_UNREADABLE));
            for (int slot = KEPT_UNREADABLE - 1; slot >= 1; slot--) {
                Path older = unreadable(path, slot);
                if (java.nio.file.Files.exists(older)) {
                    java.nio.file.Files.move(older, unreadable(path, slot + 1),
                        StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Path kept = unreadable(path, 1);
            java.nio.file.Files.move(path, kept, StandardCopyOption.REPLACE_EXISTING);
            PolisMod.LOGGER.error("The unreadable registry has been kept at {}", kept);
        } catch (IOException cannot) {
            PolisMod.LOGGER.error("Could not keep the unreadable registry aside", cannot);
        }
    }

    private static Path unreadable(Path path, int slot) {
        // polis.json gives polis.json.unreadable.1 through polis.json.unreadable.5.
        return path.resolveSibling(path.getFileName() + ".unreadable." + slot);
    }

    /** The writer behind {@link #save()}, created on the first save. */
    private transient net.lordedex.server.SaveWriter disk;

    /** Bump the change counter. */
    public void changed() {
        // Only counts; nothing is written until save() is called.
        this.version++;
    }

    /** Write this state to its file through the {@link SaveWriter}. Does nothing before load. */
    public void save() {
        if (this.file == null) return;
        byte[] image;
        try {
            // The whole document is built in memory before anything touches the disk.
            image = GSON.toJson(this).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // If any part of the registry cannot be serialised, nothing is written at all.
            PolisMod.LOGGER.error("Could not write the Polis registry - nothing was written", e);
            return;
        }
        // One writer for the life of this state, made on the first save after load.
        if (this.disk == null) {
            this.disk = new net.lordedex.server.SaveWriter(this.file,
                this.file.resolveSibling("polis.json.writing"),
                this.file.resolveSibling(BACKUP_NAME),
                KEPT_FAILED,
                (message, where, cause) -> PolisMod.LOGGER.error(message, where, cause));
        }
        this.disk.write(image);
    }

    /** Close the writer behind saves. */
    public void close() {
        // Does nothing when no save ever ran.
        if (this.disk != null) this.disk.close();
    }
}
