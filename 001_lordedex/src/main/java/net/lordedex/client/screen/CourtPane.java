package net.lordedex.client.screen;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.group.Group;
import net.lordedex.law.CaseState;
import net.lordedex.law.CaseTariff;
import net.lordedex.law.OffenceKind;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.Term;
import net.lordedex.money.Currency;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;
import net.lordedex.server.CourtService;

/**
 * The Court tab: a docket of cases grouped into bands, split into a list and the reading of the chosen case.
 */
final class CourtPane extends Pane {

    // Which case is open, and which visit page inside it. Static so the selection survives rebuilds.
    private static String selectedCaseId;
    private static long openVisit;
    // The page one visit opened into, kept between frames so its scroll keeps its place.
    private SessionView visitPage;

    private static final int CASE_H = 44; // the shortest body a docket is laid out in
    private static final int RECORD_H = 29; // a recorded party's row
    private static final int BAND_H = 19; // a band heading
    private static final int CHIP_H = 13;
    private static final int ICON = 16; // a ground icon and the defence mark
    private static final int CARD_FACE = 8; // a party avatar on the docket card
    private static final int PLATE_FACE = 16; // a party avatar on its plate

    /** The docket's bands, in the order they are listed. */
    private enum Band {
        RECORDED("polis.ui.band_recorded", 0xFFE0842A),
        AGAINST("polis.ui.band_against", 0xFFD4644F),
        VOTE("polis.ui.band_vote", 0xFFF6B45C),
        BROUGHT("polis.ui.band_brought", 0xFF7CC7EF),
        SITTING("polis.ui.band_sitting", 0xFFA6A196),
        CLOSED("polis.ui.band_closed", 0xFF8F8A7F);

        final String key;
        final int colour;

        Band(String key, int colour) {
            this.key = key;
            this.colour = colour;
        }
    }

    /** Journal rows recorded against you, gathered per holder. */
    private record Recorded(String holder, List<String[]> visits, int points, boolean live, boolean settled,
                            long latest) {}

    /** The field at an index, or empty when the row is too short to carry it. */
    private static String field(String[] c, int index) {
        // Rows from different senders vary in length. Reading optional fields through here keeps a
        // short row from throwing.
        return index < c.length ? c[index] : "";
    }

    /**
     * Text that does not parse as an int reads as 0, and so does an empty field.
     */
    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** Whole days in a span of milliseconds. */
    private static int days(long millis) {
        // Integer division drops the part of a day. For example, 604800000 ms gives 7 and
        // 518400000 ms gives 6.
        return (int) (millis / 86400000L);
    }

    /**
     * Text that does not parse reads as 0, which callers treat as "no time".
     */
    private static long stamp(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /** Whether the case names you as the accused. */
    private static boolean namesMe(String[] c) {
        // This reads field 12 directly, so it needs a row of at least 13 fields. Docket rows have
        // at least 19.
        return Boolean.parseBoolean(c[12]);
    }

    private static boolean broughtByMe(String[] c) {
        return Boolean.parseBoolean(c[9]);
    }

    private static boolean mayWithdraw(String[] c) {
        return Boolean.parseBoolean(field(c, 31));
    }

    /** You vote on this case and have not yet answered. */
    private static boolean myVote(String[] c) {
        // Field 13 marks that you sit on the bench, and field 14 that you have already answered.
        return ClientState.caseOpen(c) && Boolean.parseBoolean(c[13]) && !Boolean.parseBoolean(c[14]);
    }

    /** What a case is about; an empty field reads as trespass. */
    private static String ground(String[] c) {
        String g = field(c, 22);
        return g.isEmpty() ? "TRESPASS" : g;
    }

    /** Which band a case sits in: closed cases last, then by your part in it. */
    private static Band bandOf(String[] c) {
        if (!ClientState.caseOpen(c)) return Band.CLOSED;
        if (namesMe(c)) return Band.AGAINST;
        if (myVote(c)) return Band.VOTE;
        // A case where you are neither accused, voter nor complainant lands in SITTING.
        return broughtByMe(c) ? Band.BROUGHT : Band.SITTING;
    }

    private static int stateColour(String state) {
        return switch (state) {
            case "FILED" -> 0xFFF6B45C;
            case "VOTING" -> 0xFF7CC7EF;
            case "CONVICTED" -> 0xFFD4644F;
            case "ACQUITTED", "SETTLED" -> 0xFF5ED3AE;
            default -> 0xFF7B786F;
        };
    }

    private static String stateWord(String state) {
        return I18n.get("polis.ui.case_state_" + state.toLowerCase(Locale.ROOT));
    }

    /** What your tie to this case is; a case brought or answered by a group says so. */
    private static String roleWord(String[] c) {
        if (namesMe(c)) {
            String personally = field(c, 30);
            // An empty field is read as personal. Only an explicit non-true value marks the case
            // as against a group.
            boolean asGroup = !personally.isEmpty() && !Boolean.parseBoolean(personally);
            return I18n.get(asGroup ? "polis.ui.role_accused_group"
                : "polis.ui.role_accused");
        }
        if (broughtByMe(c)) {
            UUID bringer = partiesOf(c)[0].id();
            // You brought the case, but the complainant id is someone else: the case was brought
            // for a group you can bind.
            return I18n.get(bringer != null && !bringer.equals(ClientState.selfId())
                ? "polis.ui.role_brought_group" : "polis.ui.case_brought_by_you");
        }
        if (myVote(c)) return I18n.get("polis.ui.role_vote");
        return Boolean.parseBoolean(c[14]) ? I18n.get("polis.ui.case_you_answered") : "";
    }

    /** The complainant and the accused, each marked as a group when the id resolves to one. */
    private static Party[] partiesOf(String[] c) {
        // Without resolved ends, both ids are null. The parties then show by name only, are never
        // marked as groups, and have no link.
        ClientState.CaseParties ends = ClientState.casePartiesOf(c);
        UUID complainant = ends == null ? null : ends.complainant();
        UUID accused = ends == null ? null : ends.accused();
        return new Party[] {
            new Party(complainant, c[1], complainant != null && ClientState.groupById(complainant) != null),
            new Party(accused, c[2], accused != null && ClientState.groupById(accused) != null),
        };
    }

    /** The icon a ground is known by. */
    private static String groundSprite(String[] c) {
        return switch (ground(c)) {
            case "DEBT" -> "coin";
            case "PROMISE" -> "scroll";
            case "PROVOCATION" -> "shield";
            default -> "plot";
        };
    }

    private static String groundName(String[] c) {
        return I18n.get("polis.ui.ground_" + ground(c).toLowerCase(Locale.ROOT));
    }

    /** The seal on a finished case; other states carry none. */
    private static String sealOf(String state) {
        return switch (state) {
            case "CONVICTED" -> "seal_broken";
            case "ACQUITTED", "SETTLED" -> "seal_ok";
            default -> null;
        };
    }

    /** The docket lines, rebuilt only when the client state has changed. */
    private static List<Line> docket() {
        long revision = ClientState.revision();
        // The docket is rebuilt only when the client state's revision moves. bandedAt starts at
        // -1, so the first call always builds unless the revision itself is -1.
        if (revision != bandedAt) {
            banded = buildDocket();
            bandedAt = revision;
        }
        return banded;
    }

    private static List<Line> banded = List.of();
    private static long bandedAt = -1L;
    private static final int TARIFF_COUNT = 28;
    private static final int TARIFF_WEIGHT = 18;
    private static final int TARIFF_POINTS = 28;
    private static final int TARIFF_ROW = 12;
    private static final int TARIFF_LABEL_LINES = 2;
    private static final int CARD_INSET = 10;
    private static final int CARD_LINE = 10;
    private static final int GROUND_LINES = 2;
    private static final int DOT = 3;
    private static final int UNBOUNDED = 1048576;
    private static final int READING_LINES = 12;

    private static List<Line> buildDocket() {
        Map<Band, List<String[]>> byBand = new EnumMap<>(Band.class);
        for (String raw : ClientState.cases()) {
            String[] c = raw.split(";");
            // Rows shorter than 19 fields are left off the docket entirely. Code that reads fields
            // below 19 with direct indexing relies on this.
            if (c.length >= 19) {
                // The first matching band wins, so a case that names you is listed under AGAINST
                // even when you also vote on it.
                byBand.computeIfAbsent(bandOf(c), band -> new ArrayList<>()).add(c);
            }
        }
        List<Line> lines = new ArrayList<>();
        List<Recorded> recorded = recordedAgainstMe();
        // Recorded parties come first, outside the band loop. bandOf never returns RECORDED, so
        // the loop below never lists it a second time.
        if (!recorded.isEmpty()) {
            // A heading line carries the count of rows under it and neither fields nor a party.
            lines.add(new Line(Band.RECORDED, recorded.size(), null, null));
            for (Recorded row : recorded) lines.add(new Line(Band.RECORDED, 0, null, row));
        }
        for (Band band : Band.values()) {
            List<String[]> rows = byBand.get(band);
            if (rows == null || rows.isEmpty()) continue;
            lines.add(new Line(band, rows.size(), null, null));
            for (String[] c : rows) lines.add(new Line(band, 0, c, null));
        }
        return lines;
    }

    /** Journal rows against you, one entry per holder with their points summed. */
    private static List<Recorded> recordedAgainstMe() {
        Map<String, List<String[]>> byHolder = new LinkedHashMap<>();
        for (String[] c : LandPane.journalRows(true)) {
            // Rows are grouped by the holder name in field 2. A LinkedHashMap keeps holders in the
            // order they first appear in the journal.
            byHolder.computeIfAbsent(c[2], holder -> new ArrayList<>()).add(c);
        }
        List<Recorded> rows = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> entry : byHolder.entrySet()) {
            int points = 0;
            boolean live = false;
            // settled starts true and is ANDed, so a holder counts as settled only when every row
            // is. live is true when any row is live.
            boolean settled = true;
            long latest = 0L;
            for (String[] c : entry.getValue()) {
                points += number(c[7]);
                live |= Boolean.parseBoolean(field(c, 11));
                settled &= Boolean.parseBoolean(c[8]);
                // The latest stamp is the newest of the rows. A missing or unparseable stamp
                // counts as 0, so it never wins.
                latest = Math.max(latest, stamp(field(c, 12)));
            }
            rows.add(new Recorded(entry.getKey(), entry.getValue(), points, live, settled, latest));
        }
        return rows;
    }

    /** The selected case, or the first on the docket when the selection no longer resolves. */
    private static String[] selectedCase() {
        // If the stored id no longer matches any case, the first case on the docket is shown. If
        // the docket has no cases, the result is null.
        List<Line> lines = docket();
        for (Line line : lines) {
            if (line.isCase() && line.fields()[0].equals(selectedCaseId)) return line.fields();
        }
        for (Line line : lines) {
            if (line.isCase()) return line.fields();
        }
        return null;
    }

    void selectCase(String caseId) {
        selectedCaseId = caseId;
        detailScroll = 0;
        openVisit = 0L;
    }

    /** One docket entry: a band heading, a case, or a recorded party. */
    private record Line(Band band, int count, String[] fields, Recorded party) {
        boolean heading() {
            return fields == null && party == null;
        }

        boolean isCase() {
            return fields != null;
        }
    }

    private record Party(UUID id, String name, boolean group) {
        /** The page a plate opens: the player card, or the group page. */
        String link() {
            // A party known only by name has no page, so its plate is drawn as a plain well and
            // cannot be clicked.
            if (id == null) return null;
            return group ? Link.group(id) : Link.player(id);
        }
    }

    private SessionView visitPage() {
        // Created once and reused, so the visit page keeps its scroll and state across rebuilds of
        // this pane.
        if (visitPage == null) {
            visitPage = new SessionView(screen, new SessionView.Host() {
                @Override
                public void showOnMap(SessionView.Overlay overlay) {
                    CourtPane.this.screen.showStay(overlay);
                }

                @Override
                public void goTo(int x, int z, String dimension) {
                    // The place is shown on the map through the screen that owns this pane.
                    CourtPane.this.screen.goToPlace(x, z, dimension);
                }
            });
        }
        return visitPage;
    }

    private void openVisitPage(SessionCard.Card card, long visitId, String dimension) {
        // openVisit is set before the rebuild, so build takes the visit-page branch.
        openVisit = visitId;
        visitPage().openVisit(card, visitId, dimension);
        screen.rebuild();
    }

    private void closeVisitPage() {
        openVisit = 0;
        screen.rebuild();
    }

