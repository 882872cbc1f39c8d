package net.lordedex.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.lordedex.client.screen.Gfx;
import net.lordedex.client.screen.PolisScreen;
import org.lwjgl.glfw.GLFW;

/**
 * The client side of Polis: its keys, the per-tick work, the payload handlers,
 * and the seams the other client parts install into.
 */
public final class PolisClient {
    private static final KeyMapping OPEN_KEY = new KeyMapping(
        "key.polis.open", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "key.categories.misc");

    private static final KeyMapping BORDER_KEY = new KeyMapping(
        "key.polis.borders", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, "key.categories.misc");

    private static final KeyMapping MAP_KEY = new KeyMapping(
        "key.polis.map", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, "key.categories.misc");

    private static final KeyMapping LABELS_KEY = new KeyMapping(
        "key.polis.labels", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.misc");

    private static final KeyMapping INSPECT_KEY = new KeyMapping(
        "key.polis.inspect", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I, "key.categories.misc");

    /** True once the contract-hunt view is installed; the hunt-cells key is
     *  only registered and acted on then. */
    private static boolean huntView;

    /** Install the contract-hunt view, which brings in the hunt-cells key. */
    public static void installHuntView() {
        // This must run before keys() is read for registration. Otherwise the hunt-cells key is
        // never registered and toggleHuntCells does nothing.
        huntView = true;
    }

    public static boolean hasHuntView() {
        return huntView;
    }

    /** The menu's hunt-cells hint: the bound key by name, or, when it is unbound,
     *  a pointer to the controls settings where it can be bound. */
    public static String huntKeyHint() {
        // HUNT_KEY is declared further down, but as a static final field it is set during class
        // initialisation, before any call can reach here.
        return HUNT_KEY.isUnbound()
            ? I18n.get("polis.ui.hunt_key_unbound",
                I18n.get("key.polis.hunt_cells"), I18n.get("options.controls"))
            : I18n.get("polis.ui.hunt_key_bound", keyName(HUNT_KEY));
    }

    /** The hunt-cells off-switch, unbound by default. */
    private static final KeyMapping HUNT_KEY = new KeyMapping(
        "key.polis.hunt_cells", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
        "key.categories.misc");

    /** Flip whether hunt cells are hidden and tell the player in chat. */
    public static void toggleHuntCells() {
        // A no-op until the hunt view is installed, matching the key being unregistered until
        // then.
        if (!huntView) {
            return;
        }
        // The flipped value is written to the settings first and then announced. With no player,
        // the change still holds, silently.
        boolean hidden = !Settings.hideHuntCells();
        Settings.hideHuntCells(hidden);
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.sendSystemMessage(
                Component.translatable(hidden ? "polis.chat.hunt_cells_hidden"
                    : "polis.chat.hunt_cells_shown"));
        }
    }

    /** The wall's on/off switch, injected by the border view once it is installed.
     *  Until then the key still works and says the wall is unavailable. */
    private static Runnable wallToggle = () -> { };
    /** The wall's per-tick refresh. */
    private static Runnable wallTick = () -> { };
    /** How many sides the wall drew after its last rebuild, for the toggle notice. */
    private static java.util.function.IntSupplier wallFound = () -> 0;
    /** The menu the polis key opens. Injected like the rest. */
    private static java.util.function.Supplier<net.minecraft.client.gui.screens.Screen> window = PolisScreen::new;

    /**
     * True only when a real toggle was installed. hasWall and borderNotice read it.
     */
    private static boolean wall;

    /** Install the client seams and what only the view's own client leg can run:
     *  the wall toggle, its per-tick refresh, the wall's side count, and the menu.
     *  The wall callbacks may be null, and that feature then no-ops. */
    public static void install(Runnable onToggle, Runnable onTick, java.util.function.IntSupplier sides,
                               java.util.function.Supplier<net.minecraft.client.gui.screens.Screen> maker) {
        // The fields below are overwritten on every call, so the last install wins.
        net.lordedex.api.PolisApi.installClient(new ZoneOfClient());
        // The shader-pack look: whether a shader pack is on.
        net.lordedex.api.PolisApi.shaderLook(Shaders::packOn);
        // Filing a survey from a dig goes through this client desk.
        net.lordedex.api.PolisApi.surveyDesk(PolisClient::fileSurvey);
        // Null callbacks become no-ops, so tick() and the border key can call them unguarded.
        wall = onToggle != null;
        wallToggle = onToggle == null ? () -> { } : onToggle;
        wallTick = onTick == null ? () -> { } : onTick;
        wallFound = sides == null ? () -> 0 : sides;
        window = maker;
    }

