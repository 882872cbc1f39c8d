package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.Term;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;
import net.lordedex.server.CourtService;

/**
 * One line of things the player should look at. {@link #text()} says what is
 * happening, {@link #actionKey()} names the answer, and {@link #detail()} with
 * {@link #detailLinks()} lets a line expand into linked sub-lines.
 *
 * <p>The full list is built from the client state and cached until the state
 * revision or the current second changes. {@link #pending()} and
 * {@link #count(String)} read the same cached list.
 */
public record Call(Kind kind, String text, String link, String actionKey, List<String> actionArgs,
                   List<String> detail, List<String> detailLinks) {

    /**
     * Urgency of a line; ordering, colour and {@link #asked()} are derived
     * from it.
     */
    public enum Kind {URGENT, ASKED, WATCH}

    /**
     * With no detail, expands() is false.
     */
    public Call(Kind kind, String text, String link, String actionKey) {
        this(kind, text, link, actionKey, List.of(), List.of(), List.of());
    }

    public Call(Kind kind, String text, String link, String actionKey, List<String> actionArgs) {
        this(kind, text, link, actionKey, actionArgs, List.of(), List.of());
    }

    public String actionLabel() {
        // An empty key gives an empty label without a lookup.
        return actionKey.isEmpty() ? "" : I18n.get(actionKey, actionArgs.toArray());
    }

    public boolean expands() {
        return !detail.isEmpty();
    }

    /** Sort order: urgent first, watch lines last. */
    public int weight() {
        return switch (kind) {
            case URGENT -> 0;
            case ASKED -> 1;
            case WATCH -> 2;
        };
    }

    public int colour() {
        return switch (kind) {
            case URGENT -> 0xFFD4644F;
            case ASKED -> 0xFFF6B45C;
            case WATCH -> 0xFFA6A196;
        };
    }

    /** Whether this line asks for an answer rather than just being watched. */
    public boolean asked() {
        return kind != Kind.WATCH;
    }

    private static List<Call> cached;
    private static long cachedAt = -1;

    /**
     * The assembled list, rebuilt only when the state revision or the current
     * second has changed since the last look.
     */
    public static List<Call> all() {
        long now = stamp();
        // The null check covers the first call, before any list has been built.
        if (cachedAt == now && cached != null) return cached;
        cachedAt = now;
        cached = build();
        return cached;
    }

    /**
     * Combines the client state revision with the current second, so timed
     * lines are brought up to date once a second.
     */
    private static long stamp() {
        // Each revision step adds 31 and each second adds 1. For example, revision 2 at 5000 ms
        // gives 2*31 + 5 = 67.
        return ClientState.revision() * 31L + ClientState.now() / 1000L;
    }

    private static List<Call> build() {
        List<Call> out = new ArrayList<>();
        UUID me = ClientState.selfId();
        // Without a known self id the list is empty, so pending() and count() report 0.
        if (me == null) return out;
        contracts(out);
        owedUnderContracts(out);
        store(out);
        roads(out, me);
        ground(out);
        walls(out, me);
        cities(out, me);
        invitations(out);
        complaints(out);
        visits(out);
        blood(out, me);
        // Most urgent first.
        out.sort((a, b) -> Integer.compare(a.weight(), b.weight()));
        return out;
    }

    /** How many lines ask for an answer. Cached with the list. */
    public static int pending() {
        int n = 0;
        // URGENT and ASKED lines both count; WATCH lines never do.
        for (Call c : all()) if (c.asked()) n++;
        return n;
    }

    /** How many things point at a given kind of destination, any urgency. */
    public static int count(String linkKind) {
        return count(linkKind, null);
    }

    /**
     * How many things point at a given kind of destination, optionally only
     * those of one urgency; {@code null} counts every urgency.
     */
    public static int count(String linkKind, Kind only) {
        int n = 0;
        for (Call c : all())
            if (Link.kindOf(c.link()).equals(linkKind) && (only == null || c.kind() == only)) n++;
        return n;
    }

    /** One line per pending duty, linking to the contract itself. */
    private static void contracts(List<Call> out) {
        for (Contract c : ClientState.mine()) {
            Duty d = Duty.of(c);
            if (!d.pending()) continue;
            out.add(new Call(
                    d.kind() == Duty.Kind.URGENT ? Kind.URGENT : Kind.ASKED,
                    I18n.get("polis.call.contract", c.id(), d.text()),
                    Link.contract(c.id()), "polis.ui.go"
            ));
        }
    }

    /**
     * Collectible terms in contracts where you stand for someone, owed to one
     * of those you stand for; one line per term.
     */
    private static void owedUnderContracts(List<Call> out) {
        long now = ClientState.now();
        for (Contract c : ClientState.contracts()) {
            List<UUID> mine = ClientState.standingIn(c);
            if (mine.isEmpty()) continue;
            for (Term t : c.terms()) {
                if (!CourtService.collectible(c, t, now, ClientState.lastDecisionOn(c.id()))) continue;
                // Only terms whose creditor is one of those you stand for are listed; others in
                // the same contract are skipped.
                if (!mine.contains(t.creditor())) continue;
                out.add(new Call(Kind.ASKED,
                        I18n.get("polis.call.contract_debt_due", c.nameOf(t.debtor()),
                                Currency.format(t.remaining()), c.id()),
                        Link.contract(c.id()), "polis.ui.go"));
            }
        }
    }

    private static void store(List<Call> out) {
        int n = ClientState.stored();
        // Zero or a negative count adds no line.
        if (n > 0) out.add(new Call(Kind.ASKED,
                Plural.get("polis.call.store", n), Link.store(), "polis.ui.store_collect"));
    }

    /**
     * What you owe as a renegade and where to pay it, or, with nothing owed,
     * a watch line while the renegade mark still runs.
     */
    private static void blood(List<Call> out, UUID me) {
        int owed = ClientState.renegadeOwes(me);
        long left = ClientState.renegadeClearsIn(me);

        if (owed > 0) {
            out.add(new Call(Kind.URGENT,
                    left >= 0
                            ? I18n.get("polis.call.blood_until", Currency.format(owed), Ui.duration(left))
                            : I18n.get("polis.call.blood", Currency.format(owed)),
                    Link.blood(), "polis.ui.pay"));
            // While anything is owed, the watch line below is never added as well.
            return;
        }

        // Unlike the owed branch, zero time left shows nothing here.
        if (ClientState.renegade(me) && left > 0) out.add(new Call(Kind.WATCH,
                I18n.get("polis.call.blood_hot", Ui.duration(left)), Link.blood(), "polis.ui.go"));
    }

    /**
     * Tolls. One you owe links to paying it; one owed to you links to filing
     * a claim against the payer.
     */
    private static void roads(List<Call> out, UUID me) {
        for (ClientState.Debt d : ClientState.debts()) {
            // Every debt not owed by you is treated as owed to you, so it links to a claim against
            // the payer.
            if (d.owedBy(me)) {
                out.add(new Call(Kind.ASKED,
                        I18n.get("polis.call.toll_owed", d.holderName(), Currency.format(d.owed())),
                        Link.toll(d.id()), "polis.ui.pay"));
            } else {
                out.add(new Call(Kind.ASKED,
                        I18n.get("polis.call.toll_due", d.payerName(), Currency.format(d.owed())),
                        Link.claim(d.payer()), "polis.ui.file_case"));
            }
        }
    }

    /**
     * Land debt you owe, one line per arrears entry, expandable into its
     * listed spots plus a line for any unlisted rest.
     */
    private static void ground(List<Call> out) {
        for (ClientState.Arrears a : ClientState.arrears()) {
            List<String> detail = new ArrayList<>();
            List<String> links = new ArrayList<>();
            for (ClientState.Spot s : a.spots()) {
                detail.add(I18n.get("polis.ui.at", s.blockX(), s.blockZ()));
                links.add(Link.plot(s.blockX(), s.blockZ(), a.dimension()));
            }
            // The unlisted rest gets a single line that links to the parcel, not to a plot.
            if (a.unlisted() > 0) {
                detail.add(I18n.get("polis.call.and_more", a.unlisted()));
                links.add(Link.parcel(a.blockX(), a.blockZ(), a.dimension()));
            }

            out.add(new Call(
                    a.lost() ? Kind.URGENT : Kind.ASKED,
                    wording(a),
                    Link.parcel(a.blockX(), a.blockZ(), a.dimension()), "polis.ui.pay_land_debt",
                    List.of(Currency.format(a.debt())), detail, links));
        }
    }

    private static String wording(ClientState.Arrears a) {
        String debt = Currency.format(a.debt());
        // Lost entries count derelict chunks; others count all chunks.
        int n = a.lost() ? a.derelict() : a.chunks();

        if (a.named())
            return Plural.get(a.lost() ? "polis.call.derelict_parcel" : "polis.call.arrears_parcel",
                    n, a.parcel(), n, debt);

        // The single-chunk test uses chunks() even for lost entries, so a lost one-chunk entry is
        // named by its coordinates.
        if (a.chunks() == 1)
            return I18n.get(a.lost() ? "polis.call.derelict" : "polis.call.arrears",
                    a.blockX(), a.blockZ(), debt);

        return Plural.get(a.lost() ? "polis.call.derelict_many" : "polis.call.arrears_many", n, n, debt);
    }

    /** Short treasuries of groups you can bind. */
    private static void cities(List<Call> out, UUID me) {
        for (Group g : ClientState.groups()) {
            if (!g.canBind(me)) continue;
            if (!g.treasuryShort()) continue;
            // Runway is in 30-minute units. For example, runway 4 gives 4 * 30 * 60,000 =
            // 7,200,000 ms, which is two hours.
            String text = g.runway() == 0
                    ? I18n.get("polis.call.treasury_short", g.name(),
                    Currency.format(g.treasury()), Currency.format(g.upkeep()))
                    : I18n.get("polis.call.treasury_low", g.name(),
                    Currency.format(g.treasury()), Ui.duration(g.runway() * 30L * 60_000L));
            // The empty action key makes actionLabel() return an empty string.
            out.add(new Call(Kind.ASKED, text, Link.group(g.id()), ""));
        }
    }

    private static void invitations(List<Call> out) {
        for (ClientState.Invitation i : ClientState.invitations())
            out.add(new Call(Kind.ASKED,
                    I18n.get("polis.call.invited", i.name()), Link.group(i.group()), "polis.ui.accept"));
    }

    /** Open cases, read from their ';'-separated rows. */
    private static void complaints(List<Call> out) {
        for (String raw : ClientState.cases()) {
            String[] f = raw.split(";");
            // At least 15 fields are required because f[14] is read below.
            if (f.length < 15 || !ClientState.caseOpen(f)) continue;

            Kind kind;
            String text;

            if (ClientState.caseDormant(f)) {
                // A dormant case shows only when f[12] or f[9] is set. Otherwise it is dropped
                // here and never reaches the checks below.
                if (!Boolean.parseBoolean(f[12]) && !Boolean.parseBoolean(f[9]))
                    continue;
                text = I18n.get("polis.call.case_dormant", f[1], f[2]);
                out.add(new Call(Kind.WATCH, text, Link.complaint(idOf(f[0])), "polis.ui.go"));
                continue;
            }

            // This is checked before the vote test, so a case needing an answer is URGENT even
            // while a vote is open.
            if (Boolean.parseBoolean(f[12])) {
                kind = Kind.URGENT;
                text = Plural.get("polis.call.answer_case", f[3], f[1], f[3]);
                out.add(new Call(kind, text, Link.complaint(idOf(f[0])), "polis.ui.go"));
                continue;
            }

            if (Boolean.parseBoolean(f[13]) && !Boolean.parseBoolean(f[14])) {
                text = I18n.get("polis.call.vote_case", f[1], f[2]);
                out.add(new Call(Kind.ASKED, text, Link.complaint(idOf(f[0])), "polis.ui.go"));
                continue;
            }

            if (Boolean.parseBoolean(f[9])) {
                text = I18n.get("polis.call.case_heard", f[2],
                        countAt(f, 26), countAt(f, 27));
                out.add(new Call(Kind.WATCH, text, Link.complaint(idOf(f[0])), "polis.ui.go"));
            }
        }
    }

    private static int countAt(String[] f, int i) {
        // An out-of-range index or a non-numeric field both give 0.
        if (i >= f.length) return 0;
        try {return Integer.parseInt(f[i]);}
        catch (NumberFormatException e) {return 0;}
    }

    private static long idOf(String raw) {
        // An unparsable id becomes -1 in the link.
        try {return Long.parseLong(raw);}
        catch (NumberFormatException e) {return -1;}
    }

    /**
     * Enclosure rows whose first field is you, shown as watch lines at the
     * block position of their anchor chunk.
     */
    private static void walls(List<Call> out, UUID me) {
        String mine = me.toString();
        for (String row : ClientState.enclosures()) {
            String[] f = row.split(";");
            // f[3] is read below, so a row needs at least 4 fields.
            if (f.length < 4 || !mine.equals(f[0])) continue;
            String[] p = f[3].split(":");
            if (p.length < 2) continue;
            try {
                // Shifting by 4 turns a chunk coordinate into its corner block. For example, chunk
                // 3 gives 48 and chunk -2 gives -32.
                int bx = Integer.parseInt(p[0]) << 4;
                int bz = Integer.parseInt(p[1]) << 4;
                out.add(new Call(Kind.WATCH,
                        I18n.get("polis.call.walled_in", bx, bz), Link.plot(bx, bz), "polis.ui.go"));
            } catch (NumberFormatException ignored) {}
        }
    }

    /** Live intrusions, one watch line each. */
    private static void visits(List<Call> out) {
        for (ClientState.Intrusion i : ClientState.liveIntrusions()) {
            out.add(new Call(Kind.WATCH,
                    I18n.get("polis.call.intrusion", i.who(), i.blockX(), i.blockZ()),
                    Link.plot(i.blockX(), i.blockZ()), "polis.ui.go"));
        }
    }
}
