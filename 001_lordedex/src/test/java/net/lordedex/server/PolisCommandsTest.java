/*
 * Drives each /polis command group through the started game as operator Dev, with Alice joined,
 * and checks the text each command answers. A line shown as "[to Name]" is what that player was
 * told. Some tests seed the world folder with polis.json, polis-rules.json or polis-war-map.json
 * before open starts the game, so the commands see that state at once. Others read state back
 * through /polis export as JSON, through the ban list, or through a player's inventory and sent
 * payloads. The armoury set through PolisApi is static, so stop clears it after every test.
 */
package net.lordedex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.lordedex.api.Armoury;
import net.lordedex.api.PolisApi;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.minecraft.client.main.Game;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each group of /polis typed through the start by an operator (Dev, with Alice online), and a non-operator refused. */
class PolisCommandsTest {
    /** A world charted 512 blocks around the spawn: x = 2000 lies in the dark (layer Maria). */
    static final String VEIL = "{\"veil\":{\"minecraft:overworld\":{\"minX\":-512,\"maxX\":511,\"minZ\":-512,\"maxZ\":511}}}";

    /**
     * Each test gets a fresh world folder, so files written there are read only by that test's
     * game.
     */
    @TempDir Path world;
    Game game;

    @AfterEach
    void stop() {
        // PolisApi.armoury holds one value across tests; clearing it keeps one test's armoury out
        // of the next.
        PolisApi.armoury(null);
        if (game != null) game.stop();
    }

    /**
     * Dev is made operator and Alice joins, and most commands below act on Alice.
     */
    private void open() {
        game = Game.start(world);
        game.runAll("op Dev", "join Alice");
    }

    private void write(String file, String text) throws Exception {
        Files.writeString(world.resolve(file), text);
    }

    /**
     * Each expected string only has to appear somewhere in the command's answer, not as a whole
     * line, and a failure shows the full answer.
     */
    private void says(String line, String... lines) {
        String out = game.run(line);
        for (String expected : lines) assertTrue(out.contains(expected), line + " answered:\n" + out + "\nnot: " + expected);
    }

    private static UUID uuid(String name) {
        // The name-based UUID of "OfflinePlayer:" plus the name, the id the game gives an offline
        // player, so state written before start refers to the players who join later.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject export(String what) {
        String out = game.run("/polis export " + what);
        // Takes the text from the first { to the last }, so anything printed around the JSON line
        // is cut away.
        return JsonParser.parseString(out.substring(out.indexOf('{'), out.lastIndexOf('}') + 1)).getAsJsonObject();
    }

    /**
     * Twenty hits take a player's full 20 health, so Alice dies and Dev is marked as her killer.
     */
    private void killAlice() {
        for (int i = 0; i < 20; i++) game.run("attack Alice"); // a bare hand deals 1
    }

    @Test
    void benchSeatsListsAndUnseatsByName() {
        open();
        says("/polis bench seat Alice", "Alice is seated on the bench.");
        says("/polis bench list", "Bench 1 of 7: Alice");
        // The lower-case alice still finds Alice, and she is told who unseated her.
        says("/polis bench unseat alice", "[to Alice] [Polis] Alice was unseated from the bench by Dev.", "Alice is unseated.");
        says("/polis bench list", "The bench is empty.");
        says("/polis bench unseat Alice", "Alice is not seated.");
    }

    @Test
    void reaperSeatsStopAtThree() {
        open();
        game.runAll("join Bob", "join Cara", "join Dan", "/polis reaper seat Alice", "/polis reaper seat Bob", "/polis reaper seat Cara");
        // Alice, Bob and Cara fill all three seats, so Dan is refused until Bob is unseated.
        says("/polis reaper seat Dan", "The reapers are full (3 seats).");
        says("/polis reaper list", "Reapers 3 of 3: Alice, Bob, Cara");
        says("/polis reaper unseat Bob", "[to Bob] [Polis] Bob was unseated from the reapers by Dev.");
        says("/polis reaper seat Dan", "Dan is seated as reaper.");
    }

