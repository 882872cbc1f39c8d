/*
 * Wires a Minecraft server's game events and client actions into a set of services that share one
 * registry (PolisState), and keeps that registry saved and mirrored to players. started builds the
 * services in dependency order, injects back-references once both sides exist, and sets ready
 * last; stopping clears ready first, saves, and nulls every static. Each entry point checks ready,
 * forwards to the services, and marks the registry changed when a service reports a change. tick
 * drains queued continuations, runs per-player work every tick and the slower rules once a second,
 * then saves and resyncs when the version moved. Client actions arrive as string-named switches
 * whose Result handle turns into a notice, and per-player maps hold what each client was last sent
 * so only differences go out.
 */
package net.lordedex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.lordedex.api.Calm;
import net.lordedex.api.PolisApi;
import net.lordedex.land.Parcels;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Wonders;
import net.lordedex.law.AtlasEntry;
import net.lordedex.law.Badge;
import net.lordedex.law.BenchRecord;
import net.lordedex.law.Case;
import net.lordedex.law.CaseTariff;
import net.lordedex.law.Charter;
import net.lordedex.law.Count;
import net.lordedex.law.CourtRecord;
import net.lordedex.law.Election;
import net.lordedex.law.Offence;
import net.lordedex.law.OffenceKind;
import net.lordedex.law.Parliament;
import net.lordedex.law.Provocation;
import net.lordedex.law.RiftAtlas;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.*;
import net.lordedex.watch.Actor;
import net.lordedex.watch.WatchBook;

/**
 * The Polis engine: it builds the services when the server has started, hands them every game event and player
 * action {@link PolisMod} forwards, runs their clocks each tick, and saves the registry. Everything is static;
 * before {@link #started} and after {@link #stopping} every entry point is a no-op.
 */
public final class Polis {

    /** How often the slower rules run, and the registry is saved at most. */
    private static final long SECOND_MILLIS = 1000L;

    /**
     * The running server, used by resync to list online players and by roll to ask for the calm;
     * null while the engine is down.
     */
    private static MinecraftServer server;
    /**
     * The registry every service is handed in started; its version field is what tick and received
     * compare to decide on saving and resyncing.
     */
    private static PolisState state;
    private static Rules rules;
    private static Wonders wonders;
    /**
     * Volatile because later's completion callback may read it off the server thread; it is false
     * until started has built everything and from the first line of stopping on, and every public
     * entry point returns early while it is false.
     */
    private static volatile boolean ready;

    /**
     * Each service below is assigned once in started and set back to null in stopping, so they are
     * only usable while ready is true.
     */
    private static GroupService groups;
    private static LandService land;
    private static TrespassService trespass;
    private static EnclosureService enclosures;
    private static LedgerService ledger;
    private static TollService tolls;
    private static CourtService court;
    private static RenegadeService renegades;
    private static MarketService market;
    private static NamedArmsService arms;
    private static LotService lots;
    private static BankService bank;
    private static ElectionService elections;
    private static Vouches vouches;
    private static DarkMarket dark;
    private static DarkCache caches;
    private static DriftBook driftBook;
    private static Drift drift;
    private static ZoneOfVeil zone;
    private static FreightService freight;
    private static PartiesOfPolis parties;
    private static WatchBook book;
    private static WatchService watch;
    private static LogService logs;
    private static Restorer restorer;
    private static Notices notices;
    private static Knockouts knockouts;

    /** Continuations waiting for the server thread. */
    private static final Queue<Runnable> later = new ConcurrentLinkedQueue<>();
    /** The version saved last, and when the last second's rules ran. */
    private static long savedVersion;
    /**
     * Set to the start time in started, so the first slow pass runs about a second after the
     * registry opens.
     */
    private static long lastSecond;
    /** Per player: the land and archive versions their client was last sent. */
    private static final Map<UUID, Long> landSent = new HashMap<>();
    private static final Map<UUID, Long> archiveSent = new HashMap<>();
    /** Per player: when the session began, for play time. */
    private static final Map<UUID, Long> sessions = new HashMap<>();
    /** Per player: the dark layer they stood in at their last crossing (-1 on answered ground). */
    private static final Map<UUID, Integer> layers = new HashMap<>();
    /** Per player: the hunt watch and quarry rows last sent. */
    private static final Map<UUID, Object> huntTold = new HashMap<>(), quarryTold = new HashMap<>();
    /** Per player: the badges their tab-list name was last dressed with. */
    private static final Map<UUID, Set<Badge>> badgesShown = new HashMap<>();

    /**
     * Only static members; no instance is ever made.
     */
    private Polis() {}

    // ---- lifecycle ----

    /** Builds the engine, in the order the services' constructors need, and opens the door to actions. */
    public static void started(MinecraftServer running) {
        server = running;
        Path root = running.getWorldPath(LevelResource.ROOT);
        // The rules and the registry are loaded before any service, since most constructors below
        // take one or both.
        rules = Rules.load(root);
        state = PolisState.load(running);
        try {
            wonders = Wonders.load(root);
        } catch (IOException unreadable) {
            PolisMod.LOGGER.warn("Polis: the wonders could not be read", unreadable);
            // An unreadable wonders file falls back to an empty set rather than stopping startup.
            wonders = Wonders.none();
        }
        Presence.install(running, state, rules);
        Herald.install(running, state);
        // Resolves a player id to the name in its saved profile, or null for an id with no
        // profile.
        Actors.install(id -> {
            TrustProfile known = state.profiles.get(id);
            return known == null ? null : known.name();
        });

        // Construction order follows the constructor arguments: groups, then land (needs groups),
        // trespass (needs land), enclosures (needs trespass); the calls just after hand the later
        // service back to the earlier ones.
        groups = new GroupService(running, state);
        land = new LandService(running, state, groups, rules.veil(), rules.commons());
        trespass = new TrespassService(running, state, groups, land);
        enclosures = new EnclosureService(running, state, groups, land, trespass);
        // Land and trespass exist before enclosures does, so they receive it by setter here
        // instead of through their constructors.
        land.enclosures(enclosures);
        trespass.enclosures(enclosures);
        ledger = new LedgerService(running, state, groups, land);
        groups.ledger(ledger);
        tolls = new TollService(state, land, trespass, enclosures);
        groups.tolls(tolls);
        court = new CourtService(state, groups, trespass, ledger, tolls, rules);
        trespass.court(court);
        renegades = new RenegadeService(running, state, land, ledger);
        court.hunts(renegades);
        // Renegades call back into the court through these method references, closing the loop
        // opened by court.hunts just above.
        renegades.answers(court::provocation);
        renegades.beingHeard(court::provocationPending);
        market = new MarketService(running, state);
        // Named arms report registry changes through moved, the same path as any outside change.
        arms = new NamedArmsService(running, state, Polis::moved);
        // The supplier reads the arms field each time it is called rather than capturing the
        // service, so it yields whatever the field holds at that moment.
        lots = new LotService(running, state, market, () -> arms, land::custodyRefusal);
        bank = new BankService(running, state, ledger, tolls, land);
        elections = new ElectionService(state, rules);
        vouches = new Vouches(running, state);
        dark = new DarkMarket(running, state, land, rules);
        caches = new DarkCache(state, land);
        long wall = System.currentTimeMillis();
        // The drift book is opened at the registry's drift clock for this wall time, with a window
        // as long as the longest drift any Veil band uses.
        driftBook = DriftBook.open(root, state.drift.now(wall), rules.clocks().longestDriftMillis(Veil.bands()),
                (message, cause) -> PolisMod.LOGGER.warn(message, cause));
        drift = new Drift(state, land, caches, driftBook);
        zone = new ZoneOfVeil(land);
        freight = new FreightService(running, state, ledger, zone);
        parties = new PartiesOfPolis(state);
        Line line = new Line(running, state, parties);
        Pipelines pipelines = new Pipelines(state, land);
        RecordsOfPolis records = new RecordsOfPolis(running, state, land, freight, line, pipelines, ledger, Polis::moved, arms);
        // The public API gets its server-side hooks here; stopping hands it nulls again.
        PolisApi.installServer(zone, records, freight);
        PolisApi.parties(parties);
        // Strongholds are read from disk on each call of this supplier; a read failure answers an
        // empty list instead of throwing.
        PolisApi.strongholds(() -> {
            try {
                return Strongholds.load(root).stream().map(Strongholds.Stronghold::api).toList();
            } catch (IOException unreadable) {
                return List.of();
            }
        });

        List<String> worlds = new ArrayList<>();
        // The watch book is told the dimension name of every loaded level before it starts.
        for (ServerLevel level : running.getAllLevels()) worlds.add(LandService.dimensionOf(level));
        book = new WatchBook(root, worlds, (message, cause) -> PolisMod.LOGGER.warn(message, cause));
        // Started before the watch, court, logs and restorer that are handed it next.
        book.start();
        watch = new WatchService(land, trespass, book);
        court.watches(book);
        logs = new LogService(state, groups, trespass, land, book);
        restorer = new Restorer(land, trespass, watch, book, logs);
        watch.restoreListener(restorer::changed);
        notices = new Notices(state, trespass);
        watch.hears(notices::heard);
        // The witness gets the every-block-change rule and reads the land version through the
        // supplier when it needs it.
        Witness.install(watch, rules.everyBlockChange(), state::landVersion);
        knockouts = new Knockouts();
        Digest.install(state, court, renegades);
        Porter.custody(land::custodyRefusal);
        Liens.claimant(renegades::settleFromArrival);
        OilIndex.basket(rules.energyBasket());
        BlueMapBridge.install(running, state, groups, rules.veil(), rules.commons(), wonders);
        Gazette.start(root);

        long now = System.currentTimeMillis();
        // The compound |= evaluates stampLegacy even when restore already reported a change, so
        // both startup passes always run.
        boolean moved = renegades.restore(now);
        moved |= land.stampLegacy();
        if (moved) state.changed();
        // The saved version is taken after any startup change, so the first slow pass compares
        // against the version as it stands once startup is done.
        savedVersion = state.version;
        lastSecond = now;
        // Opened last, so no event or action reaches a service that has not yet been built or
        // linked.
        ready = true;
        PolisMod.LOGGER.info("Polis: the registry is open - {} titles, {} groups, {} contracts.",
                state.titles.size(), state.groups.size(), state.contracts.size());
    }

