/*
 * Shows and edits who may build on one holder's ground, and whether the ground is closed. drawBody
 * rereads the grants from ClientState.charters() and the closed flag from
 * PolisScreen.charterClosed on every frame, so the modal changes no local state. Each edit goes
 * out through send as an action name plus a payload of the holder id, or holderId;name. compose
 * sets the rectangles drawBody draws into, so drawBody relies on it having run first. Adding a
 * grant goes through a NamePickerModal, and clicking a row asks a ConfirmModal before the removal
 * is sent.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;

/**
 * Who may build on a holder's ground, and whether it is open at all.
 * Each line of {@code ClientState.charters()} starts with the holder id; its
 * fourth field lists trusted names and its fifth visitors, comma-separated.
 */
public final class CharterModal extends Modal {

    /**
     * trusted is true for names from the fourth field and false for visitors from the fifth.
     */
    private record Grant(String name, boolean trusted) {}

    private final String holderId;
    private final String holderName;
    /**
     * Takes an action name and its payload.
     */
    private final BiConsumer<String, String> send;
    private final ScrollList<Grant> rows = new ScrollList<>(ROW_H);
    private Rect listArea;
    /**
     * Rebuilt on every frame in drawBody; rows.pick in click works against this binding.
     */
    private List<Grant> shown = List.of();
    private Rect stateRow;
    private Rect captionRow;

    private static final int ROW_H = 16;
    private static final int ROWS = 6;

    public CharterModal(String holderId, String holderName, BiConsumer<String, String> send) {
        this.holderId = holderId;
        this.holderName = holderName;
        this.send = send;
    }

    @Override
    public String titleKey() {
        return "polis.ui.charter";
    }

    @Override
    protected int preferredWidth() {
        return 300;
    }

    @Override
    protected boolean scrollsItself() {
        return true;
    }

    @Override
    protected int contentHeight() {
        // State strip 18 plus a 6 gap, add buttons 18 plus 6, caption 11, then room for six 16 px
        // rows.
        return 18 + 6 + 18 + 6 + 11 + ROWS * ROW_H;
    }

