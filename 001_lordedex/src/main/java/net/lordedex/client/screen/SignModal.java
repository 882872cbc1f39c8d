/*
 * A modal that lays out a contract's paragraphs one below another and closes with sign and cancel
 * buttons. Its `binds` flag picks the title key and the sign key, both for the footer and for the
 * sign button. `contentHeight` and `drawBody` size each paragraph through the same `blockHeight`,
 * so the space reserved matches what is drawn. Signing goes through `commit`, which passes
 * `onSign` to `answer`.
 */
package net.lordedex.client.screen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** The signing sheet: a contract's paragraphs laid out one after another, with sign and cancel below. */
final class SignModal extends Modal {

    private final boolean binds;
    private final List<String> paragraphs;
    private final Runnable onSign;

    SignModal(boolean binds, List<String> paragraphs, Runnable onSign) {
        this.binds = binds;
        // Copied on construction, so later edits to the caller's list cannot change the layout;
        // `List.copyOf` rejects a null list or null paragraphs.
        this.paragraphs = List.copyOf(paragraphs);
        this.onSign = onSign;
    }

    @Override
    public String titleKey() {
        return binds ? "polis.ui.sign_binds_title" : "polis.ui.sign_title";
    }

    @Override
    protected int preferredWidth() {
        return 300;
    }

    /** One paragraph's height at the given column width, plus a gap below it. */
    private static int blockHeight(Font font, String paragraph, int width) {
        // For example, a paragraph wrapping to 20 pixels takes 26.
        return sentenceHeight(font, paragraph, width) + 6;
    }

    @Override
    protected int contentHeight() {
        int height = 0;
        // An empty paragraph list gives a body height of 0.
        for (String paragraph : paragraphs) height += blockHeight(measureFont(), paragraph, bodyWidth());
        return height;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {binds ? "polis.ui.sign_bind" : "polis.ui.sign", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> w, Font font) {
        // The cells follow the `footerKeys` order: index 0 is sign and index 1 is cancel.
        Rect[] cells = footerCells(font);
        w.accept(new PolisButton(cells[1], Component.translatable("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));
        w.accept(new PolisButton(cells[0], Component.translatable(binds ? "polis.ui.sign_bind" : "polis.ui.sign"),
                PolisButton.Style.PRIMARY, this::commit));
        // The same `commit` is passed to `primary`, alongside the sign button.
        primary(this::commit);
    }

    private void commit() {
        answer(onSign);
    }

    @Override
    protected void drawBody(Gfx g, Font font, int mx, int my) {
        Rect body = body();
        Ui.Column at = new Ui.Column(body);
        for (int i = 0; i < paragraphs.size(); i++) {
            String paragraph = paragraphs.get(i);
            // Each row is reserved with `blockHeight`, matching the total that `contentHeight`
            // computed.
            Rect column = at.row(blockHeight(font, paragraph, body.width()));
            // The lead paragraph in the brighter colour, the rest dimmer.
            drawSentence(g, font, paragraph, column, i == 0 ? -856090 : -5856874);
        }
    }
}
