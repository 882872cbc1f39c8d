/*
 * Registers the /polis Brigadier command tree and implements each subcommand as a static handler
 * that works on the shared PolisState and CourtService. Those come from suppliers that are read
 * only when a command runs, and a null result is reported as "not ready". Handlers answer through
 * sendSuccess or sendFailure and return a positive count on success and 0 on failure, and
 * Brigadier passes that back as the command result. Handlers that change the state directly, such
 * as seating, unseating, voiding, clearing marks and granting, call Polis.moved() afterwards. The
 * export subcommands build Gson objects, and say() prints each one as a single chat line.
 */
package net.lordedex.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.lordedex.Polis;
import net.lordedex.api.DarkZone;
import net.lordedex.land.Title;
import net.lordedex.law.AtlasEntry;
import net.lordedex.law.Case;
import net.lordedex.law.Mark;
import net.lordedex.law.NamedArm;
import net.lordedex.law.NamedArms;
import net.lordedex.law.Parliament;
import net.lordedex.law.RenegadeKind;
import net.lordedex.law.RiftAtlas;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.market.Trade;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * The {@code /polis} command tree: operator tools for the bench, reapers,
 * cases, marks, rifts and caches, plus the json exports read by the web gazette.
 */
public final class PolisCommands {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private PolisCommands() {
    }

