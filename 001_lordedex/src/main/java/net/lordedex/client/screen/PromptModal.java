package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * A dialog asking for one thing — a line of text or a number — with an
 * optional explanation, a confirm and a cancel button.
 */
public final class PromptModal extends Modal {

    private final String titleKey;
    private final String labelKey;
    // The optional sentence shown below the field; null for none.
    private final String explainKey;
    private final String confirmKey;
    private final Consumer<String> onSubmit;

    private PolisField field;
    /** The optional paragraph between field and buttons. */
    private Rect explainRow;
    private boolean numeric;

    /** The typed text, bound to the field. */
    private final Draft typed = new Draft();
    /** Whether zero is a real answer rather than a mistake to refuse. */
    private boolean zeroAllowed;
    private Object[] explainArgs = new Object[0];
    /**
     * Zero or less means no cap.
     */
    private int limit;
    /** Whether the number is a price, for the refusal message. */
    private boolean priced;

    /** Arguments for the explanation sentence. */
    public PromptModal explaining(Object... args) {
        this.explainArgs = args;
        return this;
    }

    /** Cap how many characters can be typed. */
    public PromptModal limit(int max) {
        this.limit = max;
        return this;
    }

    /** Accept digits only; confirm refuses anything not positive. */
    public PromptModal numeric() {
        this.numeric = true;
        return this;
    }

    /** A price: digits only, and confirm refuses anything not positive. */
    public PromptModal priced() {
        this.numeric = true;
        this.priced = true;
        return this;
    }

    /** Zero stays a real answer for a number box. */
    public PromptModal orZero() {
        this.zeroAllowed = true;
        return this;
    }

    private boolean acceptable() {
        // A blank field is always refused. For a number box, a non-positive value is refused too,
        // unless orZero is set, which lets any non-blank value through.
        if (field.value().isBlank()) return false;
        return !numeric || zeroAllowed || field.positive();
    }

    /**
     * @param submitKey label key of the confirm button; labelKey names the field
     */
    public PromptModal(String titleKey, String labelKey, String explainKey,
                       String submitKey, Consumer<String> onSubmit) {
        this.titleKey = titleKey;
        this.labelKey = labelKey;
        this.explainKey = explainKey;
        this.confirmKey = submitKey;
        this.onSubmit = onSubmit;
    }

    @Override
    public String titleKey() {
        return titleKey;
    }

    @Override
    protected int preferredWidth() {
        return 280;
    }

    /** Field and its label, then the optional explanation at its full height. */
    @Override
    protected int contentHeight() {
        // 34 is the field row: 28 high plus its 6 gap, as laid in compose. The explanation adds
        // its wrapped height plus 6. Both places must agree.
        return 34 + (explainKey == null ? 0 : sentenceHeight(measureFont(), explanation(), bodyWidth()) + 6);
    }

    private String explanation() {
        return Component.translatable(explainKey, explainArgs).getString();
    }

    @Override
    protected String[] footerKeys() {
        return new String[]{confirmKey, "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        var col = new Ui.Column(body());
        field = new PolisField(font, col.row(28, 6), labelKey, null);
        if (numeric) field.digits(9);
        if (limit > 0) field.box().setMaxLength(limit);
        add.accept(field.box());

        explainRow = explainKey == null ? null : col.row(sentenceHeight(font, explanation(), col.width()), 6);

        var buttons = footerCells(font);
        // The footer keys list confirm first, so cell 0 is confirm.
        Rect confirm = buttons[0];
        Rect cancel = buttons[1];
        add.accept(new PolisButton(cancel, Component.translatable("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));
        PolisButton go = new PolisButton(confirm, Component.translatable(confirmKey),
                PolisButton.Style.PRIMARY, this::commit);
        add.accept(go);
        // The primary action can fire apart from the button, so commit checks again itself.
        primary(this::commit);
        typed.bind(field.box());
        // A refused confirm says why.
        go.enabledWhen(() -> acceptable() ? null : Component.translatable(
                priced ? "polis.ui.why_price" : numeric ? "polis.ui.why_amount" : "polis.ui.why_text"));
    }

    private void commit() {
        // Guards the path that skips the disabled button.
        if (!acceptable()) return;
        // Read before the dialog answers, so the callback gets the text as confirmed.
        String value = field.value();
        answer(() -> onSubmit.accept(value));
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        // The field's caption, above the field.
        Ui.label(graphics, font, field.labelRow(), I18n.get(field.labelKey()));
        if (explainRow != null) {
            drawSentence(graphics, font, explanation(), explainRow, 0xFFA6A196);
        }
    }
}
