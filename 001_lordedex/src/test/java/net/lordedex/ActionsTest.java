/*
 * Runs each screen action against a live game built per test in a temporary world, then checks the
 * result from what the acting player was sent. start writes the rules file and starts the game;
 * send paces the action, routes it by who sends it, ticks once and returns the bodies of the
 * payloads that arrived since; answer wraps send and checks the notice. founded and trespass are
 * shared setups that tests build on. The game field and ClientState's static views are shared by
 * all helpers, so Dev's client state must be read only after the action that changed it.
 */
package net.lordedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Game;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.client.ClientState;
import net.lordedex.ledger.ContractState;
import net.lordedex.market.Lot;
import net.lordedex.net.Net;
import net.lordedex.net.Parcel;
import net.lordedex.net.PolisPayloads;
import net.lordedex.net.PolisPayloads.ContractAction;
import net.lordedex.net.PolisPayloads.GroupAction;
import net.lordedex.net.PolisPayloads.LandAction;
import net.lordedex.net.PolisPayloads.MarketAction;
import net.lordedex.net.PolisPayloads.Notice;
import net.lordedex.net.PolisPayloads.SimpleAction;
import net.lordedex.net.PolisPayloads.Sync;
import net.lordedex.net.Post;
import net.lordedex.server.Inventories;
import net.lordedex.watch.Settled;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Polis screen's actions, sent as the client sends them: the local player Dev through its client (Net, the
 * codecs, the server's handler), the others down their connection. Each answer is read from what the acting
 * player receives: the notice, the payloads after it, and for Dev what his client made of them.
 */
class ActionsTest {

    /**
     * The current test's running game. It stays null until start has run Game.start, and stop
     * relies on that.
     */
    private Game game;

    /** A world whose players may vote at once and whose fresh titles are settled at once, with Dev and others. */
    private void start(Path world, String... others) throws Exception {
        // Written before Game.start so the server finds it when it opens the world; all three
        // clock values are zero.
        Files.writeString(world.resolve("polis-rules.json"),
                "{\"clocks\":{\"seasonedHours\":0,\"seasonedDays\":0,\"titleSettleHours\":0}}");
        game = Game.start(world);
        // Each extra player joins through the game's own join command, so they exist before any
        // action names them.
        for (String name : others) game.run("join " + name);
    }

    @AfterEach
    void stop() {
        // If start failed before Game.start returned, there is no game to stop.
        if (game != null) game.stop();
    }

    private ServerPlayer player(String name) {
        // Only the exact name "Dev" maps to the local player; any other name is looked up among
        // the joined players.
        return name.equals("Dev") ? game.player() : game.player(name);
    }

    private UUID id(String name) {
        return player(name).getUUID();
    }

    /**
     * The player sends one action; the server handles it on the next tick. Answers what the player received.
     * Paced under the server's 16 actions a second per player (Throttle), which the client's own asks also spend.
     */
    private List<Object> send(String who, Parcel action) {
        try {
            // 80 ms between actions keeps a player at about 12.5 a second, under the 16-a-second
            // throttle (62.5 ms spacing), with room for the client's own requests.
            Thread.sleep(80);
        } catch (InterruptedException stopped) {
            // Restores the interrupt flag instead of swallowing it; the action is still sent.
            Thread.currentThread().interrupt();
        }
        ServerPlayer player = player(who);
        // Counted before sending, so the subList below holds only what this action produced. A
        // player's earlier payloads are never reread.
        int before = player.connection.payloads().size();
        // Dev's action takes the full client path through Net and the codecs; another player's is
        // wrapped by Post.of and handed straight to their connection as if it came off the wire.
        if (who.equals("Dev")) Net.toServer(action);
        else player.connection.receive(Post.of(action));
        // Only one tick is run. An answer computed off the server thread may arrive later and will
        // be missing from the list, which is why the log test uses awaitChange.
        game.tick(1);
        List<Object> got = new ArrayList<>();
        for (CustomPacketPayload payload : player.connection.payloads().subList(before, player.connection.payloads().size())) {
            // Payloads are unwrapped to their bodies, so tests compare records like Notice and
            // Sync directly.
            got.add(body(payload));
        }
        return got;
    }

    private static Object body(CustomPacketPayload payload) {
        try {
            // Looks up a no-argument body() by reflection on each payload's class; a payload
            // without one fails the test with an AssertionError.
            return payload.getClass().getMethod("body").invoke(payload);
        } catch (ReflectiveOperationException none) {
            throw new AssertionError(payload + " has no body", none);
        }
    }