    /**
     * Each executes lambda calls registry.get() or bench.get() when the command runs, not when the
     * tree is built, so a command always sees the state current at that moment and gets null
     * before it exists. Operator branches require permission level 2 and the export branch
     * requires level 3. The link command, the bare atlas and arms listings, atlas name and arms
     * show have no permission check.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext registries,
                                Supplier<PolisState> registry, Supplier<CourtService> bench) {
        // Unseat branches pass a Parliament roll (parliament or reapers) and a chat key, so one
        // unseat handler serves both. The rift closed branch has two forms: without names it
        // passes an empty string, which yields no closers.
        dispatcher.register(literal("polis")
                // /polis bench seat|unseat|list  (operator)
                .then(literal("bench").requires(s -> s.hasPermission(2))
                        .then(literal("seat")
                                .then(argument("who", EntityArgument.player())
                                        .executes(c -> seat(c.getSource(), registry.get(),
                                                EntityArgument.getPlayer(c, "who"), true))))
                        .then(literal("unseat")
                                .then(argument("who", StringArgumentType.word())
                                        .executes(c -> unseat(c.getSource(), registry.get(),
                                                registry.get() == null ? null : registry.get().parliament,
                                                StringArgumentType.getString(c, "who"),
                                                "polis.chat.op_bench_unseated"))))
                        .then(literal("list")
                                .executes(c -> list(c.getSource(), registry.get()))))
                // /polis reaper seat|unseat|list  (operator)
                .then(literal("reaper").requires(s -> s.hasPermission(2))
                        .then(literal("seat")
                                .then(argument("who", EntityArgument.player())
                                        .executes(c -> reaper(c.getSource(), registry.get(),
                                                EntityArgument.getPlayer(c, "who"), true))))
                        .then(literal("unseat")
                                .then(argument("who", StringArgumentType.word())
                                        .executes(c -> unseat(c.getSource(), registry.get(),
                                                registry.get() == null ? null : registry.get().reapers,
                                                StringArgumentType.getString(c, "who"),
                                                "polis.chat.op_reaper_unseated"))))
                        .then(literal("list")
                                .executes(c -> reapers(c.getSource(), registry.get()))))
                // /polis case void <id>  (operator)
                .then(literal("case").requires(s -> s.hasPermission(2))
                        .then(literal("void")
                                .then(argument("id", IntegerArgumentType.integer(1))
                                        .executes(c -> voidCase(c.getSource(), bench.get(),
                                                IntegerArgumentType.getInteger(c, "id"))))))
                // /polis exile lift <id>  (operator)
                .then(literal("exile").requires(s -> s.hasPermission(2))
                        .then(literal("lift")
                                .then(argument("id", IntegerArgumentType.integer(1))
                                        .executes(c -> liftExile(c.getSource(), bench.get(),
                                                IntegerArgumentType.getInteger(c, "id"))))))
                // /polis mark clear <offender>  (operator)
                .then(literal("mark").requires(s -> s.hasPermission(2))
                        .then(literal("clear")
                                .then(argument("who", StringArgumentType.word())
                                        .executes(c -> clearMarks(c.getSource(), registry.get(),
                                                StringArgumentType.getString(c, "who"))))))
                // /polis link <code>  -- tie a mc account to your gazette login
                .then(literal("link")
                        .then(argument("code", StringArgumentType.word())
                                .executes(c -> link(c.getSource(),
                                        StringArgumentType.getString(c, "code")))))
                // /polis export ...  -- state as json, on one line, for the web
                // gazette to read. Administrator level.
                .then(literal("export").requires(s -> s.hasPermission(3))
                        .then(literal("status")
                                .executes(c -> say(c.getSource(),
                                        status(c.getSource(), registry.get()))))
                        .then(literal("market")
                                .executes(c -> say(c.getSource(), market(registry.get()))))
                        .then(literal("wanted")
                                .executes(c -> say(c.getSource(), wanted(registry.get()))))
                        .then(literal("oil")
                                .executes(c -> say(c.getSource(),
                                        registry.get() == null ? null : SeepRegister.export(registry.get()))))
                        .then(literal("card")
                                .then(argument("who", UuidArgument.uuid())
                                        .executes(c -> say(c.getSource(),
                                                card(registry.get(), bench.get(),
                                                        UuidArgument.getUuid(c, "who")))))))
                .then(literal("atlas")
                        // bare: the newest atlas entries
                        .executes(c -> atlas(c.getSource(), registry.get()))
                        // naming a world
                        .then(literal("name")
                                .then(argument("name", StringArgumentType.greedyString())
                                        .executes(c -> atlasName(c.getSource(),
                                                StringArgumentType.getString(c, "name")))))
                        // unname: remove a world's name (operator)
                        .then(literal("unname").requires(s -> s.hasPermission(2))
                                .then(argument("world", IntegerArgumentType.integer(0))
                                        .executes(c -> atlasUnname(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "world"))))))
                .then(literal("arms")
                        // bare: the named arms list
                        .executes(c -> arms(c.getSource(), registry.get()))
                        // one record, with its hands
                        .then(literal("show")
                                .then(argument("serial", IntegerArgumentType.integer(1))
                                        .executes(c -> armsShow(c.getSource(), registry.get(),
                                                IntegerArgumentType.getInteger(c, "serial")))))
                        // void a weapon (operator)
                        .then(literal("void").requires(s -> s.hasPermission(2))
                                .then(argument("serial", IntegerArgumentType.integer(1))
                                        .executes(c -> armsVoid(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "serial")))))
                        // fire a trigger by hand (operator)
                        .then(literal("fire").requires(s -> s.hasPermission(2))
                                .then(argument("trigger", StringArgumentType.greedyString())
                                        .executes(c -> armsFire(c.getSource(),
                                                StringArgumentType.getString(c, "trigger"))))))
                // rift opened|closed  (operator)
                .then(literal("rift").requires(s -> s.hasPermission(2))
                        .then(literal("opened")
                                .then(argument("name", StringArgumentType.word())
                                        .executes(c -> riftOpened(c.getSource(),
                                                StringArgumentType.getString(c, "name")))))
                        .then(literal("closed")
                                .then(argument("name", StringArgumentType.word())
                                        .executes(c -> riftClosed(c.getSource(),
                                                StringArgumentType.getString(c, "name"), ""))
                                        .then(argument("who", StringArgumentType.greedyString())
                                                .executes(c -> riftClosed(c.getSource(),
                                                        StringArgumentType.getString(c, "name"),
                                                        StringArgumentType.getString(c, "who")))))))
                // cache add|remove|list  (operator)
                .then(literal("cache").requires(s -> s.hasPermission(2))
                        .then(literal("add")
                                .then(argument("pos", BlockPosArgument.blockPos())
                                        .executes(c -> cacheSite(c.getSource(),
                                                BlockPosArgument.getBlockPos(c, "pos"), true))))
                        .then(literal("remove")
                                .then(argument("pos", BlockPosArgument.blockPos())
                                        .executes(c -> cacheSite(c.getSource(),
                                                BlockPosArgument.getBlockPos(c, "pos"), false))))
                        .then(literal("list")
                                .executes(c -> cacheSites(c.getSource()))))
                // warmap list|go  (operator)
                .then(literal("warmap").requires(s -> s.hasPermission(2))
                        .then(literal("list")
                                .executes(c -> warmapList(c.getSource())))
                        .then(literal("go")
                                .then(argument("number", IntegerArgumentType.integer(1))
                                        .executes(c -> warmapGo(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "number"))))))
                // grant <player> <item> <count>  (operator)
                .then(literal("grant").requires(s -> s.hasPermission(2))
                        .then(argument("who", EntityArgument.player())
                                .then(argument("what", ItemArgument.item(registries))
                                        .then(argument("count", IntegerArgumentType.integer(1))
                                                .executes(c -> grant(c.getSource(), registry.get(),
                                                        EntityArgument.getPlayer(c, "who"),
                                                        ItemArgument.getItem(c, "what"),
                                                        IntegerArgumentType.getInteger(c, "count"))))))));
    }

    /** Adds or removes a cache site at the given position. */
    private static int cacheSite(CommandSourceStack source, BlockPos at, boolean add) {
        // Polis.cacheSite returns null when the cache service cannot answer yet, and that case is
        // reported as not ready.
        DarkCache.Site site = Polis.cacheSite(source.getLevel(), at, add);
        if (site == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        // The position is written as "x y z" text once and reused as the argument of every reply
        // key below.
        String where = at.getX() + " " + at.getY() + " " + at.getZ();
        // ADDED, ALREADY and REMOVED are success replies and ABSENT is a failure reply. The
        // default arm catches CHARTED and any other value with the charted failure text.
        switch (site) {
            case ADDED -> source.sendSuccess(() -> Component.translatable("polis.cmd.cache_added", where), false);
            case ALREADY -> source.sendSuccess(() -> Component.translatable("polis.cmd.cache_already", where), false);
            case REMOVED -> source.sendSuccess(() -> Component.translatable("polis.cmd.cache_removed", where), false);
            case ABSENT -> source.sendFailure(Component.translatable("polis.cmd.cache_absent", where));
            default -> source.sendFailure(Component.translatable("polis.cmd.cache_charted", where));
        }
        // Only ABSENT and CHARTED give 0, so adding a site that is already declared still counts
        // as success. For example, a repeated add at 10 64 -20 answers cache_already and returns
        // 1.
        return site == DarkCache.Site.ABSENT || site == DarkCache.Site.CHARTED ? 0 : 1;
    }

    /** Lists the declared sites, one per row. */
    private static int cacheSites(CommandSourceStack source) {
        // The header reports the count before the rows, so an empty list gives a header with 0 and
        // no rows.
        List<String> sites = Polis.cacheSites();
        source.sendSuccess(() -> Component.translatable("polis.cmd.cache_list", sites.size()), false);
        for (String site : sites) {
            // Stored entries have their semicolons turned into spaces for display only; the list
            // itself is not changed.
            source.sendSuccess(() -> Component.literal(site.replace(';', ' ')), false);
        }
        // The result is the number of sites, so an empty list yields 0.
        return sites.size();
    }

    /** Reads the saved stronghold list; null, after telling the caller, when it cannot be read. */
    private static List<Strongholds.Stronghold> strongholds(CommandSourceStack source) {
        // The war map file is read from the world's root folder on every call, so each list or go
        // sees the file as it is at that moment.
        try {
            return Strongholds.load(source.getServer().getWorldPath(LevelResource.ROOT));
        } catch (IOException unreadable) {
            // The failure names the file, polis-war-map.json, so an operator knows which file
            // could not be read. Null then tells the caller that a reply has already been sent.
            source.sendFailure(Component.translatable("polis.cmd.warmap_unreadable",
                    "polis-war-map.json"));
            return null;
        }
    }

    /** Lists every stronghold already located. */
    private static int warmapList(CommandSourceStack source) {
        List<Strongholds.Stronghold> all = strongholds(source);
        // Null means strongholds() has already sent the failure, so the handler just stops.
        if (all == null) return 0;
        // An empty war map is a normal reply, but the command still returns 0 because nothing was
        // listed.
        if (all.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("polis.cmd.warmap_none"), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("polis.cmd.warmap_head", all.size()), false);
        for (Strongholds.Stronghold row : all) {
            // The layer number picks a translation key of the form polis.ui.dark_band_<layer>, the
            // same naming atlas() uses for its layers.
            source.sendSuccess(() -> Component.translatable("polis.cmd.warmap_row",
                    row.number(),
                    Component.translatable("polis.ui.dark_band_" + row.layer()),
                    row.sector(), row.structure(), row.x(), row.z()), false);
        }
        return all.size();
    }

    /** Teleports the caller to the top of the column above stronghold {@code number}. */
    private static int warmapGo(CommandSourceStack source, int number) {
        // Only a player can be teleported, so a console or command block source is refused before
        // the file is read.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("polis.cmd.warmap_player"));
            return 0;
        }
        List<Strongholds.Stronghold> all = strongholds(source);
        if (all == null) return 0;
        // Strongholds.numbered looks up the number shown in the list, not a list index; null means
        // no such number.
        Strongholds.Stronghold stronghold = Strongholds.numbered(all, number);
        if (stronghold == null) {
            source.sendFailure(Component.translatable("polis.cmd.warmap_no_such", number));
            return 0;
        }
        // The destination is always the overworld, whatever dimension the caller is in.
        ServerLevel level = source.getServer().overworld();
        // load the chunk first so the height map below is real
        level.getChunk(stronghold.x() >> 4, stronghold.z() >> 4);
        // MOTION_BLOCKING gives the first free y above the highest block that blocks motion, so
        // the player lands on top of the surface.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, stronghold.x(), stronghold.z());
        // Adding 0.5 centres the player in the block column, and the current yaw and pitch are
        // kept.
        player.teleportTo(level, stronghold.x() + 0.5, y, stronghold.z() + 0.5,
                player.getYRot(), player.getXRot());
        source.sendSuccess(() -> Component.translatable("polis.cmd.warmap_went",
                number, stronghold.x(), y, stronghold.z()), false);
        return 1;
    }