    /** Closes the door, credits the sessions, saves and lets every service go. */
    public static void stopping(MinecraftServer stopping) {
        if (!ready) return;
        // Cleared before anything is torn down, so a continuation or event arriving during the
        // teardown returns at its ready check.
        ready = false;
        long now = System.currentTimeMillis();
        // Every online player's session and open tolls are settled before the save, so their play
        // time and fares are in the saved registry.
        for (ServerPlayer player : stopping.getPlayerList().getPlayers()) {
            credit(player, now);
            tolls.settleAll(player);
        }
        restorer.stop();
        // Queued continuations are dropped; their futures may still finish, but the ready check
        // inside each queued runnable keeps them from acting.
        later.clear();
        // Saved before it is closed; the drift and watch books are closed after the registry.
        state.save();
        state.close();
        drift.close();
        book.close();
        Gazette.stop();
        Herald.forget();
        Presence.forget();
        Digest.forget();
        Porter.forget();
        Liens.forget();
        BlueMapBridge.forget();
        // The static hooks installed in started are reset so nothing outside keeps calling into
        // the old services.
        Witness.install(null);
        Actors.install(null);
        OilIndex.basket(null);
        PolisApi.installServer(null, null, null);
        PolisApi.parties(null);
        PolisApi.strongholds(null);
        // The per-player maps are emptied, so after a restart every player starts from no cursor
        // and no remembered rows.
        landSent.clear();
        archiveSent.clear();
        sessions.clear();
        layers.clear();
        huntTold.clear();
        quarryTold.clear();
        badgesShown.clear();
        server = null;
        state = null;
        rules = null;
        wonders = null;
        groups = null;
        land = null;
        trespass = null;
        enclosures = null;
        ledger = null;
        tolls = null;
        court = null;
        renegades = null;
        market = null;
        arms = null;
        lots = null;
        bank = null;
        elections = null;
        vouches = null;
        dark = null;
        caches = null;
        driftBook = null;
        drift = null;
        zone = null;
        freight = null;
        parties = null;
        book = null;
        watch = null;
        logs = null;
        restorer = null;
        notices = null;
        knockouts = null;
    }