    /** Sends the action and answers the notice it earned, checked for its key and, when it is ok, the fresh sync. */
    private Notice answer(String who, Parcel action, String key) {
        List<Object> got = send(who, action);
        // Only the first Notice is checked, even if the action produced more than one.
        Notice notice = first(got, Notice.class);
        assertNotNull(notice, action + " earned no notice: " + got);
        assertEquals(key, notice.key(), action + " -> " + notice);
        // The error flag must agree with the key's prefix: "polis.err.found_short" must arrive
        // with error true, "polis.msg.deposited" with false.
        assertEquals(key.startsWith("polis.err."), notice.error(), notice.toString());
        // A successful action must also send a Sync in the same batch; refusals are not checked
        // for one here.
        if (!notice.error()) assertNotNull(first(got, Sync.class), action + " changed nothing the player was sent");
        return notice;
    }

    private static <T> T first(List<Object> got, Class<T> type) {
        // Returns the earliest match in arrival order, or null when none came, so callers can
        // assert on it.
        for (Object each : got) if (type.isInstance(each)) return type.cast(each);
        return null;
    }

    /** The last payload of a kind the player has received. */
    private <T> T last(String who, Class<T> type) {
        T found = null;
        // Walks the player's whole history, so each later match replaces an earlier one and the
        // newest wins.
        for (CustomPacketPayload payload : player(who).connection.payloads()) {
            Object body = body(payload);
            if (type.isInstance(body)) found = type.cast(body);
        }
        // Fails if the player never received this kind at all, rather than returning null.
        assertNotNull(found, who + " never received a " + type.getSimpleName());
        return found;
    }

    private String chunkKey(String who) {
        ServerPlayer p = player(who);
        // The chunk coordinates come from an arithmetic shift, which floors: block 3 gives chunk 0
        // and block -1 gives chunk -1. The key is dimension;x;z.
        return net.lordedex.server.LandService.dimensionOf(p.level()) + ";" + (p.getBlockX() >> 4) + ";" + (p.getBlockZ() >> 4);
    }

    /** A group founded by {@code owner} with coin in its treasury; answers its id. */
    private String founded(String owner, String name) {
        // Dev runs the command himself; any other owner runs it through "as".
        game.run(owner.equals("Dev") ? "give polis:gold_coin 20" : "as " + owner + " give polis:gold_coin 20");
        answer(owner, new SimpleAction("bank_deposit", "300"), "polis.msg.bank_deposited");
        answer(owner, new GroupAction("found", "", name), "polis.msg.group_founded");
        // The group's id is found by name in the owner's latest Sync, and the test fails if no
        // such group is listed.
        String group = last(owner, Sync.class).groups().stream().filter(g -> g.name().equals(name)).findFirst()
                .orElseThrow().id().toString();
        // The 100 in the treasury is what the invite test later reads back as the group's
        // treasury.
        answer(owner, new GroupAction("deposit", group, "100"), "polis.msg.deposited");
        return group;
    }

    /** Dev's homestead where he stands; Alice walks in from afar and breaks the stone he set. Answers Dev's offence row. */
    private String[] trespass() {
        answer("Dev", LandAction.single("homestead", "", "", 0), "polis.msg.homestead_claimed");
        // Alice is sent to 300,300 first and only then next to the stone, so she enters the claim
        // from outside. Each tick 5 lets the server see each move before the break.
        game.runAll("place 3 65 3 minecraft:stone", "as Alice tp 300 65 300", "tick 5", "as Alice tp 5 65 5",
                "as Alice break 3 65 3", "tick 5");
        // The sync request refreshes Dev's client state, so the offence list below includes the
        // break.
        send("Dev", new SimpleAction("sync", ""));
        assertEquals(1, ClientState.offences().size(), ClientState.offences().toString());
        // Exactly one offence is expected; its semicolon-separated fields are what the court test
        // indexes.
        return ClientState.offences().get(0).split(";");
    }

