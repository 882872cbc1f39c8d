package net.lordedex.client.screen;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * States a consequence and waits for assent.
 *
 * The confirm button's label can be replaced with {@link #confirming(String)},
 * and {@link #allowedWhen(Supplier)} keeps the button disabled while it
 * supplies a reason to refuse. A grave confirmation uses the danger style.
 */
public final class ConfirmModal extends Modal {

    private final String titleKey;
    private final Component consequence;
    private final String confirmKey;
    private final boolean grave;
    private final Runnable onConfirm;

    private Rect bodyRow;
    private String titleText;
    private String confirmText;
    private Runnable onCancel;
    /**
     * Set before answer() runs, so a dismissal that follows a confirm skips onCancel.
     */
    private boolean committed;
    private Supplier<Component> refusal = () -> null;

    public ConfirmModal(String titleKey, Component consequence, String confirmKey, boolean grave, Runnable onConfirm) {
        this.titleKey = titleKey;
        this.consequence = consequence;
        this.confirmKey = confirmKey;
        this.grave = grave;
        this.onConfirm = onConfirm;
    }

    @Override public String titleKey() { return titleKey; }

    /** Literal text for the header in place of the translated title. */
    public ConfirmModal titled(String words) { this.titleText = words; return this; }

    /** Literal text for the confirm button in place of {@code confirmKey}'s translation. */
    public ConfirmModal confirming(String words) { this.confirmText = words; return this; }

    /** Runs if the panel is dismissed without confirming. */
    public ConfirmModal onCancel(Runnable then) { this.onCancel = then; return this; }

    /**
     * Why the player may not confirm yet, or {@code null} when they may.
     * While it gives a reason, the confirm button stays disabled.
     */
    public ConfirmModal allowedWhen(Supplier<Component> why) { this.refusal = why; return this; }

    @Override protected String title() { return titleText != null ? titleText : super.title(); }

    @Override protected String footerLabel(String key) {
        // Keeps the footer's label for confirmKey the same text the confirm button shows in
        // compose().
        return key.equals(confirmKey) && confirmText != null ? confirmText : super.footerLabel(key);
    }

    @Override
    public void dismissed() {
        if (!committed && onCancel != null) onCancel.run();
    }

    @Override protected int preferredWidth() { return 300; }

    @Override
    protected int contentHeight() {
        // Must match the row built in compose(): the sentence height plus 3 px of padding and a
        // 6-px gap. If the two drift apart, the panel is sized wrong for its text.
        return sentenceHeight(measureFont(), consequence.getString(), bodyWidth()) + 3 + 6;
    }

    @Override protected String[] footerKeys() { return new String[]{confirmKey, "polis.ui.cancel"}; }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column c = new Ui.Column(body());
        bodyRow = c.row(sentenceHeight(font, consequence.getString(), c.width()) + 3, 6);

        Rect[] cells = footerCells(font);
        // The confirm button takes the first cell because footerKeys() lists confirmKey first.
        Rect confirm = cells[0];
        Rect cancel = cells[1];

        add.accept(new PolisButton(cancel, Component.translatable("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));
        add.accept(new PolisButton(confirm, confirmText != null
                ? Component.literal(confirmText) : Component.translatable(confirmKey),
                grave ? PolisButton.Style.DANGER : PolisButton.Style.PRIMARY, this::commit)
                .enabledWhen(refusal));
        // The primary action goes through commit() as well, so the refusal check applies there
        // too.
        primary(this::commit);
    }

    private void commit() {
        // Checked again here, because the primary action does not pass through the button's
        // disabled state.
        if (refusal.get() != null) return;
        committed = true;
        answer(onConfirm);
    }

    @Override
    protected void drawBody(Gfx g, Font font, int mouseX, int mouseY) {
        // Grave consequences are drawn in red, ordinary ones in a muted tone.
        drawSentence(g, font, consequence.getString(), bodyRow, grave ? 0xFFD4644F : 0xFFA6A196);
    }
}
