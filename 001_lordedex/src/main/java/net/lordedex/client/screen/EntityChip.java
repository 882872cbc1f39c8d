package net.lordedex.client.screen;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.lordedex.post.Link;

/**
 * A body - a person, or a group - shown as its avatar and its name. Clicking the
 * chip follows the link to its page; the link itself is never shown.
 */
public final class EntityChip {

    /** The head's own size, before {@link Avatar#outer}. */
    public static final int FACE = 8;
    /** The framed face plus one pixel above and below. */
    public static final int HEIGHT = Avatar.outer(EntityChip.FACE) + 2;

    private final UUID id;
    private final String name;
    private final String link;
    /** False for a body that is not a person: it has no head, and an empty frame is drawn instead. */
    private final boolean person;
    /**
     * Null until drawn and again after forget(). While it is null, click and hovered answer false.
     */
    private Rect rect;

    /** A person - a head, and the link to their page. */
    public EntityChip(UUID id, String name) {
        this(id, name, Link.player(id));
    }

    /** Naming a page whose address is already known. */
    public EntityChip(UUID id, String name, String link) {
        this(id, name, link, true);
    }

    private EntityChip(UUID id, String name, String link, boolean person) {
        this.id = id;
        // A null name is kept as an empty one, so width and fitting never see null.
        this.name = name == null ? "" : name;
        this.link = link;
        this.person = person;
    }

    /**
     * A group. It has no head to show, so the chip carries a plain frame where
     * one would be and links to the group itself.
     */
    public static EntityChip body(UUID id, String name) {
        return new EntityChip(id, name, Link.group(id), false);
    }

    /** What the chip needs, for a column that has to know before it draws. */
    public static int width(Font font, String name) {
        // Must match draw(): 1 pixel of margin, the framed face, 3 pixels before the name and 3
        // after it.
        return 1 + Avatar.outer(FACE) + 3 + font.width(name == null ? "" : name) + 3;
    }

    /**
     * Draw in {@code maxWidth} pixels at {@code (x, y)}. The name is fitted, never
     * allowed to push the face off the edge.
     */
    public Rect draw(Gfx graphics, Font font, int x, int y, int maxWidth) {
        // Never wider than the name needs. A negative maxWidth gives an empty rect.
        int width = Math.min(width(font, name), Math.max(0, maxWidth));
        rect = new Rect(x, y, width, HEIGHT);
        boolean lit = graphics.pointerIn(rect);
        if (lit) graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x28FFFFFF);
        if (person) {
            Avatar.draw(graphics, id, name, x + 1, y + 1, FACE, false);
        } else {
            Avatar.empty(graphics, x + 1, y + 1, FACE);
        }
        int textX = x + 1 + Avatar.outer(FACE) + 3;
        // Centres a 9-pixel line in the chip's height, one pixel lower.
        Ui.fitted(graphics, font, name, textX, y + (HEIGHT - 9) / 2 + 1,
                rect.right() - 3 - textX, lit ? 0xFFF2EFE6 : 0xFFA6A196);
        return rect;
    }

    /** Before anything else draws: a chip that is not drawn this frame is not clicked at. */
    public void forget() { rect = null; }

    public boolean click(double mouseX, double mouseY, Predicate<String> follow) {
        if (rect != null && rect.contains(mouseX, mouseY)) {
            // The predicate's answer is ignored, so a click on the chip is consumed whether or not
            // the link was followed.
            follow.test(link);
            return true;
        }
        return false;
    }

    public boolean hovered(double mouseX, double mouseY) {
        return rect != null && rect.contains(mouseX, mouseY);
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }
}