    /** File a survey of a seep: opens the map, and for a seep not yet charted asks
     *  for a name first; a charted seep is filed under its id straight away. */
    private static void fileSurvey(String seepId, int layer) {
        Minecraft client = Minecraft.getInstance();
        // Checked against the seeps held from the last sync, before the map opens.
        boolean charted = net.lordedex.client.ClientState.seeps().stream()
            .anyMatch(s -> s.id().equals(seepId));
        // Filing is the tail of navigating to the dig: route there, then, only if the
        // dig is not charted yet and the shell is up, ask for its name.
        PolisScreen.showMap();
        open(client);
        // open() does nothing without a player, so the shell may be absent. Then even an uncharted
        // seep is filed under its id alone.
        if (!charted && client.screen instanceof PolisScreen shell) {
            // The name travels as "id;name" and is capped at 24 characters by the prompt.
            shell.push(new net.lordedex.client.screen.PromptModal("polis.ui.survey_title", "polis.ui.survey_name",
                    "polis.ui.survey_explain", "polis.ui.survey_file",
                    name -> net.lordedex.net.Net.toServer(new net.lordedex.net.PolisPayloads.SimpleAction(
                        "survey_file", seepId + ";" + name)))
                .explaining(I18n.get("polis.ui.dark_band_" + layer))
                .limit(24));
            return;
        }
        // A charted seep, or one with no shell to ask in, is filed with no name.
        net.lordedex.net.Net.toServer(
            new net.lordedex.net.PolisPayloads.SimpleAction("survey_file", seepId));
    }

    /** The display name of the key that opens the registry, for signboards
     *  written to point the player at it. */
    public static String openKeyName() {
        return keyName(OPEN_KEY);
    }

    /** The display name of the border-view toggle, read off the key rather than
     *  baked in, so a rebind is reflected. */
    public static String borderKeyName() {
        return keyName(BORDER_KEY);
    }

    private static String keyName(KeyMapping key) {
        // A bound letter or digit shows as its plain capital. The saved name reads
        // like "key.keyboard.n", so take the character off the tail.
        String saved = key.saveString();
        String prefix = "key.keyboard.";
        // Only a one-character tail qualifies, so "key.keyboard.n" gives "N". A name such as
        // "key.keyboard.f1", or a mouse button, falls through to the translated name.
        if (saved.startsWith(prefix) && saved.length() == prefix.length() + 1) {
            char letter = saved.charAt(prefix.length());
            if (Character.isLetterOrDigit(letter)) {
                return String.valueOf(Character.toUpperCase(letter));
            }
        }
        return key.getTranslatedKeyMessage().getString();
    }

    /** Whether a wall toggle was installed. */
    public static boolean hasWall() {
        return wall;
    }

    private PolisClient() {
    }

    public static String inspectKeyName() {
        return keyName(INSPECT_KEY);
    }

    public static void beforeTick() {
        // Runs from the head of the tick, before tick() polls the keys.
        Inspector.beforeTick(INSPECT_KEY);
    }

    static void drawInspector(Gfx graphics, Font font, int screenWidth, int screenHeight) {
        Inspector.draw(graphics, font, screenWidth, screenHeight, INSPECT_KEY);
    }

    public static KeyMapping[] keys() {
        // The hunt-cells key joins the list only once the hunt view is installed.
        if (huntView) {
            return new KeyMapping[] {OPEN_KEY, MAP_KEY, BORDER_KEY, LABELS_KEY,
                INSPECT_KEY, HUNT_KEY};
        }
        return new KeyMapping[] {OPEN_KEY, MAP_KEY, BORDER_KEY, LABELS_KEY, INSPECT_KEY};
    }

    /** The labels key's latch. labelsWanted reads the hud-labels setting: "always"
     *  shows the labels, "toggle" follows this latch, and anything else shows them
     *  while the key is held. An open screen always hides them. */
    private static boolean labelsToggled;

    public static boolean labelsWanted() {
        Minecraft client = Minecraft.getInstance();
        // An open screen hides the labels whatever the setting.
        if (client.screen != null) {
            return false;
        }
        return switch (Settings.hudLabels()) {
            case "always" -> true;
            case "toggle" -> labelsToggled;
            default -> LABELS_KEY.isDown();
        };
    }

    public static String labelsKeyName() {
        return keyName(LABELS_KEY);
    }

