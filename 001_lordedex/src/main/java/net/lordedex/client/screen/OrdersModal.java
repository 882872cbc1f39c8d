package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.money.Mandate;

/**
 * Edits the player's standing bank orders: one ceiling per {@link Mandate}
 * kind, sent together as one spec on save.
 */
final class OrdersModal extends Modal {

    private final java.util.function.BiConsumer<String, String> send;
    /**
     * Fields and drafts are indexed by Mandate ordinal, one slot per kind.
     */
    private final PolisField[] fields = new PolisField[Mandate.values().length];
    /** One typed draft per kind, seeded from the statement once it has
     *  arrived; saving is held back until then. */
    private final Draft[] typed = new Draft[Mandate.values().length];
    private boolean seeded;

    /** Most lines the wrapped intro may take. */
    private static final int INTRO_MAX = 16;
    /** Most lines each kind's hint may take. */
    private static final int HINT_MAX = 4;

    OrdersModal(java.util.function.BiConsumer<String, String> send) {
        this.send = send;
        for (int i = 0; i < typed.length; i++) {
            typed[i] = new Draft();
        }
    }

    @Override
    public String titleKey() {
        return "polis.ui.orders";
    }

    @Override
    protected int preferredWidth() {
        return 320;
    }

    /** The width text is wrapped to, set in {@link #layout} from the
     *  modal's width less padding and the scrollbar. */
    private int bodyW = 260;

    @Override
    public void layout(int screenW, int screenH) {
        // The modal's width less 10 of padding on each side and 3 for the scrollbar, so 320 gives
        // 297; at least 1. Set before super.layout() so any measuring done there wraps to the new
        // width.
        bodyW = Math.max(1, widthOn(screenW) - 2 * 10 - 3);
        super.layout(screenW, screenH);
    }

    /** One piece of the page: an intro line or spacer when {@code kind} is
     *  null, otherwise a kind's field with its wrapped hint. The lines are
     *  wrapped once and carried along so measuring and drawing agree. */
    private record Block(Mandate kind, List<String> lines, int h) {}

    /**
     * The page, measured: the wrapped intro, a spacer, then one block per
     * kind sized to its wrapped hint.
     */
    private List<Block> blocks(Font font) {
        List<Block> out = new ArrayList<>();
        for (String l : Ui.wrap(font, I18n.get("polis.ui.orders_intro"),
                bodyW, INTRO_MAX)) {
            out.add(new Block(null, List.of(l), 10));
        }
        // The spacer follows the intro only when the intro has lines.
        if (!out.isEmpty()) {
            out.add(new Block(null, List.of(), 10)); // spacer
        }
        Mandate[] kinds = Mandate.values();
        for (int i = 0; i < kinds.length; i++) {
            List<String> hint = Ui.wrap(font, I18n.get(kinds[i].hintKey()),
                bodyW, HINT_MAX);
            // 31 covers the label and the 28-high field, then 10 per hint line, plus 10 of gap
            // after every kind but the last. A two-line hint on a kind that is not last gives 31 +
            // 20 + 10 = 61.
            out.add(new Block(kinds[i],
                hint, 31 + hint.size() * 10
                    + (i < kinds.length - 1 ? 10 : 0)));
        }
        return out;
    }

    @Override
    protected boolean scrollsItself() {
        return true;
    }

    @Override
    protected int contentHeight() {
        int h = 0;
        // Measured with the client font, so the total matches the blocks compose() builds with
        // that font.
        for (Block b : blocks(Minecraft.getInstance().font)) {
            h += b.h();
        }
        return h;
    }

    private final ScrollList<Block> rows = new ScrollList<>(10);
    private List<Block> shown = List.of();

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.save", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        this.shown = blocks(font);
        rows.bind(body(), shown, Block::h);

        // Seed the drafts once, from the statement.
        Mandate[] kinds = Mandate.values();
        // Seeding happens only once, so later rebuilds, such as those caused by scrolling, keep
        // what was typed. A ceiling of zero or less shows as a blank field.
        if (!seeded && ClientState.statementArrived()) {
            for (int i = 0; i < kinds.length; i++) {
                int have = ClientState.order(kinds[i]);
                typed[i].set(have > 0 ? String.valueOf(have) : "");
            }
            seeded = true;
        }