    /** The /polis tree; it reads the registry and the court when a command runs. */
    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // Passes suppliers rather than the objects, so a command reads whatever state and court
        // hold when it runs, which is null while the engine is down.
        PolisCommands.register(dispatcher, context, () -> state, () -> court);
    }

    public static boolean ready() {
        return ready;
    }

    /** Whether one more action of this player may go through now. */
    public static boolean accepts(ServerPlayer player) {
        return Throttle.accepts(player);
    }

    /** Runs an action as its player's own, then saves and resyncs what it changed. */
    public static void received(ServerPlayer player, Runnable action) {
        if (!ready) return;
        // The version before the action is kept so a resync happens only when the action actually
        // changed the registry.
        long before = state.version;
        // Herald.acting runs the action on behalf of this player's id.
        Herald.acting(player.getUUID(), action);
        // ready is read again after the action, so no resync is attempted once the engine has been
        // closed.
        if (ready && state.version != before) resync();
    }

    /** Runs a continuation on the server thread once its future is done; a failed future is logged and dropped. */
    public static <T> void later(CompletableFuture<T> future, Consumer<? super T> then) {
        // whenComplete may run on whichever thread finished the future; the consumer is not called
        // there but queued for tick to run on the server thread.
        future.whenComplete((value, failed) -> {
            if (failed != null) {
                PolisMod.LOGGER.warn("Polis: a background read failed", failed);
                return;
            }
            later.add(() -> {
                // The check runs when tick drains the queue, not when the future completes, so a
                // continuation queued just before stopping does nothing.
                if (ready) then.accept(value);
            });
        });
    }

    /** The registry changed: it is saved within a second and the players see it. */
    public static void changed() {
        // While the engine is down state is null and the call does nothing.
        if (state != null) state.changed();
    }

    /** An operator or another mod moved the registry; the same as {@link #changed}. */
    public static void moved() {
        changed();
    }

    /** Every tick: continuations, the witness, restores, each player's journey; once a second, the slower rules. */
    public static void tick(MinecraftServer running) {
        if (!ready) return;
        // Polls until the queue is empty, so a continuation queued by another continuation in the
        // same tick also runs now.
        for (Runnable next; (next = later.poll()) != null; ) next.run();
        // A continuation may have closed the engine, in which case the services below are null and
        // the tick must stop here.
        if (!ready) return;
        long now = System.currentTimeMillis();
        boolean moved = false;
        Witness.tick();
        moved |= watch.settleTouches(running);
        restorer.tick(running);
        // Each online player's trespass and toll journey is followed every tick; tell then sends
        // only rows that changed.
        for (ServerPlayer player : running.getPlayerList().getPlayers()) {
            moved |= trespass.follow(player, now);
            moved |= tolls.follow(player, now);
            tell(player, now);
        }
        // The next pass is timed from now, not from lastSecond plus a second: with lastSecond
        // 1000, a tick at 1999 skips and one at 2030 runs and sets lastSecond to 2030.
        if (now - lastSecond >= SECOND_MILLIS) {
            lastSecond = now;
            // Each |= evaluates its call whether or not an earlier service already reported a
            // change, so every slow rule runs on every pass.
            moved |= court.tick(running, now);
            moved |= court.decay(now);
            moved |= elections.tick(running, now);
            moved |= ledger.checkDeadlines();
            moved |= land.collectTax();
            moved |= land.sweepListings();
            moved |= renegades.tick(now);
            moved |= market.expire(now);
            moved |= lots.expire(now);
            moved |= bank.follow(now);
            moved |= tolls.lapse(now);
            moved |= trespass.slowPass(now);
            moved |= groups.successionPass(now);
            moved |= enclosures.census(now);
            moved |= freight.sweep();
            notices.tick(now);
            arms.tick(now);
            moved |= Digest.tick(now);
            knockouts.sweep(running, now);
            logs.tick(running);
            Calm calm = PolisApi.calm(running);
            // The calm comes from the public API and may be null, in which case the drift clock is
            // not fed.
            if (calm != null) moved |= state.drift.observe(calm.since(), calm.until(), now);
            // The archive is audited here only when the ledger says it has aged; sync audits it on
            // every call.
            if (ledger.archiveAged()) ledger.auditArchive();
            // a badge won or lost shows in the tab list
            for (ServerPlayer player : running.getPlayerList().getPlayers()) {
                Set<Badge> badges = badgesOf(player.getUUID());
                // put returns the previous set, null the first time, so a player's first pass
                // always refreshes the tab name even with no badges; after that only a change of
                // badges refreshes it.
                if (!badges.equals(badgesShown.put(player.getUUID(), badges))) player.refreshTabListName();
            }
            BlueMapBridge.follow(running, state, groups);
            // Changes gathered this pass mark the registry once, before the version is compared
            // with the last saved one.
            if (moved) state.changed();
            // Nothing is saved or resynced when the version has not moved since the last save; the
            // map is refreshed and players resynced before the save.
            if (state.version != savedVersion) {
                BlueMapBridge.refresh(running, state, groups);
                resync();
                savedVersion = state.version;
                state.save();
            }
        } else if (moved) {
            // Between passes a change is only marked, and the next pass that sees the new version
            // saves and resyncs it.
            state.changed();
        }
    }

    /** What changed for one player since last told: the toll meter, a grace, a hunt, the quarry. */
    private static void tell(ServerPlayer player, long now) {
        UUID id = player.getUUID();
        // tolls.meterFor answers -1 when there is no meter to send.
        int fare = tolls.meterFor(id);
        if (fare != -1) Net.toPlayer(player, new PolisPayloads.Meter(fare));
        // A null grace means nothing to tell this tick.
        String grace = trespass.graceToTell(id);
        if (grace != null) Net.toPlayer(player, new PolisPayloads.Grace(grace));
        // the hunt watch and the quarry rows are asked every tick; only a changed one is sent
        RenegadeService.Watch hunt = renegades.huntFor(id, now);
        PolisPayloads.Hunted watched = hunt == null ? null : new PolisPayloads.Hunted(hunt.seconds(), hunt.across(), hunt.cell());
        // The row is sent only when it differs from the remembered one; a null hunt stores
        // nothing, so the last sent row stays remembered and the same row coming back later is not
        // sent again.
        if (watched != null && !watched.equals(huntTold.put(id, watched))) Net.toPlayer(player, watched);
        List<String> quarry = renegades.quarryFor(id, now);
        // The quarry follows the same rule as the hunt: sent on change, a null answer leaves the
        // remembered rows as they are.
        if (quarry != null && !quarry.equals(quarryTold.put(id, quarry))) Net.toPlayer(player, new PolisPayloads.Quarry(quarry));
    }

    /** Sends each online player what moved: the land and contract books since their cursor, and a fresh sync. */
    private static void resync() {
        // The list is copied once so the syncs and the cursor scan below see the same players.
        List<ServerPlayer> online = new ArrayList<>(server.getPlayerList().getPlayers());
        // With nobody online nothing is sent and nothing is forgotten, since there is no cursor to
        // measure against.
        if (online.isEmpty()) return;
        // Every player's sync runs inside one Sealed.during call.
        net.lordedex.net.Sealed.during(() -> {
            for (ServerPlayer player : online) sync(player);
        });
        // The smallest cursor among online players bounds what can be forgotten: players at land
        // versions 40 and 55 let entries up to 40 go; a player with no cursor counts as 0 and
        // holds everything back.
        long oldestLand = Long.MAX_VALUE, oldestArchive = Long.MAX_VALUE;
        for (ServerPlayer player : online) {
            oldestLand = Math.min(oldestLand, landSent.getOrDefault(player.getUUID(), 0L));
            oldestArchive = Math.min(oldestArchive, archiveSent.getOrDefault(player.getUUID(), 0L));
        }
        state.forgetGoneUpTo(oldestLand);
        ledger.forgetArchiveGoneUpTo(oldestArchive);
    }

    /** One player's full picture: the sync, then the land and contract books since what they were last sent. */
    private static void sync(ServerPlayer player) {
        // The archive is audited before its rows are read into the sync.
        ledger.auditArchive();
        UUID id = player.getUUID();
        long now = System.currentTimeMillis();
        // state.profile supplies this player's profile with their current name, and standing fills
        // the counts that are not saved before it is sent.
        TrustProfile self = state.profile(id, player.getGameProfile().getName());
        standing(self);
        List<TrustProfile> profiles = new ArrayList<>();
        // Every known profile gets the same unsaved counts before going out with the sync.
        for (TrustProfile profile : state.profiles.values()) {
            standing(profile);
            profiles.add(profile);
        }
        // Holdings and upkeep are written onto each group here so the group list sent below
        // carries current land figures.
        for (var group : groups.all()) {
            group.holdings(land.plotsOf(group.id()));
            group.upkeep(land.upkeepOf(group.id()));
        }
        // The player and every group they belong to, so the debt rows cover what the player owes
        // directly or through a group.
        List<UUID> debtors = new ArrayList<>(List.of(id));
        for (var group : groups.groupsOf(id)) debtors.add(group.id());
        Net.toPlayer(player, new PolisPayloads.Sync(
                ledger.ownOutsideArchive(id), market.openOrders(), market.quotes(), self, profiles, groups.all(),
                net.lordedex.money.Currency.balance(player), now, trespass.closedHolders(id),
                Rows.charters(id), Rows.offences(id), Rows.cases(id, now), Rows.bench(id, now), enclosures.rows(),
                tolls.debtRows(debtors), Rows.arrears(id), state.inbox(id).unread(),
                Purse.balance(state, id), Porter.waiting(state, player), Purse.moved(state, id), trespass.ridesFreeOn(id),
                state.standard(), groups.invitationsFor(id), rules.veil().rows(), renegades.rows(id, now),
                Rows.reapers(id, now), SeepRule.rows(state.seeps, seep -> SeepRegister.throat(seep, now)),
                land.commons().rows(), SeepRule.archiveRows(state.seeps, PolisApi.seeps().listed()),
                market.feeDaysOf(id), wonders.rows()));
        // A player with no cursor asks the land book from -1, below any version; the cursor is
        // moved to the current land version only after the pages are sent.
        long landFrom = landSent.getOrDefault(id, -1L);
        for (PolisPayloads.LandBook page : land.book(landFrom)) Net.toPlayer(player, page);
        landSent.put(id, state.landVersion());
        // The contract book works like the land book, with its own cursor and the ledger's archive
        // version.
        long archiveFrom = archiveSent.getOrDefault(id, -1L);
        for (PolisPayloads.ContractBook page : ledger.contractBook(archiveFrom)) Net.toPlayer(player, page);
        archiveSent.put(id, ledger.archiveVersion());
    }

    /** One player's profile as another sees it, with its court, hunt, pact and seat rows. */
    private static void profile(ServerPlayer reader, UUID whose) {
        TrustProfile profile = state.profiles.get(whose);
        // standing returns at once for a null profile; the simple action only calls this for ids
        // the registry holds.
        standing(profile);
        Net.toPlayer(reader, new PolisPayloads.Profile(whose, profile, Rows.profile(whose, System.currentTimeMillis())));
    }

    /** The acts of one visit, when the reader may read them; a visit no longer kept answers with no acts. */
    private static void evidence(ServerPlayer reader, long offenceId) {
        var offence = state.offences.get(offenceId);
        if (offence == null) {
            // the visit page waits for an answer to this id; without one it would ask forever
            Net.toPlayer(reader, new PolisPayloads.Evidence(offenceId, List.of(), 0, true));
            return;
        }
        // A reader who may not read still gets an answer, with no acts but the true dropped count
        // and mayRead false, so the client can show the visit as closed to them.
        boolean mayRead = Rows.mayReadEvidence(reader.getUUID(), offence);
        List<String> acts = new ArrayList<>();
        if (mayRead) for (var act : offence.acts()) acts.add(Rows.act(act));
        Net.toPlayer(reader, new PolisPayloads.Evidence(offenceId, acts, offence.actsDropped(), mayRead));
    }

    /** Credits a session's play time to its player. */
    private static void credit(ServerPlayer player, long now) {
        // The session start is removed so a session is credited once even if credit runs again for
        // the same player.
        Long began = sessions.remove(player.getUUID());
        TrustProfile profile = state.profile(player.getUUID(), player.getGameProfile().getName());
        profile.lastSeen(now);
        // Whole seconds, floored at zero if the clock went backwards: a session from 10000 to
        // 75500 ms credits 65 seconds.
        if (began != null) profile.played(now, Math.max(0L, (now - began) / 1000L));
    }

    // ---- player actions ----

    /** A contract action: drafting, signing, paying and settling go to the ledger, complaints to the court. */
    public static Result contractAction(ServerPlayer player, PolisPayloads.ContractAction body) {
        // A null answer is what handle ignores, so a contract action sent while the engine is down
        // changes nothing and shows nothing.
        if (!ready) return null;
        String id = body.contractId();
        // The three generic arguments mean different things per action; the cases below name their
        // roles by the argument order each ledger call takes.
        String from = body.argA(), to = body.argB(), text = body.argC();
        return switch (body.action()) {
            case "new" -> ledger.create(player, from);
            case "invite" -> ledger.invite(player, id, from);
            case "sign" -> ledger.sign(player, id, body.intA());
            case "decline" -> ledger.decline(player, id);
            case "void" -> ledger.voidDraft(player, id);
            case "void_active" -> ledger.voteVoid(player, id);
            case "settle" -> ledger.settle(player, id);
            case "pay" -> ledger.pay(player, id);
            case "deliver" -> ledger.deliver(player, id);
            case "release_term" -> ledger.releaseTerm(player, id, body.intA());
            case "term_remove" -> ledger.removeTerm(player, id, body.intA());
            case "term_deliver" -> {
                // the item argument carries the deposit and the destination after it
                String[] parts = text.split(";", 3);
                yield ledger.addDeliverTerm(player, id, from, to, parts[0], body.intA(), body.intB(),
                        parts.length > 1 ? number(parts[1]) : 0, parts.length > 2 ? parts[2] : "");
            }
            case "term_pay" -> ledger.addPayTerm(player, id, from, to, body.intA(), body.intB());
            case "term_collateral" -> ledger.addCollateralTerm(player, id, from, to, text);
            case "term_nonaggression" -> ledger.addNonAggressionTerm(player, id);
            case "term_custom" -> ledger.addCustomTerm(player, id, from, to, text);
            case "term_seep_share" -> {
                // Splits at the first ';' only; with no ';' the whole text is the first part and
                // the second is empty.
                int cut = text.indexOf(';');
                yield ledger.addSeepShareTerm(player, id, from, to, cut < 0 ? text : text.substring(0, cut),
                        cut < 0 ? "" : text.substring(cut + 1));
            }
            case "term_chart" -> ledger.addChartTerm(player, id, from, to, text, body.intB());
            // The final flag is true only when the text is exactly dark.
            case "term_ceasefire" -> ledger.addCeasefireTerm(player, id, from, to, body.intB(), body.intA(), "dark".equals(text));
            case "term_guard" -> ledger.addGuardTerm(player, id, from, to, text, body.intA(), body.intB());
            case "claim_debt" -> court.fileContractDebt(player, id, body.intA());
            case "dispute" -> court.filePromise(player, id, body.intA());
            // An unknown action name answers null, which handle treats as no answer.
            default -> null;
        };
    }

    /**
     * A market action. The names, chosen here once and sent by the client's market pane: {@code bid}/{@code ask}
     * rest an order (party may be blank), {@code buy}/{@code sell} take at once, {@code cancel}/{@code modify} an
     * order; {@code lot_list} consigns a slot (quantity = slot, orderId = fingerprint), {@code lot_buy},
     * {@code lot_reprice}, {@code lot_withdraw}, {@code lot_collect} (orderId = lot); {@code dark_buy} an item;
     * {@code freight_post}/{@code freight_withdraw} (itemId = contract, quantity = term index, price = fee).
     */
    public static Result marketAction(ServerPlayer player, PolisPayloads.MarketAction body) {
        if (!ready) return null;
        // A blank or malformed party becomes null rather than failing the action.
        UUID party = uuid(body.party());
        return switch (body.action()) {
            // The last argument tells the market whether the order rests on the book (bid and ask)
            // or takes at once (buy and sell).
            case "bid" -> market.place(player, party, net.lordedex.market.OrderSide.BUY, body.itemId(), body.quantity(), body.price(), true);
            case "ask" -> market.place(player, party, net.lordedex.market.OrderSide.SELL, body.itemId(), body.quantity(), body.price(), true);
            case "buy" -> market.place(player, party, net.lordedex.market.OrderSide.BUY, body.itemId(), body.quantity(), body.price(), false);
            case "sell" -> market.place(player, party, net.lordedex.market.OrderSide.SELL, body.itemId(), body.quantity(), body.price(), false);
            case "cancel" -> market.cancel(player, body.orderId());
            case "modify" -> market.modify(player, body.orderId(), body.quantity(), body.price());
            case "lot_list" -> lots.list(player, body.itemId(), body.quantity(), body.orderId(), body.price(), party);
            case "lot_buy" -> lots.buy(player, body.orderId(), body.price());
            case "lot_reprice" -> lots.reprice(player, body.orderId(), body.price());
            case "lot_withdraw" -> lots.withdraw(player, body.orderId());
            case "lot_collect" -> lots.collect(player, body.orderId());
            case "dark_buy" -> dark.buy(player, body.itemId());
            case "freight_post" -> freight.post(player, body.itemId(), body.quantity(), body.price());
            case "freight_withdraw" -> freight.withdraw(player, body.itemId(), body.quantity());
            default -> null;
        };
    }

    /** A group action; the group is named by its id, the argument is a name or an amount. */
    public static Result groupAction(ServerPlayer player, PolisPayloads.GroupAction body) {
        if (!ready) return null;
        // A blank or malformed group id reaches the service as null.
        UUID group = uuid(body.groupId());
        String arg = body.arg();
        return switch (body.action()) {
            case "found" -> groups.found(player, arg);
            case "invite" -> groups.invite(player, group, arg);
            case "accept" -> groups.accept(player, group);
            case "decline" -> groups.decline(player, group);
            case "promote" -> groups.promote(player, group, arg);
            case "remove" -> groups.remove(player, group, arg);
            case "leave" -> groups.leave(player, group);
            case "disband" -> groups.disband(player, group);
            case "transfer" -> groups.transfer(player, group, arg);
            case "transfer_withdraw" -> groups.withdrawOffer(player, group);
            case "take_over" -> groups.takeOver(player, group);
            case "succeed" -> groups.succeed(player, group);
            // Amounts go through number, so a non-numeric amount arrives as 0.
            case "deposit" -> groups.deposit(player, group, number(arg));
            case "withdraw" -> groups.withdraw(player, group, number(arg));
            default -> null;
        };
    }

    /** A land action; a single plot rides in the title key with an empty key list. */
    public static Result landAction(ServerPlayer player, PolisPayloads.LandAction body) {
        if (!ready) return null;
        // Example: keys empty and titleKey k gives [k]; only buy uses this list, while
        // claim_batch, price, way, parcel and pay_debt take body.keys() as sent.
        List<String> keys = body.keys().isEmpty() && !body.titleKey().isEmpty() ? List.of(body.titleKey()) : body.keys();
        UUID group = uuid(body.groupId());
        return switch (body.action()) {
            case "homestead" -> land.claimHomestead(player, body.titleKey());
            case "claim" -> land.claim(player, group, body.titleKey());
            case "claim_batch" -> land.claimBatch(player, group, body.keys());
            case "release" -> land.release(player, body.titleKey());
            case "buy" -> land.buy(player, keys, group, body.amount());
            case "price" -> land.setPrice(player, body.keys(), body.amount());
            case "way" -> land.setWay(player, body.keys(), body.amount());
            case "parcel" -> land.setParcel(player, body.keys(), body.titleKey());
            case "pay_debt" -> land.payDebt(player, body.keys());
            default -> null;
        };
    }

    /** Shows an action's answer to its player as a notice; a change is saved and resynced. */
    public static void handle(ServerPlayer player, Result result) {
        // Nothing is shown for a null result, which is how unknown actions and actions sent while
        // down end.
        if (result == null || !ready) return;
        // The notice's last flag is true for a failed result, so the client can show it as an
        // error.
        Net.toPlayer(player, new PolisPayloads.Notice(result.key(), result.args(), !result.ok()));
        // Only a result that says it changed something marks the registry.
        if (result.changed()) changed();
    }

    /** A plain action: a view asked for (answered with its payload) or a small act (answered as a notice). */
    public static void simple(ServerPlayer player, PolisPayloads.SimpleAction body) {
        if (!ready) return;
        UUID id = player.getUUID();
        long now = System.currentTimeMillis();
        String arg = body.arg();
        // The -1 limit keeps trailing empty fields, so a;; gives three parts; parts always has at
        // least one element, even for an empty argument.
        String[] parts = arg.split(";", -1);
        switch (body.action()) {
            case "sync" -> sync(player);
            case "profile" -> {
                UUID whose = uuid(arg);
                // A profile is answered only for an id the registry knows; any other id gets no
                // reply.
                if (whose != null && state.profiles.containsKey(whose)) profile(player, whose);
            }
            case "inbox" -> {
                var inbox = state.inbox(id);
                List<String> rows = new ArrayList<>();
                for (var entry : inbox.entries()) rows.add(entry.row());
                Net.toPlayer(player, new PolisPayloads.InboxPage(rows, inbox.seenAt(), inbox.dropped()));
            }
            case "inbox_seen" -> {
                // Marking the inbox seen changes the registry, so it is saved and resynced like
                // any other change.
                state.inbox(id).seen(now);
                changed();
            }
            case "bank" -> statement(player);
            case "bank_deposit" -> handle(player, bank.deposit(player, number(arg)));
            case "bank_withdraw" -> handle(player, bank.withdraw(player, number(arg)));
            case "bank_mint" -> handle(player, bank.mint(player, parts[0], parts.length > 1 ? number(parts[1]) : 0));
            // For bank_send the amount comes first and the recipient second, the reverse of
            // bank_mint's order.
            case "bank_send" -> handle(player, bank.send(player, parts.length > 1 ? parts[1] : "", number(parts[0])));
            case "bank_orders" -> handle(player, bank.mandates(player, arg));
            case "store" -> Net.toPlayer(player, new PolisPayloads.Stock(Porter.contents(state, player)));
            case "store_take" -> {
                UUID party = uuid(parts[0]);
                // A blank or malformed party means the player's own store; Integer.MAX_VALUE lets
                // the withdrawal take as much as Porter allows.
                UUID from = party == null ? id : party;
                int taken = Porter.withdraw(state, player, from, parts.length > 1 ? parts[1] : "", Integer.MAX_VALUE);
                // The group is told only when something was actually taken.
                if (taken > 0) groups.drewFromStore(player, from, taken);
                stored(player, taken);
            }
            case "store_take_all" -> {
                int taken = 0;
                // Every party the player may draw from is emptied in turn, and the counts add up
                // into one notice.
                for (UUID party : Porter.drawable(state, player)) {
                    int here = Porter.withdrawAll(state, player, party);
                    if (here > 0) groups.drewFromStore(player, party, here);
                    taken += here;
                }
                stored(player, taken);
            }
            case "lots" -> {
                // Lot pages are rate limited per player; a refused ask gets no reply at all.
                if (lots.mayAsk(id, now)) {
                    LotService.Answer answer = lots.rowsFor(id, arg);
                    Net.toPlayer(player, new PolisPayloads.Lots(answer.rows(), answer.stacks(), answer.index()));
                }
            }
            case "history" -> Net.toPlayer(player, new PolisPayloads.History(arg, market.history(arg)));
            case "dark_market" -> Net.toPlayer(player, new PolisPayloads.DarkMarket(dark.rows()));
            case "freight" -> Net.toPlayer(player, new PolisPayloads.Freight(freight.rows(id)));
            case "oil_index" -> Net.toPlayer(player, new PolisPayloads.OilIndex(OilIndex.rows(state, now)));
            case "seep_points" -> Net.toPlayer(player, new PolisPayloads.SeepPoints(SeepRule.pointsFor(state.seeps, id, state::sameSide)));
            // A malformed id becomes 0, which reaches evidence like any other id and gets the
            // empty answer if no visit has it.
            case "evidence" -> evidence(player, number(arg));
            case "survey_file" -> handle(player, SeepRegister.file(state, player, SeepRegister.byId(PolisApi.seeps().listed()),
                    parts[0], parts.length > 1 ? parts[1] : "", seep -> PolisApi.seeps().takeReport(player, seep)));
            case "case_file" -> handle(player, court.fileTrespass(player, uuid(arg)));
            case "case_debt" -> handle(player, court.fileDebt(player, uuid(arg)));
            case "case_guilty" -> handle(player, court.judge(player, number(arg), true));
            case "case_clear" -> handle(player, court.judge(player, number(arg), false));
            case "case_recuse" -> handle(player, court.recuse(player, number(arg)));
            case "case_withdraw" -> handle(player, court.withdraw(player, number(arg)));
            case "case_contest" -> handle(player, court.contest(player, number(arg)));
            // The case id is the first field and the text everything after the first ';', so the
            // words may themselves contain ';'.
            case "case_defend" -> handle(player, court.defend(player, number(parts[0]), words(arg)));
            case "case_statement" -> handle(player, court.statement(player, number(parts[0]), words(arg)));
            case "case_exile_answer" -> handle(player, court.answerExile(player, number(parts[0]), words(arg)));
            case "case_exile" -> handle(player, court.exileVote(player, number(arg), true));
            case "case_spare" -> handle(player, court.exileVote(player, number(arg), false));
            case "bench_stand" -> handle(player, elections.stand(player));
            case "bench_vote" -> handle(player, elections.vote(player, uuid(arg)));
            case "reaper_stand" -> handle(player, elections.stand(player, state.reaperBallot, state.reapers, true));
            case "reaper_vote" -> handle(player, elections.vote(player, uuid(arg), state.reaperBallot, true));
            case "vouch" -> handle(player, vouches.offer(player, arg));
            case "vouch_accept" -> handle(player, vouches.accept(player, arg));
            case "vouch_decline" -> handle(player, vouches.decline(player, arg));
            case "vouch_withdraw" -> handle(player, vouches.withdraw(player, arg));
            case "blood_fund" -> handle(player, renegades.fund(player, uuid(parts[0]),
                    parts.length > 1 ? uuid(parts[1]) : null, parts.length > 2 ? number(parts[2]) : 0, now));
            case "bounty_withdraw" -> handle(player, renegades.withdraw(player, uuid(arg), now));
            case "forgive_blood" -> handle(player, renegades.forgive(player, uuid(arg), now));
            // No target is given, so the defence is passed null.
            case "blood_answer" -> handle(player, renegades.defend(player, null, now));
            case "reaper_flag" -> handle(player, renegades.flag(player));
            // pay answers a boolean, turned here into a paid or unpaid notice.
            case "pay_blood" -> handle(player, renegades.pay(player, now)
                    ? Result.ok("polis.msg.blood_paid") : Result.fail("polis.err.blood_unpaid"));
            case "pay_toll" -> handle(player, tolls.payDebt(player, number(arg)));
            // Missing second and third fields default to 0.
            case "pay_land_debt" -> handle(player, land.payParcelDebt(player, parts[0],
                    parts.length > 1 ? number(parts[1]) : 0, parts.length > 2 ? number(parts[2]) : 0));
            case "charter_open" -> handle(player, trespass.setClosed(player, uuid(arg), false));
            case "charter_close" -> handle(player, trespass.setClosed(player, uuid(arg), true));
            // permit_add and visitor_add differ only in the last flag; permit_remove passes the
            // shorter form with no such flag.
            case "permit_add" -> handle(player, trespass.permit(player, uuid(parts[0]), parts.length > 1 ? parts[1] : "", true, true));
            case "visitor_add" -> handle(player, trespass.permit(player, uuid(parts[0]), parts.length > 1 ? parts[1] : "", true, false));
            case "permit_remove" -> handle(player, trespass.permit(player, uuid(parts[0]), parts.length > 1 ? parts[1] : "", false));
            case "log_access" -> logs.access(player);
            case "log_sessions" -> logs.sessions(player, arg);
            case "log_session" -> logs.session(player, arg);
            case "block_history" -> logs.blockHistory(player, arg);
            case "restore_preview" -> restorer.preview(player, arg);
            case "restore_cancel" -> restorer.cancel(player, arg);
            case "restore_apply" -> handle(player, restorer.apply(player, arg));
            // Unknown action names are only logged at debug level; the client gets no reply.
            default -> PolisMod.LOGGER.debug("Polis: no such action {}", body.action());
        }
    }

    /** What follows the id in an {@code id;words} argument. */
    private static String words(String arg) {
        int cut = arg.indexOf(';');
        return cut < 0 ? "" : arg.substring(cut + 1);
    }

    /** A whole number from an argument; zero when it is not one. */
    private static int number(String text) {
        // Trimmed first; text that is not an int, including one too large such as 99999999999,
        // gives 0.
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException notOne) {
            return 0;
        }
    }

    /** A uuid from an argument; null when it is blank or not one. */
    private static UUID uuid(String text) {
        // Trimmed before parsing; anything UUID.fromString rejects answers null.
        if (text == null || text.isBlank()) return null;
        try {
            return UUID.fromString(text.trim());
        } catch (IllegalArgumentException notOne) {
            return null;
        }
    }

    /** After goods were taken from the store: the notice, the new contents and a resync. */
    private static void stored(ServerPlayer player, int taken) {
        // With nothing taken the notice is not a change: it says no_room when goods are still
        // waiting for the player, otherwise store_empty; the fresh stock follows in every case.
        handle(player, taken > 0 ? Result.ok("polis.msg.store_taken", taken) : Result.same(
                Porter.waiting(state, player) > 0 ? "polis.err.no_room" : "polis.err.store_empty"));
        Net.toPlayer(player, new PolisPayloads.Stock(Porter.contents(state, player)));
    }

    /** The bank statement: the moves, and the standing orders of the player and of the bodies they bind. */
    private static void statement(ServerPlayer player) {
        UUID id = player.getUUID();
        // The player's own standing orders come first, then those of the bodies the bank lists for
        // them.
        List<String> orders = new ArrayList<>(Purse.orders(state, id));
        orders.addAll(bank.bodyOrders(id));
        Net.toPlayer(player, new PolisPayloads.Statement(Purse.statement(state, id), orders));
    }

    // ---- player sessions ----

    /** A player arrived: their profile, what waits for them, and their books. */
    public static void joined(ServerPlayer player) {
        if (!ready) return;
        long now = System.currentTimeMillis();
        UUID id = player.getUUID();
        // Trespass is told of the arrival before the profile and session are opened.
        trespass.joined(player, now);
        TrustProfile profile = state.profile(id, player.getGameProfile().getName());
        profile.arrived(now);
        // The session start credit reads when the player leaves or the server stops.
        sessions.put(id, now);
        renegades.joined(id, now);
        land.joined(player);
        court.arrived(now);
        Digest.arrived(player);
        BlueMapBridge.watch(player);
        // Marked changed so the next slow pass saves the arrival and resyncs everyone.
        state.changed();
        // Both cursors are dropped so the sync just below sends this player the full land and
        // contract books.
        landSent.remove(id);
        archiveSent.remove(id);
        sync(player);
    }

    /** A player left: their play time, journeys, visits and watches are settled. */
    public static void left(ServerPlayer player) {
        if (!ready) return;
        long now = System.currentTimeMillis();
        UUID id = player.getUUID();
        // Play time is credited before the journeys, visits and watches are settled.
        credit(player, now);
        renegades.left(id, now);
        tolls.settleAll(player);
        trespass.closeVisit(id);
        trespass.forgetSteps(id);
        watch.settleTouch(player);
        watch.forget(id);
        enclosures.forget(id);
        restorer.forget(id);
        BlueMapBridge.unwatch(id);
        // Every per-player map is cleared so a later join starts with no cursors and no remembered
        // rows.
        landSent.remove(id);
        archiveSent.remove(id);
        layers.remove(id);
        huntTold.remove(id);
        quarryTold.remove(id);
        badgesShown.remove(id);
        state.changed();
    }

    /** A chat line, dressed with the speaker's badges; true when Polis said it instead of the plain line. */
    public static boolean chatted(ServerPlayer player, String raw) {
        // False while the engine is down, so the plain chat line goes out.
        return ready && Chatting.said(player, raw, badgesOf(player.getUUID()));
    }

    /** The name shown in the tab list, with the player's badges. */
    public static Component tabName(ServerPlayer player, Component name) {
        if (!ready) return name;
        // A null name falls back to the player's own name before the badges are added.
        return Badge.dress(name == null ? player.getName() : name, badgesOf(player.getUUID()), false);
    }

    /** Renegade, reaper and judge, as the client reads them too. */
    private static Set<Badge> badgesOf(UUID who) {
        // Worked out fresh on each call from the renegade marks and the two seated bodies; nothing
        // is cached here.
        EnumSet<Badge> badges = EnumSet.noneOf(Badge.class);
        if (renegades.marked(who, System.currentTimeMillis())) badges.add(Badge.RENEGADE);
        if (state.reapers.seated(who)) badges.add(Badge.REAPER);
        if (state.parliament.seated(who)) badges.add(Badge.JUDGE);
        return badges;
    }

    /** A player crossed into other chunks: trespass, tolls and the map follow. */
    public static void travelled(Whereabouts.Crossing crossing) {
        if (!ready || crossing == null) return;
        ServerPlayer player = crossing.player();
        long now = System.currentTimeMillis();
        // Each entered chunk is an {x, z} pair; trespass and tolls see every one, in order.
        for (int[] chunk : crossing.entered()) {
            trespass.crossed(player, crossing.dimension(), chunk[0], chunk[1]);
            tolls.entered(player, crossing.dimension(), chunk[0], chunk[1], now);
        }
        // past the wall: the dark-zone milestones, and the hunt week's count of crossings into it
        int layer = zone.layerAt(crossing.dimension(), player.getBlockX(), player.getBlockZ());
        Integer was = layers.put(player.getUUID(), layer);
        // Counted only on passing from answered ground or an unknown last layer into the zone: -1
        // to 0 counts once, while 0 to 2 does not count again.
        if (layer >= 0 && (was == null || was < 0)) {
            state.counted("crossings", now);
            Milestones.award(player, Milestone.DARK_ZONE_CROSSED);
        }
        // Layer 0 only earns the crossing milestone; each deeper layer earns its own.
        if (layer > 0) Milestones.award(player, Milestone.layer(layer));
        BlueMapBridge.watch(player);
    }

    // ---- world events: the block-log watch ----

    public static void blockBroken(ServerPlayer who, Level level, BlockPos pos, BlockState was) {
        // Each watch hook below returns true when it wrote something into the registry, and only
        // then is a change marked.
        if (ready && watch.blockBroken(who, level, pos, was)) changed();
    }

    public static void blockPlaced(Entity by, Level level, BlockPos pos, BlockState placed, BlockState replaced) {
        if (ready && watch.blockPlaced(by, level, pos, placed, replaced)) changed();
    }

    /** An explosion: booked to whoever lit it, or to a bed's or anchor's lighter, or to nature. */
    public static void exploded(LivingEntity indirect, Entity direct, Level level, List<BlockPos> blocks, Vec3 centre) {
        if (!ready || level.isClientSide()) return;
        // A player lighting the explosion directly is the hand; otherwise the watch is asked who
        // lit whatever sits at the centre.
        ServerPlayer hand = indirect instanceof ServerPlayer player ? player : watch.lighterOf(level, centre);
        // The blame falls to the hand, then the indirect entity, then the direct one; with none of
        // them it is booked to nature.
        Entity cause = hand != null ? hand : indirect != null ? indirect : direct;
        Actor actor = cause != null ? Actors.of(cause) : Actor.nature("#explosion", null, "");
        if (watch.exploded(actor, hand, level, blocks)) changed();
    }

    /** A right click on a block; true when a dark cache took the click and opened the box itself. */
    public static boolean reachedFor(ServerPlayer who, Level level, BlockPos pos, Direction face, ItemStack using) {
        if (!ready) return false;
        // All three are consulted on every click, and any of them moving the registry marks one
        // change.
        boolean moved = watch.reachedFor(who, level, pos, face, using);
        DarkCache.Reach reach = caches.reachedFor(who, level, pos, face);
        moved |= reach != DarkCache.Reach.NOTHING;
        moved |= drift.reachedFor(who, level, pos);
        if (moved) changed();
        // Only a taken click answers true; any other reach, even one that changed the cache,
        // leaves the click to the game.
        return reach == DarkCache.Reach.TAKEN;
    }

    public static void reachedForEntity(ServerPlayer who, Entity target) {
        if (!ready) return;
        // The watch's answer is not used here; only the drift decides whether a change is marked.
        watch.reachedForEntity(who, target);
        if (drift.reachedForEntity(who, target)) changed();
    }

    public static void usedItem(ServerPlayer who, Level level, ItemStack using) {
        if (ready && watch.usedItem(who, level, using)) changed();
    }

    public static void containerOpened(ServerPlayer who, AbstractContainerMenu menu) {
        if (ready && watch.containerOpened(who, menu)) changed();
    }

    public static void containerClosed(ServerPlayer who, AbstractContainerMenu menu) {
        if (ready && watch.containerClosed(who, menu)) changed();
    }

    /** A new entity was added to a server level; a gate's opening (an entity of a gate kind) is counted for the hunt week. */
    public static void gateOpened(Entity entity) {
        if (!ready || entity.level().isClientSide()) return;
        // A type whose registry id path ends in gate counts as a gate opening.
        var type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (type != null && type.getPath().endsWith("gate")) {
            state.counted("gates", System.currentTimeMillis());
            changed();
        }
    }

    public static void struck(ServerPlayer who, Entity target) {
        if (!ready) return;
        watch.struck(who, target);
        // a blow breaks a hung decoration; a filled frame only loses its item (watch.struck follows that)
        boolean breaks = target instanceof net.minecraft.world.entity.decoration.HangingEntity
                && !(target instanceof net.minecraft.world.entity.decoration.ItemFrame frame && !frame.getItem().isEmpty());
        if (breaks && watch.decorBroken(who, target)) changed();
    }

    public static void trampled(Entity by, Level level, BlockPos pos) {
        if (ready && watch.trampled(by, level, pos)) changed();
    }

    public static void mobDestroyed(LivingEntity mob, Level level, BlockPos pos, BlockState was) {
        if (ready && watch.mobDestroyed(mob, level, pos, was)) changed();
    }

    public static void pistonMoved(Level level, List<BlockPos> pushed, List<BlockPos> destroyed) {
        if (ready && watch.pistonMoved(level, pushed, destroyed)) changed();
    }

    public static void fluidFormed(Level level, BlockPos pos, BlockState was, BlockState now) {
        if (ready && watch.fluidFormed(level, pos, was, now)) changed();
    }

    public static void toolChanged(ServerPlayer who, Level level, BlockPos pos, BlockState was, BlockState now) {
        if (ready && watch.toolChanged(who, level, pos, was, now)) changed();
    }

    public static void tossed(ServerPlayer who, BlockPos at, ItemStack stack) {
        if (ready && watch.tossed(who, at, stack)) changed();
    }

    public static void mounted(Entity mounting, Entity mount) {
        // Only a player mounting something is watched.
        if (ready && mounting instanceof ServerPlayer player && watch.mounted(player, mount)) changed();
    }

    public static void handledEntity(ServerPlayer who, Entity target) {
        // Nothing is marked changed for handling an entity.
        if (ready) watch.handled(who, target);
    }

    public static void pickedUp(ServerPlayer who, BlockPos at, ItemStack stack, int taken) {
        // The player's own level is passed as the level of the pickup.
        if (ready && watch.pickedUp(who, who.level(), at, stack, taken)) changed();
    }

    // ---- deaths, blows and harm ----

    /** A death: named arms, the log, and for a player the renegade rules. */
    public static void killed(DamageSource source, LivingEntity victim) {
        if (!ready || victim.level().isClientSide()) return;
        long now = System.currentTimeMillis();
        // Only a player causing the damage counts as a killer; other deaths pass null.
        ServerPlayer killer = source.getEntity() instanceof ServerPlayer hand ? hand : null;
        arms.killed(victim, killer);
        // The actor is the damage source's entity or, with none, the victim itself.
        boolean moved = watch.killed(Actors.of(source.getEntity() != null ? source.getEntity() : victim), killer, victim);
        if (victim instanceof ServerPlayer dead) {
            // A killing goes to the renegade rules only if the knockouts do not report this death
            // as already answered.
            if (killer != null && !knockouts.answered(dead, source)) {
                moved |= renegades.killed(killer, dead, renegades.verdict(killer.getUUID(), dead.getUUID(), now), now);
            }
            // Runs for every player death, with or without a killer.
            moved |= renegades.died(dead, killer, now);
        }
        if (moved) changed();
    }

    /** A death another mod refused (a knockout): a player's knockout by a player is written down as the killing. */
    public static void knockedOut(DamageSource source, LivingEntity victim) {
        if (!ready || !(victim instanceof ServerPlayer downed)) return;
        long now = System.currentTimeMillis();
        // Only a player's knockout by another player, and only while the knockouts call it fresh,
        // is recorded.
        if (!(source.getEntity() instanceof ServerPlayer killer) || !knockouts.fresh(downed, now)) return;
        if (renegades.killed(killer, downed, renegades.verdict(killer.getUUID(), downed.getUUID(), now), now)) changed();
    }

    /** A blow between players keeps their feud live. */
    public static void blow(DamageSource source, LivingEntity victim, float amount) {
        if (!ready || !(victim instanceof ServerPlayer hurt) || !(source.getEntity() instanceof ServerPlayer hitter)) return;
        String kind = source.getMsgId();
        // An arrow shot by the hitter has a projectile as its direct entity, so it is not unaimed;
        // a direct entity that is neither the hitter nor a projectile is.
        boolean blast = kind.contains("explosion");
        boolean thorns = kind.equals("thorns");
        boolean unaimed = source.getDirectEntity() != source.getEntity() && !(source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile);
        // Whether the blow counts is left to RenegadeService.aimed, from the damage and the three
        // flags.
        if (RenegadeService.aimed(amount, blast, thorns, unaimed)) renegades.struck(hitter.getUUID(), hurt.getUUID(), System.currentTimeMillis());
    }

    /** A player harmed another: a non-aggression or ceasefire term may be breached. */
    public static void harmed(Entity attacker, ServerPlayer victim) {
        // Only a player attacker is passed to the ledger, and only a reported breach marks a
        // change.
        if (ready && attacker instanceof ServerPlayer hand && ledger.onPlayerHarmed(hand.getUUID(), victim.getUUID())) changed();
    }

    // ---- members other classes call ----

    /** Coin items destroyed in the world leave circulation. */
    public static void coinsDestroyed(long worth) {
        if (!ready) return;
        // Circulation is reduced by the worth, and the registry is marked changed on every call
        // while ready.
        Purse.vanished(state, worth);
        changed();
    }

    /** Registers or unregisters a dark-cache site; null while the engine is down. */
    public static DarkCache.Site cacheSite(ServerLevel level, BlockPos pos, boolean add) {
        if (!ready) return null;
        DarkCache.Site site = add ? caches.register(level, pos) : caches.unregister(level, pos);
        // The change is marked whether or not the cache returned a site.
        moved();
        return site;
    }

    public static List<String> cacheSites() {
        // Checks the field rather than ready, answering an empty list while the caches are null.
        return caches == null ? List.of() : caches.sites();
    }

    /** An operator takes a world's name back; false when it had none. */
    public static boolean atlasUnname(int world, String operator) {
        // False while down or when the atlas held no name for that world; a change is marked only
        // when a name was removed.
        if (!ready || RiftAtlas.unname(state.atlas, world) == null) return false;
        moved();
        return true;
    }

    /** A crew member names the world their rift struck; a name given is cried. Null while the engine is down. */
    public static RiftAtlas.Answer atlasName(ServerPlayer player, String raw) {
        if (!ready) return null;
        // The raw name is cleaned and cut to the atlas limit before it is tried.
        String name = Naming.clean(raw, RiftAtlas.NAME_MAX);
        RiftAtlas.Answer answer = RiftAtlas.name(state.atlas, player.getUUID(), name, System.currentTimeMillis(), Naming::same);
        // Only an answer of NAMED is cried and marked changed; other answers go back to the caller
        // unchanged.
        if (answer == RiftAtlas.Answer.NAMED) {
            Herald.cry(List.of(player.getUUID()), ChatFormatting.GOLD, "", "polis.chat.atlas_named",
                    player.getGameProfile().getName(), name);
            moved();
        }
        return answer;
    }

    public static NamedArmsService namedArms() {
        return ready ? arms : null;
    }

    /** A rift opened: it strikes the next world number, kept until it closes. */
    public static void riftOpened(ServerLevel level, Vec3 at, String name) {
        if (!ready) return;
        // Keyed by rift name, so a rift opened again under the same name takes a new number over
        // the old one.
        state.rifts.put(name, nextStrike());
        state.counted("rifts_opened", System.currentTimeMillis());
        moved();
    }

    /** A rift was closed by its crew: the atlas remembers it, named arms may drop, the crew earn their milestone. */
    public static void riftClosed(ServerLevel level, Vec3 at, String name, List<ServerPlayer> closers) {
        if (!ready) return;
        long now = System.currentTimeMillis();
        Integer opened = state.rifts.remove(name);
        // A rift closed without a remembered opening still gets a fresh number.
        int strike = opened != null ? opened : nextStrike();
        // Coordinates are floored, so x of -0.5 falls in block -1 rather than 0.
        int layer = zone.layerAt(LandService.dimensionOf(level), (int) Math.floor(at.x), (int) Math.floor(at.z));
        List<UUID> crew = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Each closer is added to the crew and its names, and earns the milestone.
        for (ServerPlayer closer : closers) {
            crew.add(closer.getUUID());
            names.add(closer.getGameProfile().getName());
            Milestones.award(closer, Milestone.RIFT_CLOSED);
        }
        RiftAtlas.record(state.atlas, new AtlasEntry(strike, name, crew, names, now, layer));
        arms.riftClosed(level, at, layer);
        state.counted("rifts_closed", now);
        moved();
    }

    /** The world number after every one the atlas and the open rifts hold. */
    private static int nextStrike() {
        int highest = 0;
        // Example: atlas strikes 1 and 3 and an open rift holding 4 give 5; with both empty the
        // first strike is 1.
        for (AtlasEntry entry : state.atlas) highest = Math.max(highest, entry.strike());
        for (int open : state.rifts.values()) highest = Math.max(highest, open);
        return highest + 1;
    }

    /** Fills a profile's counts that are not saved: convictions, killings, marks and vouchers shown. */
    public static void standing(TrustProfile profile) {
        // Does nothing while down or for a null profile, which lets callers pass a profile lookup
        // straight in.
        if (!ready || profile == null) return;
        long now = System.currentTimeMillis();
        UUID id = profile.player();
        profile.convictions(court.priorsOf(id));
        RenegadeService.Record record = renegades.record(id);
        profile.killings(record.killings());
        profile.caught(record.caught());
        profile.marks(renegades.liveMarksAgainst(id, now).size());
        profile.vouchersShown(Vouches.counted(state, profile, now));
    }

    /** The rows nothing else encodes, in the form the client's readers take them. */
    private static final class Rows {
        private Rows() {}

        private static final long HOUR = 3_600_000L, DAY = 86_400_000L;
        /** The acts summary's kind columns, after visits, depth and minutes (CourtPane.drawVisitEvidence). */
        private static final OffenceKind[] SUMMED = {OffenceKind.BLOCK_BROKEN, OffenceKind.BLOCK_PLACED,
                OffenceKind.CONTAINER_OPENED, OffenceKind.KILL, OffenceKind.ITEM_TAKEN, OffenceKind.BLOCK_EXPLODED,
                OffenceKind.FIRE_SET, OffenceKind.FLUID_POURED, OffenceKind.CONTAINER_BROKEN, OffenceKind.MOB_KILLED,
                OffenceKind.DECOR_BROKEN, OffenceKind.FARMLAND_TRAMPLED};
        /** Arrears spots listed per parcel; the client counts the rest as unlisted. */
        private static final int SPOTS = 8;

        /** {@code holder;holderName;closed;trusted,names;visitor,names} for the grounds the reader may bind. */
        static List<String> charters(UUID reader) {
            List<String> rows = new ArrayList<>();
            for (Charter charter : state.charters.values()) {
                // Only charters whose holder the reader stands for are listed.
                if (trespass.holderSide(reader, charter.holder())) {
                    rows.add(row(charter.holder(), charter.holderName(), charter.closed(),
                            String.join(",", charter.permits().values()), String.join(",", charter.visitors().values())));
                }
            }
            return rows;
        }

        /**
         * {@code id;offender;holder;blockX;blockZ;depth;minutes;marks;settled;h|o;offenderId;live;lastAt;holderId}:
         * every visit on ground the reader answers for ("h"), and the reader's own unsettled ones ("o").
         */
        static List<String> offences(UUID reader) {
            List<String> rows = new ArrayList<>();
            for (Offence o : state.offences.values()) {
                boolean holder = trespass.holderSide(reader, o.holder());
                // && binds tighter than ||: a row is listed when the reader is on the holder's
                // side, or is the offender and the visit is unsettled.
                if (holder || reader.equals(o.offender()) && !o.settled()) {
                    // Chunk coordinates become block coordinates by shifting left four: chunk 3
                    // gives 48 and chunk -1 gives -16.
                    rows.add(row(o.id(), o.offenderName(), o.holderName(), o.chunkX() << 4, o.chunkZ() << 4,
                            o.deepestChunks(), o.minutes(), o.marks(), o.settled(), holder ? "h" : "o", o.offender(),
                            trespass.hasOpenVisit(o.id()), o.leftAt(), o.holder()));
                }
            }
            return rows;
        }

        /** Every case, one row of 60 fields as ClientState and CourtPane index them. */
        static List<String> cases(UUID reader, long now) {
            List<String> rows = new ArrayList<>();
            for (Case c : state.cases.values()) {
                List<Offence> visits = new ArrayList<>();
                // Ids of visits the registry no longer holds are skipped, so the tariff and
                // summary count only kept visits.
                for (long id : c.offences()) if (state.offences.containsKey(id)) visits.add(state.offences.get(id));
                StringJoiner ids = new StringJoiner(",");
                // Only the first CaseTariff.VISIT_CARDS ids are listed, while the field further on
                // carries the full count.
                for (long id : c.offences().subList(0, Math.min(CaseTariff.VISIT_CARDS, c.offences().size()))) ids.add(String.valueOf(id));
                CaseTariff tariff = CaseTariff.of(visits, c.marks());
                // The panel is only asked about pending cases; a closed case counts the votes it was decided by.
                boolean live = c.pending();
                Set<UUID> cast = c.votes().keySet();
                // Field positions are fixed; where live is false the votes are counted from the
                // votes cast and the answered, eligible and floor fields are zero or empty.
                rows.add(row(c.id(), c.complainantName(), c.accusedName(), c.marks(), c.priors(), c.fine(),
                        c.banMinutes(), c.state(), court.exileSought(c), court.belongsTo(reader, c.complainant()),
                        live ? court.votesFor(c) : c.votesFor(cast), live ? court.votesAgainst(c) : c.votesAgainst(cast),
                        court.belongsTo(reader, c.accused()), court.mayJudge(c, reader), cast.contains(reader),
                        court.exileForShown(c), court.exileCastShown(c), c.exiled(), summary(c, visits), c.defence(),
                        c.filedAt(), ids, c.ground(), c.claimed(), c.subject(), c.promise(),
                        live ? court.answeredCount(c) : 0, live ? court.eligibleCount(c) : 0, c.hearingEndsAt(),
                        court.conflicted(c, reader), reader.equals(c.accused()), court.speaksFor(reader, c.complainant()),
                        c.offences().size(), court.exileEndsAt(c), live ? court.eligibleNames(c) : "",
                        c.complainant(), c.accused(), court.mayVoteExile(c, reader, now), court.awaitingAccused(c),
                        c.unanswered(), court.recusedNames(c), court.mayRecuse(c, reader), Liens.owedUnder(state, c.id()),
                        court.mayDefend(c) && (court.speaksFor(reader, c.accused()) || court.speaksFor(reader, c.complainant())),
                        c.exileLifted(), c.decidedAt(), c.exileAnswer(),
                        c.deeds().size(), (Provocation.toSeconds(now) - Provocation.fromSeconds(now)) / 60,
                        c.statement(), c.contested(), c.byDefault(), court.assembly(c), live ? court.floorFor(c) : 0,
                        court.mayContest(c, reader), court.dormantEndsAt(c), court.silenceCouldAnswer(c, now),
                        tariff.encodeLines(), tariff.timeOff(), CaseTariff.encodeVisits(visits)));
            }
            return rows;
        }

        /** {@code visits/depth/minutes/} the kinds of {@link #SUMMED} {@code /presentBefore/picked/entries}. */
        private static String summary(Case c, List<Offence> visits) {
            // The case's own deeds are tallied first and each visit's tally is added onto them.
            Map<OffenceKind, Integer> tally = Provocation.tally(c.deeds());
            int depth = 0, minutes = 0, before = 0;
            for (Offence visit : visits) {
                visit.tally().forEach((kind, count) -> tally.merge(kind, count, Integer::sum));
                depth = Math.max(depth, visit.deepestChunks());
                minutes += (int) visit.minutes();
                if (visit.presentBefore()) before++;
            }
            // Example: two visits, deepest 3, 15 minutes gives 2/3/15/ then the twelve kind
            // counts, then present-before, picked and entry counts.
            StringJoiner out = new StringJoiner("/").add(visits.size() + "").add(depth + "").add(minutes + "");
            for (OffenceKind kind : SUMMED) out.add(tally.getOrDefault(kind, 0) + "");
            return out.add(before + "").add(tally.getOrDefault(OffenceKind.ITEM_PICKED, 0) + "")
                    .add(tally.getOrDefault(OffenceKind.ENTRY, 0) + "").toString();
        }

        static List<String> bench(UUID reader, long now) {
            // The bench uses the court's minimum voters as its floor and no renegade tallies.
            return roll(reader, now, state.parliament, state.election, elections.benchSeats(), court.minVoters(), false);
        }

        static List<String> reapers(UUID reader, long now) {
            // Reapers use a floor of 1 and show renegade tallies in place of bench records.
            return roll(reader, now, state.reapers, state.reaperBallot, elections.reaperSeats(), 1, true);
        }

        /**
         * The term row (ClientState.termRow, RollView.termRow), then
         * {@code seat;uuid;name;me;caught;repeats;since;terms;cast;missed} and
         * {@code who;uuid;name;votes;seated;iVoted;me} in the order the next count would seat them.
         */
        private static List<String> roll(UUID reader, long now, Parliament body, Election ballot, int seats, int floor,
                                         boolean reapers) {
            Rules.Clocks clocks = rules.clocks();
            Calm calm = PolisApi.calm(server);
            // The term row comes first; one field per Veil band is then appended with that band's
            // drift in whole days.
            StringJoiner term = new StringJoiner(";").add(row("term", body.term(), body.seats().size(),
                    Parliament.TERM_MILLIS / HOUR, seats, floor, body.termEndsAt(), elections.mayVote(reader, now),
                    clocks.seasonedSeconds() / 3600, clocks.seasonedMillis() / DAY, clocks.minTermMinutes(),
                    body.sizedActive(), body.sizedMarked(), clocks.contestOnlineSeconds() / 60,
                    clocks.abstainGraceMillis() / HOUR, clocks.dormantMaxMillis() / DAY, clocks.judgeSeatPerActive(),
                    clocks.reaperSeatPerActive(), clocks.reaperSeatPerRenegade(), clocks.assemblyMin(),
                    clocks.defaultJudgment(), clocks.assembly(), court.exileNeeded(now), clocks.driftWeeklyCap(),
                    calm == null ? 0 : calm.days(), Veil.bands()));
            for (int layer = 0; layer < Veil.bands(); layer++) term.add(clocks.driftMillis(layer) / DAY + "");
            List<String> rows = new ArrayList<>(List.of(term.toString()));
            for (Map.Entry<UUID, String> seat : body.seats().entrySet()) {
                UUID id = seat.getKey();
                // Seats get a zero tally on the bench and an empty bench record among the reapers,
                // so both row shapes stay the same width.
                RenegadeService.Tally caught = reapers ? renegades.tally(id) : new RenegadeService.Tally(0, 0);
                BenchRecord heard = reapers ? BenchRecord.NONE : court.heardBy(id);
                rows.add(row("seat", id, seat.getValue(), id.equals(reader), caught.caught(), caught.repeats(),
                        body.seatedSince(id), body.termsServed(id), heard.cast(), heard.missed()));
            }
            Map<UUID, Integer> votes = new HashMap<>();
            for (UUID candidate : ballot.candidates().keySet()) votes.put(candidate, ballot.tallyFor(candidate));
            // Candidates are listed in the order Count.order gives for the next term's count.
            for (UUID candidate : Count.order(votes, body.term() + 1)) {
                rows.add(row("who", candidate, ballot.candidates().get(candidate), votes.get(candidate),
                        body.seated(candidate), candidate.equals(ballot.ballots().get(reader)), candidate.equals(reader)));
            }
            return rows;
        }

        /**
         * {@code parcel;chunks;debt;derelict;blockX;blockZ;x:z,x:z;dimension} for each owing parcel the reader may pay,
         * placed at its deepest chunk as the land notices link it; the most owing chunks are listed as spots.
         */
        static List<String> arrears(UUID reader) {
            List<Title> held = new ArrayList<>();
            for (Title title : state.titles.values()) if (trespass.holderSide(reader, title.owner())) held.add(title);
            List<String> rows = new ArrayList<>();
            for (Parcels.Parcel parcel : Parcels.of(held)) {
                // Parcels with no positive debt are skipped.
                if (parcel.debt() <= 0) continue;
                List<Title> owing = new ArrayList<>(parcel.chunks());
                // Sorting on the negated debt puts the most owing chunks first.
                owing.sort(Comparator.comparingInt(chunk -> -chunk.debt()));
                StringJoiner spots = new StringJoiner(",");
                // At most SPOTS chunks become spots; the client counts the rest as unlisted.
                for (Title chunk : owing.subList(0, Math.min(SPOTS, owing.size()))) spots.add(chunk.blockX() + ":" + chunk.blockZ());
                Title where = parcel.deepest();
                rows.add(row(parcel.name(), parcel.size(), parcel.debt(), parcel.derelictChunks(), where.blockX(),
                        where.blockZ(), spots, parcel.dimension()));
            }
            return rows;
        }

        /** The tagged rows ClientState.ProfileAnswer and ProfileView read: who, court, hunt, pacts, bench, reaper. */
        static List<String> profile(UUID whose, long now) {
            // An unknown player is read from a fresh default profile rather than failing.
            TrustProfile trust = state.profiles.getOrDefault(whose, new TrustProfile());
            CourtRecord record = CourtRecord.of(state.cases.values(), whose);
            RenegadeService.Hunt hunt = renegades.huntOf(whose, now);
            BenchRecord heard = court.heardBy(whose);
            RenegadeService.Tally caught = renegades.tally(whose);
            // The breach counts look back thirty days from now.
            long month = now - 30 * DAY;
            return List.of(row("who", trust.firstSeen(), trust.lastSeen()),
                    row("court", record.brought(), record.against(), record.convicted(), record.acquitted(),
                            record.lapsed(), record.fineTotal(), record.banMinutes()),
                    row("hunt", hunt.killings(), hunt.caught(), hunt.outlasted(), hunt.live(), hunt.owed(), hunt.pool()),
                    row("pacts", trust.keptWith().size(), trust.breachesSince(month), trust.awayBreachesSince(month)),
                    row("bench", state.parliament.seated(whose), state.parliament.seatedSince(whose),
                            state.parliament.termsServed(whose), heard.cast(), heard.missed()),
                    row("reaper", state.reapers.seated(whose), state.reapers.seatedSince(whose),
                            state.reapers.termsServed(whose), caught.caught(), caught.repeats(), renegades.flagged(whose)));
        }

        /** The offender, anyone of the holder (as the holder's log is read), and a judge of a pending case over it. */
        static boolean mayReadEvidence(UUID reader, Offence offence) {
            // The offender and anyone belonging to the holder always may read.
            if (reader.equals(offence.offender()) || court.belongsTo(reader, offence.holder())) return true;
            // Otherwise only someone who may judge a case that includes this visit may read.
            for (Case c : state.cases.values()) if (c.offences().contains(offence.id()) && court.mayJudge(c, reader)) return true;
            return false;
        }

        /** {@code millis;kind;x;y;z;what;amount}, as LogRows.foldEvidence reads it. */
        static String act(Offence.Act act) {
            return row(act.at(), act.kind(), act.x(), act.y(), act.z(), act.what(), act.amount());
        }

        private static String row(Object... fields) {
            StringJoiner out = new StringJoiner(";");
            // Each field is written with String.valueOf, so a null field appears as null.
            for (Object field : fields) out.add(String.valueOf(field));
            return out.toString();
        }
    }
}