    /** The rift atlas, newest first. */
    private static int atlas(CommandSourceStack source, PolisState state) {
        if (state == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        // An empty atlas is a successful answer, so this returns 1 rather than 0.
        if (state.atlas.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("polis.cmd.atlas_empty"), false);
            return 1;
        }
        // Worlds are counted by distinct strike values. For example, entries with strikes 3, 3 and
        // 5 give 3 entries over 2 worlds.
        long worlds = state.atlas.stream().mapToInt(AtlasEntry::strike).distinct().count();
        source.sendSuccess(() -> Component.translatable("polis.cmd.atlas_head", state.atlas.size(), worlds), false);
        // Only the newest ATLAS_SHOWN entries are printed, while the header above counts the whole
        // atlas.
        for (AtlasEntry entry : RiftAtlas.newest(state.atlas, ATLAS_SHOWN)) {
            // The name is looked up across the whole atlas by strike, so every row for the same
            // world shows the same name, or the unnamed text when worldName returns null.
            String named = RiftAtlas.worldName(state.atlas, entry.strike());
            Component name = named == null ? Component.translatable("polis.cmd.atlas_unnamed") : Component.literal(named);
            // A layer of -1 is shown with the safe text; any other value is shown through its dark
            // band translation.
            Component layer = entry.layer() == -1
                    ? Component.translatable("polis.cmd.atlas_safe")
                    : Component.translatable("polis.cmd.atlas_layer",
                    Component.translatable("polis.ui.dark_band_" + entry.layer()));
            Component crew = entry.crewNames().isEmpty()
                    ? Component.translatable("polis.cmd.atlas_nobody")
                    : Component.literal(String.join(", ", entry.crewNames()));
            // closedAt is epoch milliseconds and is printed as a UTC calendar date, so a close
            // just after midnight UTC shows the new day.
            String day = DateTimeFormatter.ISO_LOCAL_DATE
                    .format(Instant.ofEpochMilli(entry.closedAt()).atZone(ZoneOffset.UTC));
            source.sendSuccess(() -> Component.translatable("polis.cmd.atlas_row",
                    entry.strike(), name, entry.rift(), layer, day, crew), false);
        }
        return 1;
    }

