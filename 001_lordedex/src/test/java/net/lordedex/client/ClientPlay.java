package net.lordedex.client;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lordedex.Polis;
import net.lordedex.net.PolisPayloads;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** The local player at the stand-in game's start, playing console lines and reading what the client drew. */
abstract class ClientPlay {
    /** Rules that let a fresh world's players stand, vote and hold settled land at once. */
    static final String SEASONED = "{\"clocks\":{\"titleSettleHours\":0,\"seasonedHours\":0,\"seasonedDays\":0}}";

    /**
     * Static, so it keeps counting across the tests in one run and every test gets its own name.
     */
    private static int played;

    @TempDir Path world;
    Game game;
    /** The local player: a new one each test, as polis paces each player's actions (16 a second). */
    String me;

    Game start(String rules) throws Exception {
        // With null the game starts on the world's default rules.
        if (rules != null) Files.writeString(world.resolve("polis-rules.json"), rules);
        // Dev1, Dev2 and so on.
        me = "Dev" + ++played;
        game = Game.start(world, "--name", me);
        return game;
    }

    @AfterEach
    void stop() {
        // game is null when a test failed before calling start.
        if (game != null) game.stop();
    }

    String play(String... lines) {
        return game.runAll(lines);
    }

    static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** A frame drawn now: the text on the screen and the HUD. */
    static List<String> drawn() {
        // Draws a frame first, so the text read is the current one.
        mc().shot();
        return mc().drawnText();
    }

    static void assertDrawn(String text) {
        List<String> seen = drawn();
        assertTrue(seen.stream().anyMatch(s -> s.contains(text)), "\"" + text + "\" not drawn; drawn: " + seen);
    }

    /** Runs the game a tick at a time, a tenth of a second apart, until the text is drawn (an answer read off the server thread), up to 3 seconds. */
    void awaitDrawn(String text) throws InterruptedException {
        // 30 tries of 100 ms each make up to 3 seconds. The assertDrawn after the loop gives the
        // failure message.
        for (int i = 0; i < 30 && drawn().stream().noneMatch(s -> s.contains(text)); i++) {
            Thread.sleep(100);
            play("tick 1");
        }
        assertDrawn(text);
    }

    /** Where the text is drawn last (topmost) right of {@code fromX} (the rail's and the pane's words can be alike). */
    static GuiGraphics.Placed at(String text, int fromX) {
        drawn();
        GuiGraphics.Placed last = null;
        for (GuiGraphics.Placed p : mc().placedText()) {
            // Later entries replace earlier ones, so the text drawn last is kept. strip ignores
            // padding around the text.
            if (p.shown() && p.x() >= fromX && p.text().strip().equals(text)) last = p;
        }
        // fail throws, so it only stands in for the return value.
        return last != null ? last : fail("\"" + text + "\" not drawn right of " + fromX + "; drawn: " + mc().drawnText());
    }

    static void clickRightOf(String text, int fromX) {
        GuiGraphics.Placed p = at(text, fromX);
        // Clicks at the point where the text is drawn.
        mc().click(p.x(), p.y());
    }

    /** Types into the n-th text box of the open screen (its modal's, when one is up) and presses ENTER. */
    static void fill(int n, String text) {
        List<EditBox> boxes = mc().screen.children().stream().filter(c -> c instanceof EditBox).map(c -> (EditBox) c).toList();
        EditBox box = boxes.get(n);
        // Clicking the middle of the box focuses it before typing.
        mc().click(box.getX() + box.getWidth() / 2.0, box.getY() + box.getHeight() / 2.0);
        mc().type(text);
    }

    /** What a player's client sends (for another player, or to set a scene), handed to the hub as its payload would be. */
    static void as(ServerPlayer player, Object payload) {
        // Goes through Polis.received, the same as a payload arriving from a client.
        Polis.received(player, () -> {
            switch (payload) {
                case PolisPayloads.SimpleAction simple -> Polis.simple(player, simple);
                // Group and land actions are first turned into a result, which Polis.handle then
                // applies. Simple actions are handled directly.
                case PolisPayloads.GroupAction group -> Polis.handle(player, Polis.groupAction(player, group));
                case PolisPayloads.LandAction land -> Polis.handle(player, Polis.landAction(player, land));
                // Any other payload type fails the test.
                default -> throw new IllegalArgumentException("No such action " + payload);
            }
        });
    }
}
