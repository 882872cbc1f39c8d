/*
 * Checks that harm between players, done with the attack command, reaches the renegade rules and
 * the ledger. kill repeats bare-hand attacks until the victim dies. card reads one number from the
 * operator's JSON card of a player. The tests cover a murder and a reaper's lawful catch, a
 * knockout under Hardcore Revival, and a blow that breaks a non-aggression contract.
 */
package net.lordedex.events;

import static net.lordedex.events.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.google.gson.JsonParser;

import net.blay09.mods.hardcorerevival.api.HardcoreRevivalAPI;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.lordedex.net.PolisPayloads;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deaths, knockouts, blows and harm between players (`attack` posts them) reach the renegade rules and the ledger. */
class DeathsTest {

    /** A number from the operator's card of a player (`/polis export card`). */
    private static int card(Game game, ServerPlayer who, String field) {
        String out = game.run("/polis export card " + who.getUUID());
        // The command's output carries text before the JSON, so parsing starts at the first '{'. A
        // missing field or a non-number field makes getAsInt throw.
        return JsonParser.parseString(out.substring(out.indexOf('{'))).getAsJsonObject().get(field).getAsInt();
    }

    private static void kill(Game game, String killer, String victim) {
        // Twenty hits take a victim's full 20 health.
        for (int i = 0; i < 20; i++) game.run("as " + killer + " attack " + victim); // a bare hand deals 1
    }

    @Test
    void aMurderMarksTheKillerAndAReapersCatchTakesTheBounty(@TempDir Path world) {
        Game game = Game.start(world);
        game.runAll("op Dev", "join Alice", "join Bob", "/polis reaper seat Bob", "give polis:gold_coin 16");
        ServerPlayer dev = game.player(), alice = game.player("Alice"), bob = game.player("Bob");
        // Alice kills Dev, which costs her 256i of blood money and gives her one mark.
        kill(game, "Alice", "Dev");
        assertTrue(told(alice).contains("You killed Dev and owe 256i in blood money."), told(alice));
        assertTrue(told(dev).contains("You were killed by Alice, who owes 256i."));
        assertEquals(1, card(game, alice, "marks"));
        // second lets the once-a-second rules run, which update the tab name with the renegade
        // badge and send the Hunted payload.
        second(game);
        assertTrue(alice.getTabListDisplayName().getString().startsWith("☠"), "the renegade's tab name");
        assertFalse(got(alice, PolisPayloads.Hunted.class).isEmpty());
        int hunted = got(alice, PolisPayloads.Hunted.class).size();
        game.tick(40);
        // After 40 more ticks at most one more Hunted may have arrived, so an unchanged state is
        // not sent every tick.
        assertTrue(got(alice, PolisPayloads.Hunted.class).size() <= hunted + 1, "an unchanged watch is not sent again");
        // The funding splits on ';' as renegade, funder and amount; the same 256i turns up later
        // as the bounty pool.
        simple(game, dev, "blood_fund", alice.getUUID() + ";" + dev.getUUID() + ";256");

        // seen on arriving, then caught by the reaper: a lawful killing
        game.runAll("leave Alice", "join Alice", "tick 2");
        // Rejoining makes a new ServerPlayer, so Alice is looked up again before her id is
        // compared.
        alice = game.player("Alice");
        // Bob, the seated reaper, gets a Quarry list whose first row begins with Alice's id and
        // name.
        assertTrue(got(bob, PolisPayloads.Quarry.class).getLast().rows().get(0).startsWith(alice.getUUID() + ";Alice;"));
        kill(game, "Bob", "Alice");
        assertTrue(told(bob).contains("Bob caught Alice."), told(bob));
        assertTrue(told(bob).contains("The bounty pool on Alice: 256i."));
        assertTrue(bob.getInventory().contains(s -> s.is(net.minecraft.world.item.Items.PLAYER_HEAD)), "the trophy");
        assertFalse(told(bob).contains("No room for the trophy"), told(bob));
        // Bob's killing of the renegade earns him no mark, unlike Alice's kill.
        assertEquals(0, card(game, bob, "marks"), "a reaper's catch is no murder");
        game.stop();
    }

    @Test
    void aKnockoutIsWrittenDownAsTheKillingOnce(@TempDir Path world) {
        Game game = Game.start(world);
        game.runAll("op Dev", "join Alice");
        ServerPlayer dev = game.player(), alice = game.player("Alice");
        // Hardcore Revival: a player's first death is a knockout
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (LivingDeathEvent death) -> {
            // A player is knocked out only if they die in Dev's level and are not already down. A
            // second death therefore goes through.
            if (death.getEntity() instanceof Player down && down.level() == dev.level() && !HardcoreRevivalAPI.isKnockedOut(down)) {
                HardcoreRevivalAPI.knockOut(down);
                // Cancelling the death keeps Dev alive in the knocked-out state.
                death.setCanceled(true);
            }
        });
        kill(game, "Alice", "Dev");
        assertTrue(told(alice).contains("You killed Dev"), "written at the knockout");
        // One more hit finishes the knocked-out Dev. The mark count stays at 1, so the knockout
        // and the finish count as a single killing.
        game.run("as Alice attack Dev");
        assertTrue(told(dev).contains("Dev was slain by Alice"));
        assertEquals(1, card(game, alice, "marks"), "the finishing blow is the same killing");
        game.stop();
    }

    @Test
    void aBlowUnderANonAggressionPactBreachesIt(@TempDir Path world) {
        Game game = Game.start(world);
        game.runAll("op Dev", "join Alice", "join Bob");
        ServerPlayer alice = game.player("Alice"), bob = game.player("Bob");
        // The contract's steps go in order: create, invite Bob, add the non-aggression term, then
        // both parties sign. Only after that does a blow count as a breach.
        send(game, alice, new PolisPayloads.ContractAction("new", "", "Peace", "", "", 0, 0));
        // The new contract's id is the first argument of the latest Notice Alice got.
        String id = (String) got(alice, PolisPayloads.Notice.class).getLast().args().get(0);
        send(game, alice, new PolisPayloads.ContractAction("invite", id, "Bob", "", "", 0, 0));
        send(game, alice, new PolisPayloads.ContractAction("term_nonaggression", id, "", "", "", 0, 0));
        send(game, alice, new PolisPayloads.ContractAction("sign", id, "", "", "", 0, 0));
        send(game, bob, new PolisPayloads.ContractAction("sign", id, "", "", "", 0, 0));
        game.run("as Alice attack Bob");
        assertTrue(told(bob).contains("Alice breached contract " + id), told(bob));
        // The breach is counted on Alice's card as well as told to Bob.
        assertEquals(1, card(game, alice, "breached"));
        game.stop();
    }
}
