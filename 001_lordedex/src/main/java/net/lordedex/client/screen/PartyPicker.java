package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;
import net.lordedex.money.Currency;

/**
 * The purse-source choice behind an order a screen may pay from a group's treasury:
 * which purses are on offer, how a choice reads, and what is spendable from it.
 */
final class PartyPicker {
    private PartyPicker() {}

    /** Whether any purse besides the player's own is on offer. */
    static boolean offered() { return !ClientState.boundable().isEmpty(); }

    /** The purse line for an order. */
    static String label(UUID party) {
        // A null party means the player's own purse; an id the client no longer knows also falls
        // back to it.
        Group body = party == null ? null : ClientState.groupById(party);
        return I18n.get("polis.ui.order_paid_from",
                body == null ? I18n.get("polis.ui.purse_own") : body.name());
    }

    /** How much of the named purse is spendable. */
    static long reach(UUID party) {
        Group body = party == null ? null : ClientState.groupById(party);
        // Same fallback as label, so the line shown and the amount checked always name the same
        // purse.
        return body != null ? body.treasury() : ClientState.spendable();
    }

    /**
     * Pick the paying purse, then hand over the choice (null = your own). The player's
     * own purse is listed first, then each group treasury with its balance.
     */
    static void choose(Modal.Host modals, Consumer<UUID> chosen) {
        List<ChoiceModal.Option> options = new ArrayList<>();
        // The own-purse option carries an empty id, which the callback below maps back to null.
        options.add(new ChoiceModal.Option(I18n.get("polis.ui.purse_own"), "", null));
        for (Group body : ClientState.boundable())
            options.add(new ChoiceModal.Option(body.name(), body.id().toString(),
                    I18n.get("polis.ui.order_for_treasury", Currency.format(body.treasury()))));
        // UUID.fromString would throw on a malformed id; only "" and ids from body.id() are
        // offered here.
        modals.push(new ChoiceModal("polis.ui.order_for_whom", options,
                id -> chosen.accept(id.isEmpty() ? null : UUID.fromString(id))));
    }
}
