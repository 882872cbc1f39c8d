package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.group.Group;
import net.lordedex.money.Currency;
import net.lordedex.money.Mandate;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.Inventories;

/** The bank drawer: the counter, the record with its running balance and a time chart, and the standing autopay lines. */
final class BankPane extends Pane {
    private enum Face {
        COUNTER("polis.ui.bank_counter"), HISTORY("polis.ui.bank_statement"), AUTOPAY("polis.ui.orders_open");
        final String key;
        Face(String key) { this.key = key; }
    }

    private static Face face = Face.COUNTER;

    // ---- counter ----
    private static final int UNDER_TABS = 6, MINT_H = 22, MINT_MOST = 3, DESK_H = 66;
    /** A holding tile: the label over the sum. */
    private static final int TILE_H = StatTile.height(false), TILE_MIN_W = 72;

    private static final Draft amountTyped = new Draft();
    private static Payee payee;

    private record Payee(String name, UUID id, boolean group) {}

    private PolisField amountField;
    private Rect toLabel, mintLabel, mintTray, mintArea, tiles, sideTiles, sideFlows, sidePlot;
    private final List<Item> metals = new ArrayList<>();

    // ---- history ----
    private static final int ROW_H = 18, TEXT_TOP = 5, KIND = 16, MOVE_LINES = 2;

    private int whenWidth;

    // ---- side ----
    /** From this width on, the readouts get a column beside the form. */
    private static final int SPLIT_AT = 400, SIDE_MIN = 160, SIDE_MAX = 260;
    /** The bounds of the plot's height inside a side column. */
    private static final int SIDE_CHART_MIN = 48, SIDE_CHART_MAX = 160;

    // ---- history ----
    private static final int HERO = 3, CHART_MIN = 72, CHART_MAX = 260, LIST_MIN = 60, FLOW_MARK = 11;
    private int heroScale = HERO;
    private static int headHeight(int scale) { return 12 + Gfx.bigHeight(scale) + 3 + 9 + 4; }
    private Rect headArea, plotArea, listArea;
    private final Chart chart = new Chart();
    private final ScrollList<ClientState.Movement> rows = new ScrollList<>(ROW_H);
    private List<ClientState.Movement> shown = List.of();
    private final List<EntityChip> chips = new ArrayList<>();

    // ---- autopay ----
    private static final int CARD_HINT_LINES = 4;
    private Rect autopayIntro, autopayList;
    private EmptyState.Spec autopayEmpty;
    private final ScrollList<Line> cards = new ScrollList<>(ROW_H);

    /** One autopay line in view: the person's standing order, or one group body's. */
    private record Line(UUID body, String bodyName, Mandate kind) {
        int limit() { return body == null ? ClientState.order(kind) : ClientState.bodyOrder(body, kind); }
    }
    private static List<Line> lines() {
        List<Line> lines = new ArrayList<>();
        for (Mandate kind : Mandate.values()) lines.add(new Line(null, "", kind));
        for (Group body : ClientState.boundable())
            for (Mandate kind : Mandate.values())
                if (kind.forBody()) lines.add(new Line(body.id(), body.name(), kind));
        return lines;
    }

    @Override long dataRevision() { return ClientState.revision() + ClientState.statementRevision(); }

    void showCounter()   { face = Face.COUNTER; rows.reset(); }
    void showMovements() { face = Face.HISTORY; rows.reset(); }

    // ---- layout ----

    @Override void build(Rect area) {
        this.content = area;
        forgetAll();
        buildStrip();
        Rect body = belowTabs();
        switch (face) {
            case COUNTER   -> buildCounter(body);
            case HISTORY   -> buildHistory(body);
            case AUTOPAY   -> buildAutopay(body);
        }
    }

    private void forgetAll() {
        amountField = null; toLabel = mintLabel = mintTray = mintArea = tiles = sideTiles = sideFlows = sidePlot = null;
        metals.clear();
        headArea = plotArea = listArea = null; autopayIntro = autopayList = null; autopayEmpty = null; chips.clear();
    }

    private SegmentedTabs strip() {
        return screen.denseTabsFor(content.width(), Face.COUNTER.key, Face.HISTORY.key, Face.AUTOPAY.key);
    }
    private Rect belowTabs() { return content.belowTop(strip().height() + UNDER_TABS); }

    private void buildStrip() {
        screen.addTabs(strip(), content, face.ordinal(), i -> {
            Face was = face;
            if (was != (face = Face.values()[i])) { rows.reset(); cards.reset(); }
            screen.rebuild();
        });
    }

    // ---- counter ----