    @Test
    void landIsClaimedListedAndBoughtForAGroup(@TempDir Path world) throws Exception {
        start(world, "Alice");
        answer("Dev", LandAction.single("homestead", "", "", 0), "polis.msg.homestead_claimed");
        String key = chunkKey("Dev");
        assertEquals(id("Dev"), ClientState.homestead().owner());
        // The selection's price goes out with every key in the list (LandPane, PolisScreen.sendLandKeys).
        answer("Dev", new LandAction("price", key, "", 50, List.of(key)), "polis.msg.land_listed");
        assertEquals(List.of(key), ClientState.forSale().stream().map(t -> t.key()).toList());

        // The buyer is Alice's group, so the title's owner below is the group's id, not hers.
        String city = founded("Alice", "Alices");
        // A single plot is bought with its key in titleKey and no key list (LandPane.sendLand).
        answer("Alice", LandAction.single("buy", key, city, 50), "polis.msg.land_bought");
        // Dev's client shows the new owner through its view of titles by key.
        assertEquals(UUID.fromString(city), ClientState.titleByKey(key).owner());
        assertTrue(ClientState.forSale().isEmpty());
        assertTrue(last("Dev", Sync.class).account() > 0, "the seller was paid into his account");
        var alices = last("Alice", Sync.class).groups().stream().filter(g -> g.id().toString().equals(city)).findFirst().orElseThrow();
        assertEquals(1, alices.holdings(), "the group's land, as its members are sent it");
    }

    @Test
    void aGroupIsFoundedAndAnInvitedPlayerJoins(@TempDir Path world) throws Exception {
        start(world, "Alice");
        String group = founded("Dev", "Devsburg");
        answer("Dev", new GroupAction("invite", group, "Alice"), "polis.msg.group_invited");
        assertEquals(List.of(group + ";Devsburg"), last("Alice", Sync.class).invites());

        answer("Alice", new GroupAction("accept", group, ""), "polis.msg.group_joined");
        // Dev's client holds only this one group, so it is the first entry.
        var held = ClientState.boundable().get(0);
        assertTrue(held.isMember(id("Alice")), "Dev's client sees Alice in the group");
        assertEquals(100, held.treasury());
        assertTrue(last("Alice", Sync.class).invites().isEmpty());
    }

    @Test
    void aContractIsDraftedSignedPaidAndSettled(@TempDir Path world) throws Exception {
        start(world, "Alice");
        // These coins are Dev's only money in this test, for the deposit and the later payment.
        game.run("give polis:gold_coin 4");
        answer("Dev", new SimpleAction("bank_deposit", "64"), "polis.msg.bank_deposited");
        answer("Dev", new ContractAction("new", "", "Deal", "", "", 0, 0), "polis.msg.drafted");
        String contract = ClientState.mine().get(0).id();
        answer("Dev", new ContractAction("invite", contract, "Alice", "", "", 0, 0), "polis.msg.party_added");
        // The term modal names the parties by id (LedgerPane.partyArg); amount and minutes ride in intA, intB.
        answer("Dev", new ContractAction("term_pay", contract, id("Dev").toString(), id("Alice").toString(), "", 10, 60),
                "polis.msg.term_tracked");
        // Both parties sign with the same print read from Dev's client after the last term was
        // added; the server checks the print against what was drafted.
        int print = ClientState.byId(contract).print();
        answer("Dev", new ContractAction("sign", contract, "", "", "", print, 0), "polis.msg.signed_waiting");
        // Dev signed first and waits; Alice's signature is the second, which makes the contract
        // binding.
        answer("Alice", new ContractAction("sign", contract, "", "", "", print, 0), "polis.msg.signed_binding");
        assertEquals(ContractState.ACTIVE, ClientState.byId(contract).state());
        Thread.sleep(1100); // a second on: the public archive holds the active contract, as Dev's client reads it
        game.tick(1);

        answer("Dev", new ContractAction("pay", contract, "", "", "", 0, 0), "polis.msg.paid");
        // Alice had no account before, so 10 is exactly the term's amount.
        assertEquals(10, last("Alice", Sync.class).account());
        assertTrue(net.lordedex.client.screen.Duty.readyToSettle(ClientState.byId(contract)), "the term paid shows as met");
        // Settling also needs both parties: the first settle waits, the second fulfils.
        answer("Dev", new ContractAction("settle", contract, "", "", "", 0, 0), "polis.msg.settle_waiting");
        answer("Alice", new ContractAction("settle", contract, "", "", "", 0, 0), "polis.msg.settled");
        assertEquals(ContractState.FULFILLED, ClientState.byId(contract).state());
    }