        // Fields are made only for blocks whose row is in view.
        Arrays.fill(fields, null);
        for (int index = 0; index < shown.size(); index++) {
            Block b = shown.get(index);
            if (b.kind() != null) {
                Rect where = rows.rowAtTarget(index);
                if (rows.inside(where)) {
                    int slot = b.kind().ordinal();
                    fields[slot] = new PolisField(font,
                        where.withWidth(where.width() - 3).withHeight(28),
                        b.kind().labelKey(), null)
                        .digits(7);
                    add.accept(typed[slot].bind(fields[slot].box()));
                }
            }
        }

        Rect[] foot = footerCells(font);
        add.accept(new PolisButton(foot[1], Component.translatable("polis.ui.cancel"),
            PolisButton.Style.GHOST, () -> host.pop()));
        PolisButton save = new PolisButton(foot[0], Component.translatable("polis.ui.save"),
            PolisButton.Style.PRIMARY, this::save);
        // Saving is refused until the statement has arrived.
        save.refused(seeded
            ? null
            : Component.translatable("polis.ui.why_waiting"));
        add.accept(save);
        primary(this::save);
    }

    /** The ceiling for a kind: from its field when one is composed,
     *  otherwise from the retained draft. */
    private int ceiling(int slot) {
        // A blank, non-numeric or negative draft counts as 0.
        if (fields[slot] != null) {
            return fields[slot].number();
        }
        try {
            return Math.max(0, Integer.parseInt(typed[slot].value().trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void scroll(double vLines) {
        // Only a scroll that actually moved rebuilds, so fields are recreated for the rows now in
        // view.
        if (rows.scrollBy(vLines)) {
            host.rebuild();
        }
    }

    /** Sends every ceiling as {@code KIND=n} pairs joined by ';', then asks
     *  for a fresh statement. */
    private void save() {
        // Without the statement the drafts were never seeded: close
        // without sending.
        if (!seeded) {
            host.pop();
            return;
        }
        StringBuilder spec = new StringBuilder();
        Mandate[] kinds = Mandate.values();
        for (int i = 0; i < kinds.length; i++) {
            // Every kind is sent, including those at 0, so clearing a field sends 0 instead of
            // leaving the kind out.
            if (!spec.isEmpty()) {
                spec.append(';');
            }
            spec.append(kinds[i].name()).append('=')
                .append(ceiling(i));
        }
        send.accept("bank_orders", spec.toString());
        send.accept("bank", "");
        host.pop();
    }

    @Override
    protected void drawBody(Gfx g, Font font, int mouseX, int mouseY) {
        Rect b = body();
        rows.bind(b, shown, Block::h);
        g.enableScissor(b.x(), b.y(), b.right(), b.bottom());
        for (int index = 0; index < shown.size(); index++) {
            Rect where = rows.rowAt(index);
            if (rows.showing(where)) {
                drawBlock(g, font, where, shown.get(index));
            }
        }
        g.disableScissor();
        rows.drawBar(g, mouseX, mouseY);
    }

    /** Draws one block at its place in the list. */
    private void drawBlock(Gfx g, Font font, Rect where, Block block) {
        // The 3 px strip at the right is kept clear for the scrollbar.
        Rect cell = where.withWidth(Math.max(0, where.width() - 3));
        if (block.kind() == null) {
            // An intro line, or nothing for the spacer.
            for (String k : block.lines()) {
                Ui.text(g, font, cell.withHeight(9), k, -5856874);
            }
            return;
        }
        int slot = block.kind().ordinal();
        Ui.label(g, font, cell.withHeight(9),
            I18n.get(block.kind().labelKey()));
        // The hint is lit when this kind has a ceiling set.
        int on = ceiling(slot) > 0 ? -2063318 : -7370113;
        // The hint starts below the 31 px taken by the label and field.
        Ui.Column col = new Ui.Column(cell.belowTop(31));
        for (String k : block.lines()) {
            Ui.text(g, font, col.row(10), k, on);
        }
    }
}
