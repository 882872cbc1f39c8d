package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Destination;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.money.Currency;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.CourtService;
import net.lordedex.server.LedgerService;
import net.lordedex.server.Naming;

/**
 * The contracts pane. Two faces on one tab: the player's own contracts and the
 * public archive, switched by segmented buttons. She drafts, invites, signs,
 * attaches terms, settles, and — when something turns — disputes or claims.
 */
final class LedgerPane extends Pane {

    /** Which face stands forward. False is the player's own contracts. */
    private static boolean registryView = false;
    private static final String DEFAULT_ITEM = "minecraft:iron_ingot";

    /** The contract open on the reading face, by id. Survives a rebuild; null means the list. */
    private static String selectedContractId;

    /** Height of a band heading in the archive. */
    private static final int BAND_H = 19;
    /** Height of a contract card with a one-line title. */
    private static final int CARD_H = 34;

    /** A band title reads as a shelf label. A line that is not a band is a contract. */
    private enum Band {
        BREACHED("polis.ui.band_breached", ContractState.BREACHED),
        BINDING("polis.ui.band_binding", ContractState.ACTIVE),
        HONOURED("polis.ui.band_honoured", ContractState.FULFILLED),
        VOID("polis.ui.band_void", ContractState.VOID);

        final String key;
        final ContractState state;

        Band(String key, ContractState state) {
            this.key = key;
            this.state = state;
        }
    }

    private record Line(Band band, int count, Contract contract) {
        boolean heading() { return contract == null; }
    }

    /** The archive's heading and card lines, kept so draw and pick agree. */
    private final ScrollList<Line> registryRows = new ScrollList<>(36, 34);

    private static String marketItemId = DEFAULT_ITEM;

    /** Which pane of one contract is up. The terms sheet reads first. */
    private static boolean showJournal = false;

    private final ScrollList<Contract> contractRows = new ScrollList<>(36, 34);

    private final ScrollList<TermLine> termRows = new ScrollList<>(22);

    /** How many lines a term's words may take before they are cut. */
    private static final int TERM_LINES = 3;
    private static final int TERM_LINE_H = 10;
    /** The status line keeps its own rhythm under the words. */
    private static final int TERM_STATUS_H = 11;

    /** The layout of one term: where its words wrap, so every pass measures the same way. */
    private record TermLine(int index, Term term, String words, List<String> lines,
                            boolean cut, int textX, int textWidth, String countdown) {
        int height() {
            // For example, three wrapped lines give 3 × 10 + 1 + 11 = 42. An empty term still
            // takes one line, giving 22, the same as the list's default row.
            return Math.max(1, lines.size()) * TERM_LINE_H + 1 + TERM_STATUS_H;
        }
    }

    /** A struck term: its remove handle, the number to strike, and the contract it stood in. */
    private record Handle(Rect where, int index, String contractId) {}

    private final List<Handle> termHandles = new ArrayList<>();

    private record Target(Rect where, String link) {}

    /** Every party and case link on the open contract, with where a press on it leads. */
    private final List<Target> partyTargets = new ArrayList<>();

    /** A journal line reads at body size, so a row is about a line tall. */
    private static final int JOURNAL_H = 15;

    private final ScrollList<String> journalRows = new ScrollList<>(JOURNAL_H);

    /** The body under the tab strip, kept so a wheel turn reaches the lists drawn in it. */
    private Rect detailBody;

    /** The page toolbar: the create button beside the wide search. */
    private static final int TOOLBAR_H = 24;

    /** The two columns of the reading face — list beside the open contract. */
    private Split split;

    /** Height of one filter button. */
    private static final int FILTER_H = 16;

    /**
     * A count room: two digits and a breathing space, so a short number never
     * shifts the labels.
     */
    private static final String COUNT_ROOM = "  99";

    /** The least height the terms or journal body may keep. */
    private static final int BODY_MIN = 22;

    /** Whether the reading face holds alone, with its way back the only command left. */
    private boolean pageAlone() {
        return Split.stacks(content) && selectedContract() != null;
    }

    /** The body below the page toolbar — all of it, once a narrow window hands the page over. */
    private Rect body() {
        // When the page stands alone, no toolbar is built, so the body takes the whole content.
        return pageAlone() ? content : content.belowTop(toolbarHeight());
    }

    /** What the page toolbar costs above the face — the search row, plus the filter row on the own face. */
    private int toolbarHeight() {
        // The own face builds a 16-high toolbar row with an 8 gap, which equals TOOLBAR_H (24). It
        // then adds the filter fold and its 6 gap, so body() starts where buildContracts leaves
        // off.
        return registryView ? TOOLBAR_H : TOOLBAR_H + filterFold(content.width()).height() + 6;
    }