    @Override
    protected String[] footerKeys() {
        return new String[]{"polis.ui.close"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        boolean closed = PolisScreen.charterClosed(holderId);

        // Closed ground offers the open action as a secondary button; open ground offers close as
        // the primary one.
        String stateKey = closed ? "polis.ui.open_ground" : "polis.ui.close_ground";
        Ui.Row stateStrip = new Ui.Row(column.row(18, 6), 6);
        int stateWidth = Ui.buttonWidth(font, I18n.get(stateKey));
        add.accept(new PolisButton(stateStrip.fromRight(stateWidth),
                Component.translatable(stateKey),
                closed ? PolisButton.Style.SECONDARY : PolisButton.Style.PRIMARY,
                () -> send.accept(closed ? "charter_open" : "charter_close", holderId)));
        stateRow = stateStrip.rest();

        Ui.Row split = new Ui.Row(column.row(18, 6), 6);
        // Two equal buttons share the row, with 6 px between them.
        int half = (split.available() - 6) / 2;
        add.accept(new PolisButton(split.cell(half), Component.translatable("polis.ui.permit_add"),
                PolisButton.Style.SECONDARY, () -> grant("permit_add", "polis.ui.permit_add")));
        add.accept(new PolisButton(split.rest(), Component.translatable("polis.ui.visitor_add"),
                PolisButton.Style.SECONDARY, () -> grant("visitor_add", "polis.ui.visitor_add")));

        captionRow = column.row(11);
        listArea = column.rest();

        add.accept(new PolisButton(footerCells(font)[0], Component.translatable("polis.ui.close"),
                PolisButton.Style.GHOST, () -> host.pop()));
    }

    /**
     * Only names not already listed are offered; the chosen name goes out as holderId;name under
     * the given action.
     */
    private void grant(String action, String titleKey) {
        List<NamePickerModal.Entry> candidates = new ArrayList<>();
        for (NamePickerModal.Entry entry : NamePickerModal.everyone(true)) {
            if (!alreadyGranted(entry.name())) {
                candidates.add(entry);
            }
        }
        host.push(new NamePickerModal(titleKey, candidates,
                name -> send.accept(action, holderId + ";" + name)));
    }

    private boolean alreadyGranted(String name) {
        // Trusted names and visitors both count, compared case-insensitively.
        for (Grant grant : grants()) {
            if (grant.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private List<Grant> grants() {
        List<Grant> out = new ArrayList<>();
        for (String line : ClientState.charters()) {
            // A limit of 5 keeps any further semicolons inside the fifth field; e.g.
            // "h1;a;b;Ann,Bob;Cy" yields Ann and Bob as trusted and Cy as a visitor.
            String[] parts = line.split(";", 5);
            // Lines with fewer than three fields, or for another holder, are skipped; a
            // three-field line adds nobody, and several matching lines are concatenated.
            if (parts.length < 3 || !parts[0].equals(holderId)) {
                continue;
            }
            if (parts.length > 3) {
                collect(out, parts[3], true);
            }
            if (parts.length > 4) {
                collect(out, parts[4], false);
            }
        }
        return out;
    }

    private static void collect(List<Grant> out, String raw, boolean trusted) {
        for (String name : raw.split(",")) {
            // Blank entries, such as the gap in "Ann,,Bob", are dropped and names are trimmed.
            if (!name.isBlank()) {
                out.add(new Grant(name.trim(), trusted));
            }
        }
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        boolean closed = PolisScreen.charterClosed(holderId);
        Ui.text(graphics, font, stateRow.withHeight(9).offset(0, 5),
                I18n.get(closed ? "polis.ui.charter_closed" : "polis.ui.charter_open"),
                closed ? 0xFFF6B45C : 0xFFA6A196);

        // Reread every frame so changes in the client state appear without reopening the modal.
        shown = grants();
        Ui.heading(graphics, font, captionRow,
                I18n.get("polis.ui.charter_who", holderName));
        rows.bind(listArea.inset(1), shown);
        Skin.well(graphics, listArea);

        if (shown.isEmpty()) {
            Ui.text(graphics, font, listArea.inset(6, 6).withHeight(9),
                    I18n.get("polis.ui.charter_nobody"), 0xFF8F8A7F);
            return;
        }
        graphics.enableScissor(listArea.x() + 1, listArea.y() + 1,
                listArea.right() - 1, listArea.bottom() - 1);
        for (int i = 0; i < shown.size(); i++) {
            Rect row = rows.rowAt(i);
            // Rows scrolled out of the list are skipped.
            if (!rows.showing(row)) {
                continue;
            }
            Grant grant = shown.get(i);
            // The hovered row gets a highlight, an accent bar and a removal tooltip.
            boolean hot = rows.indexAt(mouseX, mouseY) == i;
            if (hot) {
                graphics.gradient(row.x() + 1, row.y(), row.right() - 1, row.bottom(),
                        0xFF1F1F1D, 0xFF191918);
                graphics.fill(row.x() + 1, row.y(), row.x() + 3, row.bottom(), 0xFFD4644F);
                graphics.setTooltipForNextFrame(Component.translatable("polis.ui.permit_click_remove"),
                        mouseX, mouseY);
            }
            // Grade label right-aligned; the name is fitted into the space before it.
            String tag = I18n.get(grant.trusted() ? "polis.ui.grade_trusted" : "polis.ui.grade_visitor");
            String who = grant.name();
            int tagX = row.right() - font.width(tag) - 8;
            // The name may use the width from its left inset up to 3 px before the grade label.
            Ui.fitted(graphics, font, who, row.x() + 8, row.y() + 4, tagX - 3 - (row.x() + 8), 0xFFF2EFE6);
            graphics.text(font, tag, tagX, row.y() + 4,
                    grant.trusted() ? 0xFF5ED3AE : 0xFF8F8A7F);
        }
        graphics.disableScissor();
        rows.drawBar(graphics, mouseX, mouseY);
    }

    @Override
    public boolean click(int mouseX, int mouseY) {
        // A click on a row asks for confirmation, and permit_remove is sent whether the grant is
        // trusted or a visitor; other clicks go to the superclass.
        Grant grant = rows.pick(mouseX, mouseY);
        if (grant != null) {
            String name = grant.name();
            host.push(new ConfirmModal("polis.ui.permit_remove",
                    Component.translatable("polis.ui.confirm_permit_remove", name, holderName),
                    "polis.ui.permit_remove", false,
                    () -> send.accept("permit_remove", holderId + ";" + name)));
            return true;
        }
        return super.click(mouseX, mouseY);
    }

    @Override
    public void scroll(double amount) {
        // scrollsItself returns true, so scrolling goes straight to the list.
        rows.scrollBy(amount);
    }
}
