package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.Pins;
import net.lordedex.client.Settings;

/**
 * Name a pin and give it a colour. The same page marks a place being set and
 * a pin being retouched; only the wording differs, so that is all that changes
 * between the two.
 */
public final class MarkModal extends Modal {

    /** What to do with the answer. */
    public interface Answer {
        void accept(String name, int colour);
    }

    private final String titleKey;
    private final String confirmKey;
    private final String explainKey;
    private final Answer onSubmit;

    private final Draft typed = new Draft();
    private final Draft hexTyped = new Draft();
    private final ColourPicker picker;

    private PolisField field;
    private EditBox hexBox;
    private Rows laid;
    /** Set while the picker moves the field, so that move is not typed back. */
    private boolean syncing;

    private MarkModal(String titleKey, String confirmKey, String explainKey,
                      String name, int colour, Answer onSubmit) {
        this.titleKey = titleKey;
        this.confirmKey = confirmKey;
        this.explainKey = explainKey;
        this.onSubmit = onSubmit;
        typed.set(name);
        this.picker = new ColourPicker(colour);
        hexTyped.set(picker.hex());
        picker.onChange(this::follow);
    }

    /** Setting a place on the map. */
    public static MarkModal place(Answer onSubmit) {
        return new MarkModal("polis.ui.mark_here", "polis.ui.mark_put", "polis.ui.explain_mark",
                "", Settings.markColour(), onSubmit);
    }

    /** Retouching a pin that already exists. */
    public static MarkModal edit(Pins.Pin pin, Answer onSubmit) {
        return new MarkModal("polis.ui.mark_edit", "polis.ui.mark_save",
                null, pin.name(), pin.colour(), onSubmit);
    }

    /** A move in the picker carries the field with it. */
    private void follow() {
        hexTyped.set(picker.hex());
        if (hexBox != null && !hexBox.getValue().equalsIgnoreCase(picker.hex())) {
            syncing = true;
            hexBox.setValue(picker.hex());
            syncing = false;
        }
    }

    /** A hex typed by hand moves the sliders too. */
    private void typedHex(String value) {
        if (syncing) return;
        int rgb = ColourPicker.parseHex(value);
        if (rgb != 0) picker.pick(rgb);
    }

    @Override public String titleKey() { return titleKey; }
    @Override protected int preferredWidth() { return 280; }
    @Override protected String[] footerKeys() { return new String[]{confirmKey, "polis.ui.cancel"}; }

    private record Rows(Rect name, Rect colourLabel, ColourPicker.Plan picker, Rect explain, int height) {}

    private Rows rows(Font font, Rect area) {
        var col = new Ui.Column(area);
        Rect name = col.row(28, 6);
        Rect label = col.row(9, 3);
        Rect pick = col.row(ColourPicker.height(col.width()), 6);
        var plan = ColourPicker.plan(pick.x(), pick.y(), pick.width());
        Rect explain = explainKey == null
                ? null
                : col.row(sentenceHeight(font, I18n.get(explainKey), col.width()), 6);
        return new Rows(name, label, plan, explain, col.cursor() - area.y());
    }

    @Override protected int contentHeight() { return rows(measureFont(), new Rect(0, 0, bodyWidth(), 0)).height(); }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        laid = rows(font, body());

        field = new PolisField(font, laid.name(), "polis.ui.hint_mark_name", null);
        field.box().setMaxLength(24);
        add.accept(field.box());
        typed.bind(field.box());

        picker.compose(laid.picker(), add);

        hexBox = PolisField.bare(font, laid.picker().hex(), Component.literal("#RRGGBB"));
        ColourPicker.hexOnly(hexBox);
        hexTyped.bind(hexBox, this::typedHex);
        add.accept(hexBox);

        Rect[] cells = footerCells(font);
        add.accept(new PolisButton(cells[1], Component.translatable("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));
        PolisButton go = new PolisButton(cells[0], Component.translatable(confirmKey),
                PolisButton.Style.PRIMARY, this::commit);
        add.accept(go);
        primary(this::commit);
        go.enabledWhen(() -> acceptable() ? null : Component.translatable("polis.ui.why_text"));
    }

    /** A pin has to be called something. */
    private boolean acceptable() {
        return field != null && !field.value().isBlank();
    }

    private void commit() {
        if (!acceptable()) return;
        // A colour of zero is remembered as is; any other goes through Pins.chosen.
        Settings.markColour(picker.colour() == 0 ? 0 : Pins.chosen(picker.colour()));
        String name = field.value();
        int colour = picker.colour();
        answer(() -> onSubmit.accept(name, colour));
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        Ui.label(graphics, font, field.labelRow(), I18n.get(field.labelKey()));

        Ui.label(graphics, font, laid.colourLabel(), I18n.get("polis.ui.mark_colour"));
        picker.drawPreview(graphics, laid.picker().preview());

        if (laid.explain() != null) {
            drawSentence(graphics, font, I18n.get(explainKey), laid.explain(), 0xFFA6A196);
        }
    }
}