    /** The bars in the pocket, in one read. */
    private static List<Item> carried() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? new ArrayList<>() : Currency.metalsHeld(player);
    }

    private static int countOf(Item metal) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 0 : Inventories.count(player, metal);
    }

    /** Enough for {@code n} bar rows, or for the one line that says there are none. */
    private static int trayHeight(int n) { return (n == 0 ? 11 : 22 * n) + 6; }

    /** The height the mint and desk sections need with {@code n} bar rows in the tray. */
    private static int formsHeight(int n) { return 15 + trayHeight(n) + 16 + DESK_H; }

    private void buildCounter(Rect body) {
        metals.addAll(carried());
        Rect form = body;
        if (body.width() >= SPLIT_AT) {
            int side = Math.max(SIDE_MIN, Math.min(SIDE_MAX, body.width() * 2 / 5));
            layOutSide(body.withWidth(side));
            form = body.rightOf(side + 16);
        }
        Ui.Column c = new Ui.Column(form);

        // Without a side column, the readouts sit above the form where there is room for them.
        if (sideTiles == null && c.remaining() >= TILE_H + 16 + formsHeight(MINT_MOST))
            tiles = c.row(TILE_H, 16);
        buildMint(c);
        buildDesk(c);
    }

    /** The side column: the readouts, the flows and, where it fits, the balance chart. */
    private void layOutSide(Rect side) {
        Ui.Column c = new Ui.Column(side);
        boolean beside = side.width() >= 2 * TILE_MIN_W + UNDER_TABS;
        sideTiles = c.row(beside ? TILE_H : TILE_H * 2 + UNDER_TABS, 10);
        sideFlows = c.row(13, 10);
        if (c.remaining() >= SIDE_CHART_MIN) sidePlot = c.row(Math.min(c.remaining(), SIDE_CHART_MAX));
    }

    /** Drops bar rows until the form fits, then carves the tray to what it holds: an empty tray is one line. */
    private void buildMint(Ui.Column c) {
        while (!metals.isEmpty() && formsHeight(metals.size()) > c.remaining()) metals.remove(metals.size() - 1);
        mintLabel = c.row(12, 3);
        mintTray  = c.row(trayHeight(metals.size()), 16);
        mintArea  = mintTray.inset(6, 3);
        if (metals.isEmpty()) return;
        int all = Ui.buttonWidth(font(), I18n.get("polis.ui.mint_all"));
        for (int i = 0; i < metals.size(); i++) {
            Item metal = metals.get(i);
            Rect row = new Rect(mintArea.x(), mintArea.y() + i * MINT_H, mintArea.width(), MINT_H);
            screen.addWidget(new PolisButton(new Ui.Row(row.withHeight(18).offset(0, 2), UNDER_TABS).fromRight(all),
                    Component.translatable("polis.ui.mint_all"), PolisButton.Style.PRIMARY, () -> mintAll(metal))
                    .enabledWhen(BankPane::custody));
        }
    }

    private void mintAll(Item metal) {
        int bars = countOf(metal);
        if (bars > 0) ask("bank_mint", Inventories.idOf(metal) + ";" + bars);
    }

    private void buildDesk(Ui.Column c) {
        Rect sum = c.row(28, 10);
        Ui.Row arow = new Ui.Row(sum, UNDER_TABS);
        int[] acts = actWidths(sum.width(), "polis.ui.bank_take", "polis.ui.bank_put");
        Rect take = act(arow.fromRight(acts[0]), sum), put = act(arow.fromRight(acts[1]), sum);
        amountField = new PolisField(font(), arow.rest(), "polis.ui.bank_amount", null).digits(7);
        screen.addWidget(amountTyped.bind(amountField.box()));
        screen.addWidget(new PolisButton(put, Component.translatable("polis.ui.bank_put"), PolisButton.Style.SECONDARY,
                () -> ask("bank_deposit", amount()))
                .enabledWhen(() -> { Component why = custody(); return why != null ? why
                        : shortOf(ClientState.balance(), "polis.ui.why_no_coin_carried", "polis.ui.why_pocket_short"); }));
        screen.addWidget(new PolisButton(take, Component.translatable("polis.ui.bank_take"), PolisButton.Style.SECONDARY,
                () -> ask("bank_withdraw", amount()))
                .enabledWhen(() -> shortOf(ClientState.account(), "polis.ui.why_account_empty", "polis.ui.why_account_short")));

        Rect to = c.row(28);
        toLabel = to.top(9);
        Ui.Row brow = new Ui.Row(to, UNDER_TABS);
        int send = actWidths(to.width(), "polis.ui.bank_send")[0];
        Rect sendButton = act(brow.fromRight(send), to);
        Rect card = brow.rest();
        Rect payCard = new Rect(card.x(), to.y() + 9 + 3, card.width(), 16);
        screen.addWidget(new CardButton(payCard, Component.translatable("polis.ui.bank_to"),
                CardButton.Surface.BARE, this::paintPayee, this::pickPayee)
                .tip(Component.translatable(payee == null ? "polis.ui.bank_pick_payee" : "polis.ui.bank_payee_change")));
        screen.addWidget(new PolisButton(sendButton, Component.translatable("polis.ui.bank_send"), PolisButton.Style.SECONDARY,
                () -> ask("bank_send", amount() + ";" + payee.name()))
                .enabledWhen(() -> payee == null
                        ? Component.translatable("polis.ui.why_no_payee")
                        : shortOf(ClientState.account(), "polis.ui.why_account_empty", "polis.ui.why_account_short")));
    }

    /** Why the bank will not take coin or bars right now, or null when it will. */
    private static Component custody() { String why = ClientState.custodyRefusal(); return why == null ? null : Component.translatable(why); }

    /** Why the typed amount cannot move out of a purse holding {@code have}, or null when it can. */
    private Component shortOf(int have, String none, String few) {
        int want = amountField == null ? 0 : amountField.number();
        if (want <= 0) return Component.translatable("polis.ui.why_amount");
        if (have <= 0) return Component.translatable(none);
        return want > have ? Component.translatable(few, Currency.format(have)) : null;
    }

    private void pickPayee() {
        screen.push(new NamePickerModal("polis.ui.bank_payee_title", NamePickerModal.payees(),
                name -> payee = resolve(name)).allowTyped());
    }

    /** Match a picked name to a group, a known person or an online player, in that order. */
    private static Payee resolve(String name) {
        for (Group group : ClientState.groups())
            if (group.name().equalsIgnoreCase(name)) return new Payee(group.name(), group.id(), true);
        TrustProfile profile = profileNamed(name);
        if (profile != null) return new Payee(profile.name(), profile.player(), false);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null)
            for (PlayerInfo info : connection.getOnlinePlayers())
                if (info.getProfile().getName().equalsIgnoreCase(name))
                    return new Payee(info.getProfile().getName(), info.getProfile().getId(), false);
        return new Payee(name, null, false);   // a typed name; the server settles whether it means anything
    }

    /** The known profile with this name, ignoring case; null for a missing or empty name. */
    private static TrustProfile profileNamed(String name) {
        if (name == null || name.isEmpty()) return null;
        for (TrustProfile profile : ClientState.profiles())
            if (name.equalsIgnoreCase(profile.name())) return profile;
        return null;
    }

    private void paintPayee(Gfx g, Rect card, float hover) {
        Skin.well(g, card);
        if (hover > 0.01f) Skin.frame(g, card, Skin.mix(-16448251, -10593196, hover * 0.7f));
        int chevX = card.right() - 3 - 5 - 1;
        Glyphs.draw(g, Glyphs.Mark.CHEVRON_RIGHT, chevX, card.y() + card.height() / 2,
                hover > 0.01f ? -5856874 : -7370113);
        int textY = card.y() + (card.height() - 9) / 2 + 1;
        int end = chevX - 5 - 3, nameX = card.x() + 5;
        if (payee == null) {
            Ui.fitted(g, font(), I18n.get("polis.ui.bank_pick_payee"), nameX, textY, end - nameX, -7370113, false);
            return;
        }
        int faceX = card.x() + 3;
        if (payee.id() != null && !payee.group())
            Avatar.draw(g, payee.id(), payee.name(), faceX, card.y() + (card.height() - Avatar.outer(8)) / 2,
                    8, Faces.online(payee.id()));
        else Avatar.empty(g, faceX, card.y() + (card.height() - Avatar.outer(8)) / 2, 8);
        nameX = faceX + Avatar.outer(8) + 3;
        String note = payeeNote();
        int noteW = note.isEmpty() ? 0 : font().width(note) + UNDER_TABS;
        int nameW = end - nameX;
        if (noteW > 0 && nameW - noteW >= font().width(payee.name())) {
            g.text(font(), note, end - noteW + UNDER_TABS, textY, -11119281, false);
            nameW -= noteW;
        }
        Ui.fitted(g, font(), payee.name(), nameX, textY, nameW, payee.group() ? -8599569 : -856090);
    }

    private static String payeeNote() {
        if (payee.group()) return I18n.get("polis.ui.payee_group");
        if (payee.id() == null) return I18n.get("polis.ui.payee_typed");
        return Faces.online(payee.id()) ? "" : I18n.get("polis.ui.offline");
    }

    /** What each action asks for, squeezed to what the row has after the amount field takes its minimum. */
    private int[] actWidths(int rowW, String... keys) {
        int[] want = new int[keys.length];
        int sum = UNDER_TABS * (keys.length - 1);
        for (int i = 0; i < keys.length; i++) { want[i] = Ui.buttonWidth(font(), I18n.get(keys[i])); sum += want[i]; }
        int room = Math.max(0, rowW - 40 - UNDER_TABS);
        return Ui.share(Math.min(room, sum), UNDER_TABS, want);
    }

    private static Rect act(Rect cell, Rect box) { return new Rect(cell.x(), box.bottom() - 18, cell.width(), 18); }

    /** The typed amount, as sent to the server. */
    private String amount() { return String.valueOf(amountField.number()); }

    private void ask(String action, String value) {
        screen.sendSimple(action, value);
        // Ask for the bank's state again so the change shows.
        screen.sendSimple("bank", "");
        amountTyped.clear();
        if (amountField != null) amountField.clear();
    }

    // ---- paint ----

    @Override void draw(Gfx g, int mouseX, int mouseY) {
        switch (face) {
            case COUNTER   -> drawCounter(g, mouseX, mouseY);
            case HISTORY   -> drawHistory(g, mouseX, mouseY);
            case AUTOPAY   -> drawAutopay(g, mouseX, mouseY);
        }
    }

    private void drawCounter(Gfx g, int mouseX, int mouseY) {
        if (sideTiles != null) drawSide(g, mouseX, mouseY);
        else if (tiles != null) drawTiles(g, tiles);
        drawMint(g);
        Ui.label(g, font(), amountField.labelRow(), I18n.get(amountField.labelKey()));
        // Without any tiles, the readouts ride on the amount's label row.
        if (sideTiles == null && tiles == null) drawReadout(g, amountField.labelRow());
        Ui.label(g, font(), toLabel, I18n.get("polis.ui.bank_to"));
    }

    /** The account and hand tiles: stacked where the area is taller than one tile, else side by side. */
    private void drawTiles(Gfx g, Rect row) {
        StatTile.Spec account = StatTile.Spec.of(I18n.get("polis.ui.bank_on_account"), Currency.format(ClientState.account()), -609188, null);
        StatTile.Spec hand = StatTile.Spec.of(I18n.get("polis.ui.bank_on_hand"), Currency.format(ClientState.balance()), -856090, null);
        if (row.height() > TILE_H) {
            StatTile.draw(g, font(), row.withHeight(TILE_H), account);
            StatTile.draw(g, font(), row.belowTop(TILE_H + UNDER_TABS).withHeight(TILE_H), hand);
        } else {
            int w = (row.width() - UNDER_TABS) / 2;
            StatTile.draw(g, font(), row.withWidth(w), account);
            StatTile.draw(g, font(), new Rect(row.x() + w + UNDER_TABS, row.y(), row.width() - w - UNDER_TABS, TILE_H), hand);
        }
    }

    private void drawSide(Gfx g, int mouseX, int mouseY) {
        shown = ClientState.movements();
        drawTiles(g, sideTiles);
        drawFlows(g, sideFlows);
        if (sidePlot == null) return;
        if (shown.isEmpty()) Skin.well(g, sidePlot, -16316665, -15987701);
        else chart.draw(g, font(), sidePlot, "bank", balanceOverTime(), ClientState.now(), mouseX, mouseY);
    }

    private void drawReadout(Gfx g, Rect label) {
        String key = amountField.labelKey();
        int fits = label.width() - font().width(I18n.get(key)) - 16;
        String accountWord = I18n.get("polis.ui.bank_on_account"), account = Currency.format(ClientState.account());
        String handWord = I18n.get("polis.ui.bank_on_hand"), hand = Currency.format(ClientState.balance());
        int accountW = font().width(accountWord) + UNDER_TABS / 2 + font().width(account);
        int handW = font().width(handWord) + UNDER_TABS / 2 + font().width(hand);
        int x = label.right();
        if (accountW + 10 + handW <= fits) x = drawPair(g, x, label.y(), handWord, hand, -5856874) - 10;
        if (accountW <= fits) drawPair(g, x, label.y(), accountWord, account, -609188);
    }

    /** Print one readout's sum then its word, each right-aligned; returns where the word begins. */
    private int drawPair(Gfx g, int right, int y, String word, String sum, int colour) {
        int sumX = right - font().width(sum);
        g.text(font(), sum, sumX, y, colour, false);
        int wordX = sumX - UNDER_TABS / 2 - font().width(word);
        g.text(font(), word, wordX, y, -7370113, false);
        return wordX;
    }

    private void drawMint(Gfx g) {
        Ui.heading(g, font(), mintLabel, I18n.get("polis.ui.mint"));
        String rate = ClientState.standard() < 4000L
                ? I18n.get("polis.ui.mint_explain")
                : I18n.get("polis.ui.mint_standard", ClientState.standard());
        // The explanation beside the heading shows only where it fits.
        int mintW = font().width(I18n.get("polis.ui.mint")) + 16;
        if (mintW + font().width(rate) <= mintLabel.width())
            g.text(font(), rate, mintLabel.right() - font().width(rate), mintLabel.y() + 1, -11119281, false);
        Skin.well(g, mintTray);
        if (metals.isEmpty()) {
            Ui.text(g, font(), mintArea.withHeight(9), I18n.get(carried().isEmpty() ? "polis.ui.mint_nothing" : "polis.ui.mint_no_room"), -7370113);
            return;
        }
        int all = Ui.buttonWidth(font(), I18n.get("polis.ui.mint_all"));
        for (int i = 0; i < metals.size(); i++) {
            Item metal = metals.get(i);
            int bars = countOf(metal), perBar = Currency.rateFor(metal, ClientState.standard());
            Rect row = new Rect(mintArea.x(), mintArea.y() + i * MINT_H, mintArea.width(), MINT_H);
            Skin.slot(g, new Rect(row.x(), row.y() + 2, 18, 18),
                    new ItemStack(metal, Math.min(bars, 64)), 0f);
            // The all-button owns the right; the bar count is fitted to what is left of it.
            Rect desc = new Rect(row.x() + 22, row.y() + 1,
                    Math.max(0, row.width() - 22 - all - 6), 9);
            Ui.text(g, font(), desc, I18n.get("polis.ui.mint_bars", bars,
                    new ItemStack(metal).getHoverName().getString()), -5856874);
            drawWorth(g, desc.offset(0, 10), bars * perBar, perBar);
        }
    }

    /** The cash a mint-all would yield, and the per-bar rate where it fits. */
    private void drawWorth(Gfx g, Rect to, int coins, int perBar) {
        String sum = Currency.format(coins);
        Ui.text(g, font(), to, sum, -609188);
        String rate = I18n.get("polis.ui.mint_rate", Currency.format(perBar));
        int sumW = font().width(sum) + UNDER_TABS;
        if (sumW + font().width(rate) <= to.width())
            g.text(font(), rate, to.x() + sumW, to.y(), -11119281, false);
    }

    // ---- history ----

    private void buildHistory(Rect body) {
        Ui.Column c = new Ui.Column(body);
        measureWhen();
        heroScale = heroScale(body.width(), c.remaining() - 10 - LIST_MIN);
        if (heroScale > 0) headArea = c.row(headHeight(heroScale), 10);
        if (c.remaining() >= CHART_MIN + 10 + LIST_MIN) {
            int chart = Math.max(CHART_MIN, Math.min(CHART_MAX, (c.remaining() - 10 - LIST_MIN) / 2));
            plotArea = c.row(chart, 10);
        }
        listArea = c.rest();
    }

    /** The largest scale at which the account figure fits the width and the spare height; 0 if none does. */
    private int heroScale(int width, int spare) {
        String figure = Currency.format(ClientState.account());
        for (int scale = HERO; scale >= 1; scale--)
            if (Gfx.bigWidth(font(), figure, scale) <= width
                    && headHeight(scale) <= spare) return scale;
        return 0;
    }

    /** Cached: walking the record for the widest stamp is per layout, not per frame. */
    private void measureWhen() {
        int max = 0;
        for (String key : new String[]{"polis.ui.ago_minutes", "polis.ui.ago_hours", "polis.ui.ago_days"})
            max = Math.max(max, font().width(I18n.get(key, 55)));
        for (ClientState.Movement m : ClientState.movements()) max = Math.max(max, font().width(screen.ago(m.at())));
        whenWidth = max;
    }

    private void drawHistory(Gfx g, int mouseX, int mouseY) {
        shown = ClientState.movements();
        chips.clear();
        // The account leads the page, with what moved beside it.
        if (headArea != null) drawHead(g);
        if (plotArea != null && !shown.isEmpty())
            chart.draw(g, font(), plotArea, "bank", balanceOverTime(), ClientState.now(), mouseX, mouseY);
        else if (plotArea != null) Skin.well(g, plotArea, -16316665, -15987701);
        Rect inner = listArea.inset(6, 3);
        rows.bind(inner, shown, m -> movementHeight(inner.width(), m));
        screen.listGround(g, rows, mouseX, mouseY);
        if (shown.isEmpty()) {
            boolean arrived = ClientState.statementArrived();
            // Until the statement arrives, say it is being asked for.
            screen.drawEmpty(g, listArea, arrived
                    ? EmptyState.Spec.of("coin_stack", "polis.ui.bank_history_empty", "polis.ui.bank_empty_hint")
                    : EmptyState.Spec.of(null, "polis.ui.bank_asking", null));
            return;
        }
        g.enableScissor(inner.x(), inner.y(), inner.right(), inner.bottom());
        for (int row = 0; row < shown.size(); row++) {
            Rect target = rows.rowAt(row);
            if (rows.showing(target)) drawMovement(g, target, shown.get(row));
        }
        g.disableScissor();
    }

    private void drawHead(Gfx g) {
        Ui.Column c = new Ui.Column(headArea);
        Rect label = c.row(9, 3);
        Ui.label(g, font(), label, I18n.get("polis.ui.bank_on_account"));
        if (!shown.isEmpty()) Ui.numberRight(g, font(), label,
                I18n.get("polis.ui.bank_tail", shown.size()), -11119281);
        String balance = Currency.format(ClientState.account());
        Rect hero = c.row(Gfx.bigHeight(heroScale), 3);
        g.bigText(font(), balance, hero.x(), hero.y(), -609188, heroScale);

        // What came in and what went out, summed over the record.
        drawFlows(g, c.row(13));
    }

    /** What came in to the reader and what left them, over the shown movements. */
    private void drawFlows(Gfx g, Rect row) {
        int gain = 0, loss = 0;
        for (ClientState.Movement m : shown) {
            if (m.aside()) continue;                 // movements set aside do not count
            if (m.amount() < 0) loss -= m.amount(); else gain += m.amount();
        }
        int right = row.width() / 2;
        Rect gainCell = row.withWidth(right);
        drawFlow(g, gainCell, Glyphs.Mark.IN, "polis.ui.bank_in", "+" + Currency.format(gain), -10562642);
        drawFlow(g, new Rect(row.x() + right, row.y(), row.width() - right, row.height()),
                Glyphs.Mark.OUT, "polis.ui.bank_out", "-" + Currency.format(loss), -2857905);
    }

    private void drawFlow(Gfx g, Rect row, Glyphs.Mark mark, String key, String amount, int colour) {
        Glyphs.draw(g, mark, row.x() + 5, row.y() + row.height() / 2, colour);
        int textX = row.x() + FLOW_MARK + UNDER_TABS;
        Rect line = new Rect(textX, row.y() + (row.height() - 9) / 2, Math.max(0, row.right() - UNDER_TABS - textX), 9);
        Ui.text(g, font(), line, amount, colour);
        String word = I18n.get(key);
        int after = font().width(amount) + UNDER_TABS;
        if (after + font().width(word) <= line.width())
            g.text(font(), word, line.x() + after, line.y(), -7370113, false);
    }

    /** The balance after each movement, walked back from the current account and returned oldest first. */
    private List<Chart.Point> balanceOverTime() {
        List<Chart.Point> points = new ArrayList<>(shown.size());
        int balance = ClientState.account();
        for (ClientState.Movement m : shown) {
            if (m.aside()) continue;
            points.add(new Chart.Point(m.at(), balance, Math.abs(m.amount()), "", ""));
            balance -= m.amount();
        }
        Collections.reverse(points);
        return points;
    }

    private void drawMovement(Gfx g, Rect target, ClientState.Movement m) {
        Cells cells = movementCells(target, m);
        Ui.numberRight(g, font(), cells.when(), screen.ago(m.at()), -11119281);
        Ui.numberRight(g, font(), cells.sum(), sumOf(m), m.amount() < 0 ? -2857905 : -10562642);
        drawKind(g, m, cells.kind());

        // The face, where a line names one: who it was, not only what arrived.
        Rect words = cells.words();
        TrustProfile person = personOf(m);
        String stem = person == null ? null : stemOf(m);
        if (stem != null) {
            int stemW = Math.min(font().width(stem), words.width());
            Ui.fitted(g, font(), stem, words.x(), words.y(), stemW, -5856874);
            int chipX = words.x() + stemW + UNDER_TABS / 2;
            EntityChip chip = new EntityChip(person.player(), person.name());
            chips.add(chip);
            chip.draw(g, font(), chipX, target.y() + (ROW_H - EntityChip.HEIGHT) / 2, words.right() - chipX);
            return;
        }
        List<String> lines = Ui.wrap(font(), m.text(), words.width(), MOVE_LINES);
        for (int r = 0; r < lines.size(); r++)
            g.text(font(), lines.get(r), words.x(), words.y() + r * 10, -5856874);
        // Two lines is the limit, not the whole story: the overflow can be asked for in full.
        if (Ui.lineCount(font(), m.text(), words.width()) > MOVE_LINES)
            Ui.offerWhole(g, font(), words.withHeight(lines.size() * 10), m.text(), words.width());
    }

    /** The kind's icon, or an in or out arrow where the kind has none. */
    private void drawKind(Gfx g, ClientState.Movement m, Rect cell) {
        String art = spriteOf(m.key());
        if (art != null) { g.icon(art, cell.x(), cell.y()); return; }
        boolean in = m.amount() >= 0;
        Glyphs.draw(g, in ? Glyphs.Mark.IN : Glyphs.Mark.OUT,
                cell.x() + cell.width() / 2, cell.y() + cell.height() / 2,
                in ? -10562642 : -2857905);
    }

    /** The icon for a movement's kind; plain money movements fall back to a coin. */
    private static String spriteOf(String key) {
        return switch (key) {
            case "polis.move.tax", "polis.move.land_debt" -> "tax";
            case "polis.move.fine", "polis.move.restitution" -> "gavel";
            case "polis.move.toll_earned", "polis.move.toll_paid" -> "road";
            case "polis.move.land_claimed" -> "plot";
            case "polis.move.bounty_put", "polis.move.bounty_pool", "polis.move.bounty_back",
                 "polis.move.blood", "polis.move.blood_paid" -> "wanted";
            case "polis.move.market", "polis.move.dark_market" -> "scales";
            case "polis.move.found" -> "banner";
            case "polis.move.contract" -> "handshake";
            case "polis.move.minted" -> "mint";
            case "polis.move.deposit", "polis.move.withdraw" -> "vault";
            case "polis.move.freight_put", "polis.move.freight_paid", "polis.move.freight_back" -> "freight";
            case "polis.move.no_room", "polis.move.no_room_account", "polis.move.recovered" -> "crate";
            // A transfer's meaning is who is on the other line; those lines carry a face instead of an art.
            case "polis.move.sent", "polis.move.received" -> null;
            default -> "coin";
        };
    }

    /** The person a line names, for kinds that name one and a name matching a known profile. */
    private static TrustProfile personOf(ClientState.Movement m) {
        return MOVEMENT_PERSON.contains(m.key()) ? profileNamed(m.other()) : null;
    }

    private static final Set<String> MOVEMENT_PERSON = Set.of(
            "polis.move.sent", "polis.move.received", "polis.move.toll_earned", "polis.move.toll_paid",
            "polis.move.blood", "polis.move.blood_paid",
            "polis.move.bounty_put", "polis.move.bounty_pool", "polis.move.bounty_back");

    private static final String NAME_MARK = "\u0001";

    /** The line's text up to the other party's name, when the name comes last in it; otherwise null. */
    private static String stemOf(ClientState.Movement m) {
        String line = I18n.get(m.key(), NAME_MARK, Currency.format(Math.abs(m.amount())));
        int at = line.indexOf(NAME_MARK);
        if (at <= 0 || !line.substring(at + NAME_MARK.length()).isBlank()) return null;
        return line.substring(0, at).stripTrailing();
    }

    private static String sumOf(ClientState.Movement m) {
        return (m.amount() < 0 ? "-" : "+") + Currency.format(Math.abs(m.amount()));
    }
    private record Cells(Rect when, Rect kind, Rect words, Rect sum) {}
    private Cells movementCells(Rect target, ClientState.Movement m) {
        // A small margin stays free on the right of the row.
        int infoW = target.width() - 3 - 6;
        Rect info = new Rect(target.x(), target.y() + TEXT_TOP, infoW, 9);
        int kindX = info.x() + whenWidth + UNDER_TABS;
        int wordsX = kindX + KIND + UNDER_TABS;
        Rect words = new Rect(wordsX, info.y(), Math.max(0, info.right() - font().width(sumOf(m)) - UNDER_TABS - wordsX), 9);
        return new Cells(info.withWidth(whenWidth), new Rect(kindX, target.y() + ((ROW_H - 16) / 2), 16, 16), words, info);
    }

    private int movementHeight(int width, ClientState.Movement m) {
        if (personOf(m) != null && stemOf(m) != null) return ROW_H;
        Rect words = movementCells(new Rect(0, 0, width, ROW_H), m).words();
        int lines = Math.max(1, Math.min(MOVE_LINES, Ui.lineCount(font(), m.text(), words.width())));
        return ROW_H + (lines - 1) * 10;
    }

    // ---- autopay ----

    private void buildAutopay(Rect body) {
        // The autopay column follows the record: before the answer settles, both the empty copy and the set-up
        // prompt would speak from a cache which has simply not heard.
        if (!ClientState.statementArrived()) {
            autopayEmpty = EmptyState.Spec.of(null, "polis.ui.bank_asking", null);
            autopayList = body;
            return;
        }
        // With nothing standing and no body to act for, the page offers to set one up instead of listing cards.
        if (noneStanding() && ClientState.boundable().isEmpty()) {
            autopayEmpty = EmptyState.Spec.of("hourglass", "polis.ui.autopay_empty", "polis.ui.autopay_empty_hint")
                    .action("polis.ui.autopay_set_up");
            autopayList = body;
            Rect action = EmptyState.measure(font(), body, autopayEmpty).action();
            if (action != null)
                screen.addWidget(new PolisButton(action,
                        Component.translatable("polis.ui.autopay_set_up"), PolisButton.Style.PRIMARY,
                        () -> screen.push(new OrdersModal(screen::sendSimple))));
            return;
        }
        Ui.Column c = new Ui.Column(body);
        autopayIntro = c.row(9, UNDER_TABS);
        autopayList = c.rest();
        int contentW = autopayList.width();
        List<Line> all = lines();
        cards.bind(autopayList, all, l -> cardHeight(contentW, l));
        for (int i = 0; i < all.size(); i++) {
            Rect target = cards.rowAtTarget(i);
            if (cards.inside(target)) buildCard(cardCells(target, all.get(i)), all.get(i));
        }
    }

    /** True when nothing stands anywhere: every line off, the reader's own and each body's. */
    private static boolean noneStanding() {
        for (Line l : lines()) if (l.limit() > 0) return false;
        return true;
    }

    private void buildCard(Card cells, Line l) {
        boolean on = l.limit() > 0;
        screen.addWidget(new PolisButton(cells.edit(),
                Component.translatable(on ? "polis.ui.autopay_change" : "polis.ui.autopay_set"),
                PolisButton.Style.SECONDARY, () -> editLimit(l)));
        if (on) screen.addWidget(PolisButton.iconOnly(cells.off(), PolisButton.Style.DANGER,
                Component.translatable("polis.ui.autopay_turn_off"), () -> saveLimit(l, 0)).mark(Glyphs.Mark.TRASH));
    }

    /** Set a limit: name the most you're happy to owe, or less than one to put one down. */
    private void editLimit(Line l) {
        int have = l.limit();
        screen.push(new PromptModal("polis.ui.autopay_edit", "polis.ui.autopay_limit",
                "polis.ui.autopay_explain", "polis.ui.save", typed -> saveLimit(l, PolisScreen.parseInt(typed)))
                .numeric().orZero().explaining(titleOf(l),
                        have > 0 ? Currency.format(have) : I18n.get("polis.ui.autopay_off")));
    }

    private void saveLimit(Line l, int limit) {
        String name = l.kind().name();
        String value = name + "=" + Math.max(0, limit);
        screen.sendSimple("bank_orders", l.body() == null ? value : "for=" + l.body() + ";" + value);
        // Ask for the bank's state again so the new limit shows.
        screen.sendSimple("bank", "");
    }

    /** A card's cells: plate, picture, title, wrapped hint and the action buttons. */
    private record Card(Rect plate, Rect face, Rect title, List<String> hint, int hintY, Rect edit, Rect off) {}
    private Card cardCells(Rect target, Line l) {
        Mandate kind = l.kind();
        Rect plate = new Rect(target.x(), target.y(), Math.max(0, target.width() - 3 - 3),
                Math.max(0, target.height() - 3));
        Rect inner = plate.inset(6), face = new Rect(inner.x(), inner.y(), KIND, KIND);
        int textX = inner.x() + KIND + UNDER_TABS;
        Rect title = new Rect(textX, inner.y() + UNDER_TABS / 2 + 1, Math.max(0, inner.right() - textX), 9);
        List<String> hint = Ui.wrap(font(), hintOf(l), title.width(), CARD_HINT_LINES);
        int hintY = inner.y() + KIND + UNDER_TABS / 2;
        int actsY = hintY + hint.size() * 10 + UNDER_TABS;
        boolean on = l.limit() > 0;
        Ui.Row acts = new Ui.Row(new Rect(textX, actsY, title.width(), 18), UNDER_TABS);
        Rect off = on ? acts.fromRight(18) : null;
        String label = I18n.get(on ? "polis.ui.autopay_change" : "polis.ui.autopay_set");
        Rect edit = acts.fromRight(Math.min(acts.available(), Ui.buttonWidth(font(), label)));
        return new Card(plate, face, title, hint, hintY, edit, off);
    }

    /** A card's height at the given width, measured from where its actions end. */
    private int cardHeight(int contentW, Line l) {
        return cardCells(new Rect(0, 0, contentW, 0), l).edit().bottom() + UNDER_TABS + 3;
    }

    private void drawAutopay(Gfx g, int mouseX, int mouseY) {
        if (autopayEmpty != null) {
            screen.drawEmpty(g, autopayList, autopayEmpty);
            return;
        }
        Ui.fitted(g, font(), I18n.get("polis.ui.autopay_sub"), autopayIntro.x(), autopayIntro.y(), autopayIntro.width(), -5856874);
        // Re-bind so the cards are measured against the current list area.
        List<Line> all = lines();
        int contentW = autopayList.width();
        cards.bind(autopayList, all, l -> cardHeight(contentW, l));
        // Clip to the viewport so a card scrolling partly out can never paint into the panel edge.
        g.enableScissor(autopayList.x(), autopayList.y(), autopayList.right(), autopayList.bottom());
        for (int i = 0; i < all.size(); i++) {
            Rect target = cards.rowAt(i);
            if (cards.showing(target)) drawCard(g, cardCells(target, all.get(i)), all.get(i));
        }
        g.disableScissor();
        cards.drawBar(g, mouseX, mouseY);
    }

    private void drawCard(Gfx g, Card cells, Line l) {
        Mandate kind = l.kind();
        Skin.plate(g, cells.plate());
        // The kind's picture leads the card.
        g.icon(spriteOf(kind), cells.face().x(), cells.face().y());
        int limit = l.limit();
        String status = limit > 0 ? I18n.get("polis.ui.autopay_up_to", Currency.format(limit)) : I18n.get("polis.ui.autopay_off");
        int statusColour = limit > 0 ? -609188 : -7370113;
        Rect title = cells.title();
        int pillW = Math.min(Ui.badgeWidth(font(), status), title.width() / 2);
        Skin.pill(g, font(), title.right() - pillW, title.y(), status, statusColour, pillW);
        Ui.fitted(g, font(), titleOf(l), title.x(), title.y(), title.width() - pillW - UNDER_TABS, -856090);
        int y = cells.hintY();
        for (String line : cells.hint()) { g.text(font(), line, title.x(), y, -7370113, false); y += 10; }
    }

    private static String spriteOf(Mandate kind) {
        return switch (kind) {
            case TOLL -> "road";
            case TERM -> "handshake";
            case UPKEEP -> "tax";
        };
    }

    private static String titleOf(Line l) {
        String kind = I18n.get(titleOf(l.kind()));
        return l.body() == null ? kind : I18n.get("polis.ui.autopay_for_body", kind, l.bodyName());
    }
    private static String titleOf(Mandate kind) { return switch (kind) {
        case TOLL -> "polis.ui.autopay_toll";
        case TERM -> "polis.ui.autopay_term";
        case UPKEEP -> "polis.ui.autopay_upkeep";
    }; }
    private static String hintOf(Line l) {
        if (l.body() == null) return I18n.get(l.kind().hintKey());
        // A body's line says who set it, where anyone has.
        String setter = ClientState.bodyOrderSetter(l.body(), l.kind());
        return setter.isEmpty() ? I18n.get("polis.ui.autopay_body_hint", l.bodyName())
                : I18n.get("polis.ui.autopay_body_set_by", setter, l.bodyName());
    }

    // ---- input, scroll, leave ----

    @Override boolean click(int mouseX, int mouseY, int button) {
        if (face == Face.HISTORY && listArea != null && rows.area() != null && rows.area().contains(mouseX, mouseY))
            for (EntityChip chip : chips) if (chip.click(mouseX, mouseY, screen::follow)) return true;
        return false;
    }

    @Override boolean scroll(double mouseX, double mouseY, double amount) {
        if (face == Face.HISTORY && listArea != null && rows.area() != null)
            return rows.area().contains(mouseX, mouseY) && rows.scrollBy(amount);
        if (face == Face.AUTOPAY && autopayIntro != null && autopayList.contains(mouseX, mouseY) && cards.scrollBy(amount)) {
            screen.rebuild();
            return true;
        }
        return false;
    }

    @Override void leave() { rows.reset(); cards.reset(); amountTyped.clear(); payee = null;
        if (amountField != null) amountField.clear(); }
}
