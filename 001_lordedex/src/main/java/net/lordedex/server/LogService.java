package net.lordedex.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.Polis;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import net.lordedex.law.Charter;
import net.lordedex.law.Offence;
import net.lordedex.law.OffenceKind;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.watch.Act;
import net.lordedex.watch.Actor;
import net.lordedex.watch.Query;
import net.lordedex.watch.Sessions;
import net.lordedex.watch.WatchBook;

/**
 * The server's side of the log: which holders a player may read, pages of
 * sessions, one session's evidence and one block's history.
 *
 * <ul>
 *   <li>decide which holders a player may read, and on which of them he
 *       stands on the holder's own side;</li>
 *   <li>ask the reader, on its worker;</li>
 *   <li>deliver the answer only to a player who still holds the same
 *       standing when it lands.</li>
 * </ul>
 */
public final class LogService {
    /** Sessions per page. */
    public static final int PAGE = 30;

    /** How far back a query may reach. */
    private static final long HORIZON_SECONDS = 30L * 86400;

    /** Rows in one block history. */
    private static final int BLOCK_ROWS = 20;

    /** The most distinct chunk cells a box view's heat map tracks. */
    private static final int HEAT_MAX = 512;

    private final PolisState state;
    private final GroupService groups;
    private final TrespassService trespass;
    private final LandService land;
    private final WatchBook book;

    /** Who currently holds the log open, and whether he was an investigator when last told. */
    private final Map<UUID, Boolean> subscribers = new HashMap<>();
    private long nextAccessCheck;

    public LogService(PolisState state, GroupService groups, TrespassService trespass,
                      LandService land, WatchBook book) {
        this.state = state;
        this.groups = groups;
        this.trespass = trespass;
        this.land = land;
        this.book = book;
    }

    /**
     * Every holder a player may read by his own standing: himself, and
     * each group he belongs to.
     */
    public Map<UUID, String> readable(ServerPlayer player) {
        Map<UUID, String> mine = new LinkedHashMap<>();
        mine.put(player.getUUID(), player.getGameProfile().getName());
        // Insertion order puts the player first, then his groups.
        for (Group body : groups.groupsOf(player.getUUID())) mine.put(body.id(), body.name());
        return mine;
    }

    // ---- Access ---------------------------------------------------------

    /** Tell one player what he may do with the log. */
    public void access(ServerPlayer player) {
        boolean admin = LogAccess.investigates(player);
        // The flag sent now is what tick compares against.
        subscribers.put(player.getUUID(), admin);
        Map<UUID, String> holders = readable(player);
        if (admin) {
            // An investigator may also read the owner of every title.
            for (Title title : state.titles.values()) {
                // putIfAbsent keeps the names already gathered for the player and his groups.
                holders.putIfAbsent(title.owner(), nameOf(title.owner()));
            }
        }
        List<String> rows = new ArrayList<>();
        // Each row is `id;name`, with the name stripped of semicolons.
        holders.forEach((id, name) -> rows.add(id + ";" + safe(name)));
        Net.toPlayer(player, new PolisPayloads.LogAccess(
                admin, LogAccess.restores(player), rows));
    }