    @Test
    void aCaseIsVoidedOnce() throws Exception {
        // Case 4 is filed by Bob against Alice, and nextCaseId 5 lies above it.
        write("polis.json", "{\"cases\":{\"4\":{\"id\":4,\"complainant\":\"" + uuid("Bob") + "\",\"complainantName\":\"Bob\",\"accused\":\""
                + uuid("Alice") + "\",\"accusedName\":\"Alice\",\"state\":\"FILED\"}},\"nextCaseId\":5}");
        open();
        says("/polis case void 4", "[to Alice] [Polis] Case 4 of Bob against Alice voided by Dev.", "Case 4 voided.");
        // After one void the case is gone, so the second answer is that no case 4 exists.
        says("/polis case void 4", "No case 4.");
    }

    @Test
    void anExileAndItsBanAreLifted() throws Exception {
        write("polis.json", "{\"cases\":{\"4\":{\"id\":4,\"accused\":\"" + uuid("Alice") + "\",\"accusedName\":\"Alice\","
                + "\"state\":\"CONVICTED\",\"exiled\":true}},\"nextCaseId\":5}");
        open();
        GameProfile alice = game.player("Alice").getGameProfile();
        UserBanList bans = game.server().getPlayerList().getBans();
        // The ban is added by hand after start, to see that lifting the exile also removes it.
        bans.add(new UserBanListEntry(alice, new Date(), "polis", null, "exiled"));
        says("/polis exile lift 4", "[to Alice] [Polis] The exile of Alice was lifted by Dev.", "Exile lifted on case 4.");
        assertFalse(bans.isBanned(alice));
        // The lift also cleared the exile flag, so a second lift finds none.
        says("/polis exile lift 4", "Case 4 has no exile.");
    }

    @Test
    void marksOfAKillerAreCleared() {
        open();
        killAlice();
        // Alice's death left one mark on Dev.
        assertEquals(1, export("wanted").getAsJsonArray("marked").size());
        // The name matches regardless of case, and Alice, who was killed, is told.
        says("/polis mark clear dev", "[to Alice] [Polis] Marks of Dev cleared by Dev: 1.", "Marks cleared of Dev: 1");
        assertEquals(0, export("wanted").getAsJsonArray("marked").size());
        says("/polis mark clear Dev", "Dev has no marks.");
    }

    @Test
    void exportsAnswerOneJsonLineEach() {
        open();
        game.run("/polis bench seat Alice");
        JsonObject status = export("status");
        // Dev and Alice are the two players online.
        assertEquals(2, status.get("online").getAsInt());
        assertEquals("Alice", status.getAsJsonArray("bench").get(0).getAsJsonObject().get("name").getAsString());
        JsonObject card = export("card " + uuid("Alice"));
        assertEquals("Alice", card.get("name").getAsString());
        assertTrue(card.get("seated").getAsBoolean());
        // A player never seen is reported with known set to false rather than as an error.
        assertFalse(export("card " + uuid("Nobody")).get("known").getAsBoolean());
        assertEquals(0, export("market").get("fills").getAsInt());
        assertTrue(export("wanted").getAsJsonArray("marked").isEmpty());
        assertTrue(export("oil").has("seeps"));
    }

    @Test
    void onlyTheCrewNamesAWorldAndAnOperatorUnnamesIt() {
        open();
        // Alice becomes the crew of the world behind Gate and Bob of the one behind Hollow; Dev is
        // in neither crew, so Dev is refused.
        game.runAll("join Bob", "/polis rift closed Gate Alice", "/polis rift closed Hollow Bob");
        says("/polis atlas name Eden", "Only its crew may name it within 7 days.");
        // Bob is told when Alice names her world Eden.
        says("as Alice /polis atlas name Eden", "[to Bob] [Polis] Alice named a place in the atlas: Eden.");
        says("as Alice /polis atlas name Other", "[to Alice] That is already named.");
        // The name Eden counts as taken regardless of case, so eden is refused for Bob's world.
        says("as Bob /polis atlas name eden", "[to Bob] That name is taken.");
        // The atlas lists the newer entry, 2, first.
        says("/polis atlas", "Atlas: entries 2, worlds 2", "2 Unnamed, rift Hollow", "1 Eden, rift Gate, the safe side");
        says("/polis atlas unname 1", "Name removed from 1.");
        // Unnaming keeps the entry, so the second try answers that it has no name.
        says("/polis atlas unname 1", "1 has no name.");
    }

