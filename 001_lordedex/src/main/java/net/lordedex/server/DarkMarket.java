/*
 * Sells fixed wares for coin outside land that answers for the buyer. rows lists each ware as
 * "item;count;price" for display. buy finds the ware, checks and burns the buyer's coin, then
 * hands over the goods and awards a milestone. Prices scale with the index of the current currency
 * standard.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.lordedex.money.Currency;

public final class DarkMarket {

    private final MinecraftServer server;
    private final PolisState state;
    private final LandService land;
    private final Rules rules;

    public DarkMarket(MinecraftServer server, PolisState state, LandService land, Rules rules) {
        this.server = server;
        this.state = state;
        this.land = land;
        this.rules = rules;
    }

    public List<String> rows() {
        List<String> out = new ArrayList<>();
        for (Rules.Ware ware : rules.wares()) {
            out.add(Naming.clean(ware.item()) + ";" + ware.count() + ";" + priceOf(ware));
        }
        return out;
    }

    private int priceOf(Rules.Ware ware) {
        // Multiplies by the standard's index, with a floor of 1. For example, 3 coins at index 0
        // cost 3, and at index 4 cost 12.
        return ware.coins() * Math.max(1, Currency.index(state.standard()));
    }

    public Result buy(ServerPlayer buyer, String item) {
        // Purchases are refused where the land service answers for the buyer.
        if (land.answersFor(buyer)) {
            return Result.fail("polis.err.market_not_here");
        }
        Rules.Ware wanted = null;
        for (Rules.Ware ware : rules.wares()) {
            // The loop does not break, so if two wares share an item, the last one listed wins.
            if (ware.item().equals(item)) wanted = ware;
        }
        // A listed ware whose item resolves to air is treated as missing.
        if (wanted == null || Inventories.item(wanted.item()) == Items.AIR) {
            return Result.fail("polis.err.no_such_ware");
        }
        int price = priceOf(wanted);
        if (Purse.reachOf(state, buyer, buyer.getUUID()) < price) {
            return Result.fail("polis.err.no_coin");
        }
        // Burning can still fail after the reach check, and the purchase fails then too, before
        // any goods are given.
        if (!Purse.burnFrom(state, buyer, buyer.getUUID(), price, "polis.move.dark_market", wanted.item())) {
            return Result.fail("polis.err.no_coin");
        }
        // Goods are handed over only after payment succeeds.
        Porter.giveHere(state, server, buyer.getUUID(), wanted.item(), wanted.count());
        Milestones.award(buyer, Milestone.DARK_BOUGHT);
        return Result.ok("polis.msg.dark_bought", wanted.count(), wanted.item(), Currency.format(price));
    }
}