    private static final int PARTY_H = Avatar.outer(CARD_FACE) + 1;
    private static final int CARD_TOP = 5;
    private static final int CARD_FOOT = 4;
    private static final int METER_ROOM = 6;

    private static final int ARROW_W = 7;
    private static final int ARROW_H = 5;

    private static final int PLATE_H = 3 + Avatar.outer(PLATE_FACE) + 3;
    private static final int PLATE_MIN = 80;
    private static final int LINK_H = 20;
    /** Narrowest half-width at which fine and ban sit side by side. */
    private static final int TARIFF_MIN = 70;
    /** The most lines the decision question wraps to. */
    private static final int QUESTION_LINES = 3;

    /** The widest the reading column grows. */
    private static final int READING_W = 520;

    /** The reading height from which the decision is drawn in its own framed box. */
    private static final int DECISION_ROOM = 170;

    private final ScrollList<Line> caseRows = new ScrollList<>(48, 44);
    private Rect caseList;
    private Rect casesBody;
    private Split caseSplit;
    private static final int LIST_SHARE = 36;
    private static final int LIST_MAX = 300;
    /** How far the reading of the open case is scrolled, and how tall it was laid out last frame. */
    private int detailScroll;
    private int detailHeight;
    private static final int DETAIL_STEP = 30;

    private record Hit(Rect rect, Runnable action) {}

    /** Click targets the reading has drawn this frame, each carrying its own action. */
    private final List<Hit> hits = new ArrayList<>();
    /** The rect the reading was drawn into, so clicks outside it are not taken by its targets. */
    private Rect readingWindow;

    // The body an empty docket's welcome is centred on, stored at build so draw() can use it.
    private Rect emptyBody;

    private static final EmptyState.Spec EMPTY = EmptyState.Spec.of("gavel", "polis.ui.no_cases", "polis.ui.no_cases_hint")
        .action("polis.ui.bring_case");

    @Override
    void build(Rect content) {
        // Every stored rect is cleared, so nothing from the previous layout leaks into a build
        // that ends early.
        this.content = content;
        caseList = null;
        casesBody = null;
        caseSplit = null;
        emptyBody = null;
        readingWindow = null;
        hits.clear();

        if (docket().isEmpty()) {
            // Nothing on the docket: the empty state is shown, with the bring-a-case button in its action slot.
            emptyBody = content;
            Rect action = EmptyState.measure(font(), content, EMPTY).action();
            if (action != null) {
                // The button is widened by the picture room but never beyond the content width.
                int width = Math.min(content.width(), action.width() + PolisButton.pictureRoom());
                buildBringButton(new Rect(action.centerX() - width / 2, action.y(), width, action.height()));
            }
            return;
        }

        Ui.Column column = new Ui.Column(content);
        Rect top = column.row(18, 6);
        // Only as wide as its label needs.
        Rect wanted = new Ui.Row(top, 6).cell(Math.min(top.width(), bringWidth()));
        buildBringButton(wanted);

        buildCases(column);
    }

    /** The width the bring-a-case button needs. */
    private int bringWidth() {
        return Ui.buttonWidth(font(), I18n.get("polis.ui.bring_case"))
            + PolisButton.pictureRoom();
    }

    private void buildCases(Ui.Column column) {
        casesBody = column.rest();
        // A body too short for a single card shows nothing. casesBody becomes null, and draw then
        // returns at once.
        if (casesBody.height() < CASE_H) {
            casesBody = null;
            return;
        }
        // The last argument asks the split to show a detail whenever a case is selected or a visit
        // is open. How the two halves are then shown is left to Split.
        caseSplit = Split.of(casesBody, LIST_SHARE, LIST_MAX, selectedCaseId != null || openVisit != 0);
        if (caseSplit.showsList()) caseList = caseSplit.list();
        if (openVisit != 0 && caseSplit.showsDetail()) {
            // One visit opened from a case: its page fills the detail, under a back button.
            Rect detail = caseDetail();
            Rect head = detail.withHeight(18);
            PolisButton back = new PolisButton(
                head.withWidth(Math.min(head.width(), Ui.buttonWidth(font(),
                    I18n.get("polis.ui.case_back")) + PolisButton.markRoom())),
                Component.translatable("polis.ui.case_back"),
                PolisButton.Style.GHOST, this::closeVisitPage);
            back.mark(Glyphs.Mark.CHEVRON_LEFT);
            screen.addWidget(back);
            visitPage().build(detail.belowTop(24));
            // This returns before addBack, so while a visit page is open, back() is what closes
            // it.
            return;
        }
        if (caseSplit.showsDetail()) {
            buildCaseActions(caseDetail());
        }

        screen.addBack(caseSplit, this::backToDocket);
    }

    /** The column the reading is laid into, or null when the split shows no detail. */
    private Rect caseDetail() {
        // The reading column never grows wider than READING_W, even when the split gives it more.
        if (caseSplit == null || !caseSplit.showsDetail()) return null;
        Rect detail = caseSplit.detail();
        return detail.withWidth(Math.min(detail.width(), READING_W));
    }

    private void backToDocket() {
        selectedCaseId = null;
        detailScroll = 0;
        screen.rebuild();
    }

    @Override
    boolean back() {
        // The visit page closes first, then the case returns to the docket.
        if (openVisit != 0) {
            closeVisitPage();
            return true;
        }
        if (caseSplit == null || caseSplit.back() == null) return false;
        backToDocket();
        return true;
    }

    /**
     * The bring-a-case button. It offers each ground that has something to bring, and is refused with a
     * reason when none has.
     */
    private void buildBringButton(Rect cell) {
        // The options are gathered at build time, and the button's lambda keeps them. They are
        // only as fresh as the last rebuild.
        List<ChoiceModal.Option> grounds = new ArrayList<>();
        List<ChoiceModal.Option> offences = accusable();
        List<ChoiceModal.Option> debts = debtors();
        List<ChoiceModal.Option> promises = promises();
        if (!offences.isEmpty()) {
            grounds.add(new ChoiceModal.Option(I18n.get("polis.ui.ground_trespass"),
                "TRESPASS", Plural.get("polis.ui.ground_trespass_note", offences.size())));
        }
        if (!debts.isEmpty()) {
            grounds.add(new ChoiceModal.Option(I18n.get("polis.ui.ground_debt"),
                "DEBT", Plural.get("polis.ui.ground_debt_note", debts.size())));
        }
        if (!promises.isEmpty()) {
            grounds.add(new ChoiceModal.Option(I18n.get("polis.ui.ground_promise"),
                "PROMISE", Plural.get("polis.ui.ground_promise_note", promises.size())));
        }
        PolisButton bring = new PolisButton(cell, Component.translatable("polis.ui.bring_case"),
            PolisButton.Style.PRIMARY, () -> {
                // With one ground available, the picker is skipped and the target question comes
                // straight away.
                if (grounds.size() == 1) {
                    pickTarget(grounds.get(0).value(), offences, debts, promises);
                } else {
                    screen.push(new ChoiceModal("polis.ui.bring_case", grounds,
                        ground -> pickTarget(ground, offences, debts, promises)));
                }
            }).icon("gavel");
        // With nothing to bring, the button stays but is refused with the reason. PROVOCATION is
        // never offered here.
        bring.refused(grounds.isEmpty()
            ? Component.translatable("polis.ui.why_no_grounds") : null);
        screen.addWidget(bring);
    }

    /** A ground chosen, ask who it is against. */
    private void pickTarget(String ground, List<ChoiceModal.Option> offences,
                            List<ChoiceModal.Option> debts, List<ChoiceModal.Option> promises) {
        switch (ground) {
            case "DEBT" -> ask(debts, CourtPane::claim);
            case "PROMISE" -> ask(promises, CourtPane::dispute);
            // Any ground other than DEBT and PROMISE goes through the trespass list and is sent as
            // case_file with the chosen value.
            default -> ask(offences, (String visit) -> screen.sendSimple("case_file", visit));
        }
    }

    /** Claim a debt: a bare payer id, or a contract and term index joined by '#'. */
    private static void claim(String subject) {
        // The last '#' splits the subject, so only the part after it is read as the term index.
        // For example, "abc#3" claims term 3 of contract "abc". An index that does not parse is
        // sent as 0.
        int cut = subject.lastIndexOf('#');
        // With no '#', or one only at the very start, the whole subject is sent as a plain payer
        // id.
        if (cut <= 0) {
            Net.toServer(new PolisPayloads.SimpleAction("case_debt", subject));
            return;
        }
        Net.toServer(new PolisPayloads.ContractAction("claim_debt", subject.substring(0, cut), "", "", "",
            number(subject.substring(cut + 1)), 0));
    }

    /** Ask which target to bring the case against, and confirm before sending. */
    private void ask(List<ChoiceModal.Option> choices, Consumer<String> send) {
        // An empty list asks nothing. The bring button only offers grounds whose lists are
        // non-empty.
        if (choices.isEmpty()) return;
        if (choices.size() == 1) {
            // A single target is confirmed directly, without a picker.
            ChoiceModal.Option chosen = choices.get(0);
            screen.confirmComplaint(chosen.label(), () -> send.accept(chosen.value()));
            return;
        }
        screen.push(new ChoiceModal("polis.ui.bring_case", choices, picked -> {
                // The picked value is matched back to its option to get the label for the
                // confirmation. If two options share a value, the first one's label is used.
                for (ChoiceModal.Option option : choices) {
                    if (option.value().equals(picked)) {
                        screen.confirmComplaint(option.label(), () -> send.accept(picked));
                        return;
                    }
                }
            }));
    }

    /** Dispute a promise, given as contract and term index joined by '#'. */
    private static void dispute(String subject) {
        int cut = subject.lastIndexOf('#');
        // A promise always needs a contract and a term, so a subject without '#' sends nothing.
        if (cut <= 0) return;
        Net.toServer(new PolisPayloads.ContractAction("dispute", subject.substring(0, cut), "", "", "",
            number(subject.substring(cut + 1)), 0));
    }

