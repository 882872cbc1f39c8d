package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.EditBox;

/**
 * A free text draft that survives the cards that hold its box.
 *
 * <p>A draft is plain data: it binds to a fresh {@link EditBox} and listens, so the box
 * that draws holds nothing worth losing.
 */
public final class Draft {

    private String value = "";

    public String value() { return value; }

    public boolean isEmpty() { return value.isEmpty(); }

    /**
     * Null is stored as "", so value() never returns null.
     */
    public void set(String text) { this.value = text == null ? "" : text; }

    public void clear() { value = ""; }

    /** Seeds the box with the draft and mirrors its edits back. */
    public EditBox bind(EditBox box) { return bind(box, null); }

    public EditBox bind(EditBox box, Consumer<String> onChange) {
        // The box is seeded before the responder is set, so on a fresh box the seed is not echoed
        // back as an edit. The responder replaces any the box had.
        box.setValue(value);
        box.setResponder(text -> {
            value = text;
            if (onChange != null) onChange.accept(text);
        });
        return box;
    }

}