    @Test
    void aRiftKeepsTheWorldItOpenedOnAndTheLayerItClosedIn() throws Exception {
        write("polis-rules.json", VEIL);
        open();
        game.runAll("/polis rift opened First", "/polis rift opened Second");
        // Zed is not online and is skipped, so Second's crew is Alice alone.
        says("/polis rift closed Second Alice Zed", "No player online named: Zed", "Rift Second closed by a crew of 1.");
        // Dev moves to x = 2000, outside the VEIL box, before closing First.
        game.runAll("tp 2000 64 0", "/polis rift closed First Dev");
        // Both rifts were opened at spawn, inside the box. First is labelled by the layer it was
        // closed in, while Second, closed at spawn, keeps the safe side.
        says("/polis atlas", "2 Unnamed, rift Second, the safe side", "crew Alice", "1 Unnamed, rift First, Layer: Maria");
    }

    @Test
    void armsAreFiredListedShownAndVoided() {
        PolisApi.armoury(new Armoury() {
            // This armoury issues ember only for a zombie kill, counts one part per weapon, keys
            // names under item.polis_arms and reports every drop as done.
            public List<String> issuedBy(String trigger) { return trigger.equals("kill:minecraft:zombie") ? List.of("ember") : List.of(); }
            public int parts(String weapon) { return 1; }
            public String nameKey(String weapon) { return "item.polis_arms." + weapon; }
            public boolean drop(String weapon, int serial, int part, String dimension, double x, double y, double z) { return true; }
        });
        open();
        // Firing the zombie-kill trigger issues serial 1 and tells Alice, while a creeper kill
        // issues nothing.
        says("/polis arms fire kill:minecraft:zombie", "[to Alice] [Polis] item.polis_arms.ember (no. 1) issued", "Fired 1: kill:minecraft:zombie");
        says("/polis arms fire kill:minecraft:creeper", "Nothing fired: kill:minecraft:creeper");
        says("/polis arms", "1 named arms:", "No. 1 item.polis_arms.ember (Loose): won by a kill: Zombie by operator Dev");
        says("/polis arms void 1", "[to Alice] [Polis] item.polis_arms.ember (no. 1) voided by Dev.", "Named arm 1 voided.");
        // A voided arm stays listed with state Void, and serial 2 was never issued.
        says("/polis arms show 1", "No. 1 item.polis_arms.ember (Void)");
        says("/polis arms show 2", "No named arm with serial 2.");
    }

    @Test
    void cacheSitesAreDeclaredOnlyInTheDark() throws Exception {
        write("polis-rules.json", VEIL);
        open();
        // 0 64 0 lies inside the charted box, so it is not in the dark; 2000 lies outside it.
        says("/polis cache add 0 64 0", "No cache added: 0 64 0 is not in the dark.");
        says("/polis cache add 2000 64 10", "Cache added at 2000 64 10.");
        // Adding the same spot twice is refused, so one cache remains.
        says("/polis cache add 2000 64 10", "A cache is already at 2000 64 10.");
        says("/polis cache list", "Caches: 1", "minecraft:overworld 2000 64 10");
        says("/polis cache remove 2000 64 10", "Cache removed at 2000 64 10.");
        says("/polis cache remove 2000 64 10", "No cache at 2000 64 10.");
    }

