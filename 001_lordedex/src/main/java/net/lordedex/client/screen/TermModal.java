/*
 * Drafts one treaty term and hands it to a Submit callback. Kind, preset, party names, item,
 * destination, staked land and ceasefire area are fields that persist, while compose rebuilds
 * every widget into a fresh Rows each time host.rebuild() runs. Typed text survives those rebuilds
 * through Draft mirrors that compose binds to the new boxes. contentHeight must reserve the same
 * rows that compose lays out for the current kind. reason() decides whether the draft may be sent,
 * both for the confirm button's state and inside confirm, and confirm then calls exactly one
 * Submit method chosen by kind.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.Outpost;
import net.lordedex.api.PolisApi;
import net.lordedex.client.ClientState;
import net.lordedex.ledger.Destination;
import net.lordedex.ledger.TermType;
import net.lordedex.market.OilGoods;
import net.lordedex.money.Currency;

/// Modal for drafting one treaty term: kind and preset tabs on top, then the rows the chosen kind needs, handed to
/// [Submit] on confirm.
public final class TermModal extends Modal {

    /// Receives the finished term once it passes validation.
    public interface Submit {

        /**
         * Called for DELIVER. Deposit is 0 unless the carriage preset added a deposit row, and
         * destination is an empty string for anywhere, otherwise the written Destination of the
         * chosen outpost.
         */
        void deliver(String from, String to, String item, int quantity, int minutes, int deposit, String destination);

        /**
         * Called for PAY; amount is the number typed in the quantity field.
         */
        void pay(String from, String to, int amount, int minutes);

        /**
         * Called for COLLATERAL; owner is the chosen title's owner name rather than the from
         * picker, which this kind does not lay out.
         */
        void collateral(String owner, String creditor, String titleKey);

        /**
         * Takes no parties, matching reason(), which does not require a to party for
         * NON_AGGRESSION.
         */
        void nonAggression();

        /**
         * Called for CUSTOM when no seep row exists, that is, any preset other than SHARE.
         */
        void promise(String from, String to, String text);

        /**
         * Called for CUSTOM when the share preset added a seep row; seepId arrives stripped of
         * surrounding whitespace.
         */
        void seepShare(String from, String to, String seepId, String promise);

        /**
         * Called for CHART, which the survey preset also switches to.
         */
        void chart(String from, String to, String seepId, int minutes);

        /**
         * pastTheWall carries the state of the two area tabs below the ceasefire number fields.
         */
        void ceasefire(String from, String to, int minutes, int deposit, boolean pastTheWall);

        /**
         * threshold is the number typed in the buckets field beside the amount.
         */
        void guard(String from, String to, String seepId, int amount, int threshold);
    }

    /// The preset tabs, each mapping to the [TermType] it switches to.
    ///
    /// `NONE` means no preset is selected.
    private enum Preset {
        /**
         * Never passed to addPreset, so its null key is never translated and its null kind never
         * replaces the current kind.
         */
        NONE(null, null),
        /**
         * DRUMS and CARRIAGE both switch to DELIVER. CARRIAGE alone adds the deposit row and the
         * carriage note to the explanation.
         */
        DRUMS("polis.ui.preset_drums", TermType.DELIVER),
        CARRIAGE("polis.ui.preset_carriage", TermType.DELIVER),
        /**
         * SHARE keeps the CUSTOM kind but adds a seep id row, which makes confirm call seepShare
         * instead of promise.
         */
        SHARE("polis.ui.preset_share", TermType.CUSTOM),
        SURVEY("polis.ui.preset_survey", TermType.CHART),
        GUARD("polis.ui.preset_guard", TermType.GUARD);

        final String key;
        final TermType kind;

        Preset(String key, TermType kind) {
            this.key = key;
            this.kind = kind;
        }
    }

    /**
     * The callbacks that confirm invokes once reason() returns empty.
     */
    private final Submit submit;
    /// Parties that can be named as the other side of the term.
    private final List<NamePickerModal.Entry> parties;
    /// `parties` plus this player; offered in the from picker and used to check land owners.
    private final List<NamePickerModal.Entry> everyone;
    /**
     * Starts as DELIVER with no preset, so the delivery kind tab is shown selected when the modal
     * opens.
     */
    private TermType kind = TermType.DELIVER;
    private Preset preset = Preset.NONE;
    /**
     * Set from the constructor, then replaced by the item picker or by a delivery preset when a
     * benchmark oil good exists.
     */
    private String itemId;
    /**
     * fromName defaults to this player's name. toName stays empty until picked, unless exactly one
     * party was offered.
     */
    private String fromName, toName = "";
    /**
     * Set together by the chooseLand callback. An empty titleKey means no land has been staked
     * yet, and reason() reports that.
     */
    private String titleKey = "", landOwner = "";
    /// The outpost a delivery must arrive at, picked with [#choosePlace]; `null` for anywhere.
    private Outpost destination;
    /// The rows the current kind laid out; replaced on every compose.
    private Rows r = new Rows();

    public TermModal(String initialItem, List<NamePickerModal.Entry> parties, Submit submit) {
        this.itemId = initialItem;
        this.parties = parties;
        this.submit = submit;
        fromName = ClientState.self().name();
        // Self is added first under the party_you label, so the from picker offers it ahead of the
        // parties.
        everyone = new ArrayList<>();
        everyone.add(new NamePickerModal.Entry(fromName, net.minecraft.client.resources.language.I18n.get("polis.ui.party_you"),
                false, false));
        everyone.addAll(parties);
        // With one party, for example a single group, that party is preselected. With none or
        // several, toName stays empty and reason() returns term_needs_party.
        toName = parties.size() == 1 ? parties.get(0).name() : "";
    }

    @Override
    public String titleKey() {
        return "polis.ui.new_term";
    }

    @Override
    protected int preferredWidth() {
        return 320;
    }

    /// The tab rows, the optional explanation at the body width, and the rows the current kind adds.
    @Override
    protected int contentHeight() {
        // Worked out from compose: four 18-pixel tab rows are 72, and their gaps of 3, 3, 3 and 10
        // add 19, giving 91.
        int top = 91; // four tab rows with their gaps
        // Reserves the explanation's sentence height plus the 6-pixel gap that explainRow asks the
        // column for. The height is 0 when the text is empty.
        int wrap = explanation().isEmpty() ? 0
                : sentenceHeight(measureFont(), explanation(), bodyWidth()) + 6;
        // Each captioned row is column.row(28, 6): a 28-pixel row followed by a 6-pixel gap.
        int block = 34; // one captioned row plus its gap
        int mid = switch (kind) {
            // Delivery has five rows: from, party, item, the quantity and minutes grid, and place.
            // The carriage deposit row makes six.
            case DELIVER -> block * (preset == Preset.CARRIAGE ? 6 : 5);
            case PAY -> block * 3;
            case CUSTOM -> block * (preset == Preset.SHARE ? 4 : 3); // from/to + optional seep + promise
            // Collateral lays out only the party row and the land row, with no from row.
            case COLLATERAL -> block * 2;
            // Non-aggression adds no rows; only the explanation, counted in wrap, follows the
            // tabs.
            case NON_AGGRESSION -> 0;
            case CHART -> block * 4; // from/to + seep + minutes
            case GUARD -> block * 4; // from/to + seep + amount and buckets
            // From, party and the minutes and deposit grid take three blocks. The area tab row
            // adds 18 plus its 6-pixel gap.
            case CEASEFIRE -> block * 3 + 18 + 6;
        };
        return top + wrap + mid;
    }

    @Override
    protected String[] footerKeys() {
        return new String[]{"polis.ui.add_term_confirm", "polis.ui.cancel"};
    }

    /// Lays out the kind and preset tabs, the rows for the current kind, and the footer buttons.
    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        // Each column.row(height, gap) call takes the next slice of the body from the top down, so
        // the order of calls below is the on-screen order.
        var column = new Ui.Column(body());
        // Height of a tab row.
        final int row = 18;
        // A fresh Rows leaves every row of the previous kind null. overlay, drawBody, reason and
        // confirm test for null to learn which rows exist.
        r = new Rows();

        // Two rows of kind tabs, three to a row.
        var topKinds = new Ui.Row(column.row(row, 3), 6);
        // Three cells share the width left after two 6-pixel gaps; for example, 300 available
        // gives (300 - 12) / 3 = 96 per cell, and the third takes rest().
        int w = (topKinds.available() - 12) / 3;
        addKind(add, topKinds.cell(w), TermType.DELIVER, "polis.ui.kind_delivery");
        addKind(add, topKinds.cell(w), TermType.PAY, "polis.ui.kind_pay");
        addKind(add, topKinds.rest(), TermType.COLLATERAL, "polis.ui.kind_collateral");
        var bottomKinds = new Ui.Row(column.row(row, 3), 6);
        w = (bottomKinds.available() - 12) / 3;
        addKind(add, bottomKinds.cell(w), TermType.NON_AGGRESSION, "polis.ui.kind_peace");
        addKind(add, bottomKinds.cell(w), TermType.CEASEFIRE, "polis.ui.kind_ceasefire");
        addKind(add, bottomKinds.rest(), TermType.CUSTOM, "polis.ui.kind_promise");

        var presets = new Ui.Row(column.row(row, 3), 6);
        w = (presets.available() - 12) / 3;
        addPreset(add, presets.cell(w), Preset.DRUMS);
        addPreset(add, presets.cell(w), Preset.CARRIAGE);
        addPreset(add, presets.rest(), Preset.GUARD);
        // This row sits 10 pixels above what follows and has two cells, so only one 6-pixel gap is
        // subtracted before halving.
        var seepPresets = new Ui.Row(column.row(row, 10), 6);
        w = (seepPresets.available() - 6) / 2;
        addPreset(add, seepPresets.cell(w), Preset.SHARE);
        addPreset(add, seepPresets.rest(), Preset.SURVEY);

        switch (kind) {
            case DELIVER -> {
                addFromRow(add, column);
                addPartyRow(add, column);
                // The item slot with its name beside it; clicking opens the item picker.
                var itemRow = column.row(28, 6);
                r.itemLabel = itemRow.top(9);
                // The button spans the whole row. itemSlot, its first 20 pixels, is where overlay
                // draws the stack and checks hover, and itemRow bounds the name's width.
                Rect slotBox = new Rect(itemRow.x(), itemRow.y() + 9 + 3, itemRow.width(), 16);
                r.itemSlot = slotBox.withWidth(20);
                r.itemRow = slotBox;
                add.accept(new PolisButton(slotBox, Component.empty(), PolisButton.Style.SECONDARY, this::openPicker)
                        .leftAligned(true));
                var grid = new Ui.Row(column.row(28, 6), 6);
                int half = (grid.available() - 6) / 2;
                // The quantity allows up to 6 digits and the minutes up to 4. Other kinds give
                // these fields different caps.
                r.quantity = new PolisField(font, grid.cell(half), "polis.ui.hint_qty", null).digits(6);
                r.minutes = new PolisField(font, grid.rest(), "polis.ui.hint_min", null).digits(4);
                add.accept(r.quantity.box());
                add.accept(r.minutes.box());
                // The deposit row exists only for carriage. reason() requires a positive deposit
                // exactly when r.deposit is non-null, so plain drum deliveries send 0.
                if (preset == Preset.CARRIAGE) {
                    r.deposit = new PolisField(font, column.row(28, 6), "polis.ui.hint_deposit", null)
                            .digits(9);
                    add.accept(r.deposit.box());
                }
                addPlaceRow(add, column);
                // Here the explanation row is added only when the text is non-empty, matching the
                // wrap of 0 that contentHeight reserves in that case.
                if (!explanation().isEmpty()) r.explain = explainRow(font, column);
            }
            case PAY -> {
                addFromRow(add, column);
                addPartyRow(add, column);
                var grid = new Ui.Row(column.row(28, 6), 6);
                int half = (grid.available() - 6) / 2;
                r.quantity = new PolisField(font, grid.cell(half), "polis.ui.hint_amount", null).digits(9);
                r.minutes = new PolisField(font, grid.rest(), "polis.ui.hint_min", null).digits(4);
                add.accept(r.quantity.box());
                add.accept(r.minutes.box());
                r.explain = explainRow(font, column);
            }
            case CUSTOM -> {
                addFromRow(add, column);
                addPartyRow(add, column);
                // The share preset adds a seep id row above the promise.
                if (preset == Preset.SHARE) addSeepRow(add, font, column);
                r.promise = new PolisField(font, column.row(28, 6), "polis.ui.hint_promise", null);
                add.accept(r.promise.box());
                r.explain = explainRow(font, column);
            }
            case COLLATERAL -> {
                // The staked land is picked from the titles you hold rather than typed.
                addPartyRow(add, column);
                var landRow = column.row(28, 6);
                r.landLabel = landRow.top(9);
                r.land = new Rect(landRow.x(), landRow.y() + 9 + 3, landRow.width(), 16);
                add.accept(new PolisButton(r.land, Component.empty(), PolisButton.Style.SECONDARY, this::chooseLand)
                        .leftAligned(true));
                r.explain = explainRow(font, column);
            }
            // No fields are created for this kind, so every bind after the switch is skipped.
            case NON_AGGRESSION -> r.explain = explainRow(font, column);
            case CHART -> {
                addFromRow(add, column);
                addPartyRow(add, column);
                addSeepRow(add, font, column);
                // The survey's minutes field allows 5 digits, one more than a delivery's.
                r.minutes = new PolisField(font, column.row(28, 6), "polis.ui.hint_min", null).digits(5);
                add.accept(r.minutes.box());
                r.explain = explainRow(font, column);
            }
            case GUARD -> {
                addFromRow(add, column);
                addPartyRow(add, column);
                addSeepRow(add, font, column);
                var grid = new Ui.Row(column.row(28, 6), 6);
                int half = (grid.available() - 6) / 2;
                r.quantity = new PolisField(font, grid.cell(half), "polis.ui.hint_amount", null).digits(9);
                // The threshold is the buckets value given to submit.guard and allows up to 7
                // digits.
                r.threshold = new PolisField(font, grid.rest(), "polis.ui.hint_guard_buckets", null).digits(7);
                add.accept(r.quantity.box());
                add.accept(r.threshold.box());
                r.explain = explainRow(font, column);
            }
            case CEASEFIRE -> {
                addFromRow(add, column);
                addPartyRow(add, column);
                var grid = new Ui.Row(column.row(28, 6), 6);
                int half = (grid.available() - 6) / 2;
                // The ceasefire's minutes field allows 6 digits. The deposit beside it is always
                // present and always required here.
                r.minutes = new PolisField(font, grid.cell(half), "polis.ui.hint_min", null).digits(6);
                r.deposit = new PolisField(font, grid.rest(), "polis.ui.hint_deposit", null).digits(9);
                add.accept(r.minutes.box());
                add.accept(r.deposit.box());
                // Where the ceasefire holds: anywhere, or only past the wall.
                r.where = column.row(row, 6);
                var where = new Ui.Row(r.where, 6);
                int wherehalf = (where.available() - 6) / 2;
                addWhere(add, where.cell(wherehalf), false, "polis.ui.ceasefire_anywhere");
                addWhere(add, where.rest(), true, "polis.ui.ceasefire_dark");
                r.explain = explainRow(font, column);
            }
        }

        // Cell 0 is confirm and cell 1 is cancel, the same order as footerKeys.
        Rect[] footer = footerCells(font);
        Rect confirm = footer[0];
        add.accept(new PolisButton(footer[1], Component.translatable("polis.ui.cancel"), PolisButton.Style.GHOST,
                () -> host.pop()));
        var send = new PolisButton(confirm, Component.translatable("polis.ui.add_term_confirm"),
                PolisButton.Style.PRIMARY, this::confirm);
        add.accept(send);
        // Confirm is also registered as the primary action, so confirm runs reason() again rather
        // than relying on the button's state.
        primary(this::confirm);
        // The supplier returns null when the draft may be sent, otherwise the refusal text. The
        // too-short message is filled with the minimum term minutes.
        send.enabledWhen(() -> {
            var why = reason();
            return why.isEmpty() ? null : "polis.err.term_too_short".equals(why)
                    ? Component.translatable(why, ClientState.minTermMinutes()) : Component.translatable(why);
        });
        // Binding happens after the boxes exist and only for the fields this layout created, so
        // each Draft follows whichever box currently stands for it.
        if (r.quantity != null) quantityTyped.bind(r.quantity.box());
        if (r.minutes != null) minutesTyped.bind(r.minutes.box());
        if (r.promise != null) promiseTyped.bind(r.promise.box());
        if (r.deposit != null) depositTyped.bind(r.deposit.box());
        if (r.seep != null) seepTyped.bind(r.seep.box());
        if (r.threshold != null) thresholdTyped.bind(r.threshold.box());
    }

    /// The seep id row used by the share preset, survey and guard terms, capped at [#SEEP_CHARS].
    private void addSeepRow(Consumer<AbstractWidget> add, Font font, Ui.Column column) {
        // Besides the 32-character cap, reason() checks the stripped text against seepTypedWell.
        r.seep = new PolisField(font, column.row(28, 6), "polis.ui.hint_seep", null);
        r.seep.box().setMaxLength(SEEP_CHARS);
        add.accept(r.seep.box());
    }
    private static final int SEEP_CHARS = 32;
    private static final int CHOICE_INSET = 8;

    /// A preset tab, refused with a reason when no oil goods (drum presets) or no tap rules (guard preset) are known.
    private void addPreset(Consumer<AbstractWidget> add, Rect cell, Preset which) {
        // The click sets preset and kind together before rebuilding, so compose and contentHeight
        // see a consistent pair.
        var tab = new PolisButton(cell, Component.translatable(which.key), PolisButton.Style.SECONDARY, () -> {
            preset = which;
            kind = which.kind;
            // Delivery presets switch the item to the benchmark oil good when there is one.
            String plan = OilGoods.benchmark();
            // The item changes only for delivery presets and only when OilGoods.benchmark() is
            // non-empty; otherwise the current item stays.
            if (which.kind == TermType.DELIVER && !plan.isEmpty()) itemId = plan;
            host.rebuild();
        }).selected(preset == which);
        // Drum and carriage tabs are refused when no benchmark oil good exists, and the guard tab
        // when PolisApi.tapRules() is null. Share and survey are never refused, since a null
        // refusal is passed.
        boolean dry = (which == Preset.DRUMS || which == Preset.CARRIAGE) && OilGoods.benchmark().isEmpty();
        tab.refused(dry ? Component.translatable("polis.ui.why_no_oil_goods")
                : which == Preset.GUARD && PolisApi.tapRules() == null
                ? Component.translatable("polis.ui.why_no_taps") : null);
        add.accept(tab);
    }

    /// Picker row for the side the term runs from: this player or any party.
    private void addFromRow(Consumer<AbstractWidget> add, Ui.Column column) {
        var row = column.row(28, 6);
        r.fromLabel = row.top(9);
        r.from = new Rect(row.x(), row.y() + 9 + 3, row.width(), 16);
        add.accept(new PolisButton(r.from, Component.empty(), PolisButton.Style.SECONDARY,
                () -> host.push(new NamePickerModal("polis.ui.hint_from", everyone, n -> fromName = n)))
                .leftAligned(true));
    }

    /// Where a delivery must arrive: anywhere, or one of the known outposts.
    ///
    /// Refused when no outposts are known and none is chosen yet.
    private void addPlaceRow(Consumer<AbstractWidget> add, Ui.Column column) {
        var row = column.row(28, 6);
        r.placeLabel = row.top(9);
        r.place = new Rect(row.x(), row.y() + 9 + 3, row.width(), 16);
        var pick = new PolisButton(r.place, Component.empty(), PolisButton.Style.SECONDARY, this::choosePlace)
                .leftAligned(true);
        // Once a destination is chosen, the row stays usable even if the outpost list is empty, so
        // the choice can still be cleared.
        pick.refused(ClientState.outposts().isEmpty() && destination == null
                ? Component.translatable("polis.ui.why_no_outposts") : null);
        add.accept(pick);
    }

    /// The destination menu: anywhere, or one known outpost.
    private void choosePlace() {
        // The callback indexes into this same captured list, so each option's value matches the
        // outpost it was shown for. For example, value "1" selects the second outpost.
        var outposts = ClientState.outposts();
        var options = new ArrayList<ChoiceModal.Option>();
        // The anywhere option carries an empty value, which the callback turns back into a null
        // destination.
        options.add(new ChoiceModal.Option(net.minecraft.client.resources.language.I18n.get("polis.ui.deliver_anywhere"),
                "", net.minecraft.client.resources.language.I18n.get("polis.ui.deliver_anywhere_note")));
        for (int i = 0; i < outposts.size(); i++) {
            var o = outposts.get(i);
            options.add(new ChoiceModal.Option(ClientState.outpostLabel(o), String.valueOf(i),
                    o.open() ? net.minecraft.client.resources.language.I18n.get("polis.ui.deliver_outpost_public",
                    o.x(), o.z()) : net.minecraft.client.resources.language.I18n.get("polis.ui.deliver_outpost_private")));
        }
        host.push(new ChoiceModal("polis.ui.deliver_at", options, value ->
                destination = value.isEmpty() ? null : outposts.get(Integer.parseInt(value))));
    }

    /**
     * Falls back to the owning party's name when the outpost's name is blank. confirm passes the
     * result to Destination.of.
     */
    private static String placeName(Outpost o) {
        return o.name().isBlank() ? ClientState.partyName(o.party()) : o.name();
    }

    /// A row sized to the current explanation text.
    private Rect explainRow(Font font, Ui.Column column) {
        // The height comes from sentenceHeight at the column's width, so long explanations take
        // more lines.
        return column.row(sentenceHeight(font, explanation(), column.width()), 6);
    }

    /**
     * The text is recomputed on each call from kind, preset, destination and pastTheWall, so
     * contentHeight, compose and drawBody agree while that state is unchanged.
     */
    private String explanation() {
        return switch (kind) {
            case DELIVER -> deliveryExplanation();
            case PAY -> Component.translatable("polis.ui.explain_pay", Currency.goldCoin(), Currency.netheriteCoin())
                    .getString();
            case CUSTOM -> net.minecraft.client.resources.language.I18n.get(preset == Preset.SHARE
                    ? "polis.ui.explain_seep_share" : "polis.ui.explain_promise");
            case COLLATERAL -> net.minecraft.client.resources.language.I18n.get("polis.ui.explain_collateral");
            case NON_AGGRESSION -> net.minecraft.client.resources.language.I18n.get("polis.ui.explain_peace");
            case CHART -> net.minecraft.client.resources.language.I18n.get("polis.ui.explain_survey");
            case GUARD -> Component.translatable("polis.ui.explain_guard", 24).getString();
            // The text differs between anywhere and past the wall, following the area tabs.
            case CEASEFIRE -> net.minecraft.client.resources.language.I18n.get(pastTheWall
                    ? "polis.ui.explain_ceasefire_dark" : "polis.ui.explain_ceasefire");
        };
    }

    /// The carriage note and the destination note, joined with a space when both apply; empty when neither does.
    private String deliveryExplanation() {
        String band = preset == Preset.CARRIAGE ? net.minecraft.client.resources.language.I18n.get("polis.ui.explain_carriage") : "";
        String place = destination == null ? ""
                : net.minecraft.client.resources.language.I18n.get(destination.open()
                ? "polis.ui.explain_deliver_outpost" : "polis.ui.explain_deliver_outpost_private");
        // Carriage with no destination gives just the carriage note. With both, the two notes are
        // joined by a space. A plain drum delivery to anywhere gives "", which drops the
        // explanation row.
        return band.isEmpty() || place.isEmpty() ? band + place : band + " " + place;
    }

    /**
     * The picker lists only the parties, never this player, and the row is refused when there are
     * none. overlay then shows the no_other_party placeholder.
     */
    private void addPartyRow(Consumer<AbstractWidget> add, Ui.Column column) {
        var row = column.row(28, 6);
        r.partyLabel = row.top(9);
        r.party = new Rect(row.x(), row.y() + 9 + 3, row.width(), 16);
        var pick = new PolisButton(r.party, Component.empty(), PolisButton.Style.SECONDARY,
                () -> host.push(new NamePickerModal("polis.ui.hint_to", parties, n -> toName = n)))
                .leftAligned(true);
        pick.refused(parties.isEmpty() ? Component.translatable("polis.ui.why_no_parties") : null);
        add.accept(pick);
    }

    /// A tab choosing where the ceasefire holds; the chosen one is selected, like the kind row.
    private void addWhere(Consumer<AbstractWidget> add, Rect cell, boolean dark, String label) {
        add.accept(new PolisButton(cell, Component.translatable(label), PolisButton.Style.SECONDARY, () -> {
            // pastTheWall is kept across rebuilds and kind changes, so returning to ceasefire
            // keeps the last choice.
            pastTheWall = dark;
            host.rebuild();
        }).selected(pastTheWall == dark));
    }
    /// Whether the ceasefire holds only past the wall.
    private boolean pastTheWall;

    /**
     * A kind tab is shown selected only when no preset is active, so a delivery preset does not
     * also light up the delivery kind tab.
     */
    private void addKind(Consumer<AbstractWidget> add, Rect cell, TermType value, String labelKey) {
        add.accept(new PolisButton(cell, Component.translatable(labelKey), PolisButton.Style.SECONDARY, () -> {
            kind = value;
            preset = Preset.NONE; // a kind row pick discards any preset tab selection
            host.rebuild();       // the rows under it change shape with the kind
        }).selected(kind == value && preset == Preset.NONE));
    }

    /// Offers titles owned by groups you can bind that are neither pledged nor a homestead and whose owner is a party.
    private void chooseLand() {
        var options = new java.util.ArrayList<ChoiceModal.Option>();
        // Ids of the groups you can bind. A title is offered only when its owner id is one of
        // these.
        var ours = new java.util.ArrayList<UUID>();
        for (var g : ClientState.boundable()) ours.add(g.id());
        for (var t : ClientState.titles()) {
            // Titles are skipped when their owner is not one of your groups, when they are pledged
            // or a homestead, or when the owner name is not among everyone (compared
            // case-insensitively).
            if (!ours.contains(t.owner()) || t.pledged() || t.homestead() || !isParty(t.ownerName())) continue;
            options.add(new ChoiceModal.Option(t.blockX() + ", " + t.blockZ(), t.key(), t.ownerName()));
        }
        // With nothing to stake, a notice is shown and no picker opens, leaving titleKey
        // unchanged.
        if (options.isEmpty()) {
            ClientState.notice("polis.err.no_land_to_stake", java.util.List.of(), true);
            return;
        }
        // Each option's value is the title key. The owner name is looked up again when chosen, and
        // becomes "" if the key no longer resolves.
        host.push(new ChoiceModal("polis.ui.choose_land", options, key -> {
            titleKey = key;
            var title = ClientState.titleByKey(key);
            landOwner = title == null ? "" : title.ownerName();
        }));
    }

    private boolean isParty(String name) {
        // Matches names case-insensitively across everyone, so this player counts as a party too.
        for (var e : everyone) if (e.name().equalsIgnoreCase(name)) return true;
        return false;
    }

    /// Whether the named party is a group.
    private boolean isBodyParty(String name) {
        // Only the parties are searched, so this player's name or an unknown name gives false. The
        // first case-insensitive match decides.
        for (var e : parties) if (e.name().equalsIgnoreCase(name)) return e.group();
        return false;
    }

    /// The picker-row text: from, to ("Choose party"), place, land — and the item slot's name, inset past its slot.
    @Override
    protected void overlay(Gfx graphics, Font font, int mouseX, int mouseY) {
        // color is used for chosen values and faint for placeholders such as an unpicked party or
        // the anywhere destination.
        final int color = -856090, faint = -7370113;
        // Text starts 8 pixels in and 4 down from the button, and is fitted to the button width
        // minus 8 on each side.
        if (r.from != null) Ui.fitted(graphics, font, fromName, r.from.x() + 8, r.from.y() + 4, r.from.width() - 16, color);
        if (r.party != null) Ui.fitted(graphics, font, toName.isEmpty()
                ? net.minecraft.client.resources.language.I18n.get(parties.isEmpty() ? "polis.ui.no_other_party" : "polis.ui.choose_party")
                : toName, r.party.x() + 8, r.party.y() + 4, r.party.width() - 16,
                toName.isEmpty() ? faint : color);
        // The chosen stack in its slot, its name just past the slot.
        if (r.itemSlot != null) {
            ItemStack stack = ItemPickerModal.stackOf(itemId);
            // The stack is drawn 18 pixels wide inside the 20-pixel hit area. The last argument is
            // 1 while the mouse is over the slot, 0 otherwise.
            Skin.slot(graphics, r.itemSlot.withWidth(18), stack,
                    r.itemSlot.contains(mouseX, mouseY) ? 1f : 0f);
            // The name begins 4 pixels past the slot and may run to 8 pixels short of the item
            // row's right edge.
            int nameX = r.itemSlot.right() + 4;
            Ui.fitted(graphics, font, stack.getHoverName().getString(), nameX, r.itemSlot.y() + 4,
                    r.itemRow.right() - 8 - nameX, color);
            if (r.itemSlot.contains(mouseX, mouseY)) graphics.setTooltipForNextFrame(
                    Component.translatable("polis.ui.pick_item"), mouseX, mouseY);
        }
        if (r.place != null) Ui.fitted(graphics, font, destination == null
                ? net.minecraft.client.resources.language.I18n.get("polis.ui.deliver_anywhere")
                : ClientState.outpostLabel(destination), r.place.x() + 8, r.place.y() + 4, r.place.width() - 16,
                destination == null ? faint : color);
        if (r.land != null) {
            // The title is looked up by key on every frame. If it no longer resolves, the
            // choose_land placeholder is drawn.
            var title = titleKey.isEmpty() ? null : ClientState.titleByKey(titleKey);
            Ui.fitted(graphics, font, title == null ? net.minecraft.client.resources.language.I18n.get("polis.ui.choose_land")
                            : net.minecraft.client.resources.language.I18n.get("polis.ui.land_at", title.blockX(), title.blockZ()),
                    r.land.x() + 8, r.land.y() + 4, r.land.width() - 16,
                    title == null ? faint : color);
        }
    }

    /// Opens the item picker and takes the chosen item back when it returns.
    private void openPicker() {
        host.push(new ItemPickerModal(item -> itemId = ItemPickerModal.idOf(item)));
    }

    /// Empty when the draft may be sent; otherwise the translation key explaining what is missing.
    private String reason() {
        // Checks run in order and the first failure wins. Party and side checks come before any
        // kind-specific field check.
        if (kind != TermType.NON_AGGRESSION && toName.isEmpty()) return "polis.err.term_needs_party";
        // Applies only where a from row exists. The comparison ignores case, so self and a party
        // spelled the same way in different case are refused.
        if (r.from != null && fromName.equalsIgnoreCase(toName)) return "polis.err.two_sides";
        // Too-short is reported only for a positive value. For example, with a minimum of 30,
        // typing 10 gives term_too_short, while 0 or an empty field falls through to the kind's
        // term_needs_numbers.
        if (r.minutes != null && r.minutes.positive()
                && r.minutes.number() < ClientState.minTermMinutes()) return "polis.err.term_too_short";
        return switch (kind) {
            // The fields dereferenced here exist because compose built them for the same kind.
            // Kind only changes through tabs that rebuild the layout.
            case DELIVER -> !(r.quantity.positive() && r.minutes.positive()) ? "polis.err.term_needs_numbers"
                    : (r.deposit != null && !r.deposit.positive()) ? "polis.err.term_needs_deposit" : "";
            case PAY -> (r.quantity.positive() && r.minutes.positive()) ? "" : "polis.err.term_needs_numbers";
            // The seep id is checked only when the share preset added its row; a plain promise
            // needs only non-blank words.
            case CUSTOM -> r.seep != null && !seepTypedWell() ? "polis.err.seep_id"
                    : r.promise.value().isBlank() ? "polis.err.term_needs_words" : "";
            // The land's owner can't also be the creditor, and the creditor must be a group.
            case COLLATERAL -> titleKey.isEmpty() ? "polis.err.term_needs_land"
                    : landOwner.equalsIgnoreCase(toName) ? "polis.err.two_sides"
                    : !isBodyParty(toName) ? "polis.err.collateral_needs_body" : "";
            case NON_AGGRESSION -> "";
            case CHART -> !seepTypedWell() ? "polis.err.seep_id" : r.minutes.positive() ? "" : "polis.err.term_needs_numbers";
            // The seep id must be valid before the amount and buckets are checked, so a bad id is
            // reported first.
            case GUARD -> !seepTypedWell() ? "polis.err.seep_id"
                    : (r.quantity.positive() && r.threshold.positive()) ? "" : "polis.err.term_needs_numbers";
            case CEASEFIRE -> !r.minutes.positive() ? "polis.err.term_needs_numbers"
                    : !r.deposit.positive() ? "polis.err.term_needs_deposit" : "";
        };
    }

    /// A seep id is one or more letters, digits, underscores or dashes.
    private boolean seepTypedWell() {
        // Surrounding whitespace is stripped first: " ab-1 " passes, while "a b" and an empty
        // field fail. confirm strips the same way, so the submitted id is the validated one.
        return r.seep != null && r.seep.value().strip().matches("[A-Za-z0-9_-]+");
    }

    private void confirm() {
        var why = reason();
        if (!why.isEmpty()) {
            // Only the too-short notice carries an argument: the minimum term minutes as a string.
            ClientState.notice(why, "polis.err.term_too_short".equals(why)
                    ? java.util.List.of(String.valueOf(ClientState.minTermMinutes())) : java.util.List.of(), true);
            return;
        }
        switch (kind) {
            // Passes 0 for the deposit when the carriage row is absent, and an empty destination
            // for anywhere.
            case DELIVER -> submit.deliver(fromName, toName, itemId, r.quantity.number(), r.minutes.number(),
                    r.deposit == null ? 0 : r.deposit.number(),
                    destination == null ? "" : Destination.of(destination, placeName(destination)).write());
            case PAY -> submit.pay(fromName, toName, r.quantity.number(), r.minutes.number());
            case CUSTOM -> {
                // The seep row's presence, meaning the share preset, chooses seepShare over a
                // plain promise.
                if (r.seep != null) submit.seepShare(fromName, toName, r.seep.value().strip(),
                        r.promise.value());
                else submit.promise(fromName, toName, r.promise.value());
            }
            // The land's owner stands in for the from side, and toName is the creditor that
            // reason() required to be a group.
            case COLLATERAL -> submit.collateral(landOwner, toName, titleKey);
            case NON_AGGRESSION -> submit.nonAggression();
            case CHART -> submit.chart(fromName, toName, r.seep.value().strip(), r.minutes.number());
            case GUARD -> submit.guard(fromName, toName, r.seep.value().strip(),
                    r.quantity.number(), r.threshold.number());
            case CEASEFIRE -> submit.ceasefire(fromName, toName, r.minutes.number(), r.deposit.number(),
                    pastTheWall);
        }
    }

    /// Captions above each row and the explanation text.
    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        // The from caption depends on kind so each term reads naturally; delivery and pay share
        // the generic hint_from key.
        if (r.from != null) Ui.label(graphics, font, r.fromLabel, net.minecraft.client.resources.language.I18n.get(
                kind == TermType.CUSTOM ? "polis.ui.hint_from_promise"
                : kind == TermType.CHART ? "polis.ui.hint_from_survey"
                : kind == TermType.CEASEFIRE ? "polis.ui.hint_from_ceasefire"
                : kind == TermType.GUARD ? "polis.ui.hint_from_guard" : "polis.ui.hint_from"));
        if (r.party != null) Ui.label(graphics, font, r.partyLabel, net.minecraft.client.resources.language.I18n.get(
                kind == TermType.CHART ? "polis.ui.hint_to_survey"
                : kind == TermType.CEASEFIRE ? "polis.ui.hint_to_ceasefire"
                : kind == TermType.GUARD ? "polis.ui.hint_to_guard" : "polis.ui.hint_to"));
        // Each field supplies its own caption area and key, so these lines need no per-kind cases.
        if (r.quantity != null) Ui.label(graphics, font, r.quantity.labelRow(),
                net.minecraft.client.resources.language.I18n.get(r.quantity.labelKey()));
        if (r.minutes != null) Ui.label(graphics, font, r.minutes.labelRow(),
                net.minecraft.client.resources.language.I18n.get(r.minutes.labelKey()));
        if (r.promise != null) Ui.label(graphics, font, r.promise.labelRow(),
                net.minecraft.client.resources.language.I18n.get(r.promise.labelKey()));
        if (r.deposit != null) Ui.label(graphics, font, r.deposit.labelRow(),
                net.minecraft.client.resources.language.I18n.get(r.deposit.labelKey()));
        if (r.seep != null) Ui.label(graphics, font, r.seep.labelRow(), net.minecraft.client.resources.language.I18n.get(r.seep.labelKey()));
        if (r.threshold != null) Ui.label(graphics, font, r.threshold.labelRow(),
                net.minecraft.client.resources.language.I18n.get(r.threshold.labelKey()));
        if (r.itemSlot != null) Ui.label(graphics, font, r.itemLabel, net.minecraft.client.resources.language.I18n.get("polis.ui.item"));
        if (r.land != null) Ui.label(graphics, font, r.landLabel, net.minecraft.client.resources.language.I18n.get("polis.ui.staked_land"));
        if (r.place != null) Ui.label(graphics, font, r.placeLabel, net.minecraft.client.resources.language.I18n.get("polis.ui.deliver_at"));
        // The explanation is drawn into the rect reserved by explainRow, reusing the same text
        // that sized it.
        if (r.explain != null) drawSentence(graphics, font, explanation(), r.explain, -5856874);
    }

    /// The rows one layout fills; a fresh set is made on every compose.
    private static final class Rows {
        /**
         * Rects are left null for rows the current kind does not lay out; that null is the only
         * marker of which rows exist.
         */
        Rect from, fromLabel, party, partyLabel;
        Rect itemLabel, itemSlot, itemRow;
        Rect landLabel, land, explain;
        PolisField quantity, minutes, promise, deposit, seep, threshold;
        Rect where, placeLabel, place;
    }

    // One typed mirror per text box, so typed text survives rebuilds.
    private final Draft quantityTyped = new Draft();
    private final Draft minutesTyped = new Draft();
    private final Draft promiseTyped = new Draft();
    private final Draft depositTyped = new Draft();
    private final Draft seepTyped = new Draft();
    private final Draft thresholdTyped = new Draft();
}