    /** The filters, folded to whatever the window leaves. Width decides the rows, once, for build and draw both. */
    private Ui.Buttons filterFold(int width) {
        Shown[] all = Shown.values();
        String[] measured = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            // These strings only measure. The seated labels carry no count room. COUNT_ROOM pads
            // every button for a two-digit tally, and WAITING gets one extra space on top of that.
            measured[i] = I18n.get(all[i].key) + COUNT_ROOM + (all[i] == Shown.WAITING ? " " : "");
        }
        return Ui.even(font(), width, FILTER_H, measured);
    }

    private Split layOutSplit() {
        return PolisScreen.split(body(), selectedContract() != null);
    }

    /** The tab strip's true height at {@code width}. */
    private int tabsHeight(int width) {
        return sheetTabs(width).height();
    }

    /** The terms/journal switch, built once so the measured height and the drawn strip agree. */
    private SegmentedTabs sheetTabs(int width) {
        return screen.denseTabsFor(width, "polis.ui.terms", "polis.ui.journal");
    }

    /**
     * The reading face laid out once, so the buttons that ride it cannot drift
     * away from the dossier painted under them.
     */
    private record Sheet(Rect head, Rect verdict, int scale, Rect tracker, Rect related,
                         Rect partiesHead, Rect parties, int shownParties, Rect note,
                         Rect tabs, Rect body, Rect acts, List<String[]> cases) {}

    /** A party line: enough for a small avatar, a name, signature state, and trust. */
    private static final int PARTY_H = EntityChip.HEIGHT;
    /** The case-file strip: a quiet chevron and label per case. */
    private static final int RELATED_H = EntityChip.HEIGHT;

    /** A note line. */
    private static final int NOTE_LINE = 10;

    private Sheet sheet;

    /** The breach note's height, non-zero only when there is a culprit to name. */
    private static int noteHeight(Contract contract) {
        return contract.state() == ContractState.BREACHED && contract.culprit() != null
                ? 2 * NOTE_LINE : 0;
    }

    /** Deal out the spine, and let only the elastic parties or body give way. */
    private Sheet layOutSheet(final Contract contract, final Rect area) {
        // Zero when the viewer has no actions, for instance when she is not a party.
        final int acts = contractActionsHeight(contract, area.width());

        final Ui.Column column = new Ui.Column(area.aboveBottom(acts));
        final Rect head = column.row(13, 3);

        final String word = stateLabel(contract.state());
        final int seal = sealFor(contract.state()) == null ? 0 : 22;
        // The big state word is drawn at double scale only if it fits beside a 22-wide seal;
        // otherwise it drops to scale 1. drawContractDetail shows the seal only at scale 2.
        final int scale = Gfx.bigWidth(font(), word, 2) + seal <= area.width() ? 2 : 1;
        final Rect verdict = column.row(Gfx.bigHeight(scale), 6);

        final int strip = tabsHeight(area.width());
        // The parties, note, tabs and body come first; when height runs out the
        // lifecycle tracker gives way before the related cases do.
        final int noteH = noteHeight(contract);
        final int noteBlock = noteH > 0 ? noteH + 6 : 0;
        // This is the least the spine below the optional strips needs: the parties heading (11 +
        // 3), one party row and its 6 gap, the note block, the tab strip and its 3 gap, and a
        // 22-high body.
        final int below = 14 + PARTY_H + 6 + noteBlock + strip + 3 + 22;
        final List<String[]> cases = casesAbout(contract);
        final int relatedBlock = cases.isEmpty() ? 0 : RELATED_H + 6;

        Rect tracker = null;
        // The tracker's test also counts the related block. Related cases therefore keep their
        // room when only one of the two fits.
        if (column.remaining() >= Tracker.height(true) + 6 + relatedBlock + below) {
            tracker = column.row(Tracker.height(true), 6);
        }
        Rect related = null;
        if (relatedBlock > 0 && column.remaining() >= relatedBlock + below) {
            related = column.row(RELATED_H, 6);
        }

        final Rect partiesHead = column.row(11, 3);
        // The party rows shrink before the terms/journal body does, but never
        // below one row.
        final int room = column.remaining() - 6 - noteBlock - strip - 3 - 22;
        final int rows = Math.max(1, Math.min(contract.parties().size(),
                Math.max(0, room) / PARTY_H));
        final Rect parties = column.row(rows * PARTY_H, 6);

        Rect note = null;
        // The breach note is dropped rather than squeezing the terms or journal body under 22.
        if (noteH > 0 && column.remaining() - noteBlock - strip - 3 >= 22) {
            note = column.row(noteH, 6);
        }
        final Rect tabs = column.row(strip, 3);

        return new Sheet(head, verdict, scale, tracker, related, partiesHead, parties, rows,
                note, tabs, column.rest(), area.bottom(Math.max(0, acts - 6)),
                cases);
    }

    /** The filters over the player's own contracts. */
    private enum Shown {
        ALL("polis.ui.filter_all"),
        /** Contracts with something waiting on the player. */
        WAITING("polis.ui.filter_waiting"),
        DRAFT("polis.ui.filter_drafts"),
        ACTIVE("polis.ui.filter_active"),
        CLOSED("polis.ui.filter_closed");

        final String key;

        Shown(String key) { this.key = key; }
    }

    private static Shown shown = Shown.ALL;

    /** The page search: matches a contract's title, number, or a party's name. */
    private static final Draft contractQuery = new Draft();

    // =======================================================================
    // Own contracts
    // =======================================================================

    /** The list column of the split, where the cards are drawn. */
    private Rect contractList;
    /** The list's own inset inside a card, so the number lines up with the title. */
    private static final int CARD_INSET_X = 8;
    /** The inset's top, wide enough that the number breathes under the card edge. */
    private static final int CARD_INSET_Y = 4;
    /** Where a case record keeps the contract it is about. */
    private static final int CASE_SUBJECT = 24;
    /** The progress meter's size. */
    private static final int METER_W = 32;
    private static final int METER_H = 5;

    /** The least room the status words keep beside a progress meter. */
    private static final int STATUS_MIN = 60;

    /** The fixed text a minute's countdown can use, measured before lines are cut. */
    private static final String COUNTDOWN_SAMPLE = "00:00";

    /** The journal thread's offset from the row's left, and the size of its beads. */
    private static final int THREAD_X = 4;
    private static final int BEAD = 5;

    /** Lay out both faces for the shown contract — the reading face when one is open. */
    private void buildSplit() {
        split = layOutSplit();
        contractList = split.list();
        if (split.showsDetail()) {
            buildContractDetailWidgets(split.detail());
        } else {
            sheet = null;
        }
        // The back control returns to the list through backToList, the same path as back().
        screen.addBack(split, this::backToList);
    }

    /** Give up the reading face for the list. */
    private void backToList() {
        // The id is cleared before the rebuild, so the rebuilt split lays out with no detail
        // column.
        selectedContractId = null;
        termRows.reset();
        journalRows.reset();
        screen.rebuild();
    }

    private void buildContracts() {
        // A narrow page with a contract open hands the whole leaf to it.
        if (pageAlone()) {
            buildSplit();
            return;
        }
        Ui.Column column = new Ui.Column(content);

        Ui.Row toolbar = new Ui.Row(column.row(16, 8), 6);
        int[] bar = Ui.toolbarWidths(toolbar.available(), 130);
        screen.addWidget(new PolisButton(toolbar.cell(bar[0]).withHeight(18),
                Component.translatable("polis.ui.new_contract"),
                PolisButton.Style.PRIMARY, this::newContract));

        PolisField.Box search = PolisField.bare(font(), toolbar.rest(),
                Component.translatable("polis.ui.hint_contract_search"));
        search.setMaxLength(40);
        // Both faces bind the same static query, so search text carries over when the face
        // changes. Each edit resets scroll to the top.
        contractQuery.bind(search, value -> contractRows.reset());
        screen.addWidget(search);

        // The filter strip, one segment per filter with its tally.
        final Ui.Buttons fold = filterFold(content.width());
        final Rect[] cells = fold.fill(column.row(fold.height(), 6));

        final Shown[] all = Shown.values();
        final List<Component> labels = new ArrayList<>();
        for (final Shown each : all) labels.add(Component.translatable(each.key));
        final List<PolisButton> segments = SegmentedTabs.seat(cells, labels, shown.ordinal(), index -> {
            shown = all[index];
            contractRows.reset();
            screen.rebuild();
        });
        for (int i = 0; i < segments.size(); i++) {
            final Shown each = all[i];
            segments.get(i).tally(() -> tallyOf(each));
            screen.addWidget(segments.get(i));
        }

        buildSplit();

        // An empty ledger offers the first contract right in its empty ground.
        if (split.showsList() && ClientState.mine().isEmpty()) {
            final Rect action = EmptyState.measure(font(), contractList, noContracts()).action();
            if (action != null) {
                screen.addWidget(new PolisButton(action,
                        Component.translatable("polis.ui.new_contract"),
                        PolisButton.Style.SECONDARY, this::newContract));
            }
        }
    }

    /** Opens the new-contract prompt from elsewhere on the screen. */
    void newContractForm() {
        newContract();
    }

    private void newContract() {
        screen.push(new PromptModal("polis.ui.new_contract",
                "polis.ui.hint_title", "polis.ui.explain_contract", "polis.ui.create",
                title -> send("new", "", title, "", "", 0, 0)));
    }

    /** Empty ledger: newcomer onboarding with the action in the ground itself. */
    private static EmptyState.Spec noContracts() {
        return EmptyState.Spec.of("scroll", "polis.ui.contracts_none", "polis.ui.contracts_none_hint")
                .action("polis.ui.new_contract");
    }

    /** How many of the player's contracts stand behind a filter, right now. */
    private static int countOf(Shown shown) {
        int count = 0;
        for (Contract contract : ClientState.mine()) {
            if (passes(contract, shown) && matches(contract)) count++;
        }
        return count;
    }

    /**
     * The count on a filter button. Only {@code Waiting} takes colour, and it
     * turns urgent when any matching contract carries an urgent duty.
     */
    private static PolisButton.Tally tallyOf(Shown shown) {
        int count = countOf(shown);
        if (shown != Shown.WAITING) {
            return new PolisButton.Tally(count, -7370113, false, "polis.ui.filter_tip");
        }
        boolean urgent = false;
        for (Contract contract : ClientState.mine()) {
            if (matches(contract) && Duty.of(contract).kind() == Duty.Kind.URGENT) urgent = true;
        }
        return new PolisButton.Tally(count, urgent ? -2857905 : -609188, urgent, "polis.ui.filter_tip");
    }

    /** Why the debtor cannot put the owed goods down, or null when delivery is open. */
    private static Component whyNotDeliver(Contract contract) {
        // A custody refusal outranks the checks below.
        String refused = ClientState.custodyRefusal();
        if (refused != null) return Component.translatable(refused);

        Term owed = Duty.firstOwed(contract, TermType.DELIVER);
        if (owed == null) return Component.translatable("polis.err.owe_nothing");
        // Delivery opens once at least one of the owed item is carried.
        return ItemPickerModal.carried(owed.itemId()) > 0
                ? null : Component.translatable("polis.err.nothing_held");
    }

    /**
     * Why the debtor cannot send coin, or null when payment is open — the money
     * twin of {@link #whyNotDeliver}, measured against what the debtor can reach.
     */
    private static Component whyNotPay(Contract contract) {
        Term owed = Duty.firstOwed(contract, TermType.PAY);
        if (owed == null) return Component.translatable("polis.err.owe_nothing");
        // Payment opens only when the debtor can reach the whole remaining sum.
        return owed.remaining() <= ClientState.reachOf(owed.debtor()) ? null
                : Component.translatable("polis.err.not_enough_money",
                        Currency.format(owed.remaining()));
    }

    // =======================================================================
    // Contract detail
    // =======================================================================

    /** Lay out and add the open contract's actions — signing, settling, invites, and pickers. */
    private void buildContractDetailWidgets(final Rect detail) {
        final Contract contract = selectedContract();
        if (contract == null) { sheet = null; return; }
        sheet = layOutSheet(contract, detail);

        final SegmentedTabs faces = sheetTabs(sheet.tabs().width());
        screen.addTabs(faces, sheet.tabs(), showJournal ? 1 : 0, index -> {
            showJournal = index == 1;
            if (showJournal) {
                journalRows.reset();
            } else {
                termRows.reset();
            }
            screen.rebuild();
        });

        final UUID me = ClientState.selfId();
        final List<String> keys = contractActionKeys(contract, me);
        // Viewers without actions still get the terms/journal tabs added above, so the early
        // return comes after them.
        if (keys.isEmpty()) return;
        // The width, height and keys must match contractActionsHeight, or the grid will not fit
        // the rect the sheet left for it.
        final Ui.Buttons actions = screen.buttonsFor(detail.width(), 18, keys.toArray(new String[0]));
        final Rect[] cells = actions.into(sheet.acts());

        if (contract.state() == ContractState.DRAFT) {
            // me is non-null here: an empty key list returned above whenever me was null.
            final boolean isAuthor = me.equals(contract.author());
            final boolean signed = signedAll(contract);
            final String signKey = signed ? "polis.ui.signed" : "polis.ui.sign";
            int i = 0;
            screen.addWidget(new PolisButton(cells[i++],
                    Component.translatable("polis.ui.invite"), PolisButton.Style.SECONDARY,
                    () -> screen.push(new NamePickerModal("polis.ui.invite_title",
                            NamePickerModal.onlineAndGroups(),
                            name -> send("invite", contract.id(), name, "", "", 0, 0)))));

            final PolisButton term = new PolisButton(cells[i++],
                    Component.translatable("polis.ui.add_term"), PolisButton.Style.SECONDARY,
                    () -> screen.push(new TermModal(marketItemId,
                            NamePickerModal.parties(contract), termSubmit(contract))));
            // A term needs two parties; on a solo draft the button says why it is refused.
            term.refused(contract.parties().size() > 1
                    ? null : Component.translatable("polis.ui.why_no_parties"));
            screen.addWidget(term);

            // The author withdraws her own offer; a signatory refuses it. Both end the
            // contract, so both confirm — the prompt names the contract being lost.
            if (isAuthor) {
                screen.addWidget(new PolisButton(cells[i++],
                        Component.translatable("polis.ui.void"), PolisButton.Style.DANGER,
                        () -> screen.push(new ConfirmModal("polis.ui.void",
                                Component.translatable("polis.ui.confirm_void", contract.title()),
                                "polis.ui.void", true, () -> send("void", contract.id(), "", "", "", 0, 0)))));
            } else {
                screen.addWidget(new PolisButton(cells[i++],
                        Component.translatable("polis.ui.decline"), PolisButton.Style.DANGER,
                        () -> screen.push(new ConfirmModal("polis.ui.decline",
                                Component.translatable("polis.ui.confirm_decline", contract.title()),
                                "polis.ui.decline", true, () -> send("decline", contract.id(), "", "", "", 0, 0)))));
            }

            // Sign comes last. Once signed it is lit, checked and refused, so the
            // signature cannot be pressed a second time.
            final PolisButton sign = new PolisButton(cells[i],
                    Component.translatable(signKey),
                    signed ? PolisButton.Style.SECONDARY : PolisButton.Style.PRIMARY,
                    () -> pressSign(contract));
            if (signed) sign.selected(true).mark(Glyphs.Mark.CHECK).refused(Component.translatable("polis.ui.why_signed"));
            screen.addWidget(sign);
        } else if (contract.state() == ContractState.ACTIVE) {
            // Delivery is offered the whole time the contract stands, refused with
            // a reason when nothing can be delivered.
            final PolisButton deliver = new PolisButton(cells[0],
                    Component.translatable("polis.ui.deliver"), PolisButton.Style.SECONDARY,
                    () -> send("deliver", contract.id(), "", "", "", 0, 0))
                    .enabledWhen(() -> whyNotDeliver(contract));
            screen.addWidget(deliver);

            // Pay is refused when the debtor cannot reach enough coin.
            final PolisButton pay = new PolisButton(cells[1],
                    Component.translatable("polis.ui.pay"), PolisButton.Style.SECONDARY,
                    () -> send("pay", contract.id(), "", "", "", 0, 0))
                    .enabledWhen(() -> whyNotPay(contract));
            screen.addWidget(pay);

            int i = 2;
            final List<ChoiceModal.Option> promises = disputable(contract, me);
            // The index after pay depends on whether a dispute is offered. With a dispute, settle
            // takes cells[3]; without one it takes cells[2]. The release and call-off cells shift
            // the same way, matching the order in contractActionKeys.
            if (!promises.isEmpty()) addDispute(cells[i++], contract, promises);

            final PolisButton settle = new PolisButton(cells[i++],
                    Component.translatable("polis.ui.settle"), PolisButton.Style.PRIMARY,
                    () -> screen.push(new ConfirmModal("polis.ui.settle",
                            Component.translatable("polis.ui.confirm_settle", 7L),
                            "polis.ui.settle", false, () -> send("settle", contract.id(), "", "", "", 0, 0))));
            // Refused with a reason: already voted for everyone she stands for,
            // under dispute, or with terms still outstanding.
            final boolean voted = contract.settleVotes().containsAll(ClientState.standingIn(contract));
            settle.refused(voted ? Component.translatable("polis.ui.settle_voted")
                    : Duty.disputed(contract) ? Component.translatable("polis.ui.settle_disputed")
                            : !Duty.readyToSettle(contract) ? Component.translatable("polis.ui.settle_outstanding")
                                    : null);
            screen.addWidget(settle);

            // Only terms LedgerService would release, owed to someone she stands for.
            final List<ChoiceModal.Option> owedToMe = releasable(contract);
            if (!owedToMe.isEmpty()) {
                screen.addWidget(new PolisButton(cells[i++],
                        Component.translatable("polis.ui.release_term"), PolisButton.Style.SECONDARY,
                        () -> screen.push(new ChoiceModal("polis.ui.release_term_title", owedToMe,
                                idx -> send("release_term", contract.id(), "", "", "", Integer.parseInt(idx), 0)))));
            }

            // Calling off is a vote; it is refused once she has voted.
            final PolisButton callOff = new PolisButton(cells[i],
                    Component.translatable("polis.ui.call_off"), PolisButton.Style.DANGER,
                    () -> screen.push(new ConfirmModal("polis.ui.call_off",
                            Component.translatable("polis.ui.confirm_call_off", contract.title()),
                            "polis.ui.call_off", true, () -> send("void_active", contract.id(), "", "", "", 0, 0))));
            final boolean calledOff = contract.voidVotes().containsAll(ClientState.standingIn(contract));
            callOff.refused(calledOff ? Component.translatable("polis.ui.call_off_voted") : null);
            screen.addWidget(callOff);
        } else if (contract.state() == ContractState.BREACHED) {
            int i = 0;
            final List<ChoiceModal.Option> promises = disputable(contract, me);
            // In a breached contract the claim button takes cells[1] when a dispute was seated
            // first, and cells[0] otherwise.
            if (!promises.isEmpty()) addDispute(cells[i++], contract, promises);

            final List<ChoiceModal.Option> debts = collectible(contract, me);
            if (!debts.isEmpty()) {
                screen.addWidget(new PolisButton(cells[i],
                        Component.translatable("polis.ui.claim_debt"), PolisButton.Style.PRIMARY,
                        () -> screen.push(new ChoiceModal("polis.ui.claim_debt_title", debts,
                                idx -> confirmContractComplaint("claim_debt", contract, idx)))));
            }
        }
    }

    private void addDispute(Rect cell, Contract contract, List<ChoiceModal.Option> promises) {
        screen.addWidget(new PolisButton(cell,
                Component.translatable("polis.ui.dispute"), PolisButton.Style.SECONDARY,
                () -> screen.push(new ChoiceModal("polis.ui.dispute_title", promises,
                        idx -> confirmContractComplaint("dispute", contract, idx)))));
    }

    private void confirmContractComplaint(String action, Contract contract, String index) {
        // The option value is the term's position in contract.terms() at the time the choice list
        // was built. The accused name is read from that same position.
        final int termIndex = Integer.parseInt(index);
        final String accusedName = contract.nameOf(contract.terms().get(termIndex).debtor());
        // The complaint prompt names the accused before anything is filed.
        screen.confirmComplaint(accusedName,
                () -> send(action, contract.id(), "", "", "", termIndex, 0));
    }

    /** Every declared term this party could still complain against. */
    private List<ChoiceModal.Option> disputable(Contract contract, UUID me) {
        final List<ChoiceModal.Option> promises = new ArrayList<>();
        // A missing contract or viewer yields no options. contractActionKeys then skips the
        // dispute key, and the builder seats no button.
        if (contract == null || me == null) return promises;
        // Any term the court would hear that is owed to someone she stands for.
        final List<UUID> standing = ClientState.standingIn(contract);
        final long now = ClientState.now();
        for (int i = 0; i < contract.terms().size(); i++) {
            final Term term = contract.terms().get(i);
            if (CourtService.disputable(contract, term, now, ClientState.lastDecisionOn(contract.id()))
                    && standing.contains(term.creditor())) {
                promises.add(new ChoiceModal.Option(term.text(), String.valueOf(i),
                        I18n.get("polis.ui.dispute_against", contract.nameOf(term.debtor()))));
            }
        }
        return promises;
    }

    private List<ChoiceModal.Option> collectible(Contract contract, UUID me) {
        final List<ChoiceModal.Option> debts = new ArrayList<>();
        if (contract == null || me == null) return debts;
        final List<UUID> standing = ClientState.standingIn(contract);
        final long now = ClientState.now();
        for (int i = 0; i < contract.terms().size(); i++) {
            final Term term = contract.terms().get(i);
            if (CourtService.collectible(contract, term, now, ClientState.lastDecisionOn(contract.id()))
                    && standing.contains(term.creditor())) {
                debts.add(new ChoiceModal.Option(describe(contract, term), String.valueOf(i),
                        I18n.get("polis.ui.dispute_against", contract.nameOf(term.debtor()))));
            }
        }
        return debts;
    }

    /**
     * The breached card's answer to "so what do I do?" — the culprit and what
     * is still open, as one line under the state.
     */
    private String breachNote(Contract contract) {
        final String culprit = contract.nameOf(contract.culprit());
        final List<UUID> standing = ClientState.standingIn(contract);
        final long now = ClientState.now();
        boolean promise = false;
        int owed = 0;
        for (Term term : contract.terms()) {
            if (!standing.contains(term.creditor())) continue;
            promise |= CourtService.disputable(contract, term, now, ClientState.lastDecisionOn(contract.id()));
            if (CourtService.collectible(contract, term, now, ClientState.lastDecisionOn(contract.id()))) {
                // Sums what is still owed on collectible terms held by someone she stands for.
                owed += term.remaining();
            }
        }
        final List<String> open = new ArrayList<>();
        if (promise) open.add(I18n.get("polis.ui.next_promise"));
        if (owed > 0) open.add(I18n.get("polis.ui.next_debt", Currency.format(owed)));
        // When nothing is open to her, the note names only the culprit.
        if (open.isEmpty()) return I18n.get("polis.ui.breach_next_none", culprit);

        // Name when the window for complaints closes: six days from its start.
        final long left = CourtService.windowFrom(contract, ClientState.lastDecisionOn(contract.id()))
                + 518_400_000L - now;
        return I18n.get("polis.ui.breach_next",
                culprit, String.join(", ", open), Ui.duration(Math.max(0L, left)));
    }

    /** Terms owed to her that she may release. */
    private List<ChoiceModal.Option> releasable(Contract contract) {
        final List<ChoiceModal.Option> options = new ArrayList<>();
        // "Mine" is what she stands for, so the release picker offers every
        // creditor-held term the server would accept from her.
        final List<UUID> mine = ClientState.standingIn(contract);
        for (int i = 0; i < contract.terms().size(); i++) {
            final Term term = contract.terms().get(i);
            if (LedgerService.releasable(term)
                    && mine.contains(term.creditor())) {
                options.add(new ChoiceModal.Option(describe(contract, term), String.valueOf(i),
                        I18n.get("polis.ui.release_owed_by", contract.nameOf(term.debtor()))));
            }
        }
        return options;
    }

    /**
     * Step one of signing. A press that binds nothing and signs for one holder
     * goes straight through; otherwise the contract is read back first — who
     * signs, and every term she stands to owe with when it bites.
     */
    private void pressSign(Contract contract) {
        final int print = contract.print();
        // The print is read once, when the prompt is built, and sent as the numeric argument. The
        // server therefore receives the value of the contract that was read back, even if a newer
        // copy arrives while the modal is open.
        final Runnable press = () -> send("sign", contract.id(), "", "", "", print, 0);

        // Who commits with this press — every holder she stands for who is not
        // already signed, so the row names her alts too.
        final List<UUID> signing = new ArrayList<>();
        for (UUID party : ClientState.standingIn(contract)) {
            if (!contract.signatures().contains(party)) signing.add(party);
        }

        // The press binds when existing signatures plus the new ones reach the party count. For
        // example, with three parties, one already signed and two signed by this press, 1 + 2 >=
        // 3, so it binds.
        final boolean binds = contract.signatures().size() + signing.size() >= contract.parties().size();

        // A press that neither binds nor signs for more than one holder goes straight to the
        // server without a read-back. This also covers the case where she is already signed for
        // everyone and nothing is added.
        if (!binds && signing.size() <= 1) { press.run(); return; }

        final List<String> names = new ArrayList<>();
        for (UUID party : signing) names.add(contract.nameOf(party));

        // The headline names who signs; then every term she stands to owe.
        final List<String> paragraphs = new ArrayList<>();
        paragraphs.add(I18n.get(binds ? "polis.ui.sign_binds_for" : "polis.ui.sign_for",
                String.join(" · ", names)));
        final List<UUID> mine = ClientState.standingIn(contract);
        for (Term term : contract.terms()) {
            // Terms with no debtor, or owed by someone she does not stand for, are not read back
            // as her duties.
            if (term.debtor() == null || !mine.contains(term.debtor())) continue;
            String clock = clockWords(term);
            paragraphs.add(clock.isEmpty() ? describe(contract, term)
                    : I18n.get("polis.ui.sign_obligation", describe(contract, term), clock));
        }
        // With nothing owed, say so: an empty duty list is itself worth knowing.
        if (paragraphs.size() == 1) paragraphs.add(I18n.get("polis.ui.sign_owe_nothing"));

        screen.push(new SignModal(binds, paragraphs, press));
    }

    /**
     * When one term's duty falls, in words. An unpaid guard watches a condition
     * rather than a clock; otherwise the span, counted from binding for a
     * ceasefire and from notice for the rest. Empty when there is no deadline.
     */
    private static String clockWords(Term term) {
        long minutes = term.deadlineMinutes();
        // The guard check comes before the deadline check, so an unpaid guard reads as watching a
        // condition even with no minutes set.
        if (term.type() == TermType.GUARD && !term.payable()) {
            return I18n.get("polis.ui.term_guard_clock");
        }
        if (minutes <= 0L) return "";
        // Minutes to milliseconds. For example, 90 minutes is 5,400,000 ms.
        String span = Ui.duration(minutes * 60_000L);
        if (term.type() == TermType.CEASEFIRE) {
            return I18n.get("polis.ui.term_for_from_binding", span);
        }
        return I18n.get("polis.ui.term_within_from_notice", span);
    }

    /**
     * All of her holders have signed. Stood-for, not "me": one press can sign
     * for a holder she stands for — her own alt — as well as herself.
     */
    private static boolean signedAll(Contract contract) {
        // An empty standing list counts as all signed, because containsAll on an empty list is
        // true.
        return contract.signatures().containsAll(ClientState.standingIn(contract));
    }

    /**
     * The height of the contract's action row — the buttons that
     * {@link #buildContractDetailWidgets} adds, measured at the width that adds
     * them, so the sheet above leaves them room.
     */
    private int contractActionsHeight(Contract contract, int width) {
        final List<String> keys = contractActionKeys(contract, ClientState.selfId());
        if (keys.isEmpty()) return 0;
        // The 6 is the gap between the sheet and the buttons. layOutSheet subtracts it back out
        // when placing the action rect.
        return screen.buttonsFor(width, 18, keys.toArray(new String[0])).height() + 6;
    }

    /**
     * The translation keys of the actions {@link #buildContractDetailWidgets}
     * gives a viewer on {@code contract}, in the order it seats them. The two
     * must agree call for call, so the row is measured the way it is built.
     */
    private List<String> contractActionKeys(Contract contract, UUID me) {
        final List<String> keys = new ArrayList<>();
        if (contract == null || me == null || !ClientState.partyTo(contract)) return keys;
        if (contract.state() == ContractState.DRAFT) {
            keys.add("polis.ui.invite");
            keys.add("polis.ui.add_term");
            keys.add(me.equals(contract.author()) ? "polis.ui.void" : "polis.ui.decline");
            keys.add(signedAll(contract) ? "polis.ui.signed" : "polis.ui.sign");
        } else if (contract.state() == ContractState.ACTIVE) {
            keys.add("polis.ui.deliver");
            keys.add("polis.ui.pay");
            if (!disputable(contract, me).isEmpty()) keys.add("polis.ui.dispute");
            keys.add("polis.ui.settle");
            if (!releasable(contract).isEmpty()) keys.add("polis.ui.release_term");
            keys.add("polis.ui.call_off");
        } else if (contract.state() == ContractState.BREACHED) {
            if (!disputable(contract, me).isEmpty()) keys.add("polis.ui.dispute");
            if (!collectible(contract, me).isEmpty()) keys.add("polis.ui.claim_debt");
        }
        return keys;
    }

    /** Reduce a claimant-entered party argument to the server's stable identity when possible. */
    private static String partyArg(Contract contract, String name) {
        // The match ignores case. A single match sends the party's UUID as a string, and no match
        // sends the typed name unchanged.
        UUID found = null;
        for (Map.Entry<UUID, String> entry : contract.parties().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                if (found != null) return name; // Ambiguous — let the server reject it with words.
                found = entry.getKey();
            }
        }
        return found == null ? name : found.toString();
    }

    /** Wire up the term modal's submit callback for the given contract. */
    private TermModal.Submit termSubmit(Contract contract) {
        return new TermModal.Submit() {
            @Override
            public void deliver(String from, String to, String itemId, int qty, int minutes, int deposit, String destination) {
                // The deposit and destination ride inside the item argument,
                // separated by semicolons.
                String arg = itemId;
                // Deposit and destination are packed into one argument. A destination always
                // forces the deposit slot to be present, clamped to zero, so the destination stays
                // third. For example, deposit 0 with destination "X" gives "itemId;0;X". A deposit
                // alone gives "itemId;50", and neither gives the bare item id.
                if (!destination.isEmpty()) arg = itemId + ";" + Math.max(0, deposit) + ";" + destination;
                else if (deposit > 0) arg = itemId + ";" + deposit;
                send("term_deliver", contract.id(), partyArg(contract, from), partyArg(contract, to), arg, qty, minutes);
                screen.pop();
            }

            @Override
            public void pay(String from, String to, int amount, int minutes) {
                send("term_pay", contract.id(), partyArg(contract, from), partyArg(contract, to), "", amount, minutes);
                screen.pop();
            }

            @Override
            public void collateral(String from, String to, String key) {
                send("term_collateral", contract.id(), partyArg(contract, from), partyArg(contract, to), key, 0, 0);
                screen.pop();
            }

            @Override
            public void nonAggression() {
                send("term_nonaggression", contract.id(), "", "", "", 0, 0);
                screen.pop();
            }

            @Override
            public void promise(String from, String to, String text) {
                send("term_custom", contract.id(), partyArg(contract, from), partyArg(contract, to), text, 0, 0);
                screen.pop();
            }

            @Override
            public void seepShare(String from, String to, String seep, String share) {
                send("term_seep_share", contract.id(), partyArg(contract, from), partyArg(contract, to),
                        seep + ";" + share, 0, 0);
                screen.pop();
            }

            @Override
            public void chart(String from, String to, String seep, int minutes) {
                send("term_chart", contract.id(), partyArg(contract, from), partyArg(contract, to), seep, 0, minutes);
                screen.pop();
            }

            @Override
            public void ceasefire(String from, String to, int minutes, int deposit, boolean darkOnly) {
                send("term_ceasefire", contract.id(), partyArg(contract, from), partyArg(contract, to),
                        darkOnly ? "dark" : "", deposit, minutes);
                screen.pop();
            }

            @Override
            public void guard(String from, String to, String seep, int fee, int buckets) {
                send("term_guard", contract.id(), partyArg(contract, from), partyArg(contract, to),
                        seep, fee, buckets);
                screen.pop();
            }
        };
    }

    /** The archive face: a search over the public registry of contracts. */
    private void buildRegistry() {
        // A narrow page with a contract open gives it the whole leaf.
        if (pageAlone()) {
            buildSplit();
            return;
        }
        Ui.Column column = new Ui.Column(content);
        Ui.Row toolbar = new Ui.Row(column.row(16, 8), 6);
        PolisField.Box search = PolisField.bare(font(), toolbar.rest(),
                Component.translatable("polis.ui.hint_contract_search"));
        search.setMaxLength(40);
        contractQuery.bind(search, value -> registryRows.reset());
        screen.addWidget(search);

        buildSplit();
    }

    // =======================================================================
    // The registry
    // =======================================================================

    /** Open one contract on the reading face, as when following a link to it. */
    void select(String contractId) {
        // Sets only the id; the reading face appears at the next build.
        selectedContractId = contractId;
    }

    // =======================================================================
    // Drawing
    // =======================================================================

    private void drawContracts(final Gfx g, final int mouseX, final int mouseY) {
        // The list column, then the open contract beside it.
        if (split.showsList()) {
            drawContractCards(g, myContracts(), mouseX, mouseY);
        }
        if (split.showsDetail()) {
            drawContractDetail(g, split.detail());
        }
    }

    /** The archive face: the banded list beside the open contract. */
    private void drawRegistry(final Gfx g, final int mouseX, final int mouseY) {
        if (split.showsList()) {
            drawArchiveList(g, mouseX, mouseY);
        }
        // The same reading face the own-contracts page uses.
        if (split.showsDetail()) {
            drawContractDetail(g, split.detail());
        }
    }

    private void drawArchiveList(final Gfx g, final int mouseX, final int mouseY) {
        final List<Line> lines = registryLines();
        final int titleWidth = cardTitleWidth(contractList);
        registryRows.bind(contractList, lines,
                line -> line.heading() ? BAND_H : cardHeight(line.contract(), titleWidth));
        screen.listGround(g, registryRows, mouseX, mouseY);

        if (lines.isEmpty()) {
            screen.drawEmpty(g, contractList, "polis.ui.nothing_here", "polis.ui.registry_hint");
            return;
        }

        g.enableScissor(contractList.x(), contractList.y(), contractList.right(), contractList.bottom());
        for (int i = 0; i < lines.size(); i++) {
            final Rect row = registryRows.rowAt(i);
            if (!registryRows.showing(row)) continue;
            final Line line = lines.get(i);
            if (line.heading()) drawBandHead(g, row, line);
            else drawArchiveCard(g, row, line.contract(), mouseX, mouseY);
        }
        g.disableScissor();
    }

    /** The title's width inside a card in the given list. */
    private static int cardTitleWidth(final Rect list) {
        return Math.max(0, list.width() - CARD_INSET_X * 2);
    }

    /** A card grows one row per line its title genuinely needs, and no further. */
    private int cardHeight(final Contract contract, final int titleWidth) {
        // One 9-pixel row per title line beyond the first. Titles wrap to at most two lines, so a
        // card is 34 or 43 high.
        return CARD_H + (titleLines(contract.title(), titleWidth).size() - 1) * 9;
    }

    /** The title wrapped to the row, or honestly blank. */
    private List<String> titleLines(final String title, final int width) {
        final List<String> lines = Ui.wrap(font(), title, width, 2);
        // An empty title still yields one line, so the card height never drops below CARD_H.
        return lines.isEmpty() ? List.of("") : lines;
    }

    /** Paint the wrapped title and hand an over-long one to the hover, instead of cutting a word. */
    private int drawCardTitle(final Gfx g, final Rect inner, final int top, final String title) {
        final List<String> lines = titleLines(title, inner.width());
        for (int i = 0; i < lines.size(); i++) {
            Ui.title(g, font(), new Rect(inner.x(), top + i * 9, inner.width(), 9), lines.get(i));
        }
        // Only a title needing more than the two drawn lines offers the whole text on hover.
        if (Ui.lineCount(font(), title, inner.width()) > lines.size()) {
            Ui.offerWhole(g, font(), new Rect(inner.x(), top, inner.width(), lines.size() * 9),
                    title, inner.width());
        }
        return lines.size();
    }

    /** A band title reads as a shelf label, the count carrying its colour. */
    private void drawBandHead(final Gfx g, final Rect row, final Line line) {
        // The name gives way to the count, so a long band name never runs under it.
        final Rect words = row.bottom(10).withHeight(9);
        final String count = String.valueOf(line.count());
        final int countWidth = font().width(count);
        Ui.heading(g, font(), words.withWidth(Math.max(0, words.width() - countWidth - 6)),
                I18n.get(line.band().key));
        Ui.numberRight(g, font(), words, count, stateColour(line.band().state));
    }

    /** One archive card: a thin slab, the number hushed, the title for the eye to land on. */
    private void drawArchiveCard(final Gfx g, final Rect card, final Contract contract, final int mouseX, final int mouseY) {
        final boolean active = contract.id().equals(selectedContractId);
        Skin.card(g, card, screen.hover("contract:" + contract.id(),
                        contractList.contains(mouseX, mouseY) && card.contains(mouseX, mouseY)), active,
                stateColour(contract.state()));
        final Rect inner = card.inset(CARD_INSET_X, CARD_INSET_Y);

        // The number leads.
        g.text(font(), contract.id(), inner.x(), inner.y(), -11119281);

        final int titled = drawCardTitle(g, inner, inner.y() + 9, contract.title());

        // The third line: when it closed (or bound), and with whom.
        final Rect third = inner.belowTop(9 * (titled + 1) + 1).withHeight(9);
        // A closed contract dates from its closing; otherwise it dates from binding.
        final String when = screen.ago(contract.closedAt() > 0L
                ? contract.closedAt() : contract.activatedAt());
        Ui.numberRight(g, font(), third, when, -7370113);
        Ui.label(g, font(), third.withWidth(Math.max(0, third.width() - font().width(when) - 6)),
                String.join(", ", contract.parties().values()));
    }

    /** The player's own contracts, one card each, with what waits on her. */
    private void drawContractCards(final Gfx g, final List<Contract> contracts,
            final int mouseX, final int mouseY) {
        if (contractList == null) return;
        final int titleWidth = cardTitleWidth(contractList);
        contractRows.bind(contractList, contracts, c -> cardHeight(c, titleWidth));
        screen.listGround(g, contractRows, mouseX, mouseY);

        if (contracts.isEmpty()) {
            screen.drawEmpty(g, contractList,
                    ClientState.mine().isEmpty()
                            ? noContracts()
                            : EmptyState.Spec.of(null, "polis.ui.contracts_none_match",
                                    "polis.ui.contracts_none_match_hint"));
            return;
        }

        g.enableScissor(contractList.x(), contractList.y(), contractList.right(), contractList.bottom());
        for (int i = 0; i < contracts.size(); i++) {
            final Contract contract = contracts.get(i);
            final Rect card = contractRows.rowAt(i);
            if (!contractRows.showing(card)) continue;
            final boolean active = contract.id().equals(selectedContractId);
            final Duty duty = Duty.of(contract);

            // The rail carries the duty colour while something is pending, a
            // fixed colour otherwise.
            final int rail = duty.pending() ? duty.colour() : -609188;
            Skin.card(g, card, screen.hover("contract:" + contract.id(),
                    contractList.contains(mouseX, mouseY) && card.contains(mouseX, mouseY)), active, rail);

            // An unselected card with a pending duty still gets a colour mark on the left.
            if (!active && duty.pending()) {
                g.fill(card.x(), card.y(), card.x() + 2, card.bottom(), duty.colour());
            }

            final Rect inner = card.inset(CARD_INSET_X, CARD_INSET_Y);
            final String state = stateLabel(contract.state());
            final int pill = Ui.badgeWidth(font(), state);

            g.text(font(), contract.id(), inner.x(), inner.y(), -7370113);
            Ui.badge(g, font(), inner.right() - pill, inner.y() - 1, state, stateColour(contract.state()));

            final int titled = drawCardTitle(g, inner, inner.y() + 9, contract.title());

            // The third line speaks to this party: what waits on her, in the duty's colour.
            final Rect third = inner.belowTop(9 * (titled + 1) + 1).withHeight(9);
            if (!duty.text().isEmpty()) Ui.number(g, font(), third, duty.text(), duty.colour());
        }
        g.disableScissor();
    }

    private void drawContractDetail(final Gfx g, final Rect area) {
        final Contract contract = selectedContract();
        if (contract == null) {
            screen.drawEmpty(g, area, EmptyState.Spec.of(null, "polis.ui.select_contract", null));
            // This clears the body so scroll falls through to the list.
            detailBody = null;
            return;
        }
        // If build left no sheet, one is laid out here so drawing can proceed. In that case no
        // action buttons were seated for it.
        if (sheet == null) sheet = layOutSheet(contract, area);

        // The number sits at the right; the title takes the rest of the row.
        final String id = contract.id();
        Ui.numberRight(g, font(), sheet.head(), id, -11119281);
        Ui.title(g, font(), sheet.head().withWidth(Math.max(0, sheet.head().width() - font().width(id) - 6)), contract.title());

        // The seal is shown only at double scale, matching the 22 pixels layOutSheet reserved for
        // it.
        final String seal = sheet.scale() >= 2 ? sealFor(contract.state()) : null;
        int wordX = sheet.verdict().x();
        if (seal != null) {
            g.icon(seal, wordX, sheet.verdict().y() + 1);
            wordX += 22;
        }
        g.bigText(font(), stateLabel(contract.state()), wordX, sheet.verdict().y(),
                stateColour(contract.state()), sheet.scale());

        if (sheet.tracker() != null) drawLife(g, contract, sheet.tracker());

        // Cases about this contract, as links.
        if (sheet.related() != null) drawRelated(g, sheet.cases(), sheet.related());

        Ui.divider(g, area.x(), sheet.partiesHead().y() - 3, area.right());
        Ui.heading(g, font(), sheet.partiesHead(),
                I18n.get("polis.ui.parties"));

        final List<Map.Entry<UUID, String>> parties = new ArrayList<>(contract.parties().entrySet());
        for (int i = 0; i < sheet.shownParties() && i < parties.size(); i++) {
            final Map.Entry<UUID, String> party = parties.get(i);
            // Party rows beyond the count the sheet allowed are not drawn.
            final Rect row = new Rect(sheet.parties().x(), sheet.parties().y() + i * PARTY_H, sheet.parties().width(), PARTY_H);
            drawParty(g, contract, row, party.getKey(), party.getValue());
        }

        if (sheet.note() != null) {
            Ui.paragraph(g, font(), new Ui.Column(sheet.note()),
                    breachNote(contract), -5856874, 2);
        }

        // Kept from this draw so scroll routes a wheel turn over the body to the visible list.
        detailBody = sheet.body();
        if (showJournal) {
            drawJournal(g, contract);
        } else {
            drawTerms(g, contract);
        }
    }

    /**
     * A party line: avatar, name, signature state, and shared-history trust.
     * The name chip is the link to the party.
     */
    private void drawParty(final Gfx g, final Contract contract, final Rect row,
                           final UUID id, final String name) {
        final boolean signed = contract.signatures().contains(id);
        final Group body = ClientState.groupById(id);
        final TrustProfile profile = body == null ? ClientState.profileOf(id) : null;

        // A player's trust record rides beside her; a group has none here.
        final TrustRecord record = TrustRecord.of(profile);
        final String kept = profile == null ? "" : record.words();

        final String unsigned = I18n.get("polis.ui.party_unsigned");
        // The trust words may take at most half the row, so the name chip always keeps room.
        final int keptWidth = kept.isEmpty() ? 0 : Math.min(font().width(kept), row.width() / 2);
        // The signed check needs 11 pixels; the unsigned word needs its full width.
        final int statusWidth = signed ? 11 : font().width(unsigned);
        final int chipRoom = Math.max(0, row.width() - keptWidth - statusWidth - 12);
        final Rect chip = body == null
                ? new EntityChip(id, name).draw(g, font(), row.x(), row.y(), chipRoom)
                : drawBodyChip(g, row, name, chipRoom);
        // Groups link to the group page, players to the player page, and the target covers the
        // chip as drawn.
        partyTargets.add(new Target(chip, body == null ? Link.player(id) : Link.group(id)));

        final int statusX = chip.right() + 3;
        final int textY = row.y() + (PARTY_H - 9) / 2 + 1;
        if (signed) Glyphs.draw(g, Glyphs.Mark.CHECK, statusX + 5, row.y() + PARTY_H / 2, -10562642);
        else g.text(font(), unsigned, statusX, textY, -7370113);

        if (keptWidth > 0) {
            Ui.numberRight(g, font(), new Rect(row.right() - keptWidth, textY, keptWidth, 9), kept, record.tone());
        }
    }

    /** A group on a contract's parties list — it has no avatar, so its initial stands in. */
    private Rect drawBodyChip(final Gfx g, final Rect row, final String name, final int room) {
        final int tile = Avatar.outer(8);
        // 1 inset, the tile, a 3 gap, the name and a 3 margin, capped by the room left after
        // status and trust.
        final int width = Math.min(1 + tile + 3 + font().width(name) + 3, Math.max(0, room));
        final Rect rect = new Rect(row.x(), row.y(), width, PARTY_H);
        final boolean lit = g.pointerIn(rect);
        if (lit) g.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 687865855);
        final Rect face = new Rect(row.x() + 1, row.y() + 1, tile, tile);
        Skin.well(g, face);
        // An empty name shows "?" so substring never runs on an empty string.
        final String initial = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        g.text(font(), initial, face.centerX() - font().width(initial) / 2 + 1, face.y() + 1, -5856874);
        final int textX = face.right() + 3;
        Ui.fitted(g, font(), name, textX, row.y() + (PARTY_H - 9) / 2 + 1, rect.right() - 3 - textX, lit ? -856090 : -5856874);
        return rect;
    }

    /** The cases whose record names this contract, read from the client's case store. */
    private static List<String[]> casesAbout(final Contract contract) {
        final List<String[]> found = new ArrayList<>();
        for (final String raw : ClientState.cases()) {
            final String[] parts = raw.split(";");
            // The length check keeps index 24 in range. String.split drops trailing empty fields,
            // so short records simply do not match.
            if (parts.length > 24 && parts[24].equals(contract.id())) found.add(parts);
        }
        return found;
    }

    /** Lay out the contract's cases as chevron links; a click opens the complaint itself. */
    private void drawRelated(final Gfx g, final List<String[]> cases, final Rect strip) {
        int x = strip.x();
        final int textY = strip.y() + (RELATED_H - 9) / 2 + 1;
        for (int i = 0; i < cases.size(); i++) {
            final String[] parts = cases.get(i);
            // parts[7] is the case state. It is lowercased under Locale.ROOT to form the
            // translation key, so the key does not change with the player's locale.
            final String label = I18n.get("polis.ui.related_case", parts[0],
                    I18n.get("polis.ui.case_state_" + parts[7].toLowerCase(Locale.ROOT)));
            // The 15 is the 1 inset, the 11 glyph and the 3 gap before the label (see textX), plus
            // 3 after it.
            final int width = 15 + font().width(label) + 3;
            // Reserve the overflow count only where a later case still needs it.
            final String rest = "+" + (cases.size() - i);
            final int left = strip.right() - x;
            final boolean last = i == cases.size() - 1;
            // The overflow count covers this case and every later one. For example, five cases
            // stopping at i = 2 print "+3". The first case is always drawn and is clipped to the
            // strip if it has to be.
            if (width > left - (last ? 0 : font().width(rest) + 6) && i > 0) {
                g.text(font(), rest, x, textY, -7370113);
                return;
            }
            final Rect chip = new Rect(x, strip.y(), Math.min(width, left), RELATED_H);
            final boolean lit = g.pointerIn(chip);
            if (lit) g.fill(chip.x(), chip.y(), chip.right(), chip.bottom(), 687865855);
            final int ink = lit ? -856090 : -5856874;
            Glyphs.draw(g, Glyphs.Mark.GOTO, chip.x() + 1 + 5, chip.y() + RELATED_H / 2, ink);
            final int textX = chip.x() + 1 + 11 + 3;
            Ui.fitted(g, font(), label, textX, textY, chip.right() - 3 - textX, ink);
            // A first field that is not a number leaves the chip drawn but not clickable.
            try {
                partyTargets.add(new Target(chip, Link.complaint(Long.parseLong(parts[0]))));
            } catch (final NumberFormatException ignored) { }
            x = chip.right() + 6;
        }
    }

    private void drawLife(final Gfx g, final Contract contract, final Rect strip) {
        // Tracker step index: drawn, binding, then closed for every finished state.
        final int here = switch (contract.state()) {
            case DRAFT -> 0;
            case ACTIVE -> 1;
            case FULFILLED, BREACHED, VOID -> 2;
        };
        Tracker.draw(g, font(), strip,
                new String[] {I18n.get("polis.ui.step_drawn"), I18n.get("polis.ui.step_binding"), I18n.get("polis.ui.step_closed")},
                new String[] {screen.ago(contract.createdAt()), screen.ago(contract.activatedAt()), screen.ago(contract.closedAt())},
                here, stateColour(contract.state()));
    }

    // =======================================================================
    // Term rows
    // =======================================================================

    /**
     * Each term takes as many lines as its wording needs, up to a cap, so a long
     * term never spills into the countdown column.
     */
    private void drawTerms(final Gfx g, final Contract contract) {
        // Remove handles only appear on drafts, and only for parties to the contract.
        final boolean removable = contract.state() == ContractState.DRAFT
                && ClientState.partyTo(contract);
        final List<TermLine> terms = termLines(contract, detailBody.width(), removable);
        termRows.bind(detailBody, terms, TermLine::height);

        if (terms.isEmpty()) {
            Ui.text(g, font(), detailBody.withHeight(TERM_STATUS_H),
                    I18n.get("polis.ui.terms_none"), -7370113);
            return;
        }
        g.enableScissor(detailBody.x(), detailBody.y(), detailBody.right(), detailBody.bottom());
        for (int i = 0; i < terms.size(); i++) {
            final Rect block = termRows.rowAt(i);
            if (!termRows.showing(block)) continue;
            final TermLine line = terms.get(i);
            final Term term = line.term();
            final Rect row = block.withHeight(TERM_STATUS_H);

            if (term.type() == TermType.DELIVER) {
                // nudged up so the slot sits beside the first line's words
                Skin.slot(g, new Rect(row.x(), row.y() - 4, 18, 18), ItemPickerModal.stackOf(term.itemId()), 0f);
            }

            final String countdown = line.countdown();
            // The eraser marks a row she may change: draft, and hers. It lights
            // on hover; the confirm still does the deleting.
            if (removable) {
                final Rect handle = new Rect(row.right() - 3 - 11, row.y() - 1, 11, 11);
                final boolean onHandle = handle.contains(screen.hoverX(), screen.hoverY());
                // The handle is drawn even when partly scrolled out. Registration below is what
                // gates pressing it.
                g.text(font(), "×", handle.x() + 3, handle.y() + 2, onHandle ? -2857905 : -11119281);
                if (onHandle) g.setTooltipForNextFrame(Component.translatable("polis.ui.term_remove"),
                        screen.hoverX(), screen.hoverY());
                // Offer the handle only while the row can be seen — a row
                // scrolled out from under the list must not be pressable.
                if (termRows.inside(block)) termHandles.add(new Handle(handle, line.index(), contract.id()));
            }

            drawTermWords(g, block, line);
            if (!countdown.isEmpty()) {
                g.text(font(), countdown, row.right() - font().width(countdown) - 3, row.y(),
                        overdueSoon(term) ? -2857905 : -8599569);
            }

            final Rect under = block.bottom(TERM_STATUS_H);
            final boolean released = term.state() == TermState.RELEASED;
            int wordsRight = row.right() - 3;
            wordsRight = drawProgress(g, term, under, wordsRight);
            Ui.fitted(g, font(), underline(contract, term), under.x() + 20, under.y(),
                    wordsRight - under.x() - 20, released ? -8685457 : -7370113);
        }
        g.disableScissor();
        termRows.drawBar(g, screen.hoverX(), screen.hoverY());
    }

    /** How much of a counted term has been settled, as a meter and a figure. Returns where the words must stop. */
    private int drawProgress(Gfx g, Term term, Rect under, int right) {
        final boolean money = term.payable();
        // Only deliver and payable terms with a positive amount and not released get a meter.
        if ((term.type() == TermType.DELIVER || money) && term.amount() > 0
                && term.state() != TermState.RELEASED) {
            // Clamped so a remaining value above the amount never shows as negative progress.
            final int done = Math.max(0, term.amount() - term.remaining());
            // A fulfilled term shows full, whatever its remaining value says.
            final int settled = term.state() == TermState.FULFILLED ? term.amount() : done;
            final String figure = I18n.get("polis.ui.term_progress",
                    money ? Currency.format(settled) : String.valueOf(settled),
                    money ? Currency.format(term.amount()) : String.valueOf(term.amount()));
            int width = METER_W + 3 + font().width(figure);

            // Only take its room if the words underneath survive it.
            if (right - width - 6 - (under.x() + 20) >= 60) {
                final int meterX = right - METER_W;
                final int colour = term.state() == TermState.PENDING ? -8599569
                        : termColour(term.state());
                // amount > 0 was checked above, so the fraction never divides by zero.
                Skin.meter(g, new Rect(meterX, under.y() + 2, METER_W, METER_H), (float) settled / term.amount(), colour);
                final int figureX = meterX - 3 - font().width(figure);
                g.text(font(), figure, figureX, under.y(), -7370113);
                // The words must stop 6 left of the figure.
                return figureX - 6;
            }
        }
        return right;
    }

    /** Wrap every term, leaving room for its countdown and remove handle. */
    private List<TermLine> termLines(final Contract contract, final int width, final boolean removable) {
        final List<TermLine> lines = new ArrayList<>();
        final List<Term> terms = contract.terms();
        for (int i = 0; i < terms.size(); i++) {
            final Term term = terms.get(i);
            // Deliver terms start at 22 to clear the 18-wide item slot drawn at the row's left.
            final int x = term.type() == TermType.DELIVER ? 22 : 4;
            // Reserve room for the widest countdown this locale can show.
            final String countdown = countdown(contract, term);
            // The width reserved is at least the widest countdown the locale can show, plus 8.
            // This keeps the wrap from shifting as the clock ticks from one form to another.
            final int countdownWidth = countdown.isEmpty() ? 0 : Math.max(font().width(countdown),
                    countdownReserve()) + 8;
            final int handle = removable ? 14 : 0;
            // For example, a deliver term (x 22) in a 200-wide body, with a 48 reservation and a
            // 14 handle, wraps at 200 − 22 − 48 − 14 − 3 = 113.
            final int textWidth = Math.max(0, width - x - countdownWidth - handle - 3);
            final String words = describe(contract, term);
            final List<String> wrapped = Ui.wrap(font(), words, textWidth, TERM_LINES);
            // A term counts as cut only when the wrap hit the cap and the full text needs more
            // lines than the cap. Exactly three lines is not cut.
            final boolean cut = wrapped.size() >= TERM_LINES && Ui.lineCount(font(), words, textWidth) > TERM_LINES;
            lines.add(new TermLine(i, term, words, wrapped, cut, x, textWidth, countdown));
        }
        return lines;
    }

    private void drawTermWords(final Gfx g, final Rect block, final TermLine line) {
        final int x = block.x() + line.textX();
        final int colour = termColour(line.term().state());
        for (int i = 0; i < line.lines().size(); i++) {
            g.text(font(), line.lines().get(i), x, block.y() + i * TERM_LINE_H, colour);
        }
        // A term too long for its lines keeps every word a hover away.
        if (line.cut()) {
            Ui.offerWhole(g, font(), new Rect(x, block.y() - 1, line.textWidth(), line.lines().size() * TERM_LINE_H),
                    line.words(), line.textWidth());
        }
    }

    /**
     * The status line under a term: its clock or notice, its state or who it
     * binds, whether it is tracked, and who may dispute it.
     */
    private String underline(Contract contract, Term term) {
        final List<String> parts = new ArrayList<>();
        final List<UUID> mine = ClientState.standingIn(contract);
        // Promises read as promised rather than owed.
        final boolean promise = term.type() == TermType.CUSTOM
                || term.type() == TermType.CEASEFIRE
                || term.type() == TermType.GUARD && !term.payable();
        switch (term.state()) {
            case RELEASED -> parts.add(I18n.get("polis.state.released"));
            case FULFILLED -> parts.add(I18n.get("polis.ui.term_done"));
            case BREACHED -> parts.add(I18n.get("polis.ui.term_broken"));
            case DISPUTED -> parts.add(I18n.get("polis.ui.term_disputed"));
            case PENDING -> {
                // The debtor side is checked first, so a term where she stands for both parties
                // reads as hers to keep.
                if (term.debtor() != null && mine.contains(term.debtor())) {
                    parts.add(I18n.get(promise ? "polis.ui.term_you_promise" : "polis.ui.term_you_owe"));
                }
                else if (term.creditor() != null && mine.contains(term.creditor())) {
                    parts.add(I18n.get(promise ? "polis.ui.term_promised_you" : "polis.ui.term_owed_to_you"));
                }
            }
            default -> { }
        }
        // A draft has no running clock yet, so say when it would start.
        if (contract.state() == ContractState.DRAFT) {
            final String clock = clockWords(term);
            // The clock words go first in the status line.
            if (!clock.isEmpty()) parts.add(0, clock);
        }
        // On an active contract, a term still awaiting notice names who must give it and by when.
        else if (contract.state() == ContractState.ACTIVE && term.awaiting()) {
            // Clamped to zero so a notice time already passed reads as no time left rather than
            // negative.
            parts.add(0, I18n.get("polis.ui.term_awaits",
                    contract.nameOf(term.debtor()),
                    Ui.duration(Math.max(0L, term.noticeBy() - ClientState.now()))));
        }
        // Whether the server tracks the term or a person must judge it.
        if (term.state() != TermState.RELEASED) {
            parts.add(I18n.get(term.type().tracked() ? "polis.ui.tracked" : "polis.ui.human"));
        }
        // Name the party who may dispute it.
        if (term.answerable() && term.state() == TermState.PENDING) {
            parts.add(I18n.get("polis.ui.term_dispute_by", contract.nameOf(term.creditor())));
        }
        return String.join(" · ", parts);
    }

    // =======================================================================
    // Journal
    // =======================================================================

    private void drawJournal(final Gfx g, final Contract contract) {
        final List<String> events = contract.events();
        journalRows.bind(detailBody, events);

        if (events.isEmpty()) {
            Ui.text(g, font(), detailBody.withHeight(TERM_STATUS_H), I18n.get("polis.ui.journal_empty"), -7370113);
            return;
        }
        final long now = ClientState.now();
        g.enableScissor(detailBody.x(), detailBody.y(), detailBody.right(), detailBody.bottom());
        for (int i = 0; i < events.size(); i++) {
            final Rect row = journalRows.rowAt(i);
            if (!journalRows.showing(row)) continue;
            drawEvent(g, row, Journal.read(events.get(i)), now, i, events.size());
        }
        g.disableScissor();
        journalRows.drawBar(g, screen.hoverX(), screen.hoverY());
    }

    /**
     * The current entry closes the strand. Older entries share one rule with quiet dots.
     */
    private void drawEvent(final Gfx g, final Rect row, final Journal.Event event,
                           final long now, final int index, final int total) {
        final int x = row.x() + THREAD_X, mid = row.y() + 4;
        final int half = BEAD / 2;
        // The rule above the bead is skipped for the first entry and the rule below for the last,
        // so the thread never runs past its ends.
        if (index > 0) g.fill(x, row.y() - 3, x + 1, mid - half, Ui.withAlpha(-10593196, 204));
        if (index < total - 1) {
            g.fill(x, mid + half + 1, x + 1, row.y() + JOURNAL_H - 3, Ui.withAlpha(-10593196, 204));
        }
        final int colour = event.kind().colour();
        final Rect bead = new Rect(x - half, mid - half, BEAD, BEAD);
        // The last entry is outlined; all earlier ones are filled.
        if (index == total - 1) g.outline(bead.x(), bead.y(), bead.width(), bead.height(), colour);
        else g.fill(bead.x(), bead.y(), bead.right(), bead.bottom(), colour);

        final String when = event.at() > 0L ? Ui.ago(now, event.at()) : "";
        final int whenWidth = when.isEmpty() ? 0 : font().width(when) + 6;
        // Words stop before the time stamp and its 6 gap, after the 16 left for the thread.
        final int words = row.width() - 3 - 16 - whenWidth;
        Ui.text(g, font(), new Rect(row.x() + 16, row.y(), words, 9), event.text(),
                index == total - 1 ? -856090 : -5856874);
        if (!when.isEmpty()) {
            g.text(font(), when, row.right() - 3 - font().width(when), row.y(), -7370113);
        }
    }

    private String countdown(Contract contract, Term term) {
        // Countdowns only run on an active contract's pending terms that have a deadline set.
        // Everything else shows no clock.
        if (contract.state() != ContractState.ACTIVE || term.state() != TermState.PENDING || term.deadline() <= 0L) {
            return "";
        }
        final long left = term.deadline() - ClientState.now();
        if (left <= 0L) return I18n.get("polis.ui.overdue");
        // Under one hour (3,600,000 ms) the clock reads m:ss. For example, 125,000 ms left is
        // "2:05".
        if (left < 3_600_000L) {
            final long seconds = left / 1000L;
            return String.format("%d:%02d", seconds / 60L, seconds % 60L);
        }
        return Ui.duration(left);
    }

    /** Warn while a deadline is near or has passed. */
    private boolean overdueSoon(Term term) {
        return term.nearDeadline(ClientState.now()) || term.overdue(ClientState.now());
    }

    /** The widest countdown label this locale can produce for an active term. */
    private int countdownReserve() {
        // Reserves the width of the widest form: the m:ss sample, an hour span at 23/59, and a day
        // span at 99/23.
        return Math.max(font().width(COUNTDOWN_SAMPLE), Math.max(
                font().width(I18n.get("polis.time.span_hours", 23, 59)),
                font().width(I18n.get("polis.time.span_days", 99, 23))));
    }

    private boolean moveContract(final List<Contract> contracts, final int direction) {
        if (contracts.isEmpty()) return false;
        int index = -1;
        // Index stays −1 when the open contract is not in the filtered list, and nextIndex is
        // handed −1.
        for (int i = 0; i < contracts.size(); i++) if (contracts.get(i).id().equals(selectedContractId)) index = i;
        index = PolisScreen.nextIndex(index, direction, contracts.size());
        selectedContractId = contracts.get(index).id();
        // The index refers to the myContracts order, which is the same list drawContractCards
        // binds.
        contractRows.reveal(index);
        termRows.reset();
        journalRows.reset();
        screen.rebuild();
        return true;
    }

    // =======================================================================
    // Reading helpers
    // =======================================================================

    private boolean moveArchive(final int direction) {
        final List<Line> lines = registryLines();
        final List<Contract> contracts = new ArrayList<>();
        for (Line line : lines) if (!line.heading()) contracts.add(line.contract());
        if (contracts.isEmpty()) return false;
        int index = -1;
        for (int i = 0; i < contracts.size(); i++) if (contracts.get(i).id().equals(selectedContractId)) index = i;
        final Contract next = contracts.get(PolisScreen.nextIndex(index, direction, contracts.size()));
        selectedContractId = next.id();
        for (int i = 0; i < lines.size(); i++) {
            // Reveal takes the line index, which counts band headings, not the contract's position
            // among contracts.
            if (!lines.get(i).heading() && lines.get(i).contract().id().equals(next.id())) registryRows.reveal(i);
        }
        termRows.reset();
        journalRows.reset();
        screen.rebuild();
        return true;
    }

    private List<Contract> myContracts() {
        final List<Contract> mine = new ArrayList<>();
        for (Contract contract : ClientState.mine()) {
            if (passes(contract, shown) && matches(contract)) mine.add(contract);
        }

        // Ranked by duty weight, then newest first.
        mine.sort((a, b) -> {
            final int byDuty = Integer.compare(Duty.of(a).weight(), Duty.of(b).weight());
            return byDuty != 0 ? byDuty : Long.compare(b.createdAt(), a.createdAt());
        });
        return mine;
    }

    private static boolean passes(Contract contract, Shown shown) {
        return switch (shown) {
            case ALL -> true;
            case WAITING -> Duty.of(contract).pending();
            case DRAFT -> contract.state() == ContractState.DRAFT;
            case ACTIVE -> contract.state() == ContractState.ACTIVE;
            case CLOSED -> contract.state() == ContractState.FULFILLED
                    || contract.state() == ContractState.BREACHED
                    || contract.state() == ContractState.VOID;
        };
    }

    private static boolean matches(Contract contract) {
        // Trimmed and lowercased under Locale.ROOT. An empty query matches everything, on both
        // faces, because they share one Draft.
        final String needle = contractQuery.value().trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return true;
        if (contract.title().toLowerCase(Locale.ROOT).contains(needle)
                || contract.id().toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }
        for (String part : contract.parties().values()) {
            if (part.toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    /** The archive laid out as band headings above their contracts. */
    private List<Line> registryLines() {
        final Map<Band, List<Contract>> byBand = new EnumMap<>(Band.class);
        for (Contract contract : ClientState.contracts()) {
            // Drafts never reach the archive. Each contract lands in the band whose state it
            // holds, and Band's declaration order sets the band order on screen.
            if (contract.state() == ContractState.DRAFT || !matches(contract)) continue;
            for (Band band : Band.values()) {
                if (band.state == contract.state()) {
                    byBand.computeIfAbsent(band, b -> new ArrayList<>()).add(contract);
                }
            }
        }

        final List<Line> lines = new ArrayList<>();
        for (Band band : Band.values()) {
            final List<Contract> rows = byBand.get(band);
            if (rows == null || rows.isEmpty()) continue;
            // Most recently bound first.
            rows.sort(Comparator.comparingLong((Contract c) -> c.activatedAt()).reversed());
            // The heading line carries the band's count and a null contract. That null is what
            // heading() tests.
            lines.add(new Line(band, rows.size(), null));
            for (Contract contract : rows) lines.add(new Line(band, 0, contract));
        }
        return lines;
    }

    private Contract selectedContract() {
        // A selected id the client no longer knows reads as no contract open, and the list shows.
        return selectedContractId == null ? null : ClientState.byId(selectedContractId);
    }

    private void send(String action, String contractId, String itemId, String creditor, String text, int amount, int days) {
        // The seven slots are positional. Term actions reuse the itemId and creditor slots for the
        // from and to parties, and reuse amount and days for term indices, quantities, fees and
        // minutes.
        Net.toServer(new PolisPayloads.ContractAction(action, contractId, itemId, creditor, text, amount, days));
    }

    /** A plain-language reading of one term, for the body rows and the journal. */
    private String describe(Contract contract, Term term) {
        // A pending term shows what is still owed; a settled or closed one shows its full amount.
        final int qty = term.state() == TermState.PENDING ? term.remaining() : term.amount();
        return switch (term.type()) {
            case DELIVER -> {
                String base = I18n.get("polis.term.deliver",
                        contract.nameOf(term.debtor()), qty,
                        ItemPickerModal.displayName(term.itemId()),
                        contract.nameOf(term.creditor()));

                // Name the drop: with its coordinates when it is pointed, by name alone otherwise.
                final Destination point = Destination.read(term.text());
                if (point != null) {
                    base = point.pointed()
                            ? I18n.get("polis.term.deliver_at", base, Naming.clean(point.name()), point.x(), point.z())
                            : I18n.get("polis.term.deliver_at_named", base, Naming.clean(point.name()));
                }

                // A deposit, when set, is named with whether it is held.
                yield term.deposit() <= 0 ? base
                        : I18n.get(term.depositHeld() ? "polis.term.deposit_held" : "polis.term.deposit",
                                base, Currency.format(term.deposit()));
            }
            case PAY -> I18n.get("polis.term.pay",
                    contract.nameOf(term.debtor()), Currency.format(qty), contract.nameOf(term.creditor()));
            case COLLATERAL -> {
                final Title title = ClientState.titleByKey(term.itemId());
                yield title == null
                        ? I18n.get("polis.term.collateral_gone", contract.nameOf(term.creditor()))
                        : I18n.get("polis.term.collateral", contract.nameOf(term.debtor()),
                                title.blockX(), title.blockZ(), contract.nameOf(term.creditor()));
            }
            case NON_AGGRESSION -> I18n.get("polis.term.nonaggression");
            // CUSTOM reads three ways: quoted when nobody answers for it, a plain promise when no
            // seep is named, or a promise tied to the seep in itemId.
            case CUSTOM -> !term.answerable()
                    // A term nobody answers for is quoted as written.
                    ? "\"" + term.text() + "\""
                    : term.itemId().isEmpty()
                    // A named promise between two parties.
                    ? I18n.get("polis.term.promise",
                            contract.nameOf(term.debtor()), contract.nameOf(term.creditor()), term.text())
                    // A promise tied to a seep.
                    : I18n.get("polis.term.promise_seep",
                            contract.nameOf(term.debtor()), contract.nameOf(term.creditor()),
                            term.text(), term.itemId());
            case CHART -> I18n.get("polis.term.chart",
                    contract.nameOf(term.debtor()), term.itemId(), contract.nameOf(term.creditor()));
            case CEASEFIRE -> {
                final String base = I18n.get(term.pastTheWallOnly() ? "polis.term.ceasefire_dark"
                                : "polis.term.ceasefire",
                        contract.nameOf(term.debtor()), contract.nameOf(term.creditor()));
                yield term.deposit() <= 0 ? base
                        : I18n.get(term.depositHeld() ? "polis.term.deposit_held" : "polis.term.deposit",
                                base, Currency.format(term.deposit()));
            }
            // A payable guard names what is still due; an unpaid one names its full fee and
            // threshold.
            case GUARD -> term.payable()
                    ? I18n.get("polis.term.guard_due", contract.nameOf(term.debtor()),
                            Currency.format(qty), contract.nameOf(term.creditor()), term.itemId())
                    : I18n.get("polis.term.guard", contract.nameOf(term.debtor()),
                            Currency.format(term.amount()), contract.nameOf(term.creditor()),
                            term.itemId(), term.threshold());
        };
    }

    /** The seal icon drawn beside a contract's state, or null for none. */
    private static String sealFor(final ContractState state) {
        return switch (state) {
            case DRAFT, ACTIVE -> "hourglass";
            case FULFILLED -> "seal_ok";
            case BREACHED -> "seal_broken";
            case VOID -> null; // The words are enough for a withdrawn offer.
        };
    }

    /** The colour a contract's state is drawn in. */
    private static int stateColour(final ContractState state) {
        return switch (state) {
            case DRAFT -> -5856874;
            case ACTIVE -> -10562642;
            case FULFILLED -> -8599569;
            case BREACHED -> -2857905;
            case VOID -> -7370113;
        };
    }

    /** A contract state's display word. */
    private static String stateLabel(final ContractState state) {
        return I18n.get("polis.state." + state.name().toLowerCase(Locale.ROOT));
    }

    /** The colour of a term's words, by its state. */
    private static int termColour(TermState state) {
        return switch (state) {
            case RELEASED -> -8599569;
            case FULFILLED -> -10562642;
            case BREACHED -> -2857905;
            case DISPUTED -> -609188;
            case PENDING -> -856090;
        };
    }

    // =======================================================================
    // Pane contract
    // =======================================================================

    @Override
    void build(final Rect area) {
        // content must be set before pageAlone is asked, because Split.stacks reads it. It is
        // narrowed below the face tabs afterwards.
        content = area;
        // The mine/archive switch shows unless a narrow page is given over to one contract.
        if (!pageAlone()) {
            final SegmentedTabs faces = faces(area.width());
            // Changing face resets both lists' scroll and rebuilds, since the list column changes
            // content.
            screen.addTabs(faces, area.withHeight(faces.height()), registryView ? 1 : 0, index -> {
                registryView = index == 1;
                contractRows.reset();
                registryRows.reset();
                screen.rebuild();
            });
            // The toolbar, filters and split all lay out inside this narrowed content, six pixels
            // below the face tabs.
            content = area.belowTop(faces.height() + 6);
        }
        if (registryView) buildRegistry();
        else buildContracts();
    }

    private SegmentedTabs faces(final int width) {
        return screen.tabsFor(width, "polis.ui.contracts_mine", "polis.ui.contracts_archive");
    }

    /** Choose which face shows. */
    void showMine() { registryView = false; }
    void showArchive() { registryView = true; }

    @Override GuideTopic guideTopic() { return GuideTopic.CONTRACTS; }

    @Override
    void draw(final Gfx g, final int mouseX, final int mouseY) {
        // Stale handles would strike whatever row re-measured under the cursor.
        termHandles.clear();
        partyTargets.clear();
        // detailBody stays null unless a contract's detail is drawn this frame, so a wheel turn
        // cannot reach a body that is no longer shown.
        detailBody = null;
        if (split == null) return;
        if (registryView) drawRegistry(g, mouseX, mouseY);
        else drawContracts(g, mouseX, mouseY);
    }

    // =======================================================================
    // Interaction
    // =======================================================================

    @Override
    boolean click(final int mouseX, final int mouseY, final int button) {
        for (Handle handle : termHandles) {
            if (!handle.where().contains(mouseX, mouseY)) continue;
            final Contract owner = ClientState.byId(handle.contractId());
            // The handle keeps only an id and an index, so the contract is looked up again. A
            // contract that is gone, or shorter than the index, swallows the click without opening
            // anything.
            if (owner == null || handle.index() >= owner.terms().size()) return true;
            screen.push(new ConfirmModal("polis.ui.term_remove",
                    Component.translatable("polis.ui.confirm_term_remove",
                            describe(owner, owner.terms().get(handle.index()))),
                    "polis.ui.term_remove", false,
                    () -> send("term_remove", owner.id(), "", "", "", handle.index(), 0)));
            return true;
        }
        // A party or case link follows where it leads.
        for (Target target : partyTargets) {
            if (target.where().contains(mouseX, mouseY)) {
                screen.follow(target.link());
                return true;
            }
        }
        // Without a list on screen there is nothing to pick.
        if (split == null || !split.showsList()) return false;
        // On the archive, a click on a band heading picks nothing.
        Contract picked = registryView ? pickArchive(mouseX, mouseY) : contractRows.pick(mouseX, mouseY);
        if (picked == null) return false;
        selectedContractId = picked.id();
        termRows.reset();
        journalRows.reset();
        screen.rebuild();
        return true;
    }

    private Contract pickArchive(final int mouseX, final int mouseY) {
        Line picked = registryRows.pick(mouseX, mouseY);
        return picked == null || picked.heading() ? null : picked.contract();
    }

    @Override
    boolean scroll(final double mouseX, final double mouseY, final double amount) {
        if (detailBody != null && detailBody.contains(mouseX, mouseY)) {
            // The terms or journal body takes the wheel before the list does.
            return showJournal ? journalRows.scrollBy(amount) : termRows.scrollBy(amount);
        }
        if (split == null || !split.showsList()) return false;
        final ScrollList<?> list = registryView ? registryRows : contractRows;
        // scrollBy only runs when the pointer is over the list, because && stops first.
        return list.area().contains(mouseX, mouseY) && list.scrollBy(amount);
    }

    @Override
    boolean back() {
        if (split != null && split.back() != null) {
            backToList();
            return true;
        }
        return false;
    }

    @Override
    boolean key(final int keyCode) {
        final int direction = keyCode == GLFW.GLFW_KEY_UP ? -1
                : keyCode == GLFW.GLFW_KEY_DOWN ? 1 : 0;
        if (direction == 0) return false;
        // Up and down step through whichever face is shown, which is why ownsVerticalArrows claims
        // them.
        return registryView ? moveArchive(direction) : moveContract(myContracts(), direction);
    }

    @Override
    void leave() {
        // Leaving the pane puts every list back to its top.
        contractRows.reset();
        registryRows.reset();
        termRows.reset();
        journalRows.reset();
    }

    @Override boolean ownsVerticalArrows() { return true; }
}