    /** Removes the name given to a world. */
    private static int atlasUnname(CommandSourceStack source, int world) {
        // A false answer is reported as "no name", so a world number that was never named fails
        // here. The caller's name is passed to Polis.atlasUnname along with the world.
        if (!Polis.atlasUnname(world, source.getTextName())) {
            source.sendFailure(Component.translatable("polis.cmd.atlas_no_name", world));
            return 0;
        }
        // Passing true also tells other operators, as Brigadier does for administrative actions.
        source.sendSuccess(() -> Component.translatable("polis.cmd.atlas_name_removed", world)
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Lets a player name a world in the atlas. */
    private static int atlasName(CommandSourceStack source, String raw) {
        // Naming needs a player, because Polis.atlasName decides from that player whether they may
        // name the world.
        ServerPlayer who = source.getPlayer();
        if (who == null) {
            source.sendFailure(Component.translatable("polis.cmd.atlas_in_game"));
            return 0;
        }
        // Null from Polis.atlasName means the state is not up yet.
        RiftAtlas.Answer answer = Polis.atlasName(who, raw);
        if (answer == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        switch (answer) {
            // NAMED returns 1 without any reply from this method; every other answer falls through
            // to return 0.
            case NAMED -> { return 1; }
            // NOT_CREW passes the fixed value 7L as the message argument.
            case NOT_CREW -> source.sendFailure(Component.translatable("polis.cmd.atlas_not_crew", 7L));
            case ALREADY -> source.sendFailure(Component.translatable("polis.cmd.atlas_already"));
            case TAKEN -> source.sendFailure(Component.translatable("polis.cmd.atlas_taken"));
            // The default arm covers the remaining answers with the blank-name text.
            default -> source.sendFailure(Component.translatable("polis.cmd.atlas_blank"));
        }
        return 0;
    }

    /** The named arms, one row each, led by the serial the other commands use. */
    private static int arms(CommandSourceStack source, PolisState state) {
        if (state == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        // NamedArms.shown picks at most ARMS_SHOWN records; the header below counts only those
        // shown.
        List<NamedArm> shown = NamedArms.shown(state.namedArms, ARMS_SHOWN);
        if (shown.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("polis.cmd.arms_empty"), false);
            return 1;
        }
        source.sendSuccess(() -> Component.translatable("polis.cmd.arms_head", shown.size()), false);
        for (NamedArm row : shown) {
            source.sendSuccess(() -> armsRow(row), false);
        }
        return 1;
    }

    /**
     * Builds one chat line for a weapon: serial, name, current status and issue date, plus its
     * event text when the weapon has a trigger.
     */
    private static Component armsRow(NamedArm row) {
        Component name = NamedArmsService.name(row);
        // The status comes from the state. A LOST weapon whose loss has not been announced
        // (lostSaid false) is still shown as held by its last holder. The default arm covers the
        // remaining states as copies, naming the serial copied from when copyOf is above 0.
        Component now = switch (row.state()) {
            case LOOSE -> Component.translatable("polis.cmd.arms_loose");
            case HELD -> Component.translatable("polis.cmd.arms_held", row.holderName(), day(row.heldAt()));
            case LOST -> row.lostSaid()
                    ? Component.translatable("polis.cmd.arms_lost",
                    Component.translatable("polis.arms.lost_" + row.lostHow()), day(row.lostAt()))
                    : Component.translatable("polis.cmd.arms_held", row.holderName(), day(row.heldAt()));
            case VOID -> Component.translatable("polis.cmd.arms_void");
            default -> row.copyOf() > 0
                    ? Component.translatable("polis.cmd.arms_copy", row.copyOf(), row.holderName())
                    : Component.translatable("polis.cmd.arms_copy_nothing", row.holderName());
        };
        // A positive keptAt replaces the status line, but only for HELD or LOOSE weapons; LOST,
        // VOID and copies keep their own text.
        if (row.keptAt() > 0 && (row.state() == NamedArm.State.HELD || row.state() == NamedArm.State.LOOSE)) {
            now = Component.translatable("polis.cmd.arms_kept", row.keptByName(), day(row.keptAt()));
        }
        // An empty trigger selects the row key without an event argument, so
        // NamedArmsService.event is called only for weapons that have a trigger.
        return row.trigger().isEmpty()
                ? Component.translatable("polis.cmd.arms_row_copy",
                row.serial(), name, now, day(row.issuedAt()))
                : Component.translatable("polis.cmd.arms_row",
                row.serial(), name, now, NamedArmsService.event(row), day(row.issuedAt()));
    }

    /**
     * Minute-precision pattern for the hand list, always applied to UTC times in armsShow.
     */
    private static final DateTimeFormatter HAND_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** One weapon, entire: its row and then every hand that held it. */
    private static int armsShow(CommandSourceStack source, PolisState state, int serial) {
        // A record that exists but is not yet announced (said() false) is answered exactly like an
        // unknown serial.
        NamedArm row = state == null ? null : NamedArms.find(state.namedArms, serial);
        if (row == null || !row.said()) {
            source.sendFailure(Component.translatable("polis.cmd.arms_no_serial", serial));
            return 0;
        }
        source.sendSuccess(() -> armsRow(row), false);
        // Each hand prints its name and the time NamedArms.shownAt gives for it. Dark hands use a
        // separate reply key.
        for (NamedArm.Hand hand : row.hands()) {
            String when = HAND_TIME.format(Instant.ofEpochMilli(NamedArms.shownAt(hand))
                    .atZone(ZoneOffset.UTC));
            source.sendSuccess(() -> Component.translatable(hand.dark()
                            ? "polis.cmd.arms_hand_dark" : "polis.cmd.arms_hand",
                    hand.name(), when), false);
        }
        return 1;
    }

    private static int armsVoid(CommandSourceStack source, int serial) {
        NamedArmsService book = Polis.namedArms();
        if (book == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        // A false answer from voided is reported as an unknown serial. The caller's name goes to
        // the book with the serial.
        if (!book.voided(serial, source.getTextName())) {
            source.sendFailure(Component.translatable("polis.cmd.arms_no_serial", serial));
            return 0;
        }
        // The broadcast flag lets other operators see who voided which serial.
        source.sendSuccess(() -> Component.translatable("polis.cmd.arms_voided", serial), true);
        return 1;
    }

    /**
     * Fires a named-arms trigger by hand, turning the typed trigger into the event key that the
     * automatic path would build.
     */
    private static int armsFire(CommandSourceStack source, String trigger) {
        NamedArmsService book = Polis.namedArms();
        if (book == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        // an entity id becomes its description id and a layer word becomes its
        // layer index, so a hand-typed trigger builds the same event key
        String event = trigger;
        // For "kill:minecraft:zombie" the id resolves to the entity type's description id,
        // entity.minecraft.zombie. An id that fails to parse, or that names no registered entity,
        // falls back to the whole typed trigger text.
        if (trigger.startsWith("kill:")) {
            ResourceLocation creature = ResourceLocation.tryParse(trigger.substring("kill:".length()));
            event = NamedArms.killEvent(creature == null ? trigger
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(creature)
                    .map(EntityType::getDescriptionId).orElse(trigger));
        } else if (trigger.startsWith("rift:")) {
            // The word after "rift:" is looked up in DarkZone.LAYER_WORDS. An unknown word makes
            // indexOf return -1, and that -1 is passed to riftEvent.
            event = NamedArms.riftEvent(DarkZone.LAYER_WORDS.indexOf(trigger.substring("rift:".length())));
        }
        // The book gets both the raw trigger and the built event, together with the caller's name,
        // dimension and exact position. The return value is the number of weapons the firing set.
        int set = book.fire(trigger, event, source.getTextName(), LandService.dimensionOf(source.getLevel()),
                source.getPosition().x, source.getPosition().y, source.getPosition().z);
        // When nothing was set the failure repeats the typed trigger; otherwise the count becomes
        // the command result.
        if (set == 0) {
            source.sendFailure(Component.translatable("polis.cmd.arms_fired_none", trigger));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("polis.cmd.arms_fired", set, trigger), true);
        return set;
    }

    /**
     * Formats epoch milliseconds as a UTC date, yyyy-MM-dd, for the arms rows.
     */
    private static String day(long at) {
        return DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC));
    }

    /**
     * Length limit passed to Naming.clean for rift names and for unknown closer names echoed back.
     */
    private static final int RIFT_NAME_MAX = 32;

    /** Records a rift opened at the caller's position. */
    private static int riftOpened(CommandSourceStack source, String raw) {
        // Naming.clean runs before the blank check, so a name that cleans down to nothing is
        // refused.
        String name = Naming.clean(raw, RIFT_NAME_MAX);
        if (name.isBlank()) {
            source.sendFailure(Component.translatable("polis.cmd.rift_no_name"));
            return 0;
        }
        // The opening is recorded at the source's own level and position, so a console source uses
        // its default location.
        Polis.riftOpened(source.getLevel(), source.getPosition(), name);
        source.sendSuccess(() -> Component.translatable("polis.cmd.rift_opened", name), true);
        return 1;
    }

    /**
     * Records a rift closed. The words after the name are who did it, found
     * by exact name; any that match no online player are said back.
     */
    private static int riftClosed(CommandSourceStack source, String raw, String who) {
        // The rift name is cleaned and checked the same way as in riftOpened.
        String name = Naming.clean(raw, RIFT_NAME_MAX);
        if (name.isBlank()) {
            source.sendFailure(Component.translatable("polis.cmd.rift_no_name"));
            return 0;
        }
        List<ServerPlayer> closers = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        // Splitting the trimmed text on runs of whitespace yields a single empty word when no
        // names were given, and the isEmpty check skips it, so the closer list stays empty.
        for (String word : who.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            // Only players online right now can be matched; anyone offline goes to the unknown
            // list.
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(word);
            if (player == null) {
                // Unknown words are cleaned and cut to RIFT_NAME_MAX before they are echoed back
                // in chat.
                unknown.add(Naming.clean(word, RIFT_NAME_MAX));
            } else if (!closers.contains(player)) {
                closers.add(player);
            }
        }
        // Unknown names produce a failure message, but the close is still recorded with the
        // players that did match and the command returns 1.
        if (!unknown.isEmpty()) {
            source.sendFailure(Component.translatable("polis.cmd.rift_unknown", String.join(", ", unknown)));
        }
        Polis.riftClosed(source.getLevel(), source.getPosition(), name, closers);
        source.sendSuccess(() -> Component.translatable("polis.cmd.rift_closed", name, closers.size()), true);
        return 1;
    }


    /** Atlas rows shown in chat. */
    private static final int ATLAS_SHOWN = 10;

    /** Atlas entries in the status export. */
    private static final int ATLAS_EXPORTED = 5;

    /** Named arms listed in chat. */
    private static final int ARMS_SHOWN = 12;

    /** Named arms in the status export. */
    private static final int ARMS_EXPORTED = 16;

    /**
     * One shared Gson instance with default settings, whose compact output keeps each export on
     * one line.
     */
    private static final Gson GSON = new Gson();

    /** Minimum time between two link attempts by one player. */
    private static final long LINK_PAUSE_MILLIS = 5_000;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The long literal keeps the
     * product in long arithmetic.
     */
    private static final long MARKET_WINDOW_MILLIS = 24L * 60 * 60 * 1000;

    /** How many goods the market export lists. */
    private static final int MARKET_ROWS = 8;

    /** Last link attempt per player; entries older than a minute are swept. */
    private static final Map<UUID, Long> lastLink = new ConcurrentHashMap<>();

    /** Ties this minecraft account to a web login, using the code the site showed. */
    private static int link(CommandSourceStack source, String code) {
        // Linking needs a player, because the account UUID and profile name come from it.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("polis.cmd.link_players_only"));
            return 0;
        }
        long now = System.currentTimeMillis();
        // The attempt is stored before the pause is checked, so a refused attempt also restarts
        // the pause. Tries at 0 s, 3 s and 6 s refuse both later ones, because each is measured
        // against the one before it.
        Long before = lastLink.put(player.getUUID(), now);
        // The first attempt, with no earlier time, always passes.
        if (before != null && now - before < LINK_PAUSE_MILLIS) {
            source.sendFailure(Component.translatable("polis.cmd.link_wait"));
            return 0;
        }
        // The sweep runs only after an accepted attempt and drops entries older than 60,000 ms,
        // which keeps the map from growing with every player who ever linked.
        lastLink.values().removeIf(t -> now - t > 60_000);

        // The UUID is captured so the reply can find the player again later instead of holding the
        // player object.
        UUID who = player.getUUID();
        // the answer comes back on another thread; the reply is sent on the
        // server thread
        Gazette.verify(who, player.getGameProfile().getName(), code, key ->
                source.getServer().execute(() -> {
                    // The player is looked up again because they may have logged out while the
                    // check was running; in that case no message is sent.
                    ServerPlayer still = source.getServer().getPlayerList().getPlayer(who);
                    if (still != null) {
                        // Only the link_done key is shown in green, and any other key is shown in
                        // red as a failure.
                        still.sendSystemMessage(Component.translatable(key)
                                .withStyle("polis.cmd.link_done".equals(key)
                                        ? ChatFormatting.GREEN : ChatFormatting.RED));
                    }
                }));
        // Returns 1 as soon as the request is sent, before the site's answer arrives.
        return 1;
    }

    /** Writes the export, one json line. Returns 0 only when the state is not up yet. */
    private static int say(CommandSourceStack source, JsonObject answer) {
        // Every export builder returns null exactly when the state is missing, and this is the
        // single place that reports it.
        if (answer == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        // The JSON is sent as literal text, so the web gazette can read the command output as one
        // JSON value.
        String line = GSON.toJson(answer);
        source.sendSuccess(() -> Component.literal(line), false);
        return 1;
    }


    /**
     * The server as the web page sees it: players online, the bench, the
     * money, open cases, the hunt week, energy, the newest atlas entries and
     * the named arms.
     */
    private static JsonObject status(CommandSourceStack source, PolisState state) {
        // A null state yields null, which say() turns into the not-ready failure.
        if (state == null) return null;
        JsonObject answer = new JsonObject();
        answer.addProperty("online", source.getServer().getPlayerCount());
        answer.addProperty("max", source.getServer().getMaxPlayers());

        JsonArray bench = new JsonArray();
        // One object per seated member, with uuid and name, in the order the seats map returns
        // them.
        state.parliament.seats().forEach((id, name) -> {
            JsonObject seat = new JsonObject();
            seat.addProperty("uuid", id.toString());
            seat.addProperty("name", name);
            bench.add(seat);
        });
        answer.add("bench", bench);
        // The seat total comes from parliament.size(7), the same call seat() uses as its capacity
        // limit.
        answer.addProperty("seats", state.parliament.size(7));
        answer.addProperty("term", state.parliament.term());
        answer.addProperty("termEndsAt", state.parliament.termEndsAt());

        // The standard is read once and reused for the index and all three mint rates, so they
        // agree within one export.
        long standard = state.standard();
        answer.addProperty("circulation", state.circulation());
        answer.addProperty("people", state.people());
        answer.addProperty("standard", standard);
        answer.addProperty("index", Currency.index(standard));
        answer.addProperty("feeShare", Currency.feeShare());

        // mint rate per ingot at the current standard
        JsonObject mint = new JsonObject();
        mint.addProperty("iron", Currency.rateFor(Items.IRON_INGOT, standard));
        mint.addProperty("gold", Currency.rateFor(Items.GOLD_INGOT, standard));
        mint.addProperty("netherite", Currency.rateFor(Items.NETHERITE_INGOT, standard));
        answer.add("mint", mint);

        // Every case is scanned, and only those reporting open() are counted.
        int open = 0;
        for (Case ruling : state.cases.values()) {
            if (ruling.open()) open++;
        }
        answer.addProperty("openCases", open);
        answer.addProperty("titles", state.titles.size());

        JsonObject hunt = new JsonObject();
        // One counter per kind in HuntWeek.KINDS, so kinds with no kills this week still appear
        // with their counted value.
        for (String id : HuntWeek.KINDS) {
            hunt.addProperty(id, state.countedThisWeek(id));
        }
        answer.add("huntWeek", hunt);

        answer.add("energy", OilIndex.energyJson(state));

        // the newest atlas entries
        JsonArray cards = new JsonArray();
        // Atlas entries are exported like the chat rows, newest first but capped at
        // ATLAS_EXPORTED. The name property is left out when the world is unnamed, and a layer of
        // -1 is exported as is.
        for (AtlasEntry card : RiftAtlas.newest(state.atlas, ATLAS_EXPORTED)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("world", card.strike());
            String named = RiftAtlas.worldName(state.atlas, card.strike());
            if (named != null) entry.addProperty("name", named);
            entry.addProperty("rift", card.rift());
            JsonArray crew = new JsonArray();
            card.crewNames().forEach(crew::add);
            entry.add("closedBy", crew);
            entry.addProperty("closedAt", card.closedAt());
            entry.addProperty("layer", card.layer());
            cards.add(entry);
        }
        answer.add("atlas", cards);

        // the named arms, as far as they are shown
        JsonArray rifts = new JsonArray();
        // Named arms follow NamedArms.shown with the ARMS_EXPORTED cap. The name and event are
        // rendered to plain strings from their chat components.
        for (NamedArm arm : NamedArms.shown(state.namedArms, ARMS_EXPORTED)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("serial", arm.serial());
            entry.addProperty("weapon", arm.weapon());
            entry.addProperty("name", NamedArmsService.name(arm).getString());
            entry.addProperty("state", arm.state().name().toLowerCase(Locale.ROOT));
            // Optional properties are omitted rather than set empty: copyOf only for copies,
            // firstHolder and holder only when the names are non-empty.
            if (arm.copyOf() > 0) entry.addProperty("copyOf", arm.copyOf());
            entry.addProperty("event", NamedArmsService.event(arm).getString());
            entry.addProperty("issuedAt", arm.issuedAt());
            if (!arm.firstHolderName().isEmpty()) entry.addProperty("firstHolder", arm.firstHolderName());
            if (!arm.holderName().isEmpty()) {
                entry.addProperty("holder", arm.holderName());
                entry.addProperty("heldAt", arm.heldAt());
            }
            // An unannounced loss is not exported, which matches the chat row that still shows
            // such a weapon as held.
            if (arm.state() == NamedArm.State.LOST && arm.lostSaid()) entry.addProperty("lost", arm.lostHow());
            // keptAt is exported only for live weapons with a positive keep time.
            if (arm.live() && arm.keptAt() > 0) entry.addProperty("keptAt", arm.keptAt());
            rifts.add(entry);
        }
        answer.add("namedArms", rifts);
        return answer;
    }

    /**
     * Trades of the last day, folded per item, with the top items by turnover.
     */
    private static JsonObject market(PolisState state) {
        if (state == null) return null;
        long now = System.currentTimeMillis();
        // Trades older than the last 24 hours are skipped below, measured from the current
        // wall-clock time.
        long since = now - MARKET_WINDOW_MILLIS;
        // Map<itemid, [qty, turnover, first, last]>
        Map<String, long[]> goods = new LinkedHashMap<>();
        long turnover = 0;
        int fills = 0;
        for (Trade trade : state.trades) {
            if (trade.timestamp() < since) continue;
            // The cast to long makes quantity times price long arithmetic, so large trades do not
            // overflow int.
            long worth = (long) trade.quantity() * trade.pricePerUnit();
            // The first price is set only when the row is created, while the last price is
            // overwritten by every later trade. Both therefore follow the order of state.trades.
            long[] row = goods.computeIfAbsent(trade.itemId(),
                    id -> new long[]{0, 0, trade.pricePerUnit(), 0});
            // For example, iron 10 at 5, gold 2 at 30, then iron 4 at 6 give iron quantity 14,
            // turnover 74, first 5, last 6. Gold has turnover 60. The totals are 134 turnover over
            // 3 fills and 2 goods.
            row[0] += trade.quantity();
            row[1] += worth;
            row[3] = trade.pricePerUnit();
            turnover += worth;
            fills++;
        }
        List<Map.Entry<String, long[]>> ranked = new ArrayList<>(goods.entrySet());
        // Sorted by turnover, highest first. List.sort is stable, so items with equal turnover
        // keep their first-seen order.
        ranked.sort(Comparator.comparingLong((Map.Entry<String, long[]> pair) -> pair.getValue()[1]).reversed());

        JsonArray rows = new JsonArray();
        // The sublist takes at most MARKET_ROWS items and copes with fewer; "goods" below still
        // counts every item traded in the window.
        for (Map.Entry<String, long[]> row : ranked.subList(0, Math.min(MARKET_ROWS, ranked.size()))) {
            JsonObject good = new JsonObject();
            good.addProperty("item", row.getKey());
            good.addProperty("quantity", row.getValue()[0]);
            good.addProperty("turnover", row.getValue()[1]);
            good.addProperty("first", row.getValue()[2]);
            good.addProperty("last", row.getValue()[3]);
            rows.add(good);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("fills", fills);
        answer.addProperty("goods", goods.size());
        answer.addProperty("turnover", turnover);
        answer.add("top", rows);
        return answer;
    }

    /** What is known about one person: record, money, land, unsigned drafts and waiting votes. */
    private static JsonObject card(PolisState state, CourtService bench, UUID who) {
        // A UUID with no trust profile yields just known:false, so the page can tell an unknown
        // person from one with zero counts.
        if (state == null) return null;
        JsonObject answer = new JsonObject();
        TrustProfile card = state.profiles.get(who);
        answer.addProperty("known", card != null);
        if (card == null) return answer;

        // Polis.standing is called with the profile before any of its fields are read; its return
        // value is not used.
        Polis.standing(card);
        answer.addProperty("name", card.name());
        answer.addProperty("balance", Purse.balance(state, who));
        answer.addProperty("signed", card.signed());
        answer.addProperty("fulfilled", card.fulfilled());
        answer.addProperty("breached", card.breached());
        answer.addProperty("convictions", card.convictions());
        answer.addProperty("marks", card.marks());
        // Only the number of shown vouchers is exported, not the vouchers themselves.
        answer.addProperty("vouchers", card.vouchersShown().size());
        answer.addProperty("lastSeen", card.lastSeen());
        answer.addProperty("seated", state.parliament.seated(who));

        // land titles owned and the debt on them
        int chunks = 0;
        // Every title owned by this UUID adds one chunk and its debt to running int totals.
        int debt = 0;
        for (Title title : state.titles.values()) {
            if (who.equals(title.owner())) {
                chunks++;
                debt += title.debt();
            }
        }
        answer.addProperty("chunks", chunks);
        answer.addProperty("landDebt", debt);

        // draft contracts this person is party to but has not signed
        int unsigned = 0;
        // Counts drafts where this person is a party and their UUID is not yet among the
        // signatures; contracts in any other state are ignored.
        for (Contract contract : state.contracts.values()) {
            if (contract.state() == ContractState.DRAFT && contract.isParty(who)
                    && !contract.signatures().contains(who)) {
                unsigned++;
            }
        }
        answer.addProperty("unsigned", unsigned);
        // Without a court service the waiting-vote count is exported as 0, not left out.
        answer.addProperty("votesWaiting", bench == null ? 0 : bench.waitingOn(who));
        return answer;
    }

    /**
     * Everyone with a live mark, with how much is owed, how much bounty is
     * out on them, and how many reaper seats are filled.
     */
    private static JsonObject wanted(PolisState state) {
        if (state == null) return null;
        // One "now" is used for every mark, so liveness, standing and heat are judged at the same
        // instant.
        long now = System.currentTimeMillis();
        // one row per offender, folded over their live marks
        Map<UUID, JsonObject> rows = new LinkedHashMap<>();
        for (Mark mark : state.marks.values()) {
            if (!mark.live(now)) continue;
            // A new row starts with zero counts, away set to true and the name of the first live
            // mark found for that offender.
            JsonObject row = rows.computeIfAbsent(mark.offender(), id -> {
                JsonObject fresh = new JsonObject();
                fresh.addProperty("uuid", id.toString());
                fresh.addProperty("name", mark.offenderName());
                fresh.addProperty("owed", 0);
                fresh.addProperty("marks", 0);
                fresh.addProperty("hot", false);
                fresh.addProperty("manhunt", false);
                fresh.addProperty("clearsAt", 0L);
                fresh.addProperty("away", true);
                return fresh;
            });
            // Only marks that are standing add their owed amount, while every live mark adds one
            // to the mark count.
            row.addProperty("owed", row.get("owed").getAsInt() + (mark.standing(now) ? mark.owed() : 0));
            row.addProperty("marks", row.get("marks").getAsInt() + 1);
            row.addProperty("hot", row.get("hot").getAsBoolean() || mark.hot(now));
            row.addProperty("manhunt",
                    row.get("manhunt").getAsBoolean() || (mark.hot(now) && mark.rung() >= RenegadeKind.top()));
            // A mark clears at the later of its hot end and, when standing, its lapse time. The
            // row keeps the latest such time across all of the offender's marks.
            long clears = Math.max(mark.hotUntil(), mark.standing(now) ? mark.lapseAt() : 0);
            row.addProperty("clearsAt", Math.max(row.get("clearsAt").getAsLong(), clears));
            // Away starts true and is combined with AND, so it stays true only if every live mark
            // is paused. One unpaused mark makes it false.
            row.addProperty("away", row.get("away").getAsBoolean() && mark.paused());
        }
        JsonArray marked = new JsonArray();
        for (Map.Entry<UUID, JsonObject> entry : rows.entrySet()) {
            int pool = 0;
            // The pool is the sum of all bounty amounts posted on the offender; getOrDefault with
            // an empty map gives 0 when there are none.
            for (int sum : state.bounties.getOrDefault(entry.getKey(), Map.of()).values()) {
                pool += sum;
            }
            entry.getValue().addProperty("pool", pool);
            marked.add(entry.getValue());
        }
        JsonObject answer = new JsonObject();
        answer.add("marked", marked);
        // Filled reaper seats and the capacity from reapers.size(3) are exported side by side.
        answer.addProperty("reapers", state.reapers.seats().size());
        answer.addProperty("seats", state.reapers.size(3));
        return answer;
    }

    /** Puts items into a player's store hold and tells them. */
    private static int grant(CommandSourceStack source, PolisState state,
                             ServerPlayer who, ItemInput what, int count) {
        if (state == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        // The item is stored by its id string, and count is at least 1 because of the argument
        // bounds.
        String itemId = Inventories.idOf(what.getItem());
        // The items go into the player's store hold in state rather than straight into their
        // inventory.
        Porter.hold(state, who.getUUID(), itemId, count);
        Polis.moved();
        // The player is told through Herald with a link to the store, and the source's reply is
        // broadcast to operators.
        Herald.tell(who.getUUID(), ChatFormatting.GOLD, Link.store(),
                "polis.chat.granted", count, itemId);
        source.sendSuccess(() -> Component.translatable(
                "polis.cmd.granted", count, itemId, who.getGameProfile().getName())
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Removes a seat holder found by uuid or name. */
    private static int unseat(CommandSourceStack source, PolisState state, Parliament roll,
                              String who, String key) {
        // Both the state and the chosen roll must exist. The roll is read from the state when the
        // command runs, so either being null means not ready.
        if (state == null || roll == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        UUID holder = null;
        String name = "";
        // Matches the typed word against each seat's UUID text or stored name, ignoring case, and
        // stops at the first match. A player can therefore be unseated while offline.
        for (Map.Entry<UUID, String> seat : roll.seats().entrySet()) {
            if (seat.getKey().toString().equalsIgnoreCase(who)
                    || seat.getValue().equalsIgnoreCase(who)) {
                holder = seat.getKey();
                name = seat.getValue();
                break;
            }
        }
        if (holder == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_seated", who));
            return 0;
        }
        // The stored name is kept in a local before unseating, so the announcement can still name
        // the removed holder.
        roll.unseat(holder);
        Polis.moved();
        // Herald.cry with the holder as the list uses the roll-specific key passed in and names
        // the operator who did it.
        Herald.cry(List.of(holder), ChatFormatting.GRAY, "", key, name, source.getTextName());
        // A final copy is needed because name was reassigned in the loop and the reply lambda can
        // only capture effectively final locals.
        final String said = name;
        source.sendSuccess(() -> Component.translatable("polis.cmd.unseated", said)
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Voids a case by id. */
    private static int voidCase(CommandSourceStack source, CourtService bench, long id) {
        // The int command argument widens to a long id here.
        if (bench == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        // A false answer from voidCase is reported as no such case, and the state is then not
        // marked as changed.
        if (!bench.voidCase(id, source.getTextName())) {
            source.sendFailure(Component.translatable("polis.cmd.no_such_case", id));
            return 0;
        }
        Polis.moved();
        source.sendSuccess(() -> Component.translatable("polis.cmd.case_voided", id)
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Lifts the exile of the given case. */
    private static int liftExile(CommandSourceStack source, CourtService bench, long id) {
        if (bench == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        // liftExile also gets the server, together with the case id and the operator's name.
        if (!bench.liftExile(source.getServer(), id, source.getTextName())) {
            source.sendFailure(Component.translatable("polis.cmd.no_exile", id));
            return 0;
        }
        Polis.moved();
        source.sendSuccess(() -> Component.translatable("polis.cmd.exile_lifted", id)
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Removes every live mark on one offender, found by uuid or name, and
     * tells them who cleared how many.
     */
    private static int clearMarks(CommandSourceStack source, PolisState state, String who) {
        // Marks are matched by the offender's UUID text or stored name, ignoring case, so the
        // offender does not need to be online.
        if (state == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        long now = System.currentTimeMillis();
        UUID offender = null;
        // The typed text is the fallback name; a match replaces it with the stored offender name.
        String name = who;
        // Only live marks are searched, so a person whose marks have all expired gets the no-marks
        // failure.
        for (Mark mark : state.marks.values()) {
            if (!mark.live(now)) continue;
            if (mark.offender().toString().equalsIgnoreCase(who)
                    || mark.offenderName().equalsIgnoreCase(who)) {
                offender = mark.offender();
                name = mark.offenderName();
                break;
            }
        }
        if (offender == null) {
            source.sendFailure(Component.translatable("polis.cmd.no_marks", who));
            return 0;
        }
        final UUID cleared = offender;
        // Matching marks are counted in a separate pass because removeIf reports only whether
        // anything was removed. Both passes use the same now, so the count matches the removal.
        int count = 0;
        for (Mark mark : state.marks.values()) {
            if (cleared.equals(mark.offender()) && mark.live(now)) count++;
        }
        // Removing through the values view deletes the entries from the marks map; expired marks
        // for the same offender are left in place.
        state.marks.values().removeIf(mark -> cleared.equals(mark.offender()) && mark.live(now));
        Polis.moved();
        // The offender is told how many marks were cleared and by whom.
        Herald.cry(List.of(cleared), ChatFormatting.GRAY, "", "polis.chat.op_marks_cleared",
                name, count, source.getTextName());
        final String said = name;
        final int many = count;
        source.sendSuccess(() -> Component.translatable("polis.cmd.marks_cleared",
                        many, said).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Seats or unseats a bench member. Seating is refused once the seated count reaches
     * parliament.size(7).
     */
    private static int seat(CommandSourceStack source, PolisState state, ServerPlayer who, boolean seated) {
        if (state == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        Parliament parliament = state.parliament;
        if (seated) {
            int seats = parliament.size(7);
            if (parliament.seats().size() >= seats) {
                source.sendFailure(Component.translatable("polis.cmd.bench_full", seats));
                return 0;
            }
            // The seating time is the wall-clock time when the command runs.
            parliament.seat(who.getUUID(), who.getGameProfile().getName(), System.currentTimeMillis());
        } else {
            parliament.unseat(who.getUUID());
        }
        Polis.moved();
        source.sendSuccess(() -> Component.translatable(
                seated ? "polis.cmd.seated" : "polis.cmd.unseated",
                who.getGameProfile().getName()).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Works like seat() on the reaper roll, capped by roll.size(3). It awards the REAPER_SEATED
     * milestone only when a player is seated.
     */
    private static int reaper(CommandSourceStack source, PolisState state, ServerPlayer who, boolean seated) {
        if (state == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        Parliament roll = state.reapers;
        if (seated) {
            int seats = roll.size(3);
            if (roll.seats().size() >= seats) {
                source.sendFailure(Component.translatable("polis.cmd.reapers_full", seats));
                return 0;
            }
            roll.seat(who.getUUID(), who.getGameProfile().getName(), System.currentTimeMillis());
            Milestones.award(who, Milestone.REAPER_SEATED);
        } else {
            roll.unseat(who.getUUID());
        }
        Polis.moved();
        source.sendSuccess(() -> Component.translatable(
                seated ? "polis.cmd.reaper_seated" : "polis.cmd.reaper_unseated",
                who.getGameProfile().getName()).withStyle(ChatFormatting.GRAY), true);
        return 1;
    }

    /**
     * Prints the reaper roll as one line: seated count, capacity from size(3) and the names joined
     * by commas.
     */
    private static int reapers(CommandSourceStack source, PolisState state) {
        if (state == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        Parliament roll = state.reapers;
        source.sendSuccess(() -> roll.seats().isEmpty()
                ? Component.translatable("polis.cmd.reapers_empty")
                : Component.translatable("polis.cmd.reapers_list",
                        roll.seats().size(), roll.size(3), String.join(", ", roll.seats().values())),
                false);
        return 1;
    }

    /**
     * Prints the bench in one line: the seated count, the capacity from size(7) and the names, or
     * the empty text when no seat is filled.
     */
    private static int list(CommandSourceStack source, PolisState state) {
        if (state == null) {
            source.sendFailure(Component.translatable("polis.cmd.not_ready"));
            return 0;
        }
        Parliament parliament = state.parliament;
        source.sendSuccess(() -> parliament.seats().isEmpty()
                ? Component.translatable("polis.cmd.bench_empty")
                : Component.translatable("polis.cmd.bench_list",
                        parliament.seats().size(), parliament.size(7), String.join(", ", parliament.seats().values())),
                false);
        return 1;
    }
}
