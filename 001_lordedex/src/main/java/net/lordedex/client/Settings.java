package net.lordedex.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.lordedex.PolisMod;

/**
 * The client-side choices Polis remembers, kept as plain JSON in the instance's
 * config/polis-client.json and written whenever one changes.
 */
public final class Settings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The JSON shape of the settings file. */
    private static final class Saved {
        /**
         * Field names are the JSON keys; renaming one loses that value from existing files.
         */
        Set<String> hiddenLayers = new LinkedHashSet<>();
        /**
         * The older boolean form of the rail choice, read only when rail is absent.
         */
        boolean railFolded;
        String rail;
        int windowScale;
        boolean inspect;
        String hudLabels;
        String shaderLook;
        int markColour;
        boolean logStrangers;
        boolean hideHuntCells;
        Set<String> pinnedGoods = new LinkedHashSet<>();
    }

    /**
     * Null until the first access loads the file; after that the file is not read again this
     * session.
     */
    private static Saved saved;

    private Settings() {
    }

    // Rail fold memory: follow the window (auto), or pinned open or folded by the player.
    private static final String RAIL_AUTO = "auto", RAIL_OPEN = "open", RAIL_FOLDED = "folded";

    /** How HUD labels are shown. */
    public static final String LABELS_HOLD = "hold", LABELS_TOGGLE = "toggle", LABELS_ALWAYS = "always";

    /** How the wand is drawn under a shader pack. */
    public static final String LOOK_AUTO = "auto", LOOK_BEAM = "beam", LOOK_TRANSLUCENT = "translucent",
        LOOK_OFF = "off";

    /** Whether hunt cells are hidden. */
    public static boolean hideHuntCells() {
        load();
        return saved.hideHuntCells;
    }

    public static void hideHuntCells(boolean hidden) {
        load();
        if (saved.hideHuntCells != hidden) {
            saved.hideHuntCells = hidden;
            save();
        }
    }

    /** Whether the rail is folded; in auto it follows whether the window is narrow. */
    public static boolean railFolded(boolean windowTooShort) {
        load();
        return switch (rail()) {
            case RAIL_OPEN -> false;
            case RAIL_FOLDED -> true;
            default -> windowTooShort; // auto: follows the window
        };
    }

    public static void foldRail(boolean folded) {
        load();
        // Only open or folded is ever written; auto holds only while neither has been chosen.
        String value = folded ? RAIL_FOLDED : RAIL_OPEN;
        if (!value.equals(saved.rail)) {
            saved.rail = value;
            save();
        }
    }

    private static String rail() {
        // Older files carried only the boolean: a fold stays a fold.
        return saved.rail != null ? saved.rail : (saved.railFolded ? RAIL_FOLDED : RAIL_AUTO);
    }

    /** The window scale factor, never negative. */
    public static int windowScale() {
        load();
        return Math.max(0, saved.windowScale);
    }

    public static void windowScale(int scale) {
        load();
        int value = Math.max(0, scale);
        if (saved.windowScale != value) {
            saved.windowScale = value;
            save();
        }
    }

    /** How HUD labels show; anything unknown reads as hold. */
    public static String hudLabels() {
        load();
        String value = saved.hudLabels;
        return LABELS_TOGGLE.equals(value) || LABELS_ALWAYS.equals(value) ? value : LABELS_HOLD;
    }

    /** The chosen shader look; anything unknown reads as auto. */
    public static String shaderLook() {
        load();
        String value = saved.shaderLook;
        return LOOK_BEAM.equals(value) || LOOK_TRANSLUCENT.equals(value) || LOOK_OFF.equals(value)
            ? value : LOOK_AUTO;
    }

    /** Whether inspect mode is on; off unless the player turns it on. */
    public static boolean inspect() {
        load();
        return saved.inspect;
    }

    /** Whether a good is pinned to the strip. */
    public static boolean pinned(String itemId) {
        load();
        // A null id is never pinned.
        return itemId != null && saved.pinnedGoods.contains(itemId);
    }

    public static void pin(String itemId, boolean pinned) {
        load();
        boolean changed = pinned ? saved.pinnedGoods.add(itemId) : saved.pinnedGoods.remove(itemId);
        if (changed)
            save();
    }

    /** The layers the player has hidden. */
    public static Set<String> hiddenLayers() {
        load();
        // The live set, not a copy; changes made through it reach the file only on the next save.
        return saved.hiddenLayers;
    }

    public static void hideLayer(String category, boolean hide) {
        load();
        boolean changed = hide ? saved.hiddenLayers.add(category) : saved.hiddenLayers.remove(category);
        if (changed)
            save();
    }

    public static void keepOnlyLayers(Collection<String> categories) {
        load();
        // Hidden layers not among the categories are forgotten; the file is written only if one
        // was.
        if (saved.hiddenLayers.retainAll(categories)) {
            save();
        }
    }

    public static void showEveryLayer() {
        load();
        if (!saved.hiddenLayers.isEmpty()) {
            saved.hiddenLayers.clear();
            save();
        }
    }

    public static int markColour() {
        load();
        return saved.markColour;
    }

    public static void markColour(int colour) {
        load();
        if (saved.markColour != colour) {
            saved.markColour = colour;
            save();
        }
    }

    /** Whether only strangers are logged. */
    public static boolean logStrangers() {
        load();
        return saved.logStrangers;
    }

    public static void logStrangers(boolean only) {
        load();
        if (saved.logStrangers != only) {
            saved.logStrangers = only;
            save();
        }
    }

    private static void load() {
        if (saved != null)
            return;
        // Set before reading, so a missing or unreadable file leaves the defaults in place and is
        // not tried again.
        saved = new Saved();
        Path file = file();
        if (file == null || !Files.isRegularFile(file))
            return;
        try (Reader reader = Files.newBufferedReader(file)) {
            Saved read = GSON.fromJson(reader, Saved.class);
            if (read != null) {
                // A null set in the file keeps the empty set, so the set getters never return
                // null.
                if (read.hiddenLayers != null)
                    saved.hiddenLayers = read.hiddenLayers;
                saved.railFolded = read.railFolded;
                saved.rail = read.rail;
                saved.windowScale = read.windowScale;
                saved.inspect = read.inspect;
                saved.hudLabels = read.hudLabels;
                saved.shaderLook = read.shaderLook;
                saved.markColour = read.markColour;
                saved.hideHuntCells = read.hideHuntCells;
                saved.logStrangers = read.logStrangers;
                if (read.pinnedGoods != null)
                    saved.pinnedGoods = read.pinnedGoods;
            }
        } catch (IOException | JsonSyntaxException unreadable) {
            // With the defaults kept, the next change writes them over the unreadable file.
            PolisMod.LOGGER.warn("Polis: could not read {}", file);
        }
    }

    private static void save() {
        Path file = file();
        // Without a game directory nothing is written; changes live only in memory.
        if (file == null)
            return;
        try {
            // Creates the config folder on the first write.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(saved, writer);
            }
        } catch (IOException failed) {
            PolisMod.LOGGER.warn("Polis: could not write {}", file);
        }
    }

    private static Path file() {
        Minecraft client = Minecraft.getInstance();
        return client.gameDirectory == null
            ? null : client.gameDirectory.toPath().resolve("config").resolve("polis-client.json");
    }
}
