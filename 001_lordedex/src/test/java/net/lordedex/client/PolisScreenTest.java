/*
 * Walks each section of the Polis screen as a player would: `play` runs scripted steps, `as` sends
 * a payload as a given server player, and `fill` types into a text field by its index. Each test
 * then checks the result in two ways, through `assertDrawn` on the text the frame shows and
 * through the values `ClientState` holds. The tick steps between actions give the server's answer
 * time to reach the client before anything is read.
 */
package net.lordedex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lordedex.client.screen.PolisScreen;
import net.lordedex.net.PolisPayloads;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * Each section of the Polis screen from the start: opened by its key, one of its actions clicked, and the server's
 * answer read back from what the screen drew.
 */
class PolisScreenTest extends ClientPlay {

    @Test
    void inboxAcceptsAnInvitation() throws Exception {
        start(null);
        play("join Alice", "as Alice give minecraft:gold_ingot 20", "tick 1");
        ServerPlayer alice = game.player("Alice");
        // Alice's gold goes through `bank_mint` before she founds the guild, the same step
        // `groupsFoundAGroup` takes for the local player.
        as(alice, new PolisPayloads.SimpleAction("bank_mint", "minecraft:gold_ingot;20"));
        as(alice, new PolisPayloads.GroupAction("found", "", "Wheat Guild"));
        play("key N", "tick 2");
        // The guild's id is read from the client's copy of the groups after the screen opens;
        // index 0 assumes it is the only group.
        String guild = ClientState.groups().get(0).id().toString();
        // The invitation goes to `me`, the client player's own name, so it lands in that player's
        // inbox.
        as(alice, new PolisPayloads.GroupAction("invite", guild, me));
        play("tick 1", "click Inbox", "tick 2");
        assertDrawn("You are invited to Wheat Guild");
        play("click Accept", "tick 3");
        assertDrawn("Joined Wheat Guild.");
        assertEquals("Wheat Guild", ClientState.myGroups().get(0).name());
    }

    @Test
    void contractsDraftANewContract() throws Exception {
        start(null);
        play("tick 1", "key N", "tick 2", "click Contracts", "tick 2", "click New contract", "tick 1");
        // Field 0 is the only field the new-contract form is given; ENTER then submits it.
        fill(0, "Wheat for iron");
        play("press ENTER", "tick 3");
        assertDrawn("Wheat for iron");
        assertDrawn("created.");
        assertEquals("Wheat for iron", ClientState.contracts().get(0).title());
    }

    @Test
    void groupsFoundAGroup() throws Exception {
        start(null);
        play("give minecraft:gold_ingot 20", "tick 1");
        as(game.player(), new PolisPayloads.SimpleAction("bank_mint", "minecraft:gold_ingot;20"));
        play("tick 1", "key N", "tick 2", "click Groups", "tick 2", "click Found", "tick 1");
        fill(0, "Iron Guild");
        play("press ENTER", "tick 3");
        assertDrawn("Founded Iron Guild");
        assertEquals("Iron Guild", ClientState.myGroups().get(0).name());
    }

    @Test
    void landMapClaimsAHomesteadByMapKey() throws Exception {
        start(null);
        play("tick 1", "key M", "tick 2");
        assertDrawn("Free land: claim for");
        // A click at 300 160 picks a map cell, so this test and the mark step below depend on the
        // screen's layout.
        play("click 300 160", "tick 2", "click Claim homestead", "tick 3");
        assertDrawn("Homestead claimed.");
        assertDrawn("Held by " + me);
        // a mark placed on the map, its colour typed by hand: pure white
        play("click 317 154", "tick 1", "click 200 200", "tick 2");
        fill(0, "Well");
        fill(1, "");
        // END puts the cursor at the field's end, and the seven backspaces clear what stands there
        // before the six digits are typed.
        play("press END");
        for (int i = 0; i < 7; i++) play("press BACKSPACE");
        play("type FFFFFF", "click Put mark", "tick 1");
        // FFFFFF comes back with its top byte set too, giving 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, Pins.all().get(0).colour());
    }

    @Test
    void marketPlacesASellOrder() throws Exception {
        start(null);
        play("give minecraft:wheat 32", "tick 1", "key N", "tick 2", "click Market", "tick 2", "click Sell", "tick 1",
                "click 32", "tick 1");
        // Field 1 holds the price per item: 32 wheat at 3 each is read back as "Selling 32 at 3i".
        fill(1, "3");
        play("click Sell", "tick 3");
        assertDrawn("Order placed.");
        play("click My orders", "tick 2");
        assertDrawn("Selling 32 at 3i");
    }