    @Test
    void aGroupsGuardFallsDueWhenItsMembersDrawFromTheSeep(@TempDir Path world) throws Exception {
        start(world, "Alice");
        // Stubs the seep source with one seep, s-1, whose draws this test reports by hand;
        // takeReport always answers false.
        net.lordedex.api.PolisApi.seeps(new net.lordedex.api.Seeps() {
            public List<net.lordedex.api.Seep> listed() {
                return List.of(new net.lordedex.api.Seep("s-1", "minecraft:overworld", 0, 0, 0, 100, 10, 1));
            }
            public boolean takeReport(net.minecraft.world.entity.player.Player player, String seepId) { return false; }
        });
        String group = founded("Dev", "Devsburg");
        answer("Dev", new ContractAction("new", "", "Watch", "", "", 0, 0), "polis.msg.drafted");
        String contract = ClientState.mine().get(0).id();
        answer("Dev", new ContractAction("invite", contract, group, "", "", 0, 0), "polis.msg.party_added");
        answer("Dev", new ContractAction("invite", contract, "Alice", "", "", 0, 0), "polis.msg.party_added");
        // The group guards seep s-1 for Alice, with 10 and 2 as the term's two numbers.
        answer("Dev", new ContractAction("term_guard", contract, group, id("Alice").toString(), "s-1", 10, 2),
                "polis.msg.term_tracked");
        int print = ClientState.byId(contract).print();
        answer("Dev", new ContractAction("sign", contract, "", "", "", print, 0), "polis.msg.signed_waiting");
        answer("Alice", new ContractAction("sign", contract, "", "", "", print, 0), "polis.msg.signed_binding");

        long week = System.currentTimeMillis();
        // Records a draw of 2000 by Dev at s-1 for the current week, then closes the week, which
        // is when the guard is judged.
        net.lordedex.api.PolisApi.records().seepDraws("s-1", week, java.util.Map.of(id("Dev"), 2000L));
        net.lordedex.api.PolisApi.records().seepWeeksClosed(week);
        // The seep source is static, so the stub is put back to NONE before the test ends.
        net.lordedex.api.PolisApi.seeps(net.lordedex.api.Seeps.NONE);
        // Alice's chat lines are joined into one string so the assertion can search it.
        String told = player("Alice").received().stream().map(Component::getString).toList().toString();
        assertTrue(told.contains("Devsburg owes 10"), told);
    }

    @Test
    void coinMovesThroughTheBank(@TempDir Path world) throws Exception {
        start(world, "Alice");
        game.run("give polis:gold_coin 4");
        int carried = net.lordedex.money.Currency.balance(player("Dev"));
        answer("Dev", new SimpleAction("bank_deposit", "40"), "polis.msg.bank_deposited");
        answer("Dev", new SimpleAction("bank_withdraw", "5"), "polis.msg.bank_withdrawn");
        // The bank pane sends amount;payee (BankPane).
        answer("Dev", new SimpleAction("bank_send", "7;Alice"), "polis.msg.bank_sent");
        // Dev now carries 40 less and 5 more: carried minus 35.
        assertEquals(carried - 35, ClientState.balance());
        // The account keeps 40 deposited, less 5 withdrawn and 7 sent: 28.
        assertEquals(28, ClientState.account());
        assertEquals(7, last("Alice", Sync.class).account());

        var statement = first(send("Dev", new SimpleAction("bank", "")), PolisPayloads.Statement.class);
        // Moves come newest first. Each row is split with limit -1 so empty fields survive, and
        // fields 1 to 3 are kept: the withdrawal has no payee, so it reads
        // "polis.move.withdraw;;-5".
        assertEquals(List.of("polis.move.sent;Alice;-7", "polis.move.withdraw;;-5", "polis.move.deposit;;40"),
                statement.moves().stream().map(row -> String.join(";", List.of(row.split(";", -1)).subList(1, 4))).toList());
    }