    /** Forget the synced snapshot, the statement asking, the labels latch, the
     *  pins, standing and faces when the connection closes, so a relog starts clean. */
    public static void loggingOut() {
        ClientState.forgetConnection();
        // Reset to its starting value, so the first sync of the next connection asks for the
        // statement again.
        askedAt = -1;
        labelsToggled = false;
        Pins.forget();
        Standing.forget();
        Faces.forget();
    }

    /** Dress a player's name tag with the badges synced for them. */
    public static Component nameTag(Entity entity, Component content) {
        if (entity instanceof Player person && content != null) {
            return net.lordedex.law.Badge.dressInWorld(content, ClientState.badgesOf(person.getUUID()));
        }
        return content;
    }

    public static void onQuarry(net.lordedex.net.PolisPayloads.Quarry payload) {
        ClientState.quarry(payload.rows());
    }

    /** Poll the keys and run the client's per-tick work. Called from the client tick. */
    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        // Each loop drains every click queued since the last tick, so several presses in one tick
        // each act once.
        while (OPEN_KEY.consumeClick()) {
            open(client);
        }
        // Open the one-screen shell straight onto the map.
        while (MAP_KEY.consumeClick()) {
            net.lordedex.client.screen.PolisScreen.showMap();
            open(client);
        }
        while (BORDER_KEY.consumeClick()) {
            // Toggle first, then build the notice, so it reads the wall's new state.
            wallToggle.run();
            if (client.player != null) {
                client.player.sendSystemMessage(borderNotice());
            }
        }
        // Read after the open and map keys, so a menu opened this same tick already blocks the
        // labels toggle.
        boolean behindScreen = client.screen != null;
        while (LABELS_KEY.consumeClick()) {
            if (!behindScreen) {
                labelsToggled = !labelsToggled;
            }
        }
        // Clicks are consumed even when they don't toggle, so none pile up behind a screen.
        while (HUNT_KEY.consumeClick()) {
            // Besides no open screen, this also needs a player and a level.
            if (!behindScreen && client.player != null && client.level != null) {
                toggleHuntCells();
            }
        }
        ClientState.watchWorld();
        ClientState.settleRestore();
        Standing.tick();
        wallTick.run();
        net.lordedex.client.screen.MapTiles.survey();
        Pins.watch();
        Inspector.tick(INSPECT_KEY);
    }

    /** The chat line the border key prints, read from the wall's state right after
     *  the flip. */
    private static Component borderNotice() {
        // Without an installed toggle, the key only reports the wall unavailable.
        if (!wall) {
            return Component.translatable("polis.chat.borders_unavailable");
        }
        if (!Borders.lit()) {
            return Component.translatable("polis.chat.borders_off");
        }
        // The side count comes from the wall's last rebuild. Zero gets its own line rather than
        // "on" with no sides.
        int sides = wallFound.getAsInt();
        return sides == 0
            ? Component.translatable("polis.chat.borders_none")
            : Component.translatable("polis.chat.borders_on", sides);
    }

    public static void onSync(net.lordedex.net.PolisPayloads.Sync payload) {
        ClientState.update(payload.contracts(), payload.orders(), payload.quotes(),
            payload.self(), payload.profiles(), payload.groups(), payload.balance(),
            payload.serverTime(), payload.barred(), payload.charters(), payload.offences(), payload.cases(),
            payload.bench(), payload.enclosures(), payload.debts(), payload.arrears(),
            payload.unread(), payload.account(), payload.stored(), payload.moved(),
            payload.ridesFree(), payload.standard(), payload.invites(), payload.veil(),
            payload.marks(), payload.reapers(), payload.seeps(), payload.commons(),
            payload.archive());
        // Runs after update, so the statement check compares against the moved serial just synced.
        ClientState.feeDays(payload.feeDays());
        ClientState.wonders(payload.wonders());
        // Bring the bank statement along when the synced moved serial changed.
        askForStatement();
    }

    public static void onGrace(net.lordedex.net.PolisPayloads.Grace payload) {
        ClientState.grace(payload.holder());
    }

    public static void onMeter(net.lordedex.net.PolisPayloads.Meter payload) {
        ClientState.meter(payload.fare());
    }

    public static void onSeepPoints(net.lordedex.net.PolisPayloads.SeepPoints payload) {
        ClientState.seepPoints(payload.rows());
    }

    public static void onHunted(net.lordedex.net.PolisPayloads.Hunted payload) {
        ClientState.hunted(payload.seconds(), payload.across(), payload.cell());
    }

    public static void onLandBook(net.lordedex.net.PolisPayloads.LandBook payload) {
        ClientState.applyBook(payload.whole(), payload.titles(), payload.gone(),
            payload.last());
    }

    public static void onContractBook(net.lordedex.net.PolisPayloads.ContractBook payload) {
        ClientState.applyContractBook(payload.whole(), payload.contracts(), payload.gone(),
            payload.last());
    }

    /** If the synced moved serial has changed since the last asking, ask the
     *  server for the bank statement. */
    private static void askForStatement() {
        // At most one request per distinct moved serial. Repeated syncs with the same serial send
        // nothing.
        if (askedAt == ClientState.moved()) {
            return;
        }
        askedAt = ClientState.moved();
        net.lordedex.net.Net.toServer(new net.lordedex.net.PolisPayloads.SimpleAction("bank", ""));
    }

    /**
     * -1 at start and after logging out, so the first sync asks.
     */
    private static long askedAt = -1;

    public static void onStock(net.lordedex.net.PolisPayloads.Stock payload) {
        ClientState.stock(payload.goods());
    }

    public static void onNotice(net.lordedex.net.PolisPayloads.Notice payload) {
        ClientState.notice(payload.key(), payload.args(), payload.error());
    }

    public static void onInbox(net.lordedex.net.PolisPayloads.InboxPage payload) {
        ClientState.inbox(payload.entries(), payload.seenAt(), payload.dropped());
    }

    public static void onStatement(net.lordedex.net.PolisPayloads.Statement payload) {
        ClientState.statement(payload.moves(), payload.orders());
    }

    public static void onHistory(net.lordedex.net.PolisPayloads.History payload) {
        ClientState.sales(payload.itemId(), payload.sales());
    }

    public static void onProfile(net.lordedex.net.PolisPayloads.Profile payload) {
        ClientState.profile(payload.player(), payload.trust(), payload.rows());
    }

    public static void onDarkMarket(net.lordedex.net.PolisPayloads.DarkMarket payload) {
        ClientState.darkMarket(payload.wares());
    }

    public static void onLots(net.lordedex.net.PolisPayloads.Lots payload) {
        ClientState.lots(payload.rows(), payload.stacks(), payload.index());
    }

    public static void onFreight(net.lordedex.net.PolisPayloads.Freight payload) {
        ClientState.freight(payload.jobs());
    }

    public static void onOilIndex(net.lordedex.net.PolisPayloads.OilIndex payload) {
        ClientState.oilIndex(payload.rows());
    }

    public static void onEvidence(net.lordedex.net.PolisPayloads.Evidence payload) {
        ClientState.evidence(payload.offenceId(), payload.acts(), payload.dropped(), payload.mayRead());
    }

    public static void onDayBook(net.lordedex.net.PolisPayloads.DayBook payload) {
        ClientState.dayBook(payload.deeds(), payload.more(), payload.mayRead());
    }

    public static void onLogSessions(net.lordedex.net.PolisPayloads.LogSessions payload) {
        ClientState.logSessions(payload);
    }

    public static void onLogSession(net.lordedex.net.PolisPayloads.LogSession payload) {
        ClientState.logSession(payload);
    }

    public static void onBlockHistory(net.lordedex.net.PolisPayloads.BlockHistory payload) {
        ClientState.blockHistory(payload);
    }

    public static void onLogAccess(net.lordedex.net.PolisPayloads.LogAccess payload) {
        ClientState.logAccess(payload);
    }

    public static void onRestoreStatus(net.lordedex.net.PolisPayloads.RestoreStatus payload) {
        ClientState.restoreStatus(payload);
    }

    public static void onRestorePreview(net.lordedex.net.PolisPayloads.RestorePreview payload) {
        ClientState.restorePreview(payload);
    }

    public static void open(Minecraft client) {
        // Without a player, nothing is sent and no window opens.
        if (client.player == null) {
            return;
        }
        // Ask for log access and a fresh sync and drop the held log before opening the
        // window; the answers fill it in as they land.
        net.lordedex.client.ClientState.requestLogAccess();
        net.lordedex.net.Net.toServer(new net.lordedex.net.PolisPayloads.SimpleAction("sync", ""));
        net.lordedex.client.ClientState.forgetLog();
        // A new window from the installed maker each time, so no window state carries between
        // openings.
        client.setScreen(window.get());
    }

}