    @Test
    void assetsMintCoinOntoTheAccount() throws Exception {
        start(null);
        play("give minecraft:gold_ingot 5", "tick 1", "key N", "tick 2", "click Assets", "tick 2");
        assertDrawn("5 bars of Gold Ingot");
        play("click Mint all", "tick 3");
        // Five gold ingots mint to 320i, that is 64 coin per ingot.
        assertDrawn("Minted 5 items into 320i");
        assertEquals(320, ClientState.account());
        // the ledger's card in the HUD's tally, under the screen
        assertDrawn("+320i");
    }

    @Test
    void courtFilesATrespassCase() throws Exception {
        start(SEASONED);
        ServerPlayer dev = game.player();
        // The dev player claims a homestead before `charter_close`, and Alice later stands on that
        // claimed land.
        as(dev, PolisPayloads.LandAction.single("homestead", "", "", 0));
        as(dev, new PolisPayloads.SimpleAction("charter_close", dev.getUUID().toString()));
        // Alice is first sent to 100 65 100, and only after a stone is placed at 10 64 10 is she
        // brought onto the claim, which gives the court a case against her.
        play("join Alice", "as Alice tp 100 65 100", "tick 40", "place 10 64 10 minecraft:stone", "as Alice tp 10.5 65 10.5",
                "tick 40", "key N", "tick 2", "click Court", "tick 2", "click Bring a case", "tick 1");
        assertDrawn("Bring a case against Alice?");
        play("click File case", "tick 3");
        assertDrawn("Case filed.");
        assertDrawn("Accused");
    }

    @Test
    void councilTakesAStandForTheBench() throws Exception {
        start(SEASONED);
        play("join Alice", "tick 1", "key N", "tick 2", "click Council", "tick 2", "click Stand forward", "tick 3");
        assertDrawn("You stood forward for the");
        assertDrawn(me + " (you)");
        assertDrawn("Stand down");
    }

    @Test
    void wantedFundsABountyOnARenegade() throws Exception {
        start(null);
        play("give minecraft:gold_ingot 5", "join Alice", "join Bob", "as Alice tp 0.5 64 6", "tick 1");
        as(game.player(), new PolisPayloads.SimpleAction("bank_mint", "minecraft:gold_ingot;5"));
        // Twenty blows at 1 each match a player's full health of 20, so Bob dies and Alice shows
        // on the Wanted list.
        for (int hit = 0; hit < 20; hit++) play("as Alice attack Bob"); // a bare hand deals 1
        play("key N", "tick 2", "click Wanted", "tick 2");
        assertDrawn("Killed Bob (1)");
        // her name tag, drawn in the world under the screen, carries the renegade's badge
        assertDrawn("☠ Alice");
        play("click Fund", "tick 1", "click Alice", "tick 1");
        // Field 0 takes the bounty in coin; the 50 comes back as "50i".
        fill(0, "50");
        play("press ENTER", "tick 3");
        assertDrawn("Put a bounty of 50i on Alice.");
    }

    @Test
    void profileVouchesForAnotherPlayer() throws Exception {
        start(SEASONED);
        play("join Alice", "tick 1", "key N", "tick 2", "press 0", "tick 1", "click Everyone", "tick 2", "click Alice", "tick 2");
        assertDrawn("No one vouches for them");
        play("click Vouch", "tick 3");
        // The vouch answer is taken from the announcement history, and its first entry must also
        // appear on screen.
        List<String> said = ClientState.history().stream().map(ClientState.Announcement::text).toList();
        assertTrue(said.stream().anyMatch(s -> s.contains("Alice")), "no answer about Alice: " + said);
        assertDrawn(said.get(0));
    }

    @Test
    void guideOpensTheSectionItIsAbout() throws Exception {
        start(null);
        play("tick 1", "key N", "tick 2", "press F1", "tick 1");
        assertDrawn("Getting started");
        // The click lands 130 to the right of the "Market" label, where the guide's entry for it
        // sits.
        clickRightOf("Market", 130);
        play("tick 1");
        assertDrawn("Buy and sell goods through order");
        play("click Open Market", "tick 2");
        assertDrawn("Dark market");
        assertTrue(mc().screen instanceof PolisScreen);
        // Every image the frames tried to draw must have resolved; `missingArt` lists any that did
        // not.
        assertTrue(GuiGraphics.missingArt().isEmpty(), "missing art drawn: " + GuiGraphics.missingArt());
    }
}
