package net.lordedex.client.screen;

import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.lordedex.client.Faces;

/**
 * A card showing who holds an office: a person's face or an icon sprite, beside a name and a kind
 * line
 */
final class HolderCard {

    /**
     * Avatar size of a person on the card, and the height of a card
     */
    static final int PICTURE = 16;
    /**
     * The card is the avatar box plus 8 pixels, which leaves 4 above and 4 below once draw()
     * centres the avatar.
     */
    static final int HEIGHT = net.lordedex.client.screen.Avatar.outer(PICTURE) + 6 + 2;

    private HolderCard() {
    }

    /**
     * What a card stands for; {@code person} takes precedence over {@code sprite}
     */
    record Spec(UUID person, String sprite, String name, String kind) {
    }

    /**
     * Draws one holder card into {@code card}, which the caller has laid out
     */
    static void draw(Gfx graphics, Font font, Rect card, Spec spec, boolean enabled, float hover) {
        if (enabled) {
            // a card that leads somewhere reacts to the pointer
            Skin.card(graphics, card, hover, false, 0xFFE0842A);
        } else {
            Skin.well(graphics, card);
        }

        int image = card.x() + 6;
        int imageY = card.y() + (card.height() - net.lordedex.client.screen.Avatar.outer(PICTURE)) / 2;
        if (spec.person() != null) {
            net.lordedex.client.screen.Avatar.draw(graphics, spec.person(), spec.name(), image, imageY,
                    PICTURE, net.lordedex.client.Faces.online(spec.person()));
        } else if (spec.sprite() != null) {
            graphics.icon(spec.sprite(), image + 1, imageY + 1);
        }

        int textX = image + net.lordedex.client.screen.Avatar.outer(PICTURE) + 6;
        // An enabled card keeps 14 pixels at the right for the chevron, so the text never runs
        // under it.
        int textRight = card.right() - 6 - (enabled ? 14 : 0);
        int lineY = card.y() + 4;
        Ui.fitted(graphics, font, spec.name(), textX, lineY, textRight - textX,
                enabled && hover > 0.5f ? 0xFFF6B45C : 0xFFF2EFE6);
        // The kind line sits one 9-pixel line plus 1 pixel below the name.
        Ui.fitted(graphics, font, spec.kind(), textX, lineY + 9 + 1, textRight - textX, 0xFF8F8A7F);

        if (enabled) {
            // a chevron at the right edge, tinted by the hover amount
            Glyphs.draw(graphics, Glyphs.Mark.CHEVRON_RIGHT, card.right() - 6 - 5,
                    card.y() + card.height() / 2, Skin.mix(0xFF8F8A7F, 0xFFF6B45C, hover));
        }
    }
}
