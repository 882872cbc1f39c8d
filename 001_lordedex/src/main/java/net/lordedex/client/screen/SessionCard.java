package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.lordedex.client.ClientState;
import net.lordedex.law.CaseTariff;
import net.lordedex.law.OffenceKind;
import net.lordedex.watch.LogRows;

/**
 * One case as a log entry: a stripe coloured by its severity, the name of who acted, the time span,
 * a relation badge, then a strip of slots for what happened, with verdict pills on the right.
 */
final class SessionCard {
    /**
     * The card holds 4 pixels of top margin, a 12-pixel head, a 2-pixel gap, an 18-pixel slot
     * strip and 4 pixels to spare, which makes 40.
     */
    static final int HEIGHT = 40;

    static final int GAP = 3;

    private static final int LEFT = 6;
    private static final int RIGHT = 4;
    private static final int HEAD = 12;
    private static final int SLOT = 18;

    /** One bundle on the strip. */
    record Slot(OffenceKind kind, String what, int count) {}

    /** What the card draws from — built from a logged stay or from a tariff visit. */
    record Card(
            String key,
            java.util.UUID person,
            String name,
            String relation,
            String actorKind,
            java.util.UUID holder,
            long from,
            long to,
            OffenceKind.Severity severity,
            List<Slot> slots,
            int points,
            int restoredPermille) {
        /**
         * Restoration is in thousandths, so 1000 or more means fully restored.
         */
        boolean whollyRestored() {
            return restoredPermille >= 1000;
        }
    }

    private SessionCard() {}

    /** A card for a logged stay. */
    static Card of(LogRows.Stay stay) {
        List<Slot> slots = new ArrayList<>();
        for (LogRows.Top top : stay.top()) slots.add(new Slot(top.kind(), top.what(), top.count()));
        return new Card(
                stay.id(),
                stay.person(),
                LogText.doer(stay.actorKind(), stay.actorType(), stay.behalfName(), stay.actorName()),
                stay.relation(),
                stay.actorKind(),
                stay.holder(),
                stay.from(),
                stay.to(),
                stay.severity(),
                slots,
                stay.points(),
                stay.restoredPermille());
    }

    /** A card for a visit; its severity is the loudest of its slots, at least LOW when it scored points. */
    static Card of(CaseTariff.Visit visit, java.util.UUID person, String name) {
        List<Slot> slots = new ArrayList<>();
        OffenceKind.Severity loudest = OffenceKind.Severity.NONE;
        for (CaseTariff.Top top : visit.top()) {
            slots.add(new Slot(top.kind(), top.what(), top.count()));
            // Loudness is the enum ordinal, so the declaration order of Severity decides which
            // slot wins.
            if (top.kind().severity().ordinal() > loudest.ordinal()) loudest = top.kind().severity();
        }
        // A visit that scored points but holds only NONE slots is still raised to LOW, so its
        // stripe is coloured.
        if (visit.points() > 0 && loudest == OffenceKind.Severity.NONE) loudest = OffenceKind.Severity.LOW;
        return new Card(
                String.valueOf(visit.id()),
                person,
                name,
                "",
                "PLAYER",
                null,
                visit.from(),
                visit.to(),
                loudest,
                slots,
                visit.points(),
                0);
    }