    @Test
    void goodsTradeOnTheBookAndAsLots(@TempDir Path world) throws Exception {
        start(world, "Alice");
        game.runAll("give minecraft:iron_ingot 10", "give minecraft:diamond_sword 1", "as Alice give polis:gold_coin 8");
        answer("Alice", new SimpleAction("bank_deposit", "100"), "polis.msg.bank_deposited");
        // Dev rests an ask for all 10 ingots at 3 each.
        answer("Dev", new MarketAction("ask", "minecraft:iron_ingot", 10, 3, 0, ""), "polis.msg.order_resting");
        // Taking a resting order: the trade modal sends buy at the order's price (MarketPane).
        answer("Alice", new MarketAction("buy", "minecraft:iron_ingot", 4, 3, 0, ""), "polis.msg.order_filled");
        assertEquals(4, Inventories.count(player("Alice"), net.minecraft.world.item.Items.IRON_INGOT));
        // The resting order now has 10 - 4 = 6 left.
        assertEquals(6, ClientState.orders().get(0).remaining());
        var history = first(send("Alice", new SimpleAction("history", "minecraft:iron_ingot")), PolisPayloads.History.class);
        // The first three characters match price 3 and count 4, which holds only while both are
        // single digits.
        assertEquals("3;4", history.sales().get(0).substring(0, 3));

        // A lot: the slot goes out counted from 1, the fingerprint in orderId (MarketPane.consign).
        var inventory = player("Dev").getInventory();
        int slot = 0;
        while (!Inventories.idOf(inventory.getItem(slot).getItem()).equals("minecraft:diamond_sword")) slot++;
        var sword = inventory.getItem(slot);
        // The name lets the buyer's copy be recognised after the sale.
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Edge"));
        // The slot is sent counted from 1, and the fingerprint from the stack's count and damage.
        answer("Dev", new MarketAction("lot_list", "minecraft:diamond_sword", slot + 1, 20,
                Lot.fingerprint(sword.getCount(), sword.getDamageValue()), ""), "polis.msg.consign_listed");
        // Listing takes the sword out of Dev's inventory.
        assertTrue(inventory.getItem(slot).isEmpty());
        var lots = first(send("Alice", new SimpleAction("lots", "minecraft:diamond_sword")), PolisPayloads.Lots.class);
        // In a lot row, field 0 is the lot id and field 4 the seller's name.
        String[] row = lots.rows().get(0).split(";");
        assertEquals("Dev", row[4]);
        // The lot id goes in the same long field that carried the fingerprint when listing.
        answer("Alice", new MarketAction("lot_buy", "", 0, 20, Long.parseLong(row[0]), ""), "polis.msg.consign_bought");
        assertTrue(player("Alice").getInventory().items.stream().anyMatch(s -> s.getHoverName().getString().equals("Edge")));
    }

    @Test
    void aTrespassIsFiledHeardAndJudged(@TempDir Path world) throws Exception {
        start(world, "Alice", "Bob", "Carol");
        String[] offence = trespass();
        assertEquals("h", offence[9]);
        // Field 0 of the offence row names the visit whose evidence is read.
        var evidence = first(send("Dev", new SimpleAction("evidence", offence[0])), PolisPayloads.Evidence.class);
        assertTrue(evidence.mayRead());
        assertTrue(evidence.acts().get(0).contains(";BLOCK_BROKEN;3;65;3;minecraft:stone;"), evidence.toString());
        // A visit no longer kept is answered too, or the visit page would wait for it.
        assertEquals(List.of(), first(send("Dev", new SimpleAction("evidence", "99")), PolisPayloads.Evidence.class).acts());

        // The court pane files against the offender id in the row's eleventh field (CourtPane.accusable).
        answer("Dev", new SimpleAction("case_file", offence[10]), "polis.msg.case_filed");
        String[] filed = ClientState.cases().get(0).split(";");
        // Dev is the accuser and Alice the accused.
        assertEquals(new ClientState.CaseParties(id("Dev"), id("Alice")), ClientState.casePartiesOf(filed));
        assertTrue(ClientState.caseOpen(filed));
        String caseId = filed[0];
        answer("Alice", new SimpleAction("case_defend", caseId + ";I was lost"), "polis.msg.defence_filed");
        // Dev is a party, so his verdict is refused as an error.
        answer("Dev", new SimpleAction("case_guilty", caseId), "polis.err.judge_is_party");
        answer("Bob", new SimpleAction("case_clear", caseId), "polis.msg.vote_recorded");
        // Bob's clear is recorded and Carol's makes a second, which acquits.
        answer("Carol", new SimpleAction("case_clear", caseId), "polis.msg.acquitted");
        String[] judged = ClientState.cases().get(0).split(";");
        assertFalse(ClientState.caseOpen(judged), String.join(";", judged));
        // Alice's defence text is field 19 of the case row.
        assertEquals("I was lost", judged[19]);
    }