    /**
     * Once a second, re-send access to subscribers whose investigator
     * standing changed, and forget those who left.
     */
    public void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Wall-clock throttle, so the subscriber scan runs at most once a second however often
        // tick is called.
        if (now < nextAccessCheck) return;
        nextAccessCheck = now + 1000;
        // A copy is iterated because departed players are removed inside the loop.
        for (UUID id : List.copyOf(subscribers.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                subscribers.remove(id);
                continue;
            }
            // Access is re-sent only when the investigator flag recorded at the last send has
            // flipped.
            if (subscribers.get(id) != LogAccess.investigates(player)) access(player);
        }
    }

    public String nameOf(UUID holder) {
        Group group = state.groups.get(holder);
        if (group != null) return group.name();
        TrustProfile profile = state.profiles.get(holder);
        // With neither a group nor a profile, the UUID itself stands as the name.
        return profile == null ? holder.toString() : profile.name();
    }

    /**
     * Is the player still connected, still an investigator if he was one
     * when he asked, and still allowed to read this holder?
     */
    private boolean mayRead(ServerPlayer player, UUID holder, boolean adminAtRequest) {
        // Investigator standing at the request must still hold. Otherwise the holder must be
        // readable by the player's own standing now.
        return LogAccess.connected(player)
                && (!adminAtRequest || LogAccess.investigates(player))
                && (LogAccess.investigates(player) || readable(player).containsKey(holder));
    }

    /**
     * Which of {@code readable} the player stands on the holder's own side
     * of. An investigator stands on all of them.
     */
    public Set<UUID> ownSide(ServerPlayer player, Set<UUID> readable) {
        Set<UUID> sides = new HashSet<>();
        boolean admin = LogAccess.investigates(player);
        for (UUID holder : readable) {
            if (admin || trespass.holderSide(player.getUUID(), holder)) {
                sides.add(holder);
            }
        }
        return sides;
    }

    /** How a session's doer stands toward the holder it worked. */
    public String relation(Actor actor, UUID holder) {
        UUID person = actor.person();
        if (person == null) return "thing";
        // The first match wins: own side before membership, membership before the charter's
        // guests.
        if (trespass.holderSide(person, holder)) return "own";
        Group body = state.groups.get(holder);
        if (body != null && body.isMember(person)) return "member";
        Charter charter = state.charters.get(holder);
        if (charter != null && (charter.trusts(person) || charter.names(person))) return "guest";
        return "stranger";
    }

    // ---- Window queries --------------------------------------------------

    /**
     * A page of sessions. The request is fields split by semicolons: holder,
     * dimension, from, to, actor, relation, group, penalty only, charged
     * only, area and cursor. The reader answers on its worker; the reply
     * echoes the request.
     *
     * <p>A holder outside what the player may read gets an empty, refused
     * reply.
     */
    public void sessions(ServerPlayer player, String arg) {
        String[] fields = (arg == null ? "" : arg).split(";", -1);
        Map<UUID, String> mine = readable(player);
        long now = System.currentTimeMillis() / 1000;
        UUID scope = uuid(field(fields, 0));
        boolean admin = LogAccess.investigates(player);
        // An investigator may name any holder.
        if (admin && scope != null) mine.put(scope, nameOf(scope));
        String dimension = field(fields, 1);
        // `from` defaults to seven days back and is never earlier than the thirty-day horizon.
        // With now = 1,000,000,000, a `from` of 0 becomes 997,408,000.
        long from = Math.max(longOf(field(fields, 2), now - 7 * 86400),
                now - HORIZON_SECONDS);
        // A `to` that is empty, unparseable, zero or negative means now. Any positive value is
        // taken as given.
        long to = longOf(field(fields, 3), 0) <= 0 ? now : longOf(field(fields, 3), now);
        String actorKey = field(fields, 4);
        String relation = field(fields, 5);
        OffenceKind.Group group = groupOf(field(fields, 6));
        boolean penaltyOnly = "1".equals(field(fields, 7));
        boolean chargedOnly = "1".equals(field(fields, 8));
        String area = field(fields, 9);
        // A negative cursor starts from the first session.
        int cursor = (int) Math.max(0, longOf(field(fields, 10), 0));

        // A malformed holder, an empty window or a holder outside the
        // player's reach is refused.
        if ((!field(fields, 0).isEmpty() && scope == null) || from > to
                || (scope != null && !mine.containsKey(scope))) {
            Net.toPlayer(player, new PolisPayloads.LogSessions(arg, 0, -1, from, 0,
                    List.of(), List.of(), List.of(), false));
            return;
        }

        // With no holder named, every readable holder is asked at once.
        Set<UUID> holders = scope == null ? mine.keySet() : Set.of(scope);
        // Pinned from the player's position now, for both the read and the
        // re-check.
        Set<UUID> own = ownSide(player, holders);
        Query asked = Query.of(holders, from, to).ownSeenOn(own);
        if (!dimension.isEmpty()) asked = asked.in(Set.of(dimension));
        if (!actorKey.isEmpty()) asked = asked.actor(actorKey);
        if (group != null) {
            Set<OffenceKind> kinds = EnumSet.noneOf(OffenceKind.class);
            for (OffenceKind kind : OffenceKind.values())
                if (kind.group() == group) kinds.add(kind);
            asked = asked.kinds(kinds);
        }
        if (penaltyOnly) asked = asked.atLeast(OffenceKind.Severity.LOW);
        if (chargedOnly) asked = asked.charged();
        asked = withArea(asked, area);

        // The heat map follows the `box:` prefix alone, even when the box failed to parse and no
        // box filter was applied.
        boolean wantsHeat = area.startsWith("box:");
        // Presence rows are built from the stored visits and folded in with
        // the reader's rows.
        Query question = asked;
        // Presence rows are read from the stored visits here, on the caller's thread, and handed
        // to the worker as a finished list.
        List<Act> presence = presenceRows(question);
        Polis.later(book.reader().ask(
                        () -> new Answer(Sessions.fold(withPresence(book.reader().scanNow(question), presence)),
                                book.reader().restoredNow())),
                answer -> {
                    if (!LogAccess.connected(player)) return;
                    // Re-checked now, not only at the request: a standing
                    // lost meanwhile is answered with a refusal.
                    if (!ownSide(player, holders).containsAll(own)
                            || (admin && !LogAccess.investigates(player))
                            || (!LogAccess.investigates(player) && !readable(player).keySet().containsAll(holders))) {
                        Net.toPlayer(player, new PolisPayloads.LogSessions(arg, 0, -1, from, 0,
                                List.of(), List.of(), List.of(), false));
                        return;
                    }
                    // The names sent are those gathered at the request.
                    sendSessions(player, arg, mine, answer, relation, cursor, from, to, wantsHeat);
                });
    }

    private record Answer(List<Sessions.Session> sessions, Set<Long> restored) {}

    /**
     * The presence acts of the stored visits, as log rows matching the
     * question. Ids are negative: minus the visit id times 1000, minus the
     * act's index.
     */
    private List<Act> presenceRows(Query question) {
        List<Act> rows = new ArrayList<>();
        for (Offence visit : state.offences.values()) {
            if (question.holders() != null && !question.holders().contains(visit.holder())) continue;
            int index = 0;
            for (Offence.Act deed : visit.acts()) {
                index++;
                if (deed.kind().group() != OffenceKind.Group.PRESENCE) continue;
                // Presence ids are negative so they never meet the reader's row ids. Example:
                // visit 7, third act gives -7 * 1000 - 3 = -7003. index is raised before use, so
                // one visit spans -7001 down to -7999, and ids stay distinct between visits only
                // while a visit holds at most 999 acts. deed.at() is divided by 1000 to turn
                // milliseconds into the log's seconds.
                Act row = new Act(-visit.id() * 1000L - index, deed.at() / 1000L,
                        visit.dimension(), deed.x(), deed.y(), deed.z(), visit.holder(),
                        Actor.player(visit.offender(), visit.offenderName()), deed.kind(), "", "",
                        deed.what(), deed.amount(), visit.id(), 8, null);
                if (question.matches(row)) rows.add(row);
            }
        }
        return rows;
    }

    /** The first second of the day holding the given second. */
    private static long dayStart(long second) {
        // floorDiv sends negative seconds to the earlier day. Example: 90,000 gives 86,400.
        return Math.floorDiv(second, 86400L) * 86400L;
    }

    /** The reader's rows with the presence rows appended. */
    private static List<Act> withPresence(List<Act> archived, List<Act> presence) {
        List<Act> rows = new ArrayList<>(archived);
        rows.addAll(presence);
        return rows;
    }

    private void sendSessions(ServerPlayer player, String arg, Map<UUID, String> mine,
                              Answer answer, String relation, int cursor,
                              long from, long to, boolean wantsHeat) {
        // Relation is filtered here rather than asked of the reader, so the
        // histogram and the page both honour it.
        List<Sessions.Session> kept = new ArrayList<>();
        List<String> relations = new ArrayList<>();
        // Reversed so the page lists the reader's last session first. Relation is computed in the
        // same order, so relations.get(i) matches kept.get(i).
        List<Sessions.Session> newest = new ArrayList<>(answer.sessions());
        Collections.reverse(newest);
        for (Sessions.Session session : newest) {
            String said = relation(session.actor(), session.holder());
            if (!relation.isEmpty() && !relation.equals(said)) continue;
            kept.add(session);
            relations.add(said);
        }

        // The timeline, in the same pass, kept to 64 buckets so the reply is
        // bounded whatever the range.
        int bucket = to - from <= 2 * 86400 ? 3600 * 2 : 86400;
        // The timeline starts at a bucket boundary at or before `from`. The reply sends this
        // start, not `from`.
        long start = Math.floorDiv(from, bucket) * bucket;
        int buckets = (int) Math.min(64, (to - start) / bucket + 1);
        int[] counts = new int[buckets];
        int[] loudest = new int[buckets];
        Map<Long, int[]> heat = new LinkedHashMap<>();
        for (Sessions.Session session : kept) {
            for (Act act : session.acts()) {
                // An act outside the buckets is skipped for the timeline but still feeds the heat
                // map.
                int at = (int) ((act.at() - start) / bucket);
                if (at >= 0 && at < buckets) {
                    counts[at]++;
                    // Severity is kept as its ordinal. An empty bucket keeps 0 and so reports the
                    // first severity.
                    loudest[at] = Math.max(loudest[at], act.kind().severity().ordinal());
                }
                // Only a box view needs the per-chunk map.
                if (wantsHeat) {
                    // Bounded by distinct cells, not scanned rows.
                    if (heat.size() >= HEAT_MAX && !heat.containsKey(act.chunk())) continue;
                    int[] cell = heat.computeIfAbsent(act.chunk(), key -> new int[2]);
                    cell[0]++;
                    cell[1] = Math.max(cell[1], act.kind().severity().ordinal());
                }
            }
        }

        List<String> histogram = new ArrayList<>(buckets);
        for (int i = 0; i < buckets; i++) histogram.add(counts[i] + "," + OffenceKind.Severity.values()[loudest[i]].name());
        List<String> heatRows = new ArrayList<>();
        for (Map.Entry<Long, int[]> cell : heat.entrySet()) {
            // The chunk key is sent as its high 32 bits, then its low 32 bits.
            heatRows.add((int) (cell.getKey() >> 32) + "," + cell.getKey().intValue()
                    + "," + cell.getValue()[0] + "," + OffenceKind.Severity.values()[cell.getValue()[1]].name());
        }

        List<String> rows = new ArrayList<>();
        // A cursor past the end gives an empty page. The next cursor is `end`, or -1 once nothing
        // is left.
        int end = Math.min(kept.size(), cursor + PAGE);
        for (int i = cursor; i < end; i++) {
            rows.add(rowOf(kept.get(i), relations.get(i), mine, answer.restored()));
        }
        Net.toPlayer(player, new PolisPayloads.LogSessions(arg, kept.size(),
                end < kept.size() ? end : -1, start, bucket, histogram, rows, heatRows, true));
    }

    /** One session, in the order the wire sends it. */
    private String rowOf(Sessions.Session session, String relation, Map<UUID, String> mine,
                         Set<Long> restored) {
        Actor actor = session.actor();
        Act first = session.first();
        StringBuilder top = new StringBuilder();
        for (Sessions.Total total : session.top(5)) {
            if (!top.isEmpty()) top.append('|');
            top.append(total.kind().sign()).append(',').append(total.kind().name())
                    .append(',').append(total.what()).append(',').append(total.count());
        }
        // Field order is the wire format. Only names go through safe(), and the top kinds are
        // joined by '|' with their parts split by ','.
        return session.id() + ";" + session.actorKey() + ";" + safe(Act.label(actor))
                + ";" + actor.kind().name() + ";" + safe(actor.type())
                + ";" + safe(actor.behalfName()) + ";" + relation
                + ";" + session.holder() + ";" + safe(mine.getOrDefault(session.holder(), ""))
                + ";" + session.dimension()
                + ";" + session.from() + ";" + session.to()
                + ";" + session.deeds() + ";" + session.chunks()
                + ";" + first.x() + ";" + first.z()
                + ";" + session.visit() + ";" + session.points() + ";" + session.severity().name()
                + ";" + session.restoredPermille(restored) + ";" + top;
    }

    // ---- One session ------------------------------------------------------

    /**
     * One session's evidence. The session is found again from the key
     * carried in its id.
     */
    public void session(ServerPlayer player, String id) {
        Sessions.Ref ref = Sessions.read(id);
        Map<UUID, String> mine = readable(player);
        boolean admin = LogAccess.investigates(player);
        // Same investigator grant as the page, same re-check.
        if (admin && ref != null) mine.put(ref.holder(), nameOf(ref.holder()));
        // Own-side is pinned before the worker runs, for the same landing re-check as the page.
        Set<UUID> own = ref == null ? Set.of() : ownSide(player, Set.of(ref.holder()));
        if (ref == null || !mine.containsKey(ref.holder())) {
            Net.toPlayer(player, new PolisPayloads.LogSession(String.valueOf(id), "", List.of(), List.of(), 0, false));
            return;
        }
        // The presence rows cover the same day window the private find folds, so both sides see
        // the same rows.
        Query presenceQuestion = Query.of(Set.of(ref.holder()), dayStart(ref.from()), dayStart(ref.from()) + 86399)
                .in(Set.of(ref.dimension())).actor(ref.actorKey()).ownSeenOn(own);
        List<Act> presence = presenceRows(presenceQuestion);
        Polis.later(book.reader().ask(() -> find(ref, own, presence)), found -> {
            if (!LogAccess.connected(player)) return;
            if (!mayRead(player, ref.holder(), admin) || !ownSide(player, Set.of(ref.holder())).containsAll(own)) {
                Net.toPlayer(player, new PolisPayloads.LogSession(id, "", List.of(), List.of(), 0, false));
                return;
            }
            // A session no longer found answers empty with true. That tells "gone" apart from a
            // refusal, which answers false.
            if (found == null) {
                Net.toPlayer(player, new PolisPayloads.LogSession(id, "", List.of(), List.of(), 0, true));
                return;
            }
            // The session's acts, as runs and touched chunks.
            Sessions.Page page = Sessions.page(found.session().acts(), found.restored());

            List<String> runs = new ArrayList<>();
            for (Sessions.Run run : page.runs()) {
                runs.add(run.kind().name() + ";" + run.what() + ";" + run.kind().sign()
                        + ";" + run.count() + ";" + run.from() + ";" + run.to()
                        + ";" + run.x() + ";" + run.y() + ";" + run.z()
                        + ";" + run.restored());
            }
            List<String> chunks = new ArrayList<>();
            for (long chunk : page.chunks()) chunks.add((int) (chunk >> 32) + "," + (int) chunk);

            String relation = relation(found.session().actor(), ref.holder());
            Net.toPlayer(player, new PolisPayloads.LogSession(id,
                    rowOf(found.session(), relation, mine, found.restored()),
                    runs, chunks, page.dropped(), true));
        });
    }

    /** A session and the restored acts known when it was read. */
    public record Found(Sessions.Session session, Set<Long> restored) {}

    /** Locate a session by its key, from exactly the rows in its window. */
    public Found find(Sessions.Ref ref, Set<UUID> ownSide) {
        Query asked = Query.of(Set.of(ref.holder()), ref.from(), ref.to())
                .in(Set.of(ref.dimension())).actor(ref.actorKey()).ownSeenOn(ownSide);
        List<Act> rows = book.reader().scanNow(asked);
        // No rows in the window means no session. The doer is taken from the first row.
        if (rows.isEmpty()) return null;
        Sessions.Session session = new Sessions.Session(
                Sessions.idOf(ref.holder(), ref.actorKey(), ref.dimension(), ref.from(), ref.to()),
                ref.holder(), ref.actorKey(), rows.get(0).actor(),
                ref.dimension(), ref.from(), ref.to(), List.copyOf(rows));
        return new Found(session, book.reader().restoredNow());
    }

    /**
     * Fold the whole day of the session's start, presence rows included,
     * and return the session covering that start.
     */
    private Found find(Sessions.Ref ref, Set<UUID> ownSide, List<Act> presence) {
        Query asked = Query.of(Set.of(ref.holder()), dayStart(ref.from()), dayStart(ref.from()) + 86399)
                .in(Set.of(ref.dimension())).actor(ref.actorKey()).ownSeenOn(ownSide);
        List<Act> rows = withPresence(book.reader().scanNow(asked), presence);
        for (Sessions.Session session : Sessions.fold(rows)) {
            // The whole day is folded so session bounds come out as the fold draws them. The
            // session covering the requested start wins, and null means none does.
            if (session.from() <= ref.from() && session.to() >= ref.from()) {
                return new Found(session, book.reader().restoredNow());
            }
        }
        return null;
    }

    // ---- One block ---------------------------------------------------------

    public void blockHistory(ServerPlayer player, String arg) {
        // The request is `dimension;x;y;z`.
        String[] fields = (arg == null ? "" : arg).split(";", -1);
        Map<UUID, String> mine = readable(player);
        int[] at = new int[3];
        // Fewer than four fields or any unparseable coordinate leaves no title, and so a refusal.
        boolean read = fields.length >= 4;
        for (int i = 0; read && i < 3; i++) {
            try { at[i] = Integer.parseInt(fields[i + 1]); }
            catch (NumberFormatException notANumber) { read = false; }
        }
        // floorDiv maps negative blocks to the right chunk, so x = -1 falls in chunk -1 and not 0.
        Title title = read ? land.heldAt(fields[0], Math.floorDiv(at[0], 16), Math.floorDiv(at[2], 16)) : null;
        UUID holder = trespass.holderOf(title);
        boolean admin = LogAccess.investigates(player);
        if (admin && holder != null) mine.put(holder, nameOf(holder));
        // Only an investigator, or a player on the holder's own side, reads
        // a block's history.
        if (holder == null || !mine.containsKey(holder) || (!admin && !trespass.holderSide(player.getUUID(), holder))) {
            Net.toPlayer(player, new PolisPayloads.BlockHistory(String.valueOf(arg), List.of(), List.of(), false));
            return;
        }

        long now = System.currentTimeMillis() / 1000;
        // An investigator's query has no holder or own-side filter. Others are held to their
        // readable holders. The window runs to a day past now.
        Query asked = Query.of(admin ? null : mine.keySet(), now - HORIZON_SECONDS, now + 86400)
                .in(Set.of(fields[0])).at(at[0], at[1], at[2]).ownSeenOn(admin ? null : ownSide(player, mine.keySet()));
        Polis.later(book.find(asked), found -> {
            if (!LogAccess.connected(player)) return;
            if (!mayRead(player, holder, admin) || (!LogAccess.investigates(player) && !trespass.holderSide(player.getUUID(), holder))) {
                Net.toPlayer(player, new PolisPayloads.BlockHistory(arg, List.of(), List.of(), false));
                return;
            }
            List<String> rows = new ArrayList<>();
            // Up to 20 rows are taken from the end of the reader's list, last first.
            for (int i = found.size() - 1; i >= 0 && rows.size() < BLOCK_ROWS; i--) {
                Act act = found.get(i);
                rows.add(act.at() + ";" + act.actor().key() + ";" + safe(Act.label(act.actor()))
                        + ";" + act.actor().kind().name() + ";" + safe(act.actor().type())
                        + ";" + safe(act.actor().behalfName())
                        + ";" + act.kind().name() + ";" + act.what() + ";" + act.amount()
                        + ";" + act.before() + ";" + act.after()
                        + ";" + act.flags() + ";" + act.seq());
            }
            // The net amount per doer and item; zero nets are left out.
            Map<String, String> names = new LinkedHashMap<>();
            // A doer is labelled by the first act seen for his key.
            for (Act act : found) names.putIfAbsent(act.actor().key(), Act.label(act.actor()));
            List<String> netRows = new ArrayList<>();
            for (Map.Entry<String, Map<String, Integer>> doer : Sessions.netByDoer(found).entrySet()) {
                for (Map.Entry<String, Integer> item : doer.getValue().entrySet()) {
                    if (item.getValue() != 0) netRows.add(doer.getKey() + ";" + safe(names.get(doer.getKey()))
                            + ";" + item.getKey() + ";" + item.getValue());
                }
            }
            Net.toPlayer(player, new PolisPayloads.BlockHistory(arg, rows, netRows, true));
        });
    }

    // ---- The requested area ----------------------------------------------

    /** {@code block:x:y:z} or {@code box:} with four numbers; anything else leaves the query as it is. */
    private static Query withArea(Query asked, String area) {
        // "box:1:2:3:4" splits into five parts. Any other shape or a bad number leaves the query
        // unchanged.
        String[] parts = area.split(":");
        try {
            if (parts.length == 5 && parts[0].equals("box")) {
                return asked.box(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
            }
            if (parts.length == 4 && parts[0].equals("block")) {
                return asked.at(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            }
        } catch (NumberFormatException notANumber) { /* no area */ }
        return asked;
    }

    private static OffenceKind.Group groupOf(String name) {
        // An empty or unknown group name means no group filter.
        try { return name.isEmpty() ? null : OffenceKind.Group.valueOf(name); }
        catch (IllegalArgumentException unknown) { return null; }
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    private static long longOf(String text, long otherwise) {
        try { return text.isEmpty() ? otherwise : Long.parseLong(text); }
        catch (NumberFormatException notANumber) { return otherwise; }
    }

    private static UUID uuid(String text) {
        try { return text.isEmpty() ? null : UUID.fromString(text); }
        catch (IllegalArgumentException notAnId) { return null; }
    }

    /** The wire is fields split by semicolons, so a name may carry none. */
    private static String safe(String text) {
        // A null name goes out as empty.
        return text == null ? "" : text.replace(';', ',');
    }

}