    /**
     * Returns the chip drawn for the person, or {@code null} when they have no known profile and
     * the name was drawn as plain text.
     */
    static EntityChip draw(
            net.lordedex.client.screen.Gfx g,
            Font font,
            Rect rect,
            Card card,
            float hover,
            boolean selected,
            int mx,
            int my) {
        int stripe = Palette.of(card.severity());
        Skin.card(g, rect, hover, selected, stripe);
        g.fill(rect.x(), rect.y(), rect.x() + 2, rect.bottom(), stripe);

        int left = rect.x() + LEFT;
        int right = rect.right() - RIGHT;

        // Head: the time span right-aligned, the name and relation badge in the room left of it.
        int headY = rect.y() + 4;
        String span = LogText.span(card.from(), card.to());
        int spanWidth = font.width(span);
        g.text(font, span, right - spanWidth, headY + 2, 0xFF8F8A7F);

        String badge = LogText.relation(card.relation(), card.person(), card.actorKind(), card.holder());
        int badgeWidth = badge.isEmpty() ? 0 : Ui.badgeWidth(font, badge) + 6;
        // The name gets the room left of the span, after the 6-pixel gap and the badge with its
        // own 6-pixel gap. It is clamped at 0 when the span fills the head.
        int nameRoom = Math.max(0, right - spanWidth - 6 - badgeWidth - left);
        // A chip is used only when the client knows a profile for the person. Otherwise the name
        // is drawn as plain text.
        EntityChip chip = card.person() != null && ClientState.profileOf(card.person()) != null
                ? new EntityChip(card.person(), card.name())
                : null;
        int nameEnd;
        if (chip != null) {
            Rect drawn = chip.draw(g, font, left - 1, headY, nameRoom);
            nameEnd = drawn.right();
        } else {
            Ui.fitted(g, font, card.name(), left, headY + 2, nameRoom, 0xFFF2EFE6);
            // The plain name's end is capped at its room, so the badge sits just after a clipped
            // name.
            nameEnd = left + Math.min(nameRoom, font.width(card.name()));
        }
        if (!badge.isEmpty()) {
            Skin.pill(
                    g,
                    font,
                    nameEnd + 6,
                    headY + 2,
                    badge,
                    LogText.relationColour(card.relation()),
                    Math.max(0, right - spanWidth - 6 - nameEnd - 6));
        }

        int bodyY = headY + HEAD + 2;

        // Verdict pills right-align — beside the strip instead of on a row of their own.
        int pillsLeft = right;

        // The restored pill is always drawn. Only the points pill gives way to the slots.
        if (card.restoredPermille() > 0) {
            String word = I18n.get(
                    card.restoredPermille() >= 1000 ? "polis.ui.log_restored" : "polis.ui.log_restored_part");
            pillsLeft -= Ui.badgeWidth(font, word);
            Skin.pill(g, font, pillsLeft, bodyY + 5, word, 0xFF5ED3AE);
            pillsLeft -= 6;
        }
        if (card.points() > 0) {
            // Only drawn when it leaves room for at least one slot.
            String word = Plural.get("polis.ui.recorded_points", card.points());
            int width = Ui.badgeWidth(font, word);
            if (pillsLeft - width > left + SLOT) {
                pillsLeft -= width;
                Skin.pill(g, font, pillsLeft, bodyY + 5, word, 0xFFF6B45C);
                pillsLeft -= 6;
            }
        }

        // The slots get whatever room the pills left.
        drawSlots(g, font, left, bodyY, pillsLeft, card.slots(), mx, my);
        return chip;
    }

    /**
     * The bundles, left to right, each with its signed count. Hover names the bundle.
     */
    private static void drawSlots(
            net.lordedex.client.screen.Gfx g,
            Font font,
            int left,
            int y,
            int right,
            List<Slot> slots,
            int mx,
            int my) {
        int x = left;
        for (int index = 0; index < slots.size(); index++) {
            Slot slot = slots.get(index);
            String figure = LogText.signed(slot.kind().sign(), slot.count());
            int width = SLOT + 2 + font.width(figure);
            // Reserve the room the overflow marker would need for the slots still after this one.
            int br = slots.size() - index - 1;
            // The "+N" marker for the remaining slots must still fit after this slot, so it is
            // counted in before deciding.
            int tail = br > 0 ? 6 + font.width("+" + br) : 0;
            if (x + width + tail > right) {
                // The count includes the slot that did not fit. For example, stopping at index 3
                // of 5 slots shows "+2".
                String more = "+" + (slots.size() - index);
                // When even the marker does not fit, nothing more is drawn.
                if (x + font.width(more) <= right)
                    g.text(font, more, x, y + 5, 0xFF8F8A7F);
                return;
            }

            Rect cell = new Rect(x, y, SLOT, SLOT);
            boolean over = cell.contains(mx, my);
            Skin.slot(g, cell, over ? 1f : 0f);
            ItemStack stack = LogText.stackOf(slot.what());
            if (stack != null) g.item(stack, x + 1, y + 1);
            else {
                // No item for this bundle: the act's initial stands in the cell.
                String letter = LogText.act(slot.kind()).substring(0, 1);
                g.text(font, letter, x + (SLOT - font.width(letter)) / 2, y + 5, 0xFFA6A196);
            }

            int ink = slot.kind().severity() == OffenceKind.Severity.NONE
                    ? 0xFFA6A196
                    : Palette.of(slot.kind().severity());
            g.text(font, figure, x + SLOT + 2, y + 5, ink);

            if (over)
                g.setTooltipForNextFrame(
                        Component.literal(LogText.act(slot.kind(), slot.what())), mx, my);
            // The step matches the 6-pixel gap the overflow reservation assumes.
            x += width + 6;
        }
    }
}