    @Test
    void theWarMapListsAndTakesTheOperatorToTheTopOfAStronghold() throws Exception {
        // Two strongholds are seeded before start: no. 1 at 3000, -200 with layer 2, and no. 2 at
        // 600, 40 with layer 0.
        write("polis-war-map.json", "{\"strongholds\":[{\"n\":1,\"id\":\"minecraft:stronghold\",\"layer\":2,\"sector\":5,\"x\":3000,\"z\":-200,"
                + "\"bosses\":[\"minecraft:warden\"]},{\"n\":2,\"id\":\"minecraft:fortress\",\"layer\":0,\"sector\":1,\"x\":600,\"z\":40}]}");
        open();
        says("/polis warmap list", "War map: 2 strongholds", "1. Ash, sector 5: minecraft:stronghold at 3000, -200", "2. Rose, sector 1");
        // With stone at y 80 the highest block in that column, go puts Dev on the block above it,
        // at 81.
        game.run("place 3000 80 -200 minecraft:stone");
        says("/polis warmap go 1", "Went to stronghold 1 at 3000, 81, -200.");
        assertEquals(81, game.player().getBlockY());
        says("/polis warmap go 3", "No stronghold 3.");
        // An entry with only n cannot be read, and the list answers that the file could not be
        // read.
        write("polis-war-map.json", "{\"strongholds\":[{\"n\":1}]}");
        says("/polis warmap list", "polis-war-map.json could not be read.");
    }

    @Test
    void grantedGoodsWaitInTheStore() {
        open();
        says("/polis grant Alice minecraft:diamond 3", "[to Alice] [Polis] Granted 3 minecraft:diamond.", "Granted 3 minecraft:diamond to Alice.");
        game.run("/polis grant Dev minecraft:diamond 2");
        // Net.toServer sends the take-all action as Dev, and the tick lets the server handle it.
        Net.toServer(new PolisPayloads.SimpleAction("store_take_all", ""));
        game.run("tick 1");
        // Dev was granted 2 and ends with 2 diamonds, so Alice's 3 stay in her own store.
        assertEquals(2, game.player().getInventory().items.stream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum());
        // Alice's hands are full: she is told there is no room, not that her store is empty
        game.run("as Alice give minecraft:stone 2304");
        // The action is fed straight into Alice's connection, and the reply is read from the
        // payloads sent back to her.
        game.player("Alice").connection.receive(net.lordedex.net.Post.of(new PolisPayloads.SimpleAction("store_take_all", "")));
        game.run("tick 1");
        assertTrue(game.player("Alice").connection.payloads().toString().contains("key=polis.err.no_room"));
    }

    @Test
    void goodsThatJoinTheOffHandLeaveTheStore() {
        open();
        // Dev is given 5 apples, and the store is then granted 10 more.
        game.runAll("give minecraft:apple 5", "slot 0", "slot 40", "/polis grant Dev minecraft:apple 10");
        Net.toServer(new PolisPayloads.SimpleAction("store_take_all", ""));
        game.run("tick 1");
        // A second take-all must find the store empty; had the ten stayed in it, the count would
        // pass 15.
        Net.toServer(new PolisPayloads.SimpleAction("store_take_all", ""));
        game.run("tick 1");
        ItemStack offhand = game.player().getInventory().offhand.get(0);
        assertEquals(15, offhand.getCount());
        // The whole inventory holds exactly the 15 apples in the off hand, so none landed anywhere
        // else.
        assertEquals(15, game.player().getInventory().countItem(offhand.getItem()));
    }

    @Test
    void aPlayerWhoIsNoOperatorIsRefused() {
        open();
        // Operator-only subcommands do not parse for Alice, so she gets the parse error.
        says("as Alice /polis bench seat Alice", "[to Alice] Incorrect argument for command");
        says("as Alice /polis export status", "[to Alice] Incorrect argument for command");
        // The atlas is open to every player.
        says("as Alice /polis atlas", "[to Alice] The atlas is empty.");
        // Alice's refused seat left the bench empty.
        says("/polis bench list", "The bench is empty.");
    }
}
