package net.lordedex.atmos.freight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.lordedex.atmos.OilWorld;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.client.ClientState;
import net.lordedex.ledger.ContractState;
import net.lordedex.net.Net;
import net.lordedex.net.Parcel;
import net.lordedex.net.PolisPayloads.ContractAction;
import net.lordedex.net.PolisPayloads.MarketAction;
import net.lordedex.net.PolisPayloads.SimpleAction;
import net.lordedex.net.Post;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A consignment chest bound past the wall to a contract's delivery, filled, and its waybill filed at home to settle the term. */
class ConsignmentTest {

    /**
     * Every line must appear; on failure the whole output is shown.
     */
    private static void has(String said, String... lines) {
        for (String line : lines) assertTrue(said.contains(line), "no \"" + line + "\" in:\n" + said);
    }

    /** The player's client sends a contract action, handled on the next tick (paced under polis's throttle). */
    private static void send(Game game, ServerPlayer who, Parcel action) {
        // Waiting 80 ms between actions keeps them under polis's throttle.
        try {
            Thread.sleep(80);
        } catch (InterruptedException stopped) {
            // Restore the interrupt flag rather than swallow it.
            Thread.currentThread().interrupt();
        }
        // Dev acts through the client's network; any other player's action is fed straight into
        // that player's server connection.
        if (who == game.player()) Net.toServer(action);
        else who.connection.receive(Post.of(action));
        game.tick(1);
    }

    @Test
    void aFilledConsignmentsWaybillCarriedHomeSettlesTheDelivery(@TempDir Path world) {
        Game game = OilWorld.start(world, "");
        game.run("join Alice");
        ServerPlayer dev = game.player(), alice = game.player("Alice");
        send(game, dev, new ContractAction("new", "", "Wheat run", "", "", 0, 0));
        String id = ClientState.mine().get(0).id();
        send(game, dev, new ContractAction("invite", id, "Alice", "", "", 0, 0));
        // The term has Dev owing Alice 4 wheat.
        send(game, dev, new ContractAction("term_deliver", id, dev.getUUID().toString(), alice.getUUID().toString(), "minecraft:wheat", 4, 1440));
        // Both signatures carry the print of the terms as they stand.
        int print = ClientState.byId(id).print();
        send(game, dev, new ContractAction("sign", id, "", "", "", print, 0));
        send(game, alice, new ContractAction("sign", id, "", "", "", print, 0));
        assertEquals(ContractState.ACTIVE, ClientState.byId(id).state());

        // Alice, owed the wheat, names a chest after the contract and sets it down past the wall; the ledger hears of it when she is home.
        game.runAll("as Alice give polis_atmos:consignment_chest", "as Alice anvil 0 - " + id, "as Alice tp 776 64 8");
        // The anvil names the chest after the contract, and placing it binds it to the first
        // consignment.
        has(game.run("as Alice place 776 64 10 polis_atmos:consignment_chest"), "[bar Alice] This chest is bound to consignment " + id + "/1.");
        // Dev is not owed the wheat, so his chest binds to nothing.
        has(game.runAll("give polis_atmos:consignment_chest", "anvil 0 - " + id, "tp 776 64 8", "place 776 64 12 polis_atmos:consignment_chest"),
                "[bar Dev] No consignment on " + id + " is owed to you.");
        // Alice's trip home lets the ledger hear of the chest.
        game.runAll("tick 40", "as Alice tp 0 64 0", "tick 40");

        // Dev posts a fee for a hauler: the board lists the job whole, and he withdraws it from there.
        game.run("give polis:gold_coin 1");
        // 16 goes into the bank, then a fee of 6 is posted for a hauler.
        send(game, dev, new SimpleAction("bank_deposit", "16"));
        send(game, dev, new MarketAction("freight_post", id, 0, 6, 0, ""));
        send(game, dev, new SimpleAction("freight", ""));
        // The -1 limit keeps trailing empty fields, so fields 11 and 12 are always present.
        String[] job = ClientState.freight().get(0).split(";", -1);
        // The contract id, consignment 1, the recipient Alice, and 1.
        assertEquals(List.of(id, "1", "Alice", "1"), List.of(job[0], job[1], job[11], job[12]));
        // Withdraw takes the consignment number less one, here 0.
        send(game, dev, new MarketAction("freight_withdraw", job[0], Integer.parseInt(job[1]) - 1, 0, 0, ""));
        send(game, dev, new SimpleAction("freight", ""));
        assertTrue(ClientState.freight().isEmpty(), "withdrawn from the board");

        // Dev fills it: the chest hands him the waybill, which he files at home.
        game.runAll("give minecraft:wheat 4", "use 776 64 10", "slot 54", "slot 0");
        // Filling the chest with the 4 wheat hands Dev the waybill.
        has(game.run("tick 2"), "[bar Dev] Consignment " + id + "/1 is filled: here is its waybill.");
        assertTrue(dev.getInventory().contains(s -> s.is(AtmosItems.WAYBILL.get())));
        dev.closeContainer();
        game.run("tp 0 64 0");
        // Filed at home, the waybill settles the term, and both players are told.
        has(game.run("tick 40"), "[to Alice] [Polis] Dev made the delivery on contract " + id + ".", "[to Dev] [Polis] Waybill " + id + "/1 filed");
        assertFalse(dev.getInventory().contains(s -> s.is(AtmosItems.WAYBILL.get())), "the waybill is handed in");
        game.stop();
    }
}