    /** Everyone a trespass case can be brought against, with the weight of their offences summed. */
    static List<ChoiceModal.Option> accusable() {
        Map<String, Integer> weight = new LinkedHashMap<>();
        Map<String, String> visitToName = new LinkedHashMap<>();
        for (String row : ClientState.offences()) {
            String[] c = row.split(";");
            // Only rows with at least 11 fields and "h" in field 9 count. A row whose field 8 is
            // true is skipped.
            if (c.length < 11 || !c[9].equals("h")) continue;
            if (Boolean.parseBoolean(c[8])) continue;
            // An offence already brought in an open case is not offered again.
            if (alreadyBroughtOn(c)) continue;
            // Weights are summed per value of field 10, and the first row's field 1 gives the
            // label. For example, rows weighing 3 and 5 for the same key offer one option weighing
            // 8.
            weight.merge(c[10], number(c[7]), Integer::sum);
            visitToName.putIfAbsent(c[10], c[1]);
        }
        List<ChoiceModal.Option> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : weight.entrySet()) {
            String name = visitToName.get(e.getKey());
            out.add(new ChoiceModal.Option(name, e.getKey(),
                Plural.get("polis.ui.case_weight", e.getValue())));
        }
        return out;
    }

    /**
     * Everyone who owes you or a group you can bind: plain debts by payer, then collectible contract terms.
     * A debtor already brought on is not offered again.
     */
    private static List<ChoiceModal.Option> debtors() {
        UUID me = ClientState.selfId();
        if (me == null) return List.of();
        Map<UUID, Integer> owed = new LinkedHashMap<>();
        Map<UUID, String> name = new LinkedHashMap<>();
        for (ClientState.Debt debt : ClientState.debts()) {
            // Plain debts are summed per payer. Two debts of 40 and 60 from one payer show as a
            // single option for 100.
            if (me.equals(debt.payer())) continue; // you owe yourself nothing
            owed.merge(debt.payer(), debt.owed(), Integer::sum);
            name.putIfAbsent(debt.payer(), debt.payerName());
        }
        List<ChoiceModal.Option> out = new ArrayList<>();
        for (var entry : owed.entrySet()) {
            String who = name.get(entry.getKey());
            // Plain debts are checked against open DEBT cases with an empty subject. A case over a
            // contract therefore does not hide the plain debt, and the reverse holds too.
            if (alreadyBrought("DEBT", who, "")) continue;
            out.add(new ChoiceModal.Option(who, entry.getKey().toString(),
                Currency.format(entry.getValue())));
        }
        List<UUID> mine = standingFor(me);
        long now = ClientState.now();
        for (Contract contract : ClientState.contracts()) {
            for (int i = 0; i < contract.terms().size(); i++) {
                Term term = contract.terms().get(i);
                // The collectible rule comes from CourtService, and is given the client's clock
                // and the contract's last decision.
                if (!CourtService.collectible(contract, term, now, ClientState.lastDecisionOn(contract.id()))) continue;
                // Only terms owed to you, or to a group you can bind, are offered.
                if (!mine.contains(term.creditor())) continue;
                String payer = contract.nameOf(term.debtor());
                if (alreadyBrought("DEBT", payer, contract.id())) continue;
                // The value is "contractId#index", which claim() splits again at the last '#'.
                out.add(new ChoiceModal.Option(payer, contract.id() + "#" + i,
                    I18n.get("polis.ui.debt_under",
                        Currency.format(term.remaining()), contract.id())));
            }
        }
        return out;
    }

    /** Who you can bring a matter for: yourself, and every group you can bind. */
    private static List<UUID> standingFor(UUID me) {
        List<UUID> mine = new ArrayList<>();
        mine.add(me);
        for (Group held : ClientState.myGroups()) {
            // A group is included only when you may bind it, not merely because you belong to it.
            if (held.canBind(me)) mine.add(held.id());
        }
        return mine;
    }

    /** Disputable promise terms held by you or a group you can bind; the value is contract#index. */
    private static List<ChoiceModal.Option> promises() {
        UUID me = ClientState.selfId();
        if (me == null) return List.of();
        List<UUID> mine = standingFor(me);
        long now = ClientState.now();
        List<ChoiceModal.Option> out = new ArrayList<>();
        for (Contract contract : ClientState.contracts()) {
            for (int i = 0; i < contract.terms().size(); i++) {
                Term term = contract.terms().get(i);
                if (!CourtService.disputable(contract, term, now, ClientState.lastDecisionOn(contract.id()))) continue;
                if (!mine.contains(term.creditor())) continue;
                String debtor = contract.nameOf(term.debtor());
                if (alreadyBrought("PROMISE", debtor, contract.id())) continue;
                out.add(new ChoiceModal.Option(debtor, contract.id() + "#" + i, term.text()));
            }
        }
        return out;
    }

    /** Whether you already have an open case on this ground, against this name, over this subject. */
    private static boolean alreadyBrought(String ground, String accused, String subject) {
        for (String raw : ClientState.cases()) {
            String[] c = raw.split(";");
            if (c.length < 19 || !ClientState.caseOpen(c)) continue;
            if (!broughtByMe(c)) continue;
            if (!ground(c).equals(ground)) continue;
            // The accused name is compared without regard to case. The subject must match exactly,
            // with an empty subject standing for a plain debt.
            if (!c[2].equalsIgnoreCase(accused)) continue;
            if (!field(c, 24).equals(subject)) continue;
            return true;
        }
        return false;
    }

    /** Whether an open trespass case already joins this offence's complainant and accused. */
    private static boolean alreadyBroughtOn(String[] offence) {
        for (String raw : ClientState.cases()) {
            String[] c = raw.split(";");
            if (c.length < 19 || !ClientState.caseOpen(c)) continue;
            if (!ground(c).equals("TRESPASS")) continue;
            // Matched by ids when both rows carry them.
            ClientState.CaseParties ends = ClientState.casePartiesOf(c);
            // When both the offence row and the case carry ids, the match is decided by ids alone.
            // A mismatch moves on without falling back to names.
            if (offence.length > 13 && ends != null && ends.complainant() != null && ends.accused() != null) {
                if (offence[13].equals(String.valueOf(ends.complainant()))
                    && offence[10].equals(String.valueOf(ends.accused()))) return true;
                continue;
            }
            // Otherwise by names.
            if (c[1].equals(offence[2]) && c[2].equals(offence[1])) return true;
        }
        return false;
    }

    /** The labels of the case actions on offer, in button order; both measuring and building read them. */
    private List<String> actKeys(String[] c) {
        List<String> rites = new ArrayList<>();
        if (c == null) return rites;
        if (mayExile(c)) {
            rites.add("polis.ui.exile_yes");
            rites.add("polis.ui.exile_no");
        }
        if (mayAnswerExile(c)) rites.add("polis.ui.exile_answer");
        if (ClientState.caseOpen(c) && mayWithdraw(c)
            && !ground(c).equals("PROVOCATION")) rites.add("polis.ui.withdraw_case");
        if (mayState(c)) rites.add("polis.ui.state_case");
        if (mayContest(c)) rites.add("polis.ui.contest_case");
        if (mayDefend(c)) rites.add("polis.ui.defend");
        if (mayRecuse(c)) rites.add("polis.ui.recuse");
        return rites;
    }

    private static boolean mayExile(String[] c) {
        // Exile is open only on a convicted case with field 8 true, field 17 false, and the exile
        // window still running.
        boolean open = c[7].equals("CONVICTED") && Boolean.parseBoolean(c[8])
            && !Boolean.parseBoolean(c[17]) && exileOpen(c);
        // A row that carries the server's own answer is taken at its word.
        if (c.length > 37) return open && Boolean.parseBoolean(c[37]);
        // Otherwise a party to the case does not vote on exile.
        return open && !partyToIt(c);
    }

    private static boolean mayAnswerExile(String[] c) {
        return c[7].equals("CONVICTED") && Boolean.parseBoolean(c[8])
            && !Boolean.parseBoolean(c[17]) && exileOpen(c) && namesMe(c);
    }

    private static boolean mayContest(String[] c) {
        return ClientState.caseOpen(c) && Boolean.parseBoolean(field(c, 54));
    }

    private static boolean mayDefend(String[] c) {
        // A short row carries no flag, and the accused may always defend.
        return ClientState.caseOpen(c) && namesMe(c) && (c.length <= 43 || Boolean.parseBoolean(c[43]));
    }

    private static boolean mayState(String[] c) {
        return ground(c).equals("PROVOCATION") && ClientState.caseOpen(c)
            && mayWithdraw(c) && Boolean.parseBoolean(field(c, 43));
    }

    private static boolean mayRecuse(String[] c) {
        return ClientState.caseOpen(c) && Boolean.parseBoolean(field(c, 41));
    }

    private static boolean exileOpen(String[] c) {
        long lapsed = stamp(field(c, 33));
        // A window stamp of 0, missing or unparseable, counts as closed. So does one already past
        // the client's clock.
        return lapsed > 0 && lapsed > ClientState.now();
    }

    private static boolean partyToIt(String[] c) {
        return namesMe(c) || broughtByMe(c) || Boolean.parseBoolean(field(c, 29));
    }

    /** Height the action buttons need (0 when none is offered). */
    private int actsHeight(String[] c, int width) {
        List<String> rites = actKeys(c);
        if (rites.isEmpty()) return 0;
        // The 6 is the gap left between the buttons and whatever sits below them.
        return screen.buttonsFor(width, 18, rites.toArray(String[]::new)).height() + 6;
    }

    /** You sit on this case and have already answered. */
    private static boolean answered(String[] c) {
        return ClientState.caseOpen(c) && Boolean.parseBoolean(c[13]) && Boolean.parseBoolean(c[14]);
    }

    /** The height the decision area needs under the reading. */
    private int decisionHeight(String[] c, Rect window) {
        // This must agree with both buildDecision and drawDecision. The reading above is cut short
        // by exactly this height, so a mismatch leaves a gap or draws over the reading. A worked
        // example in the framed layout: a two-line question and an 18-high button row come to 18 +
        // 2*10 + 6 + 18 + 6 + 6 = 74.
        if (c == null) return 0;
        boolean strip = framedDecision(window);
        // The framed box pads 6 on each side, so its text wraps 12 narrower than the window.
        int body = Math.max(0, window.width() - 12);
        if (myVote(c)) {
            int rows = votes(voteWidth(window)).height();
            return strip ? 18 + question(c, body).size() * 10 + 6 + rows + 6 + 6 : rows + 6;
        }
        // An answer already given gets a quiet note, but only in the framed layout.
        if (answered(c) && strip) return 6 + Math.max(11, answeredLines(body).size() * 10) + 6 + 6;
        return 0;
    }

    private List<String> question(String[] c, int width) {
        return Ui.wrap(font(), I18n.get("polis.ui.decision_question",
            c[2]), width, QUESTION_LINES);
    }

    /** The answered note wraps beside its check mark. */
    private List<String> answeredLines(int width) {
        return Ui.wrap(font(), I18n.get("polis.ui.decision_answered"),
            Math.max(1, width - PolisButton.markRoom()), QUESTION_LINES);
    }

    private static boolean framedDecision(Rect window) {
        // Below DECISION_ROOM the decision is just the buttons, with no heading, question or
        // answered note.
        return window.height() >= DECISION_ROOM;
    }

    /** A framed vote sits within its box's padding; a flat one takes the reading's width. */
    private static int voteWidth(Rect window) {
        return framedDecision(window) ? Math.max(0, window.width() - 12) : window.width();
    }

    private Ui.Buttons votes(int width) {
        // Each of the two buttons carries a picture, so both picture rooms are set aside before
        // the width is shared out.
        return screen.evenFor(Math.max(0, width - PolisButton.pictureRoom() * 2),
            18, "polis.ui.guilty", "polis.ui.not_guilty");
    }

    private void buildCaseActions(Rect detail) {
        String[] c = selectedCase();
        int decision = decisionHeight(c, detail);
        int strip = actsHeight(c, detail.width());
        // With no buttons and no decision, nothing is pinned and the reading keeps the whole
        // detail.
        if (decision + strip <= 0) return;

        // Pinned to the foot of the detail, below the scrolling reading.
        Rect foot = detail.bottom(decision + strip);
        buildActs(c, foot.withHeight(strip));
        buildDecision(c, detail, foot.belowTop(strip), decision);
    }

    /** The guilty / not guilty buttons, when you have a vote to give. */
    private void buildDecision(String[] c, Rect window, Rect where, int height) {
        if (height <= 0) return;
        // An answered note is drawn, not built, so only a live vote adds widgets.
        if (!myVote(c)) return;
        String id = c[0];
        boolean strip = framedDecision(window);
        Ui.Buttons row = votes(voteWidth(window));
        Rect band = strip ? where.inset(6, 0) : where;
        // The buttons sit on the bottom of the band, 6 up from its foot, or 12 up when framed.
        // That keeps them inside the well drawn by drawDecision.
        Rect[] cells = row.fill(band.aboveBottom(6 + (strip ? 6 : 0)).bottom(row.height()));
        screen.addWidget(new PolisButton(cells[0], Component.translatable("polis.ui.guilty"),
            PolisButton.Style.SECONDARY, () -> screen.sendSimple("case_guilty", id))
            .icon("seal_broken"));
        screen.addWidget(new PolisButton(cells[1], Component.translatable("polis.ui.not_guilty"),
            PolisButton.Style.SECONDARY, () -> screen.sendSimple("case_clear", id))
            .icon("seal_ok"));
    }

    private void buildActs(String[] c, Rect where) {
        List<String> rites = actKeys(c);
        if (rites.isEmpty()) return;
        String id = c[0];
        Ui.Buttons row = screen.buttonsFor(where.width(), 18, rites.toArray(String[]::new));
        Rect[] cells = row.into(where.withHeight(row.height()));

        // Cells are taken in actKeys order. Each branch below must test the same condition, in the
        // same place, as its key in actKeys.
        int n = 0;
        if (mayExile(c)) {
            String accusedName = c[2];
            screen.addWidget(new PolisButton(cells[n++], Component.translatable("polis.ui.exile_yes"),
                PolisButton.Style.DANGER, () -> screen.push(new ConfirmModal("polis.ui.exile_yes",
                    Component.translatable("polis.ui.confirm_exile", accusedName), "polis.ui.exile_yes", true,
                    () -> screen.sendSimple("case_exile", id)))));
            screen.addWidget(new PolisButton(cells[n++], Component.translatable("polis.ui.exile_no"),
                PolisButton.Style.SECONDARY, () -> screen.sendSimple("case_spare", id)));
        }
        // The convict's written answer to the exile vote.
        if (mayAnswerExile(c)) {
            screen.addWidget(new PolisButton(cells[n++], Component.translatable("polis.ui.exile_answer"),
                PolisButton.Style.PRIMARY, () -> screen.push(new PromptModal("polis.ui.exile_answer",
                    "polis.ui.hint_exile_answer", null, "polis.ui.exile_answer",
                    a -> screen.sendSimple("case_exile_answer", id + ";" + a)))));
        }
        if (mayState(c)) {
            screen.addWidget(new PolisButton(cells[n++], Component.translatable("polis.ui.state_case"),
                PolisButton.Style.PRIMARY, () -> screen.push(new PromptModal("polis.ui.state_case",
                    "polis.ui.hint_statement", null, "polis.ui.state_case",
                    a -> screen.sendSimple("case_statement", id + ";" + a)))));
        }
        // This repeats the withdraw test in actKeys exactly. If one of the two changes alone, the
        // cell count and the button count stop agreeing.
        if (ClientState.caseOpen(c) && mayWithdraw(c) && !ground(c).equals("PROVOCATION")) {
            screen.addWidget(new PolisButton(cells[n++], Component.translatable("polis.ui.withdraw_case"),
                PolisButton.Style.DANGER, () -> screen.push(new ConfirmModal("polis.ui.withdraw_case",
                    Component.translatable("polis.ui.confirm_withdraw"), "polis.ui.withdraw_case", true,
                    () -> screen.sendSimple("case_withdraw", id)))));
        }
        if (mayContest(c)) {
            screen.addWidget(new PolisButton(cells[n++], Component.translatable("polis.ui.contest_case"),
                PolisButton.Style.PRIMARY, () -> screen.sendSimple("case_contest", id)));
        }
        if (mayDefend(c)) {
            screen.addWidget(new PolisButton(cells[n++], Component.translatable("polis.ui.defend"),
                PolisButton.Style.PRIMARY, () -> screen.push(new PromptModal("polis.ui.defend",
                    "polis.ui.hint_defence", null, "polis.ui.defend",
                    a -> screen.sendSimple("case_defend", id + ";" + a)))));
        }
        if (mayRecuse(c)) {
            screen.addWidget(new PolisButton(cells[n++], Component.translatable("polis.ui.recuse"),
                PolisButton.Style.SECONDARY, () -> screen.push(new ConfirmModal("polis.ui.recuse",
                    Component.translatable("polis.ui.confirm_recuse"), "polis.ui.recuse", false,
                    () -> screen.sendSimple("case_recuse", id)))));
        }
    }

    /** How many visits the case was brought over; the listed ids may be fewer. */
    private static int caseVisitTotal(String[] c, int shown) {
        // A missing or unparseable total reads as 0, and the number of listed ids then stands.
        int total = number(field(c, 32));
        return Math.max(total, shown);
    }

    /** The visit ids a case lists; one unparseable entry discards them all. */
    private static List<Long> caseVisits(String[] c) {
        List<Long> ids = new ArrayList<>();
        // Field 21 holds comma-separated visit ids. Rows of 21 fields or fewer, or with an empty
        // field, list none.
        if (c == null || c.length < 22 || c[21].isEmpty()) return ids;
        try {
            for (String visit : c[21].split(",")) ids.add(Long.parseLong(visit.trim()));
        } catch (NumberFormatException notAField) {
            // One bad entry empties the whole list, so a partly read list never opens the wrong
            // visit.
            return List.of();
        }
        return ids;
    }

    private void openCaseEvidence(List<Long> ids, String[] c, int total) {
        // The visit opens directly only when exactly one id is listed and the total is 1. With
        // more visits on the case than listed, the picker shows even for one id, so "1 of N" stays
        // visible.
        if (ids.size() == 1 && total == 1) {
            openVisitPage(bareCard(c, ids.get(0)), ids.get(0), "");
            return;
        }
        // Several visits: pick which to open.
        List<ChoiceModal.Option> choices = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            choices.add(new ChoiceModal.Option(I18n.get("polis.ui.evidence_visit",
                i + 1, total), String.valueOf(ids.get(i)), ""));
        }
        screen.push(new ChoiceModal("polis.ui.evidence", choices, picked -> {
            long visitId = Long.parseLong(picked);
            openVisitPage(bareCard(c, visitId), visitId, "");
        }));
    }

    /** A card for a visit known only by its id on the case row. */
    private static SessionCard.Card bareCard(String[] c, long visitId) {
        // The case's stamp is in milliseconds, and the card takes seconds.
        long filed = stamp(field(c, 20)) / 1000;
        return new SessionCard.Card(String.valueOf(visitId), idOrNull(field(c, 36)), c[2], "", "PLAYER", null,
            filed, filed, OffenceKind.Severity.LOW, List.of(), 0, 0);
    }

    /** The tariff as a table: each act's count, weight and points, then time off and the total. */
    private void drawTariffTable(Gfx gfx, Ui.Column column, CaseTariff tariff) {
        net.minecraft.client.gui.Font font = font();
        boolean capped = false;
        // The max marker's column is reserved only when some line is capped.
        for (CaseTariff.Line line : tariff.lines()) capped |= line.capped();

        final int stake = 28;
        final int weight = 18;
        final int points = 28;
        final int rowH = 12;
        String marker = I18n.get("polis.ui.tariff_max");
        int markerRoom = capped ? font.width(marker) + 3 : 0;
        int inner = column.width() - 6 - 6;
        // Labels get whatever the fixed columns leave, and wrap rather than run over them.
        int labelRoom = Math.max(16, inner - stake - weight - points - markerRoom - 3 * 3);

        List<List<String>> labels = new ArrayList<>();
        // The height is measured before drawing, so the well fits. Each row adds 10 per extra
        // wrapped label line, then there is the rule, the optional time-off row and the total row.
        int lineHeight = 3 + 3;
        for (CaseTariff.Line line : tariff.lines()) {
            List<String> wrapped = Ui.wrap(font, LogText.act(line.kind()), labelRoom, 2);
            labels.add(wrapped);
            lineHeight += rowH + (wrapped.size() - 1) * 10;
        }
        lineHeight += 4 + (tariff.timeOff() > 0 ? rowH : 0) + rowH;
        Rect block = column.row(lineHeight);
        Skin.well(gfx, block);

        int x = block.x() + 6;
        int y = block.y() + 3;
        // Count and points are right-aligned against these edges, while the weight is left-aligned
        // after the count.
        int stakeRight = x + labelRoom + 3 + stake;
        int weightX = stakeRight + 3;
        int pointsRight = weightX + weight + 3 + points;
        for (int i = 0; i < tariff.lines().size(); i++) {
            CaseTariff.Line line = tariff.lines().get(i);
            List<String> wrapped = labels.get(i);
            int row = y + 2;
            for (int part = 0; part < wrapped.size(); part++) {
                gfx.text(font, wrapped.get(part), x, row + part * 10, 0xFFF2EFE6);
            }
            String stakeText = String.valueOf(line.count());
            gfx.text(font, stakeText, stakeRight - font.width(stakeText), row, 0xFFA6A196);
            gfx.text(font, "\u00D7" + line.weight(), weightX, row, 0xFF8F8A7F);
            String pointText = String.valueOf(line.points());
            gfx.text(font, pointText, pointsRight - font.width(pointText), row, 0xFFF2EFE6);
            if (line.capped()) {
                gfx.text(font, marker, pointsRight + 3, row, 0xFF8F8A7F);
            }
            y += rowH + (wrapped.size() - 1) * 10;
        }

        y += 3;
        gfx.fill(x, y, block.right() - 6, y + 1, 0xFF232320);
        y += 1;
        if (tariff.timeOff() > 0) {
            String off = "-" + tariff.timeOff();
            gfx.text(font, I18n.get("polis.ui.tariff_time_off"),
                x, y + 2, 0xFFA6A196);
            gfx.text(font, off, pointsRight - font.width(off), y + 2, 0xFFA6A196);
            y += rowH;
        }
        String total = String.valueOf(tariff.total());
        gfx.text(font, I18n.get("polis.ui.tariff_total"), x, y + 2, 0xFFF2EFE6);
        gfx.text(font, total, pointsRight - font.width(total), y + 2, 0xFFF6B45C);
    }

    private void drawVisitCards(Gfx gfx, Ui.Column column, String[] c) {
        // Each visit as a card, with a heading whenever the day changes.
        List<CaseTariff.Visit> visits = CaseTariff.visits(field(c, 59));
        if (visits.isEmpty()) {
            drawVisitsDoor(gfx, column, c);
            return;
        }
        int total = caseVisitTotal(c, visits.size());
        Rect head = column.row(12, 3);
        Ui.heading(gfx, font(), head,
            I18n.get("polis.ui.case_what_happened"));
        Ui.numberRight(gfx, font(), head,
            Plural.get("polis.ui.chip_visits", total), 0xFF8F8A7F);

        UUID accused = idOrNull(field(c, 36));
        String accusedName = c[2];
        // at starts null, so the first visit always gets a day heading.
        LocalDate at = null;
        for (CaseTariff.Visit visit : visits) {
            LocalDate day = LogText.day(visit.from());
            if (!day.equals(at)) {
                at = day;
                Ui.text(gfx, font(), column.row(11, 3), LogText.heading(day), 0xFFA6A196);
            }
            SessionCard.Card card = SessionCard.of(visit, accused, accusedName);
            Rect plate = column.row(40, 3);
            String hover = "case-visit:" + visit.id();
            boolean held = gfx.pointerIn(plate);
            SessionCard.draw(gfx, font(), plate, card, screen.hover(hover, held), false,
                screen.hoverX(), screen.hoverY());
            // Each card is offered as a click target that opens its visit in the page, with the
            // visit's own dimension.
            offer(plate, () -> openVisitPage(card, visit.id(), visit.dimension()));
        }
    }

    @Override
    void draw(Gfx gfx, int mouseX, int mouseY) {
        // Click targets are laid out again by this frame's reading.
        hits.clear();
        readingWindow = null;

        // An empty docket draws only the welcome, whose button was already placed by build().
        if (emptyBody != null) {
            EmptyState.draw(gfx, font(), emptyBody, EMPTY);
            return;
        }

        if (casesBody == null || caseSplit == null) return;
        if (caseList != null) drawDocket(gfx, mouseX, mouseY);
        Rect detail = caseDetail();
        if (detail != null && openVisit != 0) visitPage().draw(gfx, font(), mouseX, mouseY);
        else if (detail != null) drawCaseDetail(gfx, detail);
    }

    private void drawDocket(Gfx gfx, int mouseX, int mouseY) {
        List<Line> rows = docket();
        boolean pill = pills(caseList.width() - 20);
        // Laid out without a scrollbar first; if the list overflows, it is laid out again in the narrower width.
        caseRows.bind(caseList, rows, line -> lineHeight(line, caseList.width(), pill));
        int rail = caseRows.overflows() ? 6 : 0;
        int width = caseList.width() - rail;
        // Pills are judged again against the narrower width. With no rail, the first answer
        // stands.
        boolean asPills = rail == 0 ? pill : pills(width - 20);
        if (rail > 0) caseRows.bind(caseList, rows, line -> lineHeight(line, width, asPills));

        screen.listGround(gfx, caseRows, mouseX, mouseY);
        gfx.enableScissor(caseList.x(), caseList.y(), caseList.right(), caseList.bottom());
        // The head id is used only when a detail is shown. With the list alone, no card is lit
        // unless a case is actually selected.
        String head = caseSplit.showsDetail() ? firstCaseId(rows) : "";
        for (int i = 0; i < rows.size(); i++) {
            Rect row = caseRows.rowAt(i);
            if (!caseRows.showing(row)) continue;
            row = row.withWidth(width);
            Line line = rows.get(i);
            if (line.heading()) drawBandHead(gfx, row, line);
            else if (line.isCase()) drawCaseCard(gfx, row, line, head, asPills, mouseX, mouseY);
            else drawRecorded(gfx, row, line.party(), mouseX, mouseY);
        }
        gfx.disableScissor();
    }

    /** A docket line's height: a heading, a case card, or a recorded party. */
    private int lineHeight(Line line, int rowWidth, boolean pill) {
        if (line.heading()) return BAND_H;
        if (!line.isCase()) return RECORD_H;
        // This measures the card with the same shapeOf that drawCaseCard uses, so the list's row
        // heights and the drawn cards always agree.
        return cardHeight(shapeOf(line.fields(), rowWidth, pill));
    }

    /** The first case on the docket: the one shown when nothing is selected. */
    private static String firstCaseId(List<Line> rows) {
        for (Line line : rows) if (line.isCase()) return line.fields()[0];
        return "";
    }

    /** A band's name and its count. */
    private void drawBandHead(Gfx gfx, Rect row, Line line) {
        Rect base = row.bottom(10).withHeight(9);
        // The count keeps its room; a long band name is cut rather than run over it.
        String count = String.valueOf(line.count());
        int countWidth = font().width(count);
        // The heading gets the width left after the count and a 6 gap. With very narrow rows it is
        // clamped at 0.
        Ui.heading(gfx, font(), base.withWidth(Math.max(0, base.width() - countWidth - 6)),
            I18n.get(line.band().key));
        Ui.numberRight(gfx, font(), base, count, line.band().colour);
    }

    /** How a case card is laid out, measured once and used by both the height and the draw. */
    private record CardShape(boolean splitParties, List<String> ground, String role, String when, boolean clockBeside) {
        /** Whether the card needs a line for the role or a clock that did not fit beside the ground. */
        boolean meta() {
            return !role.isEmpty() || (!when.isEmpty() && !clockBeside);
        }
    }

    private CardShape shapeOf(String[] c, int rowWidth, boolean pill) {
        int padX = 10;
        int innerW = Math.max(0, rowWidth - padX * 2);
        // Without pills, the dot needs only 3 of reserve.
        int stateReserve = pill ? Ui.badgeWidth(font(), stateWord(c[7])) : 3;
        int mastW = Math.max(1, innerW - stateReserve - 6);

        Party[] parties = partiesOf(c);
        // Both parties on one line when they fit, otherwise one under the other.
        boolean split = partyWidth(parties[0]) + 3 + ARROW_W + 3 + partyWidth(parties[1]) > mastW;
        String when = whenWords(c);
        String role = roleWord(c);

        String ground = groundWords(c);
        // The clock sits beside the ground only when there is no role line and both fit.
        int groundRow = Math.max(1, innerW - ICON - 3);
        // The clock goes beside the ground only when there is no role line, both fit on one row,
        // and the ground keeps at least half the row. Otherwise it moves to the meta line. For
        // example, with a 100-wide row, a 40-wide ground never shares it with the clock.
        boolean beside = when.isEmpty() || (role.isEmpty()
            && font().width(ground) + 6 + font().width(when) <= groundRow
            && font().width(ground) >= groundRow / 2);
        int findW = beside && !when.isEmpty() ? groundRow - font().width(when) - 6 : groundRow;
        List<String> lines = Ui.wrap(font(), ground, Math.max(1, findW), 2);
        return new CardShape(split, lines, role, when, beside);
    }

    /** The width of one party on the card's first line: face, gap, name. */
    private int partyWidth(Party party) {
        return Avatar.outer(CARD_FACE) + 3 + font().width(party.name());
    }

    /** The ground lines, never shorter than the icon beside them. */
    private static int groundHeight(CardShape shape) {
        return Math.max(ICON, shape.ground().size() * 10);
    }

    /**
     * For example, with parties on one line, one or two ground lines (the ground is at least 16
     * high) and no meta line, the height comes to 5 + PARTY_H + 2 + 16 + 0 + 6 + 4 = PARTY_H + 33.
     */
    private static int cardHeight(CardShape shape) {
        return CARD_TOP + (shape.splitParties() ? 2 : 1) * PARTY_H + 2
            + groundHeight(shape) + (shape.meta() ? 10 : 0) + METER_ROOM + CARD_FOOT;
    }

    /** One docket card: parties, state, ground, role and clock, and the vote meter of an open case. */
    private void drawCaseCard(Gfx gfx, Rect row, Line line, String headCaseId,
                              boolean pill, int mouseX, int mouseY) {
        String[] c = line.fields();
        // With nothing selected, the first case is lit, because that is the one the detail shows.
        boolean selected = c[0].equals(selectedCaseId)
            || (selectedCaseId == null && c[0].equals(headCaseId));
        int band = line.band().colour;
        Skin.card(gfx, row, screen.hover("case:" + c[0], row.contains(mouseX, mouseY)), selected, band);
        // A stripe in the band's colour down the left edge.
        gfx.fill(row.x() + 1, row.y() + 2, row.x() + 3, row.bottom() - 2, band);

        int padX = 10;
        CardShape shape = shapeOf(c, row.width(), pill);
        int x = row.x() + padX;
        int innerW = Math.max(0, row.width() - padX * 2);
        int y = row.y() + CARD_TOP;

        // The state: a pill where the width allows, otherwise a dot named on hover.
        String state = stateWord(c[7]);
        int stateWidth = pill ? Ui.badgeWidth(font(), state) : 3;
        int mastW = Math.max(0, innerW - stateWidth - 6);

        boolean open = ClientState.caseOpen(c);
        int accent = open ? 0xFFF2EFE6 : 0xFFA6A196;
        Party[] parties = partiesOf(c);
        if (shape.splitParties()) {
            int bottom = y + PARTY_H;
            drawParty(gfx, parties[0], x, y, mastW, accent);
            drawArrow(gfx, x, bottom + (Avatar.outer(CARD_FACE) - ARROW_H) / 2, 0xFF8F8A7F);
            // The accused is indented past the arrow on the second line and loses that width from
            // its room.
            drawParty(gfx, parties[1], x + ARROW_W + 3, bottom, mastW - ARROW_W - 3, accent);
        } else {
            int after1 = drawParty(gfx, parties[0], x, y, mastW, accent);
            int arrowX = x + after1 + 3;
            drawArrow(gfx, arrowX, y + (Avatar.outer(CARD_FACE) - ARROW_H) / 2, 0xFF8F8A7F);
            int colStart = arrowX + ARROW_W + 3;
            drawParty(gfx, parties[1], colStart, y, x + mastW - colStart, accent);
        }
        Rect firstLine = new Rect(x, y, innerW, Avatar.outer(CARD_FACE));
        if (pill) Skin.pill(gfx, font(), firstLine.right() - stateWidth, y + 1, state, stateColour(c[7]));
        else drawStateDot(gfx, firstLine, state, stateColour(c[7]));

        y += (shape.splitParties() ? 2 : 1) * PARTY_H + 2;

        // The ground, led by its icon.
        drawGroundIcon(gfx, c, x, y);
        int textX = x + ICON + 3;
        int textW = Math.max(0, x + innerW - textX);

        // A single ground line is nudged down 3 so that it centres against the 16-high icon.
        int findY = shape.ground().size() == 1 ? y + 3 : y;
        int findColour = open ? 0xFFA6A196 : 0xFF8F8A7F;
        int whenColour = open ? 0xFFA6A196 : 0xFF8F8A7F;

        int runW = shape.clockBeside() && !shape.when().isEmpty()
            ? textW - font().width(shape.when()) - 6 : textW;
        for (int i = 0; i < shape.ground().size(); i++) {
            Ui.fitted(gfx, font(), shape.ground().get(i), textX, findY + i * 10, runW, findColour);
        }
        // When the ground was cut short, hovering it shows the whole text.
        String whole = groundWords(c);
        Rect halfLine = new Rect(textX, findY, Math.max(0, runW), shape.ground().size() * 10);
        // The full ground is offered as a tooltip only when it needs more than the two lines the
        // card gives it.
        if (gfx.pointerIn(halfLine) && Ui.lineCount(font(), whole, Math.max(1, runW)) > 2) {
            gfx.offerTooltipForNextFrame(Component.literal(whole),
                gfx.pointerX(), gfx.pointerY());
        }
        if (shape.clockBeside() && !shape.when().isEmpty()) {
            Ui.numberRight(gfx, font(), new Rect(textX, findY, textW, 9), shape.when(), whenColour);
        }
        y += groundHeight(shape);

        // The role line, with the clock at its right when the clock did not fit beside the ground.
        if (shape.meta()) {
            Rect meta = new Rect(x, y, innerW, 9);
            int roleW = innerW;
            if (!shape.clockBeside() && !shape.when().isEmpty()) {
                Ui.numberRight(gfx, font(), meta, shape.when(), whenColour);
                roleW = innerW - font().width(shape.when()) - 6;
            }
            Ui.fitted(gfx, font(), shape.role(), x, y, Math.max(0, roleW), band);
            y += 10;
        }

        // The share of the bench that has answered.
        int eligible = number(field(c, 27));
        // The meter needs a positive bench count, which keeps the division from dividing by zero.
        // Field 26 is how many have answered.
        if (open && eligible > 0) {
            Skin.meter(gfx, new Rect(x, y + 3, innerW, 3),
                (float) number(field(c, 26)) / eligible, stateColour(c[7]));
        }
    }

    /** One party on a card: face then name. Returns the width used. */
    private int drawParty(Gfx gfx, Party party, int x, int y, int space, int colour) {
        final int face = CARD_FACE;

        // No room for the face means nothing is drawn.
        if (space < Avatar.outer(face)) return 0;

        // A group shows a pennant in place of a face.
        if (party.group()) {
            Avatar.empty(gfx, x, y, face);
            drawPennant(gfx, x, y);
        } else {
            Avatar.draw(gfx, party.id(), party.name(), x, y, face, false);
        }
        int nameX = x + Avatar.outer(face) + 3;
        int fit = Math.max(0, x + space - nameX);
        int nameY = y + 1;
        Ui.fitted(gfx, font(), party.name(), nameX, nameY, fit, colour);
        // The width used is the face plus the name as actually fitted, so the arrow follows the
        // visible name, not its full width.
        return Avatar.outer(face) + 3 + Math.min(fit, font().width(party.name()));
    }

    /** A small pennant on a mast, standing for a group. */
    private static void drawPennant(Gfx gfx, int x, int y) {
        gfx.fill(x + 3, y + 2, x + 4, y + 9, 0xFFA6A196);
        gfx.fill(x + 4, y + 2, x + 8, y + 5, 0xFFE0842A);
    }

    /** A small right-pointing arrow between the parties. */
    private static void drawArrow(Gfx gfx, int x, int y, int colour) {
        // The arrow fills a 7 by 5 box, which matches ARROW_W and ARROW_H.
        gfx.fill(x, y + 2, x + 7, y + 3, colour);
        gfx.fill(x + 4, y, x + 5, y + 1, colour);
        gfx.fill(x + 5, y + 1, x + 6, y + 2, colour);
        gfx.fill(x + 5, y + 3, x + 6, y + 4, colour);
        gfx.fill(x + 4, y + 4, x + 5, y + 5, colour);
    }

    private void drawGroundIcon(Gfx gfx, String[] c, int x, int y) {
        gfx.icon(groundSprite(c), x, y);
        if (gfx.pointerIn(new Rect(x, y, ICON, ICON))) {
            gfx.setTooltipForNextFrame(Component.literal(groundName(c)),
                gfx.pointerX(), gfx.pointerY());
        }
    }

    /** A holder's record against you: name, when, visit count and points. Clicking it opens the visits. */
    private void drawRecorded(Gfx gfx, Rect row, Recorded recorded,
                              int mouseX, int mouseY) {
        boolean hovered = row.contains(mouseX, mouseY);
        // Live records and settled ones take their own stripe colour.
        int accent = recorded.live() ? 0xFFD4644F : recorded.settled() ? 0xFF8F8A7F : Band.RECORDED.colour;
        Skin.card(gfx, row, screen.hover("recorded:" + recorded.holder(), hovered), false, accent);
        gfx.fill(row.x() + 1, row.y() + 2, row.x() + 3, row.bottom() - 2, accent);
        int padX = 10;
        int x = row.x() + padX;
        int innerW = Math.max(0, row.width() - padX * 2);
        int y = row.y() + CARD_TOP;
        gfx.icon("plot", x, y + 2);
        int textX = x + ICON + 3;
        int textW = Math.max(0, x + innerW - textX);
        String when = recorded.live() ? I18n.get("polis.ui.offence_now")
            : Ui.ago(ClientState.now(), recorded.latest());
        // The name is cut short of the time at its right.
        int whenWidth = font().width(when);
        Ui.fitted(gfx, font(), recorded.holder(), textX, y, Math.max(0, textW - whenWidth - 6),
            recorded.settled() ? 0xFFA6A196 : 0xFFF2EFE6);
        Ui.numberRight(gfx, font(), new Rect(textX, y, textW, 9), when,
            recorded.live() ? 0xFFD4644F : 0xFF8F8A7F);
        String saying = Plural.get("polis.ui.chip_visits", recorded.visits().size())
            + " · " + Plural.get("polis.ui.recorded_points", recorded.points());
        if (recorded.settled()) {
            saying += " · " + I18n.get("polis.ui.recorded_before_court");
        }
        Ui.fitted(gfx, font(), saying, textX, y + 10, textW, 0xFFA6A196);
        if (hovered) {
            gfx.offerTooltipForNextFrame(
                Component.translatable("polis.ui.evidence_open"), mouseX, mouseY);
        }
    }

    /** Whether state pills fit, decided once for the whole list against the widest state word. */
    private boolean pills(int rowWidth) {
        int widest = 0;
        for (CaseState state : CaseState.values()) {
            widest = Math.max(widest, Ui.badgeWidth(font(), stateWord(state.name())));
        }
        // One answer serves every card, so all states use pills or all use dots. A pill needs half
        // the row width, with 6 to spare, for the widest state word. For example, a widest badge
        // of 40 needs a row of at least 92.
        return widest + 6 <= rowWidth / 2;
    }

    private void drawStateDot(Gfx gfx, Rect row, String word, int colour) {
        int right = row.right() - 3;
        int mid = row.y() + 3;
        gfx.fill(right, mid, right + 3, mid + 3, colour);
        // Hovering the dot names the state.
        Rect hit = new Rect(right - 3, row.y(), 6, row.height());
        if (gfx.pointerIn(hit)) {
            gfx.offerTooltipForNextFrame(Component.literal(word), gfx.pointerX(), gfx.pointerY());
        }
    }

    /** The ground line's text, shared by the measure and the draw. */
    private static String groundWords(String[] c) {
        String named = groundName(c);
        // Promises and provocations carry no weight to count.
        return ground(c).equals("PROMISE") || ground(c).equals("PROVOCATION")
            ? named
            : Plural.get("polis.ui.ground_weight", c[3], named, c[3]);
    }

    /** Time until the hearing of an open case, otherwise how long ago it was filed. */
    private static String whenWords(String[] c) {
        long at = stamp(field(c, 28));
        long now = ClientState.now();
        // An open case with a hearing still ahead counts down to it. Anything else shows the time
        // since filing from field 20, or nothing for rows of 20 fields or fewer.
        if (ClientState.caseOpen(c) && at > now) {
            return I18n.get("polis.ui.case_in",
                Ui.duration(at - now));
        }
        return c.length >= 21 ? Ui.ago(now, stamp(c[20])) : "";
    }

    private void drawCaseDetail(Gfx gfx, Rect detail) {
        String[] c = selectedCase();
        if (c == null) {
            EmptyState.draw(gfx, font(), detail, EmptyState.Spec.of("gavel",
                "polis.ui.no_cases", "polis.ui.no_cases_hint"));
            return;
        }

        int model = decisionHeight(c, detail);
        int stage = actsHeight(c, detail.width());
        Rect body = readingView(detail, c);
        if (body != null) {
            readingWindow = body;
            // The clamp uses detailHeight from the previous frame, because this frame's height is
            // only known after drawReading returns. After the case changes, the first frame may
            // clamp against the old height.
            detailScroll = Math.max(0, Math.min(detailScroll, maxDetailScroll(body)));
            boolean barShown = maxDetailScroll(body) > 0;
            // The column is made practically unbounded in height (2^20), so the reading lays
            // itself out in full. The scissor below cuts it to the visible body.
            Rect column = new Rect(body.x(), body.y() - detailScroll,
                Math.max(0, body.width() - (barShown ? 6 : 0)), 1 << 20);
            // Outside the reading, it is drawn without the pointer so nothing in it lights up.
            Gfx under = gfx.pointerIn(body) ? gfx
                : new Gfx(gfx.raw());
            gfx.enableScissor(body.x(), body.y(), body.right(), body.bottom());
            detailHeight = drawReading(under, column, c);
            gfx.disableScissor();
            Skin.scrollbar(gfx, new Rect(body.right() - 3, body.y(), 3, body.height()),
                detailHeight, detailScroll, gfx.pointerIn(body));
        }

        drawDecision(gfx, c, detail, model, stage);
    }

    /** The part of the detail left for the reading above the actions and decision, or null when none is. */
    private Rect readingView(Rect window, String[] c) {
        // The reading gets whatever the decision and the action strip leave. When they fill the
        // detail, there is no reading and no scroll.
        Rect body = window.aboveBottom(decisionHeight(c, window) + actsHeight(c, window.width()));
        return body.height() <= 0 || body.width() <= 0 ? null : body;
    }

    private int maxDetailScroll(Rect body) {
        return Math.max(0, detailHeight - body.height());
    }

    /** A click target, offered only where it overlaps the visible reading. */
    private void offer(Rect rect, Runnable action) {
        Rect body = readingWindow;
        // A target entirely above or below the visible reading is dropped. Scrolled-away plates
        // and links would otherwise still take clicks through the list or the buttons.
        if (body == null || rect.bottom() <= body.y() || rect.y() >= body.bottom()) return;
        hits.add(new Hit(rect, action));
    }

    /** The open case, laid out and drawn in one pass. Returns the height used. */
    private int drawReading(Gfx gfx, Rect inner, String[] c) {
        Ui.Column composition = new Ui.Column(inner);

        String state = stateWord(c[7]);
        // The state pill never takes more than half the width.
        int badgeRoom = Math.max(0, inner.width() / 2);
        // The pill is capped at half the width, so the ground name always keeps the other half
        // less the icon.
        int badgeWidth = Math.min(Ui.badgeWidth(font(), state), badgeRoom);
        Rect lead = composition.row(16, 6);
        drawGroundIcon(gfx, c, lead.x(), lead.y());
        int headY = lead.y() + 3;
        Ui.fitted(gfx, font(), groundName(c), lead.x() + ICON + 3, headY,
            Math.max(0, lead.width() - ICON - 3 - badgeWidth - 6), 0xFFF2EFE6);
        Skin.pill(gfx, font(), lead.right() - badgeWidth, headY, state, stateColour(c[7]),
            badgeRoom);

        drawParties(gfx, composition, c);

        drawTracker(gfx, composition, c);

        drawWhereItStands(gfx, composition, c);

        Ui.divider(gfx, inner.x(), composition.cursor(), inner.right());
        composition.gap(6);

        section(gfx, composition, "polis.ui.sec_evidence");
        switch (ground(c)) {
            case "DEBT" -> drawDebtEvidence(gfx, composition, inner, c);
            case "PROMISE" -> drawPromiseEvidence(gfx, composition, c);
            case "PROVOCATION" -> drawProvocationEvidence(gfx, composition, inner, c);
            default -> drawVisitEvidence(gfx, composition, inner, c);
        }

        composition.gap(6);
        section(gfx, composition, "polis.ui.sec_defence");
        drawDefence(gfx, composition, c);

        composition.gap(6);
        section(gfx, composition, "polis.ui.sec_tariff");
        drawTariff(gfx, composition, c);

        List<LinkItem> links = related(c);
        if (!links.isEmpty()) {
            composition.gap(6);
            section(gfx, composition, "polis.ui.sec_related");
            drawLinks(gfx, composition, links);
        }

        // Only a convicted case with field 8 true and field 17 false shows the exile passage.
        if (Boolean.parseBoolean(c[8]) && c[7].equals("CONVICTED")
            && !Boolean.parseBoolean(c[17])) {
            composition.gap(6);
            // While the exile vote is open only the rule is shown; the count follows once it closes.
            if (exileOpen(c)) {
                Ui.paragraph(gfx, font(), composition,
                    I18n.get("polis.ui.case_exile_open",
                        days(604800000L), ClientState.courtRule(ClientState.CourtRule.EXILE_NEEDED),
                        70), 0xFFD4644F, 12);
            } else {
                screen.line(gfx, composition, 11,
                    I18n.get("polis.ui.case_exile_count",
                        c[15], c[16]), 0xFFD4644F);
            }
            // The convict's own answer to the exile vote.
            String answer = field(c, 46);
            if (!answer.isEmpty()) {
                Ui.paragraph(gfx, font(), composition,
                    I18n.get("polis.ui.case_exile_answer", answer),
                    0xFFA6A196, 12);
            }
        }

        if (Boolean.parseBoolean(field(c, 44))) {
            composition.gap(6);
            Ui.paragraph(gfx, font(), composition,
                I18n.get("polis.ui.case_exile_lifted"), 0xFFA6A196, 12);
        }
        return composition.cursor() - inner.y();
    }

    /** A section heading. */
    private void section(Gfx gfx, Ui.Column column, String key) {
        Ui.heading(gfx, font(), column.row(12, 3),
            I18n.get(key));
    }

    /** The two party plates: side by side with an arrow between when wide enough, stacked otherwise. */
    private void drawParties(Gfx gfx, Ui.Column column, String[] c) {
        Party[] parties = partiesOf(c);
        int gap = 13;
        // Each plate takes half of the column less the 13 gap the arrow sits in. Below PLATE_MIN
        // each, the plates stack.
        int each = (column.width() - gap) / 2;
        if (each >= PLATE_MIN) {
            Rect side = column.row(PLATE_H, 6);
            drawPlate(gfx, side.withWidth(each), parties[0], "polis.ui.side_complainant", c[0]);
            drawArrow(gfx, side.x() + each + 3, side.y() + (PLATE_H - ARROW_H) / 2, 0xFF8F8A7F);
            drawPlate(gfx, new Rect(side.right() - each, side.y(), each, PLATE_H),
                parties[1], "polis.ui.side_accused", c[0]);
        } else {
            drawPlate(gfx, column.row(PLATE_H, 3), parties[0], "polis.ui.side_complainant", c[0]);
            drawPlate(gfx, column.row(PLATE_H, 6), parties[1], "polis.ui.side_accused", c[0]);
        }
    }

    /** A party's plate: face or banner, role caption and name; clickable when the party has a page. */
    private void drawPlate(Gfx gfx, Rect plate, Party party, String role, String caseId) {
        String where = party.link();
        boolean lit = where != null && gfx.pointerIn(plate);
        if (where != null) {
            // The hover key joins the case id and the role, so the two plates of a case light
            // separately.
            Skin.plate(gfx, plate, screen.hover("plate:" + caseId + role, lit));
            offer(plate, () -> screen.follow(where));
        } else {
            Skin.well(gfx, plate);
        }

        int padX = 3;
        int padY = 3;
        int icon = PLATE_FACE;
        int iconX = plate.x() + padX;
        int iconY = plate.y() + padY;

        if (party.group()) {
            Skin.frame(gfx, new Rect(iconX, iconY, Avatar.outer(icon), Avatar.outer(icon)), 0xFF050505);
            gfx.icon("banner", iconX + 1, iconY + 1);
        } else {
            Avatar.draw(gfx, party.id(), party.name(), iconX, iconY, icon,
                party.id() != null && Faces.online(party.id()));
        }

        int textX = iconX + Avatar.outer(icon) + 3;
        int textW = Math.max(0, plate.right() - padX - textX);
        Ui.fitted(gfx, font(), I18n.get(role), textX, iconY, textW, 0xFF8F8A7F);
        int nameY = iconY + 9 + 1;
        Ui.fitted(gfx, font(), party.name(), textX, nameY, textW,
            lit ? 0xFFF6B45C : 0xFFF2EFE6);

        if (lit) {
            gfx.setTooltipForNextFrame(Component.literal(party.name()),
                Component.translatable(party.group()
                    ? "polis.ui.holder_open_group" : "polis.ui.holder_open_profile"),
                gfx.pointerX(), gfx.pointerY());
        }
    }

    /** The case's progress: filed, hearing, then finding or the outcome. */
    private void drawTracker(Gfx gfx, Ui.Column column, String[] c) {
        boolean open = ClientState.caseOpen(c);
        String mark = sealOf(c[7]);
        String[] words = {
            I18n.get("polis.ui.step_filed"),
            I18n.get("polis.ui.step_hearing"),
            open ? I18n.get("polis.ui.step_finding")
                : stateWord(c[7]) };
        // An open case points at the hearing step. A closed one points at the third step, which is
        // then labelled with its state.
        int at = open ? 1 : 2;
        Tracker.draw(gfx, font(), column.row(Tracker.height(false, true, mark != null), 6),
            words, null, at, stateColour(c[7]), true, mark);
    }

    private void drawWhereItStands(Gfx gfx, Ui.Column column, String[] c) {
        if (!ClientState.caseOpen(c)) {
            // Why a closed case ended.
            switch (c[7]) {
                case "LAPSED" -> Ui.paragraph(gfx, font(), column,
                    I18n.get("polis.ui.case_why_lapsed",
                        days(518400000L)), 0xFF8F8A7F, 12);
                case "WITHDRAWN" -> Ui.paragraph(gfx, font(), column,
                    I18n.get("polis.ui.case_why_withdrawn"),
                    0xFF8F8A7F, 12);
                case "VOIDED" -> Ui.paragraph(gfx, font(), column,
                    I18n.get("polis.ui.case_why_voided"),
                    0xFF8F8A7F, 12);
                default -> screen.line(gfx, column, 11,
                    I18n.get("polis.ui.case_votes",
                        c[10], c[11]), 0xFFA6A196);
            }
            // Default, assembly and unanswered notes are added after the reason. The assembly and
            // unanswered notes are left out for lapsed, withdrawn and voided cases.
            if (Boolean.parseBoolean(field(c, 51))) {
                Ui.paragraph(gfx, font(), column,
                    I18n.get("polis.ui.case_by_default"), 0xFFA6A196, 12);
            } else if (Boolean.parseBoolean(field(c, 52))
                && !"LAPSED".equals(c[7]) && !"WITHDRAWN".equals(c[7])
                && !"VOIDED".equals(c[7])) {
                Ui.paragraph(gfx, font(), column,
                    I18n.get("polis.ui.case_heard_assembly"),
                    0xFF8F8A7F, 12);
            }
            if (Boolean.parseBoolean(field(c, 39)) && !"LAPSED".equals(c[7])
                && !"WITHDRAWN".equals(c[7]) && !"VOIDED".equals(c[7])) {
                Ui.paragraph(gfx, font(), column,
                    I18n.get("polis.ui.case_unanswered"), 0xFF8F8A7F, 12);
            }
            // An amount of 0, missing or unparseable, shows no lien.
            int owed = number(field(c, 42));
            if (owed > 0) {
                Ui.paragraph(gfx, font(), column,
                    I18n.get("polis.ui.case_lien",
                        Currency.format(owed)), 0xFFF6B45C, 12);
            }
            return;
        }

        int before = number(field(c, 26));
        int eligible = number(field(c, 27));

        // A dormant case only says how long until it wakes.
        if (ClientState.caseDormant(c)) {
            Ui.paragraph(gfx, font(), column, I18n.get(
                "polis.ui.case_dormant_wait",
                Ui.duration(Math.max(0, stamp(field(c, 55)) - ClientState.now()))),
                0xFFA6A196, 12);
            return;
        }

        drawSilence(gfx, column, c);

        // The bench floor sent with the case, or the current one when the row carries none.
        String lodged = field(c, 53);
        // For example, a floor of 5 with 3 eligible reports 2 seats short and stops there.
        int floor = lodged.isEmpty() ? ClientState.benchFloor() : number(lodged);

        if (eligible < floor) {
            Ui.paragraph(gfx, font(), column,
                Plural.get("polis.ui.case_no_bench", floor - eligible,
                    floor - eligible, eligible), 0xFFD4644F, 12);
            return;
        }

        if (Boolean.parseBoolean(field(c, 52))) {
            Ui.paragraph(gfx, font(), column,
                Plural.get("polis.ui.case_assembly", floor),
                0xFF8F8A7F, 12);
        }

        String votes = I18n.get("polis.ui.case_answered", before, eligible);
        screen.line(gfx, column, 11, 3, votes, 0xFFA6A196);
        if (eligible > 0) {
            Skin.meter(gfx, column.row(3, 6), (float) before / eligible, stateColour(c[7]));
        }

        String judges = field(c, 34);
        if (!judges.isEmpty()) {
            drawJudges(gfx, column, judges);
        }
        // Judges who recused themselves from this case.
        String seated = field(c, 40);
        if (!seated.isEmpty()) {
            Ui.paragraph(gfx, font(), column,
                I18n.get("polis.ui.case_recused", seated),
                0xFF8F8A7F, 12);
        }
        long hears = stamp(field(c, 28));
        long now = ClientState.now();
        if (Boolean.parseBoolean(field(c, 38))) {
            Ui.paragraph(gfx, font(), column, I18n.get(
                "polis.ui.case_awaiting_accused", Ui.duration(Math.max(0, hears - now))),
                0xFF8F8A7F, 12);
        } else if (hears > now) {
            Ui.paragraph(gfx, font(), column,
                I18n.get("polis.ui.case_hearing_open",
                    Ui.duration(hears - now)), 0xFF8F8A7F, 12);
        }
    }

    /** Whether the accused has contested, or a warning that silence may decide the case by default. */
    private void drawSilence(Gfx gfx, Ui.Column column, String[] c) {
        if (Boolean.parseBoolean(field(c, 50))) {
            Ui.paragraph(gfx, font(), column,
                I18n.get("polis.ui.case_contested"), 0xFFA6A196, 12);
            return;
        }
        if (mayContest(c) && Boolean.parseBoolean(field(c, 56))) {
            Ui.paragraph(gfx, font(), column,
                I18n.get("polis.ui.case_default_warning"), 0xFFF6B45C, 12);
        }
    }

    /** The bench as chips, linked to a player wherever the name resolves to a seat. */
    private void drawJudges(Gfx gfx, Ui.Column column, String judges) {
        if (judges.isEmpty()) return;
        Map<String, UUID> resolved = new LinkedHashMap<>();
        // A name held by more than one seat links to the first such seat.
        for (ClientState.SeatRow seat : ClientState.benchSeats()) resolved.putIfAbsent(seat.name(), seat.player());
        int lineWidth = column.width();
        Rect line = null;
        int at = 0;
        // The bench is a comma list with any spaces after the commas ignored. Empty names are
        // skipped.
        for (String name : judges.split(",\\s*")) {
            if (name.isEmpty()) continue;
            // A chip is never wider than the column.
            int width = Math.min(EntityChip.width(font(), name), column.width());
            // A chip that would run past the right edge starts a new row. The first chip always
            // opens a row.
            if (line == null || at + width > lineWidth) {
                line = column.row(EntityChip.HEIGHT, 3);
                at = 0;
            }
            UUID who = resolved.get(name);
            EntityChip chip = who == null ? new EntityChip(null, name, "") : new EntityChip(who, name);
            Rect mark = chip.draw(gfx, font(), line.x() + at, line.y(), width);
            if (who != null) offer(mark, () -> screen.follow(Link.player(who)));
            at += width + 3;
        }
        column.gap(3);
    }

    private void drawDefence(Gfx gfx, Ui.Column column, String[] c) {
        String defence = field(c, 19);
        // The defence is shown quoted in a well, beside a shield.
        if (defence.isEmpty()) {
            Ui.paragraph(gfx, font(), column, I18n.get("polis.ui.defence_none"), 0xFF8F8A7F, 12);
        } else {
            int room = Math.max(1, column.width() - 18 - ICON);
            // The quoted defence wraps to at most 12 lines.
            List<String> lines = Ui.wrap(font(), "“" + defence + "”", room, 12);
            Rect block = column.row(Math.max(ICON, lines.size() * 10) + 12);
            Skin.well(gfx, block);
            gfx.icon("shield", block.x() + 6, block.y() + 6);
            int textX = block.x() + 12 + ICON;
            for (int i = 0; i < lines.size(); i++) {
                Ui.fitted(gfx, font(), lines.get(i), textX, block.y() + 6 + i * 10, room, 0xFF7CC7EF);
            }
        }
    }

    /** The fine and ban, then how the points were totalled. */
    private void drawTariff(Gfx gfx, Ui.Column column, String[] c) {
        if (ground(c).equals("PROMISE")) {
            Ui.paragraph(gfx, font(), column,
                I18n.get("polis.ui.case_no_tariff"), 0xFFD4644F, 12);
            return;
        }
        if (ground(c).equals("PROVOCATION")) {
            Ui.paragraph(gfx, font(), column,
                I18n.get("polis.ui.case_provocation_outcome"),
                0xFFA6A196, 12);
            return;
        }
        int fine = number(c[5]);
        int termination = number(c[6]);
        String shownFine = Currency.format(fine);
        // The ban field counts minutes. For example, 90 shows as 5,400,000 ms formatted as a
        // duration. 0 or less shows as no ban.
        String shownTime = termination > 0
            ? Ui.duration(termination * 60000L)
            : I18n.get("polis.ui.tariff_no_ban");
        int fineColour = fine > 0 ? 0xFFF6B45C : 0xFF8F8A7F;
        int timeColour = termination > 0 ? 0xFFD4644F : 0xFF8F8A7F;
        int h = 25;
        // Side by side when each half is wide enough, stacked otherwise.
        boolean sidebyside = (column.width() - 6) / 2 >= TARIFF_MIN;
        Rect tile = column.row((sidebyside ? h : h * 2 + 3) + 12, 3);
        Skin.well(gfx, tile);
        Rect inner = tile.inset(6, 6);
        if (sidebyside) {
            int half = (inner.width() - 6) / 2;
            Ui.stat(gfx, font(), inner.withWidth(half),
                I18n.get("polis.ui.tariff_fine"), shownFine, fineColour);
            Ui.stat(gfx, font(), inner.rightOf(half + 6),
                I18n.get("polis.ui.tariff_ban"), shownTime, timeColour);
        } else {
            Ui.stat(gfx, font(), inner,
                I18n.get("polis.ui.tariff_fine"), shownFine, fineColour);
            Ui.stat(gfx, font(), inner.belowTop(h + 3),
                I18n.get("polis.ui.tariff_ban"), shownTime, timeColour);
        }
        String sum = Plural.get("polis.ui.recorded_points", c[3]);
        // Priors are added only when field 4 is not literally "0". An empty field still adds them.
        if (!c[4].equals("0")) {
            sum += " \u00B7 " + Plural.get("polis.ui.case_priors", c[4]);
        }
        Ui.paragraph(gfx, font(), column, sum, 0xFFA6A196, 12);
        Ui.paragraph(gfx, font(), column,
            I18n.get("polis.ui.tariff_note"), 0xFF8F8A7F, 12);
    }

    private void drawDecision(Gfx gfx, String[] c, Rect window, int model, int stage) {
        if (model <= 0) return;
        // In the flat layout the buttons built by buildDecision are all there is, so nothing is
        // drawn here.
        if (!framedDecision(window)) return;
        // The box takes the decision's share of the foot, sits below the action strip, and stops 6
        // short of the bottom. This matches the layout buildCaseActions used for the buttons.
        Rect box = window.bottom(model + stage).belowTop(stage).aboveBottom(6);
        Skin.well(gfx, box);
        Rect inner = box.inset(6, 6);

        if (!myVote(c)) {
            // Already answered: a check mark and a note.
            Glyphs.draw(gfx, Glyphs.Mark.CHECK, inner.x() + 5, inner.y() + 5, 0xFFF2EFE6);
            List<String> lines = answeredLines(inner.width());
            int textX = inner.x() + PolisButton.markRoom();
            for (int i = 0; i < lines.size(); i++) {
                Ui.fitted(gfx, font(), lines.get(i), textX, inner.y() + 1 + i * 10,
                    Math.max(0, inner.right() - textX), 0xFFA6A196);
            }
            return;
        }

        Ui.Column content = new Ui.Column(inner);
        Ui.heading(gfx, font(), content.row(9, 3),
            I18n.get("polis.ui.sec_decision"));
        for (String line : question(c, inner.width())) {
            Ui.text(gfx, font(), content.row(10), line, 0xFFF2EFE6);
        }
    }

    /** A link shown under the reading: icon, label, hover key and what it opens. */
    private record LinkItem(String icon, String label, String id, Runnable open) {}

    private List<LinkItem> related(String[] c) {
        List<LinkItem> items = new ArrayList<>();
        String contract = field(c, 24);
        // The contract link appears only when the id resolves on the client.
        if (!contract.isEmpty() && ClientState.byId(contract) != null) {
            items.add(new LinkItem("scroll", I18n.get("polis.ui.related_contract"),
                "contract", () -> screen.follow(Link.contract(contract))));
        }

        // The map link appears only when one of the case's visits is found among the client's
        // offence rows.
        int[] turf = visitPlace(caseVisits(c));
        if (turf != null) {
            items.add(new LinkItem("plot", I18n.get("polis.ui.related_map"),
                "map", () -> screen.follow(Link.plot(turf[0], turf[1]))));
        }
        return items;
    }

    /** Where the first of these visits that appears in the offence rows took place. */
    private static int[] visitPlace(List<Long> visits) {
        if (visits.isEmpty()) return null;
        for (String line : ClientState.offences()) {
            String[] c = line.split(";");
            if (c.length < 5) continue;
            for (long id : visits) {
                // Fields 3 and 4 of the matching offence row give the plot's coordinates.
                if (c[0].equals(String.valueOf(id))) return new int[] { number(c[3]), number(c[4]) };
            }
        }
        return null;
    }

    /** A counted fact about the case, drawn as a pill. */
    private record Chip(String text, int colour) {}

    private void drawLinks(Gfx gfx, Ui.Column column, List<LinkItem> items) {
        net.minecraft.client.gui.Font font = font();
        int face = LINK_H;
        // The cursor starts at the full width so that the first item always opens a new row.
        int x = column.width();
        Rect line = null;
        for (LinkItem item : items) {
            int width = Math.min(column.width(), face + 1 + font.width(item.label()) + 6);
            if (line == null || x + width > column.width()) {
                line = column.row(face, 3);
                x = 0;
            }
            Rect chip = new Rect(line.x() + x, line.y(), width, face);
            boolean lit = gfx.pointerIn(chip);
            Skin.plate(gfx, chip, screen.hover("court-link:" + item.id(), lit));
            gfx.icon(item.icon(), chip.x() + 2, chip.y() + 2);
            int textX = chip.x() + 2 + ICON + 3;
            int room = Math.max(0, chip.right() - 3 - textX);
            Ui.fitted(gfx, font, item.label(), textX, chip.y() + 5 + 1, room,
                lit ? 0xFFF6B45C : 0xFFF2EFE6);
            offer(chip, item.open());
            x += width + 3;
        }
    }

    private void drawVisitEvidence(Gfx gfx, Ui.Column column, Rect inner, String[] c) {
        // A trespass row carrying a tariff is shown as the table and its visit cards.
        CaseTariff tariff = ground(c).equals("TRESPASS")
            ? CaseTariff.read(field(c, 57), field(c, 58), number(c[3])) : null;
        if (tariff != null) {
            drawTariffTable(gfx, column, tariff);
            column.gap(6);
            drawVisitCards(gfx, column, c);
            return;
        }

        // Otherwise the acts summary as chips.
        String[] act = c[18].split("/");
        // The summary in field 18 is split on '/'. With fewer than 7 parts no chips are drawn and
        // no visits link is offered.
        if (act.length < 7) return;
        List<Chip> chips = new ArrayList<>();
        add(chips, act, 0, "polis.ui.chip_visits", 0xFFA6A196);
        add(chips, act, 1, "polis.ui.chip_depth", 0xFFA6A196);
        add(chips, act, 2, "polis.ui.chip_minutes", 0xFFA6A196);
        act(chips, act, 6, "polis.ui.chip_kills", OffenceKind.KILL);
        act(chips, act, 8, "polis.ui.chip_exploded", OffenceKind.BLOCK_EXPLODED);
        act(chips, act, 9, "polis.ui.chip_fires", OffenceKind.FIRE_SET);
        act(chips, act, 10, "polis.ui.chip_buckets", OffenceKind.FLUID_POURED);
        act(chips, act, 7, "polis.ui.chip_taken", OffenceKind.ITEM_TAKEN);
        act(chips, act, 11, "polis.ui.chip_forced", OffenceKind.CONTAINER_BROKEN);
        act(chips, act, 3, "polis.ui.chip_broken", OffenceKind.BLOCK_BROKEN);
        act(chips, act, 12, "polis.ui.chip_creatures", OffenceKind.MOB_KILLED);
        act(chips, act, 5, "polis.ui.chip_chests", OffenceKind.CONTAINER_OPENED);
        act(chips, act, 13, "polis.ui.chip_frames", OffenceKind.DECOR_BROKEN);
        act(chips, act, 14, "polis.ui.chip_fields", OffenceKind.FARMLAND_TRAMPLED);
        act(chips, act, 4, "polis.ui.chip_placed", OffenceKind.BLOCK_PLACED);
        act(chips, act, 16, "polis.ui.chip_picked", OffenceKind.ITEM_PICKED);
        act(chips, act, 17, "polis.ui.chip_entries", OffenceKind.ENTRY);
        add(chips, act, 15, "polis.ui.chip_present_before", 0xFFA6A196);

        drawChips(gfx, column, inner, chips);
        drawVisitsDoor(gfx, column, c);
    }

    /** A link that opens the case's visits. */
    private void drawVisitsDoor(Gfx gfx, Ui.Column column, String[] c) {
        List<Long> ids = caseVisits(c);
        if (ids.isEmpty()) return;
        final int total = caseVisitTotal(c, ids.size());

        column.gap(3);
        drawLinks(gfx, column, List.of(new LinkItem("evidence",
            I18n.get("polis.ui.case_visits_open"), "evidence",
            () -> openCaseEvidence(ids, c, total))));
    }

    private static void act(List<Chip> chips, String[] act, int column, String key,
                            OffenceKind kind) {
        add(chips, act, column, key, Palette.of(kind.severity()));
    }

    private static void add(List<Chip> chips, String[] act, int column, String key, int colour) {
        // Indexes past the end of the summary are skipped, so a short summary just shows fewer
        // chips.
        if (column >= act.length) return;
        int count = number(act[column]);
        if (count > 0) chips.add(new Chip(Plural.get(key, count), colour));
    }

    /** Chips as pills, wrapped onto as many rows as they need. */
    private void drawChips(Gfx gfx, Ui.Column column, Rect inner, List<Chip> chips) {
        if (chips.isEmpty()) {
            screen.line(gfx, column, 11,
                I18n.get("polis.ui.chip_none"), 0xFF8F8A7F);
            return;
        }

        final int h = CHIP_H;
        int x = inner.x();
        Rect row = null;
        for (Chip chip : chips) {
            int width = Ui.badgeWidth(font(), chip.text());
            // The first chip, and any chip that would pass the inner right edge, starts a new row.
            if (row == null || x + width > inner.right()) { row = column.row(h); x = inner.x(); }
            Skin.pill(gfx, font(), x, row.y() + 1, chip.text(), chip.colour());
            x += width + 3;
        }
    }

    private void drawDebtEvidence(Gfx gfx, Ui.Column column, Rect inner, String[] c) {
        String owed = Currency.format(number(field(c, 23)));
        String contract = field(c, 24);
        List<Chip> chips = new ArrayList<>();

        chips.add(new Chip(contract.isEmpty()
            ? I18n.get("polis.ui.ev_debt", owed)
            : I18n.get("polis.ui.ev_contract_debt", owed, contract), 0xFFF6B45C));
        drawChips(gfx, column, inner, chips);
        Ui.paragraph(gfx, font(), column,
            I18n.get("polis.ui.ev_debt_note"), 0xFFA6A196, 12);
    }

    /** A provocation case: the window it covers, any visit evidence in it, then the complainant's statement. */
    private void drawProvocationEvidence(Gfx gfx, Ui.Column column, Rect inner, String[] c) {
        int near = number(field(c, 47));
        String radius = field(c, 48);
        Ui.paragraph(gfx, font(), column,
            Plural.get("polis.ui.ev_provocation_window", near, near, radius),
            0xFFA6A196, 12);
        // Visit evidence is shown only when the window counted some, in field 47.
        if (near > 0) drawVisitEvidence(gfx, column, inner, c);

        String statement = field(c, 49);
        column.gap(3);
        Ui.paragraph(gfx, font(), column, statement.isEmpty()
            ? I18n.get("polis.ui.ev_no_statement")
            : I18n.get("polis.ui.ev_statement", statement),
            statement.isEmpty() ? 0xFF8F8A7F : 0xFF7CC7EF, 12);
    }

    private void drawPromiseEvidence(Gfx gfx, Ui.Column column, String[] c) {
        // The disputed term, quoted as written.
        Ui.paragraph(gfx, font(), column, "“" + field(c, 25) + "”", 0xFF7CC7EF, 12);
    }

    @Override
    boolean click(int mouseX, int mouseY, int button) {
        // An open visit page takes the clicks inside it.
        if (openVisit != 0 && visitPage().contains(mouseX, mouseY)) {
            return visitPage().click(mouseX, mouseY);
        }
        // Targets drawn in the reading come next.
        if (readingWindow != null && readingWindow.contains(mouseX, mouseY)) {
            // This iterates over a copy, because an action may rebuild the screen or open a page
            // that clears or refills hits while the loop is still running.
            for (Hit hit : List.copyOf(hits)) {
                if (hit.rect().contains(mouseX, mouseY)) {
                    hit.action().run();
                    return true;
                }
            }
        }
        if (caseList == null) return false;
        Line line = caseRows.pick(mouseX, mouseY);
        // Clicks on a heading, or on nothing, fall through unhandled.
        if (line == null || line.heading()) return false;
        if (!line.isCase()) {
            openRecorded(line.party());
            return true;
        }
        selectedCaseId = line.fields()[0];
        detailScroll = 0;
        openVisit = 0;
        screen.rebuild();
        return true;
    }

    /** Open a recorded party's visits: the only one directly, otherwise through a picker. */
    private void openRecorded(Recorded party) {
        List<String[]> fields = party.visits();
        // A holder with one recorded visit opens it directly, with no picker.
        if (fields.size() == 1) {
            openRecordedVisit(fields.get(0));
            return;
        }
        List<ChoiceModal.Option> choices = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            String[] c = fields.get(i);
            choices.add(new ChoiceModal.Option(
                I18n.get("polis.ui.evidence_visit", i + 1, fields.size()),
                c[0], // the visit's id
                Plural.get("polis.ui.offence_where",
                    c[7], c[3], c[4], c[6], c[5], c[7])));
        }
        final String defendant = fields.get(0)[1];
        screen.push(new ChoiceModal("polis.ui.evidence", choices, picked -> {
            for (String[] row : fields) {
                // Every row carrying the picked id is opened, not just the first.
                if (row[0].equals(picked)) openRecordedVisit(row);
            }
        }));
    }

    /** Open one recorded visit in the visit page. */
    private void openRecordedVisit(String[] row) {
        long filed = stamp(field(row, 12)) / 1000;
        UUID accused = idOrNull(field(row, 10));
        OffenceKind.Severity severity =
            number(row[7]) > 0 ? OffenceKind.Severity.LOW : OffenceKind.Severity.NONE;
        SessionCard.Card card = new SessionCard.Card(row[0], accused, row[1], "", "PLAYER",
            null, filed, filed, severity, List.of(), number(row[7]), 0);
        openVisitPage(card, Long.parseLong(row[0]), "");
    }

    private static UUID idOrNull(String raw) {
        try {
            return raw == null || raw.isEmpty() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException malformedId) {
            return null;
        }
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        // The order matches click(): the open visit page first, then the docket list, then the
        // reading.
        if (openVisit != 0 && visitPage().contains(mouseX, mouseY)) {
            return visitPage().scroll(mouseX, mouseY, amount);
        }
        if (caseList != null && caseRows.area().contains(mouseX, mouseY)) return caseRows.scrollBy(amount);
        return scrollDetail(mouseX, mouseY, amount);
    }

    private boolean scrollDetail(double mouseX, double mouseY, double amount) {
        Rect detail = caseDetail();
        String[] c = selectedCase();
        if (detail == null || c == null) return false;
        Rect body = readingView(detail, c);
        // Only over the reading itself.
        if (body == null || !body.contains(mouseX, mouseY)) return false;
        // One scroll unit moves 30 pixels. A positive amount scrolls up. The result stays between
        // 0 and the last measured overflow.
        int next = Math.max(0, Math.min(maxDetailScroll(body), detailScroll - (int) Math.round(amount * DETAIL_STEP)));
        // Returning false when the position is unchanged lets the scroll pass on.
        if (next == detailScroll) return false;
        detailScroll = next;
        return true;
    }

    @Override
    boolean key(int keyCode) {
        int step = keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP ? -1
            : keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? 1 : 0;
        if (step == 0) return false;
        List<Line> rows = docket();
        List<Integer> cases = new ArrayList<>();
        // With no case selected, at stays -1. PolisScreen.nextIndex picks the first case from
        // there.
        int at = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).isCase()) continue;
            if (rows.get(i).fields()[0].equals(selectedCaseId)) at = cases.size();
            cases.add(i);
        }
        if (cases.isEmpty()) return false;
        int next = PolisScreen.nextIndex(at, step, cases.size());
        selectedCaseId = rows.get(cases.get(next)).fields()[0];
        detailScroll = 0;
        // Scroll the newly selected card into view.
        caseRows.reveal(cases.get(next));
        screen.rebuild();
        return true;
    }

    @Override
    void leave() {
        // The selection and any open visit are static and survive leaving the tab. Only the scroll
        // and this frame's targets are reset.
        detailScroll = 0;
        caseRows.reset();
        hits.clear();
        readingWindow = null;
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.COURT;
    }

    @Override
    boolean ownsVerticalArrows() {
        // Up and down are taken here even when no case is listed. key() then returns false.
        return true; // moves the selection between cases
    }
}