    @Test
    void candidatesStandAndAreBacked(@TempDir Path world) throws Exception {
        start(world, "Alice", "Bob");
        answer("Alice", new SimpleAction("bench_stand", ""), "polis.msg.stood_forward");
        // The roll's buttons send its prefix and verb (RollView.Roll.door), the candidate's id as the argument.
        answer("Bob", new SimpleAction("bench_vote", id("Alice").toString()), "polis.msg.vote_cast");
        answer("Dev", new SimpleAction("bench_vote", id("Alice").toString()), "polis.msg.vote_cast");
        String alice = ClientState.bench().stream().filter(row -> row.startsWith("who;")).findFirst().orElseThrow();
        // The row carries the candidate's id, name and 2 votes, from Bob and Dev.
        assertEquals("who;" + id("Alice") + ";Alice;2;false;true;false", alice);

        answer("Dev", new SimpleAction("reaper_stand", ""), "polis.msg.stood_reaper");
        answer("Alice", new SimpleAction("reaper_vote", id("Dev").toString()), "polis.msg.vote_cast");
        // Dev's reaper row shows 1 vote, Alice's.
        assertTrue(ClientState.reaperRows().contains("who;" + id("Dev") + ";Dev;1;false;false;true"),
                ClientState.reaperRows().toString());
    }

    @Test
    void theBlockLogAnswersTheHolder(@TempDir Path world) throws Exception {
        start(world, "Alice");
        trespass();
        send("Dev", new SimpleAction("log_access", ""));
        assertTrue(ClientState.logHolders().stream().anyMatch(row -> row.startsWith(id("Dev") + ";")), ClientState.logHolders().toString());
        // Waits for the log to settle before its sessions are asked for.
        Settled.await();
        // Kept by reference: awaitChange only sees a change when the client replaces this object.
        var before = ClientState.logSessions();
        send("Dev", new SimpleAction("log_sessions", ""));
        awaitChange(before, ClientState::logSessions);
        var sessions = ClientState.logSessions();
        // One session per player: Dev's placement and Alice's break.
        assertEquals(2, sessions.total(), sessions.toString());
        assertTrue(sessions.sessions().stream().anyMatch(row -> row.contains(";Alice;PLAYER;") && row.contains("BLOCK_BROKEN,minecraft:stone")));

        var seen = ClientState.blockHistory();
        send("Dev", new SimpleAction("block_history", "minecraft:overworld;3;65;3"));
        awaitChange(seen, ClientState::blockHistory);
        var history = ClientState.blockHistory();
        assertTrue(history.mayRead());
        // Newest first: Alice's break comes before Dev's placement.
        assertEquals(List.of("Alice;BLOCK_BROKEN", "Dev;BLOCK_PLACED"),
                history.rows().stream().map(row -> row.split(";")[2] + ";" + row.split(";")[6]).toList());
        send("Alice", new SimpleAction("block_history", "minecraft:overworld;3;65;3"));
        // Two ticks are all the stranger's answer is given before the last one received is read.
        game.tick(2);
        assertFalse(last("Alice", PolisPayloads.BlockHistory.class).mayRead(), "a stranger does not read Dev's ground");
    }

    /** The log is read off the server thread: tick until the answer has come back. */
    private void awaitChange(Object before, java.util.function.Supplier<Object> now) throws InterruptedException {
        // Compares by identity, not equals. After 200 rounds of 10 ms and one tick it stops
        // without failing, and the test's own assertions report the timeout.
        for (int i = 0; i < 200 && now.get() == before; i++) {
            Thread.sleep(10);
            game.tick(1);
        }
    }

    @Test
    void refusalsComeBackAsErrorsAndChangeNothing(@TempDir Path world) throws Exception {
        start(world, "Alice");
        String group = founded("Alice", "Alices");
        Thread.sleep(1100); // a second on: the founding's save and resync, once a wall-clock second, are behind us
        game.tick(1);
        // The client's revision before the refusals; any fresh sync would raise it.
        long synced = ClientState.revision();
        // A contract with an empty title is refused.
        answer("Dev", new ContractAction("new", "", "", "", "", 0, 0), "polis.err.title_required");
        answer("Dev", new GroupAction("found", "", "Devsburg"), "polis.err.found_short");
        // Dev holds no coins in this test, so even 5 cannot be deposited.
        answer("Dev", new SimpleAction("bank_deposit", "5"), "polis.err.not_enough_money");
        answer("Dev", new GroupAction("deposit", group, "5"), "polis.err.group_not_member");
        // Dev bids in the group's name without being one of its officers.
        answer("Dev", new MarketAction("bid", "minecraft:iron_ingot", 1, 1, 0, group), "polis.err.not_officer");
        assertEquals(synced, ClientState.revision(), "a refusal brings no fresh sync");
        // Nothing was drafted or ordered, so Dev's client lists no contract and no order.
        assertTrue(ClientState.mine().isEmpty());
        assertTrue(ClientState.orders().isEmpty());
    }
}
